package org.daldaren.scl.compiler.elaboration.modules;

import java.util.List;

import org.daldaren.scl.compiler.markdown.nodes.DefinitionNode;

/**
 * The documentation of a module: its own text and its definitions, in the
 * order of the source.
 */
public final class Documentation {
    /**
     * A definition of the module.
     *
     * @param kind          value, data type or type class
     * @param name          the name that the definition declares
     * @param signature     the declaration as written
     * @param documentation the documentation of the definition, in markdown, or null
     */
    public record Definition(DefinitionNode.Kind kind, String name, String signature, String documentation) {
    }

    /** The documentation of the module, in markdown, or null. */
    public final String documentation;
    public final List<Definition> definitions;

    public Documentation(String documentation, List<Definition> definitions) {
        this.documentation = documentation;
        this.definitions = definitions;
    }
}
