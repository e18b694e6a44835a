package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;

/**
 * <p>A tag that returns a number set in the configuration file.  Attempts to convert values to double or long.
 * If passed value is null, returns null, if not a number in general, or not of the expected form,
 * returns null.</p>
 * 
 */
public class ConfigNumber extends ConfigValue
{
	public ConfigNumber(Configuration config)
	{
		super(config);
	}


	public static final String ATTR_TYPE = "type";

	/**
	 * Valid number format identifier - double, anything else is assumed to be long.
	 */
	public static final String TYPE_DOUBLE = "double";
	
	/**
	 * Valid number format identifier
	 */
	public static final String TYPE_LONG = "long";

	/**
	 * Get the string from the super call, then convert it to either double or long.
	 * If the results can't be converted to a double or long, the result is null.
	 */
	@Override
	protected String getValue( Scope scope, GetProperty get, String name )
	{
		// A property that is not defined stays null.
		String value = super.getValue(scope, get, name);
		
		if( value == null ) {
			return null;
		}
		
		// Only the exact text "double" selects double; anything else, or no type, parses as long.
		if( TYPE_DOUBLE.equals( getAttributeValueOrConfigurationProperty(scope, ATTR_TYPE, ATTR_TYPE, TYPE_LONG)) ) {
			return valueAsDoubleAsString( value );
		}
		else
		{
			return valueAsLongAsString( value );
		}
	}
	

	private final static String valueAsDoubleAsString(String value) {
		// NaN marks a parse failure, so a configured "NaN" also returns null.
		double doubleVal = NativeTypeConversion.stringToDouble(value, Double.NaN);
		if ( Double.isNaN(doubleVal) )
		{
			return null;
		}
		return String.valueOf(doubleVal);
	}


	private final static String valueAsLongAsString(String value) {
		try
		{
			// Strict: "1.5", " 2" or values outside the long range return null rather than being
			// truncated.
			return String.valueOf( Long.parseLong( value ) );
		}
		catch ( NumberFormatException nfe)
		{
			return null;
		}
	}

}
