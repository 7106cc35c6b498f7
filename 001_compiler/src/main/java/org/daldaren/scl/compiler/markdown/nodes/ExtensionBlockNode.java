package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** A line <code>::name[content]</code> that stands alone as a block, which an extension handler replaces. */
public class ExtensionBlockNode extends Node {
    public final String extension;
    public final String content;

    public ExtensionBlockNode(String extension, String content) {
        this.extension = extension;
        this.content = content;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
    }
}
