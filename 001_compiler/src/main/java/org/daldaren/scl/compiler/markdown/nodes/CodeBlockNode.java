/*
 * Renders a code block's text, HTML-escaped, inside pre and code tags; the text is kept as
 * written, with no language class.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A block of code. */
public class CodeBlockNode extends Node {
    public CodeBlockNode(String code) {
        super(code);
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<pre><code>");
        escapeHtml(stringContent, b);
        b.append("</code></pre>\n");
    }
}
