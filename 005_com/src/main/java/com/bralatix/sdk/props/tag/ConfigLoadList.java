/*
 * Loads a list-valued property from the provider's store into a collection and stores it in a
 * scope variable, either local or global. The type attribute picks the collection kind, and an
 * optional regex attribute switches to the loading overload that takes a pattern.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

public class ConfigLoadList extends ConfigTag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_SET = "set";
	public static final String ATTR_REGEX = "regex";
	public static final String ATTR_GLOBAL = "global";
	/**
	 * Holds the compiled regex only when the attribute is fixed text, so a regex that is evaluated
	 * per scope is compiled again on every call. The field is volatile so other threads see it,
	 * and a race at worst compiles the same pattern twice.
	 */
	private volatile Pattern cachedPattern;

	private final Pattern getPattern(final Scope s) {
		if (cachedPattern != null) {
			return cachedPattern;
		}
		final Attribute regex = getAttributeByName(ATTR_REGEX);
		if (regex == null) {
			return null;
		}
		final Pattern ret = Pattern.compile(regex.eval(s));
		if (regex.isFixedText()) {
			cachedPattern = ret;
		}
		return ret;
	}

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		final GetProperty get = get(s);
		if (get == null)
			return;
		// Without a set attribute, the result goes into a variable named list.
		final String var = getAttributeValue(ATTR_SET, s, "list");
		final Collection<String> result = getCollection(s, get);
		if (getBooleanAttributeValue(ATTR_GLOBAL, s)) {
			s.setGlobalVariable(var, result);
		} else {
			s.setVariable(var, result);
		}
	}

	private final Collection<String> getCollection(final Scope s, final GetProperty gp) {
		final String name = getAttributeValue(ConfigValue.ATTR_NAME, s, SimpleProperties.loadString(getConfiguration(), ConfigValue.ATTR_NAME, null));
		final Pattern regex = getPattern(s);
		final Collection<String> collection = createCollection(s);
		if (regex == null) {
			SimpleProperties.loadList(gp, name, collection, 2);
		} else {
			SimpleProperties.loadList(gp, name, collection, regex);
		}
		return collection;
	}

	private final Collection<String> createCollection(final Scope s) {
		final Collection<String> collection;
		// Matching uses trimmed, lower-cased text, so "Set" or " set " gives an insertion-ordered
		// LinkedHashSet that drops duplicates, and any other value gives an ArrayList.
		switch (getAttributeValueTrimmedOrEmpty("type", s).toLowerCase()) {
			case "set":
				collection = new LinkedHashSet<>();
				break;
			default:
				collection = new ArrayList<>();
		}
		return collection;
	}
}
