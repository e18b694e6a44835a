/*
 * Emits the link of the Tip bound to "current.Tip"; the tag has no fields of its own and reads
 * everything from the scope on each call.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.Tip;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generated tag implementation.
 */
public final class Tip_Link  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Tip)scope.getVariable("current.Tip", Tip.class)).getLink());
    } catch (NullPointerException n) {
      // Covers a null result from getVariable and a null thrown from inside getLink alike; the log
      // cannot tell them apart.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
