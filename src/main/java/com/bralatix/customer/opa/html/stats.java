/*
 * Writes the HTML fragments of a label statistics page to a TractionWriter: a caption and table
 * start, label rows (plain, or with a script link), the table end, a back link, a list of user
 * links, and the closing markup. Each write method opens or closes markup that the next one relies
 * on, so they must be called in the order display uses. display calls each one once, passing
 * literal tokens as the values, and then closes body and html itself. Inside the linked row, only
 * countlink is escaped, through jsString; every other argument is printed exactly as given.
 */
package com.bralatix.customer.opa.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;

import tsi.admin.ServerAdmin;

public class stats {

  public stats(){}
  /**
   * Stores the context in context_; the writer methods do not use it, because each takes its
   * output stream as a parameter.
   */
  public stats(Context context){
    context_ = context;
  }

  /**
   * Writes exactly one row of each kind in call order, so the output shows every part of the page
   * once; the body and html closing tags come from here, not from writeEndStatistics.
   */
  public void display(TractionWriter out) throws IOException {
      writeBeginStatistics(out,"#$overviewdesc$");
      writeLabelRow(out,"#$label$","#$count$");
      writeLabelRowWithUrl(out,"#$label$","#$linkname$","#$countlink$","#$count$");
      writeAfterLabelRows(out);

      writeBackToOverview(out,"#$overview$");

      writeBeginUserLinks(out,"#$otherusers$");
      writeUserLink(out,"#$userlink$","#$user$");
      writeAfterUserLinks(out);
      writeEndStatistics(out);

      out.println("");
      out.println("  </body>");
      out.print("</html>");

  }
  /**
   * Each fragment starts with println so it begins on a fresh line. This writes the caption in its
   * own spans, then opens the table and its Label and Count heading row, and leaves the table open
   * for label rows.
   */
  public void writeBeginStatistics(TractionWriter out, String overviewdesc) throws IOException {
      out.println();
      out.print("<span class=\"content\"><span class=\"size4\">");
      out.print(overviewdesc);
      out.println("</span></span><br><br>");
      out.println("    <table border=\"0\" cellpadding=\"1\" cellspacing=\"0\">");
      out.println("      <tr>");
      out.println("	<td class=\"size4\"><span class=\"content\"><u>Label</u></content></td>");
      out.println("	<td width=\"25\"><spacer height=\"1\" width=\"25\" type=\"block\"></td>");
      out.println("	<td class=\"size4\"><span class=\"content\"><u>Count</u></content></td>");
      out.print("      </tr>");
  }
  /**
   * Writes three cells: label, a 25-pixel spacer, and count. The row ends with print, and the next
   * fragment's leading println ends the line.
   */
  public void writeLabelRow(TractionWriter out, String label, String count) throws IOException {
      out.println();
      out.println("      <tr>");
      out.print("	<td class=\"size4\"><span class=\"content\">");
      out.print(label);
      out.println("</span></td>");
      out.println("	<td width=\"25\"><spacer height=\"1\" width=\"25\" type=\"block\"></td>");
      out.print("	<td class=\"size4\"><span class=\"content\">");
      out.print(count);
      out.println("</span></td>");
      out.print("      </tr>");
  }
  /**
   * Same layout as writeLabelRow, except the count cell first declares a script variable named
   * linkname holding the escaped countlink, then wraps count in a link that calls nav with that
   * variable. For linkname v and countlink a'b, the output holds var v = 'a\'b'; and href
   * javascript:nav(v).
   */
  public void writeLabelRowWithUrl(TractionWriter out, String label, String linkname, String countlink, String count) throws IOException {
      out.println();
      out.println("      <tr>");
      out.print("	<td class=\"size4\"><span class=\"content\">");
      out.print(label);
      out.println("</span></td>");
      out.println("	<td width=\"25\"><spacer height=\"1\" width=\"25\" type=\"block\"></td>");
      out.print("	<td class=\"size4\"><span class=\"content\"><script language=javascript1.2>var ");
      out.print(linkname);
      out.print(" = '");
      out.print(jsString(countlink));
      out.print("';</script><a href=\"javascript:nav(");
      out.print(linkname);
      out.print(")\">");
      out.print(count);
      out.println("</a></span></td>");
      out.print("      </tr>");
  }
  /**
   * Closes the table and reopens the content and size spans; writeAfterUserLinks closes them, so
   * the back link and the user list render inside them.
   */
  public void writeAfterLabelRows(TractionWriter out) throws IOException {
      out.println();
	out.println("    </table>");
	out.print("<span class=\"content\"><span class=\"size4\">");
  }
  public void writeBackToOverview(TractionWriter out, String overview) throws IOException {
	out.println();
	out.println("<br><br>");
	out.print("<a href=\"");
	out.print(overview);
	out.print("\">Back To Overview</a>");
  }
  /**
   * Prints the caption followed by a colon and a break; each writeUserLink call that follows ends
   * with its own br, so each link sits on its own line.
   */
  public void writeBeginUserLinks(TractionWriter out, String otherusers) throws IOException {
 	out.println();
	out.print("<br><br>");
	out.print(otherusers);
	out.print(":<br>");
  }
  public void writeUserLink(TractionWriter out, String userlink, String user) throws IOException {
	out.print("<a href=\"");
	out.print(userlink);
	out.print("\">");
	out.print(user);
	out.print("</a><br>");
  }
  public void writeAfterUserLinks(TractionWriter out) throws IOException {
	out.println();
	out.println("<br><br>");
	out.print("</span></span>");
  }
  public void writeEndStatistics(TractionWriter out) throws IOException {
	out.print("");
  }

  private static String jsString(String value) {
    if (value == null) return "";
    StringBuffer sb = new StringBuffer(value.length() + 16);
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\\\"); break;
        case '\'': sb.append("\\'"); break;
        case '"': sb.append("\\\""); break;
        case '<': sb.append("\\u003c"); break;
        case '>': sb.append("\\u003e"); break;
        case '\n': sb.append("\\n"); break;
        case '\r': sb.append("\\r"); break;
        case '\u2028': sb.append("\\u2028"); break;
        case '\u2029': sb.append("\\u2029"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private com.bralatix.sdk.Context context_ = null;
}
