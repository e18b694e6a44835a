/*
 * Builds the HTML page for posting a question by writing markup straight to the writer in a fixed
 * sequence. The sequence runs through the head and stylesheets, scripts, a post form with hidden
 * fields, a header naming the entry, a text area with a view selector and plain-text checkbox,
 * Cancel and Submit buttons, a thank-you line, and finally a finishedLoading() call. display
 * drives that sequence, and the write methods rely on its order because many of them open tags
 * that a later method closes. Caller values that reach attributes or text pass through htmlEscape
 * first, while the form action comes from formAction_, which only the constructors set.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;

import tsi.admin.ServerAdmin;

public class modernQuestion
{
    /**
     * Emits the whole page. Each argument is a fixed string beginning with #$, so the output
     * carries those tokens as written; the escaped ones come out unchanged because they hold none
     * of the five escaped characters. Reordering the calls breaks nesting: running
     * writeInputButtons before writeAfterEntries, for instance, would put </form> inside the text
     * area cell that is still open.
     */
    public void display( TractionWriter triw_out_ )
            throws IOException
    {
        writeOpen( triw_out_ );
        // The block string lands on its own line inside the head, ahead of the link tags written
        // next.
        writeStylesheetBlock( triw_out_,       "#$block$"    );
        triw_out_.println(
"" );
// These links go into the head opened by writeOpen, which stays open until writeAfterStylesheets
// writes </head>.
triw_out_.println(
"<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">" );
triw_out_.println(
"<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> " );
triw_out_.println(
"<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> " );
triw_out_.println(
"<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> " );
triw_out_.println(
"<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> " );
        triw_out_.print(
"" );
        writeLoadScripts( triw_out_                                     );
        writeAfterStylesheets( triw_out_,       "#$entryID$"  , "#$curproj$", "#$baseurl$"  , "#$origtype$" );
        writeFormHidden( triw_out_,       "#$name$"     , "#$value$"    );
        writeAfterFormHiddens( triw_out_,       "#$entryID$"  );
        writeBeforeLabels( triw_out_                                   );
        writeAfterLabels( triw_out_                                    );
        writeAfterEntries( triw_out_                                   );
        writeInputButtons( triw_out_                                   );
        writeSuccessSubmit( triw_out_                                  );
        writeReloadOriginal( triw_out_                                 );
        writeEnd( triw_out_                                            );
    }



	/**
	 * Opens html and head but closes neither; writeAfterStylesheets ends the head and writeEnd
	 * ends the html, so this must be the first call.
	 */
	public void writeOpen( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println("<html>");        
        triw_out_.println("<head>");        
        triw_out_.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        triw_out_.println("<title>Question</title>");        
        triw_out_.println();
        triw_out_.print( "" );
    }


	/**
	 * Unlike the other parameters in this class, block_ is written without htmlEscape, so any
	 * markup it holds reaches the head as is.
	 */
	public void writeStylesheetBlock( TractionWriter triw_out_  , String block_ )
    throws IOException
    {
        triw_out_.print( "" );
        triw_out_.print( block_ );
        triw_out_.println();
        triw_out_.print( "" );
    }



	/**
	 * Loads the shared, comment and question scripts; writeAfterStylesheets writes the same three
	 * script tags again after its inline script.
	 */
	public void writeLoadScripts( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
        triw_out_.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
        triw_out_.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/question.js\" type=\"text/javascript\"></SCRIPT>");
        triw_out_.print( " " );
    }


	/**
	 * Finishes the head and starts the body. It writes an inline script with two window helpers,
	 * the three script tags, a style block, then </head>, <body> and the post form. The form is
	 * left open for writeFormHidden and the later methods, up to writeInputButtons, which closes
	 * it.
	 */
	public void writeAfterStylesheets( TractionWriter triw_out_  , String entryID          , String curproj           , String baseurl           , String origtype
                                     )
    throws IOException
    {
        triw_out_.println( " " );
triw_out_.println( "<script language=\"JavaScript\"> " );
triw_out_.println( "<!-- " );
triw_out_.println( "<!-- " );
// On the first call with true, the script records the window size and hooks resize only when the
// browser reports Netscape version 4. On later resize calls, it reloads the page when either
// dimension differs from the recorded one.
triw_out_.println( "function MM_reloadPage(init) {  //reloads the window if Nav4 resized " );
triw_out_.println( "  if (init==true) with (navigator) {if ((appName==\"Netscape\")&&(parseInt(appVersion)==4)) { " );
triw_out_.println( "    document.MM_pgW=innerWidth; document.MM_pgH=innerHeight; onresize=MM_reloadPage; }} " );
triw_out_.println( "  else if (innerWidth!=document.MM_pgW || innerHeight!=document.MM_pgH) location.reload(); " );
triw_out_.println( "} " );
triw_out_.println( "MM_reloadPage(true); " );
triw_out_.println( "// --> " );
triw_out_.println( " " );
triw_out_.println( "function MM_openBrWindow(theURL,winName,features) { //v2.0 " );
triw_out_.println( "  window.open(theURL,winName,features); " );
triw_out_.println( "} " );
triw_out_.println( "//--> " );
triw_out_.println( "</script> " );
triw_out_.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> " );
triw_out_.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> " );
triw_out_.println( "<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/question.js\" type=\"text/javascript\"></SCRIPT>" );
triw_out_.println ("<style type=\"text/css\"> " );
triw_out_.println("<!-- " );
triw_out_.println (".highlight {  background-color: #FFFF99} " );
triw_out_.println("body { background-color: #666666 } " );
triw_out_.println("--> " );
triw_out_.println("</style> " );
triw_out_.println( "</head> " );
triw_out_.println( " " );
triw_out_.println( "<body text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\"> " );
// formAction_ is set only by a constructor; the no-argument and Context-only constructors leave it
// null, and htmlEscape hands that null straight to print.
triw_out_.print ("<form name=\"fm\" method=\"post\" action=\""); 
triw_out_.print (htmlEscape( formAction_ ));
triw_out_.println ("\"> " );
// Fixed hidden fields: type and form both carry question, while dropurl and fb_submit start empty,
// and nothing in this class fills them.
triw_out_.println ("<input type=\"hidden\" name=\"type\" value=\"question\"> " );
triw_out_.println ("<input type=\"hidden\" name=\"dropurl\" value=\"\"> " );
triw_out_.println ("<input type=\"hidden\" name=\"fb_submit\" value=\"\"> " );
// The four caller values are escaped before going into value attributes; an entry ID of a"b is
// written as a&quot;b, so the attribute cannot end early.
triw_out_.print ("<input type=\"hidden\" name=\"curentry\" value=\"" );
triw_out_.print (htmlEscape( entryID ));
triw_out_.println ("\"> " );
triw_out_.println ("<input type=\"hidden\" name=\"form\" value=\"question\"> " );
triw_out_.print ("<input type=\"hidden\" name=\"proj\" value=\"" );
triw_out_.print (htmlEscape( curproj ));
triw_out_.println ("\"> " );
triw_out_.print ("<input type=\"hidden\" name=\"baseurl\" value=\"" );
triw_out_.print (htmlEscape( baseurl ));
triw_out_.println ("\">" );
triw_out_.print ("<input type=\"hidden\" name=\"origtype\" value=\"" );
triw_out_.print (htmlEscape( origtype ));
triw_out_.println ("\"> " );

        triw_out_.print( " " );
    }



	/**
	 * Writes one hidden input inside the open form, with both name and value escaped; a value such
	 * as x<y becomes x&lt;y. Each call adds one more input, and the calls belong between
	 * writeAfterStylesheets and writeAfterFormHiddens while the form is open.
	 */
	public void writeFormHidden( TractionWriter triw_out_  , String name              , String value
                               )
    throws IOException
    {
        triw_out_.print( "<input type=\"hidden\" name=\"" );
        triw_out_.print( htmlEscape( name ) );
        triw_out_.print(	  "\" value=\"");
		triw_out_.print(	htmlEscape( value ));
		triw_out_.println("\"> ");
        triw_out_.print( " " );
    }



	/**
	 * Starts the grey header table with the question icon and the escaped entryID as heading text.
	 * It stops after the first cell, so the outer row and table stay open for writeBeforeLabels to
	 * close.
	 */
	public void writeAfterFormHiddens( TractionWriter triw_out_  , String entryID          )
    throws IOException
    {
		
		triw_out_.println( " " );
        triw_out_.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" > ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td>  ");
        triw_out_.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"> ");
        triw_out_.println("                <tr>  ");
        triw_out_.println("                  <td><img src=\"/images/modern/icons/ic_question.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td> ");
        triw_out_.print(  "                  <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">Ask a question about ");
        triw_out_.print(  htmlEscape( entryID ));
        triw_out_.println( "</b></td> ");
        triw_out_.println("                </tr> ");
        triw_out_.println("              </table> ");
        triw_out_.println("            </td> ");
        triw_out_.print( " " );
    }



	/**
	 * Closes the header row and table, then draws a divider from two one-pixel rows, dark then
	 * white. It then opens the main table and leaves a label cell open for writeAfterLabels.
	 */
	public void writeBeforeLabels( TractionWriter triw_out_ )
    throws IOException
    {
		
		triw_out_.println( " " );
        triw_out_.println("          </tr> ");
        triw_out_.println("        </table> ");
       
        
        triw_out_.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("        </table> ");
        triw_out_.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\"> ");
        triw_out_.println("          <tr> ");
        triw_out_.println("            <td class=\"size2\"> ");
        triw_out_.print( " " );
    }



	/**
	 * Closes the label cell and adds a right-aligned view selector whose change calls
	 * change_view(). It then starts a full-width row holding the content text area, leaving that
	 * cell open for writeAfterEntries.
	 */
	public void writeAfterLabels( TractionWriter triw_out_ )
    throws IOException
    {
		
		triw_out_.println( " " );
        triw_out_.println("            </td>");
        triw_out_.println("            <td align=\"right\"> ");
        triw_out_.println("              <table border=\"0\" cellpadding=\"3\" cellspacing=\"0\"> ");
        triw_out_.println("                <tr> ");
        triw_out_.println("                  <td align=\"right\"> ");
        triw_out_.println("                  <select name=\"viewtype\" class=\"size2\" onChange=\"javascript:change_view()\"> ");
        triw_out_.println("                    <option>simple view</option> ");
        triw_out_.println("                    <!-- <option>advanced view</option> --> ");
        triw_out_.println("                  </select> ");
        triw_out_.println("                  </td> ");
        triw_out_.println("                </tr> ");
        triw_out_.println("              </table> ");
        triw_out_.println("            </td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td colspan=\"2\"> ");
        triw_out_.println("              <textarea name=\"content\" width=\"560px\" style=\"width: 560px\" rows=\"10\" class=\"size3\"></textarea> ");
        triw_out_.print( " " );
    }



	/**
	 * Closes the text area cell and adds the selectiononly checkbox row. It then ends the main
	 * table and draws a three-row divider: a one-pixel dark row, a one-pixel white row and a
	 * six-pixel dark band.
	 */
	public void writeAfterEntries( TractionWriter triw_out_ )
    throws IOException
    {
		
		triw_out_.println( " " );
        triw_out_.println("            </td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td colspan=\"2\" align=\"left\" valign=\"top\" class=\"size2\"><input type=\"checkbox\" name=\"selectiononly\" value=\"true\"><span class=\"sansblacknoline\"><b class=\"size3\">Plain Text</b> - Short lines of text keep original line wrapping behavior. Longer lines will be flowed.</span></a></td>          </tr> ");
        triw_out_.println("        </table> ");
        triw_out_.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("          <tr>  ");
        triw_out_.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
        triw_out_.println("          </tr> ");
        triw_out_.println("        </table> ");
        triw_out_.print( "" );
    }



	/**
	 * Both buttons are type button, so neither submits natively: Cancel closes the window and
	 * Submit calls submit_question(). The method then ends the form opened in
	 * writeAfterStylesheets.
	 */
	public void writeInputButtons( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#999999\" cellspacing=\"0\" cellpadding=\"2\">");
        triw_out_.println("          <tr> ");
        triw_out_.println("            <td align=\"center\" nowrap> ");
        triw_out_.println("              <input type=\"button\" name=\"Submit322\" value=\"Cancel\" class=\"size3\" onclick=\"javascript:window.close()\">");
        triw_out_.println("              &nbsp;&nbsp;&nbsp;&nbsp; ");
        triw_out_.println("              <input type=\"button\" name=\"Submit622\" value=\"Submit\" class=\"size3\" onclick=\"javascript:submit_question()\">");
        triw_out_.println("            </td>");
        triw_out_.println("          </tr>");
        triw_out_.println("          <tr> ");
        triw_out_.println("            <td height=\"6\"><spacer height=\"6\" width=\"1\" type=\"block\">");
        triw_out_.println("            </td>");
        triw_out_.println("          </tr>");
        triw_out_.println("        </table>");
        triw_out_.println("      </form>");
        triw_out_.print("");
    }



	/**
	 * Written after the form has closed; display emits this line on every call, alongside the form
	 * itself.
	 */
	public void writeSuccessSubmit( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println("    Thank you for posting a question to Traction.");
        triw_out_.print("");
    }



	/**
	 * The inline call sits after the form and after the script tags in the head, so those scripts
	 * have loaded and the form exists when finishedLoading() runs.
	 */
	public void writeReloadOriginal( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println();
        triw_out_.println("    <script type=\"text/javascript\" language=\"Javascript\">");
        triw_out_.println("      finishedLoading();");
        triw_out_.println("    </script>");
        triw_out_.print("");
    }

    

	/**
	 * Closes the body opened in writeAfterStylesheets and the html opened in writeOpen; the last
	 * tag has no trailing line break.
	 */
	public void writeEnd( TractionWriter triw_out_ )
    throws IOException
    {
        triw_out_.println( " " );
        triw_out_.println( "  </body> " );
        triw_out_.print( "</html>" );
    }



	    public modernQuestion(  )
	    {
	    }
	    /**
	     * Sets only the form action; context_ stays null.
	     */
	    public modernQuestion( String formAction )
	    {
	        formAction_ = formAction;
	    }
	    /**
	     * Delegates with a null form action, so writeAfterStylesheets gets null for the form's
	     * action attribute.
	     */
	    public modernQuestion( Context context_ )
	    {
	        this(context_, null);
	    }
	    public modernQuestion( Context context, String formAction )
	    {
	        context_          = context;
	        formAction_ = formAction;
	    }
	    /**
	     * Initialised on every construction before the constructor body runs; with this(...)
	     * delegation it runs once, in the constructor that does not delegate. If the server lookup
	     * throws, construction fails.
	     */
	    private String  VERSION_  = ServerAdmin.getServerDataInterpreter().getBumpedVersionString( );
	    private Context context_ = null;
	    private String formAction_ = null;

	    /**
	     * Escapes the five characters that can end an HTML attribute or start a tag. Null maps to
	     * null, and empty input gives an empty string. Example: a"<b> becomes a&quot;&lt;b&gt;.
	     */
	    private static String htmlEscape( String s )
	    {
	        if ( s == null ) return null;
	        // The builder starts at the input length, which is exact when nothing needs escaping;
	        // each escape lengthens the output, since a single & becomes five characters.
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
