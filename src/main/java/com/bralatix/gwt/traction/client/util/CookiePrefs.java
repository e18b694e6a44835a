package com.bralatix.gwt.traction.client.util;

import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Represents preferences/state of a user via a cookie. These preferences
 * <i>must not</i> be sensitive.
 *
 * This is a thin dependence-inverting wrapper around Cookies, and "automatically"
 * manages the expansion and update of a single cookie that can store many
 * user preferences.  Preferences are stored under a pre-determined set of
 * identifiers and read/write access is provided per-identifier.
 *
 * @see {@link Preference} which lists the defined/known set of preferences.
 */
public final class CookiePrefs
{
  /**
   * Each Preference describes the key associated with the preference and
   * provides a default value that is returned back to callers that fetch a
   * specific value that does not currently exist.
   */
  public static enum Preference
  {
    /**
     * Keys are stored in one shared cookie, so each must be unique and must not contain '=' or
     * ','.
     */
    FacetDialogSortBy("nso", "1"),
    FacetDialogScaleFont("nsf", "f"),
    TinyMceControlSetMode("tmm", "simple"),
    SpacesTabChar("st", "a"),
    ProjectSelectorTab("pst", "2"),
    LabelDelimiter("ld", ":"),
    BookmarkletTab("bt", "comment");

    private String key;
    private String defaultValue;

    Preference(String key, String defaultValue)
    {
      this.key = key;
      this.defaultValue = defaultValue;
    }

    public String getKey()
    {
      return key;
    }

    public String getDefaultValue()
    {
      return defaultValue;
    }
  }

  /** Our singleton. */
  private static CookiePrefs cookie;

  /** Raw access to the cookie being managed. */
  private SharedCookie prefsCookie;

  /** The prefs that have been set, described as an in-memory map. */
  private HashMap<String, String> map;

  public static final String COOKIE_NAME = "cp";

  /**
   * Lazily created on first static access; the browser cookie is read only once, so later outside
   * changes to it are not seen.
   */
  private static CookiePrefs get()
  {
    if (cookie == null)
      cookie = new CookiePrefs();

    return cookie;
  }

  private CookiePrefs()
  {
    // No cookie-level encoding; values are escaped by this class's own encode and decode.
    this(new Cookie(COOKIE_NAME, false));
  }

  /**
   * Constructor that can be used for testing, since it separates the
   * dependence on Cookies class.
   *
   * @param prefsCookie
   */
  public CookiePrefs(SharedCookie prefsCookie)
  {
    this.prefsCookie = prefsCookie;
    String value = prefsCookie.getValue();
    // Parsed once here; every later get is served from the map.
    map = value2map(value);
  }

  /**
   * Attempts to fetch a preference for the specified preference name, returning
   * null if no such preference has been saved.
   *
   * @param name
   */
  public String get(String name)
  {
    return map.get(name);
  }

  public HashSet<String> definedNames()
  {
    return new HashSet<String>(map.keySet());
  }

  /**
   * Records a key/value preference pair to be saved to the user's browser.
   *
   * @param name
   * @param value
   */
  public void set(String name, String value)
  {
    // The whole map is re-serialized and saved with the five-year expiry on every set.
    map.put(name, value);
    prefsCookie.setValue(map2value(map));
    prefsCookie.savePermanent();
  }

  /**
   * Returns the value associated with the specified preference, or the
   * preference's default value if no such preference currently exists.
   *
   * @param pref
   * @return
   */
  public static String get(Preference pref)
  {
    return get(pref, pref.getDefaultValue());
  }

  /**
   * Returns the value associated with the specified preference, or default
   * if no such preference currently exists.
   *
   * @param pref
   * @return
   */
  public static String get(Preference pref, String defaultValue)
  {
    String value = get().get(pref.getKey());
    // A stored empty string counts as set, so it is returned instead of the default.
    return (value == null) ? defaultValue : value;
  }

  /**
   * Sets the preference value given its enum; the saved value can be retrieved
   * later via {@link #get(Preference)} by using the same enum.
   *
   * @param pref
   * @param value
   */
  public static void set(Preference pref, String value)
  {
    CookiePrefs.get().set(pref.getKey(), value);
  }

  /**
   * Returns an integer value for the specified preference if it was set
   * earlier, otherwise, this returns the Preference's default value.  If <i>that</i>
   * fails, this will return -1.
   *
   * @param pref
   * @return
   */
  public static int getInteger(Preference pref)
  {
    String value = CookiePrefs.get(pref, pref.getDefaultValue());
    // Unparsable stored values, and defaults such as "simple", yield -1.
    return NativeTypeConversion.string2int(value, -1);
  }

