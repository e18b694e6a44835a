/*
 * Resolves a visitor's skin choices (client, lang, theme, style) from request parameters and the
 * 'Skin' cookie, and writes them back as that cookie. createInstance parses the cookie once into
 * an immutable DataFromCookie, where a 'new_' request parameter overrides the cookie part. The
 * getters then look up the plain parameter through SimpleProperties, passing that value as the
 * fallback argument. updateCookie serializes only the DataFromCookie values.
 */
package tsi.config;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;

import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class SkinPreference {
	public static final String NEW_PREFIX = "new_";
	public static final String SKIN_COOKIE = "Skin";

	private static final class DataFromCookie {
		private static final DataFromCookie NONE = new DataFromCookie(null, null, null, null);

		private final String client;
		private final String lang;
		private final String theme;
		private final String style;

		/**
		 * Keeps only text that is followed by a delimiter: 'a/b/c' gives ['a','b'], and a string
		 * with no delimiter gives an empty array. The trailing '/' written by getCookieValue keeps
		 * the fourth part.
		 */
		private static final String[] breakIntoTokens(char delim, String val) {
			int end = -1;
			ArrayList<String> keep = new ArrayList<String>();
			while (true) {
				int start = end + 1;
				end = val.indexOf(delim, start);
				if (end == -1)
					break;
				keep.add(val.substring(start, end));
			}
			return keep.toArray(new String[keep.size()]);
		}

		/**
		 * Any parsing failure is logged and replaced by NONE, whose four values are all null.
		 */
		public static final DataFromCookie createInstance(DataParser dp, Cookie skinCookie) {
			try {
				return createInstanceImpl(dp, skinCookie);
			} catch (Exception e) {
				Debug.logWarning(Debug.http, e,
						"Failed to parse the skin preference cookie " + skinCookie + " for skin preference data");
			}
			return NONE;
		}

		private static final DataFromCookie createInstanceImpl(DataParser dp, Cookie skinCookie) {
			String[] parts;
			if (skinCookie == null)
				parts = new String[5];
			else {
				String val = skinCookie.getValue();
				parts = breakIntoTokens('/', val);
			}
			String client = getParamValue(dp, parts, 0, "client");
			String lang = getParamValue(dp, parts, 1, "lang");
			String theme = getParamValue(dp, parts, 2, "theme");
			String style = getParamValue(dp, parts, 3, "style");
			return new DataFromCookie(client, lang, theme, style);
		}

		/**
		 * For example, new_theme=dark returns 'dark'. new_theme=default or new_theme=null removes
		 * the plain theme parameter from dp and returns null. Without new_theme, the cookie
		 * ':web/en//dark/' gives a null theme because its part is blank.
		 */
		private static final String getParamValue(DataParser dp, String[] parts, int curindex, String param) {
			String newval = dp.getValue("new_" + param);
			if (newval != null) {
				if (("default".equals(newval)) || ("null".equals(newval))) {
					dp.removeValue(param);
					return null;
				}
				return newval;
			}

			// The cookie value starts with ':' (see getCookieValue), which is stripped from the
			// first part; an index past the tokens yields no value.
			String ret = curindex < parts.length ? StringUtils.removeStart(parts[curindex], ":") : null;
			if (StringUtils.isBlank(ret))
				return null;
			return ret;
		}

		private DataFromCookie(String client, String lang, String theme, String style) {
			this.client = client;
			this.lang = lang;
			this.theme = theme;
			this.style = style;
		}

		public String getCookieValue() {
			StringBuilder ret = new StringBuilder(50);
			ret.append(':');
			ret.append(StringUtils.defaultString(this.client));
			ret.append('/');
			ret.append(StringUtils.defaultString(this.lang));
			ret.append('/');
			ret.append(StringUtils.defaultString(this.theme));
			ret.append('/');
			ret.append(StringUtils.defaultString(this.style));
			ret.append('/');
			return ret.toString();
		}
	}

	public static final SkinPreference createInstance(TsiServletRequest req) {
		DataParser dp = req.getDataParser();
		return new SkinPreference(dp, DataFromCookie.createInstance(dp, req.getCookie("Skin")));
	}

	private final DataParser dp;
	private final DataFromCookie fromCookie;

	private SkinPreference(DataParser dp, DataFromCookie fromCookie) {
		this.dp = dp;
		this.fromCookie = fromCookie;
	}

	public final String getClient() {
		return SimpleProperties.loadString(dp, "client", this.fromCookie.client);
	}

	public final String getLang() {
		return SimpleProperties.loadString(dp, "lang", this.fromCookie.lang);
	}

	public final String getTheme() {
		return SimpleProperties.loadString(dp, "theme", this.fromCookie.theme);
	}

	public final String getStyle() {
		return SimpleProperties.loadString(dp, "style", this.fromCookie.style);
	}

	/**
	 * The value comes from the cookie data with any new_ overrides, not from plain request
	 * parameters; 157680000 seconds is five 365-day years.
	 */
	public final void updateCookie(TsiServletResponse res) {
		Cookie c = new Cookie("Skin", this.fromCookie.getCookieValue());
		c.setMaxAge(157680000);
		res.addCookie(c);
	}
}
