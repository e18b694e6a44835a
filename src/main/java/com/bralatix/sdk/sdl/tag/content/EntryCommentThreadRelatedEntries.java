/*
 * Builds, for a tag, one iterator over the entries that reference the current entry and, when that
 * entry has a non-empty comment thread, each comment in that thread. A verb set read from the
 * tag's configuration or attributes decides which incoming references count. The per-verb and
 * per-entry iterators are joined into one through ConcatenatedEntryIterator. The static helpers
 * are public so the count tag can share the same verb lookup and agree on what is counted.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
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
public final class EntryCommentThreadRelatedEntries extends SimpleCustomEntryRelatedEntries
{
	/**
	 * Name read both as a configuration property and as a tag attribute; its value is loaded as a
	 * set of verb strings.
	 */
	public static final String ATTR_VERBS = "verbs";

	/**
	 * The provider is chosen once, so the same function can be applied to the current entry and
	 * then to every comment without re-reading the verbs.
	 */
	public static final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(Scope scope, CJournalRequest localJreq, Set<String> verbs)
	{
		final Function<Entry, EntryIterator> func;

		// No verbs means all significant incoming references; one verb avoids the overhead of
		// concatenation.
		switch(verbs.size())
		{
			case 0:
				func = getSignificantRelatedEntriesProvider(localJreq);
				break;
			case 1:
				final String verb = verbs.iterator().next();

				func = getRelatedEntriesProvider(localJreq, verb);
				break;
			default:
				func = getRelatedEntriesProvider(localJreq, verbs);
				break;
		}

		return func;
	}

	// Reference.DIRECTION_INCOMING selects incoming references.
	public static final Function<Entry, EntryIterator> getSignificantRelatedEntriesProvider(final CJournalRequest localJreq)
	{
		return (entry) -> entry.getReferences().getAllSignificantReferences(Reference.DIRECTION_INCOMING).toEntryIterator(localJreq);
	}

	public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq, final String verb)
	{
		return (entry) -> getReferencedEntries(localJreq, verb, entry);
	}

	public static final Function<Entry, EntryIterator> getRelatedEntriesProvider(final CJournalRequest localJreq, final Set<String> verbs)
	{
		// For verbs {a, b}, the result yields a's referrers and then b's, in the order the set
		// iterates.
		return (entry) -> ConcatenatedEntryIterator.getSimplifiedEntryIterator(getEntryIteratorsFromIncomingReferences(localJreq, verbs, entry));
	}

	public static final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferences(final CJournalRequest localJreq, final Set<String> verbs, final Entry entry)
	{
		List<EntryIterator> iters = new ArrayList<>();

		// One iterator per verb; an entry referenced under two verbs can appear twice in the
		// result.
		for(String verb : verbs)
		{
			iters.add(getReferencedEntries(localJreq, verb, entry));
		}

		return iters;
	}

	/**
	 * Referrers under a single verb, reached through incoming references; both the one-verb and
	 * the many-verb providers build on this.
	 */
	public static final EntryIterator getReferencedEntries(final CJournalRequest localJreq, final String verb, final Entry entry)
	{
		return entry.getReferences().getReferences(verb, Reference.DIRECTION_INCOMING).toEntryIterator(localJreq);
	}

	/**
	 * Public and static so the count tag resolves verbs with the same precedence as this tag.
	 */
	public static final Set<String> getVerbsDefault(final Tag tag, final Scope scope)
	{
		// A verbs property in the tag configuration wins over any verbs attribute on the tag.
		if(tag.getConfiguration().hasProperty(ATTR_VERBS))
		{
			return SimpleProperties.loadSet(tag.getConfiguration(), ATTR_VERBS);
		}

		return SimpleProperties.loadSet(tag.getAttributesAsGetProperty(scope), ATTR_VERBS);
	}

	public EntryCommentThreadRelatedEntries(final Configuration configuration)
	{
		super(configuration);
	}

	@Override
	protected final EntryIterator getRelatedEntryIterator(final Scope scope, final Entry currentEntry, final CJournalRequest localJreq)
	{
		// The thread is looked up again on each call; nothing is cached on the instance.
		final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);
		// With an empty thread only the current entry's own incoming references are used.
		if(thread.isEmpty()) { return getRelatedEntryIteratorProvider(scope, localJreq).apply(currentEntry); }

		// Example: an entry with two comments gives three iterators (the entry plus one per
		// comment), joined into one.
		return ConcatenatedEntryIterator.getSimplifiedEntryIterator(getEntryIteratorsFromIncomingReferencesToThread(scope, currentEntry, localJreq, thread));
	}

	private final Iterable<EntryIterator> getEntryIteratorsFromIncomingReferencesToThread(final Scope scope, final Entry currentEntry, final CJournalRequest localJreq, final CommentThread thread)
	{
		List<EntryIterator> iters = new ArrayList<>();

		// Verbs are resolved once here rather than once per comment, so every entry in the thread
		// is matched against the same set.
		final Function<Entry, EntryIterator> entry2related = getRelatedEntryIteratorProvider(scope, localJreq);

		// The current entry's related entries come first, then those of each comment in thread
		// order.
		iters.add(entry2related.apply(currentEntry));
		// The thread's comment iterator is drained fully, and each comment adds its own referrers
		// as a separate iterator.
		EntryIterator comments = thread.getComments();
		while(comments.hasNext())
		{
			iters.add(entry2related.apply(comments.next()));
		}

		return iters;
	}

	private final Function<Entry, EntryIterator> getRelatedEntryIteratorProvider(final Scope scope, final CJournalRequest localJreq)
	{
		return getRelatedEntryIteratorProvider(scope, localJreq, getVerbs(scope));
	}

	/**
	 * Passes this tag, so its own configuration and attributes are the sources searched for verbs.
	 */
	private final Set<String> getVerbs(final Scope scope)
	{
		return getVerbsDefault(this, scope);
	}

}
