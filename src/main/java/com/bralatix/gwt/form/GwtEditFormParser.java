/*
 * Edit-form parser whose default rapid selector expression comes from the request parameter "rs"
 * through the inherited request-parameter lookup, replacing the base class default.
 */
package com.bralatix.gwt.form;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.http.TractionRequest;

public class GwtEditFormParser extends EditFormParser
{
    public GwtEditFormParser( Configuration pConfig, TractionRequest pRequest )
    {
        super( pConfig, pRequest );
    }

    /**
     * The override covers only the default expression; the remaining parsing behavior of
     * EditFormParser is unchanged.
     */
    @Override	
    protected String getDefaultRapidSelectorExpr()
    {
        return this.getRequestParameterValue("rs");
    }
}
