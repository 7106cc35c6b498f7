/*
 * Renders a list item by wrapping its children in li tags, with a newline after the closing tag.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** An item of a list. */
public class ItemNode extends Node {
    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        wrap(context, b, "<li>", "</li>\n");
    }
}
