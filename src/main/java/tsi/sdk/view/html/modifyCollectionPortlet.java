/*
 * Writes a popup HTML form for choosing a user, a collection and a portlet size, posted to
 * /servlet/tsi.Submit with type "mcp". display calls a series of writers and writes <option> lines
 * between them. writeAfterStylesheets opens the form and the user select. writeAfterUsers closes
 * that select and opens the collection select, and writeAfterCollections closes it.
 * writeSizeChooser and writeAfterSizes wrap the size options, writeNoSizeChooser adds a hidden
 * size row, and writeAfterSizeChooser adds the buttons and ends the page. Each writer ends
 * mid-element, with the next output continuing it, so the call order must hold.
 */
package tsi.sdk.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/************************************************************************  
 * This component displays the Modify Collection Portlet
 */

public class modifyCollectionPortlet

{
	
	// *****************************
	//
	//  Default Constructor
	//
	// *****************************

	public modifyCollectionPortlet()
	{
		super();
	}

	// *****************************
	//
	//  Full Constructor
	//
	// *****************************

	public modifyCollectionPortlet(Context context)
	{
		super();

		// Only this constructor sets the context; after the default constructor it stays null.
		context_ = context;
	}
	
	// Public Methods

	public void display(PrintWriter out)
	{
		// The title token is used again by writeAfterStylesheets, both as a hidden field and as
		// the visible header.
		writeOpen(out,"#$title$");
		writeStylesheetBlock(out,"#$block$");
		out.println("");
		// These hrefs carry the literal #$VERSION_$ token under /c/. The script tags written next
		// instead print the VERSION_ field's value under /j/.
		out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/advanced.css\" type=\"text/css\">");
		out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/size_standard.css\" type=\"text/css\">");
		out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/basicstyles.css\" type=\"text/css\">");
		out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/colors4.css\" type=\"text/css\">");
		out.print("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/borders.css\" type=\"text/css\">");
		// index, column, title and ignoresize go out unchanged as hidden form fields, so the
		// receiving servlet gets them back on submit.
		writeAfterStylesheets(out,"#$index$","#$column$","#$title$","#$ignoresize$");
		
		//The following options are hard-coded sample data
		//this is where the loop for each user goes
		out.println("");
		// These lines land inside the "username" select opened by writeAfterStylesheets; the
		// option marked selected is the default.
		out.println("\t\t      <option>My Favorites</option>");
		out.println("\t\t      <option selected>Personal</option>");
		out.println("\t\t      <option>Northwind</option>");
		out.println("\t\t      <option>Acme</option>");
		// Leaves the line indented and unfinished; writeAfterUsers opens with println("") to end
		// it.
		out.print("\t\t      ");
		
		//this is after the users loop
		writeAfterUsers(out);
		
		//this is where the loop for each collection goes
		out.println("");
		// These options go into the "collection" select that writeAfterUsers opened.
		out.println("\t\t      <option>All Labels</option>");
		out.println("\t\t      <option selected>Fun</option>");
		out.print("\t\t      ");
		
		//this is after the collections loop
		writeAfterCollections(out);
		
		//this chooser is optional and will help if we want both the version of 
		//mcp for portlets where size matters and the version where it doesn't.
		writeSizeChooser(out);
		
		//this is where the loop for each size goes
		out.println("");
		// These options go into the "portletsize" select opened by writeSizeChooser and closed by
		// writeAfterSizes.
		out.println("\t\t      <option>Fun:restaurant</option>");
		out.println("\t\t      <option>Fun:book</option>");
		out.println("\t\t      <option>Fun:movie</option>");
		out.print("\t\t      ");
		
		//this is after the size loop
		writeAfterSizes(out);
	
		//for users of mcp that don't care about size
		writeNoSizeChooser(out);
		
		//this is after all of the choosers
		writeAfterSizeChooser(out);
	}

	/**
	 * The head is left open so the stylesheet block and link tags written after it fall inside it;
	 * writeAfterStylesheets closes it.
	 */
	public void writeOpen(PrintWriter o, String title)
	{
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		
		o.print  ("<title>");
		o.print (title);
		o.println("</title>");
		o.print  ("");   
	}

	/**
	 * Any markup passed in is emitted inside the still-open head. A null block prints the text
	 * "null", as PrintWriter.print does for a null String.
	 */
	public void writeStylesheetBlock(PrintWriter o, String block)
	{
		//writes the caller-supplied stylesheet markup as is
		o.print  ("");
		o.print  (block);
		o.print  ("");
	}
	
	/**
	 * Adds three version-specific script tags, closes the head, and opens the body and the form
	 * with its hidden fields. It then builds the header bar and stops inside the open "username"
	 * select, so the user options must be written next.
	 */
	public void writeAfterStylesheets(PrintWriter o, 
										String index, //index of portlet in curr page
										String column, //column of portlet to put back in
										String title,
										String ignoresize //whether the size chooser is ignored
										)
	{
		o.println("");
		o.print  ("<script TYPE=\"text/javascript\" language=\"JavaScript1.1\" src=\"/j/");
		// VERSION_ is computed from ServerAdmin when each instance is created; the path segment
		// keeps the script URLs tied to that version string.
		o.print (VERSION_);
		o.println("/images/modern/js/shared.js\"></script>");
		o.print  ("<script TYPE=\"text/javascript\" language=\"JavaScript1.1\" src=\"/j/");
		o.print (VERSION_);
		o.println("/images/modern/js/dialogs.js\"></script>");
		o.print  ("<script TYPE=\"text/javascript\" language=\"JavaScript1.1\" src=\"/j/");
		o.print (VERSION_);
		o.println("/images/modern/js/mcp.js\"></script>");

		o.println("</head>");
		o.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
		o.println("<form name=\"fm\" method=\"post\" action=\"/servlet/tsi.Submit\">");
		o.println("\t<input type=\"hidden\" name=\"type\" value=\"mcp\">");
		o.print  ("\t<input type=\"hidden\" name=\"index\" value=\"");
		o.print (index); //this should indicate the index of portlet in current page.
		o.println("\">");
		o.print  ("\t<input type=\"hidden\" name=\"column\" value=\"");
		o.print (column);
		o.println("\">");
		o.print  ("\t<input type=\"hidden\" name=\"title\" value=\"");
		o.print (title);
		o.println("\">");
		o.print  ("\t<input type=\"hidden\" name=\"ignoresize\" value=\"");
		o.print (ignoresize);
		o.println("\">");
		o.println("              <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
		o.println("                <tr>");
		o.println("                  <td>");
		o.println("                    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		o.println("                      <tr>");
		o.print  ("                        <td><span class=\"content\"><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"top\" hspace=\"2\" vspace=\"3\" alt=\"");
		// The same localized text serves as both alt and title, so it appears as the tooltip and
		// as the fallback text.
		o.print (i18n.core("modcollection_reclassify_icon_title"));
		o.print  ("\" title=\"");
		o.print (i18n.core("modcollection_reclassify_icon_title"));
		o.println("\"></span></td>");
		o.print  ("                        <td nowrap class=\"size3\"><b class=\"sansblacknoline\">");
		o.print (title);
		o.println("</b></td>");
		o.println("                      </tr>");
		o.println("                    </table>");
		o.println("                  </td>");
		o.println("                </tr>");
		o.println("              </table>");
		o.println("              <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
		o.println("                <tr>");
		o.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("                <tr>");
		o.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("              </table>");
		o.println("\t<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
		o.println("\t  <tr>");
		o.println("\t    <td valign=\"top\" align=\"center\">");
		o.println("              <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
		o.println("                <tr>");
		o.println("                  <td height=\"20\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("\t      </table>");
		o.println("\t      <table border=\"0\" cellspacing=\"0\">");
		o.println("\t\t<tr>");
		o.print  ("\t\t  <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
		o.print (i18n.core("modcollection_user_selector_label"));
		o.println("</span></td>");
		o.println("\t\t  <td nowrap>");
		// Changing the user calls user_changed() in the page; the select's name "username" is the
		// field posted with the form.
		o.println("\t\t    <select onchange=\"user_changed()\" name=\"username\" class=\"size3\" width=\"145px\" style=\"width: 145px\">");
		o.print  ("\t\t      ");
		//the next line does not have anything appended, a users loop should go next.
	}
	
	/**
	 * Closes the user select and its row, then opens the collection row and select, stopping where
	 * the collection options go.
	 */
	public void writeAfterUsers(PrintWriter o)
	{
		o.println("");
		o.println("\t\t    </select>");
		o.println("\t\t  </td>");
		o.println("\t\t</tr>");
		o.println("\t\t<tr>");
		o.print  ("\t\t  <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
		o.print (i18n.core("modcollection_collection_selector_label"));
		o.println("</span></td>");
		o.println("\t\t  <td nowrap>");
		o.println("\t\t    <select name=\"collection\" class=\"size3\" width=\"145px\" style=\"width: 145px\">");
		o.print  ("\t\t      ");
		//the above line so that the next thing called is a collection loop
	}
	
	/**
	 * Closes the collection select and its row without ending the line, so either size writer can
	 * follow.
	 */
	public void writeAfterCollections(PrintWriter o)
	{
		o.println("");
		o.println("\t\t    </select>");
		o.println("\t\t  </td>");
		o.print  ("\t\t</tr>");
		//the above line so that the next thing called is a size chooser

	}
	
	/**
	 * Opens a size row and a select named "portletsize", leaving it open for the size options.
	 */
	public void writeSizeChooser(PrintWriter o)
	{
		o.println("");
		o.println("\t\t<tr>");
		o.print  ("\t\t  <td align=\"right\" nowrap class=\"sansblacknoline\"><span class=\"size2\">&nbsp;");
		o.print (i18n.core("modcollection_size_selector_label"));
		o.println("</span></td>");
		o.println("\t\t  <td nowrap>");
		o.println("\t\t    <select name=\"portletsize\" class=\"size3\" width=\"145px\" style=\"width: 145px\">");
		o.print  ("\t\t      ");
		//the next line has nothing tacked on to it, so that a size loop follows
	}
	
	/**
	 * Closes the size select and its row.
	 */
	public void writeAfterSizes(PrintWriter o)
	{
		o.println("");
		o.println("\t\t    </select>");
		o.println("\t\t    &nbsp; </td>");
		o.print  ("\t\t</tr>");
	}
	
	/**
	 * Writes a row whose only field is a hidden "portletsize" set to "ignore", with blank cells to
	 * keep the two-column layout.
	 */
	public void writeNoSizeChooser(PrintWriter o)
	{
		o.println("");
		o.println("\t\t<tr>");
		o.println("\t\t  <td align=\"right\" nowrap class=\"sansblacknoline\">&nbsp;</td>");
		o.println("\t\t  <td nowrap><input type=\"hidden\" name=\"portletsize\" value=\"ignore\">&nbsp;</td>");
		o.print  ("\t\t</tr>");
	}
	
	/**
	 * Closes the chooser table and the outer cell and table, then builds the footer. Cancel closes
	 * the window and Done calls mcp_done(). It then closes the form, body and html, with no
	 * newline after the final tag.
	 */
	public void writeAfterSizeChooser(PrintWriter o)
	{
		o.println("");
		o.println("\t      </table>");
		o.println("              <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
		o.println("                <tr>");
		o.println("                  <td height=\"20\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("\t      </table>");
		o.println("                  </td>");
		o.println("                  <td bgcolor=\"#FFFFFF\" width=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("              </table>");
		o.println("              <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
		o.println("                <tr>");
		o.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("                <tr>");
		o.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("                <tr>");
		o.println("                  <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("                <tr>");
		o.println("                  <td align=\"center\" bgcolor=\"#999999\">");
		o.print  ("                    <input type=\"button\" value=\"");
		o.print (i18n.core("Cancel"));
		o.println("\" class=\"size3\" onClick=\"window.close()\" style=\"width: 70px\">");
		o.println("                    &nbsp;");
		o.print  ("\t\t    <input type=\"button\" value=\"");
		o.print (i18n.core("Done"));
		o.println("\" class=\"size3\" onClick=\"mcp_done()\" style=\"width: 50px\">");
		o.println("                  </td>");
		o.println("                </tr>");
		o.println("                <tr>");
		o.println("                  <td height=\"100\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("                </tr>");
		o.println("              </table>");
		o.println("</form>");
		o.println("</body>");
		o.print  ("</html>");
	}
	  
	// ****************************
	//
	//  Member Data
	//
	// ****************************
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	/**
	 * Set only by the full constructor; stays null after the default constructor.
	 */
	private Context context_ = null;
}
