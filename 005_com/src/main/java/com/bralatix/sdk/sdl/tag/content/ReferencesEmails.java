package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/** 
 * Iterates over the references to entries emailed from the current entry, putting each into the scope
 * as the current reference
 */
public class ReferencesEmails extends LoopTag {
	public ReferencesEmails() {
		super();
	}

	@Override
	public void eval(Scope scope, PrintWriter out)
			throws IOException 
	{
		int loopcounter = 0;
		Scope s = scope.create(this);

		Entry msg = scope.getCurrentEntry();
		if (msg != null) {
			ReferenceIterator iter = msg.getReferences().getEntriesEmailed();
			// Skip is applied to the iterator itself, so skipped references never enter the scope
			// or the count.
			applySkipAttribute(scope, iter);
			int max = getMaxAttribute(scope);
			
			while (iter.hasNext()) {
				// The reference is placed in scope before the loop check, so the check can see it.
				s.setCurrentReference(iter.nextReference());
				if (!shouldContinueLoop(loopcounter++, iter, s, max))
					break;
					
				this.evalChildren(s, out);
			}
		} 
		
		this.evalNones(loopcounter, s, out);
	}

}
