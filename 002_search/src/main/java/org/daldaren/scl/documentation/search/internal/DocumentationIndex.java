/*
 * Wraps a Lucene Directory: the indexer writes through openWriter and commit, and readers go
 * through withSearcher, which lazily opens a SearcherManager. Each commit stamps FORMAT_KEY with
 * FORMAT_VERSION in the commit user data. isValid checks that stamp, and openWriter wipes and
 * recreates an index that fails it, so an index with a missing or different version is rebuilt.
 * Pages are stored as one "meta" document holding the digest and the module list, plus section
 * documents carrying page, order and display fields. searcherManager is guarded by the monitor and
 * must be closed before files are deleted.
 */
package org.daldaren.scl.documentation.search.internal;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Lucene index in a directory. Provides lifecycle services to the indexer
 * and thread-safe access to the indexed sections for searching.
 */
public final class DocumentationIndex implements Closeable {

	/** A function that uses an index searcher and possibly throws. */
	public interface SearcherFunction<T> {
		T apply(IndexSearcher searcher) throws IOException;
	}

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentationIndex.class);

	/** The format version of the index. */
	static final String FORMAT_VERSION = "1";

	/** The commit user data key for {@link #FORMAT_VERSION}. */
	static final String FORMAT_KEY = "sclDocumentationSearchFormat";

	/**
	 * The stored digest of documentation page together with the SCL modules the
	 * page refers to.
	 *
	 * @param digest  the stored digest of the page
	 * @param modules the SCL modules referred by the page
	 */
	record PageMeta(String digest, List<String> modules) {
	}

	private final Directory directory;
	/**
	 * Null until withSearcher first finds a valid index; reset to null on rebuild and on close.
	 */
	private SearcherManager searcherManager;

	public DocumentationIndex(Directory directory) {
		this.directory = directory;
	}

	/**
	 * Runs a function with an up-to-date index searcher. The searcher is
	 * acquired from a reference-counting manager, so it remains valid for the
	 * whole execution of the function.
	 *
	 * @param <T>      the result type
	 * @param function the function to run
	 * @return the result of the function, or null if the index is not valid
	 * @throws IOException if the index cannot be read
	 */
	public <T> T withSearcher(SearcherFunction<T> function) throws IOException {
		SearcherManager manager;
		synchronized (this) {
			// The manager is created only for a valid index, so a missing or outdated index gives
			// null instead of an exception.
			if (searcherManager == null) {
				if (!isValid())
					return null;
				searcherManager = new SearcherManager(directory, null);
			}
			manager = searcherManager;
		}
		// Refreshing happens outside the lock; it picks up commits made since the last call.
		manager.maybeRefresh();
		// acquire takes a reference that release in finally gives back, so the reader stays open
		// while the function runs even if a refresh replaces it.
		IndexSearcher searcher = manager.acquire();
		try {
			return function.apply(searcher);
		} finally {
			manager.release(searcher);
		}
	}

	/**
	 * Checks whether the index is usable and of the current format version.
	 *
	 * @return whether the index is valid
	 */
	public boolean isValid() {
		try {
			// An empty directory counts as invalid.
			if (!DirectoryReader.indexExists(directory))
				return false;
			SegmentInfos commit = SegmentInfos.readLatestCommit(directory);
			// A commit without the key gives null, which never equals FORMAT_VERSION, so such an
			// index is invalid.
			return FORMAT_VERSION.equals(commit.getUserData().get(FORMAT_KEY));
		} catch (IOException|RuntimeException e) {
			// A broken index is logged and reported as invalid, which leads openWriter to rebuild
			// it.
			LOGGER.info("The SCL documentation search index cannot be read and will be rebuilt", e);
			return false;
		}
	}

	/**
	 * Opens an index writer. If the index is not valid, it is cleared before
	 * the writer is opened.
	 *
	 * @return the writer
	 * @throws IOException if the index cannot be opened
	 */
	IndexWriter openWriter() throws IOException {
		IndexWriterConfig config = new IndexWriterConfig(DocumentationAnalyzers.forIndexing());
		// Appending keeps the existing documents, so only changed pages need rewriting.
		if (isValid()) {
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
		} else {
			// The manager's open reader is closed before its files are deleted. Until the next
			// commit, isValid is false and withSearcher returns null.
			closeSearcherManager();
			deleteFiles();
			// CREATE starts an empty index even if some old files could not be deleted.
			config.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		}
		return new IndexWriter(directory, config);
	}

	/**
	 * Failures are only logged, so openWriter goes on to create the index.
	 */
	private void deleteFiles() {
		try {
			for (String file : directory.listAll()) {
				try {
					directory.deleteFile(file);
				} catch (IOException e) {
					LOGGER.warn("Could not delete {} of the SCL documentation search index", file, e);
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Could not list the files of the SCL documentation search index", e);
		}
	}

	/**
	 * Commits the changes and records the format version.
	 *
	 * @param writer the writer with the pending changes
	 * @throws IOException if the commit fails
	 */
	void commit(IndexWriter writer) throws IOException {
		// The version must be set before committing, so the commit records it; only after this
		// does isValid accept the index.
		writer.setLiveCommitData(Map.of(FORMAT_KEY, FORMAT_VERSION).entrySet());
		writer.commit();
	}

	/**
	 * Reads the digests of all indexed documentation pages.
	 *
	 * @return the stored page digests, empty if the index is invalid
	 * @throws IOException if the index cannot be read
	 */
	Map<String, PageMeta> readMeta() throws IOException {
		Map<String, PageMeta> result = withSearcher(searcher -> {
			HashMap<String, PageMeta> meta = new HashMap<>();
			Query query = new TermQuery(new Term(Fields.KIND, Fields.KIND_META));
			StoredFields storedFields = searcher.storedFields();
			for (ScoreDoc hit : searchAll(searcher, query)) {
				// Only the three fields needed are loaded.
				Document document = storedFields.document(hit.doc,
					Set.of(Fields.PAGE, Fields.DIGEST, Fields.MODULES));
				String modules = document.get(Fields.MODULES);
				meta.put(document.get(Fields.PAGE), new PageMeta(
					document.get(Fields.DIGEST),
					modules != null && !modules.isEmpty() ? Arrays.asList(modules.split("\n")) : List.of()));
			}
			return meta;
		});
		// An invalid index yields an empty map.
		return result != null ? result : Map.of();
	}

	/**
	 * Reads all indexed sections of a documentation page, with their stored
	 * fields.
	 *
	 * @param page the documentation page name
	 * @return the sections in their order on the page
	 * @throws IOException if the index cannot be read
	 */
	public List<Document> readSections(String page) throws IOException {
		List<Document> result = withSearcher(searcher -> {
			BooleanQuery.Builder query = new BooleanQuery.Builder();
			// FILTER restricts to the page without affecting scores, and MUST_NOT drops the page's
			// meta document.
			query.add(new TermQuery(new Term(Fields.PAGE, page)), BooleanClause.Occur.FILTER);
			query.add(new TermQuery(new Term(Fields.KIND, Fields.KIND_META)),
				BooleanClause.Occur.MUST_NOT);
			StoredFields storedFields = searcher.storedFields();
			ArrayList<Document> sections = new ArrayList<>();
			for (ScoreDoc hit : searchAll(searcher, query.build()))
				sections.add(storedFields.document(hit.doc));
			// Search order follows score and document id, not page order, so every section
			// document must carry a stored numeric "order" field.
			sections.sort(Comparator.comparingInt(section ->
				section.getField(Fields.ORDER).numericValue().intValue()));
			return sections;
		});
		return result != null ? result : List.of();
	}

	private static ScoreDoc[] searchAll(IndexSearcher searcher, Query query) throws IOException {
		int count = searcher.count(query);
		// Counting first allows fetching every hit in one call; zero is handled separately because
		// search needs a positive count.
		return count == 0 ? new ScoreDoc[0] : searcher.search(query, count).scoreDocs;
	}

	private synchronized void closeSearcherManager() throws IOException {
		if (searcherManager != null) {
			searcherManager.close();
			searcherManager = null;
		}
	}

	@Override
	public void close() throws IOException {
		// The manager is closed before the directory, so its readers let go of their files first.
		closeSearcherManager();
		directory.close();
	}
}
