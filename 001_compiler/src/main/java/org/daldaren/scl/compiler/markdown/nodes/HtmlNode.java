package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A block of raw HTML, rendered as it is. */
public class HtmlNode extends Node {
    public HtmlNode(String html) {
        super(html);
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append(stringContent);
    }

    @Override
    public void toPlainText(StringBuilder b) {
    }
}
