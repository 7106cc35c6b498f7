/*
 * Turns markdown text into the project's tree of markdown nodes. One shared CommonMark parser, set
 * up with the tables extension and a block parser for standalone extension lines, builds a
 * CommonMark tree. convert then walks that tree depth first: single makes one node for each
 * CommonMark node, and the converted children are attached in order. A node that single maps to
 * null is dropped together with all its children, and table heads and bodies are flattened so that
 * rows sit directly under the table. The extension parser and its factory only recognize a line;
 * the ExtensionBlock they produce carries the name and content that become an ExtensionBlockNode.
 */
package org.daldaren.scl.compiler.markdown.internal;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.commonmark.ext.gfm.tables.TableBlock;
import org.commonmark.ext.gfm.tables.TableBody;
import org.commonmark.ext.gfm.tables.TableCell;
import org.commonmark.ext.gfm.tables.TableHead;
import org.commonmark.ext.gfm.tables.TableRow;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.Block;
import org.commonmark.node.BlockQuote;
import org.commonmark.node.BulletList;
import org.commonmark.node.Code;
import org.commonmark.node.CustomBlock;
import org.commonmark.node.Emphasis;
import org.commonmark.node.FencedCodeBlock;
import org.commonmark.node.HardLineBreak;
import org.commonmark.node.Heading;
import org.commonmark.node.HtmlBlock;
import org.commonmark.node.HtmlInline;
import org.commonmark.node.Image;
import org.commonmark.node.IndentedCodeBlock;
import org.commonmark.node.Link;
import org.commonmark.node.ListBlock;
import org.commonmark.node.ListItem;
import org.commonmark.node.OrderedList;
import org.commonmark.node.Paragraph;
import org.commonmark.node.SoftLineBreak;
import org.commonmark.node.StrongEmphasis;
import org.commonmark.node.Text;
import org.commonmark.node.ThematicBreak;
import org.commonmark.parser.Parser;
import org.commonmark.parser.block.AbstractBlockParser;
import org.commonmark.parser.block.AbstractBlockParserFactory;
import org.commonmark.parser.block.BlockContinue;
import org.commonmark.parser.block.BlockStart;
import org.commonmark.parser.block.MatchedBlockParser;
import org.commonmark.parser.block.ParserState;
import org.daldaren.scl.compiler.markdown.nodes.AutolinkNode;
import org.daldaren.scl.compiler.markdown.nodes.BlockQuoteNode;
import org.daldaren.scl.compiler.markdown.nodes.CodeBlockNode;
import org.daldaren.scl.compiler.markdown.nodes.CodeNode;
import org.daldaren.scl.compiler.markdown.nodes.DocumentNode;
import org.daldaren.scl.compiler.markdown.nodes.EmphasisNode;
import org.daldaren.scl.compiler.markdown.nodes.ExtensionBlockNode;
import org.daldaren.scl.compiler.markdown.nodes.HardLineBreakNode;
import org.daldaren.scl.compiler.markdown.nodes.HeaderNode;
import org.daldaren.scl.compiler.markdown.nodes.HorizontalRuleNode;
import org.daldaren.scl.compiler.markdown.nodes.HtmlNode;
import org.daldaren.scl.compiler.markdown.nodes.HtmlTagNode;
import org.daldaren.scl.compiler.markdown.nodes.ImageNode;
import org.daldaren.scl.compiler.markdown.nodes.ItemNode;
import org.daldaren.scl.compiler.markdown.nodes.LinkNode;
import org.daldaren.scl.compiler.markdown.nodes.ListNode;
import org.daldaren.scl.compiler.markdown.nodes.Node;
import org.daldaren.scl.compiler.markdown.nodes.ParagraphNode;
import org.daldaren.scl.compiler.markdown.nodes.TableCellNode;
import org.daldaren.scl.compiler.markdown.nodes.TableNode;
import org.daldaren.scl.compiler.markdown.nodes.TableRowNode;
import org.daldaren.scl.compiler.markdown.nodes.TextNode;

