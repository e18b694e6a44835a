package com.jalnero.sdk.sdl.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.PersonalDraftsTag;

/**
 * Personal drafts tag that lists only drafts whose title starts with the
 * trip report prefix.
 */
public class TripReportDrafts extends PersonalDraftsTag
{
    public static final String TRIP_REPORT_DRAFT_PREFIX = "Trip Report:"; 
    
    protected Iterable<? extends PersonalDraft> getDrafts(Scope scope) 
    { 
        // Passing false to getDrafts, then keeping only drafts whose display title begins with the
        // exact, case-sensitive prefix "Trip Report:".
        return Iterables.filter(scope.getContext().getPersonal().getPersonalDrafts().getDrafts(false), 
                draft -> (((PersonalDraft) draft).getDisplayTitle().startsWith(TRIP_REPORT_DRAFT_PREFIX))); 
    }
}
