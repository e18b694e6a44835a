package com.bralatix.view.action;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.view.ViewActionDisplay;

class CrossReferencesDisplay extends ViewActionDisplay
{
	/**
	 * Cross references are per-entry.  If the user has an entry focus,
	 * the tool should be enabled.
	 */
	@Override
	public int showToolMode()
	{
		// No security check is made here; a main entry alone enables the tool.
		final Entry mainEntry = context.getTractionView().getMainEntry();

		// -1 enables the tool and 0 hides it, the same values the other actions here use.
		return (mainEntry != null) ? -1 : 0;
	}

	/**
	 * Only shown as a tool.
	 */
	@Override
	public boolean showForItems()
	{
		return false;
	}

	/**
	 * Only shown as a tool.
	 */
	@Override
	public boolean showForEntries()
	{
		return false;
	}

	/**
	 * Only shown as a tool.
	 */
	@Override
	public boolean showForView()
	{
		return false;
	}

}
