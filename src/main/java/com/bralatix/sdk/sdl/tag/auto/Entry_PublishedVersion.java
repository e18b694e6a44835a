package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.query.tag.AbstractNormalEntryTag;
import com.bralatix.sdk.sdl.Scope;

/** Retrieves a {@link Entry} object representing the published version of the entry that is the current entry.
 * See {@link Entry#getPublishedVersion(CJournalRequest)} for more information.
 *
 */
public final class Entry_PublishedVersion
    extends AbstractNormalEntryTag {

	public Entry_PublishedVersion(Configuration configuration) {
        super(configuration);
    }

    /**
     * The lookup uses the normalized request, not mainRequest, so the published version is loaded
     * under normalized settings.
     */
    protected final Entry getSingleEntry(Scope scope, CJournalRequest mainRequest, CJournalRequest normalizedMainRequest)
        throws AuthenticationException, JournalException {
        return applyLoaderWithDefaultUnexpectedErrorHandling(scope, () -> {
            return scope.getCurrentEntry().getPublishedVersion(normalizedMainRequest);
        });
    }

}
