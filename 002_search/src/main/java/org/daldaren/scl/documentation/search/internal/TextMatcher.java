package org.daldaren.scl.documentation.search.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.daldaren.scl.documentation.search.TextRun;
import org.daldaren.scl.documentation.search.internal.DocumentationAnalyzers.Token;

/**
 * Marks the query matches in a section text and prepares text runs of a
 * fragment of it for the result view.
 */
public final class TextMatcher {
    public record Match(int start, int end) {
    }

    private static final int CONTEXT_BEFORE = 40;
    private static final String ELLIPSIS = "";

    private final Set<String> stems;
    private final List<String> prefixes;

    TextMatcher(Set<String> stems, List<String> prefixes) {
        this.stems = stems;
        this.prefixes = prefixes;
    }

    private boolean matches(Token token) {
        if(stems.contains(token.stem()))
            return true;
        for(String prefix : prefixes)
            if(token.lowerCase().startsWith(prefix))
                return true;
        return false;
    }

    /** The matching token intervals of the text, as non-overlapping intervals */
    public List<Match> find(String text) {
        ArrayList<Match> matches = new ArrayList<>();
        for(Token token : DocumentationAnalyzers.tokens(text, true))
            if(token.endOffset() > token.startOffset() && matches(token))
                matches.add(new Match(token.startOffset(), token.endOffset()));
        matches.sort((a, b) -> a.start() != b.start() ? Integer.compare(a.start(), b.start())
                : Integer.compare(b.end(), a.end()));
        ArrayList<Match> merged = new ArrayList<>(matches.size());
        for(Match match : matches) {
            if(!merged.isEmpty()) {
                Match last = merged.get(merged.size() - 1);
                if(match.start() <= last.end()) {
                    if(match.end() > last.end())
                        merged.set(merged.size() - 1, new Match(last.start(), match.end()));
                    continue;
                }
            }
            merged.add(match);
        }
        return merged;
    }

    /** The distinct text forms that the query matched in the text. */
    public Set<String> matchingStrings(String text) {
        HashSet<String> result = new HashSet<>();
        for(Match match : find(text))
            result.add(text.substring(match.start(), match.end()));
        return result;
    }

    /**
     * A fragment of about {@code maxLength} characters of the text as text
     * runs, with the matches marked.  The fragment begins shortly before the
     * match chosen by {@link #bestFirstMatch}, or at the start of the text when
     * nothing matches.
     */
    public List<TextRun> snippet(String text, int maxLength) {
        List<Match> matches = find(text);
        int start;
        int end;
        if(!matches.isEmpty()) {
            int best = bestFirstMatch(text, matches, maxLength);
            start = wordStart(text, Math.max(0, matches.get(best).start() - CONTEXT_BEFORE));
            end = wordEnd(text, Math.min(text.length(), start + maxLength));
            // A match crossing the end extends the fragment
            for(Match match : matches)
                if(match.start() < end && match.end() > end)
                    end = match.end();
        }
        else {
            start = 0;
            end = wordEnd(text, Math.min(text.length(), maxLength));
        }
        ArrayList<TextRun> runs = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        if(start > 0)
            plain.append(ELLIPSIS);
        int position = start;
        for(Match match : matches) {
            if(match.end() <= start || match.start() >= end)
                continue;
            int matchStart = Math.max(match.start(), start);
            plain.append(text, position, matchStart);
            addRun(runs, plain.toString(), false);
            plain.setLength(0);
            addRun(runs, text.substring(matchStart, match.end()), true);
            position = match.end();
        }
        plain.append(text, position, end);
        if(end < text.length())
            plain.append(ELLIPSIS);
        addRun(runs, plain.toString(), false);
        return runs;
    }

    private static void addRun(List<TextRun> runs, String text, boolean match) {
        String collapsed = text.replaceAll("\\s+", " ");
        if(!collapsed.isEmpty())
            runs.add(new TextRun(collapsed, match));
    }

    /**
     * The index of the match from which a fragment covers the most distinct
     * matched forms, and among those the most matches.
     */
    private static int bestFirstMatch(String text, List<Match> matches, int maxLength) {
        int best = 0;
        int bestDistinct = -1;
        int bestCount = -1;
        for(int i = 0; i < matches.size(); i++) {
            int windowEnd = matches.get(i).start() + maxLength - CONTEXT_BEFORE;
            Set<String> distinct = new HashSet<>();
            int count = 0;
            for(int j = i; j < matches.size() && matches.get(j).end() <= windowEnd; j++) {
                distinct.add(text.substring(matches.get(j).start(), matches.get(j).end())
                        .toLowerCase(Locale.ROOT));
                count++;
            }
            if(distinct.size() > bestDistinct || distinct.size() == bestDistinct && count > bestCount) {
                best = i;
                bestDistinct = distinct.size();
                bestCount = count;
            }
        }
        return best;
    }

    private static int wordStart(String text, int position) {
        if(position == 0)
            return 0;
        int limit = Math.max(0, position - 20);
        for(int i = position; i > limit; i--)
            if(Character.isWhitespace(text.charAt(i - 1)))
                return i;
        return position; // No word boundary near, fragment begins from the middle of the word
    }

    private static int wordEnd(String text, int position) {
        int limit = Math.min(text.length(), position + 20);
        for(int i = position; i < limit; i++)
            if(Character.isWhitespace(text.charAt(i)))
                return i;
        return position < limit ? limit : position;
    }
}
