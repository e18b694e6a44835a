package com.bralatix.cisystem;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.edit.EntryFilter;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

/**
 * An entry filter that computes the overall merit for IO entries. The overall
 * merit is stored in the overallmerit property of the IO entry and is computed
 * based on 7 priority properties (priority_1 through priority_7). The overall
 * merit is simply the product of all of these priority fields.
 * 
 */
public final class OverallMeritCalculator extends EntryFilter {

    /**
     * Creates an anew.
     * 
     * @param cfg a non-null config
     */
    public OverallMeritCalculator(Configuration cfg) {
        super(cfg);
    }

    /**
     * If the given entry is an IO entry then computes and stores its overall
     * merit.
     * 
     * @param context a non-null context
     * @param entry a non-null entry
     */
    public void process(Context context, NewContentEntry entry) throws SubmitException {
        // Only entries whose class name is exactly "io" are changed. The comparison is
        // case-sensitive.
        final EntryClass entryClass = entry.getEntryClass();
        final String baseNick = entryClass.getName();

        // is this an IO?
        if (baseNick.equals("io")) {
            setOverallMerit(entry.getProperties());
        }

    }

    /**
     * Computes and saves the overal merit to the given properties.
     * 
     * @param entryProps a non-null set of properties to modify
     */
    private final void setOverallMerit(GetPutProperty entryProps) {
        // A missing priority reads as 0, so a single absent field makes the overall merit 0.
        final int priority1 = SimpleProperties.loadInt(entryProps, "priority_1", 0);
        final int priority2 = SimpleProperties.loadInt(entryProps, "priority_2", 0);
        final int priority3 = SimpleProperties.loadInt(entryProps, "priority_3", 0);
        final int priority4 = SimpleProperties.loadInt(entryProps, "priority_4", 0);
        final int priority5 = SimpleProperties.loadInt(entryProps, "priority_5", 0);
        final int priority6 = SimpleProperties.loadInt(entryProps, "priority_6", 0);
        final int priority7 = SimpleProperties.loadInt(entryProps, "priority_7", 0);

        // This is plain int multiplication, so it wraps silently on overflow. For example, seven
        // priorities of 30 give 30^7 = 21,870,000,000, which is larger than Integer.MAX_VALUE and
        // would be stored as a wrapped value.
        final int overall = priority1 * priority2 * priority3 * priority4 * priority5 * priority6 * priority7;
        SimpleProperties.saveInt(entryProps, "overallmerit", overall);
    }

}
