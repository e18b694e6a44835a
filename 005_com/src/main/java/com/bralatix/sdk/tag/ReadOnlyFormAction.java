/*
 * Tag that prints the read-only form action URL that TractionUrlGenerator derives from the scope's
 * current URL generator.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class ReadOnlyFormAction extends Tag {

  @Override
  public void eval(final Scope scope, final PrintWriter out) throws IOException {
    out.print(TractionUrlGenerator.getReadOnlyFormAction(scope.getCurrentUrlGenerator()));
  }
}
