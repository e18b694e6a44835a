package tsi.ui.feedback.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Handheld-friendly variant of the page for sending feedback.
 */

public class ppostfeedback extends postfeedback
{

  /** Constructor.
   */

  public ppostfeedback()
  {
  }

  /** Constructor.
   */

  public ppostfeedback(Context context)
  {
      // This sets this class's own private context_, not the one in postfeedback, which stays
      // null.
      context_ = context;
  }

  /** Writes the whole page.
    */

  public void display(PrintWriter out)
  {
    // Same order as the parent, but with no script part. The handheld page uses plain submit
    // buttons, so saveReport() and sendReport() are never written.
    writeOpen(out);

writeStylesheet(out, "#$stylesheet$"); // html pass-thru

writeAfterStylesheets(out, "#$formaction$", "#$sendsmallimg$", "#$username$", "#$useremail$", "#$literal$"); // html pass-thru

writeErrorMsg(out, "#$errormsg$"); // html pass-thru

writeAfterErrorMsgs(out, "#$sendimg$"); // html pass-thru


out.println("");
out.print("  "); // java pass-thru

writeAfterHiddenData(out); // html pass-thru
  }

  @Override	public void writeOpen(PrintWriter out)
  {
// The parent leaves the head open, so this meta tag lands inside it.
super.writeOpen(out);
out.println();
out.print("  <meta name=\"HandheldFriendly\" value=\"True\">"); // java pass-thru
  }

  @Override	public void writeStylesheet(PrintWriter out, String stylesheet)
  {
// The stylesheet link is wrapped in an HTML comment, which keeps the placeholder in the output but
// stops it from being loaded.
out.print("<!--<link rel=\"stylesheet\" href=\""); // html pass-thru
out.print(stylesheet); // html pass-thru
out.print("\">-->"); // html pass-thru
  }

  @Override	public void writeAfterStylesheets(PrintWriter out, String formaction, String sendsmallimg, String username, String useremail, String literal)
  {
out.println("</head>");
out.println();
out.println("<body bgcolor=\"#FFFFFF\">");
// The form has no name, and no script refers to it; the submit buttons post it directly.
out.print("<form method=\"post\" action=\""); // html pass-thru
out.print(formaction); // html pass-thru
out.println("\">");
out.print("<input type=\"submit\" name=\"Send Feedback.\" value=\""); // html pass-thru
out.print(i18n.core("feedback_send")); // html pass-thru
out.println("\"></a><br><br>");
// The small send image is kept only inside a comment, so the placeholder survives without being
// shown.
out.print("<!--"); // html pass-thru
out.print(sendsmallimg); // html pass-thru
out.println("-->");
out.print("<b>"); // html pass-thru
out.print(i18n.core("feedback_name")); // html pass-thru
out.println("</b><br>");
// These input names match the parent's so the same form handler can read them.
out.print("<input type=\"text\" name=\"name\" size=\"15\" value=\""); // html pass-thru
out.print(username); // html pass-thru
out.println("\">");
out.println("<br><br>");
out.print("<b>"); // html pass-thru
out.print(i18n.core("feedback_email_address")); // html pass-thru
out.println("</b><br>");
out.print("<input type=\"text\" name=\"email\" size=\"15\" value=\""); // html pass-thru
out.print(useremail); // html pass-thru
out.println("\">");
out.println("<br><br>");
out.print("<b>"); // html pass-thru
out.print(i18n.core("feedback_description")); // html pass-thru
out.println("</b><br>");
out.println("<input type=\"text\" name=\"description\" size=\"15\">");
out.println("<br><br>");
out.print("<b>"); // html pass-thru
out.print(i18n.core("feedback_explanation")); // html pass-thru
out.println("</b><br>");
out.println("<textarea name=\"explanation\" cols=\"15\" rows=\"10\" wrap=\"VIRTUAL\"></textarea>");
out.println("<br><br>");
out.print("<b>"); // html pass-thru
out.print(i18n.core("feedback_stack")); // html pass-thru
out.println("</b><br>");
out.print("<textarea name=\"other\" cols=\"15\" rows=\"10\" wrap=\"VIRTUAL\">"); // html pass-thru
out.print(literal); // html pass-thru
// No newline is printed here; writeErrorMsg starts with println().
out.print("</textarea>"); // java pass-thru
  }

  @Override	public void writeErrorMsg(PrintWriter out, String errormsg)
  {
out.println();
// The message goes straight into the body; there is no table here, unlike the parent.
out.print("<br><b>"); // java pass-thru
out.print(errormsg); // html pass-thru
out.print("</b><br><br>"); // java pass-thru
  }

  @Override	public void writeAfterErrorMsgs(PrintWriter out, String sendimg)
  {
out.println();
out.println("<hr>");
// As in writeAfterStylesheets, the image placeholder appears only inside a comment.
out.print("<!--"); // java pass-thru
out.print(sendimg); // html pass-thru
out.println("-->");
out.print("<br><input type=\"submit\" name=\"Send Feedback.\" value=\""); // html pass-thru
out.print(i18n.core("feedback_send")); // html pass-thru
out.println("\"></a><br>&nbsp;<br>&nbsp;");
// The form is still open here, so hidden data written by the caller is posted with the visible
// fields.
out.println("  <!--start hidden data-->");
out.print("  "); // java pass-thru
  }

  @Override	public void writeAfterHiddenData(PrintWriter out)
  {
out.println();
out.println("  <!--end hidden data-->");
// This closes the single form that writeAfterStylesheets opened; this page has no separate save
// form.
out.println("</form>");
out.println("</body>");
out.print("</html>"); // java pass-thru
  }

  private String            VERSION_               = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  /**
   * This shadows the parent's private field of the same name.
   */
  private Context           context_               = null;
}
