/*
 * Renders an HTML page that shows five caller-supplied values (name, email, description,
 * explanation and a preformatted block) under labels looked up with i18n.core, below a header row
 * with a title, a logo link and a help link. Output goes to a TractionWriter in three phases.
 * writeOpen starts the document and leaves <head> open, writeStylesheet adds a link element inside
 * it, and writeAfterStylesheets closes the head and writes everything through </html>. Callers
 * must keep that order, as display does. Logo settings come from the constructors and are read
 * only while the body is written.
 */
package tsi.ui.feedback.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;
import com.bralatix.sdk.i18n;

import java.io.IOException;

import tsi.admin.ServerAdmin;

/**
 * The rendering methods only read fields and never assign them, so one instance renders the same
 * logo on every call.
 */
public class savefeedback {
  /**
   * Sets the five logo values and leaves context_ null; the VERSION_ initializer still runs before
   * this body.
   */
  public savefeedback(String logoHeight, String logoImage, String logoLink, String logoText, String logoWidth) {
    logoHeight_ = logoHeight;
    logoImage_ = logoImage;
    logoLink_ = logoLink;
    logoText_ = logoText;
    logoWidth_ = logoWidth;
  }

  public void display(TractionWriter out) throws IOException {
    writeOpen(out);
    // writeOpen ends with print, so this link tag continues the same output line.
    writeStylesheet(out, "#$stylesheet$");
    // None of these fixed strings contains &, <, >, " or ', so escapeHtml returns each unchanged;
    // for example "#$username$" is written exactly as given.
    writeAfterStylesheets(out, "#$username$", "#$useremail$", "#$description$", "#$explanation$", "#$literal$");
  }

  /**
   * Leaves <head> open so stylesheet links can follow; the title uses the same key that labels the
   * page heading in the body.
   */
  public void writeOpen(TractionWriter o) throws IOException {
    o.println("<html>");
    o.println("<head>");
    o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    o.print("<title>");
    o.print(i18n.core("feedback_Feedback_about_Traction"));
    o.println("</title>");
    o.println("<!-- Changed by: Jordan Sample, 24-Mar-1999 -->");
    o.println("  ");
    // Ends with print rather than println, so the next write continues on this line.
    o.print  ("  ");
  }

  /**
   * The href is written verbatim inside double quotes, so the caller must pass text that already
   * fits a quoted attribute. It lands inside <head> only when called after writeOpen and before
   * writeAfterStylesheets.
   */
  public void writeStylesheet(TractionWriter o, String stylesheet) throws IOException {
    o.print  ("<link rel=\"stylesheet\" href=\"");
    o.print  (stylesheet);
    o.print  ("\">");
  }

