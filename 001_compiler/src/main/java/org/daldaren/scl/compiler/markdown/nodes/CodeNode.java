/*
 * Renders inline code as its HTML-escaped text inside code tags, with no newline after, since it
 * sits within a paragraph.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** Inline code. */
public class CodeNode extends Node {
    public CodeNode(String code) {
        super(code);
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<code>");
        escapeHtml(stringContent, b);
        b.append("</code>");
    }
}
