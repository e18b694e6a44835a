/*
 * Builds a section from a base definition through SimpleSection and overrides only getEntrySet.
 * That method calls a caller-supplied function with the sticky journal request first and the local
 * one second.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntrySet;

import java.util.function.BiFunction;

public final class CustomEntrySetSection extends StaticForwardingSection {
    public static final CustomEntrySetSection createInstance(Context context, SectionDefinition baseDefinition,
            BiFunction<CJournalRequest, CJournalRequest, EntrySet> getEntrySet)
    {
        return new CustomEntrySetSection(new SimpleSection(context, baseDefinition), getEntrySet);
    }

    /**
     * Its result is returned unchanged, so whatever the function yields, null included, reaches
     * the caller.
     */
    private final BiFunction<CJournalRequest, CJournalRequest, EntrySet> getEntrySet;

    private CustomEntrySetSection(Section base, BiFunction<CJournalRequest, CJournalRequest, EntrySet> getEntrySet) {
        super(base);
        this.getEntrySet = getEntrySet;
    }

    @Override
    public final EntrySet getEntrySet(CJournalRequest stickyJreq, CJournalRequest localJreq) {
        return getEntrySet.apply(stickyJreq, localJreq);
    }
}
