package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;

/**
 * A tag that returns a date set in the configuration file.
 * 
 * @see com.bralatix.sdk.sdl.tag.DateParser DateParser for info on the format parameter
 * 
 */
public class ConfigDate extends DateParser
{

	/**
	 * A private ConfigValue resolves the date string, so it must get the same configuration,
	 * attributes, filename and line number as this tag.
	 */
	private final ConfigValue value;

	public ConfigDate(Configuration config)
	{
		// This tag and the inner value share the configuration; the overrides below forward the
		// attributes and children too.
		super(config);
		value = new ConfigValue(config);
	}

	@Override
	public void addAttribute(Attribute attribute)
	{
		super.addAttribute(attribute);
		value.addAttribute(attribute);
	}

	@Override
	public void setFilename(String filename)
	{
		super.setFilename(filename);
		value.setFilename(filename);
	}

	@Override
	public void setLineNumber(int lineNumber)
	{
		super.setLineNumber(lineNumber);
		value.setLineNumber(lineNumber);
	}

	@Override
	protected String getDateString(Scope scope)
	{
		// May be null when nothing is configured; DateParser handles that case.
		return value.getValue(scope);
	}
}
