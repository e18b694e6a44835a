package com.bralatix.gwt.traction.client;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.json.client.JSONArray;
import com.google.gwt.json.client.JSONBoolean;
import com.google.gwt.json.client.JSONNull;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.json.client.JSONValue;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents options that can be represented in JSON.
 */
public final class Options
{

	/**
	 * Resolves by the simple class name, so classes sharing a simple name in different packages
	 * read the same options.
	 */
	public static final Options get(Object object) {
		return get(object.getClass());
	}

	/**
	 * Strips the package prefix: a class named "a.b.Foo" looks up key "Foo"; a name with no period
	 * is used whole.
	 */
	public static final Options get(Class<?> clazz) {
		String clsname = clazz.getName();
		int period = clsname.lastIndexOf('.');
		return get(period >= 0 ? clsname.substring(period + 1) : clsname);
	}

	/**
	 * Never returns null; a missing or non-object key gets an empty object stored under it in the
	 * root.
	 */
	public static final Options get(String key) {
		init();
		return root_.getOptions(key);
	}

	public static final Options get() {
		init();
		return global_;
	}

	/**
	 * Whether the page asked for the WYSIWYG text editor: the global option "textEditorWysiwyg", true when absent.
	 */
	public static final boolean textEditorWysiwyg() {
		return get().getBoolean("textEditorWysiwyg", true);
	}

