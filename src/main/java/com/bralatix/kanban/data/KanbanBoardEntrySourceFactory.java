package com.bralatix.kanban.data;

import com.bralatix.sdk.Configuration;

import com.google.common.collect.ImmutableMap;
import com.bralatix.kanban.KanbanUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import tsi.sdk.data.EntrySourceFactory;
import tsi.sdk.data.entry.DefaultParameters;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.EntrySourceOperationType;

/**
 * Defines the Source that will handle the creation of entries of a type specific to
 * the DataSourceFactory registered to this class.
 */
public final class KanbanBoardEntrySourceFactory extends EntrySourceFactory {
	public KanbanBoardEntrySourceFactory(Configuration config) {
		super(config);
	}


	/**
	 * Builds the single property template.fqid = the default template's fqid, used as form
	 * defaults.
	 */
	private static final GetProperty getDefaultTemplateProperties(TractionId defaultTemplateId) {
		return SimpleProperties.asGetProperty(ImmutableMap.of(SimplePropertyNameMapper.ns("template", "fqid"), String.valueOf(defaultTemplateId.getFqid())));
	}

	@Override
	public final KanbanBoardEntrySource createSource(Context context, GetProperty formSourceConfig,
			FormDefinition definition) throws AuthenticationException {
		return new KanbanBoardEntrySource(context, getConfiguration(), definition, formSourceConfig,
				createBoardDefaultParameters(context, formSourceConfig, definition));
	}

	private static DefaultParameters createBoardDefaultParameters(Context context, GetProperty formSourceConfig,
			FormDefinition definition) {
		DefaultParameters defaultParams = createDefaultParameters(context, formSourceConfig, definition);

		// For a new entry with a template, if a default Kanban template is
		// available, we set it as the default template fqid so that the
		// matching board is automatically inherited
		EntrySourceOperation operation = defaultParams.getOperation();
		// Only a plain new entry that already asks for a template gets the default Kanban template
		// swapped in.
		if (operation.getType() == EntrySourceOperationType.NEW_NORMAL && operation.getTemplate() != null) {
			Entry defaultTemplate = KanbanUtil.getDefaultTemplate(context);
			if (defaultTemplate != null) {
				// The template fqid is layered as defaults under the form's own properties, with
				// "fqid" and "exact" as the extra parameters.
				return new DefaultParameters(context, formSourceConfig,
						definition.getFormProperties().withDefaults(getDefaultTemplateProperties(defaultTemplate.getTractionId())),
						"fqid", "exact");
			}
		}

		return defaultParams;
	}
}
