package org.daldaren.scl.documentation.search.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.daldaren.scl.documentation.search.TextRun;
import org.junit.jupiter.api.Test;

class SearchQueryTest {

    private static String describe(SearchQuery query) {
        StringBuilder b = new StringBuilder();
        for (SearchQuery.Unit unit : query.units()) {
            b.append(unit.phrase() ? "phrase" : unit.prefix() ? "prefix" : "word");
            for (DocumentationAnalyzers.Token token : unit.tokens())
                b.append(' ').append(token.stem());
            b.append(';');
        }
        return b.toString();
    }

    @Test
    void parseMakesWordsPhrasesAndAPrefix() {
        assertEquals("word element;prefix fo;", describe(SearchQuery.parse("elements fo")));
        assertEquals("word element;word fo;", describe(SearchQuery.parse("elements fo ")));
        // one letter is too short to be a prefix
        assertEquals("word f;", describe(SearchQuery.parse("f")));
        // an unclosed quote runs to the end, and a quoted word is no prefix
        assertEquals("word map;phrase each element;", describe(SearchQuery.parse("map \"each elements")));
        assertEquals("phrase map;", describe(SearchQuery.parse("\"map\"")));
        // two tokens without a space make a phrase
        assertEquals("phrase map x;", describe(SearchQuery.parse("map(x)")));
        assertEquals("prefix ++;", describe(SearchQuery.parse("(++)")));
        assertTrue(SearchQuery.parse(" ( ) , ").isEmpty());
        assertFalse(SearchQuery.parse("x").isEmpty());
    }

    @Test
    void aSingleNameIsAlsoLookedUpExactly() {
        String single = SearchQuery.parse("(++)").toLuceneQuery().toString();
        assertTrue(single.contains("(exact:++)^20.0"), single);
        assertTrue(single.contains("(exactLower:++)^10.0"), single);
        assertTrue(SearchQuery.parse("Map").toLuceneQuery().toString().contains("exactLower:map"));
        assertFalse(SearchQuery.parse("map filter").toLuceneQuery().toString().contains("exact"));
        assertFalse(SearchQuery.parse("\"map\"").toLuceneQuery().toString().contains("exact"));
    }

    @Test
    void theMatcherMarksStemsPrefixesAndParts() {
        TextMatcher matcher = SearchQuery.parse("element conc").matcher();
        String text = "Maps each element with concatMap; the elements";
        // the whole token and its part overlap, and are merged into one match
        assertEquals(List.of(new TextMatcher.Match(10, 17), new TextMatcher.Match(23, 32),
                new TextMatcher.Match(38, 46)), matcher.find(text));
        assertEquals(Set.of("element", "concatMap", "elements"), matcher.matchingStrings(text));
        // a part matches by itself, and as a prefix the whole word matches
        assertEquals(List.of(new TextMatcher.Match(7, 10)), SearchQuery.parse("map ").matcher().find("concat mapM"));
        assertEquals(List.of(new TextMatcher.Match(7, 11)), SearchQuery.parse("map").matcher().find("concat mapM"));
    }

    @Test
    void snippetsBeginNearTheBestMatchAndCollapseWhitespace() {
        TextMatcher matcher = SearchQuery.parse("fold").matcher();
        String text = "Some words that come first, and then a long run of words before the match, and "
                + "then we fold\t\tthe list   to one value.";
        List<TextRun> runs = matcher.snippet(text, 60);
        assertEquals(List.of(new TextRun("run of words before the match, and then we ", false),
                new TextRun("fold", true), new TextRun(" the list to", false)), runs);
        // without a match the snippet is the start of the text, cut after a word
        assertEquals(List.of(new TextRun("Some words", false)), matcher.snippet("Some words and more", 7));
        // the fragment prefers the match from which it covers the most distinct forms
        TextMatcher two = SearchQuery.parse("map fold").matcher();
        assertEquals(new TextRun("map", true), two.snippet("map x x x x x x x x x x x x x x x x x x x x x x fold and map", 30)
                .stream().filter(TextRun::match).findFirst().get());
    }
}
