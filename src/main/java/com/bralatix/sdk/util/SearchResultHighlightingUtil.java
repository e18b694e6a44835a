package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.search.SearchQuery;

import java.text.BreakIterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.atilika.kuromoji.Token;
import org.atilika.kuromoji.Tokenizer;

/**
 * Utility methods for highlighting search results and matching query terms with text in
 * returned results. If Kuromoji tokenization is enabled, it is also used for highlighting.
 */
public final class SearchResultHighlightingUtil {

    /**
     * Helper that delegates to the static methods of this class.
     */
    public static final SearchResultHighlightingHelper SEARCH_RESULT_HIGHLIGHTING_HELPER =
            new SearchResultHighlightingHelper() {
                @Override
                public Set<? extends SearchResultHighlighter.Term> getTerms(Iterable<String> searchTerms) {
                    return getHighlightableTerms(searchTerms);
                }

                @Override
                public String getHighlightableText(String content) {
                    return SearchResultHighlightingUtil.getHighlightableText(content);
                }

                @Override
                public Iterable<String> getTokens(String text) {
                    return NativeFulltextContentTokenizationUtil.getAllTokens(text);
                }

                @Override
                public boolean isSeparator(char c) {
                    return SearchResultHighlightingUtil.isSeparator(c);
                }

                @Override
                public boolean hasCaseInsensitiveMatch(String text, int startingAtIndex, String term) {
                    return SearchResultHighlightingUtil.hasCaseInsensitiveMatch(text, startingAtIndex, term);
                }
            };

    /**
     * Returns the passed-in search terms as lower-case highlightable terms, trimmed and broken 
     * into separate words as necessary. Null terms and terms that become empty are skipped.
     * 
     * Search terms are trimmed of separator prefixes and suffixes, as recognized by 
     * {@link #isSeparator(char)}. For example, ".dot." is trimmed to "dot", while "no.dot" 
     * remains "no.dot".
     */
    public static final Set<? extends SearchResultHighlighter.Term> getHighlightableTerms(Iterable<String> searchTerms) {
        if (searchTerms == null) {
            return ImmutableSet.of();
        }
        ImmutableSet.Builder<SimpleTerm> keep = ImmutableSet.builder();
        for (String term : searchTerms) {
            if (term == null) {
                continue;
            }
            // Trimming and wildcard processing come before lower-casing. The empty check below
            // drops terms that are made up only of separators.
            term = getSearchTermText(term);
            if (!term.isEmpty()) {
                term = term.toLowerCase();
                // The wildcard mode is found again from the processed, lower-cased text, not from
                // the raw term.
                keep.add(new SimpleTerm(term, SearchQuery.WildcardMode.getForQueryPart(term)));
            }
        }
        return keep.build();
    }

    /**
     * Strips leading and trailing separator characters from the passed-in search term.
     */
    public static final String trimSearchTerm(String searchTerm) {
        // Both indices start outside the string and are moved before each test, so the first loop
        // stops at the first non-separator and the second never passes it. An all-separator term
        // such as ".." leaves s at the length, and the result is the empty string.
        int s = -1;
        int e = searchTerm.length();
        while (++s < e && isSeparator(searchTerm.charAt(s)))
            ;
        while (--e > s && isSeparator(searchTerm.charAt(e)))
            ;
        // e is the last kept index, so the end bound is e + 1. For ".dot." s = 1 and e = 3, giving
        // "dot".
        return searchTerm.substring(s, e + 1);
    }

    /**
     * A highlightable search term with its wildcard mode.
     */
    public static final class SimpleTerm implements SearchResultHighlighter.Term {

        /* non-null */
        public final String text;

        /* non-null */
        public final SearchQuery.WildcardMode wildcardMode;

        public SimpleTerm(String text, SearchQuery.WildcardMode wildcardMode) {
            this.text = text;
            this.wildcardMode = wildcardMode;
        }

