package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A table; its children are its rows. */
public class TableNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        wrap(context, b, "<table>\n", "</table>\n");
    }
}
