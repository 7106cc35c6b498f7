/*
 * Tests DocumentationSearch over an scl/ folder that writeSources fills with a list module, a
 * guide page and a module that does not compile. The tests cover indexing that a first search
 * starts in the background, along with the statuses that listeners hear while it runs. They also
 * cover ranking and the query language: stems, prefixes, phrases and operators. Other cases are
 * the page words a query matches, re-indexing only the changed pages of a file index, rebuilding
 * an index written in another format, close waiting for a running update, and the exact output of
 * SearchExample.
 */
package org.daldaren.scl.documentation.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.daldaren.scl.compiler.markdown.html.DocumentationSection.Kind;
import org.daldaren.scl.documentation.search.example.SearchExample;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentationSearchTest {

    @TempDir
    Path folder;

    /**
     * Paths are relative to the scl/ folder, and each file ends in a newline.
     */
    private void write(String path, String... lines) throws IOException {
        Path file = folder.resolve("scl").resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, String.join("\n", lines) + "\n");
    }

    private void writeSources() throws IOException {
        write("Data/List.scl",
                "/// Operations on lists.",
                "",
                "/// Applies a function to each element of a list.",
                "map :: (a -> b) -> [a] -> [b]",
                "/// Keeps the elements that satisfy a predicate.",
                "filter :: (a -> Boolean) -> [a] -> [a]",
                "/// Maps each element and concatenates the results.",
                "concatMap :: (a -> [b]) -> [a] -> [b]",
                "/// Appends two lists.",
                "(++) :: [a] -> [a] -> [a]",
                "/// A list that is never empty.",
                "data NonEmpty a = NonEmpty a [a]");
        write("Guide.md",
                "# Guide",
                "",
                "How to map over a list.",
                "",
                "## Folding",
                "",
                "Folding  reduces   a list to one value.");
        // x is declared twice, so the module fails to compile; a search for Integer later confirms
        // that nothing of it is indexed.
        write("Broken.scl", "x :: Integer", "x :: Integer");
    }

    private DocumentationSearch search(Directory directory) throws IOException {
        return new DocumentationSearch(SearchExample.sourcesOf(folder.resolve("scl")), directory, null,
                DocumentationSearch.DEFAULT_PAGE_FILTER);
    }

    /**
     * Polls every 20 ms for at most 30 seconds, then fails if the search is still updating.
     */
    private static void awaitIdle(DocumentationSearch search) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (search.getStatus().updating() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);
        assertFalse(search.getStatus().updating());
    }

    /**
     * Renders matched runs in brackets, as SearchExample does, so a snippet can be compared as a
     * single string.
     */
    private static String snippet(SearchHit hit) {
        StringBuilder b = new StringBuilder();
        for (TextRun run : hit.snippet())
            b.append(run.match() ? "[" + run.text() + "]" : run.text());
        return b.toString();
    }

    private static List<String> titles(SearchResult result) {
        return result.hits().stream().map(SearchHit::title).toList();
    }

    @Test
    void theFirstSearchIndexesInTheBackgroundThenFindsRankedHits() throws Exception {
        writeSources();
        DocumentationSearch search = search(new ByteBuffersDirectory());
        CopyOnWriteArrayList<IndexStatus> heard = new CopyOnWriteArrayList<>();
        // The listener runs on the indexing thread, so the list must allow additions from another
        // thread while the test reads it.
        search.addListener(() -> heard.add(search.getStatus()));
        SearchResult first = search.search("map", 10);
        // The first search returns at once, marked as updating, instead of waiting for the index.
        assertTrue(first.status().updating());
        awaitIdle(search);
        // Three pages to render, one for each source file written, the module that fails to
        // compile included.
        assertTrue(heard.contains(new IndexStatus(true, 0, 3)), heard.toString());
        // The last notification reports the idle status, so listeners learn when an update has
        // ended.
        assertEquals(IndexStatus.IDLE, heard.get(heard.size() - 1));

        SearchResult result = search.search("map", 10);
        assertFalse(result.status().updating());
        // the exact name ranks first
        SearchHit map = result.hits().get(0);
        // The snippet and score are copied from the hit itself, so only the other fields are
        // checked.
        assertEquals(new SearchHit("Data/List", "map", Kind.VALUE, "map", "map :: (a -> b) -> [a] -> [b]",
                "Data/List", map.snippet(), map.score()), map);
        assertEquals("Applies a function to each element of a list.", snippet(map));
        assertTrue(titles(result).containsAll(List.of("map", "concatMap", "Guide")), titles(result).toString());
        // With fewer hits than the limit, the total equals the number of hits returned.
        assertEquals(result.hits().size(), result.totalHits());
        assertEquals(1, search.search("map", 1).hits().size());
        // an operator is named without its parentheses, and found by its name in them
        SearchHit append = search.search("(++)", 10).hits().get(0);
        assertEquals(List.of("++", "(++) :: [a] -> [a] -> [a]"), List.of(append.title(), append.signature()));
        // The total counts every match even though the limit of 1 returns only one hit.
        assertEquals(result.totalHits(), search.search("map", 1).totalHits());

        // words are stemmed, and all must match
        assertEquals(List.of("filter"), titles(search.search("satisfies predicates", 10)));
        // the last word may be the prefix of a word still being typed, but not after a space
        assertEquals(List.of("filter"), titles(search.search("predic", 10)));
        // A trailing space ends the last word, so "predic" no longer matches as a prefix.
        assertEquals(List.of(), titles(search.search("predic ", 10)));
        // a quoted phrase matches the words in that order
        assertEquals(List.of("Folding"), titles(search.search("\"reduces a list\"", 10)));
        assertEquals(List.of(), titles(search.search("\"list a reduces\"", 10)));
        // whitespace in a snippet is collapsed into one space
        assertEquals("Folding [reduces] a list to one value.",
                snippet(search.search("reduces", 10).hits().get(0)));

        // Empty queries, blank ones and ones made only of punctuation give zero hits and a total
        // of zero.
        for (String empty : new String[] { "", "   ", "(), ;" }) {
            SearchResult none = search.search(empty, 10);
            assertEquals(0, none.totalHits());
            assertTrue(none.hits().isEmpty());
        }
        // a module that does not compile is left out
        assertEquals(List.of(), titles(search.search("Integer", 10)));
        search.close();
    }

    @Test
    void pageMatchesComeLongestFirst() throws Exception {
        writeSources();
        DocumentationSearch search = search(new ByteBuffersDirectory());
        search.updateNow(new NullProgressMonitor());
        // "Maps" has the stem of "map", and "Map" is a part of "concatMap"
        assertEquals(List.of("elements", "element", "Maps", "Map", "map"),
                search.getPageMatches("Data/List", "map element"));
        // A phrase with no words and a page that is not indexed both give an empty list.
        assertEquals(List.of(), search.getPageMatches("Data/List", "\"\""));
        assertEquals(List.of(), search.getPageMatches("Missing", "map"));
        search.close();
    }

    @Test
    void invalidatedPagesAreIndexedAgainOnlyWhenTheyChanged() throws Exception {
        writeSources();
        // A file index outlives the search object, which the end of this test relies on.
        DocumentationSearch search = search(FSDirectory.open(folder.resolve("index")));
        CopyOnWriteArrayList<IndexStatus> heard = new CopyOnWriteArrayList<>();
        search.addListener(() -> heard.add(search.getStatus()));
        search.updateNow(new NullProgressMonitor());
        assertTrue(heard.contains(new IndexStatus(true, 0, 3)));

        write("Guide.md", "# Guide", "", "Now about unfolding.");
        heard.clear();
        search.updateNow(new NullProgressMonitor());
        // After the guide is rewritten, only that one page is rendered again.
        assertTrue(heard.contains(new IndexStatus(true, 0, 1)), heard.toString());
        assertEquals(List.of("Guide"), titles(search.search("unfolding", 10)));
        // The guide's old text no longer matches.
        assertEquals(List.of(), titles(search.search("reduces", 10)));

        // nothing changed: nothing is rendered
        search.invalidate();
        heard.clear();
        search.search("map", 10);
        awaitIdle(search);
        assertFalse(heard.stream().anyMatch(status -> status.pagesToRender() > 0), heard.toString());
        search.close();

        // the same index over sources without the guide: the guide is removed
        Files.delete(folder.resolve("scl/Guide.md"));
        // A new search over the old index, with the guide deleted, drops the guide and keeps the
        // list module.
        DocumentationSearch again = search(FSDirectory.open(folder.resolve("index")));
        again.updateNow(new NullProgressMonitor());
        assertEquals(List.of(), titles(again.search("unfolding", 10)));
        assertEquals("map", again.search("map", 10).hits().get(0).title());
        again.close();
    }

    @Test
    void anIndexOfAnotherFormatIsRebuilt() throws Exception {
        writeSources();
        Directory directory = new ByteBuffersDirectory();
        try (IndexWriter writer = new IndexWriter(directory, new IndexWriterConfig())) {
            Document document = new Document();
            document.add(new StringField("page", "Old", Field.Store.YES));
            document.add(new StringField("kind", "PAGE", Field.Store.YES));
            document.add(new TextField("title", "obsolete", Field.Store.YES));
            writer.addDocument(document);
            // The commit data marks this index with a format value that the search does not
            // accept.
            writer.setLiveCommitData(Map.of("sclDocumentationSearchFormat", "0").entrySet());
            writer.commit();
        }
        DocumentationSearch search = search(directory);
        // the old index is not searched
        assertEquals(0, search.search("obsolete", 10).totalHits());
        awaitIdle(search);
        assertEquals(0, search.search("obsolete", 10).totalHits());
        assertEquals("map", search.search("map", 10).hits().get(0).title());
        search.close();
    }

    @Test
    void closeWaitsForARunningUpdate() throws Exception {
        writeSources();
        DocumentationSearch search = search(new ByteBuffersDirectory());
        CountDownLatch running = new CountDownLatch(1);
        CopyOnWriteArrayList<IndexStatus> heard = new CopyOnWriteArrayList<>();
        // The first notification holds the update thread for 300 ms, so close is called while the
        // update is still running; the latch makes sure the update has begun first.
        search.addListener(() -> {
            running.countDown();
            if (heard.isEmpty())
                sleep(300);
            heard.add(search.getStatus());
        });
        search.search("map", 10);
        assertTrue(running.await(10, TimeUnit.SECONDS));
        search.close();
        // IDLE as the last status heard shows that close waited for the update to finish and send
        // its final notification.
        assertEquals(IndexStatus.IDLE, heard.get(heard.size() - 1));
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of losing it.
            Thread.currentThread().interrupt();
        }
    }

    @Test
    void theExamplePrintsTheHitsOfAFolder() throws Exception {
        writeSources();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures the output in UTF-8 and restores System.out in the finally block, even if main
        // throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            SearchExample.main(new String[] { folder.resolve("scl").toString(), "predicate" });
        } finally {
            System.setOut(out);
        }
        // Lines end with the platform line separator, as println writes them; only filter mentions
        // a predicate, so there is one section.
        assertEquals(String.join(System.lineSeparator(),
                "1 sections match",
                "",
                "VALUE filter in module Data/List",
                "  page Data/List#filter",
                "  filter :: (a -> Boolean) -> [a] -> [a]",
                "  Keeps the elements that satisfy a [predicate].",
                ""), printed.toString(StandardCharsets.UTF_8));
    }
}
