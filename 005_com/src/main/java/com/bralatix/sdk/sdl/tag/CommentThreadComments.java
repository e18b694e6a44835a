/*
 * Loops over the comments of the thread that CommentThreadTag stored in scope, using the mode it
 * recorded. Entry mode iterates every comment in the thread, while item mode iterates only those
 * for the stored item id. Each comment becomes the loop's current entry and is added to the set
 * list before the children run.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CommentThread;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

	/**
	 * Iterates the comments on the current commented thread or item.
	 */
	public class CommentThreadComments extends LoopTag {
	public CommentThreadComments(Configuration config) {
		super(config);
	}


		@Override
		public void eval(Scope scope, PrintWriter out) throws IOException {
		    int loopcounter = 0;
			Scope s = scope.create(this);
			EntryIterator iter = null;
			boolean entryMode = SimpleProperties.loadBoolean(scope, CommentThreadTag.VAR_CURRENT_COMMENT_THREAD_ENTRY_MODE, false);
			CommentThread thread = (CommentThread) scope.getVariable(CommentThreadTag.VAR_CURRENT_COMMENT_THREAD);
			if (entryMode) {
				if (thread != null) {
					iter = thread.getComments();
				}
			} else {
				if (thread != null) {
					// If no item id was stored, iter stays null, so no children run and evalNones
					// is still called with a count of 0.
					int itemID = SimpleProperties.loadInt(scope, CommentThreadTag.VAR_CURRENT_COMMENT_THREAD_ITEM_ID, -1);
					if (itemID != -1) {
						iter = thread.getComments(itemID);
					}
				}
			}
			if (null != iter) {
				applySkipAttribute(scope, iter);
			        int max = getMaxAttribute(scope);
				while (iter.hasNext()) {
					Entry e = iter.next();
					s.setCurrentEntry(e);
	                if (!shouldContinueLoop(loopcounter++, iter, s, max))
	                    break;
					Entries.addToSetList(this, s, e);
					evalChildren(s, out);
				}
			}
	           evalNones(loopcounter, s, out);
		}
	}
