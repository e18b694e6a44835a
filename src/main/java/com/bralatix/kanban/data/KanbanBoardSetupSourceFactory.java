/*
 * Builds one KanbanBoardSetupSource per SDK request from the request context, this factory's
 * configuration and the form definition.
 */
package com.bralatix.kanban.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * The SDK calls createSource() to instance a KanbanBoardSetupSource.
 *
 */
public class KanbanBoardSetupSourceFactory extends DataSourceFactory {
	public KanbanBoardSetupSourceFactory(Configuration config) {
		super(config);
	}

	/**
	 * The form source configuration parameter is part of the SDK signature but is not passed on;
	 * only the context, the factory configuration and the definition reach the new source.
	 */
	public final KanbanBoardSetupSource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition)
			throws AuthenticationException, LicenseException, MessageException {

		return new KanbanBoardSetupSource(context, getConfiguration(), definition);
	}
}