        @Override
        public final String toString() {
            StringBuilder ret = new StringBuilder();
            ret.append("Term: ");
            if (hasSpecialWordDelimiterSuffix())
                ret.append(text, 0, text.length() - 1).append("\\0");
            else
                ret.append(text);
            if (wildcardMode != SearchQuery.WildcardMode.NONE) {
                ret.append(" (").append(wildcardMode).append(')');
            }
            return ret.toString();
        }

        @Override
        public final String getText() {
            return text;
        }

        @Override
        public final SearchQuery.WildcardMode getWildcardMode() {
            return wildcardMode;
        }
    }

    /**
     * Modifies the given text, inserting null characters between words when 
     * necessary. Uses Kuromoji if it is enabled for tokenization, otherwise a 
     * word {@link BreakIterator}. Returns an empty string for null or empty input.
     */
    public static final String getHighlightableText(String contentText) {
        if (StringUtils.isEmpty(contentText)) {
            return "";
        }
        if (NativeFulltextContentTokenizationUtil.useKuromojiForTokenization()) {
            return insertWordBreaksWithKuromoji(contentText);
        }
        return insertWordBreaksWithBreakIterator(contentText);
    }

    /**
     * Uses a {@link BreakIterator} to insert word separator characters 
     * into the 
     * passed-in text.
     */
    public static final String insertWordBreaksWithBreakIterator(String contentText) {
        BreakIterator e = BreakIterator.getWordInstance(
                NativeFulltextContentTokenizationUtil.getLocaleForFulltextTokenization());
        e.setText(contentText);
        StringBuilder ret = new StringBuilder();
        int len = contentText.length();
        int s = 0;
        int e0 = e.first();
        // A break at offset 0 gives no text to append, so it is skipped and no marker is written
        // before the first character.
        if (e0 == 0) { // never separate from first character
            e0 = e.next();
        }
        while (e0 != -1) {
            ret.append(contentText, s, e0);
            // Markers go only at inner breaks, and only where neither neighbour is already a
            // separator. For "a b", no '\0' is added around the space; for Japanese text with no
            // spaces, each inner word break gets one.
            if (0 < e0 && e0 < len) {
                if (!isSeparator(contentText.charAt(e0)) && !isSeparator(contentText.charAt(e0 - 1))) {
                    ret.append('\0');
                }
            }
            s = e0;
            e0 = e.next();
        }
        return ret.toString();
    }

    /**
     * Uses Kuromoji to insert word separator characters into the 
     * passed-in text.
     */
    public static final String insertWordBreaksWithKuromoji(String contentText) {
        StringBuilder contentWithSpaces = new StringBuilder();
        Tokenizer tokenizer = NativeFulltextContentTokenizationUtil.getKuromojiTokenizer();
        for (Token token : tokenizer.tokenize(contentText)) {
            // Every token, the last one included, is followed by '\0', so this output always ends
            // with a marker. The BreakIterator path never adds one at the end.
            contentWithSpaces.append(token.getSurfaceForm()).append('\0');
        }
        return contentWithSpaces.toString();
    }

    /**
     * Applies the processing performed on search terms by {@link 
     * #getHighlightableTerms(Iterable)} to a single search term in final 
     * query form.
     */
    public static final String getSearchTermText(String term) {
        String searchTerm = trimSearchTerm(term);
        SearchQuery.WildcardModeResult result = SearchQuery.WildcardModeResult.processSinglePart(searchTerm);
        searchTerm = result.text();
        // This runs after the wildcard markers are split off, so the null characters inserted
        // between words see only the bare word text. The mode is then applied to the result again.
        searchTerm = getHighlightableText(searchTerm);
        searchTerm = result.mode().applyToOnlyPart(searchTerm);
        return searchTerm;
    }

