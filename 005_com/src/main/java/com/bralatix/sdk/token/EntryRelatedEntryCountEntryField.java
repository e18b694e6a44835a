/*
 * Counts an entry's references for the inherited quantity field, filtered by an optional verb and
 * by a direction read from configuration. setConfiguration must run before getCountForEntry,
 * because it fills the verb and direction fields that the count reads.
 */
package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.PrintWriter;

/**
 * Entry field provider that determines the number of entries related to the current entry.
 */
public final class EntryRelatedEntryCountEntryField extends EntryAssociatedQuantityEntryField {

    private static final String PROP_NAME_VERB = "verb";
    private static final String PROP_NAME_DIRECTION = "direction";
    private volatile String verb;
    private volatile int direction;

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        // Not used
        return false;
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        verb = SimpleProperties.loadString(config, PROP_NAME_VERB, null);
        // Direction flags: 1 = incoming, 2 = outgoing, 3 = both
        switch (SimpleProperties.loadString(config, PROP_NAME_DIRECTION, "").toLowerCase()) {
            case "incoming":
                direction = 1;
                break;
            case "outgoing":
                direction = 2;
                break;
            default:
            case "both":
                direction = 3;
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final int getCountForEntry(Entry entry) {
        // When loadString yields null (the default passed for verb), the count covers all
        // significant references in the chosen direction instead of those for one verb.
        if (verb == null) {
            return entry.getReferences().getAllSignificantReferences(direction).size();
        }
        return entry.getReferences().getReferences(verb, direction).size();
    }
}
