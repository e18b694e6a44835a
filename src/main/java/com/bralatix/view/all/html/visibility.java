/*
 * Writes an HTML page template to a PrintWriter. The page has a head with title and stylesheets, a
 * title bar, and a white table. That table holds a duplicates link row, a no-access link row, one
 * cell of project and user fragments, and a localized note. display calls each writer once in a
 * fixed order, including all four user-link variants. A writer that leaves a line open relies on
 * the next writer's leading println to end it, so the calls must stay in order:
 * writeAfterStylesheets opens tables and writeAfterShowDuplicates opens a row, cell and span, and
 * only writeClose closes them.
 */
package com.bralatix.view.all.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Writes the visibility page HTML template. The "#$...$" markers are
 * placeholders for values filled in later.
 */
public class visibility
{

	public void display  (PrintWriter out)
	{
		writeOpen (out, "#$visibilityTitle$");
		writeStylesheetBlock (out, "#$block$");

// Ends the line holding the META tag and the block text, since neither writeOpen nor
// writeStylesheetBlock writes a newline.
out.println ("");
out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">");
out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">");
out.println ("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
out.print   ("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");


		// Its leading println ends the last stylesheet link line before the head is closed. The
		// title placeholder is written here a second time, in the title bar.
		writeAfterStylesheets (out, "#$visibilityTitle$");

		writeShowDuplicates (out, "#$dupsurl$", "#$dupsstr$");
		writeShowNoAccess (out, "#$accessurl$", "#$accessstr$");

		writeAfterShowDuplicates (out);

		writeProjectName (out, "#$project$");
		writeProjectAdmin (out, "#$projectadmin$", "#$project$");
		writeProjectLabel (out, "#$labelname$");

		writeUserName (out, "#$userinfo$", "#$user$");

		writeUserNameWithFullname (out, "#$userinfo$", "#$user$", "#$fullname$");

		writeNoAccess (out, "#$userinfo$", "#$user$");

		writeNoAccessWithFullname (out, "#$userinfo$", "#$user$", "#$fullname$");

		writeNewLine (out);

		writeClose (out);
	}

	public void writeOpen        (PrintWriter out, String visibilityTitle)
	{
		out.println ("<html>");
		out.println ("<head>");

		out.print   ("<title>");
		out.print   (visibilityTitle);
		out.println ("</title>");

		out.print   ("<META http-equiv=\"Content-Type\" " +
						"content=\"text/html; charset=utf-8\">");
			
	}

	/**
	 * Writes the block text with no markup and no newline, so it lands on the same line as the
	 * META tag.
	 */
	public void writeStylesheetBlock (PrintWriter out, String block)
	{
		out.print   ("");
		out.print   (block);
		out.print   ("");
	}

	public void writeAfterStylesheets (PrintWriter out, String visibilityTitle)
	{
		out.println ();
		out.println ("</head>");

		out.println ("<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
	
		out.print   ("<SCRIPT language=JavaScript1.2 src=\"");

		// The script source is looked up through i18n when the page is written; it is not passed
		// in as a placeholder.
		out.print   (i18n.core ("i18n_javascript_src"));

		out.println ("\" type=\"text/javascript\"></SCRIPT>");

		out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\" src=\"/images/modern/js/shared.js\"></script>");
		out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript1.2\" src=\"/images/modern/js/dialogs.js\"></script>");

		out.println ("      <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
		out.println ("\t<tr> ");
		out.println ("\t  <td> ");
		out.println ("\t    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
		out.println ("\t      <tr> ");
		out.println ("\t\t<td width=\"18\"><span class=\"content\">");

		out.println ("<img src=\"/images/modern/icons/ic_visibility.gif\" width=\"18\" height=\"16\" style=\"padding: 2px 3px\">");

		out.println ("\t\t  </span></td>");

		out.print   ("\t\t<td nowrap class=\"size3\" align=\"left\"><b class=\"sansblacknoline\">");

		out.print   (visibilityTitle);

		out.println ("</b></td>");
		out.println ("\t      </tr>");
		out.println ("\t    </table>");
		out.println ("\t  </td>");
		out.println ("\t</tr>");
		out.println ("      </table>");
		out.println ("      <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
		out.println ("\t<tr> ");
		out.println ("\t  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		out.println ("\t</tr>");
		out.println ("\t<tr> ");
		out.println ("\t  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		out.println ("\t</tr>");
		out.println ("      </table>");
		out.println ("      <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
		out.println ("      </table>");
		out.println ("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
		out.println ("\t<tr> ");
		out.println ("\t  <td valign=\"top\"> ");

		// Left open without a newline. Rows from writeShowDuplicates, writeShowNoAccess and
		// writeAfterShowDuplicates go inside this table, and writeClose closes it.
		out.print   ("\t    <table border=\"0\" width=\"100%\" bgcolor=\"#ffffff\">");

			
	}

	/**
	 * Adds one right-aligned row whose link target and text come from the arguments, e.g.
	 * ("u","Show") gives <a href="u">Show</a>. The row's last line has no newline.
	 */
	public void writeShowDuplicates (PrintWriter out, String dupsurl, String dupsstr)
	{

		out.println ();
		out.println ("\t      <tr> ");

		out.print   ("\t\t<td class=\"content\" align=\"right\"><span class=\"size3\">");
		out.print   ("<a href=\"");
		out.print   (dupsurl);
		out.print   ("\">");
		out.print   (dupsstr);
		out.println ("</a></span></td>");

		out.print   ("\t      </tr>");
			
	}

	/**
	 * Same row layout as writeShowDuplicates, but with its own URL and label.
	 */
	public void writeShowNoAccess (PrintWriter out, String accessurl, String accessstr)
	{

		out.println ();
		out.println ("\t      <tr> ");

		out.print   ("\t\t<td class=\"content\" align=\"right\"><span class=\"size3\">");
		out.print   ("<a href=\"");
		out.print   (accessurl);
		out.print   ("\">");
		out.print   (accessstr);
		out.println ("</a></span></td>");

		out.print   ("\t      </tr>");
			
	}

	/**
	 * Opens a row, a cell and a size4 span and leaves all three open. The project and user
	 * fragments that follow are written into this span, and writeClose ends them.
	 */
	public void writeAfterShowDuplicates (PrintWriter out)
	{
		out.println ();
		out.println ("\t      <tr> ");

		out.print   ("\t\t<td class=\"content\"><span class=\"size4\">");
	}

	/**
	 * Fragments from here through writeNewLine print no newlines, so they run together on one
	 * output line.
	 */
	public void writeProjectName (PrintWriter out, String project)
	{
		out.print   ("<br><b>");
		out.print   (project);
		out.print   ("</b>");
	}

	/**
	 * Unlike writeProjectName, this wraps the project text in a link that opens in a new window.
	 */
	public void writeProjectAdmin (PrintWriter out, String projectadmin, String project)
	{
		out.print   ("<br>");
		out.print   ("<a href=\"");
		out.print   (projectadmin);
		out.print   ("\"");
		out.print   (" target=\"_blank\">");
		out.print   ("<b>");
		out.print   (project);
		out.print   ("</b></a>");
	}

	/**
	 * Writes the label in parentheses after a non-breaking space, e.g. "L1" gives &nbsp;<span
	 * class="size3">(L1)</span>.
	 */
	public void writeProjectLabel (PrintWriter out, String labelname)
	{
		out.print   ("&nbsp;<span class=\"size3\">(");
		out.print   (labelname);
		out.print   (")</span>");
	}

	public void writeUserName (PrintWriter out, String userinfo, String user)
	{
		out.print   ("<a href=\"");
		out.print   (userinfo);
		out.print   ("\" target=\"_blank\">");
		out.print   (user);
		out.print   ("</a>");
	}

	/**
	 * The link text is the user followed by the full name in parentheses, e.g. "u1" and "Full"
	 * give u1 (Full). A space follows the closing tag, which writeUserName does not add.
	 */
	public void writeUserNameWithFullname (PrintWriter out, String userinfo, String user, String fullname)
	{
		out.print   ("<a href=\"");
		out.print   (userinfo);
		out.print   ("\" target=\"_blank\">");
		out.print   (user);
		out.print   (" (");
		out.print   (fullname);
		out.print   (")</a> ");
	}

	/**
	 * Same link as writeUserName, plus an inline grey line-through style on the anchor.
	 */
	public void writeNoAccess (PrintWriter out, String userinfo, String user)
	{
		out.print   ("<a style=\"color: #999; text-decoration: line-through;\"");
		out.print   (" href=\"");
		out.print   (userinfo);
		out.print   ("\" target=\"_blank\">");
		out.print   (user);
		out.print   ("</a>");
	}

	public void writeNoAccessWithFullname (PrintWriter out, String userinfo, String user, String fullname)
	{
		out.print   ("<a style=\"color: #999; text-decoration: line-through;\"");
		out.print   (" href=\"");
		out.print   (userinfo);
		out.print   ("\" target=\"_blank\">");
		out.print   (user);
		out.print   (" (");
		out.print   (fullname);
		out.print   (")</a> ");
	}

	public void writeNewLine (PrintWriter out)
	{
		out.print   ("<br>");
	}

	/**
	 * Its leading println ends the fragment line. It then closes the span, cell and row from
	 * writeAfterShowDuplicates, adds a note row, and closes the tables from writeAfterStylesheets
	 * along with body and html.
	 */
	public void writeClose       (PrintWriter out)
	{
		out.println ();
		out.println ("\t\t</span></td>");
		out.println ("\t      </tr>");

		out.println ("\t      <tr> ");

		out.print   ("\t\t<td class=\"content\" align=\"left\"><span class=\"size3\">");
		out.print   ("<br>");
		out.print   ("<br>");
		out.print   ("<br>");
		out.print   ("<br>");
		out.print   ("<i>");
		// The note text comes from i18n when the page is written.
		out.print   (i18n.core ("visibility_note"));
		out.println ("</i></span></td>");

		out.println ("\t      </tr>");
		out.println ("\t    </table>");
		out.println ("\t  </td>");
		out.println ("\t</tr>");
		out.println ("      </table>");
		out.println ("</body>");
		out.print   ("</html>");
	}



	/**
	 * This initializer runs on each construction, before either constructor body.
	 */
	private String VERSION_= ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

	private Context context_ = null;

	public visibility()    {}

	public visibility( Context context ) 
	{
		this.context_ = context;
	}

} //End visibility
