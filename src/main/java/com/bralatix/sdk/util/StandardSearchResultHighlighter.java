package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchQuery;

import java.util.List;

/**
 * Standard implementation for search results HTML highlighting.
 * Builds snippets from the plain text content around the matched search terms.
 */
public final class StandardSearchResultHighlighter extends AbstractSearchResultHighlighter {

    public static final StandardSearchResultHighlighter createDefaultInstance(Context context, List<String> textTerms) {
        // Snippet size is read from the current user's preferences.
        return createDefaultInstance(textTerms, context.getUser().getUserPreferences(context).getSnippetSize());
    }

    public static final StandardSearchResultHighlighter createDefaultInstance(List<String> textTerms, SnippetSize snippetSize) {
        return createInstance(textTerms, BasicTermHighlighter.DEFAULT_FOR_HTML, snippetSize, " ... ");
    }

    public static final StandardSearchResultHighlighter createInstance(List<String> textTerms, SearchTermHighlighter highlighter, SnippetSize snippetSize, String partSeparator) {
        return new StandardSearchResultHighlighter(textTerms, highlighter, getSnippetParameters(snippetSize, partSeparator));
    }

    public static final StandardSearchResultHighlighter createInstance(List<String> textTerms, SearchTermHighlighter highlighter, SnippetSize snippetSize, String partSeparator, SearchResultHighlightingHelper helper) {
        return new StandardSearchResultHighlighter(textTerms, highlighter, getSnippetParameters(snippetSize, partSeparator), helper);
    }

    private static final SnippetParameters getSnippetParameters(SnippetSize snippetSize, String partSeparator) {
        int maxAdjacentWords = snippetSize.getMaxAdjacentWords();
        int maxBetweenWords = snippetSize.getMaxBetweenWords();
        int maxResultLength = snippetSize.getMaxResultLength();
        // A non-positive adjacent-word count is raised to 1, so the before buffer never has zero
        // length and the modulo arithmetic below never divides by zero.
        if (maxAdjacentWords<=0)
            maxAdjacentWords = 1;
        // Enforce minimum size for maxBetweenWords
        if (maxBetweenWords<2*maxAdjacentWords)
            maxBetweenWords = 2*maxAdjacentWords;
        // A non-positive result length means no limit on output length.
        if (maxResultLength<=0)
            maxResultLength = Integer.MAX_VALUE;
        // Both window sizes get one extra slot because the buffers hold word boundaries, not
        // words. With MEDIUM (6, 15, 400) this gives 7 before-slots and 16 after-slots.
        return new SnippetParameters(snippetSize, maxAdjacentWords+1, maxBetweenWords+1, partSeparator, maxResultLength);
    }

    private StandardSearchResultHighlighter(Iterable<String> textTerms, SearchTermHighlighter highlighter, SnippetParameters snippetParameters) {
        super(textTerms, highlighter, snippetParameters);
    }

    private StandardSearchResultHighlighter(Iterable<String> textTerms, SearchTermHighlighter highlighter, SnippetParameters snippetParameters, SearchResultHighlightingHelper helper) {
        super(textTerms, highlighter, snippetParameters, helper);
    }

    @Override
    public SearchResultHighlighter createWithNewTerms(List<String> newTextTerms) {
        return new StandardSearchResultHighlighter(newTextTerms, this.highlighter, this.snippetParameters, this.helper);
    }

