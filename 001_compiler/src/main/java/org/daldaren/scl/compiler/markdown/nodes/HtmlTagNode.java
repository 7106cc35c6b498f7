package org.daldaren.scl.compiler.markdown.nodes;

/** Raw HTML inside a paragraph, rendered as it is. */
public class HtmlTagNode extends HtmlNode {
    public HtmlTagNode(String html) {
        super(html);
    }
}
