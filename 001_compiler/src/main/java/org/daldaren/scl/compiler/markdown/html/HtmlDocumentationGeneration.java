/*
 * Builds documentation pages from markdown. parseDocumentation is shared with
 * DocumentationPageText. It takes the repository's documentation text for a name or, when that is
 * missing or empty, generates a module page from the module's own documentation followed by an
 * extension line; then it parses the markdown and lets the handler process extension nodes.
 * generate wraps the parsed tree in a complete HTML document with the stylesheet, an optional
 * navigation column and a contents panel built from the headers.
 */
package org.daldaren.scl.compiler.markdown.html;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.daldaren.scl.compiler.elaboration.modules.Documentation;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.markdown.internal.MarkdownParser;
import org.daldaren.scl.compiler.markdown.nodes.HeaderNode;
import org.daldaren.scl.compiler.markdown.nodes.Node;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;

public class HtmlDocumentationGeneration {
    /**
     * Loaded once when the class is initialized, from a resource beside the class; if reading
     * throws IOException, the trace is printed and the field stays null.
     */
    private static String STYLESHEET;
    
    static {
        try (InputStream stream = HtmlDocumentationGeneration.class.getResourceAsStream("SclDoc.css")) {
            STYLESHEET = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static Node parseDocumentation(
            ModuleRepository moduleRepository, String documentationName,
            SCLDocumentationExtensionNodeHandler handler
    ) throws IOException {
        String documentation = moduleRepository.getDocumentation(documentationName);
        // An empty text counts as missing. The name is recorded as a requested module before the
        // lookup, so it is recorded even when the module fails and null is returned.
        if(documentation == null || documentation.isEmpty()) {
            handler.requestedModules.add(documentationName);
            Failable<Module> module = moduleRepository.getModule(documentationName);
            if(!module.didSucceed())
                return null;
            documentation = generateModulePage(documentationName, module.getResult());
        }
        MarkdownParser parser = new MarkdownParser();
        Node result = parser.parseDocument(new StringReader(documentation));
        // Extension nodes, such as the ::undocumented[] line of a generated module page, are
        // handed to this handler, so callers read requested modules from the same handler instance
        // they passed in.
        result.processExtensionNodes(handler);
        return result;
    }

    public static String generate(ModuleRepository moduleRepository, String documentationName, String navigation) {
        try {
            // A fresh handler is created per call, and the modules it records are not used here.
            Node result = parseDocumentation(moduleRepository, documentationName,
                    new SCLDocumentationExtensionNodeHandler(moduleRepository, documentationName));
            if(result == null)
                return "Didn't find documentation or module for " + documentationName + ".";
            StringBuilder b = new StringBuilder();
            addHTMLHeader(b);
            // Without navigation, the contents go straight into the body; with it, they sit in the
            // second column of a one-row table.
            if(navigation != null) {
                b.append("<table class=\"pagestructure\"><tr><td class=\"navi\">\n");
                b.append(navigation);
                b.append("</td><td class=\"content\">\n");
            }
            addContentsTree(b, result);
            result.toHtml(HtmlGenerationContext.DEFAULT, b);
            if(navigation != null)
                b.append("</td></tr></table>\n");
            addHTMLFooter(b);
            return b.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    private static String generateModulePage(String moduleName, Module module) {
        StringBuilder b = new StringBuilder();
        // Generated markdown: a level-1 "Module" heading, the module description or a fallback
        // sentence, then the extension line as its own paragraph.
        b.append("# Module ").append(moduleName).append("\n\n");
        Documentation documentation = module.getDocumentation();
        if(documentation == null || documentation.documentation == null || documentation.documentation.isBlank())
            b.append("This module is undocumented. This is a list of its definitions.");
        else
            b.append(documentation.documentation);
        b.append("\n\n::undocumented[]");
        return b.toString();
    }

    private static void addContentsTree(StringBuilder b, Node node) {
        List<HeaderNode> headers = node.extractHeaders();
        // A contents panel is written only for two or more headers. If exactly one header has the
        // smallest level, it is treated as the page title and left out by starting one level
        // deeper. For example, with levels 1,2,2,3 the minimum is 1 with count 1, so minLevel
        // becomes 2 and the level-1 header is skipped.
        if(headers.size() > 1) {
            int minLevel = Integer.MAX_VALUE;
            int minLevelCount = 0;
            for(HeaderNode header : headers) {
                if(header.level == minLevel)
                    ++minLevelCount;
                else if(header.level < minLevel) {
                    minLevel = header.level;
                    minLevelCount = 1;
                }
            }
            if(minLevelCount == 1)
                ++minLevel;
            b.append("<div id=\"contentspanel\">");
            b.append("<h2>Contents</h2>\n");
            // level counts the nested lists currently open relative to minLevel; starting one
            // below minLevel means none are open.
            int level = minLevel - 1;
            for(HeaderNode header : headers) {
                if(header.level < minLevel)
                    continue;
                // Opens or closes lists until the depth matches the header's level; a jump from
                // level 2 to 4 opens two lists at once.
                while(header.level != level) {
                    if(header.level > level) {
                        b.append("<ul>\n");
                        ++level;
                    }
                    else {
                        b.append("</ul>\n");
                        --level;
                    }
                }
                b.append("<li><a href=\"#");
                // The header's plain text is written both as the link fragment and as the link
                // text.
                header.toPlainText(b);
                b.append("\">");
                header.toPlainText(b);
                b.append("</a></li>\n");
            }
            // Closes every list still open after the last header.
            while(level >= minLevel) {
                b.append("</ul>\n");
                --level;
            }
            b.append("</div>");
        }
    }

    private static void addHTMLHeader(StringBuilder b) {
        b.append("<!DOCTYPE html>\n");
        b.append("<html>\n");
        b.append("<head>\n");
        b.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
        b.append("<meta http-equiv=\"x-ua-compatible\" content=\"IE=Edge\" />\n");
        b.append("<style type=\"text/css\">\n");
        b.append(STYLESHEET);
        b.append("</style>\n");
        b.append("</head>\n");
        b.append("<body>\n");
    }
    
    private static void addHTMLFooter(StringBuilder b) {
        b.append("</body>\n");
        b.append("</html>\n");
    }

}
