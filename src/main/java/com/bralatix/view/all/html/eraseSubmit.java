/*
 * Writes an HTML page that shows "Erasure submitted.", asks the browser to open a URL and then
 * closes the current window. display writes the head start, the literal "#$block$" string and the
 * stylesheet links. It then passes the literal "#$erasure$" to writeErasure, which finishes the
 * page. writeErasure writes the closing html tag, so it must be the last call.
 */
package com.bralatix.view.all.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class eraseSubmit
{
   public void display( PrintWriter out )
   {
      writeOpen( out );
      writeStylesheetBlock(out, "#$block$");
      out.println("");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> ");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> ");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> ");
      out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> ");
      out.print("");
      writeErasure(out, "#$erasure$");
   }
      
   public void writeOpen( PrintWriter o )
   {
      o.println();
      o.println( "<html>" );
      o.println( "<head>" );
      o.println( "<title>Erasure Submitted</title>" );
      o.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
      o.print( "" );
   }
   
   public void writeStylesheetBlock( PrintWriter o, String block )
   {
      o.print( "" );
      o.print( block );
      o.println();
      o.print( "" );
   }
   
   /**
    * The erasure value is placed inside a double-quoted JavaScript string passed to window.open,
    * so it must be text that can sit in such a string. window.close() comes right after, once the
    * new window has been requested.
    */
   public void writeErasure( PrintWriter o, String erasure )
   {
      o.println();
      o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> " );
      o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT>  " );
      o.println( "<body>" );
      o.println( "    <span class=\"sansblacknoline\"><b class=\"size3\">Erasure submitted.</b></span>" );
      o.println( "</body> " );
      o.println( "<SCRIPT language=JavaScript1.2 type=\"text/javascript\">" );
      o.print( "window.open(\"" );
      o.print( erasure );
      o.println( "\");" );
      o.println( "window.close();" );
      o.println( "</SCRIPT>" );
      o.print( "</html>" );
   }
   //FIELDS
   private String           VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

   private Context          context_ = null;

   //CONSTRUCTORS
   public eraseSubmit() {}

   /**
    * Keeps the given context in context_; with the no-argument constructor it stays null.
    */
   public eraseSubmit( Context c )
   {
      context_ = c;
   }
}
