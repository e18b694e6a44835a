/*
 * Builds the HTML page for writing a comment on an entry and writes it straight to a PrintWriter.
 * display calls the write methods in a fixed order, and each one emits a fragment whose open tags
 * a later method closes. writeAfterStylesheets closes head and opens both body and the form "fm",
 * writeInputButtons closes the form, and writeEnd closes body and html. The form action, the
 * default values of the project and label selects and the wasContentSearch hidden field come from
 * fields set by a constructor, not from parameters. Localized text comes from i18n.core, and most
 * caller-supplied text passes through escapeHtml.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * With the no-argument or Context-only constructor the four form fields stay null, escapeHtml
 * returns that null, and PrintWriter.print(String) then writes the text "null" into the page.
 */
public class modernComment {

	/**
	 * Every argument passed here is a fixed literal starting with "#$". Neither '#' nor '$' is
	 * escaped, so these literals reach the output exactly as written, whether or not they go
	 * through escapeHtml.
	 */
	public void display(PrintWriter out) {
		this.writeOpen(out);
		// writeStylesheetBlock prints its argument without escaping.
		this.writeStylesheetBlock(out,"#$block$");
		out.println("");
		// These links land inside head, which stays open until writeAfterStylesheets writes the
		// closing tag.
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> ");
		out.print("");
		this.writeLoadScripts(out);
		// From here until writeInputButtons, all output sits inside the form "fm", so any field
		// meant for submission must be written between these two calls.
		this.writeAfterStylesheets(out,"#$useragentjs$","#$entryID$","#$baseurl$","#$origtype$");
		// writeFormHidden emits exactly one input, so N extra hidden fields need N calls placed
		// before writeAfterFormHiddens.
		this.writeFormHidden(out,"#$name$","#$value$");
		this.writeAfterFormHiddens(out,"#$entryID$");
		// The project select is built in four steps: begin, the preselected default option, one
		// writeProject call per project, and then end. Leaving out the end call leaves the select
		// and its cell open.
		this.writeBeginProjectChooser(out,"#$bgcolor$");
		this.writeSelectProject(out);
		this.writeProject(out,"#$selected$","#$project$");
		this.writeEndProjectChooser(out);
		this.writePleaseChooseProject(out);
		// The label select follows the same pattern: begin, which also writes the default option,
		// one writeLabel call per label, and then end.
		this.writeBeginLabelChooser(out);
		this.writeLabel(out,"#$label$");
		this.writeEndLabelChooser(out);
		this.writeViewTypeChooser(out);
		// Opens the cell holding the textarea that body onLoad passes to tid_setup_drop, so the
		// page must contain this call.
		this.writeAfterChoosers(out,"#$content$");
		this.writeAfterEntries(out,"#$plaintextchk$");
		this.writeInputButtons(out);
		this.writeEnd(out);
	}

	/**
	 * Opens html and head and writes the localized title, leaving head open for the stylesheet
	 * links and scripts that follow.
	 */
	public void writeOpen(PrintWriter o) {
		o.println();
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		o.print("<title>");
		o.print(i18n.core("modernComment_page_title"));
		o.println("</title>");
		o.println();
		o.print("");
	}

	/**
	 * Writes the block as given, followed by a line break. The print("") calls add no characters.
	 */
	public void writeStylesheetBlock(PrintWriter o,String block) {
		o.print("");
		o.print(block);
		o.println();
		o.print("");
	}

	/**
	 * Loads shared.js and comment.js inside head.
	 */
	public void writeLoadScripts(PrintWriter o) {
		o.println();
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
		o.print(" ");
	}

