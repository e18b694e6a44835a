/*
 * Builds one HTML page in a themed layout by writing fixed markup fragments to a PrintWriter. Each
 * write method emits one piece, and most open tags that a later method closes, so calls must keep
 * the order display uses: content div and form, titles, portlet tables, intros, footer (which
 * closes the form and div), sidebar, then the right-click menu, ending with </body></html>. Most
 * methods start with a bare println and end with print, so each fragment begins on a fresh line
 * and leaves its last line open for the next. String arguments are copied into the markup as
 * given. Instances hold a form action, an optional Context and a version string fetched at
 * construction.
 */
package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Class that generates HTML for a portlet that uses the modern theme.
 */

public class modernPortletGallery {

    /**
     * Evaluated as a field initializer, so it runs before every constructor's body and calls the
     * server data interpreter once per instance; any exception from that call escapes from the
     * constructor.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter()
            .getBumpedVersionString();

    /**
     * Set only by the two constructors that take a Context; otherwise it stays null.
     */
    private Context context_ = null;

    /**
     * Written into the form's action attribute by writeBeginContentDiv. Constructors without a
     * formaction leave it null, and PrintWriter.print writes a null String as the text null,
     * giving action="null".
     */
    private String formaction_ = null;

    public modernPortletGallery(String formaction) {
        formaction_ = formaction;
    }

    /**
     * Leaves both fields null; see the formaction_ note for what writeBeginContentDiv then prints.
     */
    public modernPortletGallery() {
    }

    public modernPortletGallery(Context context, String formaction) {
        context_ = context;
        formaction_ = formaction;
    }

    public modernPortletGallery(Context context) {
        context_ = context;
    }

