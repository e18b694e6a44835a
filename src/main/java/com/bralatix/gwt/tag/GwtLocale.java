/*
 * Hands the page writer to the current context's include manager, which writes the GWT locale
 * include. The tag adds no output of its own.
 */
package com.bralatix.gwt.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class GwtLocale
 extends Tag
{
  public static final String  VAR_PRINTED_GWT_LOCALE  = "printed-gwt-locale";

  @SuppressWarnings("unused")
  public
  GwtLocale (Configuration radix)
  {
    super (radix);
  }

  @Override
  public final void
  eval (Scope scope, PrintWriter out)
   throws IOException
  {
    scope.getContext ().getIncludeManager ().includeGwtLocale (out);
  }
}
