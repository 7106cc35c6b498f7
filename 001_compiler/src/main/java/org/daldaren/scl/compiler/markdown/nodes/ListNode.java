package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A bulleted or numbered list of items. */
public class ListNode extends Node {
    public final boolean ordered;
    /** The number of the first item of a numbered list. */
    public final int start;

    public ListNode(boolean ordered, int start) {
        this.ordered = ordered;
        this.start = start;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        if (!ordered)
            wrap(context, b, "<ul>\n", "</ul>\n");
        else
            wrap(context, b, start == 1 ? "<ol>\n" : "<ol start=\"" + start + "\">\n", "</ol>\n");
    }
}
