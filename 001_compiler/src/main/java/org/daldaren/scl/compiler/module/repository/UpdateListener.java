package org.daldaren.scl.compiler.module.repository;

/**
 * Told when something that it was handed to, such as the text of a module
 * source, has changed.
 */
public interface UpdateListener {
    void notifyAboutUpdate();
}
