package com.bralatix.sdk.view;

import java.io.IOException;

/**
 * A no-op <code>TractionView</code> implementation.
 * 
 */
public final class NullView
   extends TractionView
{
   @Override
   public final void generate()
      throws IOException
   {
      // do nothing
   }
   
   @Override
   public final int getVolumeIndex()
   {
      // Zero means there are no volume indexes to update.
      return 0; // there are no indexes to update
   }
}