/**
 * Parses markdown with CommonMark (and its tables extension) into the
 * project's own node tree. A line {@code ::name[content]} that stands alone
 * as a block becomes an {@link ExtensionBlockNode}.
 */
public class MarkdownParser {
    /**
     * Matches the whole rest of a line: a name of word characters and hyphens, the content in
     * brackets, then trailing whitespace. The content is greedy, so for ::a[x]y[z] it is x]y[z,
     * and ::a[] gives an empty content.
     */
    private static final Pattern EXTENSION_BLOCK = Pattern.compile("::([\\w-]+)\\[(.*)\\]\\s*");

    /**
     * Built once and shared by every parse; the custom factory lets a standalone extension line
     * start a block of its own.
     */
    private static final Parser PARSER = Parser.builder()
            .extensions(List.of(TablesExtension.create()))
            .customBlockParserFactory(new ExtensionBlockParserFactory())
            .build();

    /**
     * Reads the whole reader into a CommonMark document and converts it. The result is always a
     * DocumentNode, since the root is a Document. A read failure comes out as the IOException.
     */
    public Node parseDocument(Reader reader) throws IOException {
        return convert(PARSER.parseReader(reader));
    }

    /**
     * Converts a node and, recursively, its children. It returns null for a node that single
     * leaves out, and then none of that node's descendants are kept either.
     */
    private static Node convert(org.commonmark.node.Node node) {
        Node result = single(node);
        // the text of an autolink is the node itself
        if (result != null && !(result instanceof AutolinkNode))
            convertChildren(node, result);
        return result;
    }

    /**
     * Appends the converted children in their original order. A child that converts to null is
     * skipped, so its siblings still link one after another.
     */
    private static void convertChildren(org.commonmark.node.Node node, Node result) {
        for (org.commonmark.node.Node child = node.getFirstChild(); child != null; child = child.getNext()) {
            // the rows of the head and the body of a table are rows of the table
            if (child instanceof TableHead || child instanceof TableBody) {
                convertChildren(child, result);
                continue;
            }
            Node converted = convert(child);
            if (converted != null)
                result.addChild(converted);
        }
    }

