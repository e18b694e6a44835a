/*
 * Collects every data source the form operation applies, then builds a NewPersonalDraft view of
 * the current form state for saving. applyDataSource only records sources, and
 * createNewPersonalDraft, called after the run, refuses when none were recorded. The returned
 * adapter reads the outer operation's sources and form values when each method is called. Title
 * and type come from the first recorded source, temp file paths from all sources, and properties
 * and values are copied into new maps on every call.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.edit.NewPersonalDraft;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tsi.sdk.data.FormDefinition_;

public final class SaveDraftDataFormOperation extends FormOperation {
    
    /**
     * Kept in the order sources were applied; index 0 decides the draft's display title and type.
     */
    private final List<DataSource> sources = new ArrayList<DataSource>();

    public SaveDraftDataFormOperation(Context context, HashMap<String, String> formProperties, HashMap<String, String> formValues) {
        super(context, formProperties, formValues);
    }

    @Override
    public final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
        // Records the source instead of setting values on it, so saving a draft does not push form
        // values into sources.
        sources.add(source);
    }
    
    public final NewPersonalDraft createNewPersonalDraft(final PersonalDraft draft) {
        // With an empty list, getFirstSource would fail with an index error; failing here gives a
        // clear configuration error instead.
        if (sources.isEmpty()) {
            throw new ConfigurationException("Could not load any DataSources.");
        } else {
            return new NewPersonalDraftAdapter(draft);
        }
    }
    
    /**
     * Non-static, so it reads the outer sources and form values at call time rather than capturing
     * them when created.
     */
    private final class NewPersonalDraftAdapter implements NewPersonalDraft {
        
        private final PersonalDraft draft;
        
        private NewPersonalDraftAdapter(PersonalDraft draft) {
            this.draft = draft;
        }

        @Override
        public final String getID() {
            // ID and autoSave come from the client draft object passed in, not from the form
            // values.
            return draft.id;
        }
        
        @Override
        public final boolean isAutoSave() {
            return draft.autoSave;
        }

        @Override
        public final String getDisplayTitle() {
            return getFirstSource().getDraftDisplayTitle(getReadOnlyFormValues());
        }

        @Override
        public final PersonalDraftType getType() {
            return getFirstSource().getDraftType(getReadOnlyFormValues());
        }

        @Override
        public final List<String> getTempFilePaths() {
            // One read-only view is built and shared by every source in the loop.
            final GetProperty roFormValues = getReadOnlyFormValues();
            final List<String> tempFilePaths = new ArrayList<String>();
            for (DataSource source : getAllSources()) {
                final List<String> tempFilePathsForSource = source.getTempFilePaths(roFormValues);
                // A null list means the source has no temp files and is skipped. For example,
                // sources returning [a], null and [b, c] give [a, b, c].
                if (tempFilePathsForSource == null) {
                    continue;
                }
                tempFilePaths.addAll(tempFilePathsForSource);
            }
            return tempFilePaths;
        }
        
        @Override
        public final Map<String, String> getFormProperties() {
            // Each call returns a fresh copy, so callers changing the map do not touch the
            // operation's own properties.
            return new HashMap<String, String>(SaveDraftDataFormOperation.this.formProperties);
        }
        
        @Override
        public final Map<String, String> getFormValues() {
            return new HashMap<String, String>(SaveDraftDataFormOperation.this.formValues);
        }

        /**
         * Sources get a read-only view of the form values store when asked for a title, type or
         * temp paths.
         */
        private final GetProperty getReadOnlyFormValues() {
            return SaveDraftDataFormOperation.this.getFormValuesStore().toReadOnly();
        }

        private final DataSource getFirstSource() {
            return sources.get(0);
        }
        
        private final Iterable<DataSource> getAllSources() {
            return SaveDraftDataFormOperation.this.sources;
        }
        
    }

}
