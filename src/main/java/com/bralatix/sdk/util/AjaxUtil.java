/*
 * Turns Java objects into text for browser scripts: JSON through two shared Gson instances,
 * compact or pretty-printed, both writing null fields, and hand-built JavaScript object and array
 * literals. map2associativearray and list2array call getJavaScriptSafeMemberValue for each
 * element, which calls back into them for nested maps and lists, so nesting carries through. Keys
 * are double-quoted, string values single-quoted, and both go through FormUtil.cvtForJavaScript.
 */
package com.bralatix.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AjaxUtil {
	private static final Gson JSON_NORMAL =
			new GsonBuilder().serializeNulls().create();
	private static final Gson JSON_PRETTY =
			new GsonBuilder().serializeNulls().setPrettyPrinting().create();

	private AjaxUtil() { }
	
	public static final void print(PrintWriter out, Object object, boolean pretty) {
		if (pretty)
			JSON_PRETTY.toJson(object, out);
		else
			JSON_NORMAL.toJson(object, out);		
	}
	
	public static final void print(PrintWriter out, Object object) {
		print(out, object, false);
		
	}

	public static final JsonElement toJsonElement(Object object) {
		return JSON_NORMAL.toJsonTree(object);	
	}
	
	public static final String toJson(Object object) {
		return JSON_NORMAL.toJson(object);		
	}
	
	public static final String map2associativearray(Map<?,?> map) {
		// Entries come out in the map's own key iteration order.
		return map2associativearray(map, map.keySet());
	}
	
	/**
	 * Keys that have no entry in the map get a null value, written as bare null.
	 */
	public static final String map2associativearray(Map<?,?> map, Collection<?> keys) {
		Iterator<?> keyiter = keys.iterator();
		StringBuilder js = new StringBuilder("{");
		// The first entry is written before the loop so commas go only between entries; an empty
		// key collection yields "{}".
		if (keyiter.hasNext()) {
			Object key = keyiter.next();
			String membername = getJavaScriptSafeMemberName(key);
			String memberval = getJavaScriptSafeMemberValue(map.get(key));
			js.append(membername);
			js.append(":");
			js.append(memberval);
			while (keyiter.hasNext()) {
				key = keyiter.next();
				membername = getJavaScriptSafeMemberName(key);
				memberval = getJavaScriptSafeMemberValue(map.get(key));
				js.append(",");
				js.append(membername);
				js.append(":");
				js.append(memberval);
			}			
		}
		js.append("}");
		return js.toString();
	}

	public static final String list2array(List<?> list) {
		StringBuilder sb = new StringBuilder("[");
		// A null list yields "[]", the same as an empty one.
		if (list != null) {
			Iterator<?> i = list.iterator();
			if (i.hasNext()) {
				sb.append(getJavaScriptSafeMemberValue(i.next()));
				while (i.hasNext()) {
					sb.append(',').append(getJavaScriptSafeMemberValue(i.next()));
				}
			}
		}
		sb.append(']');
		return sb.toString();
	}
	
	private static final String getJavaScriptSafeMemberName(Object member) {
		// A null key becomes the quoted name "null", so it can clash with a real key "null".
		if (member == null)
			return ("\"null\"");
		else {
			String name = FormUtil.cvtForJavaScript(member.toString());
			return ('"'+name+'"');
		}
	}
	
	/**
	 * Numbers and booleans are written bare; any other type falls through to a quoted toString().
	 */
	private static final String getJavaScriptSafeMemberValue(Object value) {
		if (value == null)
			return "null"; // unquoted
		else if ((value instanceof Number) || (value instanceof Boolean))
			return value.toString();
		else if (value instanceof Map<?,?>)
			return map2associativearray((Map<?,?>)value);
		else if (value instanceof List<?>)
			return list2array((List<?>)value);
		else
			return jsString(value);
	}

	private static final String jsString(Object value) {
		return ('\''+FormUtil.cvtForJavaScript(value.toString())+'\'');
	}
}
