/*
 * Feeds the journal's configured frontpage sections to the SectionsTag loop by wrapping the array
 * from the journal properties in an iterator.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

/**
 * Implementation for the "FrontpageSections" tag. Iterates over the frontpage
 * sections configured in the journal properties.
 */
public final class FrontpageSections extends SectionsTag {
	public FrontpageSections(Configuration config) {
		super(config);
	}

	
	/**
	 * Static, so it needs only a scope, not a tag instance; the sections are resolved against the
	 * scope's context on each call.
	 */
	public static final Section [] getFrontpageSections(Scope scope) {
		return scope.getContext().getJournal().getJournalProperties().getFrontpageSections(scope.getContext());
	}

    @Override
    protected final Iterator<? extends Section> getSections(Scope scope) {
        return ArraysUtil.iterator(getFrontpageSections(scope));
    }

}
