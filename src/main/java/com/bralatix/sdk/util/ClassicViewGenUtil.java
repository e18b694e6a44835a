/*
 * Static helpers for the classic view. They insert line breaks into long label names, build a
 * search-result highlighter whose snippet sizes and separator come from configuration, and
 * highlight an entry's text. They also decide whether item ids and numbers are shown. The
 * highlighter settings use separate property names and defaults for titles and for bodies, chosen
 * by the forTitle flag. The mods URL parameter, when present, overrides user preferences for ids
 * and numbers.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.meter.Meter;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class ClassicViewGenUtil
{
	public static int CAT_TOO_LONG_STD = 17;
	private static final String STD_INSERT = "<br>&nbsp;&nbsp;";
	private static final String URL_PARAM_MODS = "mods";
	/**
	 * A break is only taken when the chunk before it would be longer than this many characters.
	 */
	private static final int MIN_BREAK = 7;

	// /////////////////////////////////////////////////////////
	// - SEARCH RESULT HIGHLIGHTING
	// /////////////////////////////////////////////////////////

	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_ADJACENT_WORDS = "searchresults_title_max_adjacent_words";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_BETWEEN_WORDS = "searchresults_title_max_between_words";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_RESULT_LENGTH = "searchresults_title_max_result_length";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_BETWEEN_PARTS = "searchresults_title_between_parts";

	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_ADJACENT_WORDS = "searchresults_max_adjacent_words";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_BETWEEN_WORDS = "searchresults_max_between_words";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_RESULT_LENGTH = "searchresults_max_result_length";
	private static final String CLASSIC_PROPERTY_NAME_SEARCHRESULTS_BETWEEN_PARTS = "searchresults_between_parts";

	private static final SnippetSize SNIPPET_SIZE_DEFAULT_FOR_TITLES = new SimpleStaticSnippetSize(500,20,40);
	private static final SearchResultHighlighter.Options CLASSIC_ITEM_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(false, false,  Meter.snippetItemHighlight, Meter.snippetItemNoHighlight);
	private static final SearchResultHighlighter.Options CLASSIC_ENTRY_SNIPPET_OPTIONS = SearchResultHighlighter.SimpleStaticOptions.createInstanceWithMetering(true, false, Meter.snippetEntryHighlight, Meter.snippetEntryNoHighlight);

	/**
	 * Each call to iterator() streams the entry's items anew, so the result can be iterated more
	 * than once; synthetic items and blank contents are dropped.
	 */
	private static final Iterable<String> getRenderedItemsForHighlighting(final Entry msg)
	{
		return () -> msg.getItems().stream()
				.filter(i -> !i.isSynthetic())
				.map(Item::getContent)
				.filter(StringUtils::isNotBlank)
				.iterator();
	}

	/**
	 * Command-line check of the splitter using a newline and indent as the insert; with no
	 * argument it prints a hint and exits with status 0.
	 */
	public static void main(String[] args)
	{
		if (args.length == 0)
		{
			System.err.println("Pass something to split");
			System.exit(0);
		}
		System.err.println(breakApartLongCategory(args[0], "\n   ", CAT_TOO_LONG_STD));
	}

	public static String breakApartLongCategory(String labelName)
	{
		return breakApartLongCategory(labelName, CAT_TOO_LONG_STD);
	}

	public static String breakApartLongCategory(String cat, int toolong)
	{
		return breakApartLongCategory(cat, STD_INSERT, toolong);
	}

	/**
	 * Returns cat unchanged when it is null, not longer than toolong, or offers no usable break.
	 * Break points fall just after a colon, or at any non-lowercase character once a lowercase one
	 * has been seen. The latest point is used once more than toolong characters have passed since
	 * the last break.
	 */
	public static String breakApartLongCategory(String cat, String insert, int toolong)
	{
		String ret = cat;
		if (cat != null)
		{
			int len = cat.length();
			if (len > toolong)
			{
				StringBuilder sb = new StringBuilder(len * 2);
				int br = -1;
				int skipped = 0;
				int s = 0;
				boolean wasLower = false;
				for (int i = 0; i < len; ++i)
				{
					char c = cat.charAt(i);
					if (c == ':')
					{
						br = i + 1;
					}
					else if (Character.isLowerCase(c))
					{
						wasLower = true;
					}
					else if (wasLower)
					{
						br = i;
					}

					++skipped;
					// E.g. "EngineeringDepartmentNotes" with toolong 17: the candidate at D (index
					// 11) is replaced by the one at N (21). That point is used at i 21, when 22
					// characters have passed, giving "EngineeringDepartment", the insert, then
					// "Notes".
					if (br != -1 && skipped > toolong && br - s > MIN_BREAK)
					{
						sb.append(cat, s, br);
						sb.append(insert);
						s = br;
						// Restarts the count from the break point so characters already past it
						// count toward the next chunk.
						skipped = i - br;
					}
				}

				// s stays 0 only if no break was inserted, in which case the builder is discarded.
				if (s != 0)
				{
					sb.append(cat.substring(s));
					ret = sb.toString();
				}
			}
		}
		return ret;
	}

	@Deprecated
	public static final StandardSearchResultHighlighter createClassicSearchResultHighlighter(final List<String> terms,
			final SearchTermHighlighter highlighter, final GetProperty config, final boolean forTitle)
	{
		return StandardSearchResultHighlighter.createInstance(terms, highlighter,
				getClassicSnippetSize(config, forTitle), getClassicBetweenParts(config, forTitle));
	}

	/**
	 * Titles fall back to SNIPPET_SIZE_DEFAULT_FOR_TITLES and bodies to
	 * StandardSnippetSize.MEDIUM, each with its own three property names.
	 */
	private static final SnippetSize getClassicSnippetSize(final GetProperty config, final boolean forTitle)
	{
		if (forTitle)
		{
			return ConfiguredSnippetSize.createCustomInstance(config, SNIPPET_SIZE_DEFAULT_FOR_TITLES,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_ADJACENT_WORDS,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_BETWEEN_WORDS,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_MAX_RESULT_LENGTH);
		}
		else
		{
			return ConfiguredSnippetSize.createCustomInstance(config, StandardSnippetSize.MEDIUM,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_ADJACENT_WORDS,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_BETWEEN_WORDS,
					CLASSIC_PROPERTY_NAME_SEARCHRESULTS_MAX_RESULT_LENGTH);
		}
	}

	/**
	 * Both variants default to " ... " when the property is unset.
	 */
	private static final String getClassicBetweenParts(final GetProperty config, final boolean forTitle)
	{
		if (forTitle)
		{
			return SimpleProperties.loadString(config, CLASSIC_PROPERTY_NAME_SEARCHRESULTS_TITLE_BETWEEN_PARTS, " ... ");
		}
		else
		{
			return SimpleProperties.loadString(config, CLASSIC_PROPERTY_NAME_SEARCHRESULTS_BETWEEN_PARTS, " ... ");
		}
	}

	@Deprecated
	public static final String getHighlightedText(Entry msg, SearchResultHighlighter highlighter, TextFormat inputFormat, TextFormat outputFormat)
	{
		// Volume 's' entries take the title-only path with the item snippet options; all others
		// highlight every rendered item with the entry options.
		if (msg.getJournalRequest().getVolume() == 's')
		{
			// Only the title is highlighted; the lead item content is appended unchanged
			return highlighter.getHighlightedText(msg.getTitleItem().getContent(), inputFormat, outputFormat, CLASSIC_ITEM_SNIPPET_OPTIONS)
					+ msg.getLeadItem().getContent();
		}

		return highlighter.getHighlightedText(getRenderedItemsForHighlighting(msg), inputFormat, outputFormat, CLASSIC_ENTRY_SNIPPET_OPTIONS);
	}

	public static final boolean showItemIds(Context context)
	{
		// If mods is present, even empty, it replaces the preference: mods "nI" turns on both ids
		// and numbers, while mods "" turns both off.
		String mods = context.getUrl().getParameter(URL_PARAM_MODS);
		return mods == null ? context.getUser().getUserPreferences(context).showItemIds() : StringUtils.containsAny(mods, new char[] { 'I', 'i' });
	}

	public static final boolean showItemNumbers(Context context)
	{
		String mods = context.getUrl().getParameter(URL_PARAM_MODS);
		return mods == null ? context.getUser().getUserPreferences(context).showItemNumbers() : StringUtils.containsAny(mods, new char[] { 'N', 'n' });
	}
}
