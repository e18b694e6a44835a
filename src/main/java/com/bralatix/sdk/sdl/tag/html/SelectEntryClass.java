package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * SelectEntryClass -- write a select tag listing the selectable entry classes
 */
public final class SelectEntryClass extends SelectConfiguredElement<EntryClass> {
	
	/**
	 * Constructor
	 *
	 * @param config -- the node configuration for this tag
	 */
	public SelectEntryClass(Configuration config) {
		super(config);
	}

	@Override
	protected final List<EntryClass> getConfiguredElements(Scope scope) {
		// The selectable entry classes from the server configuration become the select's options.
		return ServerConfiguration.getInstance().getEntryClassFactory().getSelectableEntryClasses();
	}
}
