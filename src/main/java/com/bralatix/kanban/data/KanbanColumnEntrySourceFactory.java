/*
 * Creates a new KanbanColumnEntrySource on each createSource call, giving it the factory's
 * configuration, the per-form source config and default SDK parameters.
 */
package com.bralatix.kanban.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.EntrySourceFactory;

public class KanbanColumnEntrySourceFactory extends EntrySourceFactory {
	public KanbanColumnEntrySourceFactory(Configuration config) {
		super(config);
	}

	/**
	 * Builds the column source with default parameters derived from the form source config and the
	 * definition.
	 */
	public final KanbanColumnEntrySource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition)
			throws AuthenticationException {

		// The parameters are built first because the source constructor reads them; for new
		// entries that constructor may throw MessageException or ConfigurationException when the
		// form's board or column type is unusable.
		return new KanbanColumnEntrySource(context, getConfiguration(), definition,
				formSourceConfig, createDefaultParameters(context, formSourceConfig, definition));
	}
}
