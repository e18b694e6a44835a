/*
 * RPC view named "Facet". It first lets the parent class fill the view data. Then, if a facet
 * result is current in the scope, it adds that result in client form under the "facet" key.
 * Without one, the view data stays as the parent left it.
 */
package com.bralatix.gwt.tag;

import com.bralatix.gwt.rpc.tag.GwtRpcView;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.FacetResult;

import java.io.IOException;
import java.io.PrintWriter;

public class GwtRpcFacetResult
 extends GwtRpcView
{

  public
  GwtRpcFacetResult (Configuration radix)
  {
    super (radix);
  }

  @Override
  public String
  getName (Scope scope)
  {
    return "Facet";
  }

  @Override
  public void
  modifyViewData (Scope scope, ViewData parentViewData, PrintWriter parentViewDataOutput, ViewData viewData, PrintWriter viewDataOutput)
   throws IOException
  {
    super.modifyViewData (scope, parentViewData, parentViewDataOutput, viewData, viewDataOutput);

    final FacetResult<?, ?> fr = scope.getCurrent (FacetResult.class);

    if (fr != null)
      viewData.addContent ("facet", GwtRpcFacetResults.createFacet (fr));
  }

}
