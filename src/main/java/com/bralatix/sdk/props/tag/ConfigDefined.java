package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;
import java.util.List;

/**
 * This will return if the property is defined, based on the {@code GetProperty} instance configured for the server.<br>
 * <p>
 * Attributes:<br>
 *     name - the name(s) of the property to look up. If this attribute is not supplied
 *            the property name(s) will come from the <code>name</code> property.
 *     set - the variable name to set in the scope
 * <p>
 * Configuration:<br>
 *     name - property name(s) to look up
 *
 */
public class ConfigDefined extends ConfigBoolean {

	public static final String ATTR_SET = "set";

	public ConfigDefined(Configuration config) {
		super(config);
	}

	@Override
	public final boolean isTrue(Scope scope) {
		GetProperty get = get(scope);
		if (get == null) {
			return false;
		}
		// With no GetProperty the tag is false.
		if (hasValue(scope, get)) {
			return true;
		}
		return false;
	}

	/**
	 * Meant for an override to make custom lookup decisions.
	 *
	 * @return true if the desired properties are defined
	 */
	protected boolean hasValue(Scope scope, GetProperty get) {
		String value;
		List<Attribute> nameAttrs = getAttributesByName(ATTR_NAME);
		// When any name attribute exists, the configured name list is ignored entirely.
		if (nameAttrs.isEmpty()) {
			value = lookUsingNamesFromProps(scope, get);
		}
		else {
			value = lookUsingNamesFromAttrs(scope, get, nameAttrs);
		}
		// Only a null result counts as undefined; an empty string counts as defined.
		if (value == null) {
			return false;
		}
		return true;
	}

	protected String lookUsingNamesFromAttrs(final Scope scope, final GetProperty get, List<Attribute> names) {
		// Each name attribute is evaluated in order, and evaluation stops at the first defined
		// property.
		return lookUsingNames(scope, get, names.stream().map((Attribute attr) -> attr.eval(scope)).iterator());
	}

	protected String lookUsingNamesFromProps(final Scope scope, final GetProperty get) {
		return lookUsingNames(scope, get, SimpleProperties.loadList(getConfiguration(), ATTR_NAME).iterator());
	}

	protected String lookUsingNames(final Scope scope, final GetProperty get, Iterator<String> names) {
		String value = lookUsingNamesImpl(scope, get, names);
		if (value == null) {
			return null;
		}
		// The set variable is written only when a value was found, so a miss leaves any earlier
		// value in the scope.
		String set = getAttributeValue(ATTR_SET, scope);
		if(set != null) {
			scope.setVariable(set, value);
		}
		return value;
	}

	/**
	 * Returns the value of the first name that has a non-null property, or null when none do or
	 * there are no names.
	 */
	private final String lookUsingNamesImpl(final Scope scope, final GetProperty get, Iterator<String> names) {
		if (!names.hasNext()) {
			return null;
		}
		//start with the first
		String name = names.next();
		String value = get.getProperty(name);
		if (value != null) {
			return value;
		}
		while(names.hasNext()) {
			value = get.getProperty(names.next());
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
