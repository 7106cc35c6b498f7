package org.daldaren.scl.documentation.search.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.daldaren.scl.compiler.errors.Failable;
import org.daldaren.scl.compiler.errors.Failure;
import org.daldaren.scl.compiler.markdown.html.DocumentationPageText;
import org.daldaren.scl.compiler.markdown.html.DocumentationSection;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptions;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptionsAdvisor;
import org.daldaren.scl.compiler.module.repository.ModuleRepository;
import org.daldaren.scl.compiler.module.repository.UpdateListener;
import org.daldaren.scl.compiler.source.repository.ModuleSourceRepository;
import org.daldaren.scl.documentation.search.IndexStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds and incrementally maintains the Lucene index of the SCL documentation
 * search.  A page is re-indexed only when the digest recorded in its meta
 * document does not match the current digest ({@link PageDigests#digest}).
 */
public final class DocumentationIndexer {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(DocumentationIndexer.class);

    /**
     * Number of rendered pages between two intermediate Lucene commits.
     */
    static final int COMMIT_INTERVAL = 50;

    private final ModuleSourceRepository sources;
    private final DocumentationIndex index;
    private final ModuleCompilationOptionsAdvisor advisor;
    private final Predicate<String> pageFilter;

    public DocumentationIndexer(ModuleSourceRepository sources,
                                DocumentationIndex index,
                                ModuleCompilationOptionsAdvisor advisor,
                                Predicate<String> pageFilter) {
        this.sources = sources;
        this.index = index;
        this.advisor = advisor;
        this.pageFilter = pageFilter;
    }

    public record UpdateResult(int pagesChecked, int pagesRendered,
                               int pagesRemoved, boolean canceled) {
    }

    /**
     * Receives progress events during an update.
     */
    public interface Progress {
        /**
         * Called when rendering starts and after every intermediate commit.
         *
         * @param status index status counting over the rendered pages so far
         */
        void changed(IndexStatus status);
    }

    /**
     * Returns the names of all documentations and modules that are accepted by
     * the page filter given at construction time.
     */
    public TreeSet<String> listPages() {
        TreeSet<String> pages = new TreeSet<>();
        sources.forAllDocumentations(name -> {
            if(pageFilter.test(name))
                pages.add(name);
            return true;
        });
        sources.forAllModules(name -> {
            if(pageFilter.test(name))
                pages.add(name);
            return true;
        });
        return pages;
    }

    /**
     * Brings the index up to date with the source repository.  Every page whose
     * content digest differs from the one recorded in the index is re-rendered
     * and its documents replace the old ones.  Pages that no longer exist are
     * removed from the index.
     *
     * @param monitor  a progress monitor that is checked for cancellation
     *                 once per checked or rendered page
     * @param listener a listener passed on when the sources are read
     * @param progress receives the running index status when rendering starts
     *                 and after every intermediate commit
     */
    public UpdateResult update(IProgressMonitor monitor, UpdateListener listener,
                               Progress progress) throws IOException {
        SubMonitor subMonitor = SubMonitor.convert(monitor,
                "Indexing SCL documentation", 100);
        TreeSet<String> pages = listPages();
        Map<String, DocumentationIndex.PageMeta> stored = index.readMeta();
        ArrayList<String> stale = new ArrayList<>();
        {
            SubMonitor checking = subMonitor.newChild(10)
                    .setWorkRemaining(pages.size());
            for(String page : pages) {
                if(checking.isCanceled())
                    return new UpdateResult(pages.size(), 0, 0, true);
                checking.subTask(page);
                DocumentationIndex.PageMeta meta = stored.get(page);
                if(meta == null || !meta.digest().equals(PageDigests.digest(
                        sources, page, meta.modules(), listener)))
                    stale.add(page);
                checking.worked(1);
            }
        }
        TreeSet<String> removed = new TreeSet<>(stored.keySet());
        removed.removeAll(pages);
        if(stale.isEmpty() && removed.isEmpty())
            return new UpdateResult(pages.size(), 0, 0, false);

        progress.changed(new IndexStatus(true, 0, stale.size()));

        SubMonitor rendering = subMonitor.newChild(90).setWorkRemaining(stale.size());
        ModuleRepository renderer = new ModuleRepository(sources);
        // Modules are compiled silently for rendering
        renderer.setAdvisor(this::silentOptions);
        TreeSet<String> failedModules = new TreeSet<>();
        int rendered = 0;
        boolean canceled = false;
        try(IndexWriter writer = index.openWriter()) {
            for(String page : removed)
                writer.deleteDocuments(new Term(Fields.PAGE, page));
            for(String page : stale) {
                if(rendering.isCanceled()) {
                    canceled = true;
                    break;
                }
                rendering.subTask(page);
                writer.updateDocuments(new Term(Fields.PAGE, page),
                        render(renderer, page, listener, failedModules));
                rendered++;
                rendering.worked(1);
                if(rendered % COMMIT_INTERVAL == 0 && rendered < stale.size()) {
                    index.commit(writer);
                    progress.changed(new IndexStatus(true, rendered, stale.size()));
                }
            }
            index.commit(writer);
        }
        finally {
            renderer.flush();
        }
        if(!failedModules.isEmpty())
            LOGGER.info("The SCL documentation search left out the definitions of {} modules " +
                        "that do not compile: {}", failedModules.size(),
                        String.join(", ", failedModules));
        return new UpdateResult(pages.size(), rendered, removed.size(), canceled);
    }

    /**
     * Compilation options for rendering: those given by the advisor, if any,
     * but silent.
     */
    private ModuleCompilationOptions silentOptions(String moduleName) {
        ModuleCompilationOptions base = advisor != null ? advisor.getOptions(moduleName) : null;
        ModuleCompilationOptions options = base != null
                ? new ModuleCompilationOptions(false, base.store)
                : new ModuleCompilationOptions(false);
        if(base != null) {
            options.collectDebugInfo = base.collectDebugInfo;
            options.classLoaderProvider = base.classLoaderProvider;
        }
        options.silent = true;
        return options;
    }

    /**
     * The documents of the page.  When the page cannot be rendered, the failure
     * is logged and only a meta document is returned.  Modules of the page that
     * do not compile are added to {@code failedModules}.
     */
    private List<Document> render(ModuleRepository renderer, String page,
                                  UpdateListener listener,
                                  TreeSet<String> failedModules) {
        DocumentationPageText text;
        try {
            text = DocumentationPageText.extract(renderer, page);
        }
        catch(RuntimeException e) {
            LOGGER.warn("Could not render the SCL documentation page {} for searching", page, e);
            return List.of(metaDocument(page,
                    PageDigests.digest(sources, page, List.of(page), listener), List.of(page)));
        }
        for(String module : text.getModules()) {
            Failable<org.daldaren.scl.compiler.module.Module> compiled = renderer.getModule(module);
            if(compiled instanceof Failure)
                failedModules.add(module);
        }
        String digest = PageDigests.digest(sources, page, text.getModules(), listener);
        return documents(text, digest);
    }

    /**
     * The documents of one page: one document per section plus the meta
     * document.
     */
    static List<Document> documents(DocumentationPageText text, String digest) {
        String page = text.getDocumentationName();
        ArrayList<Document> documents = new ArrayList<>(text.getSections().size() + 1);
        int order = 0;
        for(DocumentationSection section : text.getSections()) {
            Document document = new Document();
            document.add(new StringField(Fields.PAGE, page, Field.Store.YES));
            document.add(new StringField(Fields.KIND, section.kind().name(), Field.Store.YES));
            document.add(new StoredField(Fields.ORDER, order++));
            if(section.anchor() != null)
                document.add(new StoredField(Fields.ANCHOR, section.anchor()));
            document.add(new TextField(Fields.TITLE, section.title(), Field.Store.YES));
            document.add(new TextField(Fields.TITLE_PARTS, section.title(), Field.Store.NO));
            if(section.kind() != DocumentationSection.Kind.PAGE) {
                document.add(new StringField(Fields.EXACT, section.title(), Field.Store.NO));
                document.add(new StringField(Fields.EXACT_LOWER,
                        section.title().toLowerCase(Locale.ROOT), Field.Store.NO));
            }
            if(section.signature() != null) {
                document.add(new TextField(Fields.SIGNATURE, section.signature(), Field.Store.YES));
                document.add(new TextField(Fields.SIGNATURE_PARTS, section.signature(), Field.Store.NO));
            }
            if(section.moduleName() != null)
                document.add(new StoredField(Fields.MODULE, section.moduleName()));
            document.add(new TextField(Fields.BODY, section.text(), Field.Store.YES));
            document.add(new TextField(Fields.BODY_PARTS, section.text(), Field.Store.NO));
            documents.add(document);
        }
        documents.add(metaDocument(page, digest, text.getModules()));
        return documents;
    }

    private static Document metaDocument(String page, String digest,
                                         Collection<String> modules) {
        Document meta = new Document();
        meta.add(new StringField(Fields.PAGE, page, Field.Store.YES));
        meta.add(new StringField(Fields.KIND, Fields.KIND_META, Field.Store.YES));
        meta.add(new StoredField(Fields.DIGEST, digest));
        meta.add(new StoredField(Fields.MODULES, String.join("\n", modules)));
        return meta;
    }
}
