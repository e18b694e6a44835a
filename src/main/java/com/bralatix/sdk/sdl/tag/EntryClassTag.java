/*
 * Provides the configured-element tag for entry classes, looked up by name in the server
 * configuration's entry class factory; modifyScope adds nothing to the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.config.tag.ConfiguredElementTag;

/**
 * Configured element tag for entry classes, looked up by name.
 */
public class EntryClassTag extends ConfiguredElementTag<EntryClass> {
	public EntryClassTag(Configuration config) {
		super(config);
	}

	
	public static final EntryClass getCurrentEntryClass(Scope scope) {
		// Returns null when the current configured element is missing or is not an EntryClass.
		ConfiguredElement element = ConfiguredElements.getCurrentConfiguredElement(scope);
		// Safe to cast down.
		if (!(element instanceof EntryClass))
			return null;
		return (EntryClass)element;
	}

	@Override
	protected EntryClass getConfiguredElement(Scope scope, String elementName) {
		// The scope is unused here, so the result depends only on elementName.
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(elementName);
	}

	@Override
	protected void modifyScope(Scope scope, EntryClass element) {
	}

}
