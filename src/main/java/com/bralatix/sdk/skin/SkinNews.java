/*
 * Adds two news-view flags to the modern skin, both loaded once at construction, and maps a colour
 * name to a stylesheet file name.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

@Deprecated
public class SkinNews extends SkinModern
{
	private final boolean show_labels_;
	private final boolean top_lead_story_;

	public SkinNews(Configuration config, Context context, Skin.Options options, GetProperty store)
	{
		super(config, context, options, store);

		// showitemlabels wins when present; otherwise showlabels is used, and true if neither is
		// set.
		show_labels_ = SimpleProperties.loadBoolean(store, "showitemlabels", SimpleProperties.loadBoolean(store, "showlabels", true));
		
		top_lead_story_ = SimpleProperties.loadBoolean(store, "topleadstory", true);
	}

	public boolean getShowLabels()
	{
		return show_labels_;
	}
	
	public boolean getTopLeadStory()
	{
		return top_lead_story_;
	}

	/**
	 * Uses the seventh character as a suffix, e.g. "colors3x" gives "colorsrow3.css"; names of six
	 * or fewer characters get "colorsrow.css".
	 */
	protected String colorsspan(String name)
	{
		if (name.length() > 6)
		{
			return "colorsrow" + name.charAt(6) + ".css";
		}
		else
		{
			return "colorsrow.css";
		}
	}
}
