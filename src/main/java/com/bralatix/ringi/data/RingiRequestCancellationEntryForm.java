/*
 * Prepares the defaults for a new cancellation form. Unless a valid edit target exists,
 * onBeforeCreateSources reads the cancellation target's fqid from the form properties, loads that
 * entry from the journal and writes the fqid of its original ID back into the initial defaults. If
 * loading fails, a ConfigurationException is thrown, so the new form is built only around a target
 * that loaded.
 */
package com.bralatix.ringi.data;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.EntryForm;

public final class RingiRequestCancellationEntryForm extends EntryForm {
    public RingiRequestCancellationEntryForm(Context context, FormDefinition formDef) {
        super(context, formDef);
    }

    @Override
    public final void onBeforeCreateSources(GetPutProperty originalFormInitialDefaults) {
        super.onBeforeCreateSources(originalFormInitialDefaults);
        
        // See if we're in an 'edit' or other context where we have a valid
        // entry selected to edit. If so, then nothing more to do, here.
        if( hasValidEditTarget() ) {
            // When editing, the entry already being edited keeps its own values, so the target
            // default is left alone.
            return;
        }
        
        // Record the cancellation target in the defaults.
        setValidCancelationTarget( originalFormInitialDefaults );
    }
    
    private final boolean hasValidEditTarget() {
        return checkValidEditTargetDefaultQ();
    }
    
    private final void setValidCancelationTarget(GetPutProperty originalFormInitialDefaults) {
        // If the property is absent, -1 is read and passed straight to createTractionId and the
        // journal lookup below.
        long copySourceFqid = SimpleProperties.loadLong( formProperties(), "ringi_cancellation_target", -1L );
        
        TractionId fid = context.getSdkFactory().createTractionId(copySourceFqid);
        
        try {
            Entry copySource = context.getJournal().getEntry(fid, getDetailsJournalRequest() );
            // The stored value is the fqid of the loaded entry's original ID, not the raw fqid
            // read above.
            originalFormInitialDefaults.putLongProperty( "ringi_cancellation_target", copySource.getTractionId().getOriginal().getFqid() );
        }
        catch(Exception jex) {
            Debug.logWarning(Debug.forms, jex, "Unable to load template entry " + fid + "?" );
            throw new ConfigurationException("Unable to load template entry for new " + definition.getExpectedEntryClass(context) );
        }
    }
}
