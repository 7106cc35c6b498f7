package org.daldaren.scl.compiler.module;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * The lookup-based fingerprints of a module: a fingerprint per kind of variable
 * and name, a fingerprint of the whole module, and the constants described by
 * a looked-up variable.
 */
public interface LookupFingerprints {
    /** The marker fingerprint of a name bound nowhere. */
    String ABSENT = "A";

    /** The kinds of lookup variable this provides fingerprints for. */
    Set<LookupKind> variableKinds();

    /** The fingerprint of the binding of {@code name} as a {@code kind}. */
    String fingerprint(LookupKind kind, String name);

    /** The constants described by the binding of {@code name} as a
     * {@code kind}; none by default. */
    default Collection<?> describedConstants(LookupKind kind, String name) {
        // This is a shared immutable list, so callers must not modify it.
        return Collections.emptyList();
    }

    /** The fingerprint of the module as a whole. */
    String moduleFingerprint();
}