    // Writes the whole page, filling every section with its "#$name$" placeholder token.
    public void display(PrintWriter out) {

        // Opens the content div and the form; neither closes until writeAfterBrowseTopicArchive,
        // so every body fragment up to the footer lies inside the form with its hidden action,
        // curentry and curitem fields.
        writeBeginContentDiv(out);

        // The four tokens fill, in order, the icon's alt text, the quoted search term, the help
        // link and the close link.
        writeStickySearch(out,"#$longfind$","#$shortfind$","#$searchhelp$","#$quitsearch$");

        out.print("");

        // Both title variants and both subtitle variants are written back to back, so this output
        // shows each form once; calling just one of each pair yields a single title and subtitle.
        writeTitleNoLink(out,"#$portlettitle$");

        writeTitleWithLink(out,"#$titlelink$","#$portlettitle$");

        writeSubtitleNoLink(out,"#$subtitle$");

        writeSubtitleWithLink(out,"#$subtitlellink$","#$subtitle$");

        // Opens a bordered table whose content cell and size4 span stay open until
        // writeAfterPortletContent.
        writeAfterTitles(out);

        // With the next line this ends the indent writeAfterTitles left and adds another; nothing
        // else goes into the main portlet cell here, so it holds only whitespace. Content belongs
        // between writeAfterTitles and writeAfterPortletContent.
        out.println("");

        out.print("        ");

        writeAfterPortletContent(out);

        writePortletRowSeperator(out);

        // Two half-width columns: writeMediumPortlets opens the left cell, writeAfterLeftPortlet
        // closes it and opens the right, writeAfterRightPortlet closes the row and table. Nothing
        // is printed between these calls here, so both cells are empty.
        writeMediumPortlets(out);

        writeAfterLeftPortlet(out);

        writeAfterRightPortlet(out);

        // The small row uses 25% cells, and each writeAfterSmallColumnPortlet call closes one cell
        // and opens the next. One call, as here, gives two cells filling half the row; three calls
        // give the four columns the emitted HTML comment mentions.
        writeSmallPortlets(out);

        writeAfterSmallColumnPortlet(out);

        writeAfterSmallPortlets(out);

        // Both intros sit in full-width grey boxes; the gallery intro uses span size5 and the
        // portlet intro size4.
        writeGalleryIntro(out,"#$galleryIntro$");

        writePortletIntro(out,"#$portletIntro$");

        out.println(""); 

        // Starts a library-item marker that writeAfterBrowseTopicArchive ends with #EndLibraryItem
        // just before closing the content div.
        out.print("  <!-- #BeginLibraryItem \"/images/modern/Library/footer3.lbi\" -->");

        // The footer table opened here keeps its last cell open for the archive box and is closed
        // at the start of writeAfterBrowseTopicArchive.
        writeFooterBegin(out);

        writeBrowseTopicArchiveNotYetImplmented(out);

        // Nine tokens map in order onto the back link, view title, date range, next link and the
        // five footer links (print, privacy, feedback, contact, help). This call also closes the
        // form and the content div.
        writeAfterBrowseTopicArchive(out,"#$prevurl$","#$viewtitle$","#$daterange$",
            "#$nexturl$", "#$printversion$","#$privacy$","#$feedback$",
            "#$contact$","#$helplink$");

        // The sidebar is a separate absolutely positioned div; its outer table cell stays open
        // through all page options and sidebar portlets until writeAfterSidebarPortlets.
        writeBeginSidebar(out);

        // Prints straight after the library-item marker writeBeginSidebar left open, and opens the
        // Page Options table that writeToolsSectionDivider closes.
        writePageOptionsDivider(out);

        // Every option gets the same "#$url$" token; each option method writes one two-cell row
        // into whichever options table is open.
        writeCustomizeViewOption(out,"#$url$");
        
        writePrintVersionOption(out,"#$url$");
        
        writeAddShortcutOption(out,"#$url$");

        writeSpacerOption(out);

        writeSendPageOption(out,"#$url$");

        // Closes the Page Options table and opens the Tools table, so it must come after the last
        // page option and before the first tool option.
        writeToolsSectionDivider(out);

        writeEditArticleOption(out,"#$url$");

        writePersonalNoteOption(out,"#$url$");

        writeReclassifyOption(out,"#$url$");

        writeAddTaskFYIOption(out,"#$url$");

        writeNewRelatedOption(out,"#$url$");

        writeSummarizePageOption(out,"#$url$");

        writeNewEntryOption(out,"#$url$");

        // Adds an 8-pixel spacer row and closes the Tools table opened just above.
        writeAfterPageOptions(out);

        // Each sidebar header leaves a size3 span open for the portlet body;
        // writeAfterSidebarPortletContent closes one such span.
        writeBeginSidebarPortletNoLink(out,"#$portlettitle$");

        writeBeginSidebarPortletWithLink(out,"#$portlettitlelink$","#$portlettitle$");

        out.println(""); 

        // Fixed sample body text printed inside the open sidebar span.
        out.print("      <b>Portlet Content goes here!</b>");

        writeAfterSidebarPortletContent(out);

        // Closes the sidebar table and div, then opens the right-click library item and the
        // RightClick element that writeAfterContextMenu closes.
        writeAfterSidebarPortlets(out);

        // The item menu div runs page script handlers on hover, leave and click; every menuitems
        // div written up to writeEndMenu belongs to it.
        writeBeginItemMenu(out);

        // Option and separator methods print no newline, so consecutive entries land on one line.
        writeContextMenuOption(out,"#$opttype$","#$action$","#$actionname$");
        
        // The "#$width$" and "#$height$" tokens stand for whole attribute texts, because the
        // method prints them without attribute names.
        writeContextMenuOptionWithIcon(out,"#$opttype$","#$action$","#$caticon$","#$width$","#$height$","#$actionname$");

        writeItemOptionsSeperator(out);

        writeEntryOptionsSeperator(out);

        writePageOptionsSeperator(out);

        out.println("");

        // Fixed menu entries follow; each div carries its target in a url attribute rather than in
        // a link, and HR elements split them into groups.
        out.println("<div class=\"menuitems\" url=\"#top\">Go Top</div>");

        out.println("<div class=\"menuitems\" url=\"http://www.dreamweaver.com/\" target=\"_blank\" subject=\"\">Dreamweaver</div>");

        out.println("<HR>");

        out.println("<div class=\"menuitems\" url=\"#top\">Reclassify</div>");

        out.println("<div class=\"menuitems\" url=\"#top\">Comment</div>");

        out.println("<div class=\"menuitems\" url=\"#top\">Reply to Paragraph</div>");

        out.println("<div class=\"menuitems\" url=\"#top\"><img src=\"/images/modern/icons/ic_note.gif\" border=\"0\" width=\"18\" height=\"16\">Add a Personal Note</div>");

        out.println("<div class=\"menuitems\" url=\"#top\">Highlight Paragraph</div>");

        out.println("<HR>");

        out.println("<div id=\"mail\" class=\"menuitems\" url=\"mailto:user@mail.example\" fillurl=\"\" >Email</div>");

        out.print("<div id=\"newform\" class=\"menuitems\" url=\"form.html\"  target=\"_blank\" content=\"\">Edit this Paragraph</div>");

        // Closes the item menu div opened by writeBeginItemMenu.
        writeEndMenu(out);

        // Closes RightClick, the library item, body and html, so nothing may be written after this
        // call.
        writeAfterContextMenu(out);
        

    }

