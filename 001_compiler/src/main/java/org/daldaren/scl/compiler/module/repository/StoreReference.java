package org.daldaren.scl.compiler.module.repository;

/**
 * A reference to a declaration of a module: its kind, the module and the name, with a
 * member, type class or index where the kind needs one.
 */
final class StoreReference implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    /** What kind of declaration is referred to. */
    static enum Kind
    {
        VALUE,
        VALUE_OF,
        TYPE_CLASS,
        METHOD,
        SUPER,
        TYPE,
        EFFECT,
        INSTANCE,
        GENERATOR,
        FIELD,
        RELATION,
        ENTITY_TYPE,
        MAPPING_RELATION,
        RULE,
        RULESET
    }

    final Kind kind;
    /** The module that declares it. */
    final String module;
    /** Its own name, the type class of a member, or the Java name of an instance. */
    final String name;
    /** The member's name, for a member reference; otherwise null. */
    final String member;
    /** The type class of an instance; otherwise null. */
    final org.daldaren.scl.compiler.types.TCon typeClass;
    /** The index of an indexed reference, or -1. */
    final int index;

    private StoreReference(Kind kind, String module, String name, String member,
        org.daldaren.scl.compiler.types.TCon typeClass, int index)
    {
        this.kind = kind;
        this.module = module;
        this.name = name;
        this.member = member;
        this.typeClass = typeClass;
        this.index = index;
    }

    /**
     * Such a reference has no member, no type class and no index.
     */
    static StoreReference to(Kind kind, String module, String name)
    {
        return new StoreReference(kind, module, name, null, null, -1);
    }

    /**
     * The type class goes into name and the member into member.
     */
    static StoreReference member(Kind kind, String module, String typeClass, String member)
    {
        return new StoreReference(kind, module, typeClass, member, null, -1);
    }

    /**
     * index should be 0 or more; a negative index prints as no index.
     */
    static StoreReference indexed(Kind kind, String module, String name, int index)
    {
        return new StoreReference(kind, module, name, null, null, index);
    }

    /**
     * The Java name goes into name, while the type class is kept whole.
     */
    static StoreReference instance(Kind kind, String module, org.daldaren.scl.compiler.types.TCon typeClass,
        String javaName)
    {
        return new StoreReference(kind, module, javaName, null, typeClass, -1);
    }

    @Override
    public String toString()
    {
        // For example, member(METHOD, "M", "Show", "show") prints "METHOD M Show show". An
        // instance adds " of " with its type class's module and name, and an indexed reference
        // adds " #" and the index.
        StringBuilder b = new StringBuilder().append(kind).append(' ').append(module).append(' ').append(name);
        if (member != null)
            b.append(' ').append(member);
        if (typeClass != null)
            b.append(" of ").append(typeClass.module).append('/').append(typeClass.name);
        if (index >= 0)
            b.append(" #").append(index);
        return b.toString();
    }
}
