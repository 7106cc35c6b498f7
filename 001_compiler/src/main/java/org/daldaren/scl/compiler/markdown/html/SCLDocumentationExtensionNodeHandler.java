package org.daldaren.scl.compiler.markdown.html;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.TreeSet;

import org.daldaren.scl.compiler.elaboration.modules.Documentation;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.markdown.internal.MarkdownParser;
import org.daldaren.scl.compiler.markdown.nodes.DefinitionNode;
import org.daldaren.scl.compiler.markdown.nodes.DocumentNode;
import org.daldaren.scl.compiler.markdown.nodes.ExtensionBlockNode;
import org.daldaren.scl.compiler.markdown.nodes.Node;
import org.daldaren.scl.compiler.module.Module;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;

/**
 * Expands the extension blocks of an SCL documentation page.
 * {@code ::undocumented[]} lists the definitions of the module named like the
 * page; other extensions are left out of the page.
 */
public class SCLDocumentationExtensionNodeHandler {
    private final ModuleRepository moduleRepository;
    private final String documentationName;
    /** The modules that the page was made from. */
    final Set<String> requestedModules = new TreeSet<>();

    public SCLDocumentationExtensionNodeHandler(ModuleRepository moduleRepository, String documentationName) {
        this.moduleRepository = moduleRepository;
        this.documentationName = documentationName;
    }

    public Set<String> getRequestedModules() {
        return requestedModules;
    }

    /**
     * The nodes to put in place of an extension block, as the children of the
     * returned node, or null when the extension is not known.
     */
    public Node expandBlock(ExtensionBlockNode extension) {
        if (!extension.extension.equals("undocumented"))
            return null;
        DocumentNode result = new DocumentNode();
        requestedModules.add(documentationName);
        Failable<Module> module = moduleRepository.getModule(documentationName);
        if (!module.didSucceed() || module.getResult().getDocumentation() == null)
            return result;
        for (Documentation.Definition definition : module.getResult().getDocumentation().definitions)
            result.addChild(definitionNode(definition));
        return result;
    }

    private DefinitionNode definitionNode(Documentation.Definition definition) {
        StringBuilder opening = new StringBuilder();
        opening.append("<div class=\"definition\" id=\"");
        Node.escapeHtml(definition.name(), opening);
        opening.append("\"><div class=\"signature\"><code>");
        Node.escapeHtml(definition.signature(), opening);
        opening.append("</code></div><div class=\"documentation\">");
        DefinitionNode node = new DefinitionNode(definition.kind(), definition.name(), definition.name(),
                definition.signature(), documentationName, opening.toString());
        if (definition.documentation() != null) {
            Node documentation;
            try {
                documentation = new MarkdownParser().parseDocument(new StringReader(definition.documentation()));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            node.firstChild = documentation.firstChild;
            node.lastChild = documentation.lastChild;
        }
        return node;
    }
}
