/*
 * Content pill box for choosing entries. The default instance builds one display/value provider
 * and passes it to both the ClassicEntrySearch and the pill box, so suggestions and pills are
 * rendered and valued the same way. The constructor is private, so instances come from the factory
 * methods. getEntrySearch exposes the search input with its concrete type.
 */
package com.bralatix.gwt.pillbox.client;

import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.controls.ClassicEntrySearch;
import com.bralatix.gwt.traction.client.controls.EntryOracle;
import com.bralatix.gwt.traction.client.controls.EntrySearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;

/**
 * PillBox for picking entries.
 */
public final class EntryPillBox extends AbstractContentPillBox<EntryDetails, EntryOracle, EntrySearch> {

    public static final DisplayValuePairProvider<? super EntryDetails> getDefaultDisplayValueProvider() {
        // Built on each call, so createDefaultInstance makes a fresh provider for every box.
        return ItemDetails.getIdOrContentDisplayFqidValueProvider(100);
    }

    public static final EntryPillBox createDefaultInstance() {
        DisplayValuePairProvider<? super EntryDetails> pair = getDefaultDisplayValueProvider();
        // The search is created with the default entry-search options for a null argument.
        return createInstance(ClassicEntrySearch.createInstance(
                                                                pair,
                                                                SimpleSuggestBoxFactory.getOptionsForEntrySearch(null)),
                              pair);
    }

    public static final EntryPillBox createInstance(
                                                    EntrySearch search,
                                                    DisplayValuePairProvider<? super EntryDetails> pair
            ) {
        return new EntryPillBox(search, pair);
    }

    private EntryPillBox(EntrySearch search, DisplayValuePairProvider<? super EntryDetails> pair) {
        super(search, pair);
    }

    public EntrySearch getEntrySearch() {
        // Returns the input field inherited from the base class, already typed as EntrySearch.
        return input;
    }


}
