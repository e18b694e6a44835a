/*
 * Builds the ordered display items for one journal entry and answers lookups on them.
 * createInstance picks a base list by entry state (update, erased or normal), cuts it to two items
 * for volumes 'f' and 's', then adds a pseudo-token item unless the entry is erased. The normal
 * path filters database items through skipItem and the display options, marks hidden runs on the
 * item before them, and may force one more item in when too few were shown. The inner iterator
 * repeats that filtering lazily for snippet streams and reads the outer entryItemData.
 */
package core.traction.sdk;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.token.PseudoToken;
import com.bralatix.sdk.util.HtmlUtil;

import core.traction.journal.atom.TractionId_;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.JournalRequest_;

public final class ItemCollection <I> {

	public static final <I> ItemCollection <I> createInstance (
			final EntryItemData<I>   entryItemData,
			final JournalRequest_ itemJreq) {

		ArrayList <AbstractItem <I>> items;
		// The branches are tested in this order, so an entry that is both an update and erased is
		// built as an update entry.
		if (entryItemData.displayAsUpdate()) {
			items = createItemsForUpdateEntry(entryItemData, itemJreq);
		} else if (entryItemData.displayAsErased()) {
			items = createItemsForErasedEntry(entryItemData);
		} else {
			items = createItemsForNormalEntry(entryItemData, itemJreq);
		}

		// Volume 'f' keeps the first item and adds a feed summary; 's' keeps the first item and
		// adds a snippet built from the whole list before the cut. Other volumes leave the list as
		// it is.
		switch (itemJreq.getVolume()) {
		case 'f':
			items = getFeedVolumeItemList(entryItemData, items, itemJreq);
			break;
		case 's':
			items = getSnippetsVolumeItemList(entryItemData, items, itemJreq);
		}

		// This runs after the volume cut, so the pseudo-token item's number is the final size, for
		// example 2 after 'f' or 's'. A null token adds nothing.
		if (! entryItemData.displayAsErased()) {
			final PseudoToken pseudo
			    = entryItemData.createPseudoToken(itemJreq);

			if (pseudo != null) {
				items.add(AbstractItem.createPseudoTokenItem(
						entryItemData, items.size(), pseudo));
			}
		}

		return new ItemCollection <I> (entryItemData, items);
	}

	/**
	 * Only values below -1 are impossible, because getById and getByNumber read -1 as 0: -1 gives
	 * false and -2 gives true.
	 */
	public static final boolean isImpossibleId (final int id) {
		return id < -1;
	}

	public static final boolean isImpossibleNumber (final int id) {
		return id < -1;
	}

	private static final <I> ArrayList <AbstractItem <I>> createItemsForUpdateEntry(
			final EntryItemData<I> entryItemData,
			final JournalRequest_ itemJreq) {

		final ArrayList <AbstractItem <I>> items
		    = new ArrayList <AbstractItem <I>> (2);

		// The title comes first, so the update link item, when canSeeUpdates allows it, gets
		// number 1.
		items.add(AbstractItem.createTitleItem(entryItemData));
		if (entryItemData.canSeeUpdates()) {
			items.add(AbstractItem.createSyntheticUpdateLinkItem(
					entryItemData, items.size()));
		}

		return items;
	}

	private static final <I> ArrayList <AbstractItem <I>> createItemsForErasedEntry(
			final EntryItemData<I> entryItemData) {

		final ArrayList <AbstractItem <I>> items
		    = new ArrayList <AbstractItem <I>> (1);

		items.add(AbstractItem.createTitleItem(entryItemData));

		return items;
	}