    /**
     * Tests whether the passed-in String matches the passed-in search term 
     * at <var>startingAtIndex</var>, ignoring case. A '*' in the term is a 
     * wildcard: a trailing '*' matches the rest of the text, and otherwise the 
     * part of the term after it is matched against the end of the current 
     * word. Highlighting is not critical, so no exception is thrown if the 
     * term runs past the end of the text; there is simply no match.
     */
    public static final boolean hasCaseInsensitiveMatch(String text, int startingAtIndex, String term) {
        int s;
        // charAt(0) throws on an empty term or an out-of-range start. That exception comes before
        // the try block, so it is not turned into a non-match.
        if (areEqualIgnoreCase(text.charAt(startingAtIndex), term.charAt(0))) {
            s = 1;
        } else if ('*' == term.charAt(0)) {
            // assume rest until we find an ending match
            s = 0;
        } else {
            // first character does not match and is not an open-ended wildcard
            return false;
        }
        int termLen = term.length();
        try {
            for (int i = s; i < termLen; ++i) {
                // return true or false based on the result of the current char
                if ('*' == term.charAt(i)) {
                    if (i + 1 == termLen) {
                        return true; // trailing * matches everything after
                    }
                    /* figure out how long the rest of the text should be, 
                     * then compare the rest of the term to the END of the 
                     * text up until i. it better match
                     * 
                     * term looks like: * b c
                     * text looks like: z y x b c d [j k l] B C D space
                     */
                    // start at the character after the wildcard
                    int j = startingAtIndex + i - 1;
                    do {
                        ++j;
                        // until we hit the end of the text, or off the end
                    } while (j < text.length() && !isSeparator(text.charAt(j)));
                    int k = j - 1; // the last character to match
                    // we start on the end of the term
                    int n = termLen - 1;
                    // The rest of the term is compared backwards against the end of the current
                    // word. A second '*' found while walking back counts as a match. Reaching the
                    // characters already matched before the '*' means the word is too short.
                    while (n >= i) {
                        if ('*' == term.charAt(n)) {
                            // good to go
                            return true;
                        } else if (k < startingAtIndex + i || !areEqualIgnoreCase(term.charAt(n), text.charAt(k))) {
                            return false;
                        }
                        --k;
                        --n;
                    }
                }
                if (!areEqualIgnoreCase(text.charAt(startingAtIndex + i), term.charAt(i))) {
                    return false;
                }
            }
            // did we exit the for loop normally?
            if (startingAtIndex + termLen == text.length()) {
                return true; // found the whole term
            } else if (isSeparator(text.charAt(startingAtIndex + termLen))) {
                return true; // found the whole term
            } else if (isSeparator(text.charAt(startingAtIndex + termLen - 1))) {
                return true; // next char was the suffix delimiter
            } else {
                return false; // didn't find the whole term
            }
        } catch (IndexOutOfBoundsException e) {
            // this happens if a search term exceeds the text term length, 
            // no match
            return false;
        }
    }

    /**
     * Tests whether two characters match, case insensitively.
     * 
     * @return Whether the characters match.
     */
    public static final boolean areEqualIgnoreCase(char c1, char c2) {
        if (c1 == c2) {
            return true;
        }
        char u1 = Character.toUpperCase(c1);
        char u2 = Character.toUpperCase(c2);
        if (u1 == u2) {
            return true;
        } else {
            // Some characters only agree after mapping to upper case and back to lower case. For
            // that reason both comparisons are made.
            if (Character.toLowerCase(u1) == Character.toLowerCase(u2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether a character is a separator.
     */
    private static final boolean isSeparator(char c) {
        switch (c) {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
        case '-':
        case '_':
        case '.':
        case ':':
        case ';':
        case ',':
        case '!':
        case '?':
        case '\'':
        case '"':
        case '(':
        case ')':
        case '@':
        case '+':
        case '<':
        case '=':
        case '>':
        case '\\':
        case '/':
        case '|':
        case '&':
        case '%':
        case '$':
        case '~':
        case '{':
        case '}':
        case '[':
        case ']':
        // '\0' is the word-break marker that getHighlightableText inserts, so it must be treated
        // as a separator.
        case '\0':
            return true;
        default:
            return false;
        }
    }
}
