/*
 * Skin for GWT clients that asks the server's view factory whether a view type is GWT. It checks
 * under this skin's own name and then checks whether the type is defined by its configured RPC
 * skin. The GWT state comes from the same factory.
 */
package com.bralatix.sdk.skin;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.config.ViewFactory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SDL;

public class GwtSkin
    extends SkinCSS
{

  public GwtSkin()
  {
    super( false );
  }

  @Override
  public boolean isGwtSkin()
  {
    return true;
  }

  @Override
  public boolean isGwtView(
      String type)
  {
    ViewFactory vf = ServerConfiguration.getInstance().getViewFactory();
    return vf.isGwtView(
        this.getName(),
        type ) || vf.isDefinedBySkin(this.getGwtRpcSkin(), type);
  }

  @Override
  public String getGwtState(
      String type)
  {
    return ServerConfiguration.getInstance().getViewFactory().getGwtState(
        this.getName(),
        type );
  }
  
  @SDL(ignore = true)
  @Override
  public String getGwtRpcSkin()
  {
    // Reads gwtrpcskin from the instance configuration when loaded, falling back to gwtrpc, so
    // isGwtView has an RPC skin name to check.
    return SimpleProperties.loadString( this.getConfiguration(), "gwtrpcskin", "gwtrpc" );
  }
}
