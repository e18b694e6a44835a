/*
 * Concrete entry tag that only passes its configuration through to AbstractEntryTag.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.Configuration;

public class EntryTag extends AbstractEntryTag {

    /**
     * initialisation constructor for EntryTag.
     */
    public EntryTag (final Configuration config) {
        super(config);
    }
}
