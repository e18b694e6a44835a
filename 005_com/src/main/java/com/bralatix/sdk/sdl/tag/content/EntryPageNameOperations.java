package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.PageNameOperationIterator;
import com.bralatix.sdk.query.tag.PageNameOperations;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterates over the PageNameOperations of the current Entry.  Each
 * PageNameOperation is made current via
 * {@link PageNameOperations#setCurrentPageNameOperation}.
 *
 * @see PageNameOperationIterator
 * @see PageNameOperations
 * @see Entry
 */
public class EntryPageNameOperations extends LoopTag
{
    public EntryPageNameOperations()
    {
    }

    /**
     * The skip attribute is applied to the iterator before looping. loopcounter still counts the
     * item on which shouldContinueLoop stops the loop, and evalNones then receives that count.
     */
    @Override
    public final void eval(final Scope scope, final PrintWriter out)
            throws IOException
    {
        int loopcounter = 0;
        Scope s = scope.create(this);

        Entry entry = scope.getCurrentEntry();
        if (entry != null)
        {
            PageNameOperationIterator iter = getPageNameOperations(scope, entry);
            applySkipAttribute(scope, iter);
            
            int max = getMaxAttribute(scope);
            while (iter.hasNext())
            {
            	// The operation is made current before shouldContinueLoop, so the loop check sees
            	// the new item even on the pass that breaks.
            	PageNameOperations.setCurrentPageNameOperation(s,
                    iter.nextPageNameOperation());
            	
                if (!shouldContinueLoop(loopcounter++, iter, s, max))
                {
                    break;
                }
                evalChildren(s, out);
            }
        }
        else
        {
            // A missing Entry still reaches evalNones with a count of zero.
            logMissingObjectWarning(scope, Entry.class);
        }

        evalNones(loopcounter, s, out);
    }
    
    /**
     * @param scope The current scope (not used, but provided for
     *         convenience)
     * @param entry The Entry.
     * @return An PageNameOperationIterator across the PageNameOperations for the
     *         target entry.
     */
    protected PageNameOperationIterator getPageNameOperations(
            @SuppressWarnings("unused") final Scope scope,
            final Entry entry)
    {
        return entry.getReferences().getPageNameOperations();
    }
}
