package org.daldaren.scl.compiler.errors;

/**
 * The result of something that may fail: a {@link Success} with its result,
 * or a {@link Failure} with its error messages.
 */
public abstract class Failable<T> {

    Failable() {
    }

    public abstract boolean didSucceed();

    /**
     * The result of a success.
     *
     * @throws IllegalStateException on a failure
     */
    public abstract T getResult();
}
