/*
 * A GWT skin whose RPC flag is set, and which treats a view type as GWT exactly when this skin
 * defines it.
 */
package com.bralatix.sdk.skin;

public class GwtRpcSkin
    extends SkinCSS
{
  public GwtRpcSkin()
  {
    super( false );
  }

  @Override
  public boolean isGwtSkin()
  {
    return true;
  }

  @Override
  public boolean isGwtRpcSkin()
  {
    return true;
  }
  
  @Override
  public boolean isGwtView(
      String type)
  {
    return this.isDefinedBySkin(type);
  }
}