	/**
	 * Every database item gets the next number before skipItem runs, so dropped items leave gaps
	 * in the numbering. Candidates that pass skipItem go to allCandidates, and those the display
	 * options accept also go to useItems.
	 */
	private static final <I> ArrayList <AbstractItem <I>> createItemsForNormalEntry (
			final EntryItemData<I>   entryItemData,
			final JournalRequest_ itemJreq) {

		final int itemCount = entryItemData.getItemCount();
		final ArrayList <AbstractItem <I>> useItems
		    = new ArrayList <AbstractItem <I>> ();

		if (itemCount == 0) {
			useItems.add(AbstractItem.createTitleItem(entryItemData));

		} else {
			final Iterator <I>
			    iter = entryItemData.getDbItemsAll();

			AbstractItem <I>   candidateItem;
			// Holds the last candidate that passed skipItem, shown or not, and hidden items are
			// recorded against it.
			AbstractItem <I>   previousItem = null;
			final List <AbstractItem <I>>
			    allCandidates = new ArrayList <AbstractItem <I>> ();
			{
				int nextItemNumber = 0;

				int  shownItemCount = 0;

				while (iter.hasNext()) {
					I dbItem = iter.next();
					candidateItem = AbstractItem.<I>createContentItem(
							entryItemData, dbItem, nextItemNumber++);
					if (entryItemData.skipItem(candidateItem, dbItem, itemJreq)) {
						continue;
					}

					allCandidates.add(candidateItem);
					if (applyItemDisplayOptions(
							candidateItem, previousItem, itemJreq)) {
						useItems.add(candidateItem);
						shownItemCount++;
					}

					previousItem = candidateItem;
				}

				// With fewer than two shown and a volume that allows it, the second candidate is
				// forced in unless it is already shown. Example: candidates 0 to 4 with only 0
				// shown give [0, 1], and 1 is marked as skipping to candidate 2.
				if (shouldShowAtLeastOneAdditionalItemIfAvailable(
						itemJreq, shownItemCount) && allCandidates.size() > 1
						&& ! useItems.contains(allCandidates.get(1))) {

					// The first shown item's skipped marker is cleared because the forced item now
					// follows it. If nothing was shown, the forced item becomes the first element.
					if (! useItems.isEmpty()) {
						useItems.getFirst().setSkippedItemId(null);
					}
					AbstractItem <I> lead = allCandidates.get(1);
					useItems.add(lead);
					lead.setHighlighted(false);

					if (allCandidates.size() > 2) {
						AbstractItem <I> next = allCandidates.get(2);
						TractionId_ useEntryId = next.sdkEntryImpl().tractionId;
						lead.setSkippedItemId(useEntryId.project()
								.getItemNumberId(useEntryId.entry(),
										next.getNumber()));
					}
				}
			}
		}

		return useItems;
	}

