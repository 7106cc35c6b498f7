/*
 * Renders an image as a self-closed img tag: the escaped destination as src, the plain text of the
 * children as alt, and the escaped title only when there is one.
 */
package org.daldaren.scl.compiler.markdown.nodes;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;

/** An image; its children are its description. */
public class ImageNode extends Node {
    public final String destination;
    public final String title;

    public ImageNode(String destination, String title) {
        this.destination = destination;
        this.title = title;
    }

    @Override
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        b.append("<img src=\"");
        escapeHtml(destination, b);
        b.append("\" alt=\"");
        // toPlainText already escapes, so the alt text needs no further escaping.
        toPlainText(b);
        if (title != null) {
            b.append("\" title=\"");
            escapeHtml(title, b);
        }
        b.append("\" />");
    }
}
