/*
 * Writes the unsupported-skin value of the "current.Skin" variable to the output; a null
 * dereference is reported through logMissingObjectWarning rather than thrown.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.skin.Skin;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class Skin_UnsupportedSkin  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Skin)scope.getVariable("current.Skin", Skin.class)).getUnsupportedSkin());
    } catch (NullPointerException n) {
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      // A ClassCastException from the cast, or any other unchecked error, lands here; the checked
      // IOException is not caught.
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
