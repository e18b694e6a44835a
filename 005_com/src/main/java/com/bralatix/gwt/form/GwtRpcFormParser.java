/*
 * Takes the selector expression from the "rs" request value and ignores the given context.
 */
package com.bralatix.gwt.form;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.form.StandardFormParser;

public class GwtRpcFormParser extends StandardFormParser {
    @Override
    public String getRapidSelectorExpr(Context context) {
        return reqdata.getValue("rs");
    }
}
