package com.bralatix.ringi.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.EntryForm;

/**
 * Entry form for Ringi articles; when not editing an existing entry, it records the original ID of
 * a requested copy source in the form defaults.
 */
public final class RingiArticleEntryForm extends EntryForm {
    
    public RingiArticleEntryForm(Context context, FormDefinition formDef) {
        super(context, formDef);
    }

    @Override
    public final void onBeforeCreateSources(GetPutProperty originalFormInitialDefaults) {
        super.onBeforeCreateSources(originalFormInitialDefaults);
        
        // See if we're in an 'edit' or other context where we have a valid
        // entry selected to edit. If so, then nothing more to do, here.
        if( hasValidEditTarget() ) {
            return;
        }
        
        // If a valid copy source was specified, record it in the defaults.
        setValidArticleCopySource( originalFormInitialDefaults );
    }
    
    private final boolean hasValidEditTarget() {
        return checkValidEditTargetDefaultQ();
    }
    
    /**
     * Load our copy source entry and record its original ID in the defaults
     * for the new-article process.
     * 
     * @param originalFormInitialDefaultsDefaults origin defaults (unmodified)
     */
    private final void setValidArticleCopySource(GetPutProperty originalFormInitialDefaultsDefaults) {
        // -1 is used when no copy source is configured; a TractionId built from it is expected to
        // fail isValid(), so no copy is attempted.
        long copySourceFqid = SimpleProperties.loadLong( formProperties(), "ringi_article_copy_source", -1L );
        
        TractionId fid = context.getSdkFactory().createTractionId(copySourceFqid);
        if( !fid.isValid() ) {
            return;
        }
        
        try {
            Entry copySource = context.getJournal().getEntry(fid, getDetailsJournalRequest() );
            // The original entry's fqid is stored rather than the loaded one, so copies of copies
            // all point back to the same source.
            originalFormInitialDefaultsDefaults.putLongProperty( "ringi_article_copy_source", copySource.getTractionId().getOriginal().getFqid() );
        }
        catch(AuthenticationException | JournalException jex) {
            Debug.logWarning(Debug.forms, jex, "Unable to load copy target entry " + fid + "?" );
            throw new ConfigurationException("Unable to load copy target entry " + fid + " for new " + definition.getExpectedEntryClass(context) );
        }
    }
    
}