    /**
     * Opens the absolutely positioned content div and a POST form targeting _top, with its action
     * taken from formaction_. The hidden action, curentry and curitem fields start empty and the
     * form field is fixed to modernbody; the form and div stay open until
     * writeAfterBrowseTopicArchive.
     */
    public void writeBeginContentDiv(PrintWriter out) {
        
        out.println();
        out.println("<div id=\"content\" style=\"position:absolute; left:12px; top:105px; width:75%; height:169px; z-index:1\">");
        out.print("<form name=fm method=\"post\" action=\"");
        out.print(formaction_);
        out.println("\" target=\"_top\">");
        out.println("<input type=\"hidden\" name=\"action\" value=\"\">");
        out.println("<input type=\"hidden\" name=\"curentry\" value=\"\">");
        out.println("<input type=\"hidden\" name=\"curitem\" value=\"\">");
        out.print("<input type=\"hidden\" name=\"form\" value=\"modernbody\">");
    }

    /**
     * Writes a two-part bar: the left table shows the icon with longfind as alt text and shortfind
     * in bold quotes, the right holds the help (searchhelp) and close (quitsearch) icon links. All
     * four strings are printed verbatim, so each must already be text that fits its spot, an
     * attribute value or HTML body.
     */
    public void writeStickySearch(PrintWriter out, String longfind, String shortfind, String searchhelp, String quitsearch) {
        out.println();
        out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("    <tr> ");
        out.println("      <td width=\"28\">&nbsp;</td>");
        out.println("      <td> ");
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" width=\"100%\">");
        out.println("          <tr> ");
        out.println("            <td bgcolor=\"#CCCCCC\" height=\"1\"><img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.print("            <td align=\"center\" class=\"contentgrey\" nowrap height=\"20\"><span class=\"size3\">&nbsp;&nbsp;<img src=\"/images/modern/stickysearch.gif\" align=\"top\" width=\"11\" height=\"11\" alt=\"");
        out.print(longfind);
        out.print("\">&nbsp;Sticky Search matching &quot;<b>");
        out.print(shortfind);
        out.println("</b>&quot;&nbsp;&nbsp;&nbsp;</span></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("      </td>");
        out.println("      <td width=\"14\"><img src=\"/images/modern/angle_stickysearch.gif\" width=\"20\" height=\"20\"></td>");
        out.println("      <td> ");
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" width=\"100%\">");
        out.println("          <tr> ");
        out.print("            <td align=\"right\" valign=\"bottom\">&nbsp;&nbsp;&nbsp;<a href=\"");
        out.print(searchhelp);
        out.print("\"><img border=\"0\" src=\"/images/modern/icons/whatsthis.gif\" width=\"11\" height=\"11\" vspace=\"1\" hspace=\"1\" align=\"absbottom\"></a><a href=\"");
        out.print(quitsearch);
        out.println("\"><img border=\"0\" src=\"/images/modern/icons/close.gif\" width=\"11\" height=\"11\" vspace=\"1\" hspace=\"1\" align=\"absbottom\"></a></td>");
        out.println("          </tr>");
        out.println("          <tr> ");
        out.println("            <td bgcolor=\"#CCCCCC\" height=\"1\"><img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("      </td>");
        out.println("    </tr>");
        out.print("  </table>");
    }

