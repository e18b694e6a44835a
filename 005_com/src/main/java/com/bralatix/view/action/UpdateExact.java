/*
 * An edit tool for the exact version of an entry. It reuses Update's display and handler and only
 * changes which entry they start from.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class UpdateExact extends Update
{
	protected class UpdateExactDisplay extends Update.UpdateDisplay
	{
		protected UpdateExactDisplay()
		{
			super();
		}
		
	    /**
	     * Keeps the inherited candidate only when it is exact, and returns null for any other
	     * entry.
	     */
	    protected Entry getCandidateEntry()
		{
	        Entry entry = super.getCandidateEntry();
	        if (entry == null) {
	            return null;
	        }
	        if (entry.isExact())
	        {
	           return entry;
	        }
	        else
	        {
	           return null;
	        }
		}
	}
	
	protected class UpdateExactHandler extends Update.UpdateHandler
	{
		protected UpdateExactHandler()
		{
			super();
		}
		
	    /**
	     * The handler takes its entry from the inherited exact-target lookup, and Update's execute
	     * then runs unchanged.
	     */
	    protected Entry getCandidateEntry()
			throws AuthenticationException, DocumentLoadFailedException,
			MessageException
		{
			return getExactTargetEntry();
		}
    }
	
    public ViewActionDisplay createActionDisplay()
    {
        return new UpdateExactDisplay();
    }
    
    public ViewActionHandler createActionHandler()
    {
    	return new UpdateExactHandler();
    }
}
