/*
 * Extends a GWT RPC view so that, after the inherited view-data handling, the facet result held by
 * the current scope is converted and stored in the view data under the key "facet".
 */
package com.bralatix.search.shared.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.FacetResult;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * GWT RPC view which adds the current facet result to the view data.
 */
public class GwtRpcFacetResult extends GwtRpcView {
    public GwtRpcFacetResult(Configuration config) {
        super(config);
    }

    /** {@inheritDoc} */
    @Override
    public String getName (Scope scope) {
        // The name ignores the scope and is the same constant for every call.
        return "Facet";
    }
    
    /** {@inheritDoc} */
    @Override
    public void modifyViewData (Scope scope, ViewData parent,
                    PrintWriter parentOutput, ViewData data, PrintWriter output)
      throws IOException {
      // The base view fills the data first; the facet entry is added afterwards.
      super.modifyViewData(scope, parent, parentOutput, data, output);
      FacetResult<?, ?> fr = scope.getCurrent(FacetResult.class);
      // When the scope holds no current FacetResult, no "facet" entry is added and the data keeps
      // only what the base view wrote.
      if (fr != null) {
        data.addContent("facet",  GwtRpcFacetResults.createFacet(fr));
      }
    }
}