    /**
     * The title sits between non-breaking spaces inside the colorbox text span, with no link.
     */
    public void writeTitleNoLink(PrintWriter out, String portlettitle) {
        out.println();
        out.print("<span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
        out.print(portlettitle);
        out.print("&nbsp;</span></span></span> ");
    }

    /**
     * Same box as writeTitleNoLink, but the colorboxtext class moves onto an anchor pointing at
     * titlelink, so the link carries the box text style.
     */
    public void writeTitleWithLink(PrintWriter out, String titlelink, String portlettitle) {
        out.println();
        out.print("<span class=\"size2\"><span class=\"colorbox\"><a href=\"");
        out.print(titlelink);
        out.print("\" class=\"colorboxtext\">&nbsp;");
        out.print(portlettitle);
        out.print("&nbsp;</a></span></span>");
    }

    /**
     * Grey italic subtitle preceded by two non-breaking spaces, so it trails the title on the same
     * line.
     */
    public void writeSubtitleNoLink(PrintWriter out, String subtitle) {
        out.println();
        out.print("&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span class=\"sansitalicnoline\">");
        out.print(subtitle);
        out.print("</span></font>");
    }

    /**
     * As writeSubtitleNoLink, with the text wrapped in an anchor to subtitlellink.
     */
    public void writeSubtitleWithLink(PrintWriter out, String subtitlellink, String subtitle) {
        out.println();
        out.print("&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span class=\"sansitalicnoline\"><a href=\"");
        out.print(subtitlellink);
        out.print("\">");
        out.print(subtitle);
        out.print("</a></span></font>");
    }

    /**
     * Opens the main portlet table, its row, the wide content cell and a size4 span, ending with
     * an indent so content printed next lines up; writeAfterPortletContent closes all four.
     */
    public void writeAfterTitles(PrintWriter out) {
        out.println();
        out.println("  <table border=\"0\" width=\"100%\" cellpadding=\"4\" bgcolor=\"#FFFFFF\" class=\"bordertopnews\" cellspacing=\"2\" >");
        out.println("    <tr> ");
        out.println("      <td>&nbsp;</td>");
        out.println("      <td width=\"99%\" class=\"content\"><span class=\"size4\">");
        out.print("        ");
    }

    /**
     * Closes, in reverse, the span, cell, row and table opened by writeAfterTitles.
     */
    public void writeAfterPortletContent(PrintWriter out) {
        out.println();
        out.println("</span>");
        out.println("      </td>");
        out.println("    </tr>");
        out.print("  </table>");
    }

    public void writePortletRowSeperator(PrintWriter out) {
        out.println();
        out.print("  <br>");
    }

    /**
     * Opens a row of half-width cells and the first cell's span; writeAfterLeftPortlet and then
     * writeAfterRightPortlet must follow.
     */
    public void writeMediumPortlets(PrintWriter out) {
        out.println();
        out.println("  <table width=\"100%\" border=\"0\" cellpadding=\"4\">");
        out.println("    <tr valign=\"top\"> ");
        out.print("      <td width=\"50%\" class=\"content\"><span class=\"size4\">");
    }

    /**
     * Closes the left cell's span and cell and opens the right cell with the same markup.
     */
    public void writeAfterLeftPortlet(PrintWriter out) {
        out.println();
        out.println("</span>");
        out.println("      </td>");
        out.print("      <td width=\"50%\" class=\"content\"><span class=\"size4\">");
    }

    /**
     * Closes the right cell, the row and the table; the trailing HTML comment is the only output
     * after the table.
     */
    public void writeAfterRightPortlet(PrintWriter out) {
        out.println();
        out.println("</span>");
        out.println("      </td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.println();
        out.print("<!-- four portlets can fit on a page -->");
    }

    /**
     * Like writeMediumPortlets but with quarter-width cells, so up to four cells fill the row.
     */
    public void writeSmallPortlets(PrintWriter out) {
        out.println();
        out.println("  <table width=\"100%\" border=\"0\" cellpadding=\"4\">");
        out.println("    <tr valign=\"top\"> ");
        out.print("      <td width=\"25%\" class=\"content\"><span class=\"size4\">");
    }

    /**
     * Closes the current quarter cell and opens the next; call it once fewer than the number of
     * small portlets, so three portlets need two calls.
     */
    public void writeAfterSmallColumnPortlet(PrintWriter out) {
        out.println();
        out.println("</span>");
        out.println("      </td>");
        out.print("      <td width=\"25%\" class=\"content\"><span class=\"size4\">");
    }

    /**
     * Closes the last small cell, its row and the table.
     */
    public void writeAfterSmallPortlets(PrintWriter out) {
        out.println();
        out.println("</span>");
        out.println("      </td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.print("");
    }

    /**
     * Prints galleryIntro in a size5 span inside a grey full-width box, followed by an empty
     * paragraph for spacing.
     */
    public void writeGalleryIntro(PrintWriter out, String galleryIntro) {
        out.println();
        out.println("<table width=\"100%\" border=\"0\" cellpadding=\"4\" bgcolor=\"#dddddd\">");
        out.print("    <tr><td width=\"90%\" class=\"content\"><span class=\"size5\">");
        out.print(galleryIntro);
        out.println("</span></td></tr>");
        out.println("</table>");
        out.print("<p>&nbsp;</p>");
    }

    /**
     * Same as writeGalleryIntro except for span size4 and a <br> rather than an empty paragraph
     * after the box.
     */
    public void writePortletIntro(PrintWriter out, String portletIntro) {
        out.println();
        out.println("<table width=\"100%\" border=\"0\" cellpadding=\"4\" bgcolor=\"#dddddd\">");
        out.print("    <tr><td width=\"90%\" class=\"content\"><span class=\"size4\">");
        out.print(portletIntro);
        out.println("</span></td></tr>");
        out.println("</table>");
        out.print("<br>");
    }

    /**
     * Opens the footer table with a TOP link to "#" in the first cell and leaves the centered
     * second cell, its row and the table open; writeAfterBrowseTopicArchive closes them.
     */
    public void writeFooterBegin(PrintWriter out) {
        out.println();
        out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
        out.println("  <tr> ");
        out.println("    <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"sansgreynoline\"><img src=\"/images/modern/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
        out.println("      TOP</a></td>");
        out.print("    <td align=\"center\">");
    }

    /**
     * Writes a fixed date-range box into the open footer cell: two text inputs, the first
     * prefilled with a date pattern hint, and an image input. Being an image input inside the
     * form, the arrow submits the form with its click coordinates as imageField222.x and
     * imageField222.y.
     */
    public void writeBrowseTopicArchiveNotYetImplmented(PrintWriter out) {
        out.println();
        out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#666666\">");
        out.println("        <tr> ");
        out.println("          <td class=\"size2\"><span class=\"sanswhitenoline\">&nbsp;Browse Topic Name Archive: ");
        out.println("            <input type=\"text\" name=\"textfield\" value=\"mm/dd/yyyy\" size=\"12\" maxlength=\"10\" class=\"size2\">");
        out.println("            through ");
        out.println("            <input type=\"text\" name=\"textfield2\" size=\"12\" maxlength=\"10\" class=\"size2\"></span>");
        out.println("            <input type=\"image\" border=\"0\" name=\"imageField222\" src=\"/images/modern/arrow_go.gif\" width=\"17\" height=\"17\">");
        out.println("          </td>");
        out.println("        </tr>");
        out.print("      </table>");
    }

    /**
     * Closes the cell, row and table from writeFooterBegin, writes a navigation table and the
     * footer links, then closes the form and content div from writeBeginContentDiv. viewtitle and
     * daterange are printed back to back with nothing between, so any separator must be part of
     * one of them.
     */
    public void writeAfterBrowseTopicArchive(PrintWriter out, String prevurl, String viewtitle, String daterange,
            String nexturl, String printversion, String privacy, String feedback, String contact, String helplink) {
        out.println();
        out.println("    </td>");
        out.println("  </tr>");
        out.println("</table>");
        out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.println("  </tr>");
        out.println("  <tr> ");
        out.println("    <td height=\"1\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("  </tr>");
        out.println("  <tr> ");
        out.println("    <td align=\"center\"> ");
        out.println("      <table border=\"0\">");
        out.println("        <tr> ");
        out.print("          <td><a href=\"");
        out.print(prevurl);
        out.println("\"><img border=\"0\" src=\"/images/modern/a_back2.gif\" width=\"14\" height=\"11\"></a></td>");
        out.print("          <td nowrap class=\"size4\"><font color=\"#999999\" class=\"contentbold\">");
        out.print(viewtitle);
        out.print(daterange);
        out.println("</font></td>");
        out.print("          <td><a href=\"");
        out.print(nexturl);
        out.println("\"><img border=\"0\" src=\"/images/modern/a_next2.gif\" width=\"14\" height=\"11\"></a></td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.println("  <tr> ");
        out.println("    <td height=\"1\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("  </tr>");
        out.println("  <tr> ");
        // The five footer links are separated by the &#149; bullet entity padded with non-breaking
        // spaces.
        out.print("    <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"");
        out.print(printversion);
        out.print("\" class=\"sansgreynoline\">print version</a> &nbsp;&#149;&nbsp; <a href=\"");
        out.print(privacy);
        out.print("\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; <a href=\"");
        out.print(feedback);
        out.print("\" class=\"sansgreynoline\">feedback</a> &nbsp; &#149;&nbsp; <a href=\"");
        out.print(contact);
        out.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
        out.print(helplink);
        out.println("\" class=\"sansgreynoline\">help</a></td>");
        out.println("  </tr>");
        out.println("  <tr> ");
        out.println("    <td class=\"size2\" align=\"center\"><span class=\"sansgreynoline\"> &copy; 2003");
        out.println("      <a href=\"http://www.vendor.example\" class=\"footertext\">Example ");
        out.println("      Vendor, Inc.</a> All rights reserved. </span><br>");
        out.println("      <a href=\"http://www.vendor.example\"><img src=\"/images/modern/powered_small2.gif\" width=\"98\" ");
        // This blank line falls inside the img tag; HTML reads it as whitespace between
        // attributes, so the image still gets its height and alt.
        out.println();
        out.println("height=\"11\" align=\"absmiddle\" border=\"0\" alt=\"powered by Example Vendor\" vspace=\"2\"></a></td>");
        out.println("  </tr>");
        out.println("</table>");
        out.println("</form>");
        // Ends the library item begun in display and closes the content div.
        out.print("<!-- #EndLibraryItem --></div>");
    }

    /**
     * Opens the sidebar div (140px wide, placed at left 1040px) and a small header table, then an
     * outer table whose row and second cell stay open after a library-item marker; page options
     * and sidebar portlets go into that cell.
     */
    public void writeBeginSidebar(PrintWriter out) {
        out.println();
        out.println("<div id=\"sidebar\" style=\"position:absolute; top:100px; z-index:1; visibility: visible; background-color: #FFFFFF; layer-background-color: #FFFFFF; border: 1px none #000000; width: 140px; left: 1040px\" class=\"layertest\"> ");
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
        out.print("      <td> <!-- #BeginLibraryItem \"/images/modern/Library/pageoptions_se.lbi\" -->");
    }

    /**
     * Has no leading println, so its section title follows the marker on the same line.
     */
    public void writePageOptionsDivider(PrintWriter out) {
        out.println("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Page Options</span></span> ");
        out.println("        ");
        out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
    }

    /**
     * Option rows share one shape: an empty first cell, then a size3 cell holding an 18 by 16 icon
     * link to url.
     */
    public void writeCustomizeViewOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_customize.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Customize View</a></td>");
        out.print("  </tr>");
    }

    public void writePrintVersionOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td align=\"right\">&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_print.gif\" width=\"18\" height=\"16\" vspace=\"2\" border=\"0\" hspace=\"2\" align=\"top\">Print Version</a></td>");
        out.print("  </tr>");
    }

    public void writeAddShortcutOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_shortcut.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Add to Shortcuts</a></td>");
        out.print("  </tr>");
    }

    /**
     * A blank 8-pixel row that separates option groups and carries no link.
     */
    public void writeSpacerOption(PrintWriter out) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.print("  </tr>");
    }

    public void writeSendPageOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_sendpage.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Send Page</a></td>");
        out.print("  </tr>");
    }

    /**
     * Closes the Page Options table, writes the Tools title and opens the Tools table at the same
     * 130-pixel width.
     */
    public void writeToolsSectionDivider(PrintWriter out) {
        out.println();
        out.println("</table>");
        out.println("<span class=\"dash\">--</span><span class=\"size2\"><span ");
        // This blank line falls inside the span tag and is read as whitespace before its class
        // attribute.
        out.println();
        out.println("class=\"sectiontitle\">&nbsp;Tools</span></span> ");
        out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
    }

    public void writeEditArticleOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Edit Article</a></td>");
        out.print("  </tr>");
    }

    public void writePersonalNoteOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_note.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add Personal Note</a></td>");
        out.print("  </tr>");
    }

