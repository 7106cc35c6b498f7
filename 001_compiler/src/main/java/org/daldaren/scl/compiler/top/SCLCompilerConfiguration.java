package org.daldaren.scl.compiler.top;

/**
 * Switches of the compiler that change the code it generates.
 */
public final class SCLCompilerConfiguration {
    /**
     * Whether the generated code checks thread local variables for null before
     * reading them. Stored modules are keyed by it.
     */
    public static final boolean NULL_CHECK_THREAD_LOCAL_VARIABLES = false;

    private SCLCompilerConfiguration() {
    }
}
