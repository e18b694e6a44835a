/*
 * Treats a unified search query's text as a single TractionId and, if it resolves, returns exactly
 * one scored hit for it; otherwise it returns none. find calls getResult, which first parses,
 * validates and read-checks the ID in getId. It then loads the attachment, the entry, or the entry
 * plus item through getLoadedContent and scores the hit by how the query's prefix before the first
 * digit compares with the project name. The resulting TractionIdSearchResult hands its URL, window
 * choice and scope setup to the LoadedContent picked during loading.
 */
package core.traction.sdk.search.unified;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.Entries;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.unified.AbstractUnifiedSearchResult;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.search.unified.UnifiedSearchSource;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TractionIdSearchSource extends UnifiedSearchSource<TractionId> {

	@Override
	public final Iterator<UnifiedSearchResult<? extends TractionId>> find(UnifiedSearchQuery query) {
		UnifiedSearchResult<? extends TractionId> result = getResult(query);
		final List<UnifiedSearchResult<? extends TractionId>> ret;
		if (result == null) {
			ret = new ArrayList<>(0);
		} else {
			ret = new ArrayList<>(1);
			ret.add(result);
		}
		return ret.iterator();
	}

	/**
	 * A null at either stage, no usable ID or nothing loaded, means the source reports no hit.
	 */
	private final UnifiedSearchResult<? extends TractionId> getResult(UnifiedSearchQuery query) {
		TractionId id = getId(query);
		if (id == null) {
			return null;
		}

		return getResult(query, id);
	}

	private static final TractionId getId(UnifiedSearchQuery query) {
		final Context context = query.getContext();
		// Trimming makes a whitespace-only query end here with null before any parsing, and keeps
		// charAt(0) below from failing on empty text.
		final String text = query.getText().trim();
		if (text.isEmpty()) {
			return null;
		}

		if (Character.isDigit(text.charAt(0)) && context.getDefaultJournalRequest().getOnlyProject() == null) {
			// An ID without a project prefix is only resolved when the request is limited to one project.
			return null;
		}

		TractionId id = context.getRapidSelector().parseTractionId(text);
		// The ID is kept only when it parses, reports itself valid and passes the security
		// manager's read check; any other case yields no match.
		if (id != null && id.isValid() && context.getSecurityManager().checkReadQ(id)) {
			return id;
		} else {
			return null;
		}
	}

	private final UnifiedSearchResult<? extends TractionId> getResult(UnifiedSearchQuery query, TractionId id) {
		LoadedContent content = getLoadedContent(query.getContext(), id);
		if (content == null) {
			return null;
		}

		/* 
		 * <pre>
		 * Scoring:
		 * if the query begins with a digit assign a score of 100
		 * if the text before the first digit is as long as the project name assign a score of 100
		 * assign a score of 50 otherwise
		 * </pre>
		 */
		int score;
		final String queryText = query.getText().toLowerCase();
		final int len = queryText.length();
		// findDigit ends as the length of the prefix before the first digit, or the full length if
		// there is no digit. For example, "abc12" with project "abc" gives 3, which equals the
		// name length, so the score is 100; "ab12" gives 2, so 50; "12" gives 0, so 100.
		int findDigit = 0;
		while (findDigit < len && !Character.isDigit(queryText.charAt(findDigit))) {
			findDigit++;
		}
		if (findDigit != 0 && findDigit != id.getProject().getName().length()) {
			score = 50;
		} else {
			score = 100;
		}

		return new TractionIdSearchResult(id, new ScoredHit(score, "queryText", id.getName()), content);
	}

	/**
	 * Attachment IDs never fall through to an entry lookup; for the other types a failed entry
	 * lookup also gives null.
	 */
	private static final LoadedContent getLoadedContent(Context context, TractionId id) {

		// Type 2 is an attachment; types 3 and 1 may point to an item of an entry.
		if (id.getType() == 2) {
			Attachment attachment = getAttachment(context, id);
			if (attachment == null) {
				return null;
			}
			return new LoadedAttachment(attachment);
		}

		Entry entry = getEntry(context, id);
		if (entry == null) {
			return null;			
		}

		if (id.getType() == 3 || id.getType() == 1) {
			// If the entry has no such item, the plain entry is used instead of giving no hit.
			Item item = entry.getItem(id);
			if (item != null) {
				return new LoadedEntryAndItem(entry, item);
			}
		}

		return new LoadedEntry(entry);
	}

	/**
	 * Journal and authentication failures become null, which find reports as an empty result, so
	 * lookup errors never reach the search caller.
	 */
	private static final Attachment getAttachment(Context context, TractionId id) {
		try {
			return context.getJournal().getAttachment(id, context.getDefaultJournalRequest());
		} catch (JournalException e) {
			return null;
		} catch (AuthenticationException e) {
			return null;
		}
	}

	private static final Entry getEntry(Context context, TractionId id) {
		// Only the item-free form is compared with its original to choose the lookup; both lookups
		// still receive the full id.
		final TractionId noItem = id.removeItem();
		try {
			if (noItem.getOriginal().equals(noItem)) {
				// Original IDs are looked up directly.
				return context.getJournal().getEntry(id, context.getDefaultJournalRequest());
			} else {
				// Other IDs need an exact lookup.
				return context.getJournal().getExactEntry(id, context.getDefaultJournalRequest());
			}
		} catch (JournalException e) {
			return null;
		} catch (AuthenticationException e) {
			return null;
		}
	}

	/**
	 * Shows the attachment as "<id>: <filename>" and asks for a new window, so getWindowName
	 * returns "_blank".
	 */
	private static final class LoadedAttachment implements LoadedContent {

		private final Attachment attachment;

		private LoadedAttachment(Attachment attachment) {
			this.attachment = attachment;
		}

		@Override
		public final String getUrl(TractionUrlGenerator urlgen) {
			return urlgen.attachment(attachment.getTractionId());
		}

		@Override
		public final void modifyScope(Scope scope) {
			final StringBuilder displayName = new StringBuilder();
			displayName.append(attachment.getTractionId());
			displayName.append(": ");
			displayName.append(attachment.getFilename());
			scope.setVariable("displayName", displayName);

			Entries.modifyScopeForDocument(scope, attachment, null, true);
		}

		@Override
		public final boolean requiresNewWindow() {
			return true;
		}

	}

	/**
	 * Not final so LoadedEntryAndItem can reuse its scope setup, while requiresNewWindow stays
	 * final and false for both.
	 */
	private static class LoadedEntry implements LoadedContent {

		private final Entry entry;

		private LoadedEntry(Entry entry) {
			this.entry = entry;
		}

		@Override
		public String getUrl(TractionUrlGenerator urlgen) {
			return urlgen.singleEntry(entry.getTractionId());
		}

		@Override
		public void modifyScope(Scope scope) {
			final StringBuilder displayName = new StringBuilder();
			displayName.append(entry.getTractionId());
			displayName.append(": ");
			displayName.append(entry.getTitleText());
			scope.setVariable("displayName", displayName);

			scope.setCurrentEntry(entry);
			Entries.setDocumentType(scope, DocumentType.ENTRY);
		}

		@Override
		public final boolean requiresNewWindow() {
			return false;
		}

	}

	private static final class LoadedEntryAndItem extends LoadedEntry implements LoadedContent {

		private final Item item;

		private LoadedEntryAndItem(Entry entry, Item item) {
			super(entry);
			this.item = item;
		}

		@Override
		public final String getUrl(TractionUrlGenerator urlgen) {
			return urlgen.singleItem(item.getTractionId());
		}

		@Override
		public final void modifyScope(Scope scope) {
			// The entry setup runs first, so the display name, current entry and ENTRY document
			// type are already in place when the item and the "item" flag are added.
			super.modifyScope(scope);
			scope.setCurrentItem(item);
			scope.setVariable("item", true);
		}

	}

	private static interface LoadedContent {

		String getUrl(TractionUrlGenerator urlgen);

		void modifyScope(Scope scope);

		boolean requiresNewWindow();

	}

	/**
	 * Gives the search framework a named wrapper whose name and display name are both the ID's own
	 * name.
	 */
	private static final class WrappedTractionId extends AbstractUnifiedSearchResult.SimpleNamedObject<TractionId> {

		private WrappedTractionId(TractionId id) {
			super(id);
		}

		@Override
		public final String getName() {
			return getObject().getName();
		}

		@Override
		public final String getDisplayName() {
			// there is no idiomatic display name for a TractionId
			return getObject().getName();
		}

	}

	/**
	 * An inner class so that getSource can return the enclosing source instance; URL, window and
	 * scope behaviour all come from the LoadedContent chosen in getLoadedContent.
	 */
	private final class TractionIdSearchResult extends AbstractUnifiedSearchResult<TractionId> implements UnifiedSearchResult<TractionId> {

		private final LoadedContent content;

		private TractionIdSearchResult(TractionId id, ScoredHit scoredHit, LoadedContent content) {
			super(new WrappedTractionId(id), scoredHit);
			this.content = content;
		}

		@Override
		public final UnifiedSearchSource<TractionId> getSource() {
			return TractionIdSearchSource.this;
		}

		@Override
		public final String getUrl(Context context, TractionUrlGenerator urlgen) {
			return content.getUrl(urlgen);
		}

		@Override
		public final String getWindowName(final Context context) {
			// Attachments open in a "_blank" window; entries and items return null.
			return content.requiresNewWindow() ? "_blank" : null;
		}

		@Override
		public final void modifyScope(Scope newScope) {
			content.modifyScope(newScope);
		}

	}

}
