package com.bralatix.cisystem.view.listener;

import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sigreq.SignatureRequirementUtil;

/**
 * This class Handles close of an IM who has all the required signatures
 */
public final class IOIPSignatureHandler extends SimpleEventListener {
    
    /**
     * Handle loading of the signature requirement and component entry data
     * needed to handle custom automatic closing.
     * 
     * @param newEntry required entry which is used for automatic closing.
     * @return The IM entry that should be closed, if the needed component
     *  entries are still available, and null otherwise.
     */
    public static final Entry getIMEntryToClose(Entry newEntry) {
        // A post event with no target entry is logged as an error and closes nothing.
        if (null == newEntry) {
            Debug.logError(new MessageException("No POST event target entry?"), "Failed to load an entry in IOIPSignatureHandler");
            return null;
        }
 
        // Handle only signature type of entries
        if (!SdkServiceUtil.checkRequiredEntryClass(newEntry,
                "sig")) {
            return null;
        }
         
        Reference requiredSignatureReference
            = SignatureRequirementUtil.getSignatureRequirementForSignature(newEntry);
        if (null == requiredSignatureReference) {
            return null;
        }
      
        final Context context = newEntry.getContext();
        Entry requiredSignatureEntry = null;
        // Any load failure is logged and treated as "nothing to close", so a broken reference
        // never stops the post event itself.
        try {
            requiredSignatureEntry
                = context.getJournal().getEntry(
                    requiredSignatureReference.getTractionId(),
                    context.createCleanJournalRequest());
        }
        catch(Exception ex) {
            Debug.logError(ex,
                "Failed to load signature requirement from signature's outgoing signs reference "+
                requiredSignatureReference);
            return null;
        }

        // If repeat flag turned, then we don't allow auto closing
        if (SimpleProperties.loadBoolean(requiredSignatureEntry.getProperties(), "sigreq_repeat", false)) {
            return null;
        }
        
        EntryIterator requirementTargets
            = requiredSignatureEntry.getReferences().getReferences(
                "sigreq", Reference.DIRECTION_OUTGOING).toEntryIterator(context.createCleanJournalRequest());
        if (!requirementTargets.hasNext()) {
            return null;
        }
        final Entry targetEntry = requirementTargets.next();
        if ( !SdkServiceUtil.checkRequiredEntryClass(targetEntry, "im")
                || targetEntry.wasErased()
                || targetEntry.isComplete()) {
            return null;
        }

        // Close only once no active user still has to sign
        if (SignatureRequirementUtil.getRemainingSignByUsers(
                requiredSignatureEntry).getActive().hasNext()) {
            return null;
        }
        return targetEntry;
    }
    
    private static final void closeIM(Entry entry) {
        final Context context = entry.getContext();
        try {
            // Closing is done by the journal's custom Done action reclassifying the entry, keeping
            // its current title.
            final NewSingleReclassify action = context.getJournal().getJournalProperties()
                    .getCustomLabelActionSet(context).getDoneAction()
                    .getReclassification(entry, entry.getTitleItem());
            action.submit();
        }
        catch(CustomLabelActionExecuteException ex) {
            Debug.logWarning(Debug.forms, ex, "Failed to close the IM entry "+entry);
        }
        catch(SubmitException ex) {
            Debug.logWarning(Debug.forms, ex, "Failed to close the IM entry "+entry);
        }
    }
    
    /**
     * Scan through a given posted new entry to determine if it requires an automatic close.
     * 
     * @param context Current context
     * @param event Post event
     * @return The IM entry that should be closed, if the needed component
     *  entries are still available, and null otherwise.
     */
    public static final Entry getIMEntryToClose(Context context, PostEvent event) {
        // Both the listener and the notifier go through this method, so they agree on which IM, if
        // any, gets closed.
        return getIMEntryToClose(event.getNewEntry(context.createCleanJournalRequest()));
    }

    /**
     * @param viewListeners View assembly this listener belongs to.
     */
    public IOIPSignatureHandler(ViewAssembly viewListeners) {
        super(viewListeners);
    }

    @Override
    public final void entryPosted(PostEvent event) {
        // The context field comes from the parent listener.
        Entry entryToClose = getIMEntryToClose(context,event);
        if(null != entryToClose) {
            closeIM(entryToClose);
        }
    }

}