	/**
	 * Lazy version of the normal-entry filtering. The constructor takes the first database item as
	 * the starting previous item and never returns it; each later item is numbered, then yielded
	 * only if it passes skipItem and its display options.
	 */
	private final class ItemIteratorForSnippetComputation
	implements Iterator <AbstractItem <I>> {

		private final   Iterator <I>     iter;
		private final      JournalRequest_ itemJreq;

		private         int                 nextItemNum              = 0;
		private         AbstractItem<I>  previouslyShownItem;
		private         AbstractItem<I>  nextItemToShow;
		/**
		 * Cleared once the first item is yielded or the fallback runs, so the fallback item comes
		 * at most once.
		 */
		private         boolean             tryShowAdditionalItem    = true;

		private ItemIteratorForSnippetComputation ( // ctor
				final Iterator<I>         iter,
				final JournalRequest_ itemJreq) {
			this.iter    = iter;
			this.itemJreq = itemJreq;
			// Fetching ahead lets hasNext answer from nextItemToShow alone.
			findFirst();
		}

		@Override
		public final boolean hasNext () {
			if (nextItemToShow == null) {
				return false;

			} else {
				return true;
			}
		}

		@Override
		public final AbstractItem<I> next () {
			if (nextItemToShow == null) {
				throw new NoSuchElementException();
			}
			final AbstractItem<I> showItem = nextItemToShow;
			findNext();
			return showItem;
		}

		private final void findFirst () {
			if (iter.hasNext()) {
				previouslyShownItem = createNextItem(iter.next());
				nextItemToShow = getNextItemToShow();
			}
		}

		private final void findNext () {
			if (nextItemToShow != null) {
				// The item just returned becomes the previous item, so skipped markers here go on
				// the last shown item, not on the last unskipped candidate as in
				// createItemsForNormalEntry.
				previouslyShownItem = nextItemToShow;
				nextItemToShow = getNextItemToShow();
			}
		}

		private final AbstractItem<I> getNextItemToShow () {
			if (iter.hasNext()) {
				final AbstractItem<I>
				    candidate = createNextItemToShow();
				if (candidate != null) {
					if (tryShowAdditionalItem) {
						tryShowAdditionalItem = false;
					}
					return candidate;
				}
			}
			// Reached when the database items run out. If nothing has been yielded and the entry
			// has more than one item, this returns whatever createAdditionalContentItemIfAvailable
			// gives for number 1; later calls return null.
			if (tryShowAdditionalItem) {
				tryShowAdditionalItem = false;
				if (entryItemData.getItemCount() > 1
						&& ! tryShowAdditionalItem) {

					return AbstractItem.<I>createAdditionalContentItemIfAvailable(
							entryItemData, 1);
				}
			}
			return null;
		}

		private final AbstractItem<I> createNextItem (final I dbItem) {
			// Each call uses up a number, so skipped items still take one.
			return AbstractItem.<I>createContentItem(
					entryItemData, dbItem, nextItemNum++);
		}

		private final AbstractItem<I> createNextItemToShow () {
			while (iter.hasNext()) {
				final I dbItem = iter.next();
				final AbstractItem<I>
				    candidateItem = createNextItem(dbItem);

				if (shouldShowNextItem(candidateItem, dbItem)) {
					return candidateItem;
				}
			}
			return null;
		}

		private final boolean shouldShowNextItem (
				final AbstractItem<I> candidateItem,
				final I               dbItem) {

			if (entryItemData.skipItem(
					candidateItem, dbItem, itemJreq)) {
				return false;
			}

			if (applyItemDisplayOptions(
					candidateItem, previouslyShownItem, itemJreq)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Prints the update description and a line break when it is not blank, then a link to the
	 * exact entry labelled with the localized actual_version_link_text, with no extra attributes.
	 */
	public static final void writeSyntheticUpdateLinkItemHtml (
			final AbstractEntry<?, ?,?,?,?,?,?,?> entry,
			final PrintWriter                   out) {

		final String descText = entry.getUpdateDescription();
		if (StringUtils.isNotBlank(descText)) {
			out.print(descText);
			out.append("<br>");
		}
		HtmlUtil.printLink(out,
				entry.ctx().getUrl().getUrlGenerator()
					.exactEntry(entry.getTractionId()),
				i18n.core("actual_version_link_text"),
				ImmutableMap.of());
	}

	public static final Consumer <PrintWriter> syntheticUpdateLinkItemHtmlWriter (
			final AbstractEntry<?, ?,?,?,?,?,?,?> entry) {

		return (out) -> {writeSyntheticUpdateLinkItemHtml(entry, out);};
	}

	private static final Set <? extends Item.DisplayOption> getItemDisplayOptions (
			final CJournalRequest jrequest,
			final AbstractItem<?> item) {
		// Search mode reads the entry format's search options; otherwise it reads the normal ones.
		if (item.getEntry().isItemSearchActive()) {
			return (item.sdkEntryImpl().entryFormat
					.getItemDisplayOptionsSearch(jrequest, item));
		} else {
			return (item.sdkEntryImpl().entryFormat
					.getItemDisplayOptionsNormal(jrequest, item));
		}
	}

	private static final boolean applyItemDisplayOptions(
			final AbstractItem <?>                 item,
			final AbstractItem <?>                 previousItem,
			final CJournalRequest                  itemJreq) {

		return applyItemDisplayOptions(
				item, previousItem, getItemDisplayOptions(itemJreq, item));
	}

	private static final boolean applyItemDisplayOptions(
			final AbstractItem <?>                 item,
			final AbstractItem <?>                 previousItem,
			final Set <? extends Item.DisplayOption> options) {

		// SHOW accepts the item, and HIGHLIGHT has an effect only together with SHOW.
		if (options.contains(Item.StandardDisplayOption.SHOW)) {
			if (options.contains(Item.StandardDisplayOption.HIGHLIGHT)) {
				item.setHighlighted(true);
			}
			return true;

		} else {
			// A hidden item puts its item-number id on the previous item as the skipped id, but
			// only if that item has no ellipses target yet.
			if (previousItem != null
					&& previousItem.getEllipsesTargetId() == null) {

				final TractionId_ useEntryId
				    = item.sdkEntryImpl().tractionId;
				previousItem.setSkippedItemId(
						useEntryId.project().getItemNumberId(
								useEntryId.entry(),
								item.getNumber()));
			}
			return false;
		}
	}

	private static final boolean shouldShowAtLeastOneAdditionalItemIfAvailable(
			final CJournalRequest itemJreq,
			final int     shownItemCount) {

		// Example: one item shown under volume 'f' gives true, under 'd' or 't' false, and two or
		// more shown always give false.
		if (shownItemCount >= 2) {
			// At least two items shown.
			return false;
		} else {
			final boolean include;
			switch (itemJreq.getVolume()) {
			case 'd':
			case 't':
				include = false;
				break;
			default:
				include = true;
				break;
			}
			return include;
		}
	}

	private static final <I> ArrayList <AbstractItem <I>> getFeedVolumeItemList (
			final EntryItemData<I> entryItemData,
			final List <AbstractItem <I>> normalItemList,
			final CJournalRequest itemJreq) {

		final ArrayList <AbstractItem <I>> ret = new ArrayList <AbstractItem <I>> (2);
		// getFirst throws NoSuchElementException if the list is empty.
		ret.add(normalItemList.getFirst());
		ret.add(AbstractItem.createFeedSummaryItem(entryItemData));
		return ret;
	}

	private static final <I> ArrayList <AbstractItem <I>> getSnippetsVolumeItemList (
			final EntryItemData<I> entryItemData,
			final List <AbstractItem <I>> normalItemList,
			final CJournalRequest itemJreq) {

		final ArrayList <AbstractItem <I>> ret = new ArrayList <AbstractItem <I>> (2);
		ret.add(normalItemList.getFirst());
		ret.add(AbstractItem.createSnippetItem(entryItemData, normalItemList));
		return ret;
	}

	private final EntryItemData<I>  entryItemData;
	/**
	 * The title sits at index 0 and the lead, if there is one, at index 1.
	 */
	private final List <AbstractItem <I>> list;

	private ItemCollection ( // ctor
			final EntryItemData<I>        data,
			final List <AbstractItem <I>> list) {
		this.entryItemData = data;
		this.list          = list;
	}

	public final AbstractItem <I> getTitle () {
		return list.getFirst();
	}

	public final AbstractItem <I> getLead () {
		if (list.size() > 1) {
			return list.get(1);
		} else {
			return null;
		}
	}

	public final List <AbstractItem <I>> getAll () {
		// This is the backing list itself, so changes made through it change this collection.
		return list;
	}

	public final int size() {
		return list.size();
	}

	/**
	 * -1 is read as id 0 and any other negative gives null. The list is searched first, and the
	 * database only when nothing matches.
	 */
	public final AbstractItem <I> getById (int id) {
		if (id == -1) {
			id = 0;
		} else if (id < 0) {
			return null;
		}

		for (final AbstractItem <I> item : list) {
			if (item.getId() == id) {
				return item;
			}
		}
		return getByIdNotFound(id);
	}

	public final AbstractItem <I> getByNumber (int number) {
		if (number == -1) {
			number = 0;
		}
		// This looks up by list position, not by item number. Positions past the end give null,
		// and Guava throws IndexOutOfBoundsException for other negative positions.
		return Iterables.get(getAll(), number, null);
	}

	public final Stream<AbstractItem <I>> getForSnippetComputation () {

		final AbstractEntry<?,?,?,?,?,?,?,?> entry
		    = entryItemData.getEntry();

		// Unless search is active under volume 'y', items are rebuilt lazily from the snippet
		// database items. Otherwise the built list is reused without its last element, which
		// requires a non-empty list.
		if (! entry.isSearchActive()
				|| entry.getJournalRequest().getVolume()
				!= 'y') {

			return getForSnippetComputation(
					entryItemData.getDbItemsForSnippetComputation());

		} else {
			return list.subList(0, list.size() - 1).stream();
		}
	}

	private final AbstractItem <I> getByIdNotFound (final int id) {
		final I dbItem = entryItemData.getDbItemById(id);
		if (dbItem == null) {
			return null;

		} else {
			// Item is not in the list; build it from the database item
			// without an item number.
			return (AbstractItem.<I> createContentItem(
					entryItemData, dbItem, -1));
		}
	}

	private final Stream<AbstractItem <I>> getForSnippetComputation (
			final Iterator <I> useDbItems) {

			// The iterator uses the entry's own journal request, not the one given to
			// createInstance.
			return TractionIterator.defaultStream(
					new ItemIteratorForSnippetComputation(
							useDbItems, entryItemData.getEntry().jreq()));
	}
}
