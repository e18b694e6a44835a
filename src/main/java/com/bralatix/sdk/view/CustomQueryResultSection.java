/*
 * Builds a section from a base definition through SimpleSection and overrides only
 * getSearchQueryResult. That method delegates to a caller-supplied function, and createInstance is
 * the only way to construct one.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.QueryResult;

import java.util.function.BiFunction;

public final class CustomQueryResultSection extends StaticForwardingSection {
    public static final CustomQueryResultSection createInstance(Context context, SectionDefinition baseDefinition,
            BiFunction<CJournalRequest, CJournalRequest, QueryResult<?,?>> getQueryResult)
    {
        return new CustomQueryResultSection(new SimpleSection(context, baseDefinition), getQueryResult);
    }

    /**
     * Receives the sticky request first and the local request second; its result is returned
     * unchanged.
     */
    private final BiFunction<CJournalRequest, CJournalRequest, QueryResult<?,?>> getQueryResult;

    private CustomQueryResultSection(Section base,
            BiFunction<CJournalRequest, CJournalRequest, QueryResult<?, ?>> getQueryResult)
    {
        super(base);
        this.getQueryResult = getQueryResult;
    }

    @Override
    public final QueryResult<?,?> getSearchQueryResult(CJournalRequest stickyJreq, CJournalRequest localJreq) {
        return getQueryResult.apply(stickyJreq, localJreq);
    }
}
