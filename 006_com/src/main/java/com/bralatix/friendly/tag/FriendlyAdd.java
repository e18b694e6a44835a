/*
 * Tag that registers one URL mapping on the shared FriendlyServlet from its source, pretty, ugly
 * and sectionid attributes. A missing attribute arrives as null, and add then skips any mapping
 * that needs it.
 */
package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyServlet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

public class FriendlyAdd extends Tag
{


  public FriendlyAdd()
  {
    super();
  }


  public void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    // The first call anywhere also installs the servlet as the server's file servlet.
    FriendlyServlet servlet = FriendlyServlet.getInstance();

    String source = getAttributeValue( "source", scope, null );
    String pretty = getAttributeValue( "pretty", scope, null );
    String ugly = getAttributeValue( "ugly", scope, null );
    String sectionId = getAttributeValue( "sectionid", scope, null );

    servlet.add( source, pretty, ugly, sectionId );
  }


}
