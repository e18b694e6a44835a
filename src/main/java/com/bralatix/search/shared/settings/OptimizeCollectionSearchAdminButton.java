/*
 * Adds a "time since last optimized" line to the optimize admin button: for the optimize operation
 * it joins the localized label, a space and the engine's last-optimized display text, and for any
 * other operation type it returns null.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * <p>Search engine admin button.  Used to trigger the collection optimization
 * operation.</p>
 */
public final class OptimizeCollectionSearchAdminButton
		extends SearchAdminButton
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public OptimizeCollectionSearchAdminButton(Configuration config)
	{
		super(config);
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	@Override
	protected final String getExtraDescriptionHtml(Scope scope, Operation op)
	{
		if (op.getOperationType() == SearchEngine.StandardOperationType.OPTIMIZE)
		{
			return i18n.core("extsearch_admin_optimize_time_since_last_label")
						+ " " + op.getSearchEngine().getLastOptimizedDisplay();
		}
		return null;
	}
}
