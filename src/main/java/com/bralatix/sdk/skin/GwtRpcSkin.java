/*
 * CSS skin variant that reports itself as both a GWT skin and a GWT RPC skin, and treats a view
 * type as GWT exactly when isDefinedBySkin returns true for it.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;

public class GwtRpcSkin extends SkinCSS {

   public GwtRpcSkin(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
   }

   @Override
   public boolean isGwtSkin() {
      return true;
   }
   @Override
   public boolean isGwtRpcSkin() {
      return true;
   }

   @Override
   public boolean isGwtView(String type) {
      return isDefinedBySkin(type);
   }

}
