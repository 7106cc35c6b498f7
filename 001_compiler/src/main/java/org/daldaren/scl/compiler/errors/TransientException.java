package org.daldaren.scl.compiler.errors;

import java.nio.channels.ClosedByInterruptException;

/**
 * Marks exceptions as "transient". An exception chain is considered transient
 * if one of its first 32 causes is a transient exception or an interruption.
 */
public interface TransientException {
    
    public static boolean isTransient(Throwable t) {
        int depth = 0;
        // The depth cap ends the walk even on a cyclic cause chain; causes beyond the 32nd are
        // never checked.
        while (t != null && depth < 32) {
            if (t instanceof TransientException 
                    || t instanceof InterruptedException
                    || t instanceof ClosedByInterruptException)
                return true;
            t = t.getCause();
            ++depth;
        }
        return false;
    }
    
}
