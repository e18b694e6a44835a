package com.bralatix.sdk.sdl.tag.html;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;

/**
 * SelectFormFactory -- write a select tag listing the selectable form factories
 */
public final class SelectFormFactory extends SelectConfiguredElement<FormFactory> {

	/**
	 * Constructor
	 *
	 * @param node -- the node configuration for this tag
	 */
	public SelectFormFactory(Configuration node) {
		super(node);
	}
	
	@Override
	protected final List<FormFactory> getConfiguredElements(Scope scope) {
		// The selectable form factories from the server configuration become the select's options.
		return ServerConfiguration.getInstance().getDataFactory().getSelectableFormFactories();
	}
}
