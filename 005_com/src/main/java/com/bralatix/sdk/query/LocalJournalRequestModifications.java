/*
 * Per-scope adjustments to a local journal request: chunking support, min and max bounds, entry
 * ids to skip, and whether it serves unified search.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

public interface LocalJournalRequestModifications
{

    public boolean supportsChunking(Scope context);

    public int getMin(Scope context);

    public int getMax(Scope context);

    public Set<TractionId> getEntriesToSkip(Scope context);
    
    public boolean isForUnifiedSearch(Scope context);
}
