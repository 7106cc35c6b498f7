package org.daldaren.scl.compiler.module;

/** The kinds of entity a {@link Module} member can be looked up as. */
public enum LookupKind {
    /**
     * ofCode maps codes to ordinals, so inserting or reordering constants changes what earlier
     * codes mean.
     */
    VALUE, RELATION, ENTITY_TYPE, TYPE,
    EFFECT, TYPE_CLASS, INSTANCES, FIELD_ACCESSORS,
    MAPPING_RELATION, RULE, RULESET, ENUMERATION;

    /**
     * values() copies the array on every call, so it is cached once.
     */
    private static final LookupKind[] VALUES = values();

    /** The kind whose ordinal is {@code code}, or null when there is none. */
    public static LookupKind ofCode(int code) {
        return 0 <= code && code < VALUES.length ? VALUES[code] : null;
    }
}
