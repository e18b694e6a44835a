package com.bralatix.sdk.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.TractionRequest;

/**
 * Common code for form parsers that compute their Rapid Selector Expression (RSE)
 * dynamically and cache it.  See {@link #getRapidSelectorExpr()} for usage.
 */
public abstract class CachedRapidSelectorExpressionFormParser
extends StandardFormParser
{
    /**
     * The cached expr string.
     */
    protected String cachedRS;

    /**
     * Construct a {@link CachedRapidSelectorExpressionFormParser} given the
     * configuration and the servlet's original request.
     * 
     * @param cfg configuration
     * @param origRequest original request
     */
    public CachedRapidSelectorExpressionFormParser(Configuration cfg, TractionRequest origRequest)
    {
        super(cfg, origRequest);
    }

    /**
     * Get the Rapid Selector Expression (RSE) - calls {@link #executeAction()}
     * to generate the string if it is not cached yet, and then caches the
     * return value so it can be quickly fetched again.
     *
     * @return String containing the RSE expression
     */
    @Override
    public String getRapidSelectorExpr() {
        // Null means not yet computed. If executeAction returns null, it runs again on the next
        // call.
        if (this.cachedRS == null) {
            // Computed once per parser instance; the cached value is never cleared by this class,
            // so later changes to the inputs are not seen.
            this.cachedRS = executeAction();
        }
        return this.cachedRS;
    }

    /**
     * Abstract method to be overridden in the subclasses so this class can
     * perform common work without knowing the details of which method/algorithm
     * is being used to create the RSE.
     *
     * @return RSE string
     */
    protected abstract String executeAction();
}
