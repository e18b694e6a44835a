/*
 * Looks up an entry class by name in the server-wide configuration and makes it the current
 * EntryClass in the scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.sdl.Scope;

/**
 * This tag puts the named entry class in scope.
 */
public class NamedEntryClassTag extends ConfiguredElementTag<EntryClass> {
	public NamedEntryClassTag(Configuration config) {
		super(config);
	}

	
	@Override
	protected EntryClass getConfiguredElement(Scope scope, String elementName) {
		// The lookup goes through the global ServerConfiguration instance, not the Configuration
		// passed to this tag's constructor.
		return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(elementName);
	}

	@Override
	protected void modifyScope(Scope scope, EntryClass element) {
		scope.setCurrent(EntryClass.class, element);
	}

}
