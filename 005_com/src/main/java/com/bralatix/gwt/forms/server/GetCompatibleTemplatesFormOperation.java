package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.HashMap;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.ClassicEntrySource;
import tsi.sdk.data.FormDefinition_;

/**
 * Applies all the data sources but then get the template iterator from the application of the data source instead of
 * using all available templates.
 */
public final class GetCompatibleTemplatesFormOperation extends FormOperation {

    private EntryClass createsEntryClass;

    public GetCompatibleTemplatesFormOperation(Context context, HashMap<String, String> formProperties) {
        super(context, formProperties, new HashMap<String, String>());
    }

    @Override
    public final void applyDataSource(Form fm, FormDefinition_ definition, DataSource source) {
        // The first data source decides the entry class; later sources cannot change it.
        if (createsEntryClass == null) {
            createsEntryClass = getEntryClass(source);
        }
    }

    /**
     * Returns an iterator over the compatible templates.
     */
    public final EntryIterator getTemplates() {
        // If no data source was applied, createsEntryClass is still null when the templates are
        // asked for.
        return context.getJournal().getTemplates(context.createCleanJournalRequest(), createsEntryClass);
    }

    private final EntryClass getEntryClass(DataSource source) {
        if (source instanceof AbstractEntrySource) {
            EntryClass fromEntrySource = ((AbstractEntrySource) source).getCreatesEntryClass();
            if (fromEntrySource != null) {
                return fromEntrySource;
            }
        } else if (source instanceof ClassicEntrySource) {
            EntryClass fromClassicEntrySource = ((ClassicEntrySource) source).getCreatesEntryClass();
            if (fromClassicEntrySource != null) {
                return fromClassicEntrySource;
            }
        }
        // by default, we give back the default entry class
        return ConfigurationManager.getEntryClasses().getDefaultEntryClass();
    }
}
