/*
 * Declares the per-tag settings (slice, focus range, projects, sort) that the static helpers in
 * PageNames read when they build the journal request for a page-name loop.
 */
package com.bralatix.sdk.query.tag;

import com.bralatix.sdk.DateRange;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.LoopTag;

public abstract class PageNamesJournalRequestTag extends LoopTag {

    public abstract String getSlice(Scope scope);

    public abstract DateRange getFocusRange(Scope scope);

    public abstract String getProj(Scope scope);

    public abstract int getSort(Scope scope);

}
