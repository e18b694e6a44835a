/*
 * Template tag that reads the Skin stored under "current.Skin" and passes its style to
 * write_if_not_null, logging runtime errors instead of throwing them.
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
public final class Skin_Style  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Skin)scope.getVariable("current.Skin", Skin.class)).getStyle());
    } catch (NullPointerException n) {
      // This branch also runs when getStyle itself throws a null dereference, so both cases log
      // the same warning.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
