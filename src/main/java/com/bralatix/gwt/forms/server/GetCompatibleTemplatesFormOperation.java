/*
 * Finds the journal templates for the entry class that a form creates. As the form's data sources
 * are applied, applyDataSource records an entry class from the first one, and getTemplates then
 * asks the journal for templates of that class. Call getTemplates only after the sources have been
 * applied, or it passes a null class.
 */
package com.bralatix.gwt.forms.server;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.data.DataSource;
import com.bralatix.sdk.data.EntryDataSource;
import com.bralatix.sdk.data.Form;
import com.bralatix.sdk.iter.EntryIterator;

import java.util.HashMap;

import tsi.config.ConfigurationManager;
import tsi.sdk.data.FormDefinition_;

/**
 * An operation that finds the templates for the entry class created by a form.
 *
 * @see #getTemplates()
 */
public final class GetCompatibleTemplatesFormOperation extends FormOperation {

    private EntryClass createsEntryClass;

    public GetCompatibleTemplatesFormOperation(final Context context, final HashMap<String, String> properties) {
        super(context, properties, new HashMap<>());
    }

    @Override
    public final void applyDataSource(final Form fm, final FormDefinition_ definition, final DataSource source) {
        // getEntryClass never returns null because it falls back to the default, so the class is
        // fixed by the first applied source and any later sources are ignored.
        if (createsEntryClass == null) {
            createsEntryClass = getEntryClass(source);
        }
    }

    public final EntryIterator getTemplates() {
        return context.getJournal().getTemplates(context.createCleanJournalRequest(), createsEntryClass);
    }

    private final EntryClass getEntryClass(final DataSource source) {
        if (source instanceof EntryDataSource) {
            final EntryClass fromEntrySource = ((EntryDataSource) source).getCreatesEntryClass();
            if (fromEntrySource != null) {
                return fromEntrySource;
            }
        }
        // Used for sources that are not an EntryDataSource and for entry sources that name no
        // created class.
        return ConfigurationManager.getEntryClasses().getDefaultEntryClass();
    }
}
