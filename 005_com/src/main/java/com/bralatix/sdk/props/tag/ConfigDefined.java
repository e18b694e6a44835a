/*
 * Boolean tag that is true when at least one of several candidate property names has a value in
 * the provider's store. Candidates come from the name attributes or, when there are none, from the
 * configuration's name list. They are tried in order, and the first value found can be copied into
 * a scope variable.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This tag validates if a configuration key exists.
 *
 */
public class ConfigDefined extends ConfigBoolean {

	public static final String ATTR_SET = "set";

	@Override
	public final boolean isTrue(final Scope s) {
		final GetProperty get = get(s);
		if (get == null) {
			return false;
		}
		if (hasValue(s, get)) {
			return true;
		}
		return false;
	}

	protected boolean hasValue(final Scope s, final GetProperty get) {
		final String val;
		final Attribute[] names = getAttributesByName(ATTR_NAME);
		// Any name attribute replaces the configuration list entirely.
		if (ArrayUtils.isEmpty(names)) {
			val = lookUsingNamesFromProps(s, get);
		} else {
			val = lookUsingNamesFromAttrs(s, get, names);
		}

		if (val == null) {
			return false;
		}
		return true;
	}

	protected String lookUsingNamesFromAttrs(final Scope s, final GetProperty get, final Attribute[] names) {
		// Streams are lazy, so each attribute is evaluated only as the iterator reaches it, and
		// names after the first hit are never evaluated.
		return lookUsingNames(s, get, Arrays.stream(names).map(attr -> attr.eval(s)).iterator());
	}

	protected String lookUsingNamesFromProps(final Scope s, final GetProperty get) {
		return lookUsingNames(s, get, SimpleProperties.loadList(getConfiguration(), ATTR_NAME).iterator());
	}

	protected String lookUsingNames(final Scope s, final GetProperty get, final Iterator<String> names) {
		final String ret = lookUsingNamesImpl(s, get, names);
		if (ret == null) {
			return null;
		}
		// The set variable is written only on a hit, so a miss leaves any earlier value of that
		// variable untouched.
		final String set = getAttributeValue(ATTR_SET, s);
		if (set != null) {
			s.setVariable(set, ret);
		}
		return ret;
	}

	private final String lookUsingNamesImpl(final Scope s, final GetProperty get, final Iterator<String> names) {
		String v;
		// Example: with names a, b and c, where a is missing and b is "x", the result is "x" and c
		// is never queried; an empty iterator returns null.
		if (names.hasNext()) {
			final String name = names.next();
			v = get.getProperty(name);
			if (v != null) {
				// This first property was found, so return it
				return v;
			}
			// This first property was not found, so try the rest
			// of them.
			while (names.hasNext()) {
				v = get.getProperty(names.next());
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}
