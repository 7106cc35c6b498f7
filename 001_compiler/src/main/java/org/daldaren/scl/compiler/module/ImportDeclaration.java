package org.daldaren.scl.compiler.module;

import java.util.List;

/**
 * An import of a module: {@code import "Data/List" as List (map, filter)}.
 */
public final class ImportDeclaration {
    /** The names that an import takes, or hides. */
    public static final class ImportSpec {
        public final boolean hiding;
        public final List<String> names;

        public ImportSpec(boolean hiding, List<String> names) {
            this.hiding = hiding;
            this.names = names;
        }
    }

    public final String moduleName;
    /** The name the module is imported as, or null when it is imported unqualified. */
    public final String localName;
    /** Whether the imported names are exported again. */
    public final boolean reexport;
    /** The names taken or hidden, or null when everything is imported. */
    public final ImportSpec spec;

    public ImportDeclaration(String moduleName, String localName, boolean reexport, ImportSpec spec) {
        this.moduleName = moduleName;
        this.localName = localName;
        this.reexport = reexport;
        this.spec = spec;
    }

    /** The spec as it is written: {@code (a, b)} or {@code hiding (a, b)}. */
    public String getSpecString() {
        String names = "(" + String.join(", ", spec.names) + ")";
        return spec.hiding ? "hiding " + names : names;
    }
}
