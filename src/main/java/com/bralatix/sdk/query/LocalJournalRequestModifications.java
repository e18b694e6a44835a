/*
 * Supplies per-scope settings for a local journal request; the chunk support mode decides whether
 * min, max and skipped entries apply.
 */
package com.bralatix.sdk.query;

import com.bralatix.sdk.EnableFeatureMode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;

import java.util.Set;

public interface LocalJournalRequestModifications {
		  EnableFeatureMode getChunkSupportMode(Scope localScope);
		  int getMin(Scope localScope);
		  int getMax(Scope localScope);
		  Set<TractionId> getEntriesToSkip(Scope localScope);
		  /**
		   * When false, any unified search find context on the request is cleared.
		   */
		  boolean isForUnifiedSearch(Scope localScope);
		};
