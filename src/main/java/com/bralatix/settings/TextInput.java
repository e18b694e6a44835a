package com.bralatix.settings;

import com.bralatix.sdk.Configuration;

/**
 * Just a wrapper for {@link TextArea}.
 *
 */
public class TextInput extends TextArea {
	/**
	 * Calls {@link TextArea#TextArea(Configuration)}.
	 * @param config non-null
	 */
	public TextInput(Configuration config) {
		super(config);
	}
}
