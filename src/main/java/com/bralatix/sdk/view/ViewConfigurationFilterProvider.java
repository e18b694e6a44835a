package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

/**
 * A view filter provider that takes in account view configuration filter directives.
 */
public class ViewConfigurationFilterProvider extends GenericFilterProvider {

	/**
	 * Create a filter provider for the given context using the current view.
	 * This will apply authors filtering if it is configured and entry type filtering.
	 */
	public ViewConfigurationFilterProvider(Context context) {
		super(context);
	}

	/**
	 * Get the type of the current view.
	 */
	private final String getViewType() {
		return context.getViewAssembly().getConfiguration().getName();
	}

	@Override
	protected String getAuthorFilterTypeName() {
		// These keys repeat ViewProperties.AUTHOR_FILTER_TYPE and AUTHOR_FILTER_USERS as literals,
		// so rename them together.
		return viewConfig().getProperty("author_filter_type");
	}

	@Override
	protected String getAuthorIdsSpec() {
		return viewConfig().getProperty("author_filter_users");
	}

	@Override
	protected final EntryTypeFilterProvider getEntryTypeFilterProvider() {
		// A new provider is built on each call, so it reads the view configuration as it is at
		// that moment.
		return new ConfiguredFilterProvider(viewConfig(), getViewType());
	}
	
	/**
	 * Get the view's configuration.
	 */
	private final GetProperty viewConfig() {
		return context.getViewAssembly().getConfiguration();
	}
}
