/*
 * A successful Failable that holds its result, which may be null, and hands it back from
 * getResult.
 */
package org.daldaren.scl.compiler.errors;

/** A result that was had. */
public final class Success<T> extends Failable<T> {
    private final T result;

    public Success(T result) {
        this.result = result;
    }

    @Override
    public boolean didSucceed() {
        return true;
    }

    @Override
    public T getResult() {
        return result;
    }
}
