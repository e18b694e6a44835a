package com.bralatix.sdk.props;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.util.TractionJsonWriter;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * The "native" functions that convert primitives to/from strings and lists of
 * strings.
 */
public class NativeTypeConversion {

	/**
	 * Constant for the default string list separator ({@value}).
	 */
	public static final String DEFAULT_STRING_LIST_SEPARATOR = ",";

	// //////////////////////////////////////////////////////////////////////////
	// These are the "native" functions
	// //////////////////////////////////////////////////////////////////////////

	public static final String int2string(int val) {
		return String.valueOf(val);
	}

	/**
	 * Null or anything Integer.parseInt rejects (blanks, surrounding spaces, overflow such as
	 * "2147483648") yields the fallback instead of throwing.
	 */
	public static final int string2int(String val, int fallback) {
		if (val == null) {
			return fallback;
		}

		final int r;

		try {
			r = Integer.parseInt(val);
		} catch (final NumberFormatException e) {
			return fallback;
		}

		return r;
	}

	/** As {@link #string2int(String, int)} with 0 as the fallback. */
	public static final int string2int(String val) {
		return string2int(val, 0);
	}

	public static final String long2string(long val) {
		return String.valueOf(val);
	}

	/**
	 * Same contract as string2int: null, malformed or out-of-range text returns the fallback.
	 */
	public static final long string2long(String val, long fallback) {
		if (val == null) {
			return fallback;
		}

		final long r;

		try {
			r = Long.parseLong(val);
		} catch (final NumberFormatException e) {
			return fallback;
		}

		return r;
	}

	public static final String short2string(short val) {
		return String.valueOf(val);
	}

	/**
	 * Values outside -32768..32767 throw NumberFormatException in parseShort and so return the
	 * fallback.
	 */
	public static final short string2short(String val, short fallback) {
		if (val == null) {
			return fallback;
		}

		final short r;

		try {
			r = Short.parseShort(val);
		} catch (final NumberFormatException e) {
			return fallback;
		}

		return r;
	}

	public static final String double2string(double val) {
		return String.valueOf(val);
	}

	/**
	 * Double.parseDouble trims whitespace and accepts "NaN" and "Infinity", so those parse rather
	 * than fall back.
	 */
	public static final double string2double(String val, double fallback) {
		if (val == null) {
			return fallback;
		}

		final double r;

		try {
			r = Double.parseDouble(val);
		} catch (final NumberFormatException e) {
			return fallback;
		}

		return r;
	}

	public static final String boolean2string(boolean val) {
		return String.valueOf(val);
	}

	/**
	 * The fallback applies only to null; any other string is true unless it is "f" or "false" in
	 * any case, so "", "no" and "0" all give true.
	 */
	public static final boolean string2boolean(String val, boolean fallback) {
		if (val == null) {
			return fallback;
		}

		final String s = val.toLowerCase();

		return !(s.equals("f") || s.equals("false"));
	}

	/** As {@link #string2boolean(String, boolean)} with false as the fallback. */
	public static final boolean string2boolean(String val) {
		return string2boolean(val, false);
	}

	// //////////////////////////////////////////////////////////////////////////
	// These are common custom implementations of the "native" functions
	// //////////////////////////////////////////////////////////////////////////

	///////////////////////////////
	// Strings to/from "lists" (collections)
	///////////////////////////////

	/**
	 * This returns "null" if the collection was null and writeEmpty is false,
	 * otherwise it always returns a String -- empty if the collection was null
	 * or empty.
	 * 
	 * @param list
	 *            The collection to transform to a single String
	 * @param writeEmpty
	 *            Whether to write an empty String if the collection is null or
	 *            empty
	 * @return The String encoding of the Collection
	 */
	public static final String list2string(Collection<?> list,
			boolean writeEmpty) {
		return list2string(list, writeEmpty, false);
	}

