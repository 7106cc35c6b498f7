/*
 * Holds the name and documentation of a compiled module; the documentation may be null, which the
 * documentation extension handler checks before listing definitions.
 */
package org.daldaren.scl.compiler.module;

import org.daldaren.scl.compiler.elaboration.modules.Documentation;

/**
 * A compiled SCL module.
 */
public final class Module {
    private final String name;
    private final Documentation documentation;

    public Module(String name, Documentation documentation) {
        this.name = name;
        this.documentation = documentation;
    }

    public String getName() {
        return name;
    }

    public Documentation getDocumentation() {
        return documentation;
    }
}
