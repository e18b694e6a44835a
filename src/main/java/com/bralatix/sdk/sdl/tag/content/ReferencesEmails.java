/*
 * Loops over the references to entries that the scoped entry was emailed to, evaluating the
 * children once per reference with it set as the current reference.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Applies a Tag to all References for entries emailed from the scoped entry.
 * Depends on a scoped {@link Entry}.
 * 
 */
public class ReferencesEmails extends LoopTag {
    
    public ReferencesEmails(Configuration config) {
        super(config); 
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException {
        int loopcounter = 0;
        
        Scope s = scope.create(this);
        Entry msg = scope.getCurrentEntry();

        if (msg != null) {
            ReferenceIterator iter = msg.getReferences()
                    .getEntriesEmailed();
            // Skipped references are consumed before the loop, so they don't count toward max or
            // the none check.
            applySkipAttribute(scope, iter);
            int max = getMaxAttribute(scope);

            while (iter.hasNext()) {
                // The reference is set before shouldContinueLoop is checked, so it is already in
                // scope when the loop stops.
                s.setCurrentReference(iter.next());

                if (shouldContinueLoop(loopcounter++, iter, s, max)) {
                    evalChildren(s, out);
                } else {
                    break;
                }
            }
        }

        // Gets the number of passes started, so "none" content can run when no references were
        // found.
        evalNones(loopcounter, s, out);
    }
}
