/*
 * Date parser tag whose date text comes from a property lookup: an inner ConfigValue resolves
 * name, default and urldecode, and each setup call is forwarded to it.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.DateParser;

/**
 * This implementation of a date parse tag uses the configuration and attributes
 * to determine the date string.
 *
 */
public class ConfigDate extends DateParser {

	private final ConfigValue value = new ConfigValue();

	public ConfigDate() {
		super();
	}

	@Override
	public void setConfiguration(final Configuration config) {
		super.setConfiguration(config);
		// Every setup step is mirrored onto the inner tag, because its getValue reads its own
		// configuration and attributes, not this tag's.
		value.setConfiguration(config);
	}

	@Override
	public void addAttribute(final Attribute attr) {
		super.addAttribute(attr);
		value.addAttribute(attr);
	}

	@Override
	public void setFilename(final String filename) {
		super.setFilename(filename);
		value.setFilename(filename);
	}

	@Override
	public void setLineNumber(final int line) {
		super.setLineNumber(line);
		value.setLineNumber(line);
	}

	@Override
	protected String getDateString(final Scope s) {
		return value.getValue(s);
	}
}
