package com.bralatix.cisystem;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DateType;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.GoalEntryClass;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Objects;

/**
 * Handles the processing specific to the IP entry class.
 */
public final class IPEntryClass extends GoalEntryClass {

    /**
     * Creates anew.
     * 
     * @param cfg a non-null instance
     */
    public IPEntryClass(Configuration cfg) {
        super(cfg);
    }

    /**
     * A null date is ignored. Otherwise the inherited logic runs only for the finance_signoff
     * date, or when the entry carries the configured finance sign off property.
     */
    @Override
    protected void setCustomStandardDateImpl(GetPutProperty entryProps, UTCDisplayDate dateToSet) {
        // use the inherited logic, but only if it's the finance_signoff date
        // or the finance sign off property is specified in the entry

        if (null == dateToSet) {
            return;
        }

        // A date with no type fails here with a NullPointerException naming DateType, rather than
        // being skipped like a null date.
        final String standardDateName = Objects.requireNonNull(dateToSet.getType(), "DateType").getName();

        if ("finance_signoff".equals(standardDateName)
                || hasFinanceSignoffProperty(entryProps)) {
            super.setCustomStandardDateImpl(entryProps, dateToSet);
        }
    }

    /**
     * Returns <code>true</code> if the configuration specifies a finance sign
     * off property and it is present in the given properties. Otherwise, this
     * returns false.
     * 
     * @param entryProps a non-null set of entry properties
     * @return <code>true</code> if the configuration specifies a finance sign
     *         off property and it is present in the given properties
     */
    private final boolean hasFinanceSignoffProperty(GetProperty entryProps) {
        // The property name comes from the configuration. If no name is configured, the answer is
        // false whatever the entry holds.
        final String dateEntryPropertyName = SimpleProperties.loadString(getConfiguration(),
                getStandardDatePropertyName("finance_signoff", "name"));
        if (dateEntryPropertyName != null && entryProps.hasProperty(dateEntryPropertyName)) {
            return true;
        }

        return false;
    }

    /**
     * A finance_signoff date comes from the entry property when that property is present, and from
     * the signature requirements otherwise. Every other date uses the inherited lookup.
     */
    @Override
    protected UTCDisplayDate getCustomStandardDate(Entry entry, DateType dateToGet) {
        if (null == dateToGet) {
            return null;
        }

        final String standardDateName = dateToGet.getName();
        if ("finance_signoff".equals(standardDateName)) {
            final GetProperty entryProps = entry.getProperties();

            // does this entry have a finance sign off property used in this
            // configuration?
            if (hasFinanceSignoffProperty(entryProps)) {
                return super.getCustomStandardDate(entry, dateToGet);
            } else {
                // get it from the signature requirements
                return IOIPUtil.getFinanceSignOffDateFromSignatureRequirement(entry);
            }

        }

        return super.getCustomStandardDate(entry, dateToGet);
    }

}
