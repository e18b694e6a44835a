/*
 * Builds a single-select setting editor whose options are the facets offered by one named search
 * engine. The engine name comes from the required non-blank engine property at construction, but
 * the engine itself is looked up from the server configuration on every editor request.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.search.Facet;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.settings.Select;

/**
 * <p>Facet selector.</p>
 */
public final class FacetSelect
		extends Select
{
	//****************
	//*  CONSTRUCTOR
	//****************

	public FacetSelect(Configuration config)
	{
		super(config);
		this.engineName = getRequiredNonBlankProperty(config, "engine");
	}

	//********************************
	//*  FIELDS AND OVERRIDDEN FIELDS
	//********************************

	//  Properties.

	private final String engineName;

	//****************
	//*  IMPLEMENTATION
	//****************

	private final SearchEngine getEngine()
	{
		return ServerConfiguration.getInstance().getSearchFactory().getSearchEngine(engineName);
	}

	//********************
	//*  PUBLIC INTERFACE
	//********************

	@Override
	public final SettingEditor getEditor(SettingContainer container)
	{
		SingleSelectEditor ret = getSelectEditor(container);
		SearchEngine engine = getEngine();
		// With no engine of that name, the editor is returned with no facet options.
		if (engine != null)
		{
			for (Facet f : engine.getAvailableFacets())
			{
				// The stored value is the facet's field name; the shown label is its display name.
				ret.addOption(f.getFieldName(), f.getDisplayName());
			}
		}
		return ret;
	}
}
