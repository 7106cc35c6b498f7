/*
 * Keeps a Lucene documentation index in step with the SCL sources in the background, and answers
 * searches against it. A search first calls scheduleUpdate, which starts at most one UpdateJob
 * when needsUpdate is set. The job calls runUpdate, which hands the work to the indexer and
 * publishes each IndexStatus to the listeners. When the job ends it schedules itself again if the
 * flag was set meanwhile. needsUpdate and job are guarded by the instance monitor, while status is
 * volatile so readers need no lock. close must cancel and wait for a running job before the index
 * is closed.
 */
package org.daldaren.scl.documentation.search;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.StoredFields;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.FrameworkUtil;
import org.daldaren.scl.compiler.markdown.html.DocumentationSection;
import org.daldaren.scl.compiler.module.options.ModuleCompilationOptionsAdvisor;
import org.daldaren.scl.compiler.module.repository.UpdateListener;
import org.daldaren.scl.compiler.source.repository.ModuleSourceRepository;
import org.daldaren.scl.documentation.search.internal.DocumentationIndex;
import org.daldaren.scl.documentation.search.internal.DocumentationIndexer;
import org.daldaren.scl.documentation.search.internal.Fields;
import org.daldaren.scl.documentation.search.internal.SearchQuery;
import org.daldaren.scl.documentation.search.internal.TextMatcher;
import org.daldaren.scl.osgi.SCLOsgi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The root of the SCL documentation search. Keeps the documentation index up
 * to date and answers queries.
 */
