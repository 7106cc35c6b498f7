package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A row of a table; its children are its cells. */
public class TableRowNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        wrap(context, b, "<tr>", "</tr>\n");
    }
}
