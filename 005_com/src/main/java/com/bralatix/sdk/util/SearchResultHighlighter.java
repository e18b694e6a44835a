/*
 * Defines a highlighter that turns one or more content text parts into a snippet string, or writes
 * the snippet to an Appendable, along with the options and term types it uses. Callers pass
 * Options on each call. SimpleStaticOptions fixes the two flags and picks one of two timer
 * suppliers depending on whether fulltext terms are present. The single-string overloads wrap the
 * text in a one-element list and delegate to the Iterable forms, so an implementation only has to
 * supply the Iterable versions and createWithNewTerms.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

public interface SearchResultHighlighter {

    /**
     * Both constants hold the same string, so changing only one of them makes title snippets and
     * body snippets join their parts differently.
     */
    static final String DEFAULT_BETWEEN_PARTS = " ... ";
    static final String DEFAULT_BETWEEN_PARTS_FOR_TITLES = " ... ";

    public static interface Options {
        boolean shouldStillGenerateResultOnNoHits();
        boolean collapseWhitespaceInInput();
        /**
         *  Fulltext terms refer to {@code term} parameter passed in to clients of this interface - free-form text
         *  entered by user as their search criteria - vs. strongly typed criteria such as owner, due date, etc.
         */
        Timer getTimer(boolean hasFulltextTerms);
    }

    public static interface Term {
        /**
         * A term ending in this character carries a word delimiter; it is the same '\0' that
         * SearchResultHighlightingUtil inserts at word breaks.
         */
        char DEFAULT_SPECIAL_WORD_DELIMITER_SUFFIX = '\0';

        String getText();

        SearchQuery.WildcardMode getWildcardMode();

        /**
         * Length of the text, not counting a trailing {@link #DEFAULT_SPECIAL_WORD_DELIMITER_SUFFIX}.
         */
        default public int getLength() {
            // For example, "ab\0" has length 2, while a lone "\0" counts as 1 because the suffix
            // check needs at least two characters.
            return hasSpecialWordDelimiterSuffix() ? getText().length() - 1 : getText().length();
        }

        /**
         * The length must be above one, so a term made only of the delimiter is not treated as
         * having a suffix.
         */
        default boolean hasSpecialWordDelimiterSuffix() {
            int len = getText().length();
            if (len > 1 && getText().charAt(len - 1) == DEFAULT_SPECIAL_WORD_DELIMITER_SUFFIX) {
                return true;
            }
            return false;
        }
    }

    public static final class SimpleStaticOptions implements Options {
        private final boolean shouldStillGenerateResultOnNoHits;
        private final boolean collapseWhitespaceInInput;

        /**
         * These suppliers are called on every getTimer call, so each call may return a fresh timer
         * rather than a stored one.
         */
        private final Supplier<? extends Timer> timerSnippetWithHighlighting;
        private final Supplier<? extends Timer> timerSnippetNoHighlighting;

        /**
         * Binds each meter's getTimer method as a supplier; a null meter fails here, when the
         * method reference is created, rather than on a later timing call.
         */
        public static final SimpleStaticOptions createInstanceWithMetering(boolean shouldStillGenerateResultOnNoHits,
                boolean collapseWhitespaceInInput, Meter meterSnippetWithHighlighting,
                Meter meterSnippetNoHighlighting) {

            return new SimpleStaticOptions(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput,
                    meterSnippetWithHighlighting::getTimer, meterSnippetNoHighlighting::getTimer);
        }

        public static final SimpleStaticOptions createInstance(boolean shouldStillGenerateResultOnNoHits,
                boolean collapseWhitespaceInInput,
                Supplier<? extends Timer> timerSnippetWithHighlighting,
                Supplier<? extends Timer> timerSnippetNoHighlighting) {

            return new SimpleStaticOptions(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput,
                    timerSnippetWithHighlighting, timerSnippetNoHighlighting);
        }

        /**
         * Both suppliers return Timer.NO_OP, so the fulltext flag makes no difference to the timer
         * these options return.
         */
        public static final SimpleStaticOptions createInstanceWitHNoTiming(boolean shouldStillGenerateResultOnNoHits,
                boolean collapseWhitespaceInInput) {

            return createInstance(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput,
                    () -> Timer.NO_OP, () -> Timer.NO_OP);
        }

        private SimpleStaticOptions(boolean shouldStillGenerateResultOnNoHits, boolean collapseWhitespaceInInput,
                Supplier<? extends Timer> timerSnippetWithHighlighting,
                Supplier<? extends Timer> timerSnippetNoHighlighting) {

            this.shouldStillGenerateResultOnNoHits = shouldStillGenerateResultOnNoHits;
            this.collapseWhitespaceInInput = collapseWhitespaceInInput;
            this.timerSnippetWithHighlighting = timerSnippetWithHighlighting;
            this.timerSnippetNoHighlighting = timerSnippetNoHighlighting;
        }

        @Override public final boolean shouldStillGenerateResultOnNoHits() { return shouldStillGenerateResultOnNoHits; }
        @Override public final boolean collapseWhitespaceInInput() { return collapseWhitespaceInInput; }

        @Override
        public final Timer getTimer(boolean hasFulltextTerms) {
            // True selects the with-highlighting supplier and false the no-highlighting one; the
            // supplier is invoked at this moment.
            return hasFulltextTerms ? timerSnippetWithHighlighting.get() : timerSnippetNoHighlighting.get();
        }
    }

    /**
     * Shared options that still produce output when no term hits and that collapse whitespace in
     * the input, timed with the generic snippet meters.
     */
    public static final Options OPTIONS_FOR_TRUNCATION = SimpleStaticOptions.createInstanceWithMetering(true, true, Meter.snippetGenericHighlight, Meter.snippetGenericNoHighlight);

    public static SearchTermHighlighter getDefaultSearchTermHighlighter(final TextFormat outputFormat) {
        // A null outputFormat is treated as HTML; only TEXT_ONLY gets BasicTermHighlighter.EMPTY,
        // and every other format gets DEFAULT_FOR_HTML.
        return TextFormat.TEXT_ONLY == ObjectUtils.defaultIfNull(outputFormat, TextFormat.HTML) ? BasicTermHighlighter.EMPTY : BasicTermHighlighter.DEFAULT_FOR_HTML;
    }

    SearchResultHighlighter createWithNewTerms(List<String> terms);

    default String getHighlightedText(String contentText, TextFormat contentTextFormat, TextFormat outputFormat,
            Options options) {

        // The single text goes in an immutable one-element list, so the Iterable overload must not
        // try to modify its input.
        return getHighlightedText(Collections.singletonList(contentText), contentTextFormat, outputFormat, options);
    }

    String getHighlightedText(Iterable<String> contentTextParts, TextFormat contentTextFormat, TextFormat outputFormat,
            Options options);

    default void highlightText(Appendable out, String contentText, TextFormat contentTextFormat, TextFormat outputFormat,
            Options options) {

        // Wraps the text the same way as getHighlightedText, so the Appendable overload also
        // receives an immutable one-element list.
        highlightText(out, Collections.singletonList(contentText), contentTextFormat, outputFormat, options);
    }

    void highlightText(Appendable out, Iterable<String> contentText, TextFormat contentTextFormat, TextFormat outputFormat,
            Options options);
}