	/**
	 * A null map value is stored as JSON null, so getString later returns null for it rather than
	 * a default.
	 */
	public static final Options create(HashMap<String, String> values) {
		Options opts = new Options();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String key = e.getKey();
			String val = e.getValue();
			if (val == null) {
				opts.setNull(key);
			}
			else {
				opts.setString(key, val);
			}
		}
		return opts;
	}

	/**
	 * Reads the page-level global; if it is undefined, the JSONObject built from it in init may
	 * fail or be empty depending on the library.
	 */
	private static final native JavaScriptObject getRoot() /*-{
		return $wnd.com_bralatix_gwt_traction_client_Options;
	}-*/;

	/**
	 * Runs once; root_ and global_ are set together, and "Global" is created empty in the root if
	 * absent.
	 */
	private static final void init() {
		if (root_ == null) {
			root_ = new Options(new JSONObject(getRoot()));
			global_ = root_.getOptions("Global");
		}
	}

	/**
	 * Creates an empty set of options.
	 */
	public Options() {
		this(new JSONObject());
	}

	/**
	 * Wraps a JavaScript object containing JSON data.
	 *
	 * @param jso
	 */
	public Options(JavaScriptObject jso) {
		this(jso != null ? new JSONObject(jso) : null);
	}

	/**
	 * Wraps a parsed {@link JSONObject}.
	 *
	 * @param options
	 */
	public Options(JSONObject options) {
		// A null object becomes an empty one, so options is never null.
		this.options = options != null ? options : new JSONObject();
	}

	/**
	 * Parse a JSON string into an Options object. Any errors will result
	 * in {@link IllegalArgumentException} or {@link NullPointerException} being
	 * thrown.
	 *
	 * @param json
	 * @return Corresponding {@link Options} object.
	 * @throws IllegalArgumentException
	 * @throws NullPointerException
	 */
	public static final Options parseStrict(String json) {
		return wrap(GwtUtil.parseJsonStrict(json));
	}

	/**
	 * Parse a JSON string into an Options object. If an error occurs while
	 * parsing the JSON, null will be returned.
	 *
	 * @param json
	 * @return Corresponding {@link Options} object or null.
	 */
	@Deprecated
	public static final Options parse(String json) {
		return wrap(GwtUtil.parseJson(json));
	}

	/**
	 * Returns null both for failed parses and for valid JSON that is not an object, such as an
	 * array or number.
	 */
	private static final Options wrap(JSONValue value) {
		if (value != null) {
			JSONObject obj = value.isObject();
			if (obj != null) {
				return new Options(obj);
			}
		}
		return null;
	}

	/**
	 * Gets the set of all keys associated with this object.
	 *
	 * @return a possibly empty set
	 */
	public final Set<String> keySet() {
		return options.keySet();
	}

	/**
	 * Tests whether a key is associated with this object.
	 *
	 * @param key
	 * @return true if the key is present, false otherwise
	 */
	public final boolean containsKey(String key) {
		return options.containsKey(key);
	}

	/**
	 * Gets the {@link Options} corresponding to the specified key.
	 *
	 * @param key
	 * @return {@link Options} object; if the specified key fails to specify
	 *         another Options object, a new empty one is stored under the key
	 *         and returned.
	 */
	public Options getOptions(String key) {
		// Has a side effect: when the key is missing or holds a non-object, the value is replaced
		// by an empty object.
		JSONValue val = options.get(key);
		if (val != null && val.isObject() != null) {
			return new Options(val.isObject());
		}
		else {
			JSONObject obj = new JSONObject();
			options.put(key, obj);
			return new Options(obj);
		}
	}

	/**
	 * Gets an {@link ArrayList} of {@link Options} corresponding to the
	 * specified key.
	 *
	 * @param key
	 * @return {@link ArrayList} of {@link Options} objects, or an empty list if
	 *         the specified key fails to specify any Options objects.
	 */
	public ArrayList<Options> getOptionsList(String key) {
		JSONArray array = getArray(key);
		if (array == null) {
			return new ArrayList<Options>(0);
		}
		int sz = array.size();
		ArrayList<Options> ret = new ArrayList<Options>(array.size());
		for (int i = 0; i < sz; ++i) {
			// An element that is not an object is wrapped as an empty Options, so the list keeps
			// one entry per array element.
			ret.add(new Options(array.get(i).isObject()));
		}
		return ret;
	}

	/**
	 * Gets the {@link String} corresponding to the specified key.
	 *
	 * @param key
	 * @return {@link String} value or null if the key was not found.
	 */
	public String getString(String key) {
		return getString(key, null);
	}

	/**
	 * Gets the {@link String} corresponding to the specified key, with a
	 * default value to be returned if the key was not found.
	 *
	 * @param key
	 * @param def
	 * @return {@link String} value or default value if the key was not found.
	 */
	public String getString(String key, String def) {
		return getString(options.get(key), def);
	}

	/**
	 * Gets the value corresponding to the specified key as a number.
	 *
	 * @param key
	 * @return {@code double} value or -1 if the value is missing or not a
	 *         number
	 */
	public double getNumber(String key) {
		return getNumber(key, -1);
	}

	/**
	 * Gets the value corresponding to the specified key as a number, with a
	 * default value to be returned if the key was not found.
	 *
	 * @param key
	 * @param def
	 * @return {@code double} value else def if the value is missing or not a
	 *         number.
	 */
	public double getNumber(String key, double def) {
		return getNumber(options.get(key), def);
	}

	/**
	 * Gets the {@code boolean} corresponding to the specified key.
	 *
	 * @param key
	 * @return {@code boolean} value or false if the key was not found.
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	/**
	 * Gets the {@code boolean} corresponding to the specified key, with a
	 * default value to be returned if the key was not found.
	 *
	 * @param key
	 * @param def
	 * @return {@code boolean} value or default value if the key was not found
	 *         or the value failed to be a {@code boolean}.
	 */
	public boolean getBoolean(String key, boolean def) {
		return getBoolean(options.get(key), def);
	}

	/**
	 * Gets an array of Strings associated with the provided key.
	 *
	 * @param name
	 * @return possibly empty array of strings.
	 */
	public String[] getStringArray(String name) {
		return getStringArray(name, new String[0]);
	}

	/**
	 * Gets an array of Strings associated with the provided key. If the key is
	 * missing, the default value is returned.
	 *
	 * @param name
	 * @return possibly empty array of strings.
	 */
	public String[] getStringArray(String name, String[] def) {
		String[] ret = def;
		JSONArray array = getArray(name);
		if (array != null) {
			ret = new String[array.size()];
			for (int i = 0; i < array.size(); ++i) {
				// Throws NullPointerException if any element is not a JSON string.
				ret[i] = array.get(i).isString().stringValue();
			}
		}
		return ret;
	}

	/**
	 * Gets the {@link JSONArray} corresponding to the specified key.
	 *
	 * @param key
	 * @return {@link JSONArray} value or null if the key was not found or the
	 *         value failed to be an array.
	 */
	public JSONArray getArray(String key) {
		return getArray(options.get(key));
	}

	/**
	 * Gets the {@link JSONObject} corresponding to the specified key.
	 *
	 * @param key
	 * @return {@link JSONObject} value or null if the key was not found or the
	 *         value failed to be an object.
	 */
	public JSONObject getObject(String key) {
		return getObject(options.get(key));
	}

	public JSONValue getValue(String key) {
		return options.get(key);
	}

	public void setNull(String key) {
		options.put(key, JSONNull.getInstance());
	}

	public void setString(String key, String val) {
		if (val != null) {
			options.put(key, new JSONString(val));
		}
		else {
			setNull(key);
		}
	}

	public void setNumber(String key, double val) {
		options.put(key, new JSONNumber(val));
	}

	public void setBoolean(String key, boolean val) {
		options.put(key, JSONBoolean.getInstance(val));
	}

	public void setOptions(String key, Options suboptions) {
		// Stores the same JSONObject, so later changes to suboptions show through this one.
		options.put(key, suboptions.options);
	}

	/**
	 * Static utility method to get a {@link String} from either a
	 * JSON {@link String} value or a default {@link String} value.
	 *
	 * @param val
	 * @param def
	 * @return {@link String}
	 */
	public static String getString(JSONValue val, String def) {
		// Missing key gives def, but an explicit JSON null gives null, not def.
		if (val == null) {
			return def;
		}
		else if (val.isString() != null) {
			return val.isString().stringValue();
		}
		else if (val.isNull() != null) {
			return null;
		}
		else {
			// Non-string values fall back to their JSON text, e.g. the number 5 yields "5".
			GWT.log("Warning: trying to treat JSONValue " + val + " as String.");
			return val.toString();
		}
	}

	/**
	 * Static utility method to get a guaranteed {@code double} from either a
	 * JSON {@code double} value or a default {@code double} value.
	 *
	 * @param val
	 * @param def
	 * @return {@code double}
	 */
	public static double getNumber(JSONValue val, double def) {
		return (val != null && val.isNumber() != null) ? val.isNumber().doubleValue() : def;
	}

	/**
	 * Static utility method to get a guaranteed {@code boolean} from either a
	 * JSON {@code boolean} value or a default {@code boolean} value.
	 *
	 * @param val
	 * @param def
	 * @return {@code boolean}
	 */
	public static boolean getBoolean(JSONValue val, boolean def) {
		return (val != null && val.isBoolean() != null) ? val.isBoolean().booleanValue() : def;
	}

	/**
	 * Static utility method to get a {@link JSONArray} from either a
	 * JSON {@link JSONArray} value or null.
	 *
	 * @param val
	 * @return {@link JSONArray}
	 */
	public static JSONArray getArray(JSONValue val) {
		return (val != null && val.isArray() != null) ? val.isArray() : null;
	}

	/**
	 * Static utility method to get a {@link JSONObject} from either a
	 * JSON {@link JSONObject} value or null.
	 *
	 * @param val
	 * @return {@link JSONObject}
	 */
	public static JSONObject getObject(JSONValue val) {
		return (val != null && val.isObject() != null) ? val.isObject() : null;
	}

	public JavaScriptObject getJavaScriptObject() {
		return options.getJavaScriptObject();
	}

	public JSONObject getJSONObject() {
		// Builds a new wrapper over the same underlying JavaScript object, not a copy of its data.
		return new JSONObject(options.getJavaScriptObject());
	}

	public String toJSON() {
		return options.toString();
	}

	@Override
	public String toString() {
		return toJSON();
	}

	public HashMap<String, String> toHashMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (String key : keySet()) {
			// Values go through getString, so numbers and booleans become their JSON text and JSON
			// null becomes null.
			ret.put(key, getString(key));
		}
		return ret;
	}

	private static Options root_, global_;
	private final JSONObject options;
}
