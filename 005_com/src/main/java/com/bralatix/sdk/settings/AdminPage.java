/*
 * Abstract base for setting pages. Subclasses supply the master setting type, a location name, and
 * URLs for the page itself, for one of its collections, or for one of its admin objects. Two
 * helpers support them: one builds a URL generator from a copy of the current URL with every
 * parameter ending in "_tab" removed, and the other reads per-view window properties from the user
 * agent.
 */
package com.bralatix.sdk.settings;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Iterator;

public abstract class AdminPage extends AdminObject
{
	public AdminPage()
	{
		super();
	}

	public abstract SettingType getMasterSettingType();

	public abstract String getLocationDisplayName();

	public abstract String getUrl(Context context, TractionUrlGenerator urlgen, String targetName);

	public abstract String getUrlForAdminObjectCollection(Context context, TractionUrlGenerator urlgen, String targetName, String targetView, AdminObjectCollection adminObjectCollection);

	public abstract String getUrlForAdminObject(Context context, TractionUrlGenerator urlgen, String targetName, String targetView, AdminObject adminObject);

	/**
	 * Get a TractionUrlGenerator for a copy of the current URL with the window layout
	 * parameters (those whose names end in "_tab") removed.
	 */
	protected final TractionUrlGenerator getCleanUrlGenerator(Context context, TractionUrlGenerator urlgen)
    {
	    // Strip the tab parameters that shouldn't be re-added for the next view
        TractionUrl url = urlgen.getUrl(context).copy();
        // Walks every parameter name; for example "main_tab" is removed while "view" or "target"
        // stay.
        Iterator<String> names = url.getParameterNames();
        while(names.hasNext())
        {
            String name = names.next();
            if (name.endsWith("_tab"))
            {
                url.removeParameter(name); 
            }
        }
        return url.getUrlGenerator();
    }

	/**
	 * The property key nests windowKey under "window" and that under viewKey; a missing value
	 * gives null here and 0 from the int variant below.
	 */
	protected final String getUserAgentViewWindowProperty(Context context, String viewKey, String windowKey)
	{
		return SimpleProperties.loadString(context.getUserAgent(), SimplePropertyNameMapper.ns(viewKey, SimplePropertyNameMapper.ns("window", windowKey)), null);
	}

	protected final int getUserAgentViewWindowPropertyInt(Context context, String viewKey, String windowKey)
	{
		return SimpleProperties.loadInt(context.getUserAgent(), SimplePropertyNameMapper.ns(viewKey, SimplePropertyNameMapper.ns("window", windowKey)), 0);
	}
}
