package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A heading; its HTML carries its plain text as its id, which the contents link to. */
public class HeaderNode extends Node {
    public final int level;

    public HeaderNode(int level) {
        this.level = level;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<h").append(level).append(" id=\"");
        toPlainText(b);
        b.append("\">");
        childrenToHtml(context, b);
        b.append("</h").append(level).append(">\n");
    }
}
