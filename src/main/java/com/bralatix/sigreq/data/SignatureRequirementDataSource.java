/*
 * Checks a new signature requirement entry just before it is submitted. The check puts one error
 * message per field into the errors map. It allows the submit only when the "sigreq_remind" value
 * is blank or a whole number of at least 1, and the entry has exactly one relationship whose verb
 * ends in ":sigreq".
 */
package com.bralatix.sigreq.data;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;

public final class SignatureRequirementDataSource extends EntrySource {

    public SignatureRequirementDataSource(Context context,
            Configuration sourceFactoryConfig, FormDefinition definition,
            GetProperty formSourceConfig, AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, definition,
                formSourceConfig, params);
    }

    protected final boolean onNewEntryReadyToSubmit(NewContentEntry entry,
            GetProperty values, GetPutProperty errors) {
        
        // Both checks run before the results are combined, so the errors for both fields are
        // recorded in one pass instead of stopping at the first failure.
        final boolean remind = remindIsValid(entry, errors);
        final boolean singleTarget = hasSingleSigreqReferenceTarget(entry, errors);
        
        return (remind && singleTarget);
    }
    
    private final boolean remindIsValid(NewContentEntry entry,
            GetPutProperty errors) {
        
        final String remindStr = SimpleProperties.loadString(entry.getProperties(),
                "sigreq_remind", "");
        
        final boolean ret;
        if (StringUtils.isBlank(remindStr)) {
            ret = true; // blank is ok
        }
        else {
            // Text that does not parse as a number converts to Integer.MIN_VALUE, so "abc" fails
            // just like "0". A value of "3" passes.
            final int remind = NativeTypeConversion.stringToInt(remindStr,
                    Integer.MIN_VALUE);
            if (remind < 1) {
                ret = false;
                errors.putProperty("sigreq_remind",
                        "The value for the 'Remind' field must specify a whole number of days, no less than 1.");
            }
            else {
                ret = true;
            }
        }
        return ret;
    }
    
    private final boolean hasSingleSigreqReferenceTarget(NewContentEntry entry,
            PutProperty errors) {
        
        int sigreqRefCount = 0;
        for (NewRelationship rel : entry.getRelationships()) {
            // Only the verb suffix is matched, so any relationship whose verb ends in ":sigreq"
            // counts.
            if (rel.getVerb().endsWith(":sigreq")) {
                ++sigreqRefCount;
            }
        }
        
        final boolean ret;
        // For example, two matching relationships give a count of 2 and the "only one" error,
        // while none gives the "no target" error.
        if (sigreqRefCount == 1) {
            ret = true;
        }
        else if (sigreqRefCount == 0) {
            errors.putProperty("sigreq_target",
                    "No signature requirement target was specified.");
            ret = false;
        }
        else {
            errors.putProperty("sigreq_target",
                    "Only one signature requirement target may be specified.");
            ret = false;
        }
        
        return ret;
    }
}