	/**
	 * This returns "null" if the collection was null and writeEmpty is false,
	 * otherwise it always returns a String -- empty if the collection was null
	 * or empty.
	 * 
	 * @param list
	 *            The collection to transform to a single String
	 * @param writeEmpty
	 *            Whether to write an empty String if the collection is null or
	 *            empty
	 * @param escape
	 *            Whether to escape the elements
	 * @return The String encoding of the Collection
	 */
	public static final String list2string(Collection<?> list,
			boolean writeEmpty, boolean escape) {
		return list2string(list, writeEmpty, escape,
				DEFAULT_STRING_LIST_SEPARATOR);
	}

	/**
	 * This returns "null" if the collection was null and writeEmpty is false,
	 * otherwise it always returns a String -- empty if the collection was null
	 * or empty.
	 * 
	 * @param list
	 *            The collection to transform to a single String
	 * @param writeEmpty
	 *            Whether to write an empty String if the collection is null or
	 *            empty
	 * @param escape
	 *            Whether to escape the elements
	 * @param separator
	 *            The separator character for the list elements -- will be
	 *            replaced with the default if value is null or an empty string
	 * @return The String encoding of the Collection
	 */
	public static final String list2string(Collection<?> list,
			boolean writeEmpty, boolean escape, String separator) {
		// A null collection and an empty one give the same result, "" or null depending on
		// writeEmpty.
		if (list == null) {
			return writeEmpty ? "" : null;
		}

		if (separator == null || separator.isEmpty()) {
			separator = DEFAULT_STRING_LIST_SEPARATOR;
		}

		final StringBuilder s = new StringBuilder();
		final Iterator<?> i = list.iterator();
		if (i.hasNext()) {
			// Elements are written with toString(), so a null element throws NullPointerException.
			s.append(escape(escape, i.next().toString()));

			while (i.hasNext()) {
				s.append(separator);
				s.append(escape(escape, i.next().toString()));
			}
			return s.toString();
		} else {
			return writeEmpty ? "" : null;
		}
	}

	/**
	 * Escapes CR, LF, comma and backslash so string2list with escaped=true can split the result
	 * back on commas.
	 */
	private static final String escape(boolean escape, String str) {
		if (escape) {
			str = FormUtil.escapeMultipleCharacters(str, "\r\n,\\");
		}
		return str;
	}

	/**
	 * Parses a string into the given collection using the delimiter pattern.
	 * Empty elements will be ignored.
	 * 
	 * @see Pattern
	 * @param value
	 *            The String to parse.
	 * @param list
	 *            The target collection.
	 * @param pattern
	 *            The delimiter pattern.
	 * @return True if successfully parsed, otherwise false.
	 */
	public static final boolean string2list(String value,
			Collection<? super String> list, Pattern pattern) {
		if (value == null || list == null) {
			return false;
		}

		// Pattern.split drops trailing empty strings and this loop drops the rest, so "a,,b,"
		// gives [a, b].
		for (final String splitValue : pattern.split(value)) {
			if (splitValue.length() > 0) {
				list.add(splitValue);
			}
		}

		return true;
	}

	/**
	 * Utility method to return an ArrayList of string elements by parsing the
	 * given string.
	 * 
	 * @see #string2list(String, Collection)
	 */
	public static final List<String> string2list(String value) {
		final ArrayList<String> list = new ArrayList<>();
		string2list(value, list);
		return list;
	}

	/**
	 * Note, if the (String)value is empty (""), this will return true (and the
	 * list will be left unchanged).
	 * 
	 * This calls string2list with escaped = false.
	 * 
	 * @param value
	 *            The String to parse.
	 * @param list
	 *            The target collection.
	 * @return True if successfully parsed, otherwise false.
	 */
	public static final boolean string2list(String value,
			Collection<? super String> list) {
		return string2list(value, list, false, DEFAULT_STRING_LIST_SEPARATOR);
	}

