/*
 * Shared orderings for sorting unified search results.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.tractionsoftware.commons.util.ComparatorsUtil;

public final class UnifiedSearchUtil
{
	private UnifiedSearchUtil()
	{
	}

    public static final java.util.Comparator<UnifiedSearchResult<?>> SEARCH_RESULT_NAME_ORDER =
            ComparatorsUtil.createCompositeCaseInsensitiveStringComparator(java.util.Arrays.asList(UnifiedSearchResult::getDisplayName, UnifiedSearchResult::getName));

    /**
     * Descending score, ties broken by name order; declared after SEARCH_RESULT_NAME_ORDER since
     * static fields initialize in order.
     */
    public static final java.util.Comparator<UnifiedSearchResult<?>> SEARCH_RESULT_MATCHED_SCORE_ORDER =
            ComparatorsUtil
                    .createCompositeComparator(java.util.Arrays.asList(UnifiedSearchResult.DESCENDING_SCORE_ORDER, SEARCH_RESULT_NAME_ORDER));
}