  /**
   * Closes <head> and renders the whole body. Each user value goes through escapeHtml, so a name
   * like "a<b" shows as text ("a&lt;b") instead of markup.
   */
  public void writeAfterStylesheets(TractionWriter o, String username, String useremail, String description, String explanation, String literal) throws IOException {
    o.println("</head>");
    o.println();
    o.println("<body bgcolor=\"#FFFFFF\" link=\"#333366\" vlink=\"#333366\" alink=\"#996600\">");
    o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");

    o.println("	<tr> ");

    o.print  ("    <td width=\"40%\" valign=\"top\"><span class=\"projectname\">");
    o.print  (i18n.core("feedback_Feedback_about_Traction"));
    o.println("</span></td>");

    // The logo link, image and alt text are written verbatim inside quoted attributes, unlike the
    // five user values, which pass through escapeHtml.
    o.print  ("      <td width=\"60%\" valign=\"top\" align=\"right\"><a href=\"");
    o.print  (logoLink_);
    o.print  ("\"><img src=\"");
    o.print  (logoImage_);
    o.print  ("\" ");
    // Width and height are printed as bare text between the src attribute and border, so each must
    // carry its own attribute syntax; for example width="120" yields <img src="..." width="120"
    // ... border="0">.
    o.print  (logoWidth_);
    o.print  (" ");
    o.print  (logoHeight_);
    o.print  (" border=\"0\" alt=\"");
    o.print  (logoText_);
    o.println("\"></a></td>");

    o.print  ("    <td valign=\"top\" align=\"right\" width=\"2%\" nowrap>");
      // The help link opens in a window named TractionHelp. Its URL comes from i18n.msg with
      // "@helplinks" and "feedback_help", and its alt text from the "help" key.
      o.print("<a target=\"TractionHelp\" href=\"");
      o.print(i18n.msg("@helplinks", "feedback_help"));
      o.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
      o.print(i18n.core("help"));
      o.print("\" name=\"help\" border=\"0\"></a>");
    o.println("</td>");

    o.println("  </tr>");
    o.println("</table>");
    o.println("<table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"1\">");
    o.println("  <tr> ");
    o.println("    <td colspan=\"4\" height=\"2\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    o.println("  </tr>");
    o.println("</table>");
    o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("    <tr> ");
    o.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
    o.print  ("      <td height=\"19\" width=\"98%\"><p><span class=\"timeslice\">");
    o.print  (i18n.core("feedback_save_instructions"));
    // The same feedback_mailto text is used both as the mailto target and as the visible link
    // text, followed by a period that closes the instruction sentence.
    o.print  (" <a href=\"mailto:");
    o.print  (i18n.core("feedback_mailto"));
    o.print  ("\">");
    o.print  (i18n.core("feedback_mailto"));
    o.println("</a>.</span></td>");
    o.println("    </tr>");
    o.println("    <tr> ");
    o.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
    o.println("      <td height=\"19\" width=\"98%\" align=\"center\">&nbsp;</td>");
    o.println("    </tr>");
    o.println("  </table>");

    o.println("<center>");
    o.println("<table border=\"0\" width=\"90%\" cellpadding=\"0\" cellspacing=\"0\">");
    o.println("<tr><td>");

    // This <p> stays open through all five value blocks and is closed after the <pre> block. Each
    // of the first three blocks builds the same four-row table: a top rule, a row where 1-pixel
    // #9999CC cells flank the value, a bottom rule, and a blank spacer row.
    o.print  ("    <p><font size=\"-1\"><b><font color=\"#666666\">");
    o.print  (i18n.core("feedback_name"));
    o.println("</font></b></font><br>");
    o.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" align=\"right\" nowrap class=\"SetupSubText\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.print  ("            <td valign=\"middle\" align=\"right\" height=\"20\" class=\"ServerPlain\">&nbsp;&nbsp;");
    // A null username comes back from escapeHtml as null and is handed to print as is.
    o.print  (escapeHtml(username));
    o.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    o.println("            <td valign=\"middle\" align=\"right\" rowspan=\"1\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td>&nbsp;</td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr align=\"left\"> ");
    o.println("            <td valign=\"middle\" colspan=\"3\" nowrap class=\"FormsAvailSelect\">&nbsp;</td>");
    o.println("            <td></td>");
    o.println("          </tr>");
    o.println("        </table>");

    // Same framed table as the name block, with the escaped email in the value cell.
    o.print  ("    <b><font size=\"-1\" color=\"#666666\">");
    o.print  (i18n.core("feedback_email_address"));
    o.println("</font></b><br>");
    o.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" align=\"right\" nowrap class=\"SetupSubText\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.print  ("            <td valign=\"middle\" align=\"right\" height=\"20\" class=\"ServerPlain\">&nbsp;&nbsp;");
    o.print  (escapeHtml(useremail));
    o.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    o.println("            <td valign=\"middle\" align=\"right\" rowspan=\"1\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td>&nbsp;</td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr align=\"left\"> ");
    o.println("            <td valign=\"middle\" colspan=\"3\" nowrap class=\"FormsAvailSelect\">&nbsp;</td>");
    o.println("            <td></td>");
    o.println("          </tr>");
    o.println("        </table>");

