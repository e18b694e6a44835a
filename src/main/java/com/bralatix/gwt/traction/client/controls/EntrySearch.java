/*
 * Abstract base for entry search boxes that falls back to a ClassicEntryOracle and the item-search
 * options when none are given, and applies the "search-popup-entries" popup style.
 */
package com.bralatix.gwt.traction.client.controls;

import com.bralatix.gwt.traction.client.EntryDetails;

public abstract class EntrySearch extends AbstractContentSearch<EntryDetails, EntryOracle>
{
    protected EntrySearch(EntryOracle suggestions, SimpleSuggestBoxOptions appearance)
    {
        super((suggestions == null) ? new ClassicEntryOracle() : suggestions,
              (appearance == null) ? SimpleSuggestBoxFactory.getOptionsForItemSearch(null) : appearance);

        this.setPopupStyleName("search-popup-entries");
    }
}
