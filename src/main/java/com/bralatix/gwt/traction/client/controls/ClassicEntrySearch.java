/*
 * Builds EntrySearch instances backed by a ClassicEntryOracle; the constructor is private, so the
 * static factories are the only way in. Null arguments are replaced by a fresh oracle and the
 * default entry-search options.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;

public final class ClassicEntrySearch extends EntrySearch {

    public static final ClassicEntrySearch createDefaultInstance() {
        // The new oracle matches the createInstance overload taking a ClassicEntryOracle, so it is
        // used as the oracle itself.
        return createInstance(
                new ClassicEntryOracle(),
                SimpleSuggestBoxFactory.getOptionsForEntrySearch(null));
    }
    
    public static final ClassicEntrySearch createInstance(
            final DisplayValuePairProvider<? super EntryDetails> pair,
            final SimpleSuggestBoxOptions options) {
        return new ClassicEntrySearch(new ClassicEntryOracle(pair), options);
    }

    public static final ClassicEntrySearch createInstance(
            final ClassicEntryOracle oracle,
            final SimpleSuggestBoxOptions options) {
        return new ClassicEntrySearch(oracle, options);
    }

    private ClassicEntrySearch(
            final ClassicEntryOracle oracle,
            final SimpleSuggestBoxOptions options) {
        super(
                oracle == null ? new ClassicEntryOracle() : oracle,
                options == null ? SimpleSuggestBoxFactory.getOptionsForEntrySearch(null) : options);
    }
    
}
