/*
 * Describes a page name owned by a project or by the global scope, bound to SDL under the pagename
 * tag. It exposes ids, URLs built by a TractionUrlGenerator, status flags and a lookup of the
 * entry it names.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

import java.util.Set;

@SDL(tag = "pagename")
public interface PageName extends Comparable<PageName> {
    String getName();

    String getCurrentName();

    String getDisplayName();

    long getId();

    int getLocalId();

    String getIdDisplay();

    Project getProject();

    boolean isGlobal();

    /**
     * Marked as ignored for SDL, so this accessor is not bound under the pagename tag.
     */
    @SDL(ignore = true)
    PageName getCurrent();

    String getUrl(TractionUrlGenerator tractionUrlGenerator);

    String getHistoryUrl(TractionUrlGenerator tractionUrlGenerator);

    String getIdHistoryUrl(TractionUrlGenerator tractionUrlGenerator);

    TractionId getTractionId();

    boolean isAssigned();

    boolean isDraft();

    boolean isPublished();

    boolean isHidden();

    boolean isVisible();

    boolean isEntryLocked();

    boolean isEntryUnlocked();

    boolean isHistoric();

    boolean isCurrent();

    int getStatus();

    Set<Status> getStatuses();

    String getStatusDisplayName();

    /**
     * A global name returns the localized core text pagename_global_scope. Any other name calls
     * getProject, so it needs a non-null project.
     */
    default String getScopeDisplayName() {
        if (this.isGlobal()) {
            return i18n.core("pagename_global_scope");
        } else {
            return getProject().getDisplayName();
        }
    }

    boolean isPreview();

    /**
     * Resolving the named entry needs the caller's journal request and can fail with an
     * authentication or a journal error.
     */
    NamedEntry getNamedEntry(CJournalRequest jreq) throws AuthenticationException, JournalException;
}
