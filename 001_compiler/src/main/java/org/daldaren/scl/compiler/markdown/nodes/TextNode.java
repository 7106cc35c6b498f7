/*
 * Renders plain text with its special HTML characters escaped, so a < in the source shows as a
 * literal character.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** Plain text. */
public class TextNode extends Node {
    public TextNode(String text) {
        super(text);
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        escapeHtml(stringContent, b);
    }
}
