package org.daldaren.scl.documentation.search.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.daldaren.scl.documentation.search.internal.DocumentationAnalyzers.Token;

/**
 * A parsed search query.
 *
 * <p>The query consists of units, all of which must match.  A unit that is a
 * phrase (quoted, or more than one token) must match as that token chain in
 * one field.  A word unit matches in any field.  The last word that is neither
 * quoted nor followed by whitespace may also match as a prefix.  A query that
 * forms a single name additionally boosts exact title matches.
 */
public final class SearchQuery {
    /**
     * The minimum length of a word that may match as a prefix.
     */
    static final int MIN_PREFIX_LENGTH = 2;

    // Field boosts; the exact name boosts outweigh them.
    private static final float TITLE_BOOST = 4f;
    private static final float TITLE_PARTS_BOOST = 3f;
    private static final float SIGNATURE_BOOST = 2f;
    private static final float SIGNATURE_PARTS_BOOST = 1.5f;
    private static final float BODY_BOOST = 1f;
    private static final float BODY_PARTS_BOOST = 0.7f;
    private static final float PREFIX_BOOST = 0.5f;
    private static final float EXACT_BOOST = 20f;
    private static final float EXACT_LOWER_BOOST = 10f;

    /**
     * A query unit: a single word or a phrase of tokens.  When {@link #prefix()}
     * is on, the word may also match as a prefix.
     */
    record Unit(List<DocumentationAnalyzers.Token> tokens, boolean phrase, boolean prefix) {
    }

    // Prefix queries are rewritten to the 50 top terms.
    private static final MultiTermQuery.RewriteMethod PREFIX_REWRITE =
            new MultiTermQuery.TopTermsBlendedFreqScoringRewrite(50);

    private final List<Unit> units;
    private final String exactName;

    private SearchQuery(List<Unit> units, String exactName) {
        this.units = units;
        this.exactName = exactName;
    }

    /**
     * Parses the query text.  An unclosed quote extends to the end of the
     * input and quotes do not nest.
     */
    public static SearchQuery parse(String text) {
        ArrayList<Unit> units = new ArrayList<>();
        int length = text.length();
        int i = 0;
        boolean lastQuoted = false;
        while(i < length) {
            char c = text.charAt(i);
            if(Character.isWhitespace(c)) {
                i++;
                continue;
            }
            boolean quoted = c == '"';
            String content;
            if(quoted) {
                int end = text.indexOf('"', i + 1);
                if(end < 0)
                    end = length;
                content = text.substring(i + 1, end);
                i = end + 1;
            }
            else {
                int end = i;
                while(end < length && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '"')
                    end++;
                content = text.substring(i, end);
                i = end;
            }
            List<DocumentationAnalyzers.Token> tokens = DocumentationAnalyzers.tokens(content, false);
            if(tokens.isEmpty())
                continue; // Punctuation only
            units.add(new Unit(tokens, quoted || tokens.size() > 1, false));
            lastQuoted = quoted;
        }
        // The last word may match as a prefix while it is still being typed
        if(!units.isEmpty() && !lastQuoted && !Character.isWhitespace(text.charAt(length - 1))) {
            Unit last = units.get(units.size() - 1);
            if(!last.phrase() && last.tokens().get(0).lowerCase().length() >= MIN_PREFIX_LENGTH)
                units.set(units.size() - 1, new Unit(last.tokens(), false, true));
        }
        return new SearchQuery(Collections.unmodifiableList(units), exactName(text));
    }

    private static String exactName(String text) {
        String name = text.strip();
        // An optional pair of parentheses around the name
        if(name.length() > 2 && name.startsWith("(") && name.endsWith(")"))
            name = name.substring(1, name.length() - 1).strip();
        if(!name.isEmpty() && !name.chars().anyMatch(c -> Character.isWhitespace(c) || c == '"'))
            return name;
        return null;
    }

    /** Whether the query has no matchable units. */
    public boolean isEmpty() {
        return units.size() == 0;
    }

