/*
 * Prints one URL from the current generator's multipleEntries, covering the current entry and the
 * entries reached through the References iterator. Without an iterator, "#" is printed instead.
 * The current entry's ID goes first unless the iterator's main type is 4 or 2. Iterator references
 * equal to that ID are skipped.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Similar to UrlReferences, but instead of setting variables, makes one URL string
 */
public class UrlUrlgenReferences extends References
{
    public UrlUrlgenReferences(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        ReferenceIterator iter = getReferenceIterator(scope);
        if (iter == null)
        {
            out.print("#");
            return; // nothing to loop over
        }

        ArrayList<TractionId> ids = new ArrayList<TractionId>();
        TractionId id = null;
        ReferenceType main = iter.getMainType();
        Entry msg = scope.getCurrentEntry();
        if (msg != null)
        {
            // For main types 4 and 2 the ID is still recorded. The loop below therefore skips the
            // current entry as well, and it is left out of the URL entirely.
            id = msg.getTractionId();
            // the current entry is not listed first for main reference types 4 and 2
            if (main == null ||
                    (main.getType() != 4 &&
                    main.getType() != 2))
                ids.add(id);
        }

        // Reset before walking so the list covers every reference from the first one.
        iter.reset();
        while (iter.hasNext())
        {
            TractionId cur = iter.nextReference().getTractionId();
            // Only the current entry's ID is filtered here, and other repeated IDs are added each
            // time the iterator yields them. With no current entry, id is null and every reference
            // is added.
            if (!cur.equals(id))  // avoid duplicates
                ids.add(cur);
        }

        out.print(scope.getCurrentUrlGenerator().multipleEntries(ids.toArray(new
            TractionId[ids.size()])));
    }
}
