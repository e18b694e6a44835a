/*
 * Reads skin settings from a property store. Two fixed values are loaded once in the constructor.
 * Per-page, per-section minimum and maximum counts are read from the store again on every getMin
 * or getMax call. The PAGE_ and MINMAX_ constants are the page and type pieces combined into those
 * keys.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

@Deprecated
public class SkinModern extends SkinStandard
{
	public static final String PAGE_FRONTPAGE = "fp";
	public static final String PAGE_NEWSPAGE = "np";
	public static final String PAGE_OTHER = "o";
	
	public static final String MINMAX_HEADLINES = "headlines";
	public static final String MINMAX_NEWS = "news";
	public static final String MINMAX_BULLETINS = "bulletins";
	public static final String MINMAX_RECENT = "recent";
	public static final String MINMAX_NOTICES = "notices";
	public static final String MINMAX_TODOS = "todos";
	public static final String MINMAX_DONES = "dones";
	
	private final int show_label_activity_;
	private final boolean chunkviews_;

	public SkinModern(Configuration config, Context context, Skin.Options options, GetProperty store)
	{
		super(config, context, options, store);
		
		// Defaults apply when the store lacks the key: 1 for showlabelactivity, true for
		// chunkviews.
		show_label_activity_ = SimpleProperties.loadInt(store, "showlabelactivity", 1);
		chunkviews_ = SimpleProperties.loadBoolean(store, "chunkviews", true);
	}
	
	public int getMin(String page, String type)
	{
		return SimpleProperties.loadInt(store, key(page, type, "min"), 0);
	}

	public int getMax(String page, String type)
	{
		return SimpleProperties.loadInt(store, key(page, type, "max"), -1);
	}

	/**
	 * Builds keys by plain concatenation, e.g. PAGE_FRONTPAGE with MINMAX_NEWS and "max" gives
	 * "fpnews_max". A missing min key reads as 0 and a missing max key as -1.
	 */
	private static final String key(String page, String type, String minmax)
	{
		return page + type + "_" + minmax;
	}

	public int showLabelActivity()
	{
		return show_label_activity_;
	}
	
	public boolean getChunkViews()
	{
		return chunkviews_;
	}
}
