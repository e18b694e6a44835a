/*
 * Loop tag that walks the page names of the current entry, setting each as the current PageName in
 * a child scope and evaluating the body for it, with skip and max attributes applied.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * A simple loop tag with PageName-specific context and current object.
 *
 */
public class EntryPageNames extends LoopTag {

	public EntryPageNames(Configuration configuration) {
		super(configuration);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		int loopCounter = 0;
		final Scope s = scope.create(this);

		final Entry entry = scope.getCurrentEntry();
		if (entry != null) {
			final PageNameIterator iter = getPageNames(scope, entry);
			applySkipAttribute(scope, iter);
			final int max = getMaxAttribute(scope);
			while (iter.hasNext()) {
				// The item is set before shouldContinueLoop runs, so that check sees the new
				// current page name.
				s.setCurrent(PageName.class, iter.next());
				if (!shouldContinueLoop(loopCounter++, iter, s, max)) {
					break;
				}
				evalChildren(s, out);
			}
		} else {
			logMissingObjectWarning(scope, Entry.class);
		}

		// Also called when no entry was found, in which case the count is 0.
		evalNones(loopCounter, s, out);
	}

	/**
	 * Protected hook, so a subclass can loop over another source of page names while keeping this
	 * loop logic.
	 */
	protected PageNameIterator getPageNames(Scope scope, Entry entry) {
		return entry.getPageNames();
	}
}
