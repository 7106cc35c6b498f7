package org.daldaren.scl.documentation.search;

/**
 * A piece of a text that has been marked by a search.
 *
 * @param text       the text of the piece
 * @param match      whether the piece matches the query
 */
public record TextRun(String text, boolean match) {
}
