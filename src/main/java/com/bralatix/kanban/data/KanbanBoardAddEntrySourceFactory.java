package com.bralatix.kanban.data;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

/**
 * Creates the Source that adds existing entries to a Kanban board.
 */
public class KanbanBoardAddEntrySourceFactory extends DataSourceFactory {
	public KanbanBoardAddEntrySourceFactory(Configuration config) {
		super(config);
	}


	/**
	 * Will be called whenever a new source is created based on contained source
	 * configuration.
	 */
	@Override
	public final KanbanBoardAddEntrySource createSource(Context context, GetProperty formSourceConfig,
			FormDefinition definition) throws AuthenticationException {
		// "fqid" is the property key passed to the source for entry ids.
		return new KanbanBoardAddEntrySource(context, getConfiguration(), formSourceConfig, "fqid", definition);
	}
}
