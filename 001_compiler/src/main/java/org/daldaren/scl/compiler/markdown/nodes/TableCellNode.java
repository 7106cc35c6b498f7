/*
 * Renders a table cell as th for a header cell or td otherwise, with the rendered children inside.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A cell of a table. */
public class TableCellNode extends Node {
    public final boolean header;
    /** left, center or right, or null. */
    public final String alignment;

    public TableCellNode(boolean header, String alignment) {
        this.header = header;
        this.alignment = alignment;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        String tag = header ? "th" : "td";
        // With alignment center, the opening tag becomes td style="text-align: center"; a null
        // alignment adds no attribute.
        String style = alignment == null ? "" : " style=\"text-align: " + alignment + "\"";
        wrap(context, b, "<" + tag + style + ">", "</" + tag + ">");
    }
}
