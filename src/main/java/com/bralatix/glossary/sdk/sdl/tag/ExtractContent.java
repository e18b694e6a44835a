/*
 * Prints one cell of the numbered definition table found in the 'content' HTML. The 'type'
 * property chooses the definition cell or the references cell, and 'number' chooses the table.
 * Nothing is printed unless the table marker, the cell marker and the end marker are all found in
 * that order.
 */
package com.bralatix.glossary.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * This tag is used to output glossary content from the HTML given in the
 * 'content' attribute. It prints either the definition or the references
 * of the definition table with the given 'number', depending on the 'type'
 * property.
 *
 **/
public class ExtractContent extends Tag 
{
  public static final String ATTR_NUMBER = "number";
  
  public static final String ATTR_CONTENT = "content";

  public static final String PROP_TYPE = "type";

  public static final String TYPE_DEFINITION = "definition";

  public static final String TYPE_REFERENCES = "references";
  
  public static final String MAIN_MARKER = "<table class=\"definition%\">";
  
  public static final String DEFINITION_MARKER = "<td class=\"definition\">";
  
  public static final String REFERENCES_MARKER = "<td class=\"references\">";

  public static final String END_MARKER = "</td>\n<td class=\"defpadding\">";
  
  public ExtractContent(Configuration config) {
    super(config);
  }

  public void eval(Scope scope, PrintWriter out) throws IOException
  {
    final String type = SimpleProperties.loadString(this.getConfiguration(),PROP_TYPE,null);
    // A missing or non-numeric 'number' becomes -1, which the range check below rejects.
    final int number = NativeTypeConversion.stringToInt(getAttributeValue(ATTR_NUMBER, scope, null),-1);
    final String content = getAttributeValue(ATTR_CONTENT, scope, null);

    String ret = "";

    // retrieve content according to the type
    if (number >= 1 && content != null)
    {
      // The markers are all lower case, so searching this copy matches them in any case. The
      // indices found here are then used to cut the text from the original content, which keeps
      // its case.
      final String contentlc = content.toLowerCase();
      if ( TYPE_DEFINITION.equals(type) ) 
      {
        // For number 3 the marker becomes <table class="definition3">. The closing quote in the
        // marker keeps table 1 from matching table 10.
        final String MARKER_N = MAIN_MARKER.replace("%", String.valueOf(number));
        int startMarker = contentlc.indexOf(MARKER_N);
        if (startMarker != -1)
        {
          // The cell is searched only after the table marker, so the first definition cell that
          // follows the requested table is used.
          startMarker = contentlc.indexOf(DEFINITION_MARKER, startMarker + MAIN_MARKER.length());
          if (startMarker != -1)
          {
            startMarker += DEFINITION_MARKER.length();
            // The end marker needs a newline between the closing cell and the padding cell, so a
            // cell ending any other way yields nothing.
            final int endMarker = contentlc.indexOf(END_MARKER, startMarker);
            if (endMarker != -1)
            {
              ret = content.substring(startMarker, endMarker); 
            }
          }
        }
      }
      else if(TYPE_REFERENCES.equals(type))
      {
        final String MARKER_N = MAIN_MARKER.replace("%", String.valueOf(number));
        int startMarker = contentlc.indexOf(MARKER_N);
        if (startMarker != -1)
        {
          startMarker = contentlc.indexOf(REFERENCES_MARKER, startMarker + MAIN_MARKER.length());
          if (startMarker != -1)
          {
            startMarker += REFERENCES_MARKER.length();
            final int endMarker = contentlc.indexOf(END_MARKER, startMarker);
            if (endMarker != -1)
            {
              ret = content.substring(startMarker, endMarker);
              // Only these exact upper-case spellings of the span tags are removed, and the text
              // between them is kept.
              ret = ret.replaceAll("</SPAN>", "").replaceAll("<SPAN class=\"reference\">", "");
            }
          }
        }
      }
    }
    // Prints an empty string when any lookup failed.
    out.print(ret);
  }
}
