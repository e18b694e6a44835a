/*
 * Restricts the edit action to exact entries. Its display accepts a candidate entry only when it
 * is exact, and its handler takes the exact target entry instead of the usual candidate. All other
 * edit behaviour, including labels, URLs, GWT properties and applicability, is inherited from
 * Update.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class UpdateExact extends Update
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public UpdateExact(Configuration config)
	{
		super(config);
	}

	// +--------------------+
	// | Display class      |
	// +--------------------+

	protected class UpdateExactDisplay extends UpdateDisplay
	{
		protected UpdateExactDisplay(Context context)
		{
			super(context);
		}

		// +--------------------------+
		// | Implementation           |
		// +--------------------------+

		@Override
		protected Entry getCandidateEntry()
		{
			// Uses the parent's candidate and turns a non-exact entry into null, so the display
			// treats it as having no entry.
			Entry entry = super.getCandidateEntry();
			if (entry == null)
				return null;
			if (entry.isExact())
				return entry;
			else return null;
		}
	}

	// +--------------------+
	// | Handler class      |
	// +--------------------+

	protected class UpdateExactHandler extends UpdateHandler
	{
		public UpdateExactHandler(Context context)
		{
			super(context);
		}

		/**
		 * The handler does not filter the ordinary candidate; it asks directly for the exact
		 * target entry.
		 */
		@Override
		protected Entry getCandidateEntry() throws AuthenticationException, DocumentLoadFailedException
		{ return getExactTargetEntry(); }
	}

	// +-------------------------------+
	// | Factory methods               |
	// +-------------------------------+

	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{ return new UpdateExactDisplay(context); }

	@Override
	public ViewActionHandler createActionHandler(Context context)
	{ return new UpdateExactHandler(context); }
}
