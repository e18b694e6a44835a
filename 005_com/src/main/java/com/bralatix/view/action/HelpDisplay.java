/*
 * Describes a help action offered only at view level, never for items or entries, labelled "Help"
 * both in the view and as a tool, and opening a window whose address comes from the context's URL
 * generator.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.view.ViewActionDisplay;

class HelpDisplay extends ViewActionDisplay
{

	@Override
	public int showToolMode()
	{
		return -1;
	}

	@Override
	public boolean showForItems()
	{
		return false;
	}
	
	@Override
	public boolean showForEntries()
	{
		return false;
	}
	
	@Override
	public boolean showForView()
	{
		return true;
	}	
	
	@Override
	public String getItemDisplayName()
	{
		return null;
	}
	
	@Override
	public String getEntryDisplayName()
	{
		return null;
	}
	
	@Override
	public String getViewDisplayName()
	{
		return "Help";
	}

	
	@Override
	public String getToolDisplayName() {
		return "Help";
	}

	@Override
	public String getWindowUrl()
	{
		// The help address is built from the current context on every call rather than stored.
		return context.getUrl().getUrlGenerator().help( context );
	}
	
	@Override
	public String getWindowName()
	{
		return null;
	}
}
