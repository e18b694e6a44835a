package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.OnThisPageEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import com.bralatix.sdk.sdl.tag.lang.Foreach;

/**
 * The SDL "on this page" tag allows you to iterate over the labels associated with a specific set of rendered items.
 * The set of labels comes from the current "on this page" scope variable.
 *
 */
public class OnThisPage extends Foreach {
    public OnThisPage(Configuration config) {
        super(config);
    }


    public Object getList(Scope scope) {
        Map<String, OnThisPageEntry> onThisPage = scope.getCurrentOnThisPage();
        ArrayList<OnThisPageEntry> list = new ArrayList<OnThisPageEntry>();
        if (onThisPage != null) {
            // apply derived links for all of the on this page entries
            TractionUrlGenerator urlgen = scope.getCurrentUrlGenerator();
            // Links are set on the shared entries themselves, not on copies.
            for (OnThisPageEntry cur : onThisPage.values()) {
                cur.initLink( urlgen );
                list.add(cur);
            }
            Collections.sort(list, SORT_ON_THIS_PAGE_BY_LABELNAME);
        }
        return list;
    }

    /** Sorts case-insensitively by label name, placing names starting with ":" last. */
    public static final Comparator<OnThisPageEntry> SORT_ON_THIS_PAGE_BY_LABELNAME = new Comparator<OnThisPageEntry>() {
        /**
         * @inheritDoc
         */
        public int compare(OnThisPageEntry o1, OnThisPageEntry o2) {
            String ln1 = o1.getLabelName();
            String ln2 = o2.getLabelName();
            // Colon-prefixed names sort after all others; within each group ordering is
            // case-insensitive.
            if (ln1.startsWith(":")) {
                if (!ln2.startsWith(":")) {
                    return 1;
                }
            } else if (ln2.startsWith(":")) {
                return -1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(ln1, ln2);
        }

        /**
         * @inheritDoc
         */
        public boolean equals(Object otherC) {
            // Identity equality, since the comparator has no state.
            return this == otherC;
        }

        /**
         * @inheritDoc
         */
        public int hashCode() {
            return super.hashCode();
        }
    };

    public static void addOnThisPageEntry(Map<String, OnThisPageEntry> onThisPage, Label l, TractionId id, CJournalRequest jreq) {
        // Item part removed so that items of one entry count as that entry.
        id = id.removeItem();
        String otpKey = l.getLabelName().getName();
        OnThisPageEntry otpEntry = (OnThisPageEntry) onThisPage.get(otpKey);
        // One entry per label name, gathering every id carrying that label.
        if (otpEntry == null) {
            otpEntry = new OnThisPageEntry(l, jreq);
            onThisPage.put(otpKey, otpEntry);
        }
        otpEntry.addEntry(id);
    }
}
