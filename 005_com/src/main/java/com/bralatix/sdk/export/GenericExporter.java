package com.bralatix.sdk.export;

import com.bralatix.sdk.Exporter;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.ExportUtil;
import com.bralatix.sdk.util.process.Processor;
import com.bralatix.sdk.util.process.Producer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A base-level exporter whose output is produced by a single SDL template defined via the export
 * configuration.
 * 
 * @deprecated Exporters implement {@link Exporter#getProducer()} and
 *             {@link Exporter#getProcessors()} directly.
 */
@Deprecated
public class GenericExporter extends Exporter {
    
    /**
     * The name of the property used by {@link GenericExporter}s to retrieve/specify the name of
     * the SDL template involved in generation of the lone final/intermediate result.
     */
    public static final String EXPORT_SDL_PROPERTY_NAME = "exportsdl";

    /**
     * The name of the SDL variable containing settings available when generating the intermediate
     * and final output of this exporter.
     */
    public static final String SETTINGS_SDL_VARIABLE_NAME = "exportsettings";

    /**
     * The name of the SDL variable containing mappings from Entry IDs to internal/intermediate IDs.
     * @see #entryId2internalId
     * @see #getEntryId2InternalIdGetProperty()
     * @see #getEntryId2InternalIdMap()
     */
    public static final String ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME = "entryId2internalId";

    /**
     * The actual mappings of entry identifiers to internal ID numbers. See
     * {@link #getEntryId2InternalIdMap()}.
     * @see #getEntryId2InternalIdGetProperty()
     * @see #ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME
     */
    private final Map<String, String> entryId2internalId = new HashMap<String, String>();

    /**
     * Returns the final output producer of the generic exporters that require a single template and
     * result. This implementation's output is controlled entirely by the SDL template
     * specified in the export properties for this exporter (under the name "exportsdl"), so the
     * superclass's "getDefaultSdlEvaluatorFinalProducer()" method provides the implementation.
     * @return The aforementioned default SDL final producer implementation.
     */
    @Override
    protected Producer<ExportFailedException> getProducer() {
        // Output comes entirely from the template named by the "exportsdl" property in a single
        // final step.
        return getDefaultSdlEvaluatorFinalProducer();
    }

    /**
     * As this is meant to be a single-step, SDL-template-only exporter, this implementation returns
     * an empty--but non-<code>null</code>--list of custom XML processors.
     */
    @Override
    protected Iterator<Processor<ExportFailedException>> getProcessors() {
        // Returns an empty iterator rather than null, so callers can loop without a null check.
        return Collections.<Processor<ExportFailedException>>emptyList().iterator();
    }

    /**
     * Callback for modifying the scope with variables that may be needed in any form of export
     * operation at any phase of generation.
     * @see #entryId2internalId
     * @see #ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME
     */
    @Override
    public void modifyScopeForInitialRendering(Scope scope) {
        // Templates read the exporter settings through this variable in every phase.
        scope.setVariable(SETTINGS_SDL_VARIABLE_NAME, getSettings());

        // The mutable map itself is set as a global SDL variable.
        scope.setGlobalVariable(ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME,
                                getEntryId2InternalIdMap());

        ExportUtil.saveLogoImage(getSettings(),
                                 scope);
    }

    /**
     * Simple wrapper on {@link #getEntryId2InternalIdMap()} that returns the map as a read-only
     * {@link GetProperty}.
     * @return a getproperty instance of {@link #entryId2internalId}.
     * @see #ENTRY_ID_TO_INTERNAL_ID_MAP_SDL_VARIABLE_NAME
     */
    public final GetProperty getEntryId2InternalIdGetProperty() {
        // The wrapper exposes the same live map read-only; later additions show through, but
        // callers cannot write through it.
        return new ReadOnlyPropStore(new MapPropertyStore("entryId2InternalId",
                                                          getEntryId2InternalIdMap()));
    }

    /**
     * Simple accessor for the underlying map.
     * @return the underlying map
     */
    private final Map<String, String> getEntryId2InternalIdMap() {
        // The live field is returned, not a copy, so callers share its mutations.
        return entryId2internalId;
    }
}
