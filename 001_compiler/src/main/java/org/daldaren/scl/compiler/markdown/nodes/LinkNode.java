/*
 * Renders a link as an anchor with the escaped destination as href, an escaped title attribute
 * only when a title is present, and the rendered children as its text.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A link; its children are its text. */
public class LinkNode extends Node {
    public final String destination;
    public final String title;

    public LinkNode(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<a href=\"");
        escapeHtml(destination, b);
        if (title != null) {
            b.append("\" title=\"");
            escapeHtml(title, b);
        }
        b.append("\">");
        childrenToHtml(context, b);
        b.append("</a>");
    }
}
