package com.bralatix.sdk.form;

import com.bralatix.sdk.Context;

/**
 * Parser for forms whose submission triggers an action that yields the Rapid Selector
 * expression for the request.
 *
 * Developers should be aware of {@code CachedRapidSelectorExpressionFormParser's} irregular
 * method of generating a type of action content.  See details on
 * <a href="#getRapidSelectorExpr(com.bralatix.sdk.Context)">getRapidSelectorExpr(com.bralatix.sdk.Context)</a>
 *
 */
abstract
public class CachedRapidSelectorExpressionFormParser
     extends StandardFormParser
{

    protected Context context;
    protected String cachedRS;

    /**
     * Returns the Rapid Selector expression parsed from this form's submission.
     * <p>
     * Unlike other implementations, the value returned by this method is not the value of some
     * specific request parameter, but the result of the action carried out by
     * <a href="#executeAction()">executeAction</a>.
     * <p>
     * As such, this method is <strong>not idempotent</strong> on its first call:
     * the <a href="#executeAction()">target action is only carried out the first time</a> that this
     * method is called on this parser.  Later calls return the cached result.
     */
    @Override
    public String getRapidSelectorExpr(Context context){
        // The context field doubles as the "already ran" flag, so executeAction runs at most once
        // per parser; a later call with a different context still returns the first result. It
        // must be set before executeAction, which reads this.context.
        if(this.context==null){
            this.context=context;
            cachedRS=executeAction();
        }
        return cachedRS;
    }

    /**
     * Runs with this.context already set; the returned value becomes cachedRS and may be null.
     */
    protected abstract String executeAction();
}
