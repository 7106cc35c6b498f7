package org.daldaren.scl.documentation.search;

/**
 * The indexing status. Updating is indicated for the whole time an update is
 * pending or running.
 *
 * @param updating      whether documentation pages are being examined
 * @param pagesRendered the number of documentation pages reindexed so far
 * @param pagesToRender the number of documentation pages to reindex
 */
public record IndexStatus(boolean updating, int pagesRendered, int pagesToRender) {

	/** The status of an idle index. */
	public static final IndexStatus IDLE = new IndexStatus(false, 0, 0);
}
