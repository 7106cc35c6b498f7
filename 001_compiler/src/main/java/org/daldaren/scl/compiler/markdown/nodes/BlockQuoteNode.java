/*
 * Renders a block quote by wrapping the rendered children in blockquote tags, each followed by a
 * newline.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A block quote. */
public class BlockQuoteNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        wrap(context, b, "<blockquote>\n", "</blockquote>\n");
    }
}
