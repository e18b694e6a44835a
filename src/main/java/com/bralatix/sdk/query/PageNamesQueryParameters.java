/*
 * Carries the sticky and local requests for a page names query.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.CJournalRequest;

public interface PageNamesQueryParameters
{

    CJournalRequest getStickyRequest();

    CJournalRequest getLocalRequest();

}
