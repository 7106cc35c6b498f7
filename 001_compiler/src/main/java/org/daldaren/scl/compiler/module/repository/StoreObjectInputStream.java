/*
 * Adds three lookups to Java deserialization of stored modules: finding classes, mapping
 * type-table references and store references back to live objects, and recording which constants
 * arrived as values. The type table must be set with setTypes before any stored type reference is
 * read. Objects pass through resolveObject once they are read, so readByValue only reflects what
 * has been deserialized so far.
 */
package org.daldaren.scl.compiler.module.repository;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.daldaren.scl.compiler.constants.SCLConstant;
import org.daldaren.scl.compiler.elaboration.java.ExternalConstantReader;
import org.daldaren.scl.compiler.module.options.StoredModuleSupport;
import org.daldaren.scl.compiler.types.StoredTypes;

public final class StoreObjectInputStream
        extends ObjectInputStream
        implements ExternalConstantReader.Carrier {
    /**
     * Maps Class.getName() spellings such as "int" to their primitive classes, which the class
     * loaders do not return; resolveClass uses it only as a last resort.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<>();

    static {
        for (Class<?> clazz : new Class<?>[] {boolean.class, byte.class, char.class, short.class,
                int.class, long.class, float.class, double.class, void.class}) {
            PRIMITIVES.put(clazz.getName(), clazz);
        }
    }

    private final StoredModuleSupport support;
    private final ExternalConstantReader constantReader;
    private final ClassLoader moduleLoader;
    private final StoreReferences references;
    /**
     * Filled by setTypes; while it is null, every stored type reference fails to resolve.
     */
    private Object[] types;

    /**
     * Compared by identity, so an equal constant that did not come through this stream does not
     * count.
     */
    private final Set<SCLConstant> readByValue = Collections.newSetFromMap(new IdentityHashMap<>());

    public StoreObjectInputStream(InputStream in,
            StoredModuleSupport support,
            ClassLoader moduleLoader,
            StoreReferences references) throws IOException {
        super(in);
        this.support = support;
        this.constantReader = support.getExternalConstantReader();
        this.moduleLoader = moduleLoader;
        this.references = references;
        // Without this call the stream never invokes resolveObject, and refs and store references
        // would reach callers unresolved.
        enableResolveObject(true);
    }

    public void setTypes(Object[] types) {
        this.types = types;
    }

    @Override
    public ExternalConstantReader getExternalConstantReader() {
        return constantReader;
    }

    @Override
    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        String name = desc.getName();
        try {
            return support.resolveClass(name);
        } catch (ClassNotFoundException e) {
            if (moduleLoader != null) {
                try {
                    return Class.forName(name, false, moduleLoader);
                } catch (ClassNotFoundException e2) {
                }
            }
            Class<?> primitiveClass = PRIMITIVES.get(name);
            if (primitiveClass != null)
                return primitiveClass;
            else
                throw e;
        }
    }

    @Override
    protected Object resolveObject(Object object) throws IOException {
        if (object instanceof StoredTypes.Ref) {
            int index = ((StoredTypes.Ref) object).index;
            // A negative or too-large index, or no table at all, counts as a corrupt stream rather
            // than an array index error.
            if (types == null || index < 0 || index >= types.length) {
                throw new InvalidObjectException("a reference to type table entry " + index);
            }
            return types[index];
        } else if (object instanceof StoreReference)
            return references.resolve((StoreReference) object);

        // Only constants that stayed unresolved are recorded; ones returned for a StoreReference
        // leave through the branch above.
        if (object instanceof SCLConstant)
            readByValue.add((SCLConstant) object);

        return object;
    }

    public boolean readByValue(SCLConstant constant) {
        return readByValue.contains(constant);
    }
}
