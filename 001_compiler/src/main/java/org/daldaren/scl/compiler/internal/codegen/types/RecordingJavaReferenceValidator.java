package org.daldaren.scl.compiler.internal.codegen.types;

import org.cojen.classfile.TypeDesc;
import org.daldaren.scl.compiler.constants.generic.ClassRef;
import org.daldaren.scl.compiler.module.repository.StoreRecord;

/**
 * Delegates every method to an inner {@link JavaReferenceValidator} and records
 * the Java classes it resolves in a {@link StoreRecord}.
 */
public class RecordingJavaReferenceValidator implements JavaReferenceValidator<Object, Object, Object, Object> {
    private final JavaReferenceValidator<Object, Object, Object, Object> delegate;
    private final StoreRecord record;

    public RecordingJavaReferenceValidator(JavaReferenceValidator<Object, Object, Object, Object> delegate,
            StoreRecord record) {
        this.delegate = delegate;
        this.record = record;
    }

    /** Resolves a class for the caller. A failure is noted in the record and the
     * exception propagates, unlike in {@link #resolve(TypeDesc)}. */
    @Override
    public Object findClass(TypeDesc name) {
        Object result;
        try {
            result = delegate.findClass(name);
        } catch (RuntimeException | Error e) {
            record.unrecorded("resolving " + name + " failed: " + e);
            throw e;
        }
        record(name, result);
        return result;
    }

    /** Resolves a class only to record it. A failure is noted in the record and
     * otherwise ignored, except for running out of memory. */
    private void resolve(TypeDesc name) {
        try {
            record(name, delegate.findClass(name));
        } catch (OutOfMemoryError e) {
            throw e;
        } catch (Throwable e) {
            record.unrecorded("resolving " + name + " failed: " + e);
        }
    }

    /** The result is a class, or null when the name resolves to nothing. Arrays
     * are recorded by their element class, primitives not at all. Anything else,
     * and a failure while recording, is noted as unrecorded. */
    private void record(TypeDesc name, Object result) {
        try {
            // A name that resolves to nothing is still recorded, with a null class.
            if (result == null)
                record.javaClass(name.getRootName(), null);
            else if (result instanceof Class<?> cls) {
                // String[][] is recorded under its root name with class String. int[] unwinds to
                // int and is not recorded.
                while (cls.isArray())
                    cls = cls.getComponentType();
                if (!cls.isPrimitive())
                    record.javaClass(name.getRootName(), cls);
            }
            else
                record.unrecorded("the validator resolves " + name + " to " + result.getClass().getName()
                        + ", not to a class");
        } catch (RuntimeException e) {
            // Only runtime exceptions from the record are turned into notes; Errors propagate.
            record.unrecorded("recording " + name + " failed: " + e);
        }
    }

    @Override
    public boolean isInterface(Object clazz) {
        return delegate.isInterface(clazz);
    }

    @Override
    public boolean isPublic(Object clazz) {
        return delegate.isPublic(clazz);
    }

    @Override
    public Object[] findCompatibleMethods(Object clazz, boolean isStatic, String name, TypeDesc[] parameterTypes,
            TypeDesc returnType) {
        /* The types are recorded whether or not a method is found. */
        for (TypeDesc parameterType : parameterTypes)
            resolve(parameterType);
        resolve(returnType);
        // The delegate is called after the side resolves, which cannot throw except out of memory.
        return delegate.findCompatibleMethods(clazz, isStatic, name, parameterTypes, returnType);
    }

    @Override
    public TypeDesc getReturnType(Object method) {
        return delegate.getReturnType(method);
    }

    @Override
    public TypeDesc[] getParameterTypes(Object method) {
        return delegate.getParameterTypes(method);
    }

    @Override
    public Object[] findCompatibleConstructors(Object clazz, TypeDesc[] types) {
        /* The parameter types are recorded whether or not a constructor is found. */
        for (TypeDesc type : types)
            resolve(type);
        return delegate.findCompatibleConstructors(clazz, types);
    }

    @Override
    public TypeDesc[] getConstructorParameterTypes(Object constructor) {
        return delegate.getConstructorParameterTypes(constructor);
    }

    @Override
    public Object findField(Object clazz, String name) {
        return delegate.findField(clazz, name);
    }

    @Override
    public boolean isStaticField(Object field) {
        return delegate.isStaticField(field);
    }

    @Override
    public TypeDesc getFieldType(Object field) {
        return delegate.getFieldType(field);
    }

    @Override
    public boolean isAssignableFrom(TypeDesc to, TypeDesc from) {
        /* Equal types and a target of OBJECT need no classes, so nothing is
         * recorded for them. */
        if (!to.equals(from) && !to.equals(TypeDesc.OBJECT)) {
            resolve(to);
            resolve(from);
        }
        return delegate.isAssignableFrom(to, from);
    }

    @Override
    public Object[] chooseBest(Object[] methods) {
        return delegate.chooseBest(methods);
    }

    @Override
    public ClassRef getClassRef(String className) {
        TypeDesc name;
        try {
            name = TypeDesc.forClass(className);
        } catch (RuntimeException e) {
            /* The name cannot be recorded, but the delegate is still asked. */
            name = null;
            record.unrecorded("invalid class name " + className);
        }
        if (name != null)
            resolve(name);
        return delegate.getClassRef(className);
    }

    @Override
    public ClassLoader getClassLoader() {
        return delegate.getClassLoader();
    }
}
