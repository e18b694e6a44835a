/*
 * Writes the custom entry type of the scope's current entry, passed to write_if_not_null as
 * returned.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * &lt;entry custom-entry-type /&gt;
 */

public final class Entry_CustomEntryType extends Tag {

  public final void eval (Scope scope, PrintWriter out) throws IOException {
    try {
      write_if_not_null (out, scope.getCurrentEntry().getCustomEntryType());
    } catch (NullPointerException ex) {
      // Catches a null current entry, or a null met inside the getter, and logs it as a missing
      // object.
      logMissingObjectWarning (scope, ex);
    } catch (RuntimeException ex) {
      logWarning (scope, ex, "Unexpected SDL tag evaluation error");
    }
  }

}