    @Override
    protected final boolean doHighlight(
            final HighlightedSearchResultBuilder builder, final String plainTextContent, boolean highlightedAtLeastOnce, final boolean lastBlock) {
        // With no terms, the content is handed over without highlighting and counts as handled.
        if (this.terms.isEmpty()) {
            builder.appendNoSearchTerms(plainTextContent, lastBlock);
            return true;
        }

        boolean highlighted = false,
                wasSep = true, oversizedAfterSpan = false;
        // beforeStarts contains the *spaceIndexAfterEachWord* so that moving from one word to the next one is 1 step
        final int[] beforeStarts = new int[this.snippetParameters.maxAdjSpaces];
        beforeStarts[0] = 0;
        int beforeW = 1, beforeValues = 1;
        // afterEnds contains the *spaceIndexBeforeEachWord* so that moving from one word to the next one is 1 step
        final int[] afterEnds = new int[this.snippetParameters.maxBtwSpaces];
        int afterW = 0, afterValues = 0;


        for (int pos = 0, len = plainTextContent.length(); pos<len && !builder.isFull(); pos++) {
            if (this.helper.isSeparator(plainTextContent.charAt(pos))) {
                // A run of separators keeps its last one, so the context can start at a tag's "<"
                // (and at 0 for one leading separator, e.g. an item's "<p>")
                if (wasSep)
                    beforeStarts[(beforeW-1+snippetParameters.maxAdjSpaces)%snippetParameters.maxAdjSpaces] = pos;
                else {
                    // End of word: Update parameters for "before words" and maybe for "after words"
                    beforeStarts[beforeW] = pos+1;
                    beforeW = (beforeW+1)%snippetParameters.maxAdjSpaces;
                    beforeValues++;
                    // Once the after buffer is full, more boundaries are dropped and the span is
                    // flagged as oversized, so only the start of the gap is kept.
                    if (afterValues<snippetParameters.maxBtwSpaces) {
                        afterEnds[afterW] = pos;
                        afterW = (afterW+1)%snippetParameters.maxBtwSpaces;
                        afterValues++;
                        oversizedAfterSpan = false;
                    }
                    else
                        oversizedAfterSpan = true;
                }
                wasSep = true;
            }
            else {
                // Search through terms for a match, but only at the start of a word
                if (wasSep) {
                    Term matchedTerm = null;
                    for (final Term searchTerm : this.terms)
                        if (this.helper.hasCaseInsensitiveMatch(plainTextContent, pos, searchTerm.getText())) {
                            matchedTerm = searchTerm;
                            break;
                        }

                    if (matchedTerm!=null) {
                        // The first match in the output, or the first one after a highlight in an
                        // earlier block, has no pending trailing context to flush.
                        if (builder.isEmpty() || highlightedAtLeastOnce) {
                            highlightedAtLeastOnce = false;
                        }
                        else if (afterValues>0) {
                            // Before starting the new block, must write rest of last block, if needed
                            afterW = (afterW-afterValues+snippetParameters.maxBtwSpaces)%snippetParameters.maxBtwSpaces;
                            if (!oversizedAfterSpan) {
                                // The whole gap fits, so append everything up to the match
                                builder.append(plainTextContent, afterEnds[afterW], pos-afterEnds[afterW]);
                                beforeValues = 0; // "Before words" are already covered by the appended text
                            }
                            else
                                // Write the words from the start of the oversized window
                                builder.append(plainTextContent, afterEnds[afterW],
                                        afterEnds[(afterW+snippetParameters.maxAdjSpaces-1)%snippetParameters.maxBtwSpaces]-afterEnds[afterW]);
                        }

                        // Now process the *beforeX* parameters for final output
                        if (beforeValues!=0) {
                            if (beforeValues > this.snippetParameters.maxAdjSpaces)
                                beforeValues = this.snippetParameters.maxAdjSpaces;
                            // Rewinds to the oldest kept boundary, so at most maxAdjacentWords
                            // words of leading context come before the match.
                            beforeW = (beforeW-beforeValues+snippetParameters.maxAdjSpaces)%snippetParameters.maxAdjSpaces;
                            // A start of 0 means the context reaches the beginning of the content,
                            // so no separator is added before it.
                            if (beforeStarts[beforeW] != 0) // First word, no before separator
                                builder.appendPartSeparator();
                            builder.append(plainTextContent, beforeStarts[beforeW], pos - beforeStarts[beforeW]);
                        }

                        int termLength;
                        if (matchedTerm.getWildcardMode()==SearchQuery.WildcardMode.NONE && matchedTerm.getText().indexOf('*') < 0)
                            termLength = matchedTerm.getLength();
                        else {
                            // Wildcard: highlight up to the end of the word
                            int wordEnd = pos;
                            // For a wildcard term, the highlight runs to the next separator, not
                            // just the term length.
                            while (wordEnd<len && !helper.isSeparator(plainTextContent.charAt(wordEnd)))
                                wordEnd++;
                            termLength = wordEnd-pos;
                        }

                        builder.highlight(this.highlighter, plainTextContent.substring(pos, pos+termLength));
                        highlighted = true;
                        // Stops right after the highlight once the builder reports it is full, so
                        // no more context is added.
                        if (builder.isFull())
                            return true; // max length reached

                        // Reset all "after words" and "before words" parameters
                        afterValues = beforeValues = afterW = beforeW = 0;
                        // Skip past the highlighted text
                        pos += termLength-1;
                    }
                }
                wasSep = false;
            }
        }


        // Output remaining "after words", if any
        if (afterValues > 0 && !builder.isEmpty()) {
            // Move *afterW* back to the beginning of the buffer
            afterW = (afterW-afterValues+this.snippetParameters.maxBtwSpaces)%this.snippetParameters.maxBtwSpaces;

            int finalLength;
            // Fewer trailing words than the adjacent limit means the rest of the text fits, so it
            // is written to the end of the content.
            if (afterValues < this.snippetParameters.maxAdjSpaces)
                finalLength = plainTextContent.length()-afterEnds[afterW];
            else {
                if (afterValues > this.snippetParameters.maxAdjSpaces)
                    afterValues = this.snippetParameters.maxAdjSpaces;
                finalLength = afterEnds[(afterW+afterValues-1)%this.snippetParameters.maxBtwSpaces]-afterEnds[afterW];
            }

            if (finalLength> 0) {
                builder.append(plainTextContent, afterEnds[afterW], finalLength);
                // A trailing separator is added only when the text was cut off after the last
                // match.
                if (afterValues>=this.snippetParameters.maxAdjSpaces)
                    builder.appendPartSeparator();
            }
        }

        return highlighted;
    }
}
