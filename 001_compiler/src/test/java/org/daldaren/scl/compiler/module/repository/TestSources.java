package org.daldaren.scl.compiler.module.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daldaren.scl.compiler.source.repository.UrlModuleSourceRepository;

/** Writes module and page files into an {@code scl/} folder and makes a repository over them. */
public final class TestSources {
    public final Path folder;
    public final UrlModuleSourceRepository sources = new UrlModuleSourceRepository();

    public TestSources(Path folder) {
        this.folder = folder;
    }

    /** Writes a file such as {@code Data/List.scl} and adds it to the repository. */
    public TestSources write(String path, String... lines) {
        try {
            Path file = folder.resolve(path);
            Files.createDirectories(file.getParent());
            Files.writeString(file, String.join("\n", lines) + "\n");
            sources.add(path, file.toUri().toURL());
        } catch (MalformedURLException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public ModuleRepository repository() {
        return new ModuleRepository(sources);
    }
}
