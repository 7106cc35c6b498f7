/*
 * Turns one documentation page into plain-text sections. extract parses the page through
 * HtmlDocumentationGeneration.parseDocumentation with an extension handler, keeps the modules the
 * handler recorded, and passes the markdown tree to SectionCollector. The collector walks the tree
 * while keeping one current SectionBuilder. A definition switches to its own builder for its
 * children and then restores the previous one, a top-level header replaces the current builder,
 * and all other content is appended to whichever builder is current. An empty page-description
 * section is dropped when the sections are built.
 */
package org.daldaren.scl.compiler.markdown.html;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.daldaren.scl.compiler.markdown.nodes.AutolinkNode;
import org.daldaren.scl.compiler.markdown.nodes.BlockQuoteNode;
import org.daldaren.scl.compiler.markdown.nodes.CodeBlockNode;
import org.daldaren.scl.compiler.markdown.nodes.CodeNode;
import org.daldaren.scl.compiler.markdown.nodes.DefinitionNode;
import org.daldaren.scl.compiler.markdown.nodes.DocumentNode;
import org.daldaren.scl.compiler.markdown.nodes.ExtensionBlockNode;
import org.daldaren.scl.compiler.markdown.nodes.HardLineBreakNode;
import org.daldaren.scl.compiler.markdown.nodes.HeaderNode;
import org.daldaren.scl.compiler.markdown.nodes.HtmlNode;
import org.daldaren.scl.compiler.markdown.nodes.HtmlTagNode;
import org.daldaren.scl.compiler.markdown.nodes.ItemNode;
import org.daldaren.scl.compiler.markdown.nodes.ListNode;
import org.daldaren.scl.compiler.markdown.nodes.Node;
import org.daldaren.scl.compiler.markdown.nodes.ParagraphNode;
import org.daldaren.scl.compiler.markdown.nodes.TableCellNode;
import org.daldaren.scl.compiler.markdown.nodes.TableNode;
import org.daldaren.scl.compiler.markdown.nodes.TableRowNode;
import org.daldaren.scl.compiler.markdown.nodes.TextNode;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;

/**
 * The plain text of a single documentation page, split into sections: the
 * {@link DocumentationSection.Kind#PAGE page description} section, the
 * {@link DocumentationSection.Kind#HEADING top-level headings} and the
 * definitions of the page.
 */
public class DocumentationPageText {
    private final String documentationName;
    /**
     * False only when parseDocumentation returned null, meaning there was no documentation text
     * and the module of that name could not be loaded; sections is then empty.
     */
    private final boolean found;
    private final List<DocumentationSection> sections;
    /**
     * Sorted and unmodifiable; it holds whatever the handler recorded during parsing, including
     * the page's own name when a module page had to be generated.
     */
    private final Set<String> modules;

    private DocumentationPageText(String documentationName, boolean found,
                                  List<DocumentationSection> sections, Set<String> modules) {
        this.documentationName = documentationName;
        this.found = found;
        this.sections = sections;
        this.modules = modules;
    }

