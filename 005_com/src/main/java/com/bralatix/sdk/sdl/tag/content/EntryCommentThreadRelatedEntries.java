/*
 * Builds an iterator over entries that reference the current entry and, when that entry belongs to
 * a non-empty comment thread, over entries that reference each of its comments too. The verb set
 * is read from the tag's configuration property "verbs" or, if absent, from the tag's attributes.
 * Its size chooses the lookup: no verbs uses all significant references, one verb uses a single
 * reference lookup, and several verbs concatenate one iterator per verb. For threads, the same
 * per-entry function is applied to the current entry and then to each comment, and the resulting
 * iterators are concatenated in that order.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ConcatenatedEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

@Beta
public final class EntryCommentThreadRelatedEntries extends SimpleCustomEntryRelatedEntries {
	/**
	 * Property or attribute name whose value is loaded as a set of verbs by getVerbsDefault.
	 */
	public static final String ATTR_VERBS = "verbs";
	
	/**
	 * Returns a function rather than an iterator so one verb choice can be applied to many
	 * entries. For example, verbs {"a", "b"} reach the default branch and yield a concatenation of
	 * two iterators, while an empty set falls back to significant references.
	 */
	public static final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(
			Scope scope,
			final CJournalRequest localJreq,
			Set<String> verbs) {
		final Function<Entry, EntryIterator> relatedEntryProvider;
		switch (verbs.size()) {
			case 0: {
				relatedEntryProvider = getSignificantRelatedEntriesProvider(localJreq);
				break;
			}
			case 1: {
				relatedEntryProvider = getRelatedEntriesProvider(localJreq, verbs.iterator().next());
				break;
			}
			default: {
				relatedEntryProvider = getRelatedEntriesProvider(localJreq, verbs);
				break;
			}
		}
		return relatedEntryProvider;
	}
	
	/**
	 * Used when no verbs are configured; passes 1 to getAllSignificantReferences and converts the
	 * result with the given request.
	 */
	public static final Function<Entry, EntryIterator> getSignificantRelatedEntriesProvider(final CJournalRequest localJreq) {
		return (entry) -> entry.getReferences().getAllSignificantReferences(1).toEntryIterator(localJreq);
	}
	
	public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq,
			final String verb) {
		return (entry) -> getReferencedEntries(localJreq, verb, entry);
	}
	
	/**
	 * The concatenated iterators follow the iteration order of the verb set, so output order
	 * depends on the Set implementation.
	 */
	public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq,
			final Set<String> verbs) {
		return (entry) -> ConcatenatedEntryIterator.getSimplifiedEntryIterator(
			getEntryIteratorsFromIncomingReferences(localJreq, verbs, entry));
	}
	
	/**
	 * Builds the per-verb iterators eagerly into a list; an empty set gives an empty list.
	 */
	public static final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferences(
			final CJournalRequest localJreq,
			final Set<String> verbs,
			final Entry entry) {
		final List<EntryIterator> iters = new ArrayList<EntryIterator>();
		for (final String verb : verbs) {
			iters.add(getReferencedEntries(localJreq, verb, entry));
		}
		return iters;
	}
	
	public static final EntryIterator getReferencedEntries(final CJournalRequest localJreq,
			final String verb,
			final Entry entry) {
		return entry.getReferences().getReferences(verb, 1).toEntryIterator(localJreq);
	}
	
	/**
	 * A configured "verbs" property wins over tag attributes, even when the attribute is also set.
	 */
	public static final Set<String> getVerbsDefault(final Tag tag, final Scope scope) {
		if (tag.getConfiguration().hasProperty(ATTR_VERBS))
			return SimpleProperties.loadSet(tag.getConfiguration(), ATTR_VERBS);
		else
			return SimpleProperties.loadSet(tag.getAttributesAsGetProperty(scope), ATTR_VERBS);
	}

	@Override
	protected final EntryIterator getRelatedEntryIterator(final Scope scope, final Entry currentEntry,
			final CJournalRequest localJreq) {
		final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);
		// With no thread, only the current entry's references are returned, without concatenation.
		if (thread.isEmpty())
			return getRelatedEntryIteratorProvider(scope, localJreq).apply(currentEntry);
		else
			return ConcatenatedEntryIterator.getSimplifiedEntryIterator(getEntryIteratorsFromIncomingReferencesToThread(scope,
				currentEntry, localJreq, thread));
	}
	
	private final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferencesToThread(
			final Scope scope,
			final Entry currentEntry,
			final CJournalRequest localJreq,
			final CommentThread thread) {
		final List<EntryIterator> iters = new ArrayList<EntryIterator>();
		// The provider is built once per call, so the verbs are loaded once and shared by the
		// entry and all its comments.
		final Function<Entry, EntryIterator> entry2related = getRelatedEntryIteratorProvider(scope, localJreq);
		// The current entry's iterator is added before the comments', so its related entries come
		// first.
		iters.add(entry2related.apply(currentEntry));
		for (final EntryIterator comments = thread.getComments(); comments.hasNext();)
			iters.add(entry2related.apply(comments.next()));
		return iters;
	}

	private final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(final Scope scope, final CJournalRequest localJreq) {
		return getRelatedEntryIteratorProvider(scope, localJreq, getVerbs(scope));
	}

	private final Set<String> getVerbs(final Scope scope) {	
		return getVerbsDefault(this, scope);
	}
}
