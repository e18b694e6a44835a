package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

/**
 * Iterates the current user's digest sections for the current journal
 * request.
 */
public final class DigestSections extends SectionsTag {
    public DigestSections(Configuration config) {
        super(config);
    }

    /**
     * Get the digest sections from the current user's preferences.
     */
    protected final Iterator<? extends Section> getSections(Scope scope) {
        // Sections are taken from the user's preferences for the current journal request, in their
        // stored order.
        return ArraysUtil.iterator(scope.getCurrentUser().getUserPreferences().getDigestSections(scope.getCurrentJournalRequest())); 
    }
}
