/*
 * Factory methods for entry search boxes that pair a DefaultEntryOracle with suggest box options,
 * falling back to the defaults from SimpleSuggestBoxFactory.
 */
package com.bralatix.gwt.traction.client.controls;

public final class DefaultEntrySearch extends EntrySearch {
    
    public static final DefaultEntrySearch createDefaultInstance () {
        return createInstanceWithDefaultOptions(new DefaultEntryOracle());
    }
    
    public static final DefaultEntrySearch createInstanceWithDefaultOptions (DefaultEntryOracle oracle) {
        return createInstance(oracle, SimpleSuggestBoxFactory.getOptionsForDefaultEntrySearch(null));
    }

    public static final DefaultEntrySearch createInstance (DefaultEntryOracle oracle, SimpleSuggestBoxOptions options) {
        return new DefaultEntrySearch(oracle, options);
    }
    
    private DefaultEntrySearch (DefaultEntryOracle oracle, SimpleSuggestBoxOptions options) {
        // A null oracle or null options is replaced by a fresh default, so every factory path
        // supplies both.
        super((oracle == null ? new DefaultEntryOracle() : oracle), (options == null ? SimpleSuggestBoxFactory.getOptionsForDefaultEntrySearch(null) : options));
    }
}