    public void writeReclassifyOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Reclassify</a></td>");
        out.print("  </tr>");
    }

    public void writeAddTaskFYIOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_alert.gif\" width=\"18\" height=\"16\" align=\"top\" vspace=\"2\" hspace=\"2\" border=\"0\">Add a Task / FYI</a></td>");
        out.print("  </tr>");
    }

    /**
     * Uses the same icon as writeNewEntryOption; only the label differs.
     */
    public void writeNewRelatedOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Create New Related Article</a></td>");
        out.print("  </tr>");
    }

    public void writeSummarizePageOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_summarize.gif\" width=\"18\" height=\"16\" border=\"0\" align=\"top\" vspace=\"2\" hspace=\"2\">Summarize</a></td>");
        out.print("  </tr>");
    }

    public void writeNewEntryOption(PrintWriter out, String url) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td>&nbsp;</td>");
        out.print("    <td class=\"size3\"><a href=\"");
        out.print(url);
        out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add New Article</a></td>");
        out.print("  </tr>");
    }

    /**
     * Adds an 8-pixel spacer row and closes whichever options table is open.
     */
    public void writeAfterPageOptions(PrintWriter out) {
        out.println();
        out.println("  <tr> ");
        out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("  </tr>");
        out.print("</table>");
    }

    /**
     * Writes a sidebar section title and opens a size3 span for the portlet body;
     * writeAfterSidebarPortletContent closes it.
     */
    public void writeBeginSidebarPortletNoLink(PrintWriter out, String portlettitle) {
        out.println();
        out.print("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;");
        out.print(portlettitle);
        out.println("</span></span> ");
        out.print("    <span class=\"size3\">");
    }

    /**
     * As writeBeginSidebarPortletNoLink, but the title is an anchor with class sectiontitle
     * pointing at portlettitlelink.
     */
    public void writeBeginSidebarPortletWithLink(PrintWriter out, String portlettitlelink, String portlettitle) {
        out.println();
        out.print("<span class=\"dash\">--</span><span class=\"size2\"><a class=\"sectiontitle\" href=\"");
        out.print(portlettitlelink);
        out.print("\">&nbsp;");
        out.print(portlettitle);
        out.println("</a></span> ");
        out.print("    <span class=\"size3\">");
    }

    /**
     * Closes the body span and adds an 8-pixel spacer table before the next sidebar portlet.
     */
    public void writeAfterSidebarPortletContent(PrintWriter out) {
        out.println();
        out.println("    </span>");
        out.println("<table>");
        out.println("  <tr> ");
        out.println("    <td height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("  </tr>");
        out.print("</table>");
    }

    /**
     * Closes the outer sidebar cell, row, table and div from writeBeginSidebar, then starts the
     * right-click library item and opens RightClick, which writeAfterContextMenu closes.
     */
    public void writeAfterSidebarPortlets(PrintWriter out) {
        out.println();
        out.println("</td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.println("</div>");
        out.print("<!-- #BeginLibraryItem \"/images/modern/Library/rightclick.lbi\" --><RightClick> ");
    }

    /**
     * Opens the item menu div at z-index 2, so it stacks above the content and sidebar divs at
     * z-index 1; highlightie5, lowlightie5 and executeItemMenu must exist in page script for its
     * handlers to run.
     */
    public void writeBeginItemMenu(PrintWriter out) {
        out.println();
        out.print("<div id=\"itemmenu\" style=\"z-index:2\" class=\"cMenu\" onMouseover=\"highlightie5()\" onMouseout=\"lowlightie5()\" onClick=\"executeItemMenu()\">");
    }

    /**
     * Writes one menu entry: opttype and action go into custom attributes, actionname becomes the
     * visible text, and no newline is written before or after.
     */
    public void writeContextMenuOption(PrintWriter out, String opttype, String action, String actionname) {
        out.print("<div class=\"menuitems\" optiontype=\"");
        out.print(opttype);
        out.print("\" action=\"");
        out.print(action);
        out.print("\">");
        out.print(actionname);
        out.print("</div>");
    }
    
    /**
     * Like writeContextMenuOption with an icon before the label. width and height are printed raw
     * between align and border, so each must be a whole attribute; passing width="18" and
     * height="16" yields align="absmiddle" width="18" height="16" border="0".
     */
    public void writeContextMenuOptionWithIcon(PrintWriter out, String opttype, String action, String caticon, String width, String height, String actionname) {
        out.print("<div class=\"menuitems\" optiontype=\"");
        out.print(opttype);
        out.print("\" action=\"");
        out.print(action);
        out.print("\"><img src=\"");
        out.print(caticon);
        out.print("\" align=\"absmiddle\" ");
        out.print(width);
        out.print(" ");
        out.print(height);
        out.print(" border=\"0\">&nbsp;&nbsp;");
        out.print(actionname);
        out.print("</div>");
    }

    /**
     * Writes a Paragraph section label inside the open menu, with no newline.
     */
    public void writeItemOptionsSeperator(PrintWriter out) {
        out.print("<div class=\"menusection\">Paragraph--</div>");
    }

    /**
     * Writes an Article section label inside the open menu, with no newline.
     */
    public void writeEntryOptionsSeperator(PrintWriter out) {
        out.print("<div class=\"menusection\">Article--</div>");
    }

    /**
     * Writes a Page section label inside the open menu, with no newline.
     */
    public void writePageOptionsSeperator(PrintWriter out) {
        out.print("<div class=\"menusection\">Page--</div>");
    }

    /**
     * Ends the open menu line, then closes the item menu div.
     */
    public void writeEndMenu(PrintWriter out) {
        out.println();
        out.print("</div>");
    }

    /**
     * Writes a script that sets the body's click handler to hideCurrentMenu only when both
     * document.all and window.print exist; the two lines starting with // are JavaScript comments,
     * so they are emitted but never run. It then closes RightClick, the library item, body and
     * html.
     */
    public void writeAfterContextMenu(PrintWriter out) {
        out.println();
        out.println("<script language=\"JavaScript\">");
        out.println("<!--");
        out.println("if (document.all&&window.print){");
        out.println("        // ie5menu.className=\"cMenu\"");
        out.println("       // document.oncontextmenu=showmenuie5");
        out.println("        document.body.onclick=hideCurrentMenu");
        out.println("}");
        out.println("//-->");
        out.println("</script>");
        out.println("</RightClick><!-- #EndLibraryItem --></body>");
        out.print("</html>");
    }

}
