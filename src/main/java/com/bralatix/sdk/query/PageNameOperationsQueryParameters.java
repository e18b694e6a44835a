/*
 * Carries the sticky and local requests for a page name operations query.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.CJournalRequest;

public interface PageNameOperationsQueryParameters
{

    CJournalRequest getStickyRequest();

    CJournalRequest getLocalRequest();
}
