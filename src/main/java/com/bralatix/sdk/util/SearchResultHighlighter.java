package com.bralatix.sdk.util;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.search.SearchQuery;
import com.bralatix.sdk.util.meter.Meter;

import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Interface for highlighting functionality, that is, for marking up text with
 * elements that indicate search matches.
 */
public interface SearchResultHighlighter {

	public static final String DEFAULT_BETWEEN_PARTS = " ... ";

	/**
	 * Separator between parts of truncated titles; currently the same as
	 * {@link #DEFAULT_BETWEEN_PARTS}.
	 */
	public static final String DEFAULT_BETWEEN_PARTS_FOR_TITLES = " ... ";



	/**
	 * Options for highlighting that are configurable at the request level.
	 * They also supply the timers for measuring highlighting operations.
	 */
	public interface Options {

		public boolean shouldStillGenerateResultOnNoHits();
		public boolean collapseWhitespaceInInput();

		/**
		 * Returns a timer for metering a highlighting operation.
		 *
		 * @param expectsSearchTermHits {@code true} selects the timer for operations with
		 * search terms to highlight, {@code false} the timer for operations without
		 * @return the timer
		 */
		public Timer getTimer(final boolean expectsSearchTermHits);

	}

	/**
	 * Simple generic implementation for {@link Options}.
	 */
	public static final class SimpleStaticOptions implements SearchResultHighlighter.Options {

		private final boolean shouldStillGenerateResultOnNoHits;
		private final boolean collapseWhitespaceInInput;

		private final Supplier<? extends Timer> timerSnippetWithHighlighting;
		private final Supplier<? extends Timer> timerSnippetNoHighlighting;

		public static final SimpleStaticOptions createInstanceWithMetering(boolean shouldStillGenerateResultOnNoHits,
				                                                           boolean collapseWhitespaceInInput,
				                                                           Meter meterSnippetWithHighlighting,
																		   Meter meterSnippetNoHighlighting) {
			// The meters are held as method references, so getTimer asks the meter for a timer on
			// each call instead of caching one.
			return new SimpleStaticOptions(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput,
					meterSnippetWithHighlighting::getTimer, meterSnippetNoHighlighting::getTimer);
		}

		/**
		 * Returns an instance with the given timer suppliers.
		 *
		 * @param shouldStillGenerateResultOnNoHits
		 * @param collapseWhitespaceInInput
		 * @param timerSnippetWithHighlighting required
		 * @param timerSnippetNoHighlighting required
		 * @return the instance
		 */
		public static final SimpleStaticOptions createInstance(boolean shouldStillGenerateResultOnNoHits,
				                                        	   boolean collapseWhitespaceInInput,
					                                           Supplier<? extends Timer> timerSnippetWithHighlighting,
															   Supplier<? extends Timer> timerSnippetNoHighlighting) {
			return new SimpleStaticOptions(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput,
										   timerSnippetWithHighlighting, timerSnippetNoHighlighting);
		}

		/**
		 * Returns an instance created with timing disabled.
		 *
		 * @param shouldStillGenerateResultOnNoHits
		 * @param collapseWhitespaceInInput
		 * @return the instance
		 * @see #SimpleStaticOptions(boolean, boolean, Supplier, Supplier)
		 * @see #createInstance(boolean, boolean, Supplier, Supplier)
		 */
		public static final SimpleStaticOptions createInstanceWithNoTiming(boolean shouldStillGenerateResultOnNoHits,
				                                        	   	   boolean collapseWhitespaceInInput) {
			// NO_OP timers make the timing calls in highlighting cost nothing when metering is
			// off.
			return createInstance(shouldStillGenerateResultOnNoHits, collapseWhitespaceInInput, () -> Timer.NO_OP, () -> Timer.NO_OP);
		}

		private SimpleStaticOptions(boolean shouldStillGenerateResultOnNoHits,
								    boolean collapseWhitespaceInInput,
								    Supplier<? extends Timer> timerSnippetWithHighlighting,
							 	    Supplier<? extends Timer> timerSnippetNoHighlighting) {

			this.shouldStillGenerateResultOnNoHits = shouldStillGenerateResultOnNoHits;
			this.collapseWhitespaceInInput = collapseWhitespaceInInput;

			this.timerSnippetWithHighlighting = timerSnippetWithHighlighting;
			this.timerSnippetNoHighlighting = timerSnippetNoHighlighting;
		}

		@Override
		public final boolean shouldStillGenerateResultOnNoHits() {
			return shouldStillGenerateResultOnNoHits;
		}

