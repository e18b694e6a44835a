package com.bralatix.gwt.view.server;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.view.TractionView;

/**
 * GWT view that pushes data about a View down to the client.
 */
public abstract class GwtTractionView extends TractionView
{
   public abstract ViewData getData();

   @Override
   public void generate()
   {
      context.getCurrentScope().setCurrentGlobal(ViewData.class, getData());
   }
   
   @Override
   public int getVolumeIndex()
   {
      return 0;
   }
   
}
