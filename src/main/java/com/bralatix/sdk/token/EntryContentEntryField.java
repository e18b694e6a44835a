/*
 * Exposes an entry's content as a multi-valued text field, one value per item, optionally led by
 * the title. getValues reloads the entry at full volume when needed and wraps it in
 * ItemRenderings, which renders each item after the first in the text format of the request's
 * renderer set. Filter matching reloads with the fulltext renderer and scans each item's plain
 * text: a blank filter matches only entries whose items are all blank, while any other filter
 * matches when some item matches. getFullContentEntry serves both paths and keeps the given entry
 * if reloading fails.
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

import java.util.Iterator;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

//not intended for client plugin extension
public final class EntryContentEntryField extends EntryField
{	
	/**
	 * Iterable over rendered strings; the title and item renderers are chosen once from the text
	 * format at construction, and each iterator call starts a new pass over the entry's items.
	 */
	private static final class ItemRenderings implements Iterable<String>
	{
		private final Entry entry;
		private final String titleRendering;
		private final Function<Item, String> itemRenderer;
		
		private static final Function<Item, String> getItemRenderer(final Entry entry)
		{
			switch (entry.getJournalRequest().getRendererSet().getTextFormat())
			{
				case TEXT_ONLY:
					// TEXT_ONLY and TEXT_ONLY_FOR_HTML select the plain-text variants; any other
					// format uses the raw content, and getTitleRendering follows the same
					// three-way choice for the title.
					return Item::getContentText;
					
				case TEXT_ONLY_FOR_HTML:
					return Item::getContentHtmlText;
					
				default:
					return Item::getContent;
			}
		}
		
		private static final String getTitleRendering(final Entry entry)
		{
			switch (entry.getJournalRequest().getRendererSet().getTextFormat())
			{
				case TEXT_ONLY:
					return entry.getTitleText();
					
				case TEXT_ONLY_FOR_HTML:
					return entry.getTitleHtmlText();
					
				default:
					return entry.getTitle();
			}
		}
		
		public ItemRenderings(final Entry entry, final boolean includeTitle)
		{
			this.entry = entry;
			itemRenderer = getItemRenderer(entry);
			// Leaving titleRendering null is how a disabled title is signalled to iterator().
			titleRendering = (includeTitle ? getTitleRendering(entry) : null);
		}
		
		@Override
		public final Iterator<String> iterator()
		{
			final Iterator<String> otherItems = getOtherItemContentIterator();
			if (titleRendering == null)
			{
				return otherItems;
			}
			return Iterators.concat(getTitleTextIterator(), otherItems);
		}
		
		private final Iterator<String> getTitleTextIterator()
		{
			return Iterators.singletonIterator(titleRendering);
		}
		
		private final Iterator<String> getOtherItemContentIterator()
		{
			final ItemIterator items = entry.getItems();
			// The first item is the title, so it is skipped here; the title only appears through
			// titleRendering, which prevents it showing twice.
			Iterators.advance(items, 1); //skip first item; it's the title
			return items.stream().map(itemRenderer).iterator();
		}
	}
	
	private static final String PROP_NAME_INCLUDE_TITLE = "include_title";

	public EntryContentEntryField(final Configuration config)
	{
		super(config);
	}
	
	@Override
	public final boolean supportsMultipleValues()
	{
		return true;
	}
	
	@Override
	public final ValueSet<String> getValues(Entry taskEntry)
	{
		// Each rendered string becomes a static string value, and the value set links to the
		// field's normal URL whatever the filter flag says.
		return new SimplestObjectValueSet<String>(getItemContentIterator(taskEntry), text->new SimpleStaticStringValue(text))
		{
			@Override
			public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested)
			{
				return getNormalUrl(urlgen);
			}
		};
	}
	
	@Override
	protected ValueDifferences<String> getSupportedDifferences(Entry actual, Entry old)
	{
		return getDefaultSupportedDifferences(getValues(actual), getValues(old));
	}

	private final Iterable<String> getItemContentIterator(Entry taskEntry)
	{
		// Entries of other types produce an empty value list.
		if (!matchesRequiredType(taskEntry))
		{
			return ImmutableList.of();
		}
		// A null renderer keeps the current renderer, so only a non-full volume triggers a reload
		// here.
		return new ItemRenderings(getFullContentEntry(taskEntry, null), includeTitle());
	}
	
	@Override
	public final SearchValue<?> getFilterSearchTermValue(Context ctx, final String filterSearchTermValue)
	{
		return new SimpleStaticValue<String>(filterSearchTermValue)
		{
			@Override
			public final String getUrl(TractionUrlGenerator urlgen, boolean filterUrlRequested)
			{
				return getNormalUrl(urlgen);
			}
			
			@Override
			public final boolean isFilterSearchTermMatch(Entry entry, final TextSearchMatchType matchType, final boolean caseSensitive)
			{
				// Reloads with the fulltext renderer so getContentText sees each item's full
				// content.
				entry = getFullContentEntry(entry, "fulltext"); //change to fulltext renderer so we can fetch full content
				final String filterValue = getFilterValue();
				// A blank filter means "has no content": true only if every item's plain text, the
				// title item included, is blank.
				if (StringUtils.isBlank(filterValue))
				{
					final ItemIterator items = entry.getItems();
					while (items.hasNext())
					{
						if (StringUtils.isNotBlank(items.next().getContentText()))
						{
							return false;
						}
					}
					return true;
				}
				else //truly dumbed-down content search
				{
					// Otherwise true as soon as any item's text matches under the requested match
					// type and case sensitivity.
					final ItemIterator items = entry.getItems();
					while (items.hasNext())
					{
						if (matchType.matches(items.next().getContentText(), filterValue, caseSensitive))
						{
							return true;
						}
					}
					return false;
				}
			}
		};
	}
	
	private final boolean isFullContent(final CJournalRequest jrequest)
	{
		// A volume char that doesn't decode falls back to FULL, so such a request counts as
		// already full and triggers no reload.
		switch (Context.Volume.fromChar(jrequest.getVolume(), Context.Volume.FULL))
		{
			case FULL:
			case COMMENTS:
				return true;
				
			default:
				return false;
		}
	}
	
	private final Entry getFullContentEntry(Entry entry, final String desiredRenderer)
	{
		final CJournalRequest jrequest = entry.getJournalRequest();
		// Reload when a renderer is requested and differs from the current one, or when the volume
		// is neither FULL nor COMMENTS; && binds tighter than ||.
		if (desiredRenderer != null && !desiredRenderer.equals(jrequest.getRenderer()) || !isFullContent(jrequest))
		{
			// The renderer, volume 'n' and search flag are set on jreq from copy(), not on
			// jrequest itself.
			final JournalRequest jreq = jrequest.copy();
			if (desiredRenderer != null)
			{
				jreq.setRenderer(desiredRenderer);
			}
			jreq.setVolume('n');
			jreq.setSearchActive(false);
			try
			{
				// Exact entries are fetched again through getExactEntry and others through
				// getEntry, both by the same traction id.
				if (entry.isExact())
				{
					entry = entry.getContext().getJournal().getExactEntry(entry.getTractionId(), jreq);
				}
				else
				{
					entry = entry.getContext().getJournal().getEntry(entry.getTractionId(), jreq);
				}
			}
			catch (AuthenticationException | JournalException e)
			{
				// On failure entry still refers to the original, which is returned, so rendering
				// goes on with whatever content it already has.
				Debug.logWarning(Debug.render, e, "Can't reload the entry " + entry + " for fulltext full content rendering");
			}
		}
		return entry;
	}

	private final boolean includeTitle()
	{
		// The title is included unless include_title is set to false.
		return SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_INCLUDE_TITLE, true);
	}
}
