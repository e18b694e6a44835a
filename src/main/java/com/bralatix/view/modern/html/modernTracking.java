/*
 * Writes the HTML page shown after a tracking status change, in the order display calls its
 * methods. The page holds a head with title and stylesheets, the shared and tracking scripts, a
 * status message, a permission-denied message with a Back link, a hidden form holding baseurl
 * followed by a reloadPrevious() call, and closing tags. display writes both messages on every
 * call. Values of baseurl pass through htmlEscape before entering an href or value attribute,
 * while the stylesheet block is written raw.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;

import tsi.admin.ServerAdmin;

public class modernTracking
{
    /**
     * Passes fixed strings beginning with #$. #$baseurl$ is escaped separately in each of the two
     * methods that take it and comes out unchanged, since it holds none of the escaped characters.
     */
    public void display( TractionWriter triw_out_ )
    throws IOException
    {
        writeOpen( triw_out_                                           );
        writeStylesheetBlock( triw_out_       , "#$block$"                    );
        triw_out_.println(
     ""                                                                                                                             );
triw_out_.println(
     "<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">"                                 );
triw_out_.println(
     "<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> "                                 );
triw_out_.println(
     "<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> "                                     );
triw_out_.println(
     "<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> "                                      );
triw_out_.println(
     "<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> "                                      );
        triw_out_.print(
     ""                                                                           );
       

        writeLoadScripts( triw_out_                                                   );
        writeStatusMsg( triw_out_                                                      );
        writePermissionDenied( triw_out_       , "#$baseurl$"                                  );
        writeReloadOriginal( triw_out_       , "#$baseurl$"                                  );
        
        writeEnd( triw_out_                                                            );
    }

    /**
     * Must run first, as everything else is written inside the html and head it opens.
     */
    public void writeOpen( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println( "<html>"                                                        );
        triw_out_.println( "<head>"                                                        );
        triw_out_.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
        triw_out_.println( "<title>Tracking Change"                                                      + "</title>"         );
        triw_out_.println();
        triw_out_.print  ( ""                                                            );
    }

    /**
     * Writes block_ without escaping, so any markup in it reaches the page as is.
     */
    public void writeStylesheetBlock( TractionWriter triw_out_ , String block_ )
    throws IOException
    {
        triw_out_.print  ( ""                                   );
        triw_out_.print  (       block_                               );
        triw_out_.println();
        triw_out_.print  ( ""                                   );
    }


    /**
     * These tags come before the inline reloadPrevious() call written later, so both files have
     * loaded by the time that call runs.
     */
    public void writeLoadScripts( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> " );
        triw_out_.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/tracking.js\" type=\"text/javascript\"></SCRIPT> "    );
        triw_out_.print( ""                                                                   );
    }
    
    
    
    public void writeStatusMsg( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println( "    <span class=\"sansblacknoline\"><b class=\"size3\">Status changed.</b></span>"                          );
        triw_out_.print( ""                                                                   );
    }

    /**
     * Escapes baseurl_ before placing it in the href; a"b becomes a&quot;b, so the attribute still
     * ends at the intended quote. The span and bold opened on the first line close after the link.
     */
    public void writePermissionDenied( TractionWriter triw_out_ , String baseurl_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println( "    <span class=\"sansblacknoline\"><b class=\"size3\">You do not have permission to change the status of items in this project.<p>" );
        triw_out_.println( "" );
        triw_out_.print  (	    "    <a href=\"" );
        triw_out_.print( htmlEscape( baseurl_ ) );
        triw_out_.println( "\">Back</a>.</b></span>" );
        triw_out_.print  ( ""                                         );
    }





    /**
     * Writes the form named fm before the inline script, so the baseurl input already exists in
     * the page when reloadPrevious() runs.
     */
    public void writeReloadOriginal( TractionWriter triw_out_ , String baseurl_  )
    throws IOException
    {
    	
        triw_out_.println();
        triw_out_.println( "    <form name=\"fm\">" );
        triw_out_.print( "      <input type=\"hidden\" name=\"baseurl\" value=\"" );
        triw_out_.print( htmlEscape( baseurl_ )	);
        triw_out_.println( "\">" );
        triw_out_.println( "    </form>" );
        triw_out_.println( "    <script type=\"text/javascript\" language=\"Javascript\">" );
        triw_out_.println( "      reloadPrevious();" );
        triw_out_.println( "    </script>" );
        triw_out_.print( ""                                       );
    }



    public void writeEnd( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println( " "  );
        triw_out_.println( "  </body> "  );
        triw_out_.print( "</html>"                                                         );
    }



    /**
     * Resolves to the Context constructor, the only one with a single parameter, leaving context_
     * null.
     */
    public   modernTracking( )
    {
        this( null );
    }
    public   modernTracking( Context context_ )
    {
        this.context_ = context_;
    }

    /**
     * Computed at each construction before the constructor body runs; if the lookup throws,
     * construction fails.
     */
    private  String      VERSION_     = ServerAdmin.getServerDataInterpreter( ).                                       getBumpedVersionString( );
    private  Context     context_     = null;

    /**
     * Escapes &, <, >, " and ' one character at a time, so existing entities are escaped again:
     * &lt; becomes &amp;lt;. Null returns null and empty input returns an empty string.
     */
    private static String htmlEscape( String s )
    {
        if ( s == null ) return null;
        StringBuilder sb = new StringBuilder( s.length() );
        for ( int i = 0; i < s.length(); i++ )
        {
            char c = s.charAt( i );
            switch ( c )
            {
                case '&':  sb.append( "&amp;" );  break;
                case '<':  sb.append( "&lt;" );   break;
                case '>':  sb.append( "&gt;" );   break;
                case '"':  sb.append( "&quot;" ); break;
                case '\'': sb.append( "&#39;" );  break;
                default:   sb.append( c );
            }
        }
        return sb.toString();
    }




}
