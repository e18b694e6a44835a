/*
 * Works out a user's skin preference (client, language, theme, style) from request parameters and
 * the "Skin" cookie, and can write it back as a cookie. createInstance parses the cookie once into
 * DataFromCookie, where a "new_" prefixed parameter replaces the cookie's token. The getters then
 * let a plain parameter of the same name take precedence over that stored value. updateCookie
 * writes only the DataFromCookie values, so "new_" choices persist across requests while plain
 * parameters affect just the current one.
 */
package tsi.config;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Object to encapsulate skin preference data.
 * 
 */
public final class SkinPreference {

  public static final String NEW_PREFIX = "new_";
  public static final String SKIN_COOKIE = "Skin";

  /**
   * Encapsulates skin preference data found in the cookie.
   * 
   */
  private static final class DataFromCookie {

    /**
     * All-null fallback used when the cookie cannot be parsed, so every getter falls back to
     * request parameters alone.
     */
    private static final DataFromCookie NONE = new DataFromCookie(null, null, null, null);

    /**
     * Keeps only text that is followed by a delimiter, and keeps empty pieces. For example,
     * ":full/en/t/s/" gives [":full","en","t","s"], while "a/b" gives just ["a"]. A null value
     * throws, which createInstance catches.
     */
    private static final String[] breakIntoTokens(char delim, String val) {
      int end = -1;
      ArrayList<String> keep = new ArrayList<String>();
      while (true) {
        int start = end + 1;
        end = val.indexOf(delim, start);
        if (end == -1) {
          return keep.toArray(new String[keep.size()]);
        }
        keep.add(val.substring(start, end));
      }
    }

    public static final DataFromCookie createInstance(DataParser dp, Cookie skinCookie) {
      try {
        return createInstanceImpl(dp, skinCookie);
      } catch (final Exception e) {
        Debug.logWarning(Debug.http, e, "Failed to parse the skin preference cookie "
            + skinCookie + " for skin preference data");
        return NONE;
      }
    }

    private static final DataFromCookie createInstanceImpl(DataParser dp, Cookie skinCookie) {
      final String[] parts;
      if (skinCookie == null) {
        // Five nulls, so every lookup takes the unset path when there is no cookie.
        parts = new String[5];
      } else {
        final String val = skinCookie.getValue(); // ':client/lang/theme/style/'
        parts = breakIntoTokens('/', val);
      }
      
      /*
       * The getParamValue() function manages assigning defaults to property values from the 'parts'
       * data if the parameter is not explicitly set.
       */
      final String client = getParamValue(dp, parts, 0, "client");
      final String lang = getParamValue(dp, parts, 1, "lang");
      final String theme = getParamValue(dp, parts, 2, "theme");
      final String style = getParamValue(dp, parts, 3, "style");
      
      return new DataFromCookie(client, lang, theme, style);
    }

    private static final String getParamValue(DataParser dp,
        String[] parts, int curindex, String param) {
      String newval = dp.getValue(NEW_PREFIX + param);
      /*
       * Remove the value?
       */
      if (newval != null) {
        // "default" or "null" clears the preference. It also removes the plain parameter, so the
        // getters cannot pick it up again. For example, new_theme=default makes the theme null,
        // and the cookie then stores an empty theme.
        if ("default".equals(newval) || "null".equals(newval)) {
          dp.removeValue(param);
          return null;
        }
        return newval;
      }
      // The leading ':' is only on the first token (the client); removing it is harmless for the
      // others. Blank or missing tokens count as unset.
      String ret = curindex < parts.length ? Strings.CS.removeStart(parts[curindex], ":") : null;
      if (StringUtils.isBlank(ret)) {
        return null;
      }
      return ret;
    }

    private final String client;
    private final String lang;
    private final String theme;
    private final String style;

    private DataFromCookie(String client, String lang, String theme, String style) {
      this.client = client;
      this.lang = lang;
      this.theme = theme;
      this.style = style;
    }

    public String getCookieValue() {
      // Nulls become empty tokens, giving ":client/lang/theme/style/". The trailing slash is
      // required, because breakIntoTokens drops any text after the last delimiter and would
      // otherwise lose the style.
      final StringBuilder ret = new StringBuilder(50);
      ret.append(':');
      ret.append(StringUtils.defaultString(client));
      ret.append('/');
      ret.append(StringUtils.defaultString(lang));
      ret.append('/');
      ret.append(StringUtils.defaultString(theme));
      ret.append('/');
      ret.append(StringUtils.defaultString(style));
      ret.append('/');
      return ret.toString();
    }
  }

  public static final SkinPreference createInstance(TsiServletRequest req) {
    final DataParser dp = req.getDataParser();
    // Cookie parsing happens here, including the removal of cleared parameters from the data
    // parser.
    return new SkinPreference(dp, DataFromCookie.createInstance(dp, req.getCookie(SKIN_COOKIE)));
  }

  private final DataParser dp;
  private final DataFromCookie fromCookie;

  private SkinPreference(DataParser dp, DataFromCookie fromCookie) {
    this.dp = dp;
    this.fromCookie = fromCookie;
  }

  public final String getClient() {
    // The cookie-derived value is passed to SimpleProperties.loadString as the fallback for the
    // plain "client" parameter; the other getters follow the same pattern.
    return SimpleProperties.loadString(dp, "client", fromCookie.client);
  }

  public final String getLang() {
    return SimpleProperties.loadString(dp, "lang", fromCookie.lang);
  }

  public final String getTheme() {
    return SimpleProperties.loadString(dp, "theme", fromCookie.theme);
  }

  public final String getStyle() {
    return SimpleProperties.loadString(dp, "style", fromCookie.style);
  }

  public final void updateCookie(TsiServletResponse res) {
    final Cookie c = new Cookie(SKIN_COOKIE, fromCookie.getCookieValue());
    // In seconds: 365 * 5 * 86400 = 157,680,000, roughly five years, which fits in an int.
    c.setMaxAge(/* 365 days times 5 years */365 * 5 * 24 * 60 * 60);
    res.addCookie(c);
  }

}
