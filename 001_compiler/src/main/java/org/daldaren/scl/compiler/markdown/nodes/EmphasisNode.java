/*
 * Renders the emphasized children inside em tags, or inside strong tags when strong is set; the
 * parser gives Emphasis false and StrongEmphasis true.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** Emphasized or strongly emphasized text. */
public class EmphasisNode extends Node {
    public final boolean strong;

    public EmphasisNode(boolean strong) {
        this.strong = strong;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        if (strong)
            wrap(context, b, "<strong>", "</strong>");
        else
            wrap(context, b, "<em>", "</em>");
    }
}