  public static void setInteger(Preference pref, int value)
  {
    set(pref, String.valueOf(value));
  }

  /**
   * Returns a boolean value for the specified preference if it was set earlier,
   * otherwise, this returns the Preferences default value.. If <i>that</i>
   * fails, then this will return false.  The rationale behind the semantics of
   * this method is that booleans are generally both the result of whether a
   * cookie was saved and whether its value is true.
   *
   * @param pref
   * @return
   */
  public static boolean getBoolean(Preference pref)
  {
    String value = CookiePrefs.get(pref, pref.getDefaultValue());
    // Only "t" is true; any other stored value, or a default such as "a", reads as false.
    return "t".equals(value);
  }

  /**
   * Returns a boolean value for the specified preference if it was set earlier,
   * otherwise, this returns default.
   *
   * @param pref
   * @return
   */
  public static boolean getBoolean(Preference pref, boolean defaultValue)
  {
    String value = CookiePrefs.get(pref, null);
    // Unlike getBoolean(Preference), the enum's default is ignored here.
    return (value != null) ? "t".equals(value) : defaultValue;
  }

  public static void setBoolean(Preference pref, boolean value)
  {
    set(pref, (value) ? "t" : "f");
  }

  /**
   * Encodes the specified map of key, value pairs to a serialized string of key, value
   * pairs separated by comma, and where each key/value pair is represented as
   * &lt;key&gt;=&lt;encoded-value&gt;.
   *
   * @param map
   * @return
   */
  private static String map2value(HashMap<String, String> map)
  {
    StringBuilder ret = new StringBuilder();

    for (Map.Entry<String, String> entry : map.entrySet())
    {
      // The comma goes between pairs only, never before the first.
      if (ret.length() != 0)
        ret.append(',');

      ret.append(entry.getKey());
      ret.append('=');
      // Only values are escaped; a key containing ',' or '=' would break parsing.
      ret.append(encode(entry.getValue()));
    }

    return ret.toString();
  }

  /**
   * Parses the value back into a map.  This method does not throw any
   * exceptions for malformed values, it just ignores those, and is robust
   * to the formatting of value.
   *
   * @param value
   * @return
   */
  private static HashMap<String, String> value2map(String value)
  {
    HashMap<String, String> ret = new HashMap<String, String>();

    if (value != null)
    {
      // split on commas that were not escaped by encode()
      List<String> pairs = new ArrayList<String>();
      StringBuilder current = new StringBuilder();
      for (int i = 0; i < value.length(); i++)
      {
        char c = value.charAt(i);
        // A backslash and the character after it are kept together, so an escaped comma does not
        // split a pair; a trailing lone backslash is kept as plain text.
        if (c == '\\' && i + 1 < value.length())
          current.append(c).append(value.charAt(++i));
        else if (c == ',')
        {
          pairs.add(current.toString());
          current.setLength(0);
        }
        else
          current.append(c);
      }
      pairs.add(current.toString());

      for (String pair : pairs)
      {
        // Splits at the first '='; a value may itself contain '='.
        int eq = pair.indexOf('=');

        String n;
        String v;

        if (eq != -1)
        {
          n = pair.substring(0, eq);
          v = decode(pair.substring(eq + 1));
        }
        else
        {
          n = pair;
          // A pair without '=' is kept as a name with an empty value.
          v = "";
        }

        // Pairs whose name starts with this prefix are dropped on load.
        if (!n.startsWith("%7B64%7D"))
          ret.put(n, v);
      }
    }

    return ret;
  }

  /**
   * Encodes special characters so that a value's contents are not
   * changed at a primitive level.
   *
   * TODO this looks like it can be extracted into a ValueEncoding utility,
   * or something like this.
   *
   * @param value
   * @return
   */
  private static String encode(String value)
  {
    // Backslashes must be doubled before commas are escaped, or the backslash added for a comma
    // would itself be doubled.
    value = value.replace("\\", "\\\\"); // Escape escape chars
    value = value.replace(",", "\\,"); // Encode commas
    return value;
  }

  private static String decode(String value)
  {
    // Reverses encode in the opposite order; for example "a\\,b" in the stored text becomes "a,b".
    value = value.replace("\\,", ",");
    value = value.replace("\\\\", "\\");
    return value;
  }

}
