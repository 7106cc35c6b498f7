/*
 * Builds Lucene analyzers from one tokenizer: PatternTokenizer over TOKEN, then optionally
 * identifier splitting with WordDelimiterGraphFilter and FlattenGraphFilter, then lower-casing,
 * then optionally stemming. The stemmed chains are used for the index, through FOR_INDEXING, which
 * gives the *Parts fields PARTS and every other field PLAIN, and for queries through plain() and
 * parts(). tokens() instead uses an unstemmed chain and stems each token separately with the same
 * filters, so that each token keeps both its stem and its exact offsets in the source text.
 */
package org.daldaren.scl.documentation.search.internal;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.FlattenGraphFilter;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.en.EnglishMinimalStemFilter;
import org.apache.lucene.analysis.en.KStemFilter;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterGraphFilter;
import org.apache.lucene.analysis.miscellaneous.WordDelimiterIterator;
import org.apache.lucene.analysis.pattern.PatternTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;

/**
 * Lucene analyzers for indexing SCL documentation and for marking matches in
 * it. The analyzers preserve the source position of every token, which the
 * match marking depends upon.
 */
public final class DocumentationAnalyzers {

	/**
	 * Only static members; no instances.
	 */
	private DocumentationAnalyzers() {
	}

	/**
	 * A token produced for marking query matches.
	 *
	 * @param lowerCase   the token converted to lower case
	 * @param stem        the stemmed version of the token
	 * @param startOffset the offset of the token in the source text
	 * @param endOffset   the end offset of the token in the source text
	 */
	public record Token(String lowerCase, String stem, int startOffset, int endOffset) {
	}

	/**
	 * A token is a sequence of letters, numbers and underscores, possibly
	 * followed by quotes that may each be followed by more such characters, or
	 * a sequence of operator-like punctuation. Leading quotes are not included.
	 */
	static final Pattern TOKEN = Pattern.compile("[\\p{L}\\p{N}_]+(?:'[\\p{L}\\p{N}_]*)*|[!#$%&*+./<=>?@\\\\^|~:\\-]+");

	/**
	 * Splits, for example, "mapM2" at the case change and at the digit into "map", "M" and "2",
	 * keeping "mapM2" as well. Underscores and quotes act as delimiters, and a trailing "'s" is
	 * dropped.
	 */
	private static final int PARTS_FLAGS = WordDelimiterGraphFilter.GENERATE_WORD_PARTS
		| WordDelimiterGraphFilter.GENERATE_NUMBER_PARTS
		| WordDelimiterGraphFilter.SPLIT_ON_CASE_CHANGE
		| WordDelimiterGraphFilter.SPLIT_ON_NUMERICS
		| WordDelimiterGraphFilter.PRESERVE_ORIGINAL
		| WordDelimiterGraphFilter.STEM_ENGLISH_POSSESSIVE;

	// PLAIN and PARTS are used for indexing and searching. The unstemmed
	// variants are used for marking the matches in a text.

	private static final Analyzer PLAIN = new Chain(false, true);
	private static final Analyzer PARTS = new Chain(true, true);
	/**
	 * Same tokens and offsets as PLAIN and PARTS but without stemming, so tokens() can attach its
	 * own stem to each token.
	 */
	private static final Analyzer PLAIN_UNSTEMMED = new Chain(false, false);
	private static final Analyzer PARTS_UNSTEMMED = new Chain(true, false);

	/** Reduces a query word to the stem used for searching. */
	private static final Analyzer STEMMER = new Analyzer() {
		@Override
		protected TokenStreamComponents createComponents(String fieldName) {
			// The whole input becomes one token, so stem() treats its argument as a single word.
			Tokenizer tokenizer = new KeywordTokenizer();
			return new TokenStreamComponents(tokenizer, stemmed(tokenizer));
		}
	};

	/**
	 * Fields not listed use PLAIN. "title" holds "mapm" as one token, while "titleParts" also
	 * holds "map" and "m".
	 */
	private static final Analyzer FOR_INDEXING = new PerFieldAnalyzerWrapper(PLAIN, Map.of(
		Fields.TITLE_PARTS, PARTS,
		Fields.SIGNATURE_PARTS, PARTS,
		Fields.BODY_PARTS, PARTS));

