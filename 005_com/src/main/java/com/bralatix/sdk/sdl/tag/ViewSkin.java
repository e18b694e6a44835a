/*
 * Evaluates its children after storing the view assembly's skin under current.Skin, with static
 * helpers to set and read that variable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Resets the skin to this view's Skin.
 */
public class ViewSkin extends Tag {
    public ViewSkin(Configuration config) {
        super(config);
    }


  /** Variable holding the current Skin. */
  public static final String VAR_SKIN = "current.Skin";

    public void eval(Scope scope, PrintWriter out) throws IOException {
      Scope s = scope.create(this);
      setCurrentSkin(scope, scope.getContext().getViewAssembly().getSkin());
      evalChildren(s, out);
    }

    public static final void setCurrentSkin(Scope scope, Skin skin) {
      scope.setVariable(VAR_SKIN, skin);
    }

    public static final Skin getCurrentSkin(Scope scope) {
      // Returns whatever is stored under current.Skin; a non-Skin value there makes the cast throw
      // ClassCastException.
      return (Skin)scope.getVariable(VAR_SKIN);
    }
}
