/*
 * Narrows the personal drafts tag to trip report drafts: getDrafts fetches the user's personal
 * drafts from the scope's context and filters them by title prefix.
 */
package com.jalnero.sdk.sdl.tag;

import com.google.common.collect.Iterables;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.edit.tag.PersonalDraftsTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * Personal drafts tag that lists only drafts whose title starts with the
 * trip report prefix.
 */
public class TripReportDrafts extends PersonalDraftsTag {
  public TripReportDrafts(Configuration config) {
    super(config);
  }
  public static final String TRIP_REPORT_DRAFT_PREFIX = "Trip Report:";

  @Override
  protected Iterable<? extends PersonalDraft> getDrafts(Scope scope) {
    Iterable<? extends PersonalDraft> drafts =
      scope.getContext().getPersonal().getPersonalDrafts().getDrafts(false);

    // Iterables.filter returns a lazy view, so the title test runs each time the result is
    // iterated, not here.
    Iterable<? extends PersonalDraft> reportDrafts =
        Iterables.filter(drafts,
          (draft) -> {
            // The match is case-sensitive: "Trip Report: Oslo" passes, "Trip report: Oslo" does
            // not.
            if (draft.getDisplayTitle().startsWith(TRIP_REPORT_DRAFT_PREFIX)) {
              return true;
            } else {
              return false;
            }
          });

    return reportDrafts;
  }

}
