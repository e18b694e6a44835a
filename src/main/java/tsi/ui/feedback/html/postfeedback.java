/*
 * Writes an HTML feedback page to a PrintWriter, one piece per method, with display calling them
 * in a fixed order. Each piece leaves tags open for the next to close: the visible form "fm", its
 * table, the hidden form "fmsave" and the script block all span several methods, so calling them
 * out of order or skipping one yields broken markup. Logo and save-form settings come from
 * constructor fields, while the form action, images, user values and error text arrive as
 * arguments. The script at the end wires the page's save and send links to the two forms.
 */
package tsi.ui.feedback.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * This class writes the page for sending feedback.
 */

public class postfeedback
{

  /** Constructor.
   */

  public postfeedback(String formAction, String logoHeight, String logoImage, String logoLink, String logoText, String logoWidth)
  {
      // Only the two constructors that take formAction set the logo fields; with the other two
      // they stay null, and PrintWriter.print writes a null String as the text "null", so the logo
      // anchor would read href="null".
      formAction_ = formAction;
      logoHeight_ = logoHeight;
      logoImage_ = logoImage;
      logoLink_ = logoLink;
      logoText_ = logoText;
      logoWidth_ = logoWidth;
  }

  /** Constructor.
   */

  public postfeedback()
  {
  }

  /** Constructor.
   */

  public postfeedback(Context context, String formAction, String logoHeight, String logoImage, String logoLink, String logoText, String logoWidth)
  {
      context_ = context;
      formAction_ = formAction;
      logoHeight_ = logoHeight;
      logoImage_ = logoImage;
      logoLink_ = logoLink;
      logoText_ = logoText;
      logoWidth_ = logoWidth;
  }

  /** Constructor.
   */

  public postfeedback(Context context)
  {
      context_ = context;
  }

  /** Writes the whole page.
    */

  public void display(PrintWriter out)
  {
    // display passes fixed tokens of the form #$name$ instead of real values, so the written page
    // carries those tokens verbatim wherever the stylesheet, form action, images, user fields and
    // error text go.
    writeOpen(out);

writeStylesheet(out, "#$stylesheet$"); // html pass-thru

// Closes head, opens body and form "fm", and leaves a table open whose rows writeErrorMsg and
// writeAfterErrorMsgs continue.
writeAfterStylesheets(out, "#$formaction$", "#$sendsmallimg$", "#$username$", "#$useremail$", "#$literal$"); // html pass-thru

writeErrorMsg(out, "#$errormsg$"); // html pass-thru

// Closes "fm", then opens form "fmsave" and leaves it open after the start-hidden-data marker.
writeAfterErrorMsgs(out, "#$sendimg$"); // html pass-thru


// Only a line break and indentation go between the start and end hidden-data markers, so "fmsave"
// keeps just the five hidden inputs written by writeAfterErrorMsgs.
out.println("");
out.print("  "); // java pass-thru

// Closes "fmsave", opens the script block and leaves a "// " prefix; the empty println after it
// turns that into a blank comment line.
writeAfterHiddenData(out); // html pass-thru
out.println("");
out.println("");
// sendReport submits only while this flag is true, and it is set true unconditionally here.
out.println("var connected = true;");
out.println("");
// Same trailing "// " trick: writeAfterJavaScriptData starts with println, ending this comment
// line before the functions.
out.print("// "); // java pass-thru

writeAfterJavaScriptData(out); // html pass-thru
  }

  public void writeOpen(PrintWriter out)
  {
out.println("<html>");
out.println("<head>");
out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
out.print("<title>"); // html pass-thru
out.print(i18n.core("feedback_Send_feedback_about_Traction")); // html pass-thru
out.println("</title>");
out.println("<!-- Changed by: Jane Q. Sample, 24-Mar-1999 -->");
out.println("  ");
out.print("  "); // java pass-thru
  }

  /**
   * Writes a single link tag with the given href and no line break, so the next output continues
   * on the same line.
   */
  public void writeStylesheet(PrintWriter out, String stylesheet)
  {
out.print("<link rel=\"stylesheet\" href=\""); // html pass-thru
out.print(stylesheet); // html pass-thru
out.print("\">"); // html pass-thru
  }

