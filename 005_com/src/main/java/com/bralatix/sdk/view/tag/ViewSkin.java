/*
 * Exposes the current view assembly's skin to the shared skin tag.
 */
package com.bralatix.sdk.view.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.skin.Skin;

public final class ViewSkin
  extends AbstractSkinTag
{
  @Override
  protected final Skin getObject( final Scope s )
  {
    return s.getContext().getViewAssembly().getSkin();
  }
}
