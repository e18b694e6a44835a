/*
 * Writes a complete HTML print-view page to a PrintWriter in one pass. display drives the output
 * and calls the public write helpers in a fixed order. writeOpen starts the document and its
 * title, and writeStylesheetBlock and writeStylesheet add style links. writeAfterStylesheets adds
 * the print stylesheets and scripts, closes the head and opens the body with a header built from
 * the instance fields. writeEntrySpacer and writeEndContentTable then close the first content
 * table, and each helper expects the previous output to end mid-line, so most begin with a bare
 * println.
 */
package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Holds the three header strings, an optional Context and the version string for one page. No
 * shown method changes these fields after construction, so repeated display calls on one instance
 * write the same page.
 */
public class modernPrintHeader
{
    /**
     * Writes the whole page from <html> to </html>. The caller owns out and must flush or close
     * it, because nothing here does. The last tag is written with print, so the output ends
     * without a trailing line break.
     */
    public void display(PrintWriter out)
    {
        // The title and style-link arguments are the literal #$pagetitle$ and #$stylelinks$
        // strings, so they reach the output unchanged. This class performs no substitution of
        // #$...$ tokens.
        writeOpen(out,"#$pagetitle$");
        writeStylesheetBlock(out,"#$stylelinks$");
        out.println("");

        // These five links put the #$VERSION_$ token text in their paths. writeAfterStylesheets
        // differs: it prints the VERSION_ field value itself.
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/basicstyles.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/advanced.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/borders.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/colors.css\" type=\"text/css\">");
        // Written with print, so the link from writeStylesheet lands on the same output line.
        // writeAfterStylesheets then begins with println to end that line.
        out.print("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/size_standard.css\" type=\"text/css\">");

        // Appends the link for the #$stylesheet$ token string directly after the size_standard
        // link.
        writeStylesheet(out,"#$stylesheet$");

        // Must run after every head link above, because it writes </head> and the opening <body>;
        // any head-level markup written after this call would land inside the body. The five logo
        // arguments are likewise literal #$...$ token strings.
        writeAfterStylesheets(out,
                              "#$logolink$",
                              "#$logoalt$",
                              "#$logosrc$",
                              "#$logowidth$",
                              "#$logoheight$"
                             );