  public void writeAfterStylesheets(PrintWriter out, String formaction, String sendsmallimg, String username, String useremail, String literal)
  {
out.println("</head>");
out.println();
out.println("<body bgcolor=\"#FFFFFF\" link=\"#333366\" vlink=\"#333366\" alink=\"#996600\">");
out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
out.println("	<tr> ");
out.print("    <td width=\"40%\" valign=\"top\"><span class=\"projectname\">"); // html pass-thru
out.print(i18n.core("feedback_Send_feedback_about_Traction")); // html pass-thru
out.println("</span></td>");
out.print("      <td width=\"60%\" valign=\"top\" align=\"right\"><a href=\""); // html pass-thru
out.print(logoLink_); // html pass-thru
out.print("\"><img src=\""); // html pass-thru
out.print(logoImage_); // html pass-thru
out.print("\" "); // html pass-thru
// Width and height are written raw between attributes with no name or quotes added, so these
// fields must hold complete attribute text such as width="120"; a plain number would become a
// stray token in the img tag.
out.print(logoWidth_); // html pass-thru
out.print(" "); // html pass-thru
out.print(logoHeight_); // html pass-thru
out.print(" border=\"0\" alt=\""); // html pass-thru
out.print(logoText_); // html pass-thru
out.println("\"></a></td>");
out.print("    <td valign=\"top\" align=\"right\" width=\"2%\" nowrap><a target=\"TractionHelp\" href=\""); // html pass-thru
// The help link target comes from the "@helplinks" message bundle rather than a fixed path, and
// opens in a window named TractionHelp.
out.print(i18n.msg("@helplinks","feedback_help")); // html pass-thru
out.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\""); // html pass-thru
out.print(i18n.core("help")); // html pass-thru
out.println("\" name=\"help\" border=\"0\"></a></td>");
out.println("  </tr>");
out.println("</table>");
// This visible form posts to the formaction argument, whereas "fmsave" later posts to the
// formAction_ field, so the two forms can target different URLs.
out.print("<form name=\"fm\" method=\"post\" action=\""); // html pass-thru
out.print(formaction); // html pass-thru
out.println("\">");
out.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"1\">");
out.println("  <tr> ");
out.println("    <td colspan=\"4\" height=\"2\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("      <td height=\"8\" colspan=\"3\" align=\"left\"></td>");
// These small icons call saveReport and sendReport, which are defined only in
// writeAfterJavaScriptData, so that method must run for them to work.
out.print("      <td width=\"17%\" height=\"8\" align=\"right\">&nbsp;&nbsp;&nbsp;<a href=\"javascript:saveReport()\"><img name=\"Save Feedback.\" border=0 src=\"/images/savesmall.gif\" alt=\"Save Feedback\"></a>&nbsp;&nbsp;&nbsp;<a href=\"javascript:sendReport()\"><img name=\"Send Feedback.\" border=0 src=\""); // html pass-thru
out.print(sendsmallimg); // html pass-thru
out.println("\" alt=\"Send Feedback\"></a></td>");
out.println("  </tr>");
out.println("</table>");
out.println("<center>");
out.println("<table border=\"0\" width=\"90%\" cellpadding=\"0\" cellspacing=\"0\">");
out.println("<tr><td>");
out.print("    <p><font size=\"-1\"><b><font color=\"#666666\">"); // html pass-thru
out.print(i18n.core("feedback_name")); // html pass-thru
out.println("</font></b></font><br>");
out.print("      <input type=\"text\" name=\"name\" size=\"60\" value=\""); // html pass-thru
out.print(username); // html pass-thru
out.println("\">");
out.println("    </p>");
out.print("    <p><b><font size=\"-1\" color=\"#666666\">"); // html pass-thru
out.print(i18n.core("feedback_email_address")); // html pass-thru
out.println("</font></b><br>");
out.print("      <input type=\"text\" name=\"email\" size=\"60\" value=\""); // html pass-thru
out.print(useremail); // html pass-thru
out.println("\">");
out.println("      <br>");
out.println("    </p>");
out.print("    <p><b><font size=\"-1\" color=\"#666666\">"); // html pass-thru
out.print(i18n.core("feedback_description")); // html pass-thru
out.println("</font></b><br>");
out.println("      <input type=\"text\" name=\"description\" size=\"60\">");
out.println("    </p>");
out.print("    <p><b><font size=\"-1\" color=\"#666666\">"); // html pass-thru
out.print(i18n.core("feedback_explanation")); // html pass-thru
out.println("</font></b><br>");
out.println("      <textarea name=\"explanation\" cols=\"60\" rows=\"10\" wrap=\"VIRTUAL\"></textarea>");
out.println("    </p>");
out.print("    <p><b><font size=\"-1\" color=\"#666666\">"); // html pass-thru
out.print(i18n.core("feedback_stack")); // html pass-thru
out.println("</font></b><br>");
// The "other" textarea is prefilled with the literal argument; description and explanation start
// empty.
out.print("      <textarea name=\"other\" cols=\"60\" rows=\"10\" wrap=\"VIRTUAL\">"); // html pass-thru
out.print(literal); // html pass-thru
out.println("</textarea>");
out.println("    </p>");
out.println("</td></tr>");
out.println("</table>");
out.println("</center>");
// This table is left open, ending mid-row group; writeErrorMsg adds rows to it and
// writeAfterErrorMsgs closes it.
out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
out.println("    <tr> ");
out.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
out.println("      <td height=\"19\" width=\"98%\" align=\"center\">&nbsp;</td>");
out.print("    </tr>"); // java pass-thru
  }

  /**
   * Adds a message row between two blank spacer rows; it must be called while the table from
   * writeAfterStylesheets is still open.
   */
  public void writeErrorMsg(PrintWriter out, String errormsg)
  {
out.println();
out.println("    <tr> ");
out.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
out.print("      <td height=\"19\" width=\"98%\"><p><span class=\"timeslice\">"); // html pass-thru
out.print(errormsg); // html pass-thru
out.println("</span></td>");
out.println("    </tr>");
out.println("    <tr> ");
out.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
out.println("      <td height=\"19\" width=\"98%\" align=\"center\">&nbsp;</td>");
out.print("    </tr>"); // java pass-thru
  }

  public void writeAfterErrorMsgs(PrintWriter out, String sendimg)
  {
out.println();
out.println("    <tr> ");
// A two-column rule matching the two-cell rows written before it.
out.println("      <td height=\"2\" align=\"center\" colspan=\"2\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
out.println("    </tr>");
out.println("    <tr> ");
out.println("      <td colspan=\"2\" align=\"center\"> ");
out.println("        <table border=\"0\" width=\"50%\" align=\"center\">");
out.println("          <tr align=\"center\"> ");
out.print("            <td width=\"25%\"><a href=\"javascript:saveReport()\"><img src=\"/images/save3.gif\" name=\"Save Feedback.\" border=0 alt=\""); // html pass-thru
out.print(i18n.core("feedback_save")); // html pass-thru
out.print("\"></a><br><span class=\"SetupSubText\"><a href=\"javascript:saveReport()\">"); // html pass-thru
out.print(i18n.core("feedback_save")); // html pass-thru
out.println("</a></span></td>");
out.print("	    <td width=\"25%\"><a href=\"javascript:sendReport()\"><img src=\""); // html pass-thru
out.print(sendimg); // html pass-thru
out.print("\" name=\"Send Feedback.\" border=0 alt=\""); // html pass-thru
out.print(i18n.core("feedback_send")); // html pass-thru
out.print("\"></a><br><span class=\"SetupSubText\"><a href=\"javascript:sendReport()\">"); // html pass-thru
out.print(i18n.core("feedback_send")); // html pass-thru
out.println("</a></span></td>");
out.println("          </tr>");
out.println("        </table>");
out.println("      </td>");
out.println("    </tr>");
out.println("  </table>");
// Ends form "fm"; the Save and Send buttons above belong to it, though Save submits the other form
// through script.
out.println("</form>");
// Uses the formAction_ field, not an argument; when the object was built without formAction this
// prints action="null".
out.print("<form name=\"fmsave\" method=\"post\" action=\""); // html pass-thru
out.print(formAction_); // html pass-thru
out.println("\">");
// These hidden inputs carry the same names as the fields in "fm", which saveReport relies on to
// copy values across one by one.
out.println("<input type=\"hidden\" name=\"name\" value=\"\">");
out.println("<input type=\"hidden\" name=\"email\" value=\"\">");
out.println("<input type=\"hidden\" name=\"description\" value=\"\">");
out.println("<input type=\"hidden\" name=\"explanation\" value=\"\">");
out.println("<input type=\"hidden\" name=\"other\" value=\"\">");
// The start marker is left open here and closed by writeAfterHiddenData, with nothing written
// between them by display.
out.println("  <!--start hidden data-->");
out.print("  "); // java pass-thru
  }

  public void writeAfterHiddenData(PrintWriter out)
  {
out.println();
out.println("  <!--end hidden data-->");
out.println("</form>");
// Opens the script block that writeAfterJavaScriptData closes; the "connected" variable that
// display writes goes between them.
out.println("<script TYPE=\"text/javascript\"  language=\"JavaScript1.1\">");
out.println();
out.print("// "); // java pass-thru
  }

  public void writeAfterJavaScriptData(PrintWriter out)
  {
out.println();
out.println();
// saveReport moves all five values from "fm" into "fmsave" and submits that form, so a save goes
// to formAction_ rather than the visible form's action.
out.println("// copy the fields from fm to fmsave and submit fmsave");
out.println("function saveReport() {");
out.println("  document.fmsave.name.value        = document.fm.name.value;");
out.println("  document.fmsave.email.value       = document.fm.email.value;");
out.println("  document.fmsave.description.value = document.fm.description.value;");
out.println("  document.fmsave.explanation.value = document.fm.explanation.value;");
out.println("  document.fmsave.other.value       = document.fm.other.value;");
out.println("  document.fmsave.submit();");
out.println("}");
out.println();
out.println();
out.println("// send it if we're connected");
// sendReport submits "fm" directly, and only while connected is true; if false, clicking Send does
// nothing.
out.println("function sendReport() {");
out.println("  if (connected) {");
out.println("    document.fm.submit();");
out.println("  }");
out.println("}");
out.println();
out.println("</script>");
out.println("</body>");
// Ends with print rather than println, so the page output has no trailing newline.
out.print("</html>"); // java pass-thru
  }

  /**
   * Field initializers run before every constructor body, so this version string is fetched from
   * ServerAdmin each time an instance is created.
   */
  private String            VERSION_               = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private Context           context_               = null;
  /**
   * Used only for the "fmsave" action; the visible form takes its action from a method argument
   * instead.
   */
  private String            formAction_            = null;
  private String            logoHeight_            = null;
  private String            logoImage_             = null;
  private String            logoLink_              = null;
  private String            logoText_              = null;
  private String            logoWidth_             = null;
}
