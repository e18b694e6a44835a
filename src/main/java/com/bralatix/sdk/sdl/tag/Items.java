/*
 * Renders its children once for each item of the current entry, with each item set in a child
 * scope. The skip and max attributes limit the loop, and the final count goes to the none
 * handling.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ItemIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * sdl:items tag.
 */
public class Items extends LoopTag {
	public Items(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		int loopcounter = 0;

		Scope s = scope.create(this);

		// With no current entry the loop never runs and loopcounter stays 0, so evalNones sees an
		// empty loop.
		Entry curentry = scope.getCurrentEntry();
		if (curentry != null) {
			ItemIterator iter = getItems(scope, curentry);
			applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);

			while(iter.hasNext()) {
				s.setCurrentItem(iter.nextItem());

				// The counter is incremented before the check, so a check that ends the loop still
				// counts its item although that item's children are not rendered.
				if (!shouldContinueLoop(loopcounter++, iter, s, max)) {
					break;
				}

				evalChildren(s, out);
			}
		}

		evalNones(loopcounter, s, out);
	}
	
	/**
	 * Subclasses can override this to supply a different item source.
	 */
	protected ItemIterator getItems(Scope scope, Entry curentry) {
		return curentry.getItems();
	}
}