        out.println("");
        // Absolutely positioned container, 12px from the left and 98% wide, that holds both
        // article tables and the footer. It is closed by the </div> near the end of this method.
        out.println("<div id=\"content\" style=\"position:absolute; left:12px; top:0px; width:98%; height:169px; z-index:1\"> ");
        // First article table has two columns: a narrow left column for paragraph numbers and
        // icons, and a 99% wide right column for the text.
        out.println("  <table border=\"0\" width=\"100%\" cellpadding=\"4\" bgcolor=\"#FFFFFF\" cellspacing=\"2\" >");
        out.println("    <tr> ");
        out.println("      <td>&nbsp;</td>");
        out.println("      <td width=\"99%\"> ");
        // Right-aligned table of topic links placed beside the article title.
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size6\"><a href=\"foo\" class=\"contentbold\">Tufte course notes</a></span><br>");
        out.println("        <span class=\"size3\"><span class=\"contentgrey\"> Marketing2345: Nov 6, 2002&nbsp;11:56 ");
        out.println("        am<br>");
        out.println("        Posted by <a href=\"foo\">jdoe</a>; Edited by <a href=\"foo\">asmith</a>; View ");
        out.println("        <a href=\"foo\">edit history</a> (5 edits)<br>");
        out.println("        <img src=\"/images/modern/images/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\">35 ");
        out.println("        Cross References; <img src=\"/images/modern/images/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\">2 ");
        out.println("        Attachments</span></span></td>");
        out.println("    </tr>");
        // Each numbered paragraph row follows the same pattern. It has a right-aligned number
        // cell, then a hover cell holding an optional topic box, the paragraph span and a trailing
        // menu image.
        out.println("    <tr > ");
        out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(01)<br>");
        out.println("        <img src=\"/images/modern/images/temp.gif\" width=\"16\" height=\"16\"></span></td>");
        // Hovering swaps the cell's class to tdover, and leaving restores start. The right-click
        // handler calls showmenuie5 and returns false, which stops the browser's own context menu
        // from opening.
        out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
        out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size4\"><span id = \"fd1\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
        out.println("        is paragraph 1. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
        out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
        out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
        out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
        out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
        out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
        out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
        out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span> ");
        out.println("        <img src=\"/images/modern/images/menu.gif\" width=\"49\" height=\"24\" align=\"top\"> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        // Icon rows after a paragraph pair an icon in the narrow left column with a single link
        // line in the right column.
        out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/images/icons/ic_discuss.gif\" width=\"18\" height=\"16\"></td>");
        out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">3 Discussions on this ");
        out.println("        Paragraph</a> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(02)</span></td>");
        out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
        out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a><a href=\"foo\" class=\"contentitalic\"></a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">really long ");
        out.println("              topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size4\"><span id = \"fd2\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
        out.println("        is paragraph 2. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
        out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
        out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
        out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
        out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
        out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
        out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
        out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span> ");
        out.println("        <img src=\"/images/modern/images/menu.gif\" width=\"49\" height=\"24\" align=\"top\"> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(03)</span></td>");
        out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
        out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
        out.println("        <span class=\"size4\"><span id = \"fd3\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
        out.println("        is paragraph 3. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
        out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
        out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
        out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
        out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
        out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
        out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
        out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span> ");
        out.println("        <img src=\"/images/modern/images/menu.gif\" width=\"49\" height=\"24\" align=\"top\"> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/images/icons/ic_discuss.gif\" width=\"18\" height=\"16\"></td>");
        out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">7 Discussions on this ");
        out.println("        Article</a> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/images/icons/ic_note.gif\" width=\"18\" height=\"16\"></td>");
        out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">1 Personal Notes related ");
        out.println("        to this Article</a> </td>");
        out.print("    </tr>");
        // The preceding row ended with print, and writeEntrySpacer starts with println, so the
        // divider row begins on its own line.
        writeEntrySpacer(out);
        // Closes the first article table. It also starts with println and ends with print, and the
        // empty println below then ends that line.
        writeEndContentTable(out);
        out.println("");
        out.println("  <br>");
        // The second article table is opened and closed inline rather than through the helpers.
        // Its closing divider row is the same markup that writeEntrySpacer produces.
        out.println("  <table border=\"0\" width=\"100%\" cellpadding=\"4\" bgcolor=\"#FFFFFF\" cellspacing=\"2\" >");
        out.println("    <tr> ");
        out.println("      <td>&nbsp;</td>");
        out.println("      <td width=\"99%\"> ");
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size6\"><a href=\"foo\" class=\"contentbold\">Another Title course ");
        out.println("        notes</a></span><br>");
        out.println("        <span class=\"size3\"><span class=\"contentgrey\"> Marketing2345: Nov 6, 2002&nbsp;11:56 ");
        out.println("        am<br>");
        out.println("        Posted by <a href=\"foo\">jdoe</a>; Edited by <a href=\"foo\">asmith</a>; View ");
        out.println("        <a href=\"foo\">edit history</a> (5 edits)<br>");
        out.println("        <img src=\"/images/modern/images/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\">9 ");
        out.println("        Cross References</span></span></td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(01)<br>");
        out.println("        <img src=\"/images/modern/images/temp.gif\" width=\"16\" height=\"16\"></span></td>");
        out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
        out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size4\"><span id = \"fd1\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
        out.println("        is paragraph 1. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
        out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
        out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
        out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
        out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
        out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
        out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
        out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span> ");
        out.println("        <img src=\"/images/modern/images/menu.gif\" width=\"49\" height=\"24\" align=\"top\"> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(02)</span></td>");
        out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
        out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
        out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a><a href=\"foo\" class=\"contentitalic\"></a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">really long ");
        out.println("              topic name</a></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("        <span class=\"size4\"><span id = \"fd2\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
        out.println("        is paragraph 2. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
        out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
        out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
        out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
        out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
        out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
        out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
        out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span> ");
        out.println("        <img src=\"/images/modern/images/menu.gif\" width=\"49\" height=\"24\" align=\"top\"> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/images/icons/ic_alert.gif\" width=\"18\" height=\"16\"></td>");
        out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">2 Tasks/FYIs related ");
        out.println("        to this Paragraph</a> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/images/icons/ic_alert.gif\" width=\"18\" height=\"16\"></td>");
        out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">1 Tasks/FYIs related ");
        out.println("        to this Article</a> </td>");
        out.println("    </tr>");
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\">&nbsp;</td>");
        out.println("      <td align=\"center\"> <span class=\"bullet\">- - &#149; - -</span></td>");
        out.println("    </tr>");
        out.println("  </table>  ");
        // Bottom bar has an anchor to # carrying the TOP label, with the entry count text centred
        // beside it.
        out.println(" <br><table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
        out.println("  <tr> ");
        out.println("      <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"sansgreynoline\"><img src=\"/images/modern/images/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
        out.println("        <font color=\"#666666\">TOP</font></a></td>");
        out.println("      <td align=\"center\"><span class=\"bullet\">- - 5 ");
        out.println("    Entries - -</span></td>");
        out.println("  </tr>");
        out.println("</table>");
        out.println("  <table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
        out.println("    <tr> ");
        out.println("      <td height=\"1\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        // The first link's href is the literal #$normaltheme$ token string. The other four point
        // at relative Library paths.
        out.println("      <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"#$normaltheme$\" class=\"sansgreynoline\">back to online version</a> &nbsp;&#149;&nbsp; <a href=\"Library/foo\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; <a href=\"Library/foo\" class=\"sansgreynoline\">feedback</a> &nbsp; &#149;&nbsp; <a href=\"Library/foo\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"Library/foo\" class=\"sansgreynoline\">help</a></td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        out.println("      <td class=\"size2\" align=\"center\"><span class=\"sansgreynoline\"> &copy; 2003 ");
        out.println("        <a href=\"http://www.vendor.example\" class=\"sansgreynoline\"><font color=\"#666666\">Example");
        out.println("        Software, Inc.</font></a> All rights reserved. </span><br>");
        out.println("        <a href=\"http://www.vendor.example\"><img src=\"/images/modern/images/powered_small2.gif\" width=\"98\" height=\"11\" align=\"top\" border=\"0\" alt=\"powered by Example\" vspace=\"2\"></a></td>");
        out.println("    </tr>");
        out.println("  </table>");
        // Closes the content div opened before the first article table.
        out.println("</div>");
        out.println("</form>");
        out.println("</body>");
        out.print("</html>");
    }


    /**
     * Starts the document with <html>, <head>, a UTF-8 content-type meta tag and the title. It
     * leaves <head> open and ends without a line break, so later writers must close the head.
     * pagetitle is written as given, and a null argument prints as the text null, as
     * PrintWriter.print does for a null string.
     */
    public void writeOpen(PrintWriter out, String pagetitle) {
        out.println("<html>");
        out.println("<head>");
        out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.print("<title>");
        out.print(pagetitle);
        out.print("</title>");
    }

    /**
     * Writes stylelinks as given between two empty prints that output nothing. The result is
     * exactly the argument, with no surrounding newline.
     */
    public void writeStylesheetBlock(PrintWriter out, String stylelinks) {
        out.print("");
        out.print(stylelinks);
        out.print("");
    }

    /**
     * Builds one stylesheet link around the given href with string concatenation, so a null
     * argument appears as href="null". No newline is written after the tag.
     */
    public void writeStylesheet(PrintWriter out, String stylesheet) {
        out.print(
                "<link rel=\"stylesheet\" href=\"" + stylesheet + "\" type=\"text/css\">"
                );
    }

    /**
     * Finishes the head and starts the body. It first writes four print stylesheets and five
     * scripts, each path built from a /c/ or /j/ prefix plus VERSION_; a VERSION_ of v7, for
     * example, gives /j/v7/images/modern/js/shared.js. It then writes </head>, the <body> tag, a
     * header row from the instance fields and the linked logo, ending with print so display's next
     * println closes the line.
     */
    public void writeAfterStylesheets(PrintWriter out,
                                      String logolink,
                                      String logoalt,
                                      String logosrc,
                                      String logowidth,
                                      String logoheight)
    {
        // Ends the line left open by writeStylesheet's print before the print-view comment starts.
        out.println();
        out.println("<!--hard coded stylesheets for the print view-->");
        out.print("<link rel=\"stylesheet\" href=\"/c/");
        out.print(VERSION_);
        out.println("/share/tsi/styles/blackandwhite.css\" type=\"text/css\">");
        out.print("<link rel=\"stylesheet\" href=\"/c/");
        out.print(VERSION_);
        out.println("/images/modern/styles/size_small.css\" type=\"text/css\">");
        out.print("<link rel=\"stylesheet\" href=\"/c/");
        out.print(VERSION_);
        out.println("/images/modern/styles/printcolors.css\" type=\"text/css\">");
        out.print("<link rel=\"stylesheet\" href=\"/c/");
        out.print(VERSION_);
        out.println("/images/modern/styles/printstyles.css\" type=\"text/css\">");
        // Scripts use the /j/ prefix where the stylesheets use /c/. Each tag is built from three
        // writes, so VERSION_ sits between the prefix and the fixed path.
        out.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/nav4resizefix.js\" type=text/javascript></SCRIPT>");
        out.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/divalign_pat_emailed.js\" type=text/javascript></SCRIPT>");
        out.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/actionmenu.js\" type=text/javascript></SCRIPT>");
        out.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/shared.js\" type=text/javascript></SCRIPT>");
        out.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/dialogs.js\" type=text/javascript></SCRIPT>");
        out.println();
        out.println();

        // This </head> ends the head started in writeOpen. From here on, every write in this
        // method and in display lands inside the body.
        out.println("</head>");
        out.println();
        out.println(
            "<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\">"
        );
        // Header table has a single right-aligned nowrap cell, placed above the logo.
        out.println("  <table border=\"0\" width=\"100%\">");
        out.println("    <tr> ");
        out.print("      <td nowrap class=\"size4\" align=\"right\"><b class=\"contentgrey\">");

        // Cell text reads viewtitle: daterange in bold, with licenseExpirationInfo on the next
        // line inside an errormsg span. Fields left null by the no-argument or Context-only
        // constructor print as the text null.
        out.print(viewtitle_);
        out.print(": ");
        out.print(daterange_);
        out.print("</b><br><span class=\"errormsg\">");
        out.print(licenseExpirationInfo_);
        out.println("</span></span></td>");

        out.println("    </tr>");
        out.println("  </table>");

        // logolink, logoalt and logosrc go inside quoted attributes. logowidth and logoheight are
        // inserted bare between spaces, so each must already be complete attribute text, such as
        // width="120", or empty.
        out.print("  <a href=\"");
        out.print(logolink);
        out.print("\"><img border=\"0\" alt=\"");
        out.print(logoalt);
        out.print("\" src=\"");
        out.print(logosrc);
        out.print("\" ");
        out.print(logowidth);
        out.print(" ");
        out.print(logoheight);
        out.print("></a><br>");
    }



    /**
     * Writes one divider row, an empty left cell and centred bullet text, into a table that is
     * still open. It begins with println because the caller's last row ended with print. It ends
     * with print itself, so the next writer must start its own line.
     */
    public void writeEntrySpacer(PrintWriter out) {
        out.println();
        out.println("    <tr > ");
        out.println("      <td valign=\"top\" align=\"right\">&nbsp;</td>");
        out.println("      <td align=\"center\"> <span class=\"bullet\">- - &#149; - -</span></td>");
        out.print("    </tr>");
    }

    /**
     * Closes the current table using the same println-first, print-last convention as
     * writeEntrySpacer. Called with no table open, it writes an unmatched closing tag.
     */
    public void writeEndContentTable(PrintWriter out) {
        out.println();
        out.print("  </table>");
    }




    /**
     * Read from ServerAdmin's server data interpreter as each instance is created, before any
     * constructor body runs. Among the render methods, only writeAfterStylesheets uses it. If that
     * call throws, the constructor throws with it.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    /**
     * Stays null unless one of the two Context constructors sets it.
     */
    private Context context_ = null;
    /**
     * These three fields are the header values printed by writeAfterStylesheets. Each stays null
     * unless a constructor that takes it is used.
     */
    private String daterange_ = null;
    private String licenseExpirationInfo_ = null;
    private String viewtitle_ = null;

    /**
     * Sets the three header values and leaves the Context null.
     */
    public modernPrintHeader(String daterange,
                       String licenseExpirationInfo,
                       String viewtitle
                      )
    {
        daterange_ = daterange;
        licenseExpirationInfo_ = licenseExpirationInfo;
        viewtitle_ = viewtitle;
    }

    /**
     * Leaves every header field null, so the header prints the text null for the title, date range
     * and license text.
     */
    public modernPrintHeader() {
    }

    /**
     * Sets the same three header values as the three-string constructor, and also stores the
     * Context.
     */
    public modernPrintHeader(Context context, String daterange, String licenseExpirationInfo, String viewtitle){
        context_ = context;
        daterange_ = daterange;
        licenseExpirationInfo_ = licenseExpirationInfo;
        viewtitle_ = viewtitle;
    }

    /**
     * Sets only the Context. The header fields stay null and print as the text null.
     */
    public modernPrintHeader(Context context){
        context_ = context;
    }

}