	/**
	 * Note, if the (String)value is empty (""), this will return true (and the
	 * list will be left unchanged).
	 * 
	 * This calls string2list with the default separator ','.
	 * 
	 * @param value
	 *            The String to parse.
	 * @param list
	 *            The target collection.
	 * @param escaped
	 *            Whether the items in the String collection were escaped.
	 * @return True if successfully parsed, otherwise false.
	 */
	public static final boolean string2list(String value,
			Collection<? super String> list, boolean escaped) {
		return string2list(value, list, escaped, DEFAULT_STRING_LIST_SEPARATOR);
	}

	/**
	 * Note, if the (String)value is empty (""), this will return true (and the
	 * list will be left unchanged).
	 * 
	 * This calls the string2list variant that takes a Consumer, which adds
	 * each String element to the list.
	 * 
	 * @param value
	 *            The String to parse.
	 * @param list
	 *            The target collection.
	 * @param escaped
	 *            Whether the items in the String collection were escaped
	 * @param separator
	 *            The separator character for the list elements.
	 * @return True if successfully parsed, otherwise false.
	 */
	public static final boolean string2list(String value,
			Collection<? super String> list, boolean escaped, String separator) {
		// An empty string adds nothing to the list, but the call still returns true.
		return string2list(value, (s) -> list.add(s), escaped, separator);
	}

	/**
	 * Note, if the (String)value is empty (""), this will return true (and the
	 * list will be left unchanged).
	 * 
	 * This method converts the items after splitting, and before adding to the
	 * collection. If the item was null after conversion, it will NOT be added
	 * to the collection.
	 * 
	 * @param <T>
	 *            The type to convert to
	 * @param value
	 *            The String to parse.
	 * @param list
	 *            The target Collection.
	 * @param escaped
	 *            Whether the items in the String collection were escaped
	 * @param converter
	 *            The Function for converting each String element to the new
	 *            object
	 * @param separator
	 *            The separator character for the list elements.
	 * @return True if successfully parsed, otherwise false.
	 */
	public static final <T> boolean string2list(String value,
			Collection<? super T> list, boolean escaped,
			Function<String, ? extends T> converter, String separator) {

		// Null results from the converter are skipped, which lets the STRING2... functions that
		// return null filter out bad items.
		return string2list(value, (s) -> {
			final T converted = converter.apply(s);
			if (converted != null) {
				list.add(converted);
			}
		}, escaped, separator);
	}

	/**
	 * This method converts the items while adding to the given collection. If
	 * the item was null after conversion, it will NOT be added to the
	 * collection.
	 * 
	 * @param <E>
	 *            The target element type
	 * @param values
	 *            The String values to convert
	 * @param list
	 *            The target Collection
	 * @param converter
	 *            The Function for converting each String element to the new
	 *            object
	 */
	public static final <E> void stringList2list(Iterable<String> values,
			Collection<E> list, Function<String, ? extends E> converter) {
		for (final String value : values) {
			final E converted = converter.apply(value);
			if (converted != null) {
				list.add(converted);
			}
		}
	}

	/**
	 * This calls the string2list variant that takes a Consumer with
	 * escaped = false and the default separator, i.e. the callback decides
	 * what to do with the string elements.
	 * 
	 * @param value
	 *            The String to parse.
	 * @param callback
	 *            The callback to send each of the String elements to, as they
	 *            are parsed.
	 * @return True if successfully parsed & the callback was used, otherwise
	 *         false.
	 */
	public static final boolean string2list(String value,
			Consumer<? super String> callback) {
		return string2list(value, callback, false, DEFAULT_STRING_LIST_SEPARATOR);
	}

