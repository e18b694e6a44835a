/*
 * Loop tag over the page name operations in the current entry's references. It sets each one as
 * the current operation in a child scope before evaluating the body, with skip and max attributes
 * applied.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.query.tag.PageNameOperationsTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A simple loop tag with PageNameOperations-specific context and current object.
 *
 */
public class EntryPageNameOperations extends LoopTag {

	public EntryPageNameOperations(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		int loopCounter = 0;
		// The child scope is created before the entry check so evalNones has a scope even when
		// there is no entry.
		final Scope s = scope.create(this);

		final Entry entry = scope.getCurrentEntry();
		if (entry != null) {
			final PageNameOperationIterator iter = getPageNameOperations(scope, entry);
			applySkipAttribute(scope, iter);
			final int max = getMaxAttribute(scope);
			while (iter.hasNext()) {
				PageNameOperationsTag.setCurrentPageNameOperation(s, iter.next());
				// The counter is passed before it is incremented, so the first item is checked
				// with 0; when shouldContinueLoop stops the loop, the body is skipped for the item
				// just set.
				if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
					break;
				}
				evalChildren(s, out);
			}
		} else {
			logMissingObjectWarning(scope, Entry.class);
		}

		// Runs in both branches; loopCounter stays 0 when the entry is missing or the iterator is
		// empty.
		evalNones(loopCounter, s, out);
	}

	protected PageNameOperationIterator getPageNameOperations(Scope scope, Entry entry) {
		return entry.getReferences().getPageNameOperations();
	}

}
