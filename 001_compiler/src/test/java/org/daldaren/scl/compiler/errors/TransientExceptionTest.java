/*
 * Checks that TransientException.isTransient finds a transient cause by walking the cause chain.
 * Busy counts because it implements TransientException, and an InterruptedException or
 * ClosedByInterruptException also counts.
 */
package org.daldaren.scl.compiler.errors;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.channels.ClosedByInterruptException;

import org.junit.jupiter.api.Test;

class TransientExceptionTest {

    static class Busy extends RuntimeException implements TransientException {
        private static final long serialVersionUID = 1L;
    }

    private static Throwable wrapped(Throwable cause, int times) {
        Throwable t = cause;
        for (int i = 0; i < times; i++)
            t = new RuntimeException(t);
        return t;
    }

    @Test
    void transientWithinTheFirst32Causes() {
        assertTrue(TransientException.isTransient(new Busy()));
        assertTrue(TransientException.isTransient(wrapped(new InterruptedException(), 3)));
        // With 31 wrappers the cause is the 32nd throwable in the chain, the last one still
        // examined. With 32 wrappers, on the next line, Busy is 33rd and is not found.
        assertTrue(TransientException.isTransient(wrapped(new ClosedByInterruptException(), 31)));
        assertFalse(TransientException.isTransient(wrapped(new Busy(), 32)));
        assertFalse(TransientException.isTransient(wrapped(new IllegalStateException(), 2)));
        assertFalse(TransientException.isTransient(null));
        RuntimeException a = new RuntimeException();
        RuntimeException b = new RuntimeException(a);
        // a and b are each other's cause, so the chain never ends; the call must still return
        // false.
        a.initCause(b);
        assertFalse(TransientException.isTransient(a));
    }
}