	/**
	 * Splits the value at each occurrence of the separator and passes each
	 * trimmed element to the callback. When escaped is true, a separator
	 * preceded by a backslash does not split and the elements are unescaped.
	 * A trailing separator yields a final empty element.
	 */
	public static final boolean string2list(String value,
			Consumer<? super String> callback, boolean escaped, String separator) {
		// Separators may be several characters long; a match must have every character in place,
		// otherwise it counts as a false alarm and scanning goes on.
		if (value == null || callback == null || separator == null
				|| separator.equals("")) {
			return false;
		}

		final char[] v = value.toCharArray();

		final int len = v.length;
		int start = 0;
		final char[] s = separator.toCharArray();

		for (int i = 0; i < len; i++) {
			// With escaped=true, a first separator character preceded by an odd number of
			// backslashes does not split; only the first separator character is checked for an escape.
			if (v[i] == s[0] && (!escaped || !isEscapedAt(v, i))) {
				boolean falsealarm = false;
				for (int j = 1; !falsealarm && j < s.length; j++) {
					if (i + j >= v.length || v[i + j] != s[j]) {
						falsealarm = true;
					}
				}

				if (falsealarm) {
					continue;
				}

				// Elements are trimmed before unescaping, so spaces around separators are lost and
				// escaped leading or trailing spaces are not kept.
				callback.accept(unescape(escaped,
						new String(v, start, i - start).trim()));
				// Skips past a multi-character separator so its later characters are not scanned
				// again.
				i = i + s.length - 1;
				start = i + 1;
			}
		}

		// An empty value gives no callback, but a value ending in a separator gives one last empty
		// element; for example "a,b," produces "a", "b", "".
		if (len > 0) {
			if (start == len) {
				callback.accept("");
			} else if (start < len) {
				callback.accept(unescape(escaped,
						(new String(v, start, len - start).trim())));
			}
		}

		return true;
	}

	private static boolean isEscapedAt(char[] v, int i) {
		int n = 0;
		while (i - n > 0 && v[i - n - 1] == '\\') {
			n++;
		}
		return n % 2 == 1;
	}

	private static final String unescape(boolean escaped, String str) {
		if (escaped) {
			str = FormUtil.unescapeMultipleCharacters(str, "\r\n,\\");
		}
		return str;
	}

	///////////////////////////////
	// Strings to/from maps (of String->String)
	///////////////////////////////

	/**
	 * This returns "null" if the collection was null and writeEmpty is false,
	 * otherwise it always returns a String -- empty if the map was null or
	 * empty. The String encoding is a list of name=value pairs.
	 * 
	 * @param map
	 *            The map to transform to a single String
	 * @param writeEmpty
	 *            Whether to write an empty String if the map is null or empty
	 * @return The String encoding of the map
	 */
	public static final String map2string(Map<?, ?> map, boolean writeEmpty) {
		if (map == null) {
			return writeEmpty ? "" : null;
		}

		final ArrayList<String> nvpairs = new ArrayList<>();
		final Set<? extends Map.Entry<?, ?>> entries = map.entrySet();
		final Iterator<? extends Map.Entry<?, ?>> iter = entries.iterator();
		while (iter.hasNext()) {
			final Map.Entry<?, ?> entry = iter.next();
			// String.valueOf never returns null, so a null value becomes the text "null" and is
			// always written.
			final String val = String.valueOf(entry.getValue());
			if (val != null && (writeEmpty || val.length() > 0)) {
				nvpairs.add(entry.getKey() + "=" + val);
			}
		}

		// sort the NV pairs, so we always write in the same order
		Collections.sort(nvpairs);
		// The pairs are escaped, so commas inside values survive a round trip through string2map;
		// an '=' in a key does not, because the split happens at the first '='.
		return list2string(nvpairs, writeEmpty, true);
	}

