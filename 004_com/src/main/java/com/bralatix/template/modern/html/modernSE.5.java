package com.bralatix.template.modern.html;

import java.io.PrintWriter;

// Methods that write the HTML for the page header and footer, the sidebar and the page, tools and
// option sections of a modern page.
public class modernSE {
    private String collector_features_ = null;

    // writes at end of Modern
    public void writeAfterModernFooter(PrintWriter out) {
        // Each writer starts with a newline and ends with print rather than println. Every
        // fragment therefore begins on a fresh line, and the next writer supplies the line break.
        out.println();
    out.println("  <tr> ");
    out.println("    <td class=\"size2\" align=\"center\">");
    out.println("      <a href=\"http://www.vendor.example\"><img src=\"/images/modern/powered_small2.gif\" width=\"98\" height=\"11\" align=\"absmiddle\" border=\"0\" alt=\"powered by Traction\" vspace=\"2\"></a></td>");
    out.println("  </tr>");

    out.print("</table>");
    }

    /**
     * This closes one div, so it must pair with a div opened earlier in the page.
     */
    public void writeCloseContentDiv(PrintWriter out) {
        out.println();
    out.print("</div>");
    }

    public void writeAfterHeaderFormHiddens(PrintWriter out) {
        out.println();
    out.println("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\"> ");
    out.println("  <tr> ");
    out.println("    <td rowspan=\"2\"><img src=\"/images/modern/logo.gif\" width=\"200\" height=\"40\"></td>");
    out.println("    <td align=\"right\" valign=\"top\" class=\"size2\"> &nbsp; <a href=\"/images/modern/foo\" class=\"sansgreynoline\">Home</a> ");
    out.println("      &gt; <a href=\"/images/modern/foo\" class=\"sansgreynoline\">Project</a> &gt; <a href=\"/images/modern/foo\" class=\"sansgreynoline\">Topic ");
    out.println("      Name: Date Span</a>&nbsp;&nbsp; </td>");
    out.println("  </tr>");
    out.println("  <tr> ");
    out.println("    <td align=\"right\" valign=\"bottom\"> ");
    out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("        <tr class=\"darkcolor\"> ");
    out.println("          <td><img src=\"/images/modern/angle_navtop.gif\" width=\"18\" height=\"18\"></td><td class=\"size2\" nowrap><span class=\"navtoptext\">&nbsp;&nbsp;Welcome ");
    out.println("            Sam&nbsp; &#149; &nbsp;<a href=\"../traction_se.html\" class=\"navtoptext\">My ");
    out.println("            Profile</a>&nbsp; &#149; &nbsp;<a href=\"../foo\" class=\"navtoptext\">Sign ");
    out.println("            Out</a>&nbsp; &#149; &nbsp;<a href=\"../foo\" class=\"navtoptext\">Help</a>&nbsp;&nbsp;</span> ");
    out.println("          </td></tr>");
    out.println("      </table></td></tr>");
    out.println("  <tr> ");
    out.println("    <td colspan=\"2\" height=\"1\"><spacer height=\"1\" width=\"1\" ");
    // The blank line falls inside the spacer tag's attributes. HTML treats it as whitespace, so
    // the tag is unchanged.
    out.println();
    out.println("type=\"block\"></td></tr>");
    out.println("</table><table border=\"0\" cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">");
    out.println("  <tr class=\"lightcolor\"> ");
    out.println("    <td> ");
    out.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    // Each header form has no action or method, so submitting it goes back to the current page's
    // address.
    out.println("        <form>");
    out.println("          <tr> ");
    out.println("            <td>&nbsp;</td><td class=\"sansblacknoline\"><span class=\"size2\">Go&nbsp;To&nbsp;</span></td><td nowrap> <font size=\"-1\"> ");
    // The options in these header selects are fixed text and are not built from the page's data.
    out.println("              <select name=\"select3\" class=\"size2\">");
    out.println("                <option selected>Acme</option>");
    out.println("                <option>RoadRunner</option>");
    out.println("                <option>Marketing</option>");
    out.println("                <option>Design</option>");
    out.println("                <option>Finance</option>");
    out.println("                <option>-----------------</option>");
    out.println("                <option>All Projects</option>");
    out.println("              </select>");
    out.println("              &nbsp;</font></td><td nowrap><font size=\"-1\"> ");
    out.println("              <select name=\"select\" class=\"size2\">");
    out.println("                <option selected>My Traction</option>");
    out.println("                <option>Newspage</option>");
    out.println("                <option>Topic Index</option>");
    out.println("                <option>-----------------------</option>");
    out.println("                <option>Member Directory</option>");
    out.println("              </select>");
    out.println("              &nbsp;</font></td><td nowrap><font size=\"-1\"> ");
    // Three selects share the name "select", so a submitted form sends that name once for each of
    // them.
    out.println("              <select name=\"select\" class=\"size2\">");
    out.println("                <option>day</option>");
    out.println("                <option>week</option>");
    out.println("                <option>month</option>");
    out.println("                <option>quarter</option>");
    out.println("                <option>year</option>");
    out.println("                <option>all</option>");
    out.println("                <option>----------</option>");
    out.println("                <option>5 articles</option>");
    out.println("                <option selected>10 articles</option>");
    out.println("                <option>15 articles</option>");
    out.println("              </select>");
    out.println("              &nbsp;</font></td><td nowrap><font size=\"-1\"> ");
    out.println("              <select name=\"select\" class=\"size2\">");
    out.println("                <option>title</option>");
    out.println("                <option selected>brief</option>");
    out.println("                <option>normal</option>");
    out.println("                <option>expanded</option>");
    out.println("                <option>full details</option>");
    out.println("                <option>mycustom</option>");
    out.println("              </select>");
    out.println("              </font></td><td> ");
    out.println("              <input type=\"image\" border=\"0\" name=\"imageField22\" src=\"/images/modern/arrow_go.gif\" width=\"17\" height=\"17\">");
    out.println("            </td></tr>");
    // The form tags sit directly inside table elements. The closing order here keeps them paired
    // with the tables that enclose them.
    out.println("        </form></table></td><td width=\"1\" valign=\"bottom\" align=\"right\"> ");
    out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"132\">");
    out.println("        <tr align=\"center\"> ");
    out.println("          <td colspan=\"2\" align=\"right\"> ");
    out.println("            <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    out.println("              <form>");
    out.println("                <tr> ");
    out.println("                  <td class=\"size2\"><span class=\"sansblacknoline\">Search&nbsp;</span></td><td nowrap> <font size=\"-1\"> ");
    out.println("                    <select name=\"select\" class=\"size2\"> ");
    out.println("                      <option>page</option>");
    out.println("                      <option>section</option>");
    out.println("                      <option selected>site</option>");
    out.println("                      <option>------------</option>");
    out.println("                      <option>topic</option>");
    out.println("                      <option>author</option>");
    out.println("                      <option>------------</option>");
    out.println("                      <option>syntax mode</option>");
    out.println("                    </select>");
    out.println("                    &nbsp;</font></td><td nowrap> ");
    out.println("                    <input name=query22 class=\"size2\" size=\"14\">");
    out.println("                  </td><td> ");
    out.println("                    <input type=\"image\" border=\"0\" name=\"imageField2\" src=\"/images/modern/arrow_go.gif\" width=\"17\" height=\"17\">");
    out.println("                  </td></tr>");
    out.println("              </form></table></td></tr>");
    out.println("      </table></td></tr>");
    out.println("</table><table border=\"0\" cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">");
    out.println("  <tr> ");
    out.println("    <td> ");
    out.println("      <table border=\"0\">");
    out.println("        <tr> ");
    out.println("          <td width=\"30\">&nbsp;</td><td><img src=\"/images/modern/a_back2.gif\" width=\"14\" height=\"11\"></td><td nowrap class=\"size4\"><font color=\"#999999\" class=\"contentbold\">Topic Name: Nov 6, 2002 - Nov 13, 2002</font></td><td><img src=\"/images/modern/a_next2.gif\" width=\"14\" height=\"11\"></td></tr>");
    out.println("      </table></td><td nowrap align=\"right\" valign=\"top\" width=\"140\"> ");
    out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"135\">");
    out.println("        <tr class=\"lightcolor\"> ");
    out.println("          <td valign=\"bottom\"><img src=\"/images/modern/angle_navbottom.gif\" width=\"14\" height=\"14\"></td><td nowrap valign=\"top\" class=\"size2\">&nbsp;&nbsp;<a href=\"../foo\" class=\"sansblacknoline\">More ");
    out.println("            Search Options</a>&nbsp;&nbsp;</td></tr>");
    out.println("      </table></td></tr>");
    // The "#EndLibraryItem" marker closes a library item opened before this method runs, so this
    // output must stay paired with that earlier marker.
    out.print("</table><!-- #EndLibraryItem --> ");
    }

    public void writeBeginSidebar(PrintWriter out, String sidebartop100) {
        out.println();
    out.println("<SCRIPT language=JavaScript1.2 type=\"text/javascript\">");
    // The JavaScript branch computes the left edge at run time as the window width minus 155: the
    // 140px sidebar plus a 15px margin. For a 1000px window the sidebar starts at 845px.
    // document.all selects body.clientWidth; otherwise innerWidth is used.
    out.print("document.write('<div id=\"sidebar\" style=\"position:absolute; top:");
    // sidebartop100 is written as-is in front of "px", so the caller passes a bare number such as
    // "100", which gives top:100px. A value that already ends in a unit would produce an invalid
    // style.
    out.print(sidebartop100);
    out.println("px; z-index:1; visibility: visible; border: 1px none #000000; width: 140px; left: '+ (((document.all) ? document.body.clientWidth : innerWidth) - 155) + 'px\" class=\"layertest\">');");
    out.println("</SCRIPT>");
    out.println("<NOSCRIPT>");
    // Without scripting the same div is written with a fixed left of 1040px, so both branches open
    // exactly one "sidebar" div.
    out.print("<div id=\"sidebar\" style=\"position:absolute; top:");
    out.print(sidebartop100);
    out.println("px; z-index:1; visibility: visible; border: 1px none #000000; width: 140px; left: 1040px\" class=\"layertest\">");
    out.println("</NOSCRIPT>");
    // sidebar top
    out.println("  <!-- #BeginLibraryItem \"../Library/sidebar_top.lbi\" --><table width=\"140\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" class=\"sidebar\">");
    out.println("    <tr> ");
    out.println("            ");
    out.println("    <td rowspan=\"2\" width=\"14\"><img src=\"/images/modern/angle_sidebar.gif\" width=\"14\" height=\"14\"></td>");
    out.println("            ");
    out.println("    <td bgcolor=\"#CCCCCC\" width=\"120\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("          <tr> ");
    out.println("            ");
    out.println("    <td align=\"right\" width=\"120\" height=\"12\"></td>");
    out.println("          </tr>");
    out.println("        </table><!-- #EndLibraryItem --><table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" class=\"sidebar\">");
    out.println("    <tr>");
    out.println("      <td bgcolor=\"#CCCCCC\" width=\"1\"><img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
    // This method leaves the div, the outer sidebar table, its row and this cell open. The
    // page-options output and the matching closing tags must follow it.
    out.print("      <td> <!-- #BeginLibraryItem \"/images/modern/Library/pageoptions_se.lbi\" -->");

    }

    public void writePageOptionsDivider(PrintWriter out) {
        // This opens a 130px options table and does not close it. The option-row writers add rows
        // to it, and writeEndPageOptions supplies the closing tag.
        out.println("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Page Options</span></span> ");
    out.println("        ");
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
    }

    public void writeCustomizeViewOption(PrintWriter out, String ViewOptionsLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    // The link is printed as-is into a double-quoted href, so it must not contain a double quote.
    out.print(ViewOptionsLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_customize.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Customize View</a></td>");
    out.print("  </tr>");
    }

    public void writePrintVersionOption(PrintWriter out, String PrintVersionLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td align=\"right\">&nbsp;</td>");
    // "_blank" opens the print version in a new window, while the other page options target "_top"
    // to replace the whole frameset.
    out.print("    <td class=\"size3\"><a target=\"_blank\" href=\"");
    out.print(PrintVersionLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_print.gif\" width=\"18\" height=\"16\" vspace=\"2\" border=\"0\" hspace=\"2\" align=\"top\">Print Version</a></td>");
    out.print("  </tr>");
    }

    public void writeAddShortcutOption(PrintWriter out, String ShortcutLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    out.print(ShortcutLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_shortcut.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Add to Shortcuts</a></td>");
    out.print("  </tr>");
    }

    /**
     * The 8px-high empty row separates groups of options. The spacer tag only gives the cell some
     * content.
     */
    public void writeSpacerOption(PrintWriter out) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.print("  </tr>");
    }

    public void writeSendPageOption(PrintWriter out, String SendPageLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    // The onClick handler returns the result of nav, so a false result stops the browser from
    // following href.
    out.print("    <td class=\"size3\"><a target=\"_top\" onClick=\"return nav(this.href)\" href=\"");
    out.print(SendPageLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_sendpage.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Send Page</a></td>");
    out.print("  </tr>");
    }

    public void writeCollectOption(PrintWriter out, String collect_title_) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    // collector_features_ is printed inside a single-quoted JavaScript argument within a
    // double-quoted href. A quote of either kind in its text would end the argument or the
    // attribute early.
    out.print("    <td class=\"size3\"><a href=\"javascript:collectPage('");
    out.print(collector_features_);
    out.print("')\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">");
    // The title is written as raw HTML between the icon and the closing anchor.
    out.print(collect_title_);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * Unlike writeCollectOption, this takes no arguments, and its link calls collectNewspage with
     * none.
     */
    public void writeCollectNewspageOption(PrintWriter out) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.println("    <td class=\"size3\">");
    out.println("<a href=\"javascript:collectNewspage()\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Collect&nbsp;All</a></td>");
    out.print("  </tr>");
    }

    /**
     * This closes the table left open by a section divider and must be called once for each
     * divider.
     */
    public void writeEndPageOptions(PrintWriter out) {
        out.println();
    out.print("</table>");
    }

    public void writeToolsSectionDivider(PrintWriter out) {
        out.println();
    out.println("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tools</span></span> ");
    // This also leaves its table open for the tool-row writers that follow.
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
     }

    /**
     * This link sets no target, so it opens in the current frame.
     */
    public void writeEditArticleOption(PrintWriter out, String EditArticleLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"");
    out.print(EditArticleLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Edit Article</a></td>");
    out.print("  </tr>");
    }

    public void writeAddCommentOption(PrintWriter out, String itemname, String actionUrl, String actionWindowFeatures) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    // itemname, actionUrl and actionWindowFeatures each land inside single-quoted JavaScript
    // arguments within a double-quoted href. The same quoting rule applies to all of them.
    out.print("    <td class=\"size3\"><a href=\"javascript:setItem('");
    out.print(itemname);
    // This is the 'entry' form of processAction with the action name fixed to 'Comment' and the
    // target fixed to '_top'. The two empty arguments keep the positions used by the generic entry
    // writers.
    out.print("'); processAction('entry','Comment','','','");
    out.print(actionUrl);
    out.print("','_top','");
    out.print(actionWindowFeatures);
    out.println("')\" class=\"content\"><img src=\"/images/modern/icons/ic_discuss.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add Comment</a></td>");
    out.print("  </tr>");
    }

    /**
     * This builds an 'entry' action link. setItem runs first so processAction sees the chosen
     * item. The argument order passed to processAction is name, two empty slots, url, target, then
     * window features.
     */
    public void writeGenericEntryToolOption(PrintWriter out, String itemname, String actionName, String actionUrl, String actionTarget, String actionWindowFeatures, String iconurl, String iconwidth, String iconheight, String actionTitle) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:setItem('");
    out.print(itemname);
    out.print("'); processAction('entry','");
    out.print(actionName);
    out.print("','','','");
    out.print(actionUrl);
    out.print("','");
    out.print(actionTarget);
    out.print("','");
    out.print(actionWindowFeatures);
    // iconurl fills the src attribute. iconwidth and iconheight follow it as raw text separated by
    // spaces, so each must be a complete attribute such as width="18", not a bare number.
    out.print("')\" class=\"content\"><img src=\"");
    out.print(iconurl);
    out.print("\" ");
    out.print(iconwidth);
    out.print(" ");
    out.print(iconheight);
    out.print(" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">");
    out.print(actionTitle);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * This is the 'view' form. It has no setItem call and so no item name; otherwise its arguments
     * follow the same order as the entry form.
     */
    public void writeGenericViewToolOption(PrintWriter out, String actionName, String actionUrl, String actionTarget, String actionWindowFeatures, String iconurl, String iconwidth, String iconheight, String actionTitle) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:processAction('view','");
    out.print(actionName);
    out.print("','','','");
    out.print(actionUrl);
    out.print("','");
    out.print(actionTarget);
    out.print("','");
    out.print(actionWindowFeatures);
    out.print("')\" class=\"content\"><img src=\"");
    out.print(iconurl);
    out.print("\" ");
    // As in the entry form, the width and height strings are inserted as whole attributes.
    out.print(iconwidth);
    out.print(" ");
    out.print(iconheight);
    out.print(" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">");
    out.print(actionTitle);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * This matches writeGenericViewToolOption but omits the icon, so the title alone is the link
     * text.
     */
    public void writeGenericViewToolNoIconOption(PrintWriter out, String actionName, String actionUrl, String actionTarget, String actionWindowFeatures, String actionTitle) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:processAction('view','");
    out.print(actionName);
    out.print("','','','");
    out.print(actionUrl);
    out.print("','");
    out.print(actionTarget);
    out.print("','");
    out.print(actionWindowFeatures);
    out.print("')\" class=\"content\">");
    out.print(actionTitle);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * This matches writeGenericEntryToolOption but omits the icon, and it still calls setItem
     * before processAction.
     */
    public void writeGenericEntryToolNoIconOption(PrintWriter out, String itemname, String actionName, String actionUrl, String actionTarget, String actionWindowFeatures, String actionTitle) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:setItem('");
    out.print(itemname);
    out.print("'); processAction('entry','");
    out.print(actionName);
    out.print("','','','");
    out.print(actionUrl);
    out.print("','");
    out.print(actionTarget);
    out.print("','");
    out.print(actionWindowFeatures);
    out.print("')\" class=\"content\">");
    out.print(actionTitle);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    public void writePersonalNoteOption(PrintWriter out, String NoteLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    out.print(NoteLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_note.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add Personal Note</a></td>");
    out.print("  </tr>");
    }

    public void writeReclassifyOption(PrintWriter out, String ReclassifyLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    // As with Send Page, nav decides whether the link is followed.
    out.print("    <td class=\"size3\"><a target=\"_top\" onClick=\"return nav(this.href)\" href=\"");
    out.print(ReclassifyLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Reclassify</a></td>");
    out.print("  </tr>");
    }

    public void writeAddTaskFYIOption(PrintWriter out, String FYILink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    out.print(FYILink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_alert.gif\" width=\"18\" height=\"16\" align=\"top\" vspace=\"2\" hspace=\"2\" border=\"0\">Add a Task / FYI</a></td>");
    out.print("  </tr>");
    }

    public void writeNewRelatedOption(PrintWriter out, String NewRelatedLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    out.print(NewRelatedLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Create New Related Article</a></td>");
    out.print("  </tr>");
    }

}
