package org.daldaren.scl.compiler.markdown.nodes;

import java.util.ArrayList;
import java.util.List;

import org.daldaren.scl.compiler.markdown.html.HtmlGenerationContext;
import org.daldaren.scl.compiler.markdown.html.SCLDocumentationExtensionNodeHandler;

/**
 * A node of a parsed markdown document. The children are a list linked
 * through {@link #next}.
 */
public class Node {
    public Node firstChild;
    public Node lastChild;
    public Node next;
    /** The text of a node that holds text, such as a text or code node; null for the others. */
    public String stringContent;

    public Node() {
    }

    public Node(String stringContent) {
        this.stringContent = stringContent;
    }

    public void addChild(Node child) {
        if (lastChild == null)
            firstChild = child;
        else
            lastChild.next = child;
        lastChild = child;
    }

    /** Renders the node as HTML: by default, its children. */
    public void toHtml(HtmlGenerationContext context, StringBuilder b) {
        childrenToHtml(context, b);
    }

    protected void childrenToHtml(HtmlGenerationContext context, StringBuilder b) {
        for (Node child = firstChild; child != null; child = child.next)
            child.toHtml(context, b);
    }

    /** Appends the text of the node, HTML-escaped. */
    public void toPlainText(StringBuilder b) {
        if (stringContent != null)
            escapeHtml(stringContent, b);
        else
            for (Node child = firstChild; child != null; child = child.next)
                child.toPlainText(b);
    }

    /** The headers among the children, in document order. */
    public List<HeaderNode> extractHeaders() {
        ArrayList<HeaderNode> headers = new ArrayList<>();
        for (Node child = firstChild; child != null; child = child.next)
            if (child instanceof HeaderNode header)
                headers.add(header);
        return headers;
    }

    /**
     * Puts in place of each extension block below this node the children of
     * the node that the handler gives for it; a block the handler gives nothing
     * for is removed.
     */
    public void processExtensionNodes(SCLDocumentationExtensionNodeHandler handler) {
        Node child = firstChild;
        firstChild = lastChild = null;
        while (child != null) {
            Node following = child.next;
            child.next = null;
            if (child instanceof ExtensionBlockNode extension) {
                Node expansion = handler.expandBlock(extension);
                if (expansion != null)
                    for (Node c = expansion.firstChild; c != null; ) {
                        Node n = c.next;
                        c.next = null;
                        addChild(c);
                        c = n;
                    }
            } else {
                child.processExtensionNodes(handler);
                addChild(child);
            }
            child = following;
        }
    }

    /** Appends the text with {@code <}, {@code >}, {@code &} and {@code "} escaped. */
    public static void escapeHtml(CharSequence text, StringBuilder b) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
    }

    /** Renders the children between an opening and a closing tag. */
    protected void wrap(HtmlGenerationContext context, StringBuilder b, String open, String close) {
        b.append(open);
        childrenToHtml(context, b);
        b.append(close);
    }
}
