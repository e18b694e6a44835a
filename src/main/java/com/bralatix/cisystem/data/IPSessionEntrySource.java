package com.bralatix.cisystem.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.props.GetProperty;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;
import tsi.sdk.data.entry.EntryFormUtil;
import tsi.sdk.data.entry.SimpleEntrySourceOperation;

public final class IPSessionEntrySource extends EntrySource {

    public IPSessionEntrySource(Context context, Configuration sourceFactoryConfig,
                                FormDefinition formDefinition, GetProperty formSourceConfig,
                                AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, formDefinition, formSourceConfig, params);
    }
    
    
    @Override
    protected final NewContentEntry getNewEntryForGetValues(GetProperty baseValues) throws AuthenticationException, JournalException, NamingCollisionException {
        final NewContentEntry entry = super.getNewEntryForGetValues(baseValues);
                
        // for edits, we may want to hit a template -- currently only define
        // in the edit...
        if (operation.getType().isEdit() && operation.getTemplate() != null) {
            applyTemplateOnEditForGetValues(baseValues, entry);
        }
        
        return entry;
    }

    /**
     * Copies the title and content of the operation's template into the given
     * entry.
     * 
     * @param baseValues the base values
     * @param newEntry a non-null entry to update
     */
    private final void applyTemplateOnEditForGetValues(GetProperty baseValues, NewContentEntry newEntry) throws JournalException, AuthenticationException, NamingCollisionException {
        // for an edit of a template -- just load the properties of the template
        final NewContentEntry edit = EntryFormUtil.createNewEntry(ctx, SimpleEntrySourceOperation.read(operation.getTemplate()), null);

        // copy some stuff from the edit
        newEntry.setTitle(edit.getTitle());
        // Only the title and content are copied from the template. Labels, properties and
        // relationships stay as they were on the edit.
        newEntry.setContent(edit.getContent());
        
    }
}
