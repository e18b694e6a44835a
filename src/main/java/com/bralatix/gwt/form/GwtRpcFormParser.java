/*
 * Standard form parser whose rapid selector expression is read from the request parameter "rs"
 * instead of being derived by StandardFormParser.
 */
package com.bralatix.gwt.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.StandardFormParser;
import com.bralatix.sdk.http.TractionRequest;

public class GwtRpcFormParser extends StandardFormParser
{
    public GwtRpcFormParser( Configuration pConfig, TractionRequest pRequest  )
    {
        super(pConfig, pRequest);
    }
    
    /**
     * The lookup is public, so callers of the RPC parser receive the raw "rs" value as the
     * selector expression.
     */
    @Override	
    public String getRapidSelectorExpr()
    {
        return this.getRequestParameterValue("rs");
    }
}
