/*
 * An example caller of the documentation search: indexes the modules and pages of a folder laid out
 * as an scl/ folder, in a temporary directory, and prints the hits of one query.
 */
package org.daldaren.scl.documentation.search.example;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.apache.lucene.store.FSDirectory;
import org.daldaren.scl.compiler.source.repository.UrlModuleSourceRepository;
import org.daldaren.scl.documentation.search.DocumentationSearch;
import org.daldaren.scl.documentation.search.SearchHit;
import org.daldaren.scl.documentation.search.SearchResult;
import org.daldaren.scl.documentation.search.TextRun;
import org.eclipse.core.runtime.NullProgressMonitor;

public final class SearchExample {

	private SearchExample() {
	}

	/**
	 * The first argument is the folder, and all the later ones, joined by spaces, form the query;
	 * fewer than two arguments exit with status 2.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("Usage: SearchExample FOLDER QUERY");
			System.exit(2);
		}
		// The index lives in a fresh temporary folder, which the outer finally deletes whether or
		// not the search succeeds.
		Path index = Files.createTempDirectory("scl-documentation-index");
		try {
			DocumentationSearch search = new DocumentationSearch(sourcesOf(Paths.get(args[0])),
				FSDirectory.open(index), null, DocumentationSearch.DEFAULT_PAGE_FILTER);
			try {
				// Building the index synchronously here means the search sees every source;
				// otherwise, as the tests show, a first search starts indexing in the background
				// and may find nothing yet.
				search.updateNow(new NullProgressMonitor());
				print(search.search(String.join(" ", java.util.List.of(args).subList(1, args.length)), 10));
			} finally {
				search.close();
			}
		} finally {
			try (Stream<Path> files = Files.walk(index)) {
				// Reverse order visits the files inside a folder before the folder itself, so each
				// folder is already empty when it is deleted.
				files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
			}
		}
	}

	/** The modules and pages of a folder laid out as an scl/ folder. */
	public static UrlModuleSourceRepository sourcesOf(Path folder) throws IOException {
		UrlModuleSourceRepository sources = new UrlModuleSourceRepository();
		try (Stream<Path> files = Files.walk(folder)) {
			files.filter(Files::isRegularFile).forEach(file -> {
				try {
					// Each file is named by its path below the folder, with backslashes turned
					// into slashes, so folder/Data/List.scl becomes Data/List.scl on any platform.
					sources.add(folder.relativize(file).toString().replace('\\', '/'), file.toUri().toURL());
				} catch (IOException e) {
					// The lambda passed to forEach cannot throw a checked exception, so an
					// IOException is wrapped and leaves sourcesOf unchecked.
					throw new UncheckedIOException(e);
				}
			});
		}
		return sources;
	}

	private static void print(SearchResult result) {
		System.out.println(result.totalHits() + " sections match");
		for (SearchHit hit : result.hits()) {
			System.out.println();
			System.out.println(hit.kind() + " " + hit.title()
				+ (hit.moduleName() != null ? " in module " + hit.moduleName() : ""));
			System.out.println("  page " + hit.page() + (hit.anchor() != null ? "#" + hit.anchor() : ""));
			if (hit.signature() != null)
				System.out.println("  " + hit.signature());
			StringBuilder snippet = new StringBuilder();
			for (TextRun run : hit.snippet())
				snippet.append(run.match() ? "[" + run.text() + "]" : run.text());
			System.out.println("  " + snippet);
		}
	}
}
