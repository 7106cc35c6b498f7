/*
 * Renders a hard break as a br tag and a newline in HTML, but as one space in plain text such as
 * heading ids.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A line break inside a paragraph. */
public class HardLineBreakNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<br />\n");
    }

    @Override
    public void toPlainText(StringBuilder b) {
        b.append(" ");
    }
}
