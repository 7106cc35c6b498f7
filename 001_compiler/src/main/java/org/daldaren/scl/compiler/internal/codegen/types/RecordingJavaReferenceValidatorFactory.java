package org.daldaren.scl.compiler.internal.codegen.types;

import org.daldaren.scl.compiler.module.repository.StoreRecord;

/**
 * Wraps a {@link JavaReferenceValidatorFactory} so that any validator it
 * returns records the Java classes it resolves.
 */
public class RecordingJavaReferenceValidatorFactory implements JavaReferenceValidatorFactory {
    private final JavaReferenceValidatorFactory delegate;
    private final StoreRecord record;

    public RecordingJavaReferenceValidatorFactory(JavaReferenceValidatorFactory delegate, StoreRecord record) {
        this.delegate = delegate;
        this.record = record;
    }

    private JavaReferenceValidator<Object, Object, Object, Object> recording(
            JavaReferenceValidator<Object, Object, Object, Object> validator) {
        // A null validator passes through and leaves the record untouched.
        if (validator == null)
            return null;
        /* Handing out a validator is noted in the record, whether or not a Java
         * type is ever resolved through it. */
        record.recordingJava();
        // Each call makes a new wrapper, and all of them write to the same record.
        return new RecordingJavaReferenceValidator(validator, record);
    }

    @Override
    public JavaReferenceValidator<Object, Object, Object, Object> getJavaReferenceValidator(String context) {
        return recording(delegate.getJavaReferenceValidator(context));
    }

    @Override
    public JavaReferenceValidator<Object, Object, Object, Object> getDefaultJavaReferenceValidator() {
        return recording(delegate.getDefaultJavaReferenceValidator());
    }
}
