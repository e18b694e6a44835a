/*
 * Prints the start-state token for a GWT client. If the view assembly's configuration has a
 * "gwtstate" value, that value is printed. Otherwise the tag prints its configured default base
 * token. When the user's preferences also give a non-home rapid selector expression, it then
 * appends "&rs=" and that expression.
 */
package com.bralatix.gwt.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public final class GwtInitialState
 extends Tag
{
  private final String defaultBaseStartPageToken;

  @SuppressWarnings("unused")
  public
  GwtInitialState (Configuration radix)
  {
    super (radix);

    // Read once, when the tag is built, from the tag's own "default" key, with "/home" as the
    // fallback. Every eval that finds no gwtstate value reuses it.
    defaultBaseStartPageToken = SimpleProperties.loadString (radix, "default", "/home");
  }

  @Override
  public final void
  eval (Scope scope, PrintWriter out)
   throws IOException
  {
    String token = SimpleProperties.loadString (scope.getContext ().getViewAssembly ().getConfiguration (), "gwtstate", null);
    if (token != null)
    {
      out.print (token);
    }
    else
    {
      out.print (defaultBaseStartPageToken);

      token = scope.getContext ().getPersonal ().getPreferences ().getValidNonHomeStartPageRapidSelectorExpression ();
      if (token != null)
      {
        out.print ("&rs=");
        out.print (token);
      }
    }
  }
} // end GwtInitialState
