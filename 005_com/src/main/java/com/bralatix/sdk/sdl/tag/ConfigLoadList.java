package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Loads the list of configuration properties under the given name (optionally
 * matching a regular expression) and sets it into a variable, either in the
 * current scope or globally.
 * 
 * @see SimpleProperties#loadList(com.bralatix.sdk.props.GetProperty, String, List, java.util.regex.Pattern)
 * 
 */
public class ConfigLoadList extends ConfigTag
{
	public ConfigLoadList(Configuration config)
	{
		super(config);
	}

	/** Defines the config namespace which is the root for this lookup */
	public static final String ATTR_NAME = "name";
	/** the ${variable} into which the list value is written to */
	public static final String ATTR_SET = "set";
	/** A regular expression for un-common naming of properties */
	public static final String ATTR_REGEX = "regex";
	
	/** Set the variable into the global variable tree */
	public static final String ATTR_GLOBAL = "global";
	
	/**
	 * Set only when the regex attribute is fixed text; a regex built from variables is recompiled
	 * on every evaluation.
	 */
	private volatile Pattern cachedPattern;

	/**
	 * Looks for a regular expression in the attributes and returns the pattern or null
	 */
	private final Pattern getPattern(Scope scope)
	{
		// Two threads may both compile; each gets an equivalent pattern.
		if ( cachedPattern != null )
		{
			return cachedPattern;
		}
		Attribute regex = getAttributeByName( ATTR_REGEX );
		if ( regex == null )
		{
			return null;
		}
		// An invalid regex throws PatternSyntaxException from compile.
		Pattern ret = Pattern.compile( regex.eval( scope ) );
		if ( regex.isFixedText() )
		{
			cachedPattern = ret;
		}

		return ret;
	}

	@Override
	public final void eval( Scope scope, PrintWriter out )
	{
		GetProperty get = get( scope );
		// Without a configuration source nothing is set, not even an empty list.
		if ( get == null )
		{
			return;
		}
		// With no set attribute the list goes into the variable "list".
		String variableName = getAttributeValue( ATTR_SET, scope, "list" );

		List<String> list = getList(scope, get);
		if ( NativeTypeConversion.stringToBoolean( getAttributeValue( ATTR_GLOBAL, scope, null ), false ) )
		{
			scope.setGlobalVariable( variableName, list );
		}
		else
		{
			scope.setVariable( variableName, list );
		}
	}

	private final List<String> getList(Scope scope, GetProperty get)
	{
		// The attribute overrides the tag's configured name property.
		String name = getAttributeValue( ATTR_NAME, scope,
				SimpleProperties.loadString( getConfiguration(), ATTR_NAME, null ) );
		Pattern regex = getPattern( scope );
		List<String> list = new ArrayList<String>();

		// load the values into a list of Strings set into scope
		// for iteration:
		if ( regex == null )
		{
			// The final argument is passed through unchanged to loadList.
			SimpleProperties.loadList( get, name, list, 2);
		}
		else
		{
			SimpleProperties.loadList( get, name, list, regex);
		}
		return list;
	}

}
