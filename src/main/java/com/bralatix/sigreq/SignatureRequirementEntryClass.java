/*
 * Defines the entry class for signature requirement entries. Authoring is allowed according to the
 * context alone, and the project argument is ignored. The "sigreq_collection_start" standard date
 * is read-only: reads are computed by SignatureRequirementUtil, and any attempt to set it throws.
 * All other date types go to the base class.
 */
package com.bralatix.sigreq;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.Objects;

public final class SignatureRequirementEntryClass extends EntryClass {

    public SignatureRequirementEntryClass(Configuration config) {
        super(config);
    }

    public final boolean canAuthor(Context context, Project project) {
        return SignatureRequirementUtil.isAllowedToCreateSignatureRequirements(context);
    }

    @Override
    protected void setCustomStandardDateImpl(
            GetPutProperty entryProps, UTCDisplayDate date) {
        // A null date is ignored, but a date whose type is null fails here with a
        // NullPointerException.
        if (date == null) {
            return;
        }
        final DateType dateType = Objects.requireNonNull(date.getType(), "DateType");
        final String standardDateName = dateType.getName();
        
        if ("sigreq_collection_start".equals(standardDateName)) {
            // Don't allow this date to be set directly. Its semantics can't be
            // retained, as things like moderation or saving draft properties
            // can intervene with obscure effects.
            //
            throw new UnsupportedOperationException(
                    "The sigreq_collection_start date cannot be directly set.");
        }
        else {
            super.setCustomStandardDateImpl(entryProps, date);
        }
    }

    @Override
    protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType type) {
        // A null type yields null rather than reaching the base class.
        if (type == null) {
            return null;
        }
        
        if ("sigreq_collection_start".equals(type.getName())) {
            return
                    SignatureRequirementUtil.getRequirementSignatureCollectionStartDate(
                            entry);
        }
        else {
            return super.getCustomStandardDate(entry, type);
        }
    }
}
