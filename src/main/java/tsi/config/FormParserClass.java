/*
 * Pairs a FormParser class with its properties; equality and hashing use only the class, so two
 * instances holding different properties are treated as the same entry in hashed collections.
 */
package tsi.config;

import com.bralatix.sdk.FormParser;

import java.util.Properties;

/**
 * Internal wrapper structure for the FormParserFactory.
 */
final class FormParserClass
{
	public final Class<? extends FormParser> cls;
	public final Properties props;
	
	FormParserClass(
		Class<? extends FormParser> cls,
		Properties props )
	{
		this.cls = cls;
		this.props = props;
	}
	
	public final boolean equals(
		Object other )
	{
		if( other instanceof FormParserClass )
		{
			return ((FormParserClass)other).cls.equals( cls );
		}
		return false;
	}

	public final int hashCode()
	{
		// The factor of 7 still leaves the hash depending only on cls, which keeps it consistent
		// with equals.
		return cls.hashCode() * 7;
	}

	public final String toString()
	{
		return "[cls=" + cls + " props=" + props + "]";
	}
}
