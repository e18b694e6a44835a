/*
 * Loops over the comment entries of the current CommentThread, making each one the current entry
 * in a child scope before the children are evaluated. The iterator covers all comments when
 * "current.CommentThread.EntryMode" is true, otherwise the comments on the item from
 * "current.CommentThread.ItemID", and it is empty when neither applies. The inherited skip, max
 * and none handling works the same way as in other loops.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loops through each Comment Entry on the current Comment Thread.
 */
public class CommentThreadComments extends LoopTag {

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		int loopCounter = 0;
		// Entries are set on a child scope so that changing the current entry does not leak into
		// the caller's scope.
		Scope s = scope.create(this);
		EntryIterator iter = getEntryIterator(scope);
		if (iter != null) {
			String setVarName = getAttributeValue("set", scope);
			if (setVarName != null) {
				// The iterator is stored before skip is applied, so the global variable shares the
				// same iterator that this loop then advances.
				scope.setGlobalVariable(setVarName, iter);
			}
			applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);
			while (iter.hasNext()) {
				Entry e = iter.next();
				s.setCurrentEntry(e);

				// loopCounter is incremented even for the entry that ends the loop, and its final
				// value decides whether evalNones prints anything.
				if (shouldContinueLoop(loopCounter++, iter, s, max)) {
					evalChildren(s, out);
				} else {
					break;
				}
			}
		}
		evalNones(loopCounter, s, out);
	}

	/**
	 * Based upon the Comment Thread data in <code>scope</code>, get an
	 * appropriate iterator to iterate over comments on this comment thread.
	 */
	private final EntryIterator getEntryIterator(Scope scope) {
		CommentThread thread = scope.getCurrent(CommentThread.class);
		if (thread == null) {
			logMissingObjectWarning(scope, CommentThread.class);
			// An empty iterator is returned instead of null, so the caller's loop and evalNones
			// still run normally.
			return EntryIterator.EMPTY_ENTRY_ITERATOR;
		}

		if (SimpleProperties.loadBoolean(scope, "current.CommentThread.EntryMode",
				false)) {
			return thread.getComments();
		} else {
			int itemId = SimpleProperties.loadInt(scope,
					"current.CommentThread.ItemID", -1);
			// -1 is the fallback meaning that no item id was set in the scope.
			if (itemId != -1) {
				return thread.getComments(itemId);
			} else {
				return EntryIterator.EMPTY_ENTRY_ITERATOR;
			}
		}
	}

}
