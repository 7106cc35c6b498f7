/*
 * Renders an autolink as an anchor whose href is the destination and whose text is the shown
 * address, both HTML-escaped; it ignores any children.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A link whose text is its address. */
public class AutolinkNode extends Node {
    public final String destination;

    public AutolinkNode(String address, String destination) {
        super(address);
        this.destination = destination;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<a href=\"");
        escapeHtml(destination, b);
        b.append("\">");
        escapeHtml(stringContent, b);
        b.append("</a>");
    }
}
