/*
 * Callback interface for store events, each keyed by module name; miss and notWritten also carry a
 * reason, and every method is an empty default, so implementers override only what they need.
 */
package org.daldaren.scl.compiler.module.repository;

/**
 * Listener for store events. All callbacks default to no-ops.
 */
public interface StoreEventListener {
    default void hit(String moduleName) {
    }

    default void miss(String moduleName, String reason) {
    }

    default void parsed(String moduleName) {
    }

    default void written(String moduleName) {
    }

    default void notWritten(String moduleName, String reason) {
    }

    default void resolving(String moduleName) {
    }

    default void invalidated(String moduleName) {
    }
}
