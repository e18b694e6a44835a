/*
 * Writes the text of the Tip read from the "current.Tip" scope variable to the writer passed to
 * eval.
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
public final class Tip_Text  extends Tag {

  public final void eval(Scope scope, PrintWriter out)
      throws IOException {
    try  {
      write_if_not_null(out, ((Tip)scope.getVariable("current.Tip", Tip.class)).getText());
    } catch (NullPointerException n) {
      // After logging, eval returns normally, so the caller sees no exception from this tag.
      logMissingObjectWarning(scope, n);
    } catch (RuntimeException rte) {
      logWarning(scope, rte, "Unexpected SDL tag evaluation error");
    }
  }
}
