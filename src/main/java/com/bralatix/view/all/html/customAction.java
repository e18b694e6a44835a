/*
 * Writes a complete HTML page to a PrintWriter that reports an operation as complete and links
 * back to a base URL. display calls the write methods in a fixed order. writeOpen starts the head,
 * then writeStylesheetBlock and the literal link tags add styles. writeLoadScripts loads scripts
 * and closes the head, writeReloadOriginal fills the body, and writeEnd closes the body and
 * document. Each method leaves tags open for a later one to close, so the order matters, and
 * display passes fixed literal strings such as "#$block$", which are printed verbatim.
 */
package com.bralatix.view.all.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class customAction
{
   public void display( PrintWriter out )
   {
      writeOpen( out );
      writeStylesheetBlock( out, "#$block$" );
      out.println( "" );
      out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">" );
      out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> " );
      out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> " );
      out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> " );
      out.println( "<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> " );
      out.print( "" );
      writeLoadScripts(out);
      writeReloadOriginal(out, "#$baseurl$");
      writeEnd( out );
   }

   public void writeOpen( PrintWriter o )
   {
      o.println();
      o.println( "<html>" );
      o.println( "<head>" );
      o.println( "<title>Tracking Change</title>" );
      o.println( "<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" );
      o.print( "" );
   }

   /**
    * Prints the block as given and then a line break, so display's following println("") leaves a
    * blank line before the link tags.
    */
   public void writeStylesheetBlock( PrintWriter o, String block )
   {
      o.print( "" );
      o.print( block );
      o.println();
      o.print( "" );
   }

   /**
    * The scripts load inside the head, before the body, so anything they define exists when the
    * inline script from writeReloadOriginal runs; this method also opens the body that writeEnd
    * closes.
    */
   public void writeLoadScripts(PrintWriter o) 
   {
      o.println();
      o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> " );
      o.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/tracking.js\" type=\"text/javascript\"></SCRIPT> " );
      o.println( "</head>" );
      o.print( "<body>" );
   }
   
   /**
    * The baseurl is printed three times, unchanged: as the value of hidden input baseurl in form
    * fm, as the link href, and as the link text. The form is written before the inline script so
    * the field is already parsed when reloadPrevious() is called.
    */
   public void writeReloadOriginal(PrintWriter o, String baseurl)
   {  
      o.println();
      o.println( "    <form name=\"fm\">" );
      o.print( "      <input type=\"hidden\" name=\"baseurl\" value=\"" );
      o.print( baseurl );
      o.println( "\">" );
      o.println( "    </form>" );
      o.println();
      o.println( "    <script type=\"text/javascript\" language=\"Javascript\">" );
      o.println( "      reloadPrevious();" );
      o.println( "    </script>" );
      o.println();
      o.print( "      <span class=\"content\"><span class=\"size4\">Operation Complete.<br><br>Redirecting back to <a href=\"" );
      o.print( baseurl );
      o.print( "\">" );
      o.print( baseurl );
      o.println( "</a>.<br><br>Your browser should automatically take you there.</span></span>" );
      o.print( "" );
   }
   
   public void writeEnd( PrintWriter o )
   {
      o.println( " " );
      o.println( "  </body> " );
      o.print( "</html>" );
   }
   
   //FIELDS
   private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
   
   private Context context_ = null;
   
   //CONSTRUCTORS
   public customAction() {}
   
   /**
    * Keeps the given context in context_; with the no-argument constructor it stays null.
    */
   public customAction( Context c )
   {
      context_ = c;
   }
}
