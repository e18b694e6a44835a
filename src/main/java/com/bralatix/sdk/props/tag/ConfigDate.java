/*
 * Parses a date whose text comes from a wrapped ConfigValue tag, which receives the same
 * attributes, filename and line number as this parser.
 */
package com.bralatix.sdk.props.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Attribute;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.DateParser;

/**
 * This class parses a date from the configured value.
 *
 */
public class ConfigDate extends DateParser {

	private final ConfigValue value;

	public ConfigDate(Configuration config) {
		super(config);
		value = new ConfigValue(config);
	}

	@Override
	public void addAttribute(Attribute attribute) {
		super.addAttribute(attribute);
		// Forwarding each attribute keeps the inner lookup driven by the same name and default
		// attributes as this tag.
		value.addAttribute(attribute);
	}

	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		value.setFilename(filename);
	}

	@Override
	public void setLineNumber(int lineNumber) {
		super.setLineNumber(lineNumber);
		value.setLineNumber(lineNumber);
	}

	@Override
	protected String getDateString(Scope scope) {
		// The date text is whatever the inner tag resolves for this scope.
		return value.getValue(scope);
	}
}