public final class DocumentationSearch {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentationSearch.class);

	/**
	 * An ASCII letter, then letters, digits, plus, dot or hyphen, then a colon and anything after
	 * it. For example "http:x" matches and so is filtered out, while "Prelude" has no colon and is
	 * accepted.
	 */
	private static final Pattern URI_NAME = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*:.*");

	/**
	 * Accepts the documentation page names that do not look like URIs.
	 */
	public static final Predicate<String> DEFAULT_PAGE_FILTER = name -> !URI_NAME.matcher(name).matches();

	/** The length of a search result snippet, measured in characters. */
	public static final int SNIPPET_LENGTH = 200;

	/**
	 * Created lazily and guarded by the class lock that getDefault holds.
	 */
	private static DocumentationSearch defaultSearch;

	private final DocumentationIndex index;
	private final DocumentationIndexer indexer;
	/**
	 * A copy-on-write list lets fireChanged iterate on the job thread while other threads add or
	 * remove listeners, without a ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Given to the indexer on every update; a notification only sets needsUpdate, so nothing is
	 * reindexed until the next scheduleUpdate.
	 */
	private final UpdateListener sourceListener = new UpdateListener() {
		@Override
		public void notifyAboutUpdate() {
			invalidate();
		}
	};

	/**
	 * Starts true, so the first search always triggers an examination of the documentation;
	 * guarded by this.
	 */
	private boolean needsUpdate = true;
	/**
	 * The scheduled or running UpdateJob, or null when there is none; it is non-null for the whole
	 * run, which keeps background updates to one at a time.
	 */
	private Job job;
	/**
	 * Written by the job thread and read by search and getStatus without locking, hence volatile.
	 */
	private volatile IndexStatus status = IndexStatus.IDLE;

	/**
	 * Creates a documentation search that examines the given repository and
	 * stores the index into the given directory.
	 *
	 * @param sources       the repository of SCL modules and files
	 * @param directory     the directory where the index is stored
	 * @param advisor       the advisor that provides module compilation options
	 * @param pageFilter    accepts the names of the documentation pages to
	 *                      index
	 */
	public DocumentationSearch(ModuleSourceRepository sources, Directory directory,
		ModuleCompilationOptionsAdvisor advisor, Predicate<String> pageFilter) {
		// The index is shared: the indexer writes into it and this class only reads from it.
		index = new DocumentationIndex(directory);
		indexer = new DocumentationIndexer(sources, index, advisor, pageFilter);
	}

	/**
	 * Returns the documentation search of the local installation. The index is
	 * stored in the state location of this bundle.
	 *
	 * @return the documentation search.
	 * @throws IOException if there is no workspace or the index directory
	 *                     cannot be opened
	 */
	public static synchronized DocumentationSearch getDefault() throws IOException {
		if (defaultSearch == null) {
			Path location;
			try {
				// An IllegalStateException while resolving the state location is turned into the
				// IOException that the method declares.
				location = Paths.get(Platform.getStateLocation(FrameworkUtil.getBundle(DocumentationSearch.class))
					.append("index").toOSString());
			} catch (IllegalStateException e) {
				throw new IOException("There is no workspace for the SCL documentation search index", e);
			}
			defaultSearch = new DocumentationSearch(SCLOsgi.SOURCE_REPOSITORY, FSDirectory.open(location),
				moduleName -> {
					// The advisor is looked up on every call rather than once, so an advisor set
					// on the module repository later is still used; without one the options are
					// null.
					ModuleCompilationOptionsAdvisor advisor = SCLOsgi.MODULE_REPOSITORY.getAdvisor();
					return advisor != null ? advisor.getOptions(moduleName) : null;
				}, DEFAULT_PAGE_FILTER);
		}
		return defaultSearch;
	}

	/**
	 * Searches the documentation sections that match the given query.
	 *
	 * @param queryText the query text, see {@link SearchQuery#parse(String)}
	 * @param maxHits   the maximum number of sections to return
	 * @return the best matches, together with the number of all matches
	 * @throws IOException if the index cannot be read
	 */
	public SearchResult search(String queryText, int maxHits) throws IOException {
		// The update is only requested, not awaited; the status is captured before querying, so a
		// caller can tell that the hits may come from an incomplete index.
		scheduleUpdate();
		IndexStatus currentStatus = status;
		SearchQuery query = SearchQuery.parse(queryText);
		// A query that parses to nothing returns no hits without touching the index.
		if (query.isEmpty())
			return new SearchResult(List.of(), 0, currentStatus);

		// withSearcher yields null while the index is not valid, for example before the first
		// commit, which is handled after the block.
		SearchResult result = index.withSearcher(searcher -> {
			org.apache.lucene.search.Query luceneQuery = query.toLuceneQuery();
			// Lucene needs a positive hit count, so a maxHits of 0 or less still asks for one hit.
			TopDocs top = searcher.search(luceneQuery, Math.max(1, maxHits));
			// The query is counted separately, because the total in TopDocs can be only a lower
			// bound, while totalHits must be exact.
			int totalHits = searcher.count(luceneQuery);
			TextMatcher matcher = query.matcher();
			StoredFields storedFields = searcher.storedFields();

			ArrayList<SearchHit> hits = new ArrayList<>(top.scoreDocs.length);
			for (ScoreDoc scoreDoc : top.scoreDocs) {
				// Document ids are only meaningful for this searcher, so the stored fields are
				// read inside the same withSearcher call.
				Document document = storedFields.document(scoreDoc.doc);
				hits.add(new SearchHit(
					document.get(Fields.PAGE),
					document.get(Fields.ANCHOR),
					DocumentationSection.Kind.valueOf(document.get(Fields.KIND)),
					document.get(Fields.TITLE),
					document.get(Fields.SIGNATURE),
					document.get(Fields.MODULE),
					matcher.snippet(document.get(Fields.BODY), SNIPPET_LENGTH),
					scoreDoc.score));
			}
			return new SearchResult(hits, totalHits, currentStatus);
		});
		return result != null ? result : new SearchResult(List.of(), 0, currentStatus);
	}

	/**
	 * Finds the unique strings matched by the query on one documentation page.
	 *
	 * @param page      the documentation page name
	 * @param queryText the query text, see {@link SearchQuery#parse(String)}
	 * @return the matched strings, the longest first
	 * @throws IOException if the index cannot be read
	 */
	public List<String> getPageMatches(String page, String queryText) throws IOException {
		// Unlike search, this does not schedule an update; it reads whatever sections are stored
		// for the page.
		SearchQuery query = SearchQuery.parse(queryText);
		if (query.isEmpty())
			return List.of();

		TextMatcher matcher = query.matcher();
		// Removes duplicates across fields and sections while keeping the order in which strings
		// were first found.
		LinkedHashSet<String> strings = new LinkedHashSet<>();
		for (Document section : index.readSections(page)) {
			for (String field : new String[] { Fields.TITLE, Fields.SIGNATURE, Fields.BODY }) {
				String text = section.get(field);
				if (text != null)
					strings.addAll(matcher.matchingStrings(text));
			}
		}
		ArrayList<String> result = new ArrayList<>(strings);
		// The longest strings come first, and ties are ordered naturally. For example "mapM",
		// "map" and "fold" sort as "mapM", "fold", "map".
		result.sort(Comparator.comparingInt(String::length).reversed()
			.thenComparing(Comparator.naturalOrder()));
		return result;
	}

	/**
	 * Marks the documentation to be examined again on the next search. This is
	 * called automatically after the SCL module repository changes.
	 */
	public synchronized void invalidate() {
		// Only sets the flag; the update starts at the next scheduleUpdate, which search calls.
		needsUpdate = true;
	}

	/**
	 * Listener to be notified of index changes. This does not need to be a
	 * callback running on the UI thread, an UI listener needs to switch the
	 * thread itself.
	 *
	 * @param listener the new listener
	 */
	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * Removes an index listener.
	 *
	 * @param listener a previously-added listener
	 */
	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	/**
	 * The current indexing status.
	 *
	 * @return the status
	 */
	public IndexStatus getStatus() {
		return status;
	}

	/**
	 * Updates the index synchronously in the calling thread.
	 *
	 * @param monitor the progress monitor
	 * @throws IOException if the index cannot be updated
	 */
	public void updateNow(IProgressMonitor monitor) throws IOException {
		synchronized (this) {
			// Cleared before running, so a later scheduleUpdate does not start a background job
			// for invalidations this run already covers; invalidations during the run set the flag
			// again.
			needsUpdate = false;
		}
		runUpdate(monitor);
	}

	/**
	 * Closes the index and stops the indexing.
	 *
	 * @throws IOException if the index cannot be closed
	 */
	public void close() throws IOException {
		Job running;
		synchronized (this) {
			// Clearing the flag keeps scheduleUpdate from starting a new job after this point.
			needsUpdate = false;
			running = job;
		}
		// The join happens outside the monitor, because the job's finally block must take this
		// monitor; joining while holding it would deadlock.
		if (running != null) {
			running.cancel();
			try {
				running.join();
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the index is still closed.
				Thread.currentThread().interrupt();
			}
		}
		index.close();
	}

	/**
	 * Runs the listeners on the calling thread. A listener's RuntimeException is logged, so the
	 * other listeners and the update continue.
	 */
	private void fireChanged() {
		for (Runnable listener : listeners) {
			try {
				listener.run();
			} catch (RuntimeException e) {
				LOGGER.error("A listener of the SCL documentation search failed", e);
			}
		}
	}

	private class UpdateJob extends Job {
		UpdateJob() {
			super("Indexing SCL documentation");
			// LONG priority lets shorter jobs run first.
			setPriority(Job.LONG);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			boolean canceled = false;
			try {
				runUpdate(monitor);
				// Cancellation is read from the monitor after runUpdate returns; an exception
				// leaves canceled false, so the job may reschedule.
				canceled = monitor.isCanceled();
			} catch (IOException | RuntimeException e) {
				LOGGER.error("Could not update the SCL documentation search index", e);
			} finally {
				// Start another update if the documentation was invalidated meanwhile
				synchronized (DocumentationSearch.this) {
					// job is cleared first, so that scheduleUpdate can start a fresh job when
					// needsUpdate was set during the run. After a cancel, runUpdate has set the
					// flag but no job starts, and the next search resumes indexing.
					job = null;
					if (!canceled)
						scheduleUpdate();
				}
			}
			return canceled ? Status.CANCEL_STATUS : Status.OK_STATUS;
		}
	}

	/**
	 * Starts a job only when an update is needed and none is running. Status is set to updating
	 * before scheduling, so a search made just afterwards already reports it.
	 */
	public synchronized void scheduleUpdate() {
		if (needsUpdate && job == null) {
			needsUpdate = false;
			status = new IndexStatus(true, 0, 0);
			job = new UpdateJob();
			job.schedule();
		}
	}

	private void runUpdate(IProgressMonitor monitor) throws IOException {
		// Set here too, so that updateNow reports updating as well, since it does not go through
		// scheduleUpdate.
		status = new IndexStatus(true, 0, 0);
		fireChanged();
		try {
			// The callback runs on the updating thread; every intermediate status is published and
			// the listeners are told.
			DocumentationIndexer.UpdateResult result = indexer.update(monitor, sourceListener, newStatus -> {
				status = newStatus;
				fireChanged();
			});
			if (result.canceled()) {
				// A canceled indexing run leaves pages unexamined, so the flag is raised again for
				// the next search to pick up.
				invalidate();
			} else if (result.pagesRendered() > 0 || result.pagesRemoved() > 0) {
				LOGGER.info("Indexed {} and removed {} of {} SCL documentation pages",
					result.pagesRendered(), result.pagesRemoved(), result.pagesChecked());
			}
		} finally {
			// In finally, so the status returns to IDLE and listeners hear of it even when the
			// update throws.
			status = IndexStatus.IDLE;
			fireChanged();
		}
	}
}