	/**
	 * The string encoding is a list of name=value pairs (with commas between
	 * the pairs). This will write the name=value pairs into the given map.
	 * 
	 * @param value
	 *            The String transform to a map
	 * @param map
	 *            The location to write the results into
	 * @return True if the map could be parsed and written, false otherwise
	 */
	public static final boolean string2map(String value,
			Map<? super String, ? super String> map) {
		if (value == null || map == null) {
			return false;
		}

		final ArrayList<String> nvpairs = new ArrayList<>();
		if (!string2list(value, nvpairs, true, DEFAULT_STRING_LIST_SEPARATOR)) {
			return false;
		}

		final Iterator<String> iter = nvpairs.iterator();
		while (iter.hasNext()) {
			final String nv = iter.next().toString();
			if (nv == null || nv.length() <= 0) {
				continue;
			}

			// Only the first '=' splits, so "a=b=c" maps "a" to "b=c", and a pair with no '=' maps
			// the whole text to "".
			final int eq = nv.indexOf('=');
			if (eq != -1) {
				map.put(nv.substring(0, eq), nv.substring(eq + 1));
			} else {
				map.put(nv, "");
			}
		}

		// we were successful
		return true;
	}

	/**
	 * The name=value pairs of the string (see {@link #string2map(String, Map)}) in a new map, in
	 * their order; null gives an empty map.
	 */
	public static final Map<String, String> stringToMap(String value) {
		final Map<String, String> map = new java.util.LinkedHashMap<>();
		string2map(value, map);
		return map;
	}

	/**
	 * The string as a number of the named type ("int" or "integer", "long", "short", "byte",
	 * "float", "double", "bigdecimal" or "decimal", "biginteger"; any other or null type gives a
	 * Double); null or a string that does not parse gives the fallback.
	 */
	public static final Number stringToNumber(String type, String val, Number fallback) {
		if (val == null) {
			return fallback;
		}
		final String v = val.trim();
		try {
			switch ((type == null) ? "" : type.trim().toLowerCase(java.util.Locale.ROOT)) {
			case "int":
			case "integer":
				return Integer.valueOf(v);
			case "long":
				return Long.valueOf(v);
			case "short":
				return Short.valueOf(v);
			case "byte":
				return Byte.valueOf(v);
			case "float":
				return Float.valueOf(v);
			case "bigdecimal":
			case "decimal":
				return new BigDecimal(v);
			case "biginteger":
				return new java.math.BigInteger(v);
			default:
				return Double.valueOf(v);
			}
		} catch (final NumberFormatException e) {
			return fallback;
		}
	}

	/** The first character, or null for null or "". */
	public static final Character string2char(String val) {
		return string2char(val, null);
	}

	public static final Character string2char(String val, Character fallback) {
		return (val == null || val.isEmpty()) ? fallback : Character.valueOf(val.charAt(0));
	}

	/** The class of the name, or the fallback when null or not found. */
	public static final Class<?> stringToClass(String className, Class<?> fallback) {
		if (className == null) {
			return fallback;
		}
		final Class<?> cls = STRING2CLASS.apply(className.trim());
		return (cls == null) ? fallback : cls;
	}

	/**
	 * Puts each "key|value" entry into the map (an entry without '|' maps to itself); the first
	 * entry for a key wins.
	 */
	public static final void list2map(Collection<String> list, Map<String, String> map) {
		for (final String entry : list) {
			if (entry == null) {
				continue;
			}
			final int bar = entry.indexOf('|');
			if (bar == -1) {
				map.putIfAbsent(entry, entry);
			} else {
				map.putIfAbsent(entry.substring(0, bar), entry.substring(bar + 1));
			}
		}
	}

	/** Parses a whole string as a long (throws NumberFormatException otherwise). */
	public static final java.util.function.ToLongFunction<String> STRING2L = Long::parseLong;

	/** Parses a whole string as an int (throws NumberFormatException otherwise). */
	public static final java.util.function.ToIntFunction<String> STRING2INT = Integer::parseInt;

	public static final String intToString(int val) {
		return int2string(val);
	}

	public static final int stringToInt(String val, int fallback) {
		return string2int(val, fallback);
	}

	public static final String longToString(long val) {
		return long2string(val);
	}

	public static final long stringToLong(String val, long fallback) {
		return string2long(val, fallback);
	}

