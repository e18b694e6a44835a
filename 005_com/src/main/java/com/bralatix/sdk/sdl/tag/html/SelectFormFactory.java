package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * Outputs a select element of form factories for the user to use as they
 * create a new form or create a new page.
 * 
 */
public final class SelectFormFactory extends SelectConfiguredElement<FormFactory> {

	@Override
	protected final List<FormFactory> getConfiguredElements(Scope scope) {
		// The option list comes from the server-wide data factory; the scope is not consulted, so
		// every page gets the same selectable factories.
		return ServerConfiguration.getInstance()
				.getDataFactory()
				.getSelectableFormFactories();
	}

}
