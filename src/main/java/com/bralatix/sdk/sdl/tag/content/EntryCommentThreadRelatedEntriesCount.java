/*
 * Prints one summed integer: how many incoming references point at the current entry and, when it
 * has a non-empty comment thread, at each comment in it. Verbs come from the same lookup as
 * EntryCommentThreadRelatedEntries, and the counting mirrors that tag's iteration. No verbs counts
 * all significant references; otherwise the per-verb counts are added, so a reference under two
 * verbs counts twice.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

@Beta
public class EntryCommentThreadRelatedEntriesCount extends Tag
{
	// Reference direction 1 selects incoming references.
	public static final int getReferencesCount(final Entry entry, final Set<String> verbs)
	{
		if(verbs.isEmpty())
		{
			return entry.getReferences().getAllSignificantReferences(Reference.DIRECTION_INCOMING).size();
		}

		int count = 0;

		for(String verb : verbs)
		{
			count += entry.getReferences().getReferences(verb, Reference.DIRECTION_INCOMING).size();
		}

		return count;
	}

	public EntryCommentThreadRelatedEntriesCount(Configuration configuration)
	{
		super(configuration);
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException
	{
		final Entry currentEntry = scope.getCurrentEntry();
		// Without a current entry nothing is printed; only a warning is logged.
		if(currentEntry == null)
		{
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);

		// An empty thread counts only the current entry; otherwise the entry and every comment in
		// the thread are summed.
		final int count = thread.isEmpty() ? getReferencesCount(currentEntry, getVerbs(scope)) : getCount(scope, currentEntry, thread);

		out.print(NativeTypeConversion.intToString(count));
	}

	private final int getCount(final Scope scope, final Entry currentEntry, final CommentThread thread)
	{
		// Verbs are resolved once and reused for the current entry and every comment.
		final Set<String> verbs = getVerbs(scope);

		int count = getReferencesCount(currentEntry, verbs);

		EntryIterator comments = thread.getComments();
		while(comments.hasNext())
		{
			count += getReferencesCount(comments.next(), verbs);
		}

		return count;
	}

	/**
	 * Protected and not final, so a subclass may supply a different verb set for both the
	 * empty-thread and the thread count.
	 */
	protected Set<String> getVerbs(final Scope scope)
	{
		return EntryCommentThreadRelatedEntries.getVerbsDefault(this, scope);
	}
}
