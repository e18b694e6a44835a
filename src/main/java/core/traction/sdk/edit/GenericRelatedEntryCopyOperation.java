/*
 * Copies related entries using behaviour supplied by the caller. The provider function picks which
 * related entries of a source entry get copied. The optional entry consumer adjusts each new
 * entry, and the optional edit modifier adjusts copied edits using the map from existing ids to
 * copy ids. Instances come only from the static factories, which build a fresh journal request
 * from the template entry's context. Failures are logged as warnings, and successes do nothing.
 */
package core.traction.sdk.edit;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.log.Debug;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * {@code GenericRelatedEntryCopyOperation} is a related entry copy operation whose behaviour is supplied as functions.
 */
public final class GenericRelatedEntryCopyOperation extends AbstractRelatedEntryCopyOperation {
	/**
	 * Required: it is applied to each source entry with no null check, so a null provider fails at
	 * the first lookup.
	 */
	private final Function<Entry, EntryIterator> relatedEntryProvider;
	private final Consumer<NewEntry> newEntryModifier;
	private final EditModifier editModifier;

	/**
	 * Shortcut with no edit modifier, so modifyEdit always returns false for instances made here.
	 */
	public static final GenericRelatedEntryCopyOperation createInstance(Entry templateEntry, Entry newEntry, Function<Entry, EntryIterator> relatedEntryProvider, Consumer<NewEntry> newEntryModifier) {
		return createInstance(templateEntry, newEntry, relatedEntryProvider, newEntryModifier, null);
	}

	public static final GenericRelatedEntryCopyOperation createInstance(Entry templateEntry, Entry newEntry, Function<Entry, EntryIterator> relatedEntryProvider, Consumer<NewEntry> newEntryModifier, EditModifier editModifier) {
		// The clean journal request is taken from the template entry's context, so templateEntry
		// must not be null.
		return new GenericRelatedEntryCopyOperation(
			templateEntry.getJournalRequest().getContext().createCleanJournalRequest(),
			templateEntry,
			newEntry,
			relatedEntryProvider, newEntryModifier,
			editModifier
		);
	}

	private GenericRelatedEntryCopyOperation(CJournalRequest jrequest, Entry templateEntry, Entry newEntry, Function<Entry, EntryIterator> relatedEntryProvider, Consumer<NewEntry> newEntryModifier, EditModifier editModifier) {
		super(jrequest, templateEntry, newEntry);
		this.relatedEntryProvider = relatedEntryProvider;
		this.newEntryModifier = newEntryModifier;
		this.editModifier = editModifier;
	}

	@Override
	public final EntryIterator getRelatedEntriesToCopy(final Entry sourceEntry) { return relatedEntryProvider.apply(sourceEntry); }
	@Override
	public final void modify(NewEntry entry) {
		if (newEntryModifier != null) newEntryModifier.accept(entry);
	}
	@Override
	public final boolean modifyEdit(NewEdit edit, Map<TractionId, TractionId> existingId2copyId) {
		// With no edit modifier, the edit is left unchanged and false is returned.
		if (editModifier == null) return false;
		return editModifier.modify(edit, existingId2copyId);
	}
	@Override
	public final void onSuccess(Entry sourceEntry, TractionId newEntryId) {}
	@Override
	public final void onFailure(Entry sourceEntry, Exception error) {
		// The error is only logged at warning level; it is not rethrown from here.
		Debug.logWarning(Debug.forms, error, "Failed to copy "+sourceEntry);
	}

	/** Modifies a copied edit, given the mapping from existing ids to copy ids. */
	@FunctionalInterface
	public static interface EditModifier {
		boolean modify(NewEdit edit, Map<TractionId, TractionId> existingId2copyId);
	}
}