    /** The units of the query. */
    List<Unit> units() {
        return units;
    }

    /** The boosted and field weighted query to the index. */
    public Query toLuceneQuery() {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        for(Unit unit : units)
            query.add(unit.phrase() ? phraseQuery(unit) : wordQuery(unit), BooleanClause.Occur.MUST);
        if(exactName != null) {
            query.add(new BoostQuery(new TermQuery(new Term(Fields.EXACT, exactName)), EXACT_BOOST),
                    BooleanClause.Occur.SHOULD);
            query.add(new BoostQuery(new TermQuery(new Term(Fields.EXACT_LOWER,
                    exactName.toLowerCase(Locale.ROOT))), EXACT_LOWER_BOOST), BooleanClause.Occur.SHOULD);
        }
        return query.build();
    }

    private static Query boosted(Query query, float boost) {
        return boost == 1f ? query : new BoostQuery(query, boost);
    }

    private static Query wordQuery(Unit unit) {
        Token token = unit.tokens().get(0);
        BooleanQuery.Builder word = new BooleanQuery.Builder();
        word.add(boosted(new TermQuery(new Term(Fields.TITLE, token.stem())), TITLE_BOOST),
                BooleanClause.Occur.SHOULD);
        word.add(boosted(new TermQuery(new Term(Fields.TITLE_PARTS, token.stem())), TITLE_PARTS_BOOST),
                BooleanClause.Occur.SHOULD);
        word.add(boosted(new TermQuery(new Term(Fields.SIGNATURE, token.stem())), SIGNATURE_BOOST),
                BooleanClause.Occur.SHOULD);
        word.add(boosted(new TermQuery(new Term(Fields.SIGNATURE_PARTS, token.stem())), SIGNATURE_PARTS_BOOST),
                BooleanClause.Occur.SHOULD);
        word.add(boosted(new TermQuery(new Term(Fields.BODY, token.stem())), BODY_BOOST),
                BooleanClause.Occur.SHOULD);
        word.add(boosted(new TermQuery(new Term(Fields.BODY_PARTS, token.stem())), BODY_PARTS_BOOST),
                BooleanClause.Occur.SHOULD);
        if(unit.prefix()) {
            // The lower-case word is matched as a prefix in the Parts fields
            for(String field : new String[] {Fields.TITLE_PARTS, Fields.SIGNATURE_PARTS, Fields.BODY_PARTS})
                word.add(boosted(new PrefixQuery(new Term(field, token.lowerCase()), PREFIX_REWRITE),
                        PREFIX_BOOST), BooleanClause.Occur.SHOULD);
        }
        return word.build();
    }

    private static Query phraseQuery(Unit unit) {
        // Phrases are matched only in the whole-word fields
        BooleanQuery.Builder phrase = new BooleanQuery.Builder();
        phrase.add(boosted(phrase(Fields.TITLE, unit), TITLE_BOOST), BooleanClause.Occur.SHOULD);
        phrase.add(boosted(phrase(Fields.SIGNATURE, unit), SIGNATURE_BOOST), BooleanClause.Occur.SHOULD);
        phrase.add(boosted(phrase(Fields.BODY, unit), BODY_BOOST), BooleanClause.Occur.SHOULD);
        return phrase.build();
    }

    private static Query phrase(String field, Unit unit) {
        PhraseQuery.Builder phrase = new PhraseQuery.Builder();
        for(Token token : unit.tokens())
            phrase.add(new Term(field, token.stem()));
        return phrase.build();
    }

    /** The text matcher for the same query. */
    public TextMatcher matcher() {
        Set<String> stems = new HashSet<>();
        List<String> prefixes = new ArrayList<>(1);
        for(Unit unit : units) {
            for(Token token : unit.tokens())
                stems.add(token.stem());
            if(unit.prefix())
                prefixes.add(unit.tokens().get(0).lowerCase());
        }
        return new TextMatcher(stems, prefixes);
    }
}
