package com.bralatix.sdk.export;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Exporter that renders the export SDL with the default final producer and no processors.
 * 
 */
@Deprecated
public class GenericExporter extends ClassicExporter {

	public static final String EXPORT_SDL_PROPERTY_NAME = "exportsdl";
	public static final String ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME = "entryId2internalId";

	// entry ID to internal ID map, exposed to templates during the initial rendering
	private final Map<String, String> entryId2internalId = new HashMap<>();

	public GenericExporter(Context context, Configuration config, GetProperty settings) {
		super(context, config, settings);
	}

	/**
	 * Uses the default SDL evaluator final producer.
	 */
	protected Producer<ExportFailedException> getProducer() {

		return getDefaultSdlEvaluatorFinalProducer();
	}

	/**
	 * No processors are used.
	 */
	protected Iterator<Processor<ExportFailedException>> getProcessors() {

		return Collections.emptyIterator();
	}

	/**
	 * Adds a couple of first-pass-render variables to the document scope. These are for accessing export settings, and
	 * for allowing users to add entry IDs to our ID map. Also saves the logo image.
	 */
	public void modifyScopeForInitialRendering(Scope scope) {

		scope.setVariable(SETTINGS_SDL_VARIABLE_NAME, getSettings());
		// Set as a global variable so entries added in nested scopes go into this exporter's map.
		scope.setGlobalVariable(ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME, getEntryId2InternalIdMap());

		// The returned logo is ignored; the method is only called for its scope variables.
		saveLogoImage(scope);
	}

	/**
	 * Returns the entry ID to internal ID map as a GetProperty.
	 */
	public final GetProperty getEntryId2InternalIdGetProperty() {

		// Gives a view of the map built while rendering.
		return SimpleProperties.asGetProperty(getEntryId2InternalIdMap());
	}

	private final Map<String, String> getEntryId2InternalIdMap() {

		return entryId2internalId;
	}
}
