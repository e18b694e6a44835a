package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.util.ArrayList;

/**
 * A Boolean Tag that provides configuration information. The Boolean part is in
 * the containing tag (e.g if, unless or case tags) to decide what to do
 * depending on the result (a bool) of this tag.
 * 
 * This tag extends {@link ConfigBoolean}, but instead of checking for a
 * property, checks for the definition of that property (This lets yo u have
 * properties that are named like "yadda.yadda.yes-sure.true-value;).
 * 
 * Otherwise, most of the functionality is inherited.
 * 
 * @see ConfigBoolean
 * @see ConfigValue
 * @see ConfigProvider
 */
public class ConfigDefined extends ConfigBoolean {
	public ConfigDefined(Configuration config) {
		super(config);
	}

	public static final String ATTR_SET = "set"; // Returns the value if the
													// first name is found
													// into the named set
													// variable; when used as a
													// tag attribute *instead*
													// of the name, would be
													// really convenient for
													// having both test and
													// assignment in one go.

	/**
	 * Over-ride: checks that one of the names is defined as a non-null
	 * value. Goes ahead and assigns the "set" parameter if the first name
	 * is defined.
	 * 
	 * @see ConfigBoolean
	 */
	@Override
	public boolean isTrue(Scope scope) {

		// The result depends only on whether a name is defined, not on its value; an empty string
		// still counts as defined.
		String value = null;

		GetProperty get = configprovider() != null ? configprovider()
				.getConfig(this, scope) : null;

		if (get != null) {

			Attribute[] names = getAttributesByName(ATTR_NAME).toArray(new Attribute[0]);

			// Name attributes take precedence; the configured name list is used only when the tag
			// has none.
			if (names == null || names.length <= 0) {
				value = lookUsingNamesFromProps(scope, get);
			} else {
				value = lookUsingNamesFromAttrs(scope, get, names);
			}
		}

		return value != null;
	}

	protected String lookUsingNamesFromAttrs(Scope scope, GetProperty get,
			Attribute[] names) {
		String value;
		String name;
		String set;
		int i;
		// Assumes at least one name, which isTrue guarantees.
		name = names[0].eval(scope);
		// try the first name given by the attributes
		value = get.getProperty(name);

		// "set" is assigned only when the first name is found; a hit on a later name returns
		// without setting anything.
		if (value == null) {
			for (i = 1; i < names.length; i++) {
				name = names[i].eval(scope);

				// try the remaining names from the attributes
				value = get.getProperty(name);

				if (value != null) {
					return value;
				}
			}

		} else {

			set = getAttributeValue(ATTR_SET, scope);
			// If the set attribute is missing its null name is passed on as is.
			scope.setVariable(set, value);
		}
		return value;
	}

	protected String lookUsingNamesFromProps(Scope scope, GetProperty get) {

		// Retrieve a list "name" from this tag's props, and
		// iterate from there
		int sz;
		int i;
		String name;
		String value;
		String set;

		ArrayList<String> names = new ArrayList<String>();

		// first look for a property-specified name, in case attributes are used
		// for control parameters
		SimpleProperties.loadList(getConfiguration(), ATTR_NAME, names, 1);
		// An empty configured list means nothing is defined.
		if (names.isEmpty()) {
			value = null;
		} else {
			name = names.get(0);
			value = get.getProperty(name);

			// As with attributes, only a match on the first name assigns "set".
			if (value != null) {
				set = getAttributeValue(ATTR_SET, scope);
				scope.setVariable(set, value);
			} else {

				sz = names.size();
				for (i = 1; i < sz; i++) {
					value = get.getProperty(names.get(i));
					if (value != null)
						break;
				}

			}

		}
		return value;

	}

}
