package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.iter.PageNameIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Iterates over the PageNames of the current Entry.  The current
 * PageName is stored in <code>current.PageName</code> variable.
 *
 * See also {@link EntryPageNameOperations} for the
 * PageNameOperations of the Entry.
 *
 * @see PageName
 * @see Entry
 */
public class EntryPageNames extends LoopTag
{
	/**
	 * Same loop shape as EntryPageNameOperations. Each PageName is set in current.PageName before
	 * the continue check, and evalNones always runs, even without an Entry.
	 */
	@Override
	public void eval(final Scope scope, final PrintWriter out)
			throws IOException
	{
		int loopcounter = 0;
		Scope s = scope.create(this);

        Entry entry = scope.getCurrentEntry();
        if (entry != null)
        {
            PageNameIterator iter = getPageNames(scope, entry);
            applySkipAttribute(scope, iter);
            
            int max = getMaxAttribute(scope);
            while (iter.hasNext())
            {
            	PageName pageName = iter.nextPageName();
            	s.setVariable("current.PageName", pageName);

            	if (!shouldContinueLoop(loopcounter++, iter, s, max))
                {
                    break;
                }
                evalChildren(s, out);
            }
        }
        else
        {
			logMissingObjectWarning(scope, Entry.class);
        }

        evalNones(loopcounter, s, out);
	}
	
    /**
     * @param scope The current scope (not used, but provided for
     *         convenience)
     * @param entry The Entry.
     * @return An PageNameIterator across the PageNames for the
     *         target entry.
     */
    protected PageNameIterator getPageNames(
            @SuppressWarnings("unused") final Scope scope,
            final Entry entry)
    {
        return entry.getPageNames();
    }
}
