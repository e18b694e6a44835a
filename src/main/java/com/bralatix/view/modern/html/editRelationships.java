/*
 * Writes a complete HTML dialog page for editing relationships to a PrintWriter. The page is built
 * by a chain of write methods, each of which emits one fixed stretch of markup. They must run in
 * the order display calls them, because most end inside an open tag (a table cell, a select or a
 * script block) that the next call or the caller's own output closes. The form action and the two
 * titles come from fields, script URLs are prefixed with a version string read once per instance,
 * and labels come from i18n lookups.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Holds the form target and titles for one page render. Callers write the page either through
 * display or by calling the write methods themselves in the same order.
 */
public class editRelationships {

    /**
     * Read once, when each instance is created. The same string follows "/j/" in every script src,
     * for example "/j/" + VERSION_ + "/html/js/prototype.js".
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    private Context context_ = null;
    private String formaction_ = null;
    private String title_html_ = null;
    private String title_page_ = null;
    
    /**
     * Sets the form action (used by writeAfterStylesheets), the text of the HTML title element
     * (used by writeOpen) and the bold page heading.
     */
    public editRelationships(String formaction, String title_html, String title_page) {
        formaction_ = formaction;
        title_html_ = title_html;
        title_page_ = title_page;
    }

    /**
     * Leaves every field null. escapeAttr passes null through, and PrintWriter prints a null
     * String as the text "null", so the title, form action and heading would read "null".
     */
    public editRelationships() {
    }

    public editRelationships(Context context, String formaction, String title_html, String title_page) {
        context_ = context;
        formaction_ = formaction;
        title_html_ = title_html;
        title_page_ = title_page;
    }

    public editRelationships(Context context) {
        context_ = context;
    }
    
