package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Entry;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Decorates an entry by writing a derived form of it to an output writer.
 */
public abstract class EntryDecorator extends ConfiguredElement {

	/**
	 * Implementations must only ever *append* text to the writer.
	 */
	public abstract void decorate(Entry e, PrintWriter out) throws IOException;

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		/*
		 * Nothing to validate.
		 */
		return false;
	}
}