	public static final String shortToString(short val) {
		return short2string(val);
	}

	public static final short stringToShort(String val, short fallback) {
		return string2short(val, fallback);
	}

	public static final String doubleToString(double val) {
		return double2string(val);
	}

	public static final double stringToDouble(String val, double fallback) {
		return string2double(val, fallback);
	}

	public static final String booleanToString(boolean val) {
		return boolean2string(val);
	}

	public static final boolean stringToBoolean(String val, boolean fallback) {
		return string2boolean(val, fallback);
	}

	public static final String listToString(Collection<?> list,
			boolean writeEmpty) {
		return list2string(list, writeEmpty);
	}

	public static final boolean stringToList(String value,
			Collection<? super String> list) {
		return string2list(value, list);
	}

	public static final <E> boolean stringToList(String value,
			Collection<? super E> list, boolean escaped,
			Function<String, ? extends E> converter, String separator) {
		return string2list(value, list, escaped, converter, separator);
	}

	///////////////////////////////////////////////////////////////////////////
	// special one-off transformations
	///////////////////////////////////////////////////////////////////////////

	public static final String chars2string(char[] chars) {
		return chars2string(chars, null);
	}

	public static final String chars2string(char[] chars, String fallback) {
		if (chars == null) {
			return fallback;
		} else {
			return new String(chars);
		}
	}