	/**
	 * Emits the whole page in one pass using fixed literal arguments, so its output depends only
	 * on the fields, VERSION_ and the i18n lookups. It shows the required call order: open,
	 * stylesheets, header, one or more relationship rows, footer, script data, close.
	 */
	public void display(PrintWriter out) {
		writeOpen(out);
        writeStylesheetBlock(out, "#$block$");
		// #$block$
		out.println("");
		// These link tags go straight into the still-open head element that writeOpen left behind.
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">"	);
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_standard.css\" type=\"text/css\">"	);
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/basicstyles.css\" type=\"text/css\">"	);
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">"	);
		out.print("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">"	);
		writeAfterStylesheets (out, "#$useragentjs$", "#$totalrows$", "#$dialogname$", "#$title$", "#$htmltitle$", "#$pagetitle$", "#$showcreate$", "#$urlhiddens$");
		writeCreateNewLabel (out);
		writeAfterCreateNewLabel (out);
		// Each row opens a select element. The caller then writes its option elements, and
		// writeAfterVerbOptions closes the select, so these three steps must stay together for
		// every row.
		writeBeginRelationshipRow (out, "#$i$");
		out.println("");
		out.print("<option>comments</options>");
		writeAfterVerbOptions (out, "#$bgcolor$", "#$i$", "#$target$");
		// This call ends inside an open script element after printing "// ". The empty println
		// that follows closes that JavaScript comment line before the data lines start.
		writeAfterRelationshipRows (out, "#$footer_style$");
		
		// end writeAfterRelationshipRows
		out.println("");
		out.println("");
		out.println("var curProj = \"Traction\";"	);
		out.println("var fillerEntry = \"******************************\";"	);
		// The script data forms a two-level table: o[0] and o[1] each hold two lists. o[0] holds
		// six and five entries, and o[1] holds five and four.
		out.println("var o = new Array();"	);
		out.println("o[0] = new Array();"	);
		out.println("");
		out.println("o[0][0] = new Array();"	);
		out.println("o[0][0][0] = 'cats';"	);
		out.println("o[0][0][1] = 'dogs';"	);
		out.println("o[0][0][2] = 'fish';"	);
		out.println("o[0][0][3] = 'goats';"	);
		out.println("o[0][0][4] = 'beavers';"	);
		out.println("o[0][0][5] = 'anteaters';"	);
		out.println("");
		out.println("o[0][1] = new Array();"	);
		out.println("o[0][1][0] = 'travel';"	);
		out.println("o[0][1][1] = 'swim';"	);
		out.println("o[0][1][2] = 'run';"	);
		out.println("o[0][1][3] = 'jump';"	);
		out.println("o[0][1][4] = 'sail';"	);
		out.println("");
		out.println("o[1] = new Array();"	);
		out.println("");
		out.println("o[1][0] = new Array();"	);
		out.println("o[1][0][0] = 'snakes';"	);
		out.println("o[1][0][1] = 'crows';"	);
		out.println("o[1][0][2] = 'cows';"	);
		out.println("o[1][0][3] = 'horses';"	);
		out.println("o[1][0][4] = 'turtles';"	);
		out.println("");
		out.println("o[1][1] = new Array();"	);
		out.println("o[1][1][0] = 'drive';"	);
		out.println("o[1][1][1] = 'shoot';"	);
		out.println("o[1][1][2] = 'hurdle';"	);
		out.println("o[1][1][3] = 'fall';"	);
		// The leading println in writeAfterJavaScriptData ends this "// " comment line, so nothing
		// written after it is commented out.
		out.print("// ");
		writeAfterJavaScriptData (out, "#$done$");
		// end writeAfterJavaScriptData
    }
    /**
     * Opens html and head and writes the escaped title. The head element is left open for the
     * stylesheet links that follow.
     */
    public void writeOpen(PrintWriter o)
    {
        o.println("<html>");
        o.println("<head>");
        o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        o.print("<title>");
        o.print(escapeAttr(title_html_));
        o.println("</title>");
        o.print("");
    }
    /**
     * Writes block exactly as given, with no escaping. The empty prints on either side add nothing
     * to the output.
     */
    public void writeStylesheetBlock(PrintWriter o, String block)
    {
        o.print("");
        o.print(block);
        o.print("");
    }
    /**
     * Ends the head, includes the versioned scripts and opens body and form. It writes the hidden
     * form fields and the top header table up to an open cell. Most arguments are escaped, but
     * useragentjs and urlhiddens are written exactly as given, so callers must pass them ready for
     * direct output.
     */
    public void writeAfterStylesheets(PrintWriter o, String useragentjs, String totalrows, String dialogname, String title, String htmltitle, String pagetitle, String showcreate, String urlhiddens)
    {
        o.println();
        o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        // The path after the version comes from the i18n key i18n_javascript_src, so the script
        // loaded depends on that lookup.
        o.print(i18n.core("i18n_javascript_src"));
        o.println("\" type=\"text/javascript\"></SCRIPT>");
        o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        // useragentjs is written unescaped between the version and the closing quote of the src
        // attribute.
        o.print(useragentjs);
        o.println("\" type=\"text/javascript\"></SCRIPT>");
        o.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>");
        o.print("<script language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/images/modern/js/waitforload2.js\" type=\"text/javascript\"></script>");
        o.print("<script language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/images/modern/js/shared.js\" type=\"text/javascript\"></script>");
        o.print("<script language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/html/js/prototype.js\" type=\"text/javascript\"></script>");
        o.print("<script language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/html/js/traction.js\" type=\"text/javascript\"></script>");
        o.print("<script language=\"JavaScript1.2\" src=\"/j/");
        o.print(VERSION_);
        o.println("/images/modern/js/editrelationships.js\" type=\"text/javascript\"></script>");
        o.println("</head>");
        o.println("<body bgcolor=\"#cccccc\" style=\"background-color: #ccc;\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onLoad=\"editrelationships_setup_resize();tid_setup_drop();\">");
        o.print("<form name=\"fm\" method=\"post\" action=\"");
        o.print(escapeAttr(formaction_));
        o.println("\">");
        // Starts out empty on every render. No shown code sets it.
        o.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">");
        o.print("<input type=\"hidden\" name=\"totalrows\" value=\"");
        o.print(escapeAttr(totalrows));
        o.println("\">");
        o.print("<input type=\"hidden\" name=\"dialogname\" value=\"");
        o.print(escapeAttr(dialogname));
        o.println("\">");
        o.print("<input type=\"hidden\" name=\"title\" value=\"");
        o.print(escapeAttr(title));
        o.println("\">");
        o.print("<input type=\"hidden\" name=\"htmltitle\" value=\"");
        o.print(escapeAttr(htmltitle));
        o.println("\">");
        o.print("<input type=\"hidden\" name=\"pagetitle\" value=\"");
        o.print(escapeAttr(pagetitle));
        o.println("\">");
        o.print("<input type=\"hidden\" name=\"showcreate\" value=\"");
        o.print(escapeAttr(showcreate));
        // This uses print rather than println, so urlhiddens follows the last hidden input
        // directly on the same line.
        o.print("\">");
        o.print(urlhiddens);
        o.println();
        o.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
        o.println("          <tr>");
        o.println("            <td>");
        o.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        o.println("                <tr>");
        o.println("                  <td><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"top\" hspace=\"2\" vspace=\"3\"></td>");
        o.print("                  <td nowrap class=\"size3\" valign=\"center\"><b class=\"sansblacknoline\">");
        o.print(escapeAttr(title_page_));
        o.println("</b></td>");
        o.println("                </tr>");
        o.println("              </table>");
        o.println("            </td>");
        o.println("            <td align=\"right\" valign=\"center\" nowrap>");
        o.println("              <table border=\"0\" cellspacing=\"0\">");
        o.println("                <tr>");
        // Ends inside a table cell with two open spans. writeCreateNewLabel must write its link
        // here, and writeAfterCreateNewLabel closes the spans.
        o.print("                  <td><span class=\"size3\"><span class=\"sansblacknoline\">");
    }
    public void writeCreateNewLabel(PrintWriter o)
    {
        // The link runs a createNewLabel JavaScript function, and its text is the localized
        // Create_a_New_Relationship string.
        o.print("<a href=\"javascript:createNewLabel()\">");
        o.print(i18n.core("Create_a_New_Relationship"));
        o.print("</a>");
    }
    /**
     * Closes the header, draws two one-pixel rules (grey, then white) and opens the bordered
     * relationship table. It then writes that table's two-column heading row, with Relationship at
     * 10% width and to_Article_ID at 90%.
     */
    public void writeAfterCreateNewLabel(PrintWriter o)
    {
        o.println("&nbsp;&nbsp;</span></span></td>");
        o.println("                </tr>");
        o.println("              </table>");
        o.println("            </td>");
        o.println("          </tr>");
        o.println("        </table>");
        o.println("              <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        o.println("                <tr>");
        o.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        o.println("                </tr>");
        o.println("                <tr>");
        o.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        o.println("                </tr>");
        o.println("              </table>");
        o.println("              <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        o.println("<tr valign=\"top\"><td align=\"center\">");
        o.println("    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        o.println("      <tr height=\"15\">");
        o.println("        <td><spacer height=\"15\" width=\"1\" type=\"block\"></td>");
        o.println("      </tr>");
        o.println("      <tr>");
        o.println("        <td><table width=\"100%\" bordercolor=\"#999999\" border=\"1\" align=\"center\" cellpadding=\"3\" cellspacing=\"0\" bgcolor=\"#eeeeee\" class=\"size3\">");
        o.println("            <tr valign=\"middle\" nowrap class=\"size3\">");
        o.print("              <td width=\"10%\" align=\"center\" bgcolor=\"#cccccc\" class=\"sansblacknoline\">");
        o.print(i18n.core("Relationship"));
        o.println("</td>");
        o.print("              <td width=\"90%\" align=\"left\" bgcolor=\"#cccccc\" class=\"sansblacknoline\">");
        o.print(i18n.core("to_Article_ID"));
        o.println("</td>");
        o.print("            </tr>");
    }
    /**
     * i becomes a suffix on both name and id, so i = "3" gives a select named and identified as
     * "verbs3". writeAfterVerbOptions must receive the same i so the matching text field becomes
     * "targets3".
     */
    public void writeBeginRelationshipRow(PrintWriter o, String i)
    {
        o.println();
        o.println("            <tr valign=\"center\" nowrap class=\"size3\">");
        o.println("              <td align=\"left\" class=\"sansblacknoline\">");
        // The select is left open without options. Everything the caller prints next lands inside
        // it until writeAfterVerbOptions closes it.
        o.print("<select name=\"verbs");
        o.print(escapeAttr(i));
        o.print("\" id=\"verbs");
        o.print(escapeAttr(i));
        o.print("\" class=\"size3\">");
    }
    public void writeAfterVerbOptions(PrintWriter o, String bgcolor, String i, String target)
    {
        o.println();
        o.println("</select>");
        o.println("              </td>");
        o.print("              <td class=\"sansblacknoline\" bgcolor=\"");
        o.print(escapeAttr(bgcolor));
        // The text input carries a dropTractionId="true" attribute, and its value is the escaped
        // target, pre-filling the field.
        o.print("\"><input dropTractionId=\"true\" id=\"targets");
        o.print(escapeAttr(i));
        o.print("\" name=\"targets");
        o.print(escapeAttr(i));
        o.print("\" type=\"text\" class=\"size3\" value=\"");
        o.print(escapeAttr(target));
        o.println("\" size=\"27\"></td>");
        o.print("            </tr>");
    }
    /**
     * Closes the relationship table and adds a More Relationships button that calls go('more'). It
     * then writes the footer with Cancel (window.close()) and OK (go('done')) and opens a script
     * element. It ends with "// " so the caller's next output starts as a JavaScript comment.
     */
    public void writeAfterRelationshipRows(PrintWriter o, String footer_style)
    {
        o.println();
        o.println("          </table></td>");
        o.println("      </tr>");
        o.println("      <tr>");
        o.print("        <td align=\"right\"><input type=\"button\" class=\"size3\" onClick=\"go('more')\" name=\"More Relationships\" value=\"");
        o.print(i18n.core("More_Relationships"));
        o.println("\"></td>");
        o.println("      </tr>");
        o.println("      <tr height=\"22\">");
        o.println("        <td><spacer height=\"22\" width=\"1\" type=\"block\"></td>");
        o.println("      </tr>");
        o.println("    </table>");
        o.println("</td></tr>");
        o.println("              </table>");
        o.print("<div id=\"footer\" style=\"");
        o.print(escapeAttr(footer_style));
        // ": width: 100%" is appended after footer_style, so footer_style = "display: none" gives
        // style="display: none; width: 100%".
        o.println("; width: 100%\">");
        o.println("<div id=\"buttons\" style=\"background-color: #999; border-top: 1px solid #fff; text-align: center; padding: 3px 0 5px 0; width: 100%\">");
        o.print("\t    <input type=\"button\" value=\"");
        o.print(i18n.core("Cancel"));
        o.println("\" class=\"size3\" onClick='window.close()' width=\"70px\" style=\"width: 70px\">");
        o.println("\t    &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        o.print("\t    <input type=\"button\" value=\"");
        o.print(i18n.core("OK"));
        o.println("\" class=\"size3\" onClick=\"go('done')\" width=\"70px\" style=\"width: 70px\">");
        o.println("</div>");
        o.println("</div>");
        o.println("<script TYPE=\"text/javascript\"  language=\"JavaScript1.1\">");
        o.println();
        o.print("// ");
    }
    /**
     * Starts with two line breaks so any pending "// " comment line ends first. It then writes
     * waitforload_ready(); followed by done unescaped, and closes the script, form, body and html
     * elements.
     */
    public void writeAfterJavaScriptData(PrintWriter o, String done)
    {
        o.println();
        o.println();
        o.print("waitforload_ready();");
        o.print(done);
        o.println();
        o.println("</script>");
        o.println("</form>");
        o.println("</body>");
        o.print("</html>");
    }

    /**
     * Replaces the five HTML-special characters with entities and copies every other character
     * unchanged. For example, a<"b' becomes a&lt;&quot;b&#39;.
     */
    private static String escapeAttr(String s)
    {
        // A null input stays null instead of becoming an empty string. When printed, it shows up
        // as "null".
        if (s == null) {
            return null;
        }
        // The capacity starts at the input length, and the builder grows as entities lengthen the
        // output.
        StringBuilder sb = new StringBuilder(s.length());
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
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

}
