/*
 * Base for tags that print a GWT region token's encoding. Because eval is final, subclasses only
 * choose the token through getToken. A null token prints nothing.
 */
package com.bralatix.gwt.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public abstract class GwtRegionTokenEncodingTag
 extends Tag
{

  public
  GwtRegionTokenEncodingTag (Configuration radix)
  {
    super (radix);
  }

  @Override
  public final void
  eval (Scope scope, PrintWriter out)
  {
    final GwtRegionToken gwtRegionToken = getToken (scope);

    if (gwtRegionToken == null)
      return;

    out.print (gwtRegionToken.getEncoding ());
  }

  protected abstract GwtRegionToken getToken (Scope scope);

}