    // Same framed table again, holding the escaped description.
    o.print  ("    <b><font size=\"-1\" color=\"#666666\">");
    o.print  (i18n.core("feedback_description"));
    o.println("</font></b><br>");
    o.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" align=\"right\" nowrap class=\"SetupSubText\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.print  ("            <td valign=\"middle\" align=\"right\" height=\"20\" class=\"ServerPlain\">&nbsp;&nbsp;");
    o.print  (escapeHtml(description));
    o.println("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    o.println("            <td valign=\"middle\" align=\"right\" rowspan=\"1\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td>&nbsp;</td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"3\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" nowrap><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr align=\"left\"> ");
    o.println("            <td valign=\"middle\" colspan=\"3\" nowrap class=\"FormsAvailSelect\">&nbsp;</td>");
    o.println("            <td></td>");
    o.println("          </tr>");
    o.println("        </table>");

    o.print  ("    <b><font size=\"-1\" color=\"#666666\">");
    o.print  (i18n.core("feedback_explanation"));
    o.println("</font></b><br>");
    // Uses five columns instead of three plus one. The top and bottom rules span all five, so the
    // frame covers the left padding, value and right padding cells between the two 1-pixel edge
    // cells; the spacer row still uses colspan 3.
    o.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"5\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" align=\"right\" nowrap class=\"SetupSubText\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("            <td valign=\"middle\" height=\"20\" class=\"ServerPlain\">&nbsp;&nbsp;</td>");
    o.print  ("            <td valign=\"middle\" height=\"20\" class=\"ServerPlain\">");
    o.print  (escapeHtml(explanation));
    o.println("</td>");
    o.println("            <td valign=\"middle\" height=\"20\" class=\"ServerPlain\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
    o.println("            <td valign=\"middle\" align=\"right\" rowspan=\"1\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr> ");
    o.println("            <td valign=\"middle\" nowrap colspan=\"5\" bgcolor=\"#9999CC\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    o.println("          </tr>");
    o.println("          <tr align=\"left\"> ");
    o.println("            <td valign=\"middle\" colspan=\"3\" nowrap class=\"FormsAvailSelect\">&nbsp;</td>");
    o.println("            <td></td>");
    o.println("          </tr>");
    o.println("        </table>");

    o.print  ("    <b><font size=\"-1\" color=\"#666666\">");
    o.print  (i18n.core("feedback_stack"));
    o.println("</font></b><br>");
    o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("    <tr> ");
    o.println("      <td height=\"2\" align=\"center\" colspan=\"2\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    o.println("    </tr>");
    o.println("  </table>");
    // <pre> keeps the value's line breaks and spacing, and escaping still applies, so a line such
    // as x<y>z shows as text rather than as a tag.
    o.print  ("<pre>");
    o.print  (escapeHtml(literal));
    o.println("</pre>");
    // Closes the paragraph opened before the name label.
    o.println("    </p>");

    o.println("</td></tr>");
    o.println("</table>");
    o.println("</center>");

    o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
    o.println("    <tr> ");
    o.println("      <td height=\"19\" width=\"2%\" align=\"center\">&nbsp;</td>");
    o.println("      <td height=\"19\" width=\"98%\" align=\"center\">&nbsp;</td>");
    o.println("    </tr>");
    o.println("    <tr> ");
    o.println("      <td height=\"2\" align=\"center\" colspan=\"2\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    o.println("    </tr>");
    o.println("  </table>");

    o.println("</body>");
    // print rather than println, so the output ends exactly at the closing tag with no trailing
    // newline.
    o.print  ("</html>");



  }

  /**
   * Replaces the five HTML-special characters with entities and copies everything else unchanged.
   * For example, Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;.
   */
  private static String escapeHtml(String s) {
    // Null passes through as null rather than becoming an empty string, so the caller receives
    // what it passed.
    if (s == null) {
      return null;
    }
    // Capacity is only a starting size. "x>1" (3 chars) becomes "x&gt;1" (6 chars), and the
    // builder grows as needed.
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        // The apostrophe uses the numeric reference &#39;. Each special character maps to exactly
        // one entity, so already-escaped input is escaped again: "&amp;" becomes "&amp;amp;".
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Java runs field initializers before every constructor body. Each new instance therefore calls
   * ServerAdmin.getServerDataInterpreter(), and any exception there fails construction.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

  /**
   * Set only by the two constructors that take a Context; the others leave it null.
   */
  private Context context_ = null;

  /**
   * The five logo values stay null unless one of the two five-value constructors is used.
   */
  private String logoHeight_ = null;
  private String logoImage_ = null;
  private String logoLink_ = null;
  private String logoText_ = null;
  private String logoWidth_ = null;

  /**
   * Leaves context_ and all five logo fields null.
   */
  public savefeedback() {
  }

    /**
     * Sets only context_; the logo fields stay null.
     */
    public savefeedback(Context context) {
    context_ = context;
  }
  
    /**
     * Sets context_ and then the five logo values, in the same argument order as the five-argument
     * constructor.
     */
    public savefeedback(Context context, String logoHeight, String logoImage, String logoLink, String logoText, String logoWidth) {
    context_ = context;
    logoHeight_ = logoHeight;
    logoImage_ = logoImage;
    logoLink_ = logoLink;
    logoText_ = logoText;
    logoWidth_ = logoWidth;
    }

}