    /** The node itself, without its children; null for a node that is left out. */
    private static Node single(org.commonmark.node.Node node) {
        // FencedCodeBlock and IndentedCodeBlock both become a CodeBlockNode holding only their
        // literal; the info string of a fenced block is not carried over.
        if (node instanceof org.commonmark.node.Document)
            return new DocumentNode();
        if (node instanceof Text text)
            return new TextNode(text.getLiteral());
        // A soft break is kept as a newline inside the text, so the HTML shows it as whitespace
        // and not as a break.
        if (node instanceof SoftLineBreak)
            return new TextNode("\n");
        if (node instanceof HardLineBreak)
            return new HardLineBreakNode();
        if (node instanceof Code code)
            return new CodeNode(code.getLiteral());
        if (node instanceof FencedCodeBlock code)
            return new CodeBlockNode(code.getLiteral());
        if (node instanceof IndentedCodeBlock code)
            return new CodeBlockNode(code.getLiteral());
        if (node instanceof HtmlBlock html)
            return new HtmlNode(html.getLiteral());
        if (node instanceof HtmlInline html)
            return new HtmlTagNode(html.getLiteral());
        if (node instanceof Heading heading)
            return new HeaderNode(heading.getLevel());
        // A paragraph directly inside a list item takes the tightness of the list that holds the
        // item, so a tight list renders its items without p tags. Any other paragraph is loose.
        if (node instanceof Paragraph)
            return new ParagraphNode(node.getParent() instanceof ListItem
                    && ((ListBlock) node.getParent().getParent()).isTight());
        if (node instanceof BlockQuote)
            return new BlockQuoteNode();
        if (node instanceof BulletList)
            return new ListNode(false, 1);
        // When the marker gives no start number, 1 is used, which ListNode renders as a plain ol
        // tag without a start attribute.
        if (node instanceof OrderedList list)
            return new ListNode(true, list.getMarkerStartNumber() != null ? list.getMarkerStartNumber() : 1);
        if (node instanceof ListItem)
            return new ItemNode();
        if (node instanceof Emphasis)
            return new EmphasisNode(false);
        if (node instanceof StrongEmphasis)
            return new EmphasisNode(true);
        // For <a@b>, CommonMark gives destination mailto:a@b with the single text a@b, which
        // passes the second test. A written [x](x) with one text child equal to its destination is
        // treated the same way.
        if (node instanceof Link link) {
            // <http://…> and <name@host> are links whose text is their address
            if (link.getFirstChild() instanceof Text text && text.getNext() == null
                    && (link.getDestination().equals(text.getLiteral())
                            || link.getDestination().equals("mailto:" + text.getLiteral())))
                return new AutolinkNode(text.getLiteral(), link.getDestination());
            // Any other link keeps its text as converted children; the title may be null.
            return new LinkNode(link.getDestination(), link.getTitle());
        }
        if (node instanceof Image image)
            return new ImageNode(image.getDestination(), image.getTitle());
        if (node instanceof ThematicBreak)
            return new HorizontalRuleNode();
        if (node instanceof TableBlock)
            return new TableNode();
        if (node instanceof TableRow)
            return new TableRowNode();
        // The alignment becomes left, center or right from the enum name, or null for a column
        // with no alignment marker.
        if (node instanceof TableCell cell)
            return new TableCellNode(cell.isHeader(), cell.getAlignment() == null ? null
                    : cell.getAlignment().name().toLowerCase(Locale.ROOT));
        // Produced only by ExtensionBlockParserFactory below.
        if (node instanceof ExtensionBlock extension)
            return new ExtensionBlockNode(extension.name, extension.content);
        // link reference definitions and anything unknown
        return null;
    }

    /**
     * The CommonMark block for one extension line, holding the name and the bracketed content
     * captured by EXTENSION_BLOCK.
     */
    private static final class ExtensionBlock extends CustomBlock {
        final String name;
        final String content;

        ExtensionBlock(String name, String content) {
            this.name = name;
            this.content = content;
        }
    }

    /**
     * Holds one ExtensionBlock in the CommonMark block tree. It keeps no lines, since the factory
     * has already taken the name and content.
     */
    private static final class ExtensionBlockParser extends AbstractBlockParser {
        private final ExtensionBlock block;

        ExtensionBlockParser(ExtensionBlock block) {
            this.block = block;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        /**
         * Returning none closes the block after its first line, so the next line is parsed afresh,
         * even when it is another extension line.
         */
        @Override
        public BlockContinue tryContinue(ParserState state) {
            // a single line
            return BlockContinue.none();
        }
    }

    /**
     * Decides, for a line that could open a block, whether it starts an extension block.
     */
    private static final class ExtensionBlockParserFactory extends AbstractBlockParserFactory {
        @Override
        public BlockStart tryStart(ParserState state, MatchedBlockParser matchedBlockParser) {
            // A line indented four or more spaces is code, and a line that would continue an open
            // paragraph stays paragraph text. So ::x[y] directly under a paragraph line is not an
            // extension.
            if (state.getIndent() >= 4 || !matchedBlockParser.getParagraphLines().isEmpty())
                return BlockStart.none();
            CharSequence line = state.getLine().getContent();
            // The match starts at the first non-space character and must cover the rest of the
            // line, so any text before or after the brackets makes it fail.
            Matcher m = EXTENSION_BLOCK.matcher(line.subSequence(state.getNextNonSpaceIndex(), line.length()));
            if (!m.matches())
                return BlockStart.none();
            // atIndex(line.length()) consumes the whole line, so none of it is parsed again as
            // inline content.
            return BlockStart.of(new ExtensionBlockParser(new ExtensionBlock(m.group(1), m.group(2))))
                    .atIndex(line.length());
        }
    }
}
