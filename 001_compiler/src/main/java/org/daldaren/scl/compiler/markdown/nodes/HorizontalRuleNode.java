/*
 * Renders a thematic break as a self-closed hr tag followed by a newline, and ignores any
 * children.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A horizontal rule between blocks. */
public class HorizontalRuleNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<hr />\n");
    }
}