	/**
	 * The inline script defines MM_reloadPage, which on Netscape 4 records the window size and
	 * reloads the page when it changes, and textonlychk, which toggles the "textonly" checkbox
	 * that writeAfterEntries creates. The body onLoad handler calls tid_setup_drop on
	 * document.fm.content, the textarea written by writeAfterChoosers. The form posts to
	 * formAction_, and the method ends with the form still open.
	 */
	public void writeAfterStylesheets(PrintWriter o,String useragentjs,String entryID,String baseurl,String origtype) {
		o.println(" ");
		o.println("<script language=\"JavaScript\"> ");
		o.println("<!-- ");
		o.println("function MM_reloadPage(init) {  //reloads the window if Nav4 resized ");
		o.println("  if (init==true) with (navigator) {if ((appName==\"Netscape\")&&(parseInt(appVersion)==4)) { ");
		o.println("    document.MM_pgW=innerWidth; document.MM_pgH=innerHeight; onresize=MM_reloadPage; }} ");
		o.println("  else if (innerWidth!=document.MM_pgW || innerHeight!=document.MM_pgH) location.reload(); ");
		o.println("} ");
		o.println("MM_reloadPage(true); ");
		o.println();
		o.println("function textonlychk() {");
		o.println("  document.fm.textonly.checked = !document.fm.textonly.checked;");
		o.println("}");
		o.println(" ");
		o.println("function MM_openBrWindow(theURL,winName,features) { //v2.0 ");
		o.println("  window.open(theURL,winName,features); ");
		o.println("} ");
		o.println("//--> ");
		o.println("</script> ");
		o.print("<SCRIPT language=JavaScript1.2 src=\"");
		o.print(i18n.core("i18n_javascript_src"));
		o.println("\" type=\"text/javascript\"></SCRIPT>");
		o.print("<SCRIPT language=JavaScript1.2 src=\"");
		o.print(escapeHtml(useragentjs));
		o.println("\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<style type=\"text/css\"> ");
		o.println("<!-- ");
		o.println(".highlight {  background-color: #FFFF99} ");
		o.println("body { background-color: #666666 } ");
		o.println("--> ");
		o.println("</style> ");
		o.println("</head> ");
		o.println(" ");
		o.println("<body text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onLoad=\"comment_setup_resize();tid_setup_drop(document.fm.content)\"> ");
		o.print("<form name=\"fm\" method=\"post\" action=\"");
		o.print(escapeHtml(formAction_));
		o.println("\"> ");
		o.println("<input type=\"hidden\" name=\"type\" value=\"comment\"> ");
		o.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\"> ");
		o.print("<input type=\"hidden\" name=\"curentry\" value=\"");
		o.print(escapeHtml(entryID));
		o.println("\"> ");
		o.println("<input type=\"hidden\" name=\"form\" value=\"comment\"> ");
		o.print("<input type=\"hidden\" name=\"baseurl\" value=\"");
		o.print(escapeHtml(baseurl));
		o.println("\">");
		o.print("<input type=\"hidden\" name=\"origtype\" value=\"");
		o.print(escapeHtml(origtype));
		o.println("\"> ");
		o.println("<input type=\"hidden\" name=\"choseproject\" value=\"true\">");
		o.print("<input type=\"hidden\" name=\"wasContentSearch\" value=\"");
		o.print(escapeHtml(wasContentSearch_));
		o.print("\">");
	}

	/**
	 * Escapes both name and value, so a value of a"b is written as value="a&quot;b" and cannot end
	 * the attribute early.
	 */
	public void writeFormHidden(PrintWriter o,String name,String value) {
		o.print("<input type=\"hidden\" name=\"");
		o.print(escapeHtml(name));
		o.print("\" value=\"");
		o.print(escapeHtml(value));
		o.println("\"> ");
		o.print(" ");
	}

	/**
	 * Writes the "Comment on" header with the escaped entry ID and a divider. It then opens a
	 * table and a row that writeAfterChoosers closes, and the chooser cells go in between.
	 */
	public void writeAfterFormHiddens(PrintWriter o,String entryID) {
		o.println(" ");
		o.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" > ");
		o.println("          <tr>  ");
		o.println("            <td>  ");
		o.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"> ");
		o.println("                <tr>  ");
		o.println("                  <td><img src=\"/images/modern/icons/ic_discuss.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td> ");
		o.print("                  <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
		o.print(i18n.core("modernComment_Comment_on"));
		o.print(" ");
		o.print(escapeHtml(entryID));
		o.println("</b></td> ");
		o.println("                </tr> ");
		o.println("              </table> ");
		o.println("            </td> ");
		o.println("          </tr> ");
		o.println("        </table> ");
		o.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
		o.println("          <tr>  ");
		o.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("          <tr>  ");
		o.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("          <tr>  ");
		o.println("            <td height=\"2\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("        </table> ");
		o.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\"> ");
		o.print("          <tr>  ");
	}

	/**
	 * Inserts bgcolor unescaped inside the td tag, so it must be complete attribute text or empty.
	 * Leaves the "proj" select open, and its onChange calls change_project().
	 */
	public void writeBeginProjectChooser(PrintWriter o,String bgcolor) {
		o.println(" ");
		o.print("            <td class=\"size3\" ");
		o.print(bgcolor);
		o.println("><span class=\"sansblacknoline\">");
		o.print("              <select class=\"size3\" name=\"proj\" onChange=\"change_project();\"> ");
	}

	/**
	 * The default option is marked selected and its value is selectproject_, so it is submitted as
	 * proj until the user picks another project.
	 */
	public void writeSelectProject(PrintWriter o) {
		o.println();
		o.print("<option selected value=\"");
		o.print(escapeHtml(selectproject_));
		o.print("\">");
		o.print(i18n.core("modernComment_select_project"));
		o.println("</option> ");
		o.print(" ");
	}

	/**
	 * Inserts selected unescaped inside the option tag, for example "selected" to preselect an
	 * option or "" to leave it unmarked. The option has no value attribute, so under HTML rules
	 * the escaped project text is what gets submitted.
	 */
	public void writeProject(PrintWriter o,String selected,String project) {
		o.println(" ");
		o.print("<option ");
		o.print(selected);
		o.print(">");
		o.print(escapeHtml(project));
		o.println("</option> ");
		o.print(" ");
	}

	/**
	 * Closes the select, span and cell opened by writeBeginProjectChooser.
	 */
	public void writeEndProjectChooser(PrintWriter o) {
		o.println(" ");
		o.println("              </select> ");
		o.println("              </span>");
		o.print("            </td> ");
	}

	/**
	 * Adds a prompt cell with 90% width.
	 */
	public void writePleaseChooseProject(PrintWriter o) {
		o.println();
		o.print("            <td width=\"90%\" class=\"size3\"><span class=\"sansblacknoline\">&nbsp;");
		o.print(i18n.core("modernComment_Please_Choose_a_Project"));
		o.println("</span>");
		o.print("            </td> ");
	}

	/**
	 * Opens the "label" select and writes its default option, valued selectlabel_. That option is
	 * not marked selected, but as the first option of a single select the browser selects it when
	 * no other option is marked.
	 */
	public void writeBeginLabelChooser(PrintWriter o) {
		o.println(" ");
		o.println("            <td width=\"90%\" class=\"size3\"><span class=\"sansblacknoline\">");
		o.println("              <select class=\"size3\" name=\"label\"> ");
		o.print("                <option value=\"");
		o.print(escapeHtml(selectlabel_));
		o.print("\">");
		o.print(i18n.core("modernComment_select_label"));
		o.println("</option> ");
		o.print(" ");
	}

	/**
	 * Like writeProject, it writes no value attribute, so the escaped label text is the submitted
	 * value.
	 */
	public void writeLabel(PrintWriter o,String label) {
		o.println(" ");
		o.print("<option>");
		o.print(escapeHtml(label));
		o.println("</option> ");
		o.print(" ");
	}

	/**
	 * Closes the select, span and cell opened by writeBeginLabelChooser.
	 */
	public void writeEndLabelChooser(PrintWriter o) {
		o.println(" ");
		o.println("              </select> ");
		o.println("              </span>");
		o.print("            </td> ");
	}

	/**
	 * The viewtype select holds a single option, and changing it calls change_view().
	 */
	public void writeViewTypeChooser(PrintWriter o) {
		o.println();
		o.println("            <td align=\"right\"> ");
		o.println("              <table border=\"0\" cellpadding=\"3\" cellspacing=\"0\"> ");
		o.println("                <tr> ");
		o.println("                  <td class=\"size3\" align=\"right\"><span class=\"sansblacknoline\">");
		o.println("                  <select class=\"size3\" name=\"viewtype\" onChange=\"javascript:change_view()\"> ");
		o.println("                    <option>simple view</option> ");
		o.println("                    <!-- <option>advanced view</option> --> ");
		o.println("                  </select>");
		o.println("                  </span>");
		o.println("                  </td> ");
		o.println("                </tr> ");
		o.println("              </table> ");
		o.print("            </td> ");
	}

	/**
	 * Closes the chooser row and table and opens the content table. The content is escaped, so
	 * text such as </textarea> inside the content cannot end the element early. The cell stays
	 * open for writeAfterEntries.
	 */
	public void writeAfterChoosers(PrintWriter o,String content) {
		o.println();
		o.println("          </tr> ");
		o.println("        </table> ");
		o.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\"> ");
		o.println("          <tr>  ");
		o.println("            <td> ");
		o.print("              <textarea name=\"content\" dropTractionId=\"true\" cols=\"70\" rows=\"10\" class=\"size4\">");
		o.print(escapeHtml(content));
		o.println("</textarea> ");
		o.print(" ");
	}

	/**
	 * Inserts plaintextchk unescaped into the checkbox tag, so it can carry an attribute such as
	 * checked. The "Plain Text" link calls textonlychk, which flips the same checkbox. The method
	 * ends by closing the content table and drawing a divider.
	 */
	public void writeAfterEntries(PrintWriter o,String plaintextchk) {
		o.println(" ");
		o.println("            </td> ");
		o.println("          </tr> ");
		o.println("          <tr> ");
		o.println("            <td class=\"sansblacknoline\"> ");
		o.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		o.print("              <tr valign=\"center\"><td><input type=\"checkbox\" name=\"textonly\" value=\"true\" ");
		o.print(plaintextchk);
		o.println(">");
		o.print("              </td><td class=\"sansblacknoline\"><a href=\"javascript:textonlychk()\"><span class=\"sansblacknoline\"><span class=\"size3\"><b>");
		o.print(i18n.core("modernComment_Plain_Text"));
		o.print("</b></span></span></a><span class=\"size2\">");
		o.print(i18n.core("Short_lines_of_text_keep_original_line_wrapping_behavior_Longer_lines_will_be_flowed"));
		o.println("</span></td></tr></table>");
		o.println("            </td>");
		o.println("          </tr>");
		o.println("        </table> ");
		o.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
		o.println("          <tr>  ");
		o.println("            <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("          <tr>  ");
		o.println("            <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("          <tr>  ");
		o.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("        </table> ");
		o.print("");
	}

	/**
	 * Submit is a plain button that calls submit_comment(), so the form is sent only through
	 * script, while Cancel closes the window. The method ends by closing the form opened in
	 * writeAfterStylesheets.
	 */
	public void writeInputButtons(PrintWriter o) {
		o.println();
		o.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#999999\" cellspacing=\"0\" cellpadding=\"2\">");
		o.println("          <tr> ");
		o.println("            <td align=\"center\" nowrap> ");
		o.print("              <input type=\"button\" name=\"Submit322\" value=\"");
		o.print(i18n.core("modernComment_Cancel"));
		o.println("\" class=\"size3\" onclick=\"javascript:window.close()\">");
		o.println("              &nbsp;&nbsp;&nbsp;&nbsp; ");
		o.print("              <input type=\"button\" name=\"Submit622\" value=\"");
		o.print(i18n.core("modernComment_Submit"));
		o.println("\" class=\"size3\" onclick=\"javascript:submit_comment()\">");
		o.println("            </td>");
		o.println("          </tr>");
		o.println("          <tr> ");
		o.println("            <td height=\"6\"><spacer height=\"6\" width=\"1\" type=\"block\">");
		o.println("            </td>");
		o.println("          </tr>");
		o.println("        </table>");
		o.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\"> ");
		o.println("          <tr>  ");
		o.println("            <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td> ");
		o.println("          </tr> ");
		o.println("        </table> ");
		o.println("      </form>");
		o.print("");
	}

	/**
	 * Closes body and html and writes no trailing line break.
	 */
	public void writeEnd(PrintWriter o) {
		o.println(" ");
		o.println("  </body> ");
		o.print("</html>");
	}

	/**
	 * Replaces the five characters that matter in HTML text and quoted attributes and leaves every
	 * other character as it is. For example, a<b & 'c' becomes a&lt;b &amp; &#39;c&#39;. Null
	 * input gives null back. Empty input gives an empty string back.
	 */
	private static String escapeHtml(String s) {
		// A null input is returned as null, not as an empty string.
		if (s == null) {
			return s;
		}
		// The buffer starts at the input length and grows as entities are appended, so "a&b" (3
		// characters) becomes "a&amp;b" (7 characters).
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each character is looked at once, so text that is already escaped gets escaped
			// again: "&lt;" becomes "&amp;lt;".
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	//
	// Private/protected data members.
	//

	// Current version # of the system.

	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

	// Runtime Context information (may be null if only a partial context exists.

	private Context context_ = null;

	//
	// Public initializers.
	//

	// NOTE: It's left to the user to figure out what needs to be set and when so that this
	// class will do its job correctly.

	// Form values written into the generated page.

	private String formAction_ = null;
	/**
	 * Becomes the submitted value of the default option in the label select.
	 */
	private String selectlabel_ = null;
	/**
	 * Becomes the value of the preselected default option in the project select.
	 */
	private String selectproject_ = null;
	/**
	 * Written, escaped, into the "wasContentSearch" hidden field.
	 */
	private String wasContentSearch_ = null;

	// Constructor using the form values only.

	public modernComment(String formAction,String selectlabel,String selectproject,String wasContentSearch) {

		// Store the information.

		formAction_     = formAction;
		// Stored as given, with no checks, so a null argument later produces the text "null" in
		// the page.
		selectlabel_    = selectlabel;
		selectproject_  = selectproject;
		wasContentSearch_ = wasContentSearch;
	}

	// Constructor using no additional context information.

	public modernComment() {
	}

	// Constructor using current context information (context may be null) and the form values.

	public modernComment(Context context,String formAction,String selectlabel,String selectproject,String wasContentSearch) {

		// Store the information.

		context_ = context;
		// Sets the same four form fields as the four-argument constructor and also keeps the
		// context.
		formAction_ = formAction;
		selectlabel_ = selectlabel;
		selectproject_ = selectproject;
		wasContentSearch_ = wasContentSearch;
	}

	// Constructor using current context information (context may be null).

	public modernComment(Context context) {

		// Store the information.

		context_ = context;
	}
}
