package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

/**
 * This will load a list of properties from a given {@code GetProperty} instance for the given name and set it to the
 * set attribute in the scope. This defaults as a list if no type is given.
 *
 * <p>
 * Attributes:<br>
 *     name - (optional) the name of the property to look up. If this attribute is not supplied the property name
 *            will come from the <code>name</code> property
 *     regex - (optional) regex to apply when loading the value (if the regex is not fixed
 *             the attribute will be evaluated at runtime)
 *     type - (optional, defaults to list) the collection type. Supported collection types include: list, set.
 *     set - (optional, defaults to list) name where to set the list
 *     global - (optional, defaults to false) boolean whether to set this variable globally
 * <p>
 * Configuration:<br>
 *     * name - property name to look up
 *
 */
public class ConfigLoadList extends ConfigTag {

	public static final String ATTR_NAME = "name";
	public static final String ATTR_SET = "set";
	public static final String ATTR_REGEX = "regex";
	public static final String ATTR_GLOBAL = "global";

	//if non-null keep and keep using
	private volatile Pattern cachedPattern;

	public ConfigLoadList(Configuration config) {
		super(config);
	}

	/**
	 * The pattern is cached only when the regex text is fixed; runtime expressions are compiled on
	 * each call.
	 */
	private final Pattern getPattern(Scope scope) {
		if (cachedPattern != null) {
			return cachedPattern;
		}
		Attribute regex = getAttributeByName(ATTR_REGEX);
		if (regex == null) {
			return null;
		}
		// An invalid regex throws PatternSyntaxException out of eval.
		Pattern ret = Pattern.compile(regex.eval(scope));
		//cache if fixed value
		if (regex.isFixedText()) {
			// Concurrent first calls may each compile the pattern, and the last one to write is
			// kept, which gives the same result.
			cachedPattern = ret;
		}
		return ret;
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) {
		GetProperty get = get(scope);
		// Without a GetProperty no variable is set, so any earlier value of the variable stays.
		if (get == null) {
			return;
		}
		// The variable defaults to the name "list"; global decides whether it goes to global or
		// local scope.
		String variableName = getAttributeValue(ATTR_SET, scope, "list");
		Collection<String> collection = getCollection(scope, get);
		if (getBooleanAttributeValue(ATTR_GLOBAL, scope)) {
			scope.setGlobalVariable(variableName, collection);
		}
		else {
			scope.setVariable(variableName, collection);
		}
	}

    private final Collection<String> getCollection(Scope scope, GetProperty get) {
    	String name = getAttributeValue(ATTR_NAME, scope, SimpleProperties.loadString(getConfiguration(), ATTR_NAME, null));
		Pattern regex = getPattern(scope);
		Collection<String> collection = createCollection(scope);
    	if(regex == null) {
        // The 2 is passed through to loadList as given and is not explained here.
        SimpleProperties.loadList(get, name, collection, 2);
    	}
    	else {
    	  SimpleProperties.loadList(get, name, collection, regex);
    	}
		return collection;
    }

    private final Collection<String> createCollection(Scope scope) {
    		Collection<String> collection;
    		// An unknown or empty type falls to the default and builds a list. A set keeps
    		// insertion order and drops duplicates.
    		switch(getAttributeValueTrimmedOrEmpty("type", scope).toLowerCase()) {
    		case "set":
          collection = new LinkedHashSet<String>();
    			break;
    		default:
    		case "list":
          collection = new ArrayList<String>();
    			break;
    		}
    		return collection;
    }
}
