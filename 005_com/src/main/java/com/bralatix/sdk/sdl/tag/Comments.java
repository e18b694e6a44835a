package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag looks for comments on the current Item and iterates over them
 *
 */

public class Comments extends LoopTag {
	public Comments(Configuration config) {
		super(config);
	}


	// attributes
	protected static final String VOLUME = "volume";

	/** a convenience routine for specifying the comment volume */
	protected static final JournalRequest specifyCommentVolume(Scope scope, String volume) {
		// the volume attribute picks the volume explicitly; if there's none,
		// then we decide which type to fetch.

		// gets the current request from the scope
		JournalRequest jreq = scope.getCurrentJournalRequest().copy();

		// An unrecognised volume value leaves the copied request's volume unchanged.
		if (volume != null) {
			if (volume.equals("brief")) {
				jreq.setVolume('y');
			}
			else if (volume.equals("full")) {
				jreq.setVolume('n');
			}
			else if (volume.equals("comments")) {
				jreq.setVolume('c');
			}
		}
		else {
			// no volume given: default to comments unless the request
			// already asks for full or comments volume
			if (jreq.getVolume() != 'n' && jreq.getVolume() != 'c') {
				// Only a request already asking for 'n' or 'c' keeps its volume; 'y' or any other
				// volume becomes 'c'.
				jreq.setVolume('c');
			}
		}
		// and now we replace the one in the scope with the copy
		scope.setCurrentJournalRequest(jreq);

		// The copy is also installed in the scope passed in, so callers see the adjusted volume
		// without touching the parent request.
		return jreq;
	}

	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// Counts every entry taken from the iterator, including the one that ends the loop, and is
		// handed to evalNones so the none branch can tell whether anything ran.
		int loopcounter = 0; // how many times we loop
		Item item = scope.getCurrentItem();

		// Create a new scope for the children (and since we add
		// the item to the scope, it acts like an inner repeat
		// region)
		Scope s = scope.create(this);

		// if the current item has comments
		if (item != null && item.hasComments()) {

			// The child scope is passed, so the volume change stays inside this tag; the attribute
			// is still read from the outer scope.
			JournalRequest jreq = specifyCommentVolume(s, getAttributeValue(VOLUME, scope));
			
			// now we're loading the comments
			EntryIterator iter = item.getComments(jreq);

			// Skip is applied before max is read, so max limits the entries after the skipped
			// ones.
			applySkipAttribute(scope, iter);
			
			int max = getMaxAttribute(scope);

			// for each comment, we set the current entry to it,
			// then process the children (which presumably will
			// use dynamic attributes to do some work)
			while (iter.hasNext()) {
				// get the next entry
				s.setCurrentEntry(iter.nextEntry());
                // The current entry is set before the check so shouldContinueLoop can inspect it;
                // a false result stops the loop without evaluating that entry.
                if(shouldContinueLoop(loopcounter++, iter, s, max)) {
                	evalChildren(s, out);
                } else {
                	break;
                }
			}

		}
		
		// Runs even when there is no item or it has no comments, with loopcounter still zero.
		evalNones(loopcounter, s, out);
	}
}
