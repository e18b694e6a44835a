/*
 * Renders a user-details HTML page into a PrintWriter. display calls the write methods in a fixed
 * order, and each one emits a fragment that opens tags a later method closes, so the page is
 * well-formed only when they run in that sequence. Most string arguments pass through escapeHtml
 * before output, but the stylesheet block and the star marker are written as given. display itself
 * supplies fixed marker strings of the form "#$name$" instead of real values.
 */
package tsi.sdk.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class userDetails
{

    /**
     * Writes the whole page by chaining the fragment writers. Reordering or dropping a call leaves
     * the head, body or tables unclosed.
     */
    public void display(PrintWriter out) {
        writeOpen(out, "#$username$");
        writeStylesheetBlock(out, "#$block$");
        out.println("");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
        // Uses print rather than println because writeAfterStylesheets starts with println, which
        // ends this line.
        out.print("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
        writeAfterStylesheets(out);
        // Both the active and inactive title cells are emitted, so the header row holds two
        // icon-and-name pairs.
        writeActivePageTitle(out, "#$username$");
        writeInactivePageTitle(out, "#$username$");
        writeAfterPageTitle(out);
        writeSetupLink(out, "#$usersetup$");
        writeAfterSetupLink(out, "#$fullname$");
        writeEmail(out, "#$usermail$", "#$star$");
        writeAfterEmails(out, "#$description$");
    }

    /**
     * Leaves the head element open so that stylesheet links can follow. The title is the escaped
     * username, then " : ", then the localized "user_info" text.
     */
    public void writeOpen(PrintWriter out, String username)
    {
        out.println("<html>");
        out.println("<head>");
        out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.print("<title>");
        out.print(escapeHtml(username));
        out.print(" : ");
        out.print(i18n.core("user_info"));
        out.println("</title>");
        out.print("");
    }

    /**
     * The block is printed unescaped, so any markup it contains reaches the page unchanged.
     */
    public void writeStylesheetBlock(PrintWriter out, String block)
    {
        out.print("");
        out.print(block);
        out.print("");
    }

    /**
     * Closes the head, opens the body and two nested header tables, and stops inside an open row
     * that the title cells fill.
     */
    public void writeAfterStylesheets(PrintWriter out)
    {
        out.println();
        out.println("</head>");
        out.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">");
        out.print("<script TYPE=\"text/javascript\" language=\"JavaScript1.1\" src=\"/j/");
        // VERSION_ becomes a path segment, so a version string V yields the URL
        // /j/V/images/modern/js/shared.js.
        out.print(VERSION_);
        out.println("/images/modern/js/shared.js\"></script>");
        out.println("      <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
        out.println("\t<tr> ");
        out.println("\t  <td> ");
        out.println("\t    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
        out.print("\t      <tr> ");
    }

    /**
     * The localized "user_info" text serves as both alt and title of the icon, and the name is
     * bold in the black class.
     */
    public void writeActivePageTitle(PrintWriter out, String username)
    {
        out.println();
        out.println("\t\t<td width=\"18\"><span class=\"content\">");
        out.print("<img src=\"/images/details.gif\" width=\"18\" height=\"17\" align=\"top\" hspace=\"2\" vspace=\"3\" alt=\"");
        out.print(i18n.core("user_info"));
        out.print("\" title=\"");
        out.print(i18n.core("user_info"));
        out.println("\">");
        out.println("\t\t  </span></td>");
        out.print("\t\t<td nowrap class=\"size3\" align=\"left\"><b class=\"sansblacknoline\">");
        out.print(escapeHtml(username));
        out.print("</b></td>");
    }

    /**
     * Same layout as the active title, but with the inactive icon, no alt or title text, and the
     * grey name class.
     */
    public void writeInactivePageTitle(PrintWriter out, String username)
    {
        out.println();
        out.println("\t\t<td width=\"18\"><span class=\"content\">");
        out.println("<img src=\"/images/detailsinactive1.gif\" width=\"18\" height=\"17\" align=\"top\" hspace=\"2\" vspace=\"3\">");
        out.println("\t\t  </span></td>");
        out.print("\t\t<td nowrap class=\"size3\" align=\"left\"><b class=\"sansgreynoline\">");
        out.print(escapeHtml(username));
        out.print("</b></td>");
    }

    /**
     * Prints an empty string, so it adds nothing between the title cells and the settings link.
     */
    public void writeAfterPageTitle(PrintWriter out)
    {
        out.print("");
    }

    /**
     * The link target is escaped because it sits inside an href attribute; target="_blank" opens
     * the settings link in a new window.
     */
    public void writeSetupLink(PrintWriter out, String usersetup)
    {
        out.println();
        out.print("                <td class=\"size3\" align=\"right\"><a href=\"");
        out.print(escapeHtml(usersetup));
        out.print("\" target=\"_blank\" class=\"sansblacknoline\">");
        out.print(i18n.core("Settings"));
        out.print("</a>&nbsp;</td>");
    }

    /**
     * Closes the header row and tables, draws two one-pixel rule rows, then opens the content
     * cell. It leaves the span and cell open after the escaped full name and a <br>.
     */
    public void writeAfterSetupLink(PrintWriter out, String fullname)
    {
        out.println();
        out.println("\t      </tr>");
        out.println("\t    </table>");
        out.println("\t  </td>");
        out.println("\t</tr>");
        out.println("      </table>");
        out.println("      <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        out.println("\t<tr> ");
        out.println("\t  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("\t</tr>");
        out.println("\t<tr> ");
        out.println("\t  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("\t</tr>");
        out.println("      </table>");
        out.println("      <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        out.println("      </table>");
        out.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
        out.println("\t<tr> ");
        out.println("\t  <td valign=\"top\"> ");
        out.println("\t    <table border=\"0\" width=\"100%\" bgcolor=\"#ffffff\">");
        out.println("\t      <tr> ");
        out.println("\t\t<td class=\"content\" nowrap><span class=\"size4\">");
        out.print("\t\t    ");
        out.print(escapeHtml(fullname));
        out.print("<br>");
    }

    /**
     * The address is escaped in both the mailto href and the link text, so "a&b@x" appears as
     * "a&amp;b@x" in each. The star string is not escaped.
     */
    public void writeEmail(PrintWriter out, String usermail, String star)
    {
        out.print("<a href=\"mailto:");
        out.print(escapeHtml(usermail));
        out.print("\">");
        out.print(escapeHtml(usermail));
        out.print("</a><span class=\"size3\">");
        out.print(star);
        out.print("</span><br>");
    }

    /**
     * The description sits in a pre element, so its line breaks and spaces are kept. The method
     * closes every element that writeAfterSetupLink and writeAfterStylesheets left open.
     */
    public void writeAfterEmails(PrintWriter out, String description)
    {
        out.println("<br>");
        out.print("\t\t    <pre class=\"content\">");
        out.print(escapeHtml(description));
        out.println("</pre>");
        out.println("\t\t\t      ");
        out.println("\t\t</span></td>");
        out.println("\t      </tr>");
        out.println("\t    </table>");
        out.println("\t  </td>");
        out.println("\t</tr>");
        out.println("      </table>");
        out.println("</body>");
        out.print("</html>");
    }


    /**
     * Replaces the five HTML-special characters with entities, so "a<b" becomes "a&lt;b". A null
     * input returns null, which PrintWriter.print writes out as "null".
     */
    private static String escapeHtml(String s)
    {
        if (s == null) {
            return null;
        }
        // The initial capacity equals the input length; the builder grows when entities make the
        // output longer.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Evaluated when each instance is created, through either constructor, so every instance reads
     * the version from ServerAdmin.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

    /**
     * Holds the context passed to the one-argument constructor and stays null when the no-argument
     * constructor is used.
     */
    private Context context_ = null;


    public userDetails()
    {
    }

    public userDetails(Context context)
    {
        context_ = context;
    }

}
