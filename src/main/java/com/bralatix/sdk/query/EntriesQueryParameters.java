/*
 * Carries the sticky and local requests that parameterise an entries query.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.CJournalRequest;

public interface EntriesQueryParameters
{

	CJournalRequest getStickyRequest();

	CJournalRequest getLocalRequest();
}
