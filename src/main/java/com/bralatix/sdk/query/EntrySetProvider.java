/*
 * Specialises the result-set provider to take entries query parameters and return an EntrySet.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.EntrySet;

public interface EntrySetProvider
	extends ResultSetProvider<EntriesQueryParameters, EntrySet>
{
}