	public static final BigDecimal stringToBigDecimal(String value,
			BigDecimal defaultValue) {
		try {
			// A null value makes BigDecimal throw NullPointerException, which is not caught here.
			return new BigDecimal(value);
		} catch (final NumberFormatException e) {
			return defaultValue;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// XML tag support
	///////////////////////////////////////////////////////////////////////////

	/**
	 * This extracts an XML tag and turn it into name/value pairs.
	 * 
	 * @param xmlTags
	 *            the XML tags to convert into name/value pairs.
	 * @param map
	 *            the Map object to hold the name/value pairs
	 * @param startOffset
	 *            the initial offset of the tag in the xmlTags string (usually
	 *            0)
	 * @return true if the string contain valid XML and was changed into
	 *         map-entries, otherwise false.
	 * @see XMLTagProperty
	 */
	public static final boolean xmltag2map(String xmlTags,
			XMLTagProperty map, int startOffset) {
		// Only the first tag at or after startOffset is read; the node name ends at the first
		// space after '<', so a tag with no attributes such as "<x/>" returns false.
		if (xmlTags == null || "".equals(xmlTags)) {
			return false;
		}
		int s = xmlTags.indexOf('<', startOffset);
		int e = xmlTags.indexOf(' ', s);

		if (s == -1 || e == -1) {
			return false;
		}
		map.setNodeName(xmlTags.substring(s + 1, e));

		s = e;
		int c = xmlTags.indexOf(">", s);
		// Attributes are read only while the next '=' comes before the closing '>'; each value
		// must be in double quotes and is HTML-unescaped.
		while ((e = xmlTags.indexOf('=', s)) != -1 && e < c) {
			if (s == -1 || e == -1) {
				return false;
			}

			String n = xmlTags.substring(s, e).trim();
			// If no quote is found, indexOf gives -1 and adding 1 makes s 0, so a missing opening
			// quote is detected through s being 0.
			s = xmlTags.indexOf('"', e) + 1;
			e = xmlTags.indexOf('"', s);
			if (s == 0 || e == -1) {
				return false;
			}

			String v = xmlTags.substring(s, e);
			v = FormUtil.uncvtHtmlFromFormField(v);
			map.putProperty(n, v);
			s = e + 1;
			c = xmlTags.indexOf(">", s);
		}
		// endOffset is the index of the '>' that ends the tag, which lets a caller continue
		// parsing after it; -1 means the tag was not closed.
		map.setEndOffset(c);
		return c != -1;
	}

	/**
	 * 
	 * @param map
	 *            The XMLTagProperty object from where to get the properties and
	 *            their values
	 * @param writeEmpty
	 *            If there are no properties in the object, should it write out
	 *            anything
	 * @return A String encoding of the property as an XML tag
	 */
	public static final String map2xmltag(XMLTagProperty map,
			boolean writeEmpty) {
		if (map == null) {
			return null;
		}

		// With writeEmpty, a map with no properties still gives a tag such as "<name/>".
		if (map.getPropertyNames().isEmpty() && !writeEmpty) {
			return null;
		}

		StringBuffer tagBuffer = new StringBuffer("<");
		if (map.getNodeName() != null) {
			tagBuffer.append(map.getNodeName());
		} else {
			tagBuffer.append(' ');
		}

		for (String name : map.getPropertyNames()) {
			tagBuffer.append(' ');
			tagBuffer.append(name);
			tagBuffer.append("=\"");
			String value = map.getProperty(name);
			if (value != null) {
				// Values are converted for the browser so quotes cannot end the attribute early; a
				// null value is written as "".
				tagBuffer.append(FormUtil.cvtForBrowser(value));
			}
			tagBuffer.append("\"");
		}

		tagBuffer.append("/>");
		return tagBuffer.toString();

	}

	///////////////////////////////////////////////////////////////////////////
	// Permissions
	///////////////////////////////////////////////////////////////////////////

	public static final Permission charToPermission(String val,
			Permission fallback) {
		if (val == null || val.length() == 0) {
			return fallback;
		}

		// Only the first character is used, so "rw" is looked up as 'r'.
		Permission ret = Permission.getPermission(val.charAt(0));
		if (ret == null) {
			ret = fallback;
		}
		return ret;
	}

	public static final Permission stringToPermission(String val,
			Permission fallback) {
		if (val == null) {
			return fallback;
		}

		Permission ret = Permission.getPermission(val);
		if (ret == null) {
			ret = fallback;
		}
		return ret;
	}

	///////////////////////////////////////////////////////////////////////////
	// JSON
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Writes the properties as a flat JSON object; returns "{}" if writing
	 * fails.
	 */
	public static final String properties2json(GetProperty2 properties) {
		// Property values may be null; how they are written depends on TractionJsonWriter.
		try (StringWriter sw = new StringWriter();
				TractionJsonWriter writer = new TractionJsonWriter(sw)) {
			writer.beginObject();
			for (final String name : properties.getPropertyNames()) {
				final String value = properties.getProperty(name);
				writer.name(name);
				writer.value(value);
			}
			writer.endObject();
			writer.flush();
			return sw.toString();
		} catch (final IOException io) {
			Debug.config.printStackTrace(io);
			return "{}";
		}
	}

	/**
	 * Parses a JSON object into properties; anything else yields an empty set
	 * of properties.
	 */
	public static final GetProperty json2properties(String json) {
		try {
			final JsonParser parser = new JsonParser();
			// A null or empty json string, and any JSON that is not an object, falls through to
			// the empty properties below.
			final JsonElement root = parser.parse(json == null ? "" : json);
			if (root.isJsonObject()) {
				return JSONUtil.getJsonObjectAsGetProperty(root.getAsJsonObject());
			}
		} catch (final JsonParseException e) {
			Debug.config.printStackTrace(e);
		}

		return new GetProperty2() {
			@Override
			public String getProperty(String name) {
				return null;
			}

			@Override
			public Set<String> getPropertyNames() {
				return Collections.emptySet();
			}
		};
	}

	// //////////////////////////////////////////////////////////////////////////
	// Several specialized converters
	// //////////////////////////////////////////////////////////////////////////

	private static final class String2Boolean2String implements
			UnaryOperator<String> {

		private final boolean defaultBooleanValue;
		private final Function<Boolean, String> provider;

		private String2Boolean2String(boolean defaultBooleanValue,
				Function<Boolean, String> provider) {
			this.defaultBooleanValue = defaultBooleanValue;
			this.provider = provider;
		}

		@Override
		public final String apply(String val) {
			return provider
					.apply(string2boolean(val, defaultBooleanValue));
		}
	}

	/**
	 * Unparsable text becomes Long.MIN_VALUE rather than null, so the converting string2list keeps
	 * bad items as that value.
	 */
	public static final Function<String, Long> STRING2LONG = new Function<String, Long>() {
		@Override
		public final Long apply(String val) {
			return stringToLong(val, Long.MIN_VALUE);
		}
	};

	public static final Function<String, Integer> STRING2INTEGER = new Function<String, Integer>() {
		@Override
		public final Integer apply(String val) {
			return stringToInt(val, Integer.MIN_VALUE);
		}
	};

	public static final Function<String, Short> STRING2SHORT = new Function<String, Short>() {
		@Override
		public final Short apply(String val) {
			return stringToShort(val, Short.MIN_VALUE);
		}
	};

	/**
	 * Function for turning a single character into a Permission. The resulting
	 * Permission or null. If the String (char) could not be converted (null is
	 * returned)
	 */
	public static final Function<String, Permission> PERMCHAR2PERM = new Function<String, Permission>() {
		@Override
		public final Permission apply(String val) {
			return charToPermission(val, null);
		}
	};

	/**
	 * Function for turning a Permission name (hopefully) to a Permission. the
	 * resulting Permission or null. If the String (name) could not be converted
	 * (null is returned)
	 */
	public static final Function<String, Permission> PERMNAME2PERM = new Function<String, Permission>() {
		@Override
		public final Permission apply(String val) {
			return stringToPermission(val, null);
		}
	};

	/**
	 * Function for turning a boolean into "y" or "n".
	 */
	public static final Function<Boolean, String> BOOLEAN2Y_OR_N = new Function<Boolean, String>() {
		@Override
		public final String apply(Boolean data) {
			// A null Boolean throws NullPointerException on unboxing.
			if (data) {
				return "y";
			} else {
				return "n";
			}
		}
	};

	public static final Function<String, Class<?>> STRING2CLASS = new Function<String, Class<?>>() {
		@Override
		public final Class<?> apply(String classSpec) {
			try {
				// Class.forName initializes the class it loads; a null name throws
				// NullPointerException, which is not caught.
				return Class.forName(classSpec);
			} catch (final ClassNotFoundException e) {
				return null;
			}
		}
	};

	/**
	 * Function for turning a boolean String into "y" or "n". A null String
	 * defaults to true!
	 */
	public static final UnaryOperator<String> STRING2BOOLEAN_Y_OR_N_DEFAULT_TRUE = new String2Boolean2String(
			true, BOOLEAN2Y_OR_N);
	/**
	 * Function for turning a boolean String into "y" or "n". A null String
	 * defaults to false!
	 */
	public static final UnaryOperator<String> STRING2BOOLEAN_Y_OR_N_DEFAULT_FALSE = new String2Boolean2String(
			false, BOOLEAN2Y_OR_N);

	public static final Function<String, TractionLocale> LOCALENAME2LOCALE = new Function<String, TractionLocale>() {

		@Override
		public final TractionLocale apply(String val) {
			return ServerConfiguration.getInstance().getI18nFactory()
					.getLocale(val, false);
		}
	};

	/**
	 * This converts a string value into the Date type by parsing it as an SQL
	 * timestamp and taking the time value.
	 */
	public static final Function<String, Date> SQLTIMESTAMP2DATE = new Function<String, Date>() {
		@Override
		public final Date apply(String strValue) {
			// Timestamp.valueOf requires the form yyyy-[m]m-[d]d hh:mm:ss[.f...] and throws
			// IllegalArgumentException otherwise, so bad input is not turned into null.
			return new Date(Timestamp.valueOf(strValue).getTime());
		}
	};
}
