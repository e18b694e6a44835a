/*
 * Tag that empties every URL mapping held by the shared FriendlyServlet, creating and installing
 * that servlet first if needed.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyServlet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class FriendlyReset extends Tag
{

  public FriendlyReset()
  {
    super();
  }

  public void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    String source = getAttributeValue( "source", scope, null );
    FriendlyServlet.getInstance().reset( source );
  }


}
