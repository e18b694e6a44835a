package com.bralatix.ringi.data;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Iterator;
import java.util.Set;

import tsi.sdk.data.EntryForm;

/**
 * Entry form for Ringi requests; it fills the subject and reviewer slots from the target article
 * and the default reviewers.
 */
public final class RingiRequestEntryForm extends EntryForm {
    public RingiRequestEntryForm(Context context, FormDefinition formDef) {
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
        
        // Load the target article, checking that a request may be created for it.
        final Entry ringiArticle = getEligibleTargetRingiArticle();
        
        // Whenever there are no other suggestions for each reviewer slot,
        // use the default suggested reviewers for that slot.
        final Set<String> emptyFormFields = getFieldNamesWithNoDefaultValue(originalFormInitialDefaults);
        // An empty subject is taken to mean a fresh request; the subject is then copied from the
        // article title.
        final boolean isNewRequest = emptyFormFields.contains("property_ringi_subject");
        if( isNewRequest ) {
            SimpleProperties.saveString(originalFormInitialDefaults, "property_ringi_subject", ringiArticle.getTitleText() );
        }
        
        // Slots run 1 to 6 and must agree with the range checked in RingiRequestEntrySource.
        for(int slot_no = 1; slot_no <= 6; ++slot_no ) {
            String reviewer_prop_name = SimplePropertyNameMapper.ns( "property", RingiUtil.getReviewPhaseRequestEntryPropertyName(slot_no) );
            // Only empty slots are filled, so reviewers already given in the defaults are kept.
            if( emptyFormFields.contains( reviewer_prop_name ) ) {
                String default_reviewer_ids_csv = getDefaultReviewersFieldValue(slot_no);
                SimpleProperties.saveString(originalFormInitialDefaults, reviewer_prop_name, default_reviewer_ids_csv);
            }
        }
    }
    
    /**
     * Get the value that we need to load into the field for the specified
     * reviewer slot when it is still left empty by the creator's input.
     * As a default we use the active default reviewers for the phase.
     * 
     * @param slotOneBased slot
     * @return the value to load into the UI field as a comma-delimited list of user IDs
     */
    private final String getDefaultReviewersFieldValue( int slotOneBased ) {
        // For example, active default reviewers with IDs 12 and 40 give "12,40"; with no active
        // reviewers the result is an empty string.
        Iterator<String> reviewer_ids = RingiUtil.getDefaultReviewers(context, slotOneBased).getActive().stream()
            .mapToInt(User::getId)
            .mapToObj(Integer::toString)
            .iterator();
        return FormUtil.join( reviewer_ids, ',' );
    }
    
    private final boolean hasValidEditTarget() {
        return checkValidEditTargetDefaultQ();
    }
    
    private final Entry getEligibleTargetRingiArticle() {
        // Long.MIN_VALUE marks a missing property, so any stored fqid, -1 included, goes on to be
        // loaded.
        long article_0_fqid = SimpleProperties.loadLong( getFormPropertyDefaults(), "ringi_request_target_article", Long.MIN_VALUE );
        if( article_0_fqid == Long.MIN_VALUE ) {
            throw new ConfigurationException("Missing target Ringi article for this request." );
        }
        
        final TractionId article_0_id = context.getSdkFactory().createTractionId(article_0_fqid );
        final Entry article_0;
        try {
            article_0 = context.getJournal().getEntry(article_0_id, getDetailsJournalRequest() );
        }
        catch(AuthenticationException|JournalException ex) {
            Debug.logWarning(Debug.forms, ex, "Couldn't load " + article_0_id + " (" + article_0_fqid + ")" );
            throw new MessageException("Failed to load the target Ringi article." );
        }
        // Throws if the article may not receive a new request, which stops form creation.
        RingiUtil.checkCreateRequestForArticleX( article_0 );
        
        return article_0;
    }
}
