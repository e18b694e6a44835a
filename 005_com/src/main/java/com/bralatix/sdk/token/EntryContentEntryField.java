/*
 * Exposes the rendered content of an entry's items after the first, optionally preceded by its
 * title, as a multi-valued string field, and matches filter terms against item text. Before
 * rendering or matching, getFullContentEntry makes sure the entry was loaded at full volume, and
 * for matching also with the fulltext renderer, reloading it through the journal when it was not.
 * ItemRenderings chooses the title and item rendering from the request's text format and renders
 * items only as they are pulled.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public final class EntryContentEntryField extends EntryField {
	
	private static final String PROP_NAME_INCLUDE_TITLE = "include_title";

	/**
	 * Each iterator call asks the entry for its items again and renders them one by one as they
	 * are consumed.
	 */
	private static final class ItemRenderings implements Iterable<String> {

		private final Entry entry;
		private final String titleRendering;
		private final Function<Item, String> itemRenderer;

		/**
		 * TEXT_ONLY and TEXT_ONLY_FOR_HTML choose plain-text variants; every other format uses the
		 * item's content unchanged.
		 */
		private static final Function<Item, String> getItemRenderer(Entry entry) {
			switch (entry.getJournalRequest().getRendererSet().getTextFormat()) {
			case TEXT_ONLY:
				return Item::getContentText;

			case TEXT_ONLY_FOR_HTML:
				return Item::getContentHtmlText;

			default:
				return Item::getContent;
			}
		}

		private static final String getTitleRendering(Entry entry) {
			switch (entry.getJournalRequest().getRendererSet().getTextFormat()) {
			case TEXT_ONLY:
				return entry.getTitleText();

			case TEXT_ONLY_FOR_HTML:
				return entry.getTitleHtmlText();

			default:
				return entry.getTitle();
			}
		}

		public ItemRenderings(Entry entry, boolean includeTitle) {
			this.entry = entry;
			this.itemRenderer = getItemRenderer(entry);
			// iterator leaves the title out whenever this is null, so a null title is omitted even
			// when includeTitle is true.
			this.titleRendering = includeTitle ? getTitleRendering(entry) : null;
		}

		@Override
		public final Iterator<String> iterator() {
			Iterator<String> otherItems = getOtherItemContentIterator();
			if (titleRendering == null) {
				return otherItems;
			} else {
				return Iterators.concat(getTitleTextIterator(), otherItems);
			}
		}

		private final Iterator<String> getTitleTextIterator() {
			return Iterators.singletonIterator(titleRendering);
		}

		private final Iterator<String> getOtherItemContentIterator() {
			ItemIterator items = entry.getItems();
			// Skip the first item
			Iterators.advance(items, 1);
			return items.stream().map(itemRenderer).iterator();
		}
	}

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		/*
		 * Currently there's no *validatable* configuration.
		 */
		return false;
	}

	@Override
	public final boolean supportsMultipleValues() {
		return true;
	}

	@Override
	public final ValueSet<String> getValues(Entry entry) {
		// Each rendered string becomes one value, and every value links to the field's normal URL
		// whether or not a filter URL was requested.
		return new SimplestObjectValueSet<String, SimpleStaticStringValue>(getItemContentIterator(entry), text -> {
			return new SimpleStaticStringValue(text);
		}) {
			@Override
			public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
				return getNormalUrl(urlgen);
			}
		};
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ValueDifferences<String> getSupportedDifferences(Entry current, Entry previous) {
		return getDefaultSupportedDifferences(getValues(current), getValues(previous));
	}

	private final Iterable<String> getItemContentIterator(Entry entry) {
		if (!matchesRequiredType(entry)) {
			// Entries of the wrong type produce an empty list rather than null.
			return ImmutableList.of();
		}
		return new ItemRenderings(getFullContentEntry(entry, null), includeTitle());
	}

	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue) {
		return new SimpleStaticValue<String>(filterSearchTermValue) {
			@Override
			public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested) {
				return getNormalUrl(urlgen);
			}
			
			@Override
			public final boolean isFilterSearchTermMatch(Entry entry, TextSearchMatchType matchType, boolean caseSensitive) {
				// Make sure the entry is loaded with the fulltext renderer and full content
				entry = getFullContentEntry(entry, /* desiredRenderer */ "fulltext");
				String filterValue = getFilterValue();
				// A blank term matches only when every item's text is blank; otherwise a single
				// matching item is enough. Unlike the rendered values, this checks all items,
				// including the first.
				if (StringUtils.isBlank(filterValue)) {
					// We match if there's NO (non-blank) content
					ItemIterator items = entry.getItems();
					while (items.hasNext()) {
						if (StringUtils.isNotBlank(items.next().getContentText())) {
							return false;
						}
					}
					return true;
				} else {
					ItemIterator items = entry.getItems();
					while (items.hasNext()) {
						if (matchType.matches(items.next().getContentText(), filterValue, caseSensitive)) {
							return true;
						}
					}
					return false;
				}
			}
		};
	}

	private final boolean isFullContent(CJournalRequest jrequest) {
		// Passing FULL as the fallback treats an unreadable volume character as full content.
		switch (Context.Volume.fromChar(jrequest.getVolume(), Context.Volume.FULL)) {
		case FULL:
		case COMMENTS:
			return true;

		default:
			return false;
		}
	}

	private final Entry getFullContentEntry(Entry entry, String desiredRenderer) {
		CJournalRequest jrequest = entry.getJournalRequest();

		// The entry is reused only when no renderer is demanded or it already matches, and its
		// volume is FULL or COMMENTS. For example, a fulltext match on an entry loaded with
		// another renderer always triggers a reload.
		if ((desiredRenderer == null || desiredRenderer.equals(jrequest.getRenderer()))
				&& isFullContent(jrequest)) {
			return entry;
		}

		JournalRequest jreq = jrequest.copy();
		if (desiredRenderer != null) {
			jreq.setRenderer(desiredRenderer);
		}
		jreq.setVolume('n');
		/*
		 * Explicitly turn off search-highlighting, since we're reloading this
		 * single-entry case without the benefit of the search that lead to it
		 * (ie. we're looking at the unfiltered item list).
		 */
		jreq.setSearchActive(false);

		try {
			// Exact entries are reloaded with getExactEntry and others with getEntry, both by the
			// same id. On failure the caller keeps working with the entry it already had.
			if (entry.isExact()) {
				return entry.getContext().getJournal().getExactEntry(entry.getTractionId(), jreq);
			} else {
				return entry.getContext().getJournal().getEntry(entry.getTractionId(), jreq);
			}
		} catch (AuthenticationException | JournalException e) {
			// Try to continue if possible
			Debug.logWarning(Debug.render, e,
					"Can't reload the entry " + entry + " for fulltext full content rendering");
			return entry;
		}
	}

	private final boolean includeTitle() {
		// include_title defaults to true.
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INCLUDE_TITLE, true);
	}

}
