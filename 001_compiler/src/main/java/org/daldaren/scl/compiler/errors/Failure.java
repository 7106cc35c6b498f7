/*
 * A failed Failable holding its error messages; getResult always throws, with the messages joined
 * one per line in the exception text.
 */
package org.daldaren.scl.compiler.errors;

import java.util.List;

/** A failed result, with the messages of its errors. */
public final class Failure<T> extends Failable<T> {
    public final List<String> errors;

    public Failure(String... errors) {
        // List.of rejects a null message.
        this.errors = List.of(errors);
    }

    @Override
    public boolean didSucceed() {
        return false;
    }

    @Override
    public T getResult() {
        throw new IllegalStateException("There is no result: " + this);
    }

    @Override
    public String toString() {
        return String.join("\n", errors);
    }
}
