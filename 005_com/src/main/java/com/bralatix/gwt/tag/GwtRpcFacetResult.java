/*
 * View tag named "Facet". After the base handling, it adds the current FacetResult, when the scope
 * holds one, as "facet" content on its own view.
 */
package com.bralatix.gwt.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.FacetResult;

import java.io.IOException;
import java.io.PrintWriter;

public class GwtRpcFacetResult extends GwtRpcView {

    @Override
    public String getName(Scope scope) {
        return "Facet";
    }

    @Override
    public void modifyViewData(Scope scope, ViewData parent, PrintWriter parentOutput, ViewData data, PrintWriter output)
            throws IOException {
        super.modifyViewData(scope, parent, parentOutput, data, output);
        FacetResult<?, ?> fr = scope.getCurrent(FacetResult.class);
        if (fr != null) {
            data.addContent("facet", GwtRpcFacetResults.createFacet(fr));
        }
    }
}