	/**
	 * Returns the analyzer to be used when adding documents to the index.
	 *
	 * @return the analyzer
	 */
	public static Analyzer forIndexing() {
		return FOR_INDEXING;
	}

	/**
	 * Returns the analyzer that keeps tokens whole and stems them.
	 *
	 * @return the analyzer
	 */
	public static Analyzer plain() {
		return PLAIN;
	}

	/**
	 * Returns the analyzer that also splits identifiers into parts, used for
	 * the titleParts, signatureParts and bodyParts fields.
	 *
	 * @return the analyzer
	 */
	public static Analyzer parts() {
		return PARTS;
	}

	/**
	 * Lists the unstemmed tokens of a piece of text, the offsets referring to
	 * the source text. Used for marking the matches.
	 *
	 * @param text      the text to analyze
	 * @param withParts whether to split identifiers into parts
	 * @return the tokens in their order of appearance
	 */
	public static List<Token> tokens(String text, boolean withParts) {
		ArrayList<Token> result = new ArrayList<>();
		// The field name is ignored by Chain, so an empty one is enough.
		try (TokenStream stream = (withParts ? PARTS_UNSTEMMED : PLAIN_UNSTEMMED).tokenStream("", text)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			OffsetAttribute offset = stream.addAttribute(OffsetAttribute.class);
			// The TokenStream contract requires reset before the first incrementToken and end
			// after the last; try-with-resources closes the stream so the analyzer can reuse its
			// components.
			stream.reset();
			while (stream.incrementToken()) {
				String lowerCase = term.toString();
				// The term is already lower-case because of the chain; the stem is computed
				// separately since this chain does not stem.
				result.add(new Token(lowerCase, stem(lowerCase), offset.startOffset(), offset.endOffset()));
			}
			stream.end();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return result;
	}

	/**
	 * Reduces a single word to the stem used when searching matches of it.
	 *
	 * @param lowerCaseToken the lower-case word
	 * @return the stem, or the word itself if the stemmer produces nothing
	 */
	public static String stem(String lowerCaseToken) {
		try (TokenStream stream = STEMMER.tokenStream("", lowerCaseToken)) {
			CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
			stream.reset();
			// When the stemmer emits no token, the word is returned unchanged.
			String result = stream.incrementToken() ? term.toString() : lowerCaseToken;
			stream.end();
			return result;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static class Chain extends Analyzer {
		private final boolean parts;
		private final boolean stem;

		Chain(boolean parts, boolean stem) {
			this.parts = parts;
			this.stem = stem;
		}

		@Override
		protected TokenStreamComponents createComponents(String fieldName) {
			// Group 0 makes each whole regex match a token, with offsets pointing at that match in
			// the source.
			Tokenizer tokenizer = new PatternTokenizer(TOKEN, 0);
			TokenStream stream = tokenizer;
			if (parts) {
				// adjustInternalOffsets is true, so each part gets offsets for its own position in
				// the source rather than those of the whole token; match marking relies on this.
				stream = new WordDelimiterGraphFilter(stream, true,
					WordDelimiterIterator.DEFAULT_WORD_DELIM_TABLE, PARTS_FLAGS, null);
				// The index cannot store a token graph, so the split graph is flattened into
				// linear positions.
				stream = new FlattenGraphFilter(stream);
			}
			// Lower-casing comes after splitting, because SPLIT_ON_CASE_CHANGE needs the original
			// case.
			stream = new LowerCaseFilter(stream);
			if (stem)
				stream = stemmed(stream);
			return new TokenStreamComponents(tokenizer, stream);
		}
	}

	/**
	 * Reduces inflections of English words with the Krovetz stemmer followed
	 * by a minimal English stemmer.
	 */
	private static TokenStream stemmed(TokenStream stream) {
		// KStem runs first and the minimal stemmer reduces its output further.
		return new EnglishMinimalStemFilter(new KStemFilter(stream));
	}
}
