package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A paragraph. */
public class ParagraphNode extends Node {
    /** Whether it stands in a tight list, where a paragraph has no tags of its own. */
    public final boolean tight;

    public ParagraphNode(boolean tight) {
        this.tight = tight;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        if (tight)
            childrenToHtml(context, b);
        else
            wrap(context, b, "<p>", "</p>\n");
    }
}
