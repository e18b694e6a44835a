package com.bralatix.ringi.data;

import com.bralatix.ringi.RingiUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

/**
 * Entry source for requests; it rejects a submission whose reviewer slots are not filled in order
 * from slot 1.
 */
public final class RingiRequestEntrySource extends EntrySource {
    public RingiRequestEntrySource( Context context, Configuration config, FormDefinition formDefinition, GetProperty sourceInstanceConfiguration, AbstractEntrySource.Parameters defaultParameters) {
        super(context, config, formDefinition, sourceInstanceConfiguration, defaultParameters);
    }
    
    /**
     * Returning false blocks the submission; the reason is saved as an error on
     * headMassagedTarget.
     */
    @Override
    protected final boolean onNewEntryReadyToSubmit( NewContentEntry submission, GetProperty fieldNamespace, GetPutProperty headMassagedTarget ) {
        return checkReviewerSlotsQ(fieldNamespace, headMassagedTarget);
    }
    
    /**
     * Check that there are (1) no 'skipped' gaps in reviewer slots and (2) that
     * at least one reviewer is assigned.
     * 
     * We search through all slots to find the first gap and the last filled
     * slot; no filled slot may follow the first gap.
     * 
     * @param fieldNamespace values
     * @param headMassagedTarget error target
     * @return whether the result is valid to the submission
     */
    private final boolean checkReviewerSlotsQ( GetProperty fieldNamespace, GetPutProperty headMassagedTarget ) {
        // Select the set of reviewer fields...
        final GetProperty reviewerSlotFields = fieldNamespace.getNamespace("property");
        // One-based slot numbers; 0 means none found.
        int firstEmptySlot = 0;
        int lastFilledSlot = 0;
        // Must cover the same slots 1 to 6 that RingiRequestEntryForm fills.
        for(int slot = 1; slot <= 6; ++slot ) {
            String reviewer_names_csv = reviewerSlotFields.getProperty(RingiUtil.getReviewPhaseRequestEntryPropertyName(slot) );
            if( StringUtils.isNotBlank( reviewer_names_csv ) ) {
                lastFilledSlot = slot;
            }
            else {
                if( firstEmptySlot == 0 ) {
                    firstEmptySlot = slot;
                }
            }
        }
        
        // A filled slot after an empty one means a slot was skipped.
        if( firstEmptySlot != 0 && lastFilledSlot > firstEmptySlot ) {
            // This is an invalid form state submission.
            saveError( i18n.msg("@ringi", "request_form_error_skipped_reviewer_slots"), headMassagedTarget);
            return false;
        }
        else if( firstEmptySlot == 1 ) {
            // There is some reviewer expected.
            saveError( i18n.msg("@ringi", "request_form_error_no_reviewers"), headMassagedTarget);
            return false;
        }
        
        // All six slots filled leaves firstEmptySlot at 0, which is valid.
        return true;
    }
    
    
}
