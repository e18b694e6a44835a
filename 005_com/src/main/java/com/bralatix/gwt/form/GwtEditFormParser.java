/*
 * Takes the default selector expression from the "rs" request value instead of the inherited
 * default.
 */
package com.bralatix.gwt.form;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.form.EditFormParser;

public class GwtEditFormParser extends EditFormParser {
    @Override
    protected String getDefaultRapidSelectorExpr(Context context) {
        return reqdata.getValue("rs");
    }
}
