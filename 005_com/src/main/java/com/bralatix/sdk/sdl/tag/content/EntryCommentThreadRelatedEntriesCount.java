/*
 * Counts the references that an iterator built from the same verb rules would cover, and prints
 * the total as text. An empty verb set counts all significant references; otherwise the per-verb
 * counts are summed. If the current entry has a non-empty comment thread, each comment's count is
 * added to the entry's own count. A missing entry logs a warning and prints nothing.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

@Beta
public class EntryCommentThreadRelatedEntriesCount extends Tag {
	/**
	 * Sums sizes per verb, so a reference found under two verbs counts twice; for example, sizes 2
	 * and 3 give 5.
	 */
	public static final int getReferencesCount(final Entry entry, final Set<String> verbs) {
		if (verbs.isEmpty())
			return entry.getReferences().getAllSignificantReferences(1).size();
		else {
			int count = 0;
			for (final String verb : verbs) {
				count += entry.getReferences().getReferences(verb, 1).size();
			}
			return count;
		}
	}

	@Override
	public final void eval(final Scope scope, final PrintWriter out) throws IOException {
		final Entry currentEntry = scope.getCurrentEntry();
		if (currentEntry == null) {
			logMissingObjectWarning(scope, Entry.class);
			return;
		}
		final CommentThread thread = CommentThreadTag.getCommentThread(this, scope, currentEntry);
		final int count;
		if (thread.isEmpty()) {
			count = getReferencesCount(currentEntry, getVerbs(scope));
		} else {
			count = getCount(scope, currentEntry, thread);
		}
		out.print(NativeTypeConversion.intToString(count));
	}
	
	/**
	 * Verbs are loaded once and reused for the entry and every comment in the thread.
	 */
	private final int getCount(final Scope scope, final Entry currentEntry, final CommentThread thread) {
		final Set<String> verbs = getVerbs(scope);
		int count = getReferencesCount(currentEntry, verbs);
		for (final EntryIterator comments = thread.getComments(); comments.hasNext();) {
			count += getReferencesCount(comments.next(), verbs);
		}
		return count;
	}

	/**
	 * Defaults to the shared lookup in EntryCommentThreadRelatedEntries, so both tags read verbs
	 * the same way unless a subclass overrides this.
	 */
	protected Set<String> getVerbs(final Scope scope) {
		return EntryCommentThreadRelatedEntries.getVerbsDefault(this, scope);
	}
}
