/*
 * Runs follow-up work after a new cancellation entry is submitted. It reloads the new entry, finds
 * its request through FullRequestData, and runs the journal's "done" custom label action on that
 * request. It then finds the request's article and adds the project's Cancelled label to it in a
 * single reclassification. Failures in the load, done-action and tagging steps are logged, not
 * thrown, and each step ends or skips the follow-up work without undoing the submission.
 */
package com.bralatix.ringi.data;

import com.bralatix.ringi.FullRequestData;
import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelAction;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public final class RingiRequestCancellationEntrySource extends EntrySource {
    
    public RingiRequestCancellationEntrySource( Context context, Configuration config, FormDefinition formDefinition, GetProperty sourceInstanceConfiguration, AbstractEntrySource.Parameters defaultParameters) {
        super(context, config, formDefinition, sourceInstanceConfiguration, defaultParameters);
    }
    
    @Override
    protected final void onSuccessfulSubmission( GetProperty formValues, NewContentEntry submittedChange, GetPutProperty headMassagedItemPostedTarget) {
        // The base handling runs first, before the request and article are changed.
        super.onSuccessfulSubmission(formValues, submittedChange, headMassagedItemPostedTarget);
        
        // Bail if this is an edit, not a new creation.
        if( submittedChange instanceof NewEdit ) {
            // Only a newly created cancellation triggers the done action and the Cancelled tag.
            return;
        }
        
        // Get the cancellation entry.
        Entry arbitray_cancellation_instance = null;
        try {
            // The stored entry is fetched by the new record ID with a clean journal request,
            // because only the submitted change is in hand.
            arbitray_cancellation_instance = ctx.getJournal().getEntry(submittedChange.getNewRecordId(), ctx.createCleanJournalRequest() );
        }
        catch(Exception aex) {
            Debug.logWarning(Debug.forms, aex, "Failed to load newly created cancellation entry to apply 'Cancelled' tag to associated Ringi article." );
            // Without cancellation item we can't find the request.
            return;
        }
        
        // Get the request related to the new cancellation item.
        final Entry requestEntry = FullRequestData.getInstanceForCancellation( arbitray_cancellation_instance ).getRequest().getEntry();
        // Without a request, neither the done action nor the article lookup, which starts from the
        // request, can run.
        if( requestEntry == null ) {
            MessageException mex = new MessageException("No request for cancellation " + arbitray_cancellation_instance.getTractionId() + "." );
            Debug.logWarning(Debug.forms, mex, "Can't find request for newly created cancellation " + arbitray_cancellation_instance );
            return;
        }
        
        // Now that we have the request, run its 'done' state action.
        try {
            // Get the "done" custom label action.
            CustomLabelAction done_action = ctx.getJournal().getJournalProperties().getCustomLabelActionSet(ctx).getDoneAction();
            if( done_action == null ) {
                // A missing done action is thrown as an exception so that it reaches the same
                // warning as a failing execute.
                throw new MessageException("Can't find the 'done' custom label action." );
            }
            done_action.execute(requestEntry, requestEntry.getTitleItem() );
        }
        catch(Exception tex) {
            // A failed done action is only logged, and tagging the article still goes ahead.
            Debug.logWarning(Debug.forms, tex, "Can't apply done action to request " + requestEntry );
        }
        
        // Get the article to which this cancellation belongs.
        final Entry articleEntry = FullRequestData.getInstanceForRequest(requestEntry).getArticle().getEntry();
        if( articleEntry == null ) {
            MessageException mex = new MessageException("No article for cancellation " + arbitray_cancellation_instance + " request " + requestEntry );
            Debug.logWarning(Debug.forms, mex, "Can't apply Cancelled tag to article" );
            return;
        }
        
        // Just add the "Cancelled" tag to the article.
        NewSingleReclassify single = null;
        try {
            single  = ctx.getSdkFactory().createNewSingleReclassify( articleEntry.getTractionId() );
        }
        catch(Exception rex) {
            // Without a reclassification object there is nothing to submit, so the method stops
            // here.
            Debug.logWarning(Debug.forms, rex, "Failed to set up single reclassification for " + articleEntry );
            return;
        }
        try {
            LabelName cancelled_ln = RingiUtil.getCancelledLabelNameForProject( articleEntry );
            if( cancelled_ln == null ) {
                // A null label is turned into an exception so the general handler below logs it.
                throw new MessageException("No Cancelled tag can be found or set up for " + articleEntry.getContainingProject() );
            }
            
            // The label is added at position 0 and submitted as one reclassification of the
            // article.
            single.add(0, cancelled_ln );
            single.submit();
        }
        catch(NoLabelChangesException nlcex) {
            Debug.logWarning(Debug.forms, nlcex,
                "No tag changes were necessary for this cancellation?" );
        }
        catch(Exception sex) {
            Debug.logWarning(Debug.forms, sex,
                "Failed to apply the Cancelled tag to " + articleEntry );
        }
    }
}
