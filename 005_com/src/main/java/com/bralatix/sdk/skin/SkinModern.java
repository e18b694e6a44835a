package com.bralatix.sdk.skin;

import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * Adds label-activity display, chunked views and per-page content limits to the standard skin.
 */
public class SkinModern extends SkinStandard
{

  private int show_label_activity_ = SHOW_LABEL_ACTIVITY_ACTIVE;
  private boolean chunkviews_ = true;

  /**
   * Page keys used when looking up the minimum and maximum numbers of each
   * type of content to show on a page.
   */
  public static final String PAGE_FRONTPAGE = "fp";
  public static final String PAGE_NEWSPAGE = "np";
  public static final String PAGE_OTHER = "o";

  /**
   * The types of content are headlines, news, bulletins, recent, notices,
   * todos, and dones.
   */
  public static final String MINMAX_HEADLINES = "headlines";
  public static final String MINMAX_NEWS = "news";
  public static final String MINMAX_BULLETINS = "bulletins";
  public static final String MINMAX_RECENT = "recent"; 
  public static final String MINMAX_NOTICES = "notices";
  public static final String MINMAX_TODOS = "todos";
  public static final String MINMAX_DONES = "dones";

  
	public SkinModern()
	{
		super();
	}

  public boolean loadInstance(ReadOnlyPropStore store_)
  {
    // The superclass load runs first, and it sets the store that getMin and getMax read from
    // later.
    super.loadInstance(store_);

    // Falls back to SHOW_LABEL_ACTIVITY_ACTIVE, the same as the field's initial value, when the
    // property is absent.
    show_label_activity_ = SimpleProperties.loadInt(store_,
      "showlabelactivity", SHOW_LABEL_ACTIVITY_ACTIVE);
    chunkviews_ = SimpleProperties.loadBoolean(store_, "chunkviews", true);

    return(true);
  }

  /**
   * Nothing is written back; the settings here are only read from the store.
   */
  public void saveInstance(ReadWritePropStore store_)
  {
    return;
  }

  /**
   * Returns the minimum number of the given type of content to show on a
   * page.
   * @param page The page or pages to which this information applies, from the 
   * PAGE_ constants.
   * @param type The types of content to match on, from the MINMAX constants.
   */
  public int getMin(String page, String type)
  {
    // With the PAGE_ and MINMAX_ constants the key is e.g. "fpheadlines_min"; an absent property
    // gives 0, meaning no minimum.
    String key = key(page, type, "min");
    return(SimpleProperties.loadInt(this.store, key, 0));
  }
  /**
   * Returns the maximum number of the given type of content to show on a
   * page.
   * @param page The page or pages to which this information applies, from the 
   * PAGE_ constants.
   * @param type The types of content to match on, from the MINMAX constants.
   */
  public int getMax(String page, String type)
  {
    // An absent property gives -1, which callers see in place of a real maximum; the key is e.g.
    // "npnews_max".
    String key = key(page, type, "max");
    return(SimpleProperties.loadInt(this.store, key, -1));
  }
  /**
   * Generates a key. A key is formatted as 
   * <code>&lt;page&gt;&lt;type&gt;_&lt;minmax&gt;</code>.
   */
  private static final String key(String page, String type, String minmax)
  {
    // The page and type are joined with no separator, so "fp" + "news" and "f" + "pnews" both give
    // "fpnews_..."; keep the constant values free of such overlaps.
    StringBuffer buf = new StringBuffer();
    buf.append(page);
    buf.append(type);
    buf.append('_');
    buf.append(minmax);
    return(buf.toString());
  }

  /**
   * Returns one of the SHOW_LABEL_ACTIVITY_ constants.
   */
  public int showLabelActivity()
  {
    return(this.show_label_activity_);
  }

  /**
   * For the viewer, determines whether content blocks (headlines, news) should 
   * be chunked if there are enough of them.
   */
  public boolean getChunkViews()
  {
    return(this.chunkviews_);
  }

}
