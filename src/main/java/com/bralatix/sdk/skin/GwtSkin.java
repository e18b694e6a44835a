/*
 * CSS skin variant for GWT that answers view questions through the shared ServerConfiguration view
 * factory, keyed by this skin's name. A view type counts as GWT if the factory marks it so for
 * this skin, or if the skin named by getGwtRpcSkin defines it.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

public class GwtSkin extends SkinCSS {

   public GwtSkin(Configuration skinConfiguration, Context context, Options options, GetProperty requestOverrides) {
      super(skinConfiguration, context, options, requestOverrides);
   }

   @Override
   public boolean isGwtSkin() {
      return true;
   }
   
   @Override
   public boolean isGwtView(String type) {
      ViewFactory vf=ServerConfiguration.getInstance().getViewFactory();
      return vf.isGwtView(getName(), type) || 
             vf.isDefinedBySkin(getGwtRpcSkin(), type);
   }
   
   @Override
   public String getGwtState(String type) {
      return ServerConfiguration.getInstance().getViewFactory().getGwtState(getName(), type);
   }
   
   @Override
   public String getGwtRpcSkin() {
      // Defaults to "gwtrpc" when the skin configuration has no gwtrpcskin entry.
      return SimpleProperties.loadString(getConfiguration(), "gwtrpcskin", "gwtrpc");
   }
   
   @Override
   public boolean isSupportedByBrowser() {
      // Read from the user agent's properties; without a supports_proteus value the browser counts
      // as supported.
      return SimpleProperties.loadBoolean(getContext().getUserAgent(), "supports_proteus", true);
   }

}
