package com.bralatix.sdk.skin;

import com.bralatix.sdk.Context;

/**
 * Special skin to trigger Terms of Service redirect when running GWT.
 */
public class GwtSkinTos extends GwtSkin {

  @Override
  public void init(Context context) {
    super.init(context);
    // Runs after the parent skin's init so the redirect check sees a fully initialised skin and
    // context.
    SkinTos.sendRedirectToTosIfNecessary(context);
  }
}
