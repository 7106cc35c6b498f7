package org.daldaren.scl.documentation.search;

import java.util.List;

/**
 * The result of searching the documentation.
 *
 * @param hits      the best-scoring sections matching the query
 * @param totalHits the number of all sections matching the query, possibly
 *                  larger than the number of returned hits
 * @param status    the indexing status, the index is most likely still
 *                  incomplete when it is {@linkplain IndexStatus#updating()}
 */
public record SearchResult(List<SearchHit> hits, int totalHits, IndexStatus status) {
}
