package org.daldaren.scl.documentation.search.internal;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.TreeSet;

import org.daldaren.scl.compiler.module.repository.UpdateListener;
import org.daldaren.scl.compiler.source.ModuleSource;
import org.daldaren.scl.compiler.source.TextualModuleSource;
import org.daldaren.scl.compiler.source.repository.ModuleSourceRepository;

/**
 * Content digests that decide the incremental maintenance of the index.
 */
final class PageDigests {
    private PageDigests() {
    }

    /**
     * The digest of one page, computed over the documentation text of the page
     * and over the source texts of the given modules in order of their names.
     * It changes when any of them changes.
     */
    static String digest(ModuleSourceRepository sources, String page,
                         Collection<String> modules, UpdateListener listener) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch(NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        update(digest, "");
        String documentation = sources.getDocumentation(page);
        update(digest, documentation != null ? documentation : "");
        for(String module : new TreeSet<>(modules)) {
            update(digest, "" + module + "");
            update(digest, sourceText(sources, module, listener));
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    private static void update(MessageDigest digest, String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String sourceText(ModuleSourceRepository sources, String module,
                                     UpdateListener listener) {
        ModuleSource source = sources.getModuleSource(module, listener);
        if(source == null)
            return "";
        if(!(source instanceof TextualModuleSource))
            return "" + source.getClass().getName();
        try {
            return ((TextualModuleSource) source).getSourceText(listener);
        }
        catch(IOException e) {
            return "";
        }
    }
}
