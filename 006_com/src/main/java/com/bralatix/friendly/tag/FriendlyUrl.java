package com.bralatix.friendly.tag;

import com.bralatix.friendly.FriendlyServlet;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Generate the URL of a section. If a pretty URL is registered for the
 * sectionid attribute, print it; otherwise look up the pretty URL for the
 * ugly attribute, falling back to the ugly URL itself.
 * <p/>
 * Attributes:
 * <pre>
 *  sectionid - sectionid of section pretty URL being generated.
 *  ugly - ugly URL to map to its pretty form.
 * </pre>
 * 
 */
public class FriendlyUrl extends Tag
{

  public FriendlyUrl()
  {
    super();
  }


  public void eval(Scope scope, PrintWriter out)
    throws IOException
  {
    String sectionId = getAttributeValue( "sectionid", scope, null );
    String ugly = getAttributeValue( "ugly", scope, null );

    FriendlyServlet servlet = FriendlyServlet.getInstance();
    String url = null;
        
    // Lookup order: section id, then ugly-to-pretty, then the ugly URL itself; with neither
    // attribute set nothing is printed.
    if (sectionId != null)
    {
      url = servlet.getPrettyFromSectionId(sectionId);
    }

    if ( url == null && ugly != null )
    {
      url = servlet.getPrettyFromUgly( ugly );
      if ( url == null )
      {
        url = ugly;
      }
    }
    
    if ( url != null )
    {
      /* Print the URL fully qualified. */
      out.print( scope.getCurrentUrlGenerator().fullyQualify( url ) );
    }
  }


}