    /**
     * Extracts the page text of the given documentation page.
     * <p>
     * The page is taken from {@link ModuleRepository#getDocumentation(String)};
     * if there is no such documentation, a page is generated for the module
     * of the given name.
     */
    public static DocumentationPageText extract(ModuleRepository moduleRepository, String documentationName) {
        SCLDocumentationExtensionNodeHandler handler =
                new SCLDocumentationExtensionNodeHandler(moduleRepository, documentationName);
        Node document;
        try {
            // parseDocumentation declares IOException; it is rethrown unchecked so extract
            // declares no checked exception.
            document = HtmlDocumentationGeneration.parseDocumentation(moduleRepository, documentationName, handler);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read only after parsing, so it includes everything recorded during the parse; the
        // TreeSet sorts the names and detaches the result from the handler's own collection.
        Set<String> modules = Collections.unmodifiableSet(new TreeSet<>(handler.getRequestedModules()));
        // No page exists, but the module set is still reported; for example, it contains
        // documentationName, which was recorded before the failed module lookup.
        if (document == null) {
            return new DocumentationPageText(documentationName, false, List.of(), modules);
        }
        return new DocumentationPageText(documentationName, true,
                new SectionCollector(documentationName).collect(document), modules);
    }

    public String getDocumentationName() {
        return documentationName;
    }

    /**
     * Was the page found? The sections are empty if the page wasn't found.
     */
    public boolean isFound() {
        return found;
    }

    public List<DocumentationSection> getSections() {
        return sections;
    }

    /**
     * The sorted names of the modules requested while processing the page.
     */
    public Set<String> getModules() {
        return modules;
    }

    /**
     * CLASS and DATA map to the constants of the same name, and every other definition kind
     * becomes VALUE.
     */
    private static DocumentationSection.Kind kind(DefinitionNode.Kind kind) {
        switch (kind) {
            case CLASS: return DocumentationSection.Kind.CLASS;
            case DATA: return DocumentationSection.Kind.DATA;
            default: return DocumentationSection.Kind.VALUE;
        }
    }

    /**
     * These nodes get line breaks before and after their text in SectionCollector.visit.
     * TableCellNode is not listed, so the cells of one row stay on a single line.
     */
    private static boolean isBlock(Node node) {
        return node instanceof ParagraphNode
            || node instanceof HeaderNode
            || node instanceof ItemNode
            || node instanceof ListNode
            || node instanceof BlockQuoteNode
            || node instanceof TableNode
            || node instanceof TableRowNode
            || node instanceof DocumentNode;
    }

    /**
     * Renders ordinary text content of the children of the node as plain
     * text.
     */
    private static void appendInlineText(Node node, StringBuilder b) {
        // Other nodes are descended into so nested text is kept, and a hard break becomes a space,
        // so the result stays on one line, as a heading title needs.
        for (Node child = node.firstChild; child != null; child = child.next) {
            if (child instanceof TextNode || child instanceof CodeNode || child instanceof AutolinkNode)
                b.append(child.stringContent);
            else if (child instanceof HardLineBreakNode)
                b.append(' ');
            else if (child instanceof HtmlTagNode) {
                // inline HTML text is skipped
            }
            else
                appendInlineText(child, b);
        }
    }

    /**
     * A builder of a single {@link DocumentationSection}.
     */
    private static class SectionBuilder {
        final DocumentationSection.Kind kind;
        final String anchor;
        final String title;
        final String signature;
        final String moduleName;
        final StringBuilder text = new StringBuilder();

        SectionBuilder(DocumentationSection.Kind kind, String anchor, String title, String signature, String moduleName) {
            this.kind = kind;
            this.anchor = anchor;
            this.title = title;
            this.signature = signature;
            this.moduleName = moduleName;
        }

        /**
         * Appends a newline only if the text is non-empty and does not already end in one, so
         * back-to-back blocks are separated by exactly one newline. For example, "ab" becomes
         * "ab\n", and a second call leaves "ab\n" unchanged.
         */
        void lineBreak() {
            int length = text.length();
            if (length > 0 && text.charAt(length - 1) != '\n')
                text.append('\n');
        }

        DocumentationSection build() {
            // strip removes the trailing newline left by the last block and any leading breaks, so
            // a section containing only whitespace yields "", which collect relies on to drop an
            // empty PAGE section.
            return new DocumentationSection(kind, anchor, title, signature, moduleName, text.toString().strip());
        }
    }

    /**
     * Collects the sections by walking the children of the document one by
     * one. The contents of a definition belong to the section of the
     * definition directly. Top-level headings start new heading sections, and
     * all other content belongs to the last started section
     * ({@link DocumentationSection.Kind#PAGE} section is the first one).
     */
    private static class SectionCollector {
        final ArrayList<SectionBuilder> builders = new ArrayList<>();
        /**
         * Builder that receives text. It starts as the PAGE builder, is replaced by each top-level
         * heading, and is swapped for a definition's builder only while that definition's children
         * are visited.
         */
        SectionBuilder current;

        SectionCollector(String documentationName) {
            current = new SectionBuilder(DocumentationSection.Kind.PAGE, null, documentationName, null, null);
            builders.add(current);
        }

        List<DocumentationSection> collect(Node document) {
            // Only direct children of the document count as top-level. A header nested in a list
            // or quote falls through to the block case, and its text joins the current section.
            for (Node child = document.firstChild; child != null; child = child.next)
                visit(child, true);
            ArrayList<DocumentationSection> result = new ArrayList<>(builders.size());
            for (SectionBuilder builder : builders) {
                DocumentationSection section = builder.build();
                // Only the PAGE section is dropped when empty; heading and definition sections are
                // kept even without text.
                if (section.kind() == DocumentationSection.Kind.PAGE && section.text().isEmpty())
                    continue; // Drop the page description section if it is empty
                result.add(section);
            }
            return Collections.unmodifiableList(result);
        }

        void visit(Node node, boolean topLevel) {
            // The enclosing builder is restored after the children, so text that follows a
            // definition continues the section that was active before it. Headers inside a
            // definition are not top-level, so they never start sections; nested definitions get
            // their own builders, appended in document order.
            if (node instanceof DefinitionNode definition) {
                SectionBuilder enclosing = this.current;
                this.current = new SectionBuilder(kind(definition.kind), definition.anchor,
                        definition.name, definition.signature, definition.moduleName);
                this.builders.add(this.current);
                visitChildren(definition);
                this.current = enclosing;
            }
            else if (topLevel && node instanceof HeaderNode header) {
                // The anchor is taken from the header's toPlainText output passed through
                // unescapeHtml, while the title is built from the header's inline nodes. The
                // header's text is never added to any section's text.
                StringBuilder id = new StringBuilder();
                header.toPlainText(id);
                StringBuilder title = new StringBuilder();
                appendInlineText(header, title);
                this.current = new SectionBuilder(DocumentationSection.Kind.HEADING, unescapeHtml(id),
                        title.toString().strip(), null, null);
                this.builders.add(this.current);
            }
            else if (node instanceof TextNode || node instanceof CodeNode || node instanceof AutolinkNode)
                this.current.text.append(node.stringContent);
            else if (node instanceof CodeBlockNode) {
                // A code block sits on lines of its own, and its content is appended as is, so its
                // internal newlines are kept.
                this.current.lineBreak();
                this.current.text.append(node.stringContent);
                this.current.lineBreak();
            }
            else if (node instanceof HardLineBreakNode)
                this.current.text.append('\n');
            else if (node instanceof HtmlNode || node instanceof HtmlTagNode || node instanceof ExtensionBlockNode) {
                // Raw HTML and extension blocks are left out of the plain text
            }
            else if (isBlock(node)) {
                this.current.lineBreak();
                visitChildren(node);
                this.current.lineBreak();
            }
            else {
                // Inline containers and table cells: after each cell a space is added, so a row's
                // text reads like "a b " before the row's own line break.
                visitChildren(node);
                if (node instanceof TableCellNode)
                    this.current.text.append(' '); // Separate the cells of a row
            }
        }

        void visitChildren(Node node) {
            for (Node child = node.firstChild; child != null; child = child.next)
                visit(child, false);
        }
    }

    /**
     * Unescapes the HTML entities {@code &lt;}, {@code &gt;}, {@code &amp;}
     * and {@code &quot;}.
     */
    static String unescapeHtml(CharSequence text) {
        // From each '&' up to six characters are inspected, which is enough for the longest
        // entity, "&quot;". A match advances i by the entity length minus one, and the loop's ++i
        // skips the last character. For example, "a&amp;b" matches at i=1, appends '&', sets i to
        // 5, then continues at 'b', giving "a&b". Decoding is a single pass, so "&amp;lt;" becomes
        // "&lt;". A lone '&' or an unknown entity is copied unchanged.
        StringBuilder b = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '&') {
                String rest = text.subSequence(i, Math.min(text.length(), i + 6)).toString();
                if (rest.startsWith("&lt;")) {
                    b.append('<');
                    i += 3;
                    continue;
                }
                else if (rest.startsWith("&gt;")) {
                    b.append('>');
                    i += 3;
                    continue;
                }
                else if (rest.startsWith("&amp;")) {
                    b.append('&');
                    i += 4;
                    continue;
                }
                else if (rest.startsWith("&quot;")) {
                    b.append('"');
                    i += 5;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }
}
