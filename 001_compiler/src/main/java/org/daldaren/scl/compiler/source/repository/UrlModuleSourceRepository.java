package org.daldaren.scl.compiler.source.repository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.daldaren.scl.compiler.module.repository.UpdateListener;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.TextualModuleSource;

import gnu.trove.procedure.TObjectProcedure;

/**
 * Modules and documentation pages whose texts are read from URLs. A module
 * {@code Data/List} is the text of a file {@code scl/Data/List.scl}, a page
 * {@code Data/List} the text of {@code scl/Data/List.md}.
 */
public class UrlModuleSourceRepository implements ModuleSourceRepository {
    private final Map<String, URL> modules = new ConcurrentSkipListMap<>();
    private final Map<String, URL> documentations = new ConcurrentSkipListMap<>();

    /**
     * Adds a file by its path below the {@code scl/} folder: a {@code .scl}
     * file as a module, a {@code .md} file as a documentation page. Other files
     * are ignored.
     */
    public void add(String path, URL url) {
        if (path.endsWith(".scl"))
            modules.put(path.substring(0, path.length() - 4), url);
        else if (path.endsWith(".md"))
            documentations.put(path.substring(0, path.length() - 3), url);
    }

    @Override
    public void forAllDocumentations(TObjectProcedure<String> procedure) {
        for (String name : documentations.keySet())
            if (!procedure.execute(name))
                return;
    }

    @Override
    public void forAllModules(TObjectProcedure<String> procedure) {
        for (String name : modules.keySet())
            if (!procedure.execute(name))
                return;
    }

    @Override
    public String getDocumentation(String documentationName) {
        URL url = documentations.get(documentationName);
        if (url == null)
            return null;
        try {
            return read(url);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public ModuleSource getModuleSource(String moduleName, UpdateListener listener) {
        URL url = modules.get(moduleName);
        if (url == null)
            return null;
        return new TextualModuleSource(moduleName) {
            @Override
            public String getSourceText(UpdateListener listener) throws IOException {
                return read(url);
            }
        };
    }

    private static String read(URL url) throws IOException {
        try (InputStream stream = url.openStream()) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
