/*
 * Prepares search terms and content text so they can be compared for highlighting. Terms are
 * trimmed of separator characters, given '\0' word-break markers in the same way as content,
 * lower-cased, and wrapped in a SimpleTerm with their wildcard mode. Content gets word breaks from
 * Kuromoji or from a locale-aware BreakIterator, depending on
 * NativeFulltextContentTokenizationUtil. hasCaseInsensitiveMatch then tests one prepared term
 * against prepared text at a single index. The shared helper exposes these static methods through
 * SearchResultHighlightingHelper.
 */
package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.search.SearchQuery.WildcardMode;
import com.bralatix.sdk.util.SearchResultHighlighter.Term;

import java.text.BreakIterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

public final class SearchResultHighlightingUtil {

    /**
     * Stateless delegate, so one shared instance serves all callers; getTokens is the only method
     * that goes to NativeFulltextContentTokenizationUtil instead of this class.
     */
    public static final SearchResultHighlightingHelper SEARCH_RESULT_HIGHLIGHTING_HELPER = new SearchResultHighlightingHelper() {

        @Override
        public final Set<? extends Term> getTerms(Iterable<String> terms) {
            return SearchResultHighlightingUtil.getHighlightableTerms(terms);
        }

        @Override
        public final String getHighlightableText(String contentText) {
            return SearchResultHighlightingUtil.getHighlightableText(contentText);
        }

        @Override
        public final Iterable<String> getTokens(String contentText) {
            return NativeFulltextContentTokenizationUtil.getAllTokens(contentText);
        }

        @Override
        public final boolean isSeparator(char c) {
            return SearchResultHighlightingUtil.isSeparator(c);
        }

        @Override
        public final boolean hasCaseInsensitiveMatch(String text, int startingAtIndex, String term) {
            return SearchResultHighlightingUtil.hasCaseInsensitiveMatch(text, startingAtIndex, term);
        }
    };

    /**
     *  Turns the given search terms into lower-case highlightable terms, skipping null and empty ones.
     */
    public static final Set<? extends Term> getHighlightableTerms(Iterable<String> terms) {
        // A null iterable gives an empty set rather than an exception.
        if (terms == null) {
            return ImmutableSet.of();
        }
        ImmutableSet.Builder<Term> keep = ImmutableSet.builder();
        for (String term : terms) {
            if (term == null) continue;

            term = getSearchTermText(term);

            // Checked after processing because trimming can leave nothing, e.g. "--" becomes "".
            if (!term.isEmpty()) {
                // Lower-cased only after word breaks are inserted, so the BreakIterator sees the
                // original case; the wildcard mode is read from the final text, which still
                // carries its wildcards.
                term = term.toLowerCase();

                keep.add(new SimpleTerm(term, WildcardMode.getForQueryPart(term)));

            }
        }

        return keep.build();
    }

    /**
     * searchTerm must be non-null. Example ".foo?": s stops at 1, e walks back from 5 to 3, and
     * substring(1, 4) gives "foo"; an all-separator or empty input leaves s == length and yields
     * "".
     */
    public static final String trimSearchTerm(String searchTerm) {
        int s = -1;
        int e = searchTerm.length();

        while (++s < e) {
            if (!isSeparator(searchTerm.charAt(s))) {
                break;
            }
        }

        // The loop stops at s, so a single remaining non-separator character is kept; e + 1 is the
        // exclusive end.
        while (--e > s) {
            if (!isSeparator(searchTerm.charAt(e))) {
                break;
            }
        }

        return searchTerm.substring(s, e + 1);
    }