		@Override
		public final boolean collapseWhitespaceInInput() {
			return collapseWhitespaceInInput;
		}

		@Override
		public final Timer getTimer(final boolean expectsSearchTermHits) {
			if (expectsSearchTermHits) {
				// Each call gets a fresh value from the supplier, so callers should not assume
				// they receive the same timer twice.
				return timerSnippetWithHighlighting.get();
			} else {
				return timerSnippetNoHighlighting.get();
			}
		}
	}

	/**
	 * Recommended truncation options: a result is produced even when there is no
	 * highlighting, whitespace in the input is collapsed, and the generic snippet
	 * meters are used for timing.
	 */
	public static final Options OPTIONS_FOR_TRUNCATION = SimpleStaticOptions.createInstanceWithMetering(
			true,
			true,
			Meter.snippetGenericHighlight,
			Meter.snippetGenericNoHighlight);

	/**
	 * Returns a term highlighter ready for use with a given text format.
	 *
	 * @param outputFormat the format, or {@code null} to choose the default
	 * @return an empty highlighter if output format is {@link TextFormat#TEXT_ONLY}
	 * or a default implementation for output formats such as {@link TextFormat#HTML}
	 */
	public static SearchTermHighlighter getDefaultSearchTermHighlighter(final TextFormat outputFormat) {
		// A null format falls back to HTML; the switch covers every constant, so a new TextFormat
		// value must be added here or the switch will not compile.
		final BasicTermHighlighter basicHighlighter = switch (ObjectUtils.getIfNull(outputFormat, TextFormat.HTML)) {
			case HTML, TEXT_ONLY_FOR_HTML -> BasicTermHighlighter.DEFAULT_FOR_HTML;
			case TEXT_ONLY -> BasicTermHighlighter.EMPTY;
		};

		return basicHighlighter;
	}

	/**
	 * Term supplied for highlighting. A term includes the original text as well as metadata that
	 * affects how the term is processed during highlighting.
	 */
	public interface Term {

		/*
		 * Suffix character that marks a term as having a special word delimiter;
		 * it does not count towards the term length.
		 */
		char DEFAULT_SPECIAL_WORD_DELIMITER_SUFFIX = '\0';


		String getText();
		SearchQuery.WildcardMode getWildcardMode();

		default int getLength() {
			if (hasSpecialWordDelimiterSuffix()) {
				// The trailing marker character is not counted, so "ab\0" has length 2.
				return getText().length() - 1;
			} else {
				return getText().length();
			}
		}

		default boolean hasSpecialWordDelimiterSuffix() {
			final int length = getText().length();
			// A text that is only the marker character (length 1) is not treated as having the
			// suffix, which keeps getLength from returning 0 for it.
			return (length > 1) && (getText().charAt(length - 1) == DEFAULT_SPECIAL_WORD_DELIMITER_SUFFIX);
		}

	}

	public SearchResultHighlighter createWithNewTerms(final List<String> terms);

	public String getHighlightedText(final Iterable<String> fragments, final TextFormat foundInFormat, TextFormat hitElementFormat, final Options options);

	public default String getHighlightedText(final String entireContent, final TextFormat foundInFormat, TextFormat hitElementFormat, final Options options) {
		// A whole text is handled as a single fragment.
		return getHighlightedText(ImmutableList.of(entireContent), foundInFormat, hitElementFormat, options);
	}

	/**
	 * Highlight the given string(s) using the search terms from construction, using the obtained options for
	 * details including
	 *
	 * <ul>
	 *   <li>whether a result is generated when there are no hits,</li>
	 *   <li>timer to use for performance analysis, or</li>
	 *   <li>whether whitespace is collapsed in input</li>
	 * </ul>
	 *
	 * @param out
	 * @param fragments
	 * @param foundInFormat
	 * @param hitElementFormat
	 * @param options
	 */
	public void highlightText(final Appendable out, final Iterable<String> fragments,
							  final TextFormat foundInFormat, TextFormat hitElementFormat, final Options options);

	/**
	 * Convenience method for constructing and supplying an {@link Iterable} of fragments.
	 *
	 * @param out
	 * @param htmlFragmentsWithPadding
	 * @param foundInFormat
	 * @param hitElementFormat
	 * @param options
	 */
	public default void highlightText(final Appendable out, String htmlFragmentsWithPadding,
			 					   	  final TextFormat foundInFormat, TextFormat hitElementFormat, final Options options) {
		highlightText(out, ImmutableList.of(htmlFragmentsWithPadding), foundInFormat, hitElementFormat, options);
	}
}