    public static final String getHighlightableText(String text) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        if (NativeFulltextContentTokenizationUtil.useKuromojiForTokenization()) {
            return insertWordBreaksWithKuromoji(text);
        }
        return insertWordBreaksWithBreakIterator(text);
    }

    /**
     *  Inserts a '\0' at every word boundary that is not already next to a separator character.
     */
    public static final String insertWordBreaksWithBreakIterator(String text) {
        BreakIterator boundary = BreakIterator.getWordInstance(NativeFulltextContentTokenizationUtil.getLocaleForFulltextTokenization());
        boundary.setText(text);

        StringBuilder ret = new StringBuilder();
        int len = text.length();
        int s = 0;
        // The first boundary is usually 0, so it is skipped to avoid appending an empty leading
        // segment.
        int e = boundary.first();
        if (e == 0) {
            e = boundary.next();
        }
        while (e != BreakIterator.DONE) {
            ret.append(text, s, e);
            // No marker is added at the very start or end of the text, or where a separator
            // already sits on either side; e.g. in "abc def" the boundaries at 3 and 4 touch the
            // space, so the text comes back unchanged.
            if (0 < e && e < len && !isSeparator(text.charAt(e)) && !isSeparator(text.charAt(e - 1))) {
                ret.append('\0');
            }

            s = e;
            e = boundary.next();
        }

        return ret.toString();
    }

    public static final String insertWordBreaksWithKuromoji(String text) {
        StringBuilder contentWithSpaces = new StringBuilder();
        Tokenizer tokenizer = NativeFulltextContentTokenizationUtil.getKuromojiTokenizer();

        for (Token token : tokenizer.tokenize(text)) {
            // Unlike the BreakIterator variant, a marker follows every token, including the last,
            // without checking for neighbouring separators.
            contentWithSpaces.append(token.getSurfaceForm()).append('\0');
        }

        return contentWithSpaces.toString();
    }

    public static final class SimpleTerm implements Term {

        public final String text;
        public final WildcardMode wildcardMode;

        public SimpleTerm(String text, WildcardMode wildcardMode) {
            this.text = text;
            this.wildcardMode = wildcardMode;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();

            ret.append("Term: ");
            // When hasSpecialWordDelimiterSuffix reports true, the last character is dropped and
            // shown as the two visible characters \0.
            if (hasSpecialWordDelimiterSuffix()) {
                ret.append(this.text, 0, this.text.length() - 1);
                ret.append("\\0");
            } else {
                ret.append(this.text);
            }

            if (this.wildcardMode != WildcardMode.NONE) {
                ret.append(" (").append(wildcardMode).append(')');
            }
            return ret.toString();
        }

        @Override public final String getText() { return text; }
        @Override public final WildcardMode getWildcardMode() { return wildcardMode; }

    }

    /**
     *  Trims separators, then inserts word breaks into the term while keeping its wildcards in place.
     */
    public static final String getSearchTermText(String term) {
        String searchTerm = trimSearchTerm(term);
        // The wildcard is stripped first so that word breaks are inserted only into the term body;
        // apply then restores it around the result.
        WildcardMode mode = WildcardMode.getForQueryPart(searchTerm);
        searchTerm = mode.unapply(searchTerm);
        searchTerm = getHighlightableText(searchTerm);
        searchTerm = mode.apply(searchTerm);

        return searchTerm;
    }

    /**
     *  Checks whether the term, which may contain '*' wildcards, matches the text at the given index,
     *  ignoring case and ending at a word boundary.
     */
    public static final boolean hasCaseInsensitiveMatch(String text, int startingAtIndex, String term) {
        // term must be non-empty and startingAtIndex inside text, because these first charAt calls
        // sit outside the try. A leading '*' passes even without a match, leaving s at 0 so that
        // the loop meets the '*'.
        int s = 0;
        if (areEqualIgnoreCase(text.charAt(startingAtIndex), term.charAt(0))) {
            s = 1;
        } else if (term.charAt(0) != '*') {
            return false;
        }

        final int termLen = term.length();

        // Any index past the end of the text means the term runs beyond it, which is reported as
        // no match.
        try {
            for (int i = s; i < termLen; ++i) {
                if (term.charAt(i) == '*') {
                    if (i + 1 == termLen) {
                        return true;
                    }

                    // find the end of the current word, then compare the rest of the term back to front
                    int j = startingAtIndex + i - 1;
                    // j ends on the first separator at or after the '*' position, or at the text
                    // end. k then walks back from there, matching the term's tail; e.g. "r*ng"
                    // against "running fast" matches g and n, then reaches the '*' and returns
                    // true.
                    do {
                        ++j;
                    } while ((j < text.length()) && !isSeparator(text.charAt(j)));

                    int k = j - 1;
                    for (int n = termLen - 1; n >= i; --k, --n) {
                        if (term.charAt(n) == '*') {
                            return true;
                        } else if (k < startingAtIndex + i || !areEqualIgnoreCase(term.charAt(n), text.charAt(k))) {
                            return false;
                        }
                    }
                }
                if (!areEqualIgnoreCase(text.charAt(startingAtIndex + i), term.charAt(i))) {
                    return false;
                }
            }

            // A full match must end the word: the text ends, a separator follows, or the term
            // itself ends with one, such as a '\0' marker. So "cat" against "cats" fails.
            if (startingAtIndex + termLen == text.length()) {
                return true;
            } else if (isSeparator(text.charAt(startingAtIndex + termLen))) {
                return true;
            }

            return isSeparator(text.charAt(startingAtIndex + termLen - 1));
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    public static final boolean areEqualIgnoreCase(char c1, char c2) {
        if (c1 == c2) {
            return true;
        }
        // Follows the per-character rule of String.equalsIgnoreCase; the lower-case step catches
        // characters whose upper-case forms differ but whose lower-case forms agree.
        char u1 = Character.toUpperCase(c1);
        char u2 = Character.toUpperCase(c2);
        if (u1 == u2) {
            return true;
        }
        return Character.toLowerCase(u1) == Character.toLowerCase(u2);
    }

    /**
     *  Characters treated as word separators, including the '\0' word delimiter.
     */
    private static final boolean isSeparator(char c) {
        // The '*' wildcard (42) is not listed, so trimSearchTerm keeps leading and trailing
        // wildcards and the word scan in hasCaseInsensitiveMatch passes over them.
        switch (c) {
            case 9:  // \t
            case 10: // \n
            case 13: // \r
            case 32: // (space, 0x20)
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39: // '
            case 40:
            case 41:
            case 43:
            case 44:
            case 45:
            case 46: // .
            case 47:
            case 58: // :
            case 59:
            case 60:
            case 61:
            case 62:
            case 63: // ?
            case 64:
            case 91: // [
            case 92: // \
            case 93: // ]
            case 95:
            case 123: // {
            case 124:
            case 125: // }
            case 126: // ~
            case 0:
                return true;
        }

        return false;
    }
}
