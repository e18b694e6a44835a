/*
 * Renders one complete HTML news page to a PrintWriter, from the doctype to the closing HTML tag,
 * in a single pass. display is the entry point: it mixes literal markup with calls to the public
 * write* helpers. Each helper emits one fixed fragment of the layout and prints its String
 * parameters exactly as given between fixed tags. Valid nesting depends on call order.
 * writeNotUsed opens the page frame and the central content cell, the Begin/End helpers open and
 * close the inner two-column table, and display closes the remaining tables itself. Nothing is
 * buffered, so output reaches the writer in call order.
 */
package com.bralatix.template.news.portlet.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Every write method takes the target writer as its first argument and keeps nothing between
 * calls, so the order of calls alone decides the order of the output.
 */
public class newsPortlets 
{
    /**
     * Leaves context_ at null. VERSION_ is still computed, because field initialisers run for
     * every constructor.
     */
    public newsPortlets()
    {
    }
    /**
     * Stores the given Context without checking it, so passing null leaves the same state as the
     * no-argument constructor.
     */
    public newsPortlets(Context context)
    {
        context_ = context;
    }
	/**
	 * Writes the whole page in document order and does not flush or close the writer, so the
	 * caller owns both. Helper output and literal lines alternate, and the println("") calls after
	 * helpers end the last line each helper leaves open.
	 */
	public void display(PrintWriter out)
	{
		
// Must run first: it writes the doctype, the HEAD and the BODY tag, then leaves the wide central
// cell of the frame table open until display closes it after writeEndRightColumn.
writeNotUsed(out);
writeSectionLocator(out);
// The #$name$ strings are ordinary text and appear unchanged in the output, because no helper
// substitutes or transforms its arguments.
writeSectionTitle(out, "#$sectionname$", "#$sectiondesc$");
// Lead story: a bold linked title, the lead text at size4, then date and time on a grey line.
writeLeadHeadline(out, "#$titlelink$", "#$title$", "#$leadcontent$", "#$date$", "#$time$");
// Opens the 430-pixel two-column table. Its spacer row fixes three columns at 270, 10 and 150
// pixels (270 + 10 + 150 = 430), and the method then opens the 270-pixel cell that the left
// portlets fill.
writeBeginLeftColumn(out);
writeBeginLeftColPortlet(out);
// Both title variants are written one after the other, so this portlet gets two title rows: one
// plain and one that links to the portlet link.
writeLeftColPortletTitleNoLink(out, "#$portlettitle$");
writeLeftColPortletTitleWithLink(out, "#$portletlink$", "#$portlettitle$");
// Closes the portlet header table opened by writeBeginLeftColPortlet. Entry markup after this
// point sits outside that table.
writeLeftColAfterTitle(out);
out.print("");
// These three calls together make one large entry: headline with byline, body text, then
// timestamp. Reordering them would move the byline or the timestamp away from its headline.
writeBeginLargeEntry(out, "#$titlelink$", "#$title$", "#$author$");
writeLargeItem(out, "#$itemcontent$");
writeEndLargeEntry(out, "#$date$", "#$time$");
out.println("");
// Fixed sample entries follow as literal markup inside library-item comment pairs. They are
// written the same way on every call, whatever the arguments.
out.println("<!-- #BeginLibraryItem \"/Library/standard_summary2.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR><span class=\"size2\"><span class=\"contentitalic\">By Jane Q. Sample</span></span><br>");
out.println("            <span class=\"size4\"><span class=\"content\"> It's earnings season again. Many analysts ");
out.println("            don't think the economy has hit bottom. The heavyweights might prove ");
out.println("            them wrong.</span></span><BR>");
out.println("            <span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_summary2.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR><span class=\"size2\"><span class=\"contentitalic\">By Jane Q. Sample</span></span><br>");
out.println("            <span class=\"size4\"><span class=\"content\"> It's earnings season again. Many analysts ");
out.println("            don't think the economy has hit bottom. The heavyweights might prove ");
out.println("            them wrong.</span></span><BR>");
out.print("            <span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem -->");
// Separates the story portlet from the bulletin box with a single <br>.
writeBetweenLeftColPortlets(out);
out.println("");
// The bulletin header is written inline, with the same structure as a portlet title: an 18-high
// coloured title row, then a 5-pixel spacer row.
out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
out.println("              <TBODY>");
out.println("              <TR>");
out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;BULLETIN ");
out.println("                  BOARD </span></span></span></TD>");
out.println("              </TR>");
out.println("              <TR>");
out.println("                <TD><IMG height=5 src=\"/images/modern/px.gif\" ");
out.print("                  width=1></TD></TR></TBODY></TABLE>");
// Compact entry: linked title and timestamp, with no byline or body.
writeCompactEntry(out, "#$titlelink$", "#$title$", "#$date$", "#$time$");
out.println("");
out.println("<!-- #BeginLibraryItem \"/Library/standard_titles.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR>");
out.println("<span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_titles.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR>");
out.println("<span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_titles.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR>");
// The fixed "more BULLETINS" line has the same shape that writeMoreLink produces for typecaps
// "BULLETINS".
out.println("<span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem --><span class=\"size3\"><span class=\"content\">&gt;</span>&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">more BULLETINS</A><BR>");
out.println("            <BR>");
out.print("            </SPAN>");
// Closes only the left cell. The row and table stay open so that writeBeginRightColumn can add the
// next cells to the same row.
writeEndLeftColumn(out);
// Adds the 1-pixel spacer cell, which falls in the 10-pixel column, and opens the 150-pixel right
// cell.
writeBeginRightColumn(out);
out.println("");
out.println("            <TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
out.println("              <TBODY>");
out.println("              <TR>");
out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;SECTION TOPICS</span></span></span></TD>");
out.println("              </TR>");
out.println("              <TR>");
out.println("                <TD><IMG height=5 src=\"/images/modern/px.gif\" ");
out.println("                  width=1></TD></TR></TBODY></TABLE>");
out.print("            ");
// One topic row with a count in bold, followed by one without a count, shows both row styles
// before the fixed topic list.
writeNormalLabelUsageRow(out, "#$topiclink$", "#$topic$", "#$count$");
writeZeroLabelUsageRow(out, "#$topiclink$", "#$topic$");
out.println("            <span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span><span class=\"size4\">&#8226;&nbsp;<A class=contentbold ");
out.println("            href=\"foo\">Topic</A><BR></span>");
out.print("");
// Separates the topics box from the notices box.
writeBetweenRightColPortlets(out);
out.println("");
out.println("\t\t\t");
out.println("            <TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
out.println("              <TBODY>");
out.println("              <TR>");
out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;NOTICES</span></span></span></TD></TR>");
out.println("              <TR>");
out.println("                <TD><IMG height=5 src=\"/images/modern/px.gif\" ");
out.println("                  width=1></TD></TR></TBODY></TABLE>");
out.print("             ");
// Medium entry: like the lead headline but with the body text at size3 instead of size4.
writeMediumEntry(out, "#$titlelink$", "#$title$", "#$leadcontent$", "#$date$", "#$time$");
out.println("");
out.println("<!-- #BeginLibraryItem \"/Library/standard_summary.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR>");
out.println("            <span class=\"size3\"><span class=\"content\"> It's earnings season again. Many analysts ");
out.println("            don't think the economy has hit bottom. The heavyweights might prove ");
out.println("            them wrong.</span></span><BR>");
out.println("            <span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_summary.lbi\" --><span class=\"size4\"><A class=contentbold href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR>");
out.println("            <span class=\"size3\"><span class=\"content\"> It's earnings season again. Many analysts ");
out.println("            don't think the economy has hit bottom. The heavyweights might prove ");
out.println("            them wrong.</span></span><BR>");
out.println("            <span class=\"size2\"><span class=\"sansgreynoline\"> Apr 20 2001 03:14 PM PDT<br><br> </span></span><!-- #EndLibraryItem -->");
out.print("");
// Ends the notices box with a "more ..." link built from the link and typecaps arguments.
writeMoreLink(out, "#$morelink$", "#$typecaps$");
out.println("");
out.print("            <BR>");
// Closes the right cell, then the row and the 430-pixel table that writeBeginLeftColumn opened.
writeEndRightColumn(out);
out.println("");
// Closes the central content cell left open by writeNotUsed. From here to the end of the method
// the markup is all literal.
out.println("</TD>");
// These cells fill the frame's remaining columns: a 12-pixel gap, a 10-pixel black bar, the
// 160-pixel sidebar and a final 2-pixel black edge.
out.println("    <TD width=\"12\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
out.println("    <TD bgColor=#000000 width=\"10\"><IMG height=1 ");
out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
out.println("    <TD vAlign=top width=\"160\"> ");
// The sidebar table is 160 wide, split by its spacer row into 5 + 155 = 160 pixels.
out.println("      <table border=0 cellpadding=0 cellspacing=0 width=160>");
out.println("        <tbody> ");
out.println("        <tr> ");
out.println("          <td><img height=20 ");
out.println("            src=\"/images/modern/px.gif\"width=5></td>");
out.println("          <td><img height=1 ");
out.println("            src=\"/images/modern/px.gif\"width=155></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td><img height=1 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("          <td><a name=rel_article>");
out.println("            <table border=0 cellpadding=0 cellspacing=0 width=\"100%\">");
out.println("              <tbody> ");
out.println("              <tr> ");
out.println("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;RECENT ARTICLES</span></span></span></TD>");
out.println("              </tr>");
out.println("              <tr> ");
out.println("                <td><img height=5 ");
out.println("                  src=\"/images/modern/px.gif\"width=1></td>");
out.println("              </tr>");
out.println("              </tbody>");
out.println("            </table>");
// The recent-articles list begins inside a library-item comment, and writeSmallEntryRow supplies
// the first bullet row before the fixed rows.
out.print("            </a><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" -->");
writeSmallEntryRow(out, "#$titlelink$", "#$title$", "#$date$");
out.println("");
out.println("<!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"/Library/standard_recent.lbi\" --><span class=\"size4\">&#8226; <A class=content href=\"/images/modern/Library/foo\">Tufte Course Notes</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> April 20, 2001<br>");
out.println("<br> </span></span><!-- #EndLibraryItem --></td>");
out.println("");
out.print("");
// Prints the sizestyle argument as the outer span's class and the content argument inside a
// "content" span.
writeSingleEntryRow(out, "#$sizestyle$", "#$content$");
out.println("");
out.println("        </tr>");
out.println("        </tbody>");
out.println("      </table>");
out.println("    </TD>");
out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 ");
out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
// Closes the nine-column frame table opened in writeNotUsed.
out.println("  </TR></TBODY></TABLE>");
// The footer table is 768 pixels wide, the same width as the header and frame tables, so the page
// edges line up.
out.println("<table border=0 cellpadding=0 cellspacing=0 width=768>");
out.println("  <tbody> ");
out.println("  <tr bgcolor=#000000> ");
out.println("    <td><img height=2 ");
out.println("      src=\"/images/modern/px.gif\"width=2></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td align=middle> ");
out.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
out.println("        <tr> ");
out.println("          <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"footertext\"><img src=\"/images/modern/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
out.println("            <span class=\"sansgreynoline\">TOP</span></a></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"/images/modern/Library/foo\" class=\"sansgreynoline\">print ");
out.println("            version</a> &nbsp;&#149;&nbsp; <a href=\"/images/modern/Library/foo\" class=\"sansgreynoline\">privacy ");
out.println("            statement</a> &nbsp;&#149;&nbsp; <a href=\"/images/modern/Library/foo\" class=\"sansgreynoline\">feedback</a> ");
out.println("            &nbsp; &#149;&nbsp; <a href=\"/images/modern/Library/foo\" class=\"sansgreynoline\">contact ");
out.println("            us</a> &nbsp;&#149;&nbsp; <a href=\"/images/modern/Library/foo\" class=\"sansgreynoline\">help</a></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td class=\"size2\" align=\"center\"><span class=\"sansgreynoline\"> &copy; ");
out.println("            2003 <a href=\"http://www.vendor.example\" class=\"footertext\">Example ");
out.println("            Vendor, Inc.</a> All rights reserved. </span><br>");
out.println("            <a href=\"http://www.vendor.example\"><img src=\"/images/modern/powered_small2.gif\" width=\"98\" ");
out.println("");
out.println("height=\"11\" align=\"absmiddle\" border=\"0\" alt=\"powered by Example Vendor\" vspace=\"2\"></a></td>");
out.println("        </tr>");
out.println("      </table>");
out.println("    </td>");
out.println("  </tr>");
out.println("  </tbody> ");
out.println("</table>");
// Ends the document without a trailing newline.
out.print("</BODY></HTML>");


	}

/**
 * Writes the page prologue and frame: the doctype, the HEAD with four stylesheet links, the BODY
 * tag, a logo table and a date bar. The date bar is 768 pixels wide, and its spacer row splits
 * that into 144 + 622 + 2 = 768. It then writes the nine-column frame table, whose first row of
 * spacer images sets the column widths, and fills the 140-pixel navigation cell with the NEWS,
 * SEARCH and TOOLS menus. The method takes no text parameters and ends with print, not println, so
 * the following fragment continues inside the open central cell.
 */
public void writeNotUsed(PrintWriter out)
{
out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">");
out.println("<HTML><HEAD><TITLE>The Standard: Headlines</TITLE>");
out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
out.println();
out.println();
out.println("<META content=\"MSHTML 5.00.2920.0\" name=GENERATOR>");
out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colorsrow_news.css\" type=\"text/css\">");
out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\">");
out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors.css\" type=\"text/css\">");
out.println("</HEAD>");
out.println("<BODY aLink=#003399 bgColor=#ffffff leftMargin=5 link=#003399 topMargin=2 ");
out.println("vLink=#003399 marginwidth=\"5\" marginheight=\"2\">");
out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=768>");
out.println("  <TBODY>");
out.println("  <TR>");
out.println("    <TD width=284><A href=\"foo\"><IMG border=0 height=40 hspace=0 ");
out.println("      src=\"/images/modern/logo.gif\" width=200></A></TD>");
out.println("    <TD width=484>&nbsp;</TD></TR></TBODY></TABLE>");
out.println("<TABLE bgColor=#000000 border=0 cellPadding=0 cellSpacing=0 width=768>");
out.println("  <TBODY> ");
out.println("  <TR bgColor=#ffffff> ");
out.println("    <TD><IMG height=4 src=\"/images/modern/px.gif\" ");
out.println("    width=144></TD>");
out.println("    <TD><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("    width=622></TD>");
out.println("    <TD><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("  width=2></TD>");
out.println("  </TR>");
out.println("  <TR> ");
out.println("    <TD colSpan=3><IMG height=2 src=\"/images/modern/px.gif\" ");
out.println("      width=1></TD>");
out.println("  </TR>");
out.println("  <TR> ");
out.println("    <TD class=\"size2\">&nbsp;&nbsp; <span class=\"sanswhitenoline\">April 20, 2001</span> ");
out.println("    </TD>");
out.println("    <TD class=\"darkcolor\"><IMG height=18 ");
out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
out.println("    <TD><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("  width=1></TD>");
out.println("  </TR>");
out.println("  </TBODY>");
out.println("</TABLE>");
out.println("<TABLE border=0 cellPadding=0 cellSpacing=0 width=768>");
out.println("  <TBODY>");
out.println("  <TR bgColor=#000000>");
out.println("    <TD width=\"2\"><IMG height=2 src=\"/images/modern/px.gif\" width=2></TD>");
out.println("    <TD width=\"140\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("    width=140></TD>");
out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
out.println("    <TD width=\"15\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("width=15></TD>");
out.println("    <TD width=\"430\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("    width=430></TD>");
out.println("    <TD width=\"12\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("width=15></TD>");
out.println("    <TD width=\"10\"><IMG height=1 src=\"/images/modern/px.gif\" width=2></TD>");
out.println("    <TD width=\"160\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("    width=160></TD>");
out.println("    <TD width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" ");
out.println("  width=2></TD>");
out.println("  </TR>");
out.println("  <TR>");
out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 ");
out.println("      src=\"/images/modern/px.gif\" width=1></TD>");
out.println("    <TD class=bt1 vAlign=top width=\"140\"> ");
out.println("      ");
out.println("      <table border=0 cellpadding=0 cellspacing=0 class=lightcolor width=140>");
out.println("        <tbody> ");
out.println("        <tr> ");
out.println("          <td class=\"size3\" height=16>&nbsp;&nbsp;<span class=\"contentbold\">NEWS</span> ");
out.println("          </td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Headlines</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td class=selectrow>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\" ");
out.println("            href=\"foo\">&nbsp;&nbsp;Money &amp; Markets</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Tech &amp; Telecom</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Media &amp; Marketing</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td><img height=5 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td bgcolor=#000000><img height=1 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td class=\"size3\" height=16>&nbsp;&nbsp;<span class=\"contentbold\">SEARCH</span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td> ");
out.println("            <table border=0 cellpadding=0 cellspacing=0>");
out.println("              <tbody> ");
out.println("              <tr> ");
out.println("                <form action=http://search.news.example/texis/faf ");
out.println("method=post>");
out.println("                  <td class=size3 nowrap>&nbsp;&nbsp; ");
out.println("                    <input name=keyword size=9>");
out.println("                    <input type=submit value=GO name=\"submit\">");
out.println("                    <br>");
out.println("                    &nbsp;&nbsp;<a ");
out.println("                  href=\"foo\" class=\"content\">advanced search</a></td>");
out.println("                </form>");
out.println("              </tr>");
out.println("              </tbody> ");
out.println("            </table>");
out.println("          </td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td><img height=5 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td bgcolor=#000000><img height=1 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td class=\"size3\" height=16>&nbsp;&nbsp;<span class=\"contentbold\">TOOLS</span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Site Index</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Newsletters</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;Collector</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td>&nbsp;<span class=\"size3\"><a class=\"sansblacknoline\"");
out.println("            href=\"foo\">&nbsp;&nbsp;My Account</a></span></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td><img height=5 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        <tr> ");
out.println("          <td bgcolor=#000000><img height=1 ");
out.println("            src=\"/images/modern/px.gif\"width=1></td>");
out.println("        </tr>");
out.println("        </tbody> ");
out.println("      </table>");
out.println("      ");
out.println("    </TD>");
out.println("    <TD bgColor=#000000 width=\"2\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
out.println("    <TD width=\"15\"><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
out.print("    <TD vAlign=top width=\"100%\"><IMG height=10 src=\"/images/modern/px.gif\" width=430><BR>");
}

/**
 * Writes a fixed breadcrumb line on a fresh line, with no trailing newline.
 */
public void writeSectionLocator(PrintWriter out)
{

out.println();
out.print("     <span class=\"size2\"> <span class=\"sansblacknoline\"><A href=\"foo\">Home</A>&nbsp;&gt; Money & Markets</span> </span> ");
}

/**
 * Writes the section heading into a 430-pixel table that matches the central column. sectionname
 * appears at size6 in bold, with sectiondesc below it at size4.
 */
public void writeSectionTitle(PrintWriter out, String sectionname, String sectiondesc)
{

out.println();
out.println("      <P>");
out.println("      <TABLE border=0 cellPadding=0 cellSpacing=0 width=430>");
out.println("        <TBODY> ");
out.println("        <TR> ");
out.print("          <TD><span class=\"size6\"><span class=\"contentbold\">");
out.print(sectionname);
out.println("</span></span><BR>");
out.print("            <span class=\"size4\"><span class=\"content\">");
out.print(sectiondesc);
out.println("</span></span></TD>");
out.println("        </TR>");
out.println("        </TBODY>");
out.print("      </TABLE>");
}

/**
 * Writes a linked headline, the lead text and a timestamp. Date and time are joined by exactly one
 * space, so date "d1" and time "t1" give " d1 t1<br><br> ". The two breaks add space before the
 * next block.
 */
public void writeLeadHeadline(PrintWriter out, String titlelink, String title, String leadcontent, String date, String time)
{

out.println();
out.print("            <span class=\"size4\"><A class=contentbold href=\"");
out.print(titlelink);
out.print("\">");
out.print(title);
out.println("</A></span><BR>");
out.print("            <span class=\"size4\"><span class=\"content\"> ");
out.print(leadcontent);
out.println("</span></span><BR>");
out.print("            <span class=\"size2\"><span class=\"sansgreynoline\"> ");
out.print(date);
out.print(" ");
out.print(time);
out.print("<br><br> </span></span>");
}

/**
 * Opens the 430-pixel table, writes its 270/10/150 spacer row and opens the first cell of the
 * second row. writeEndLeftColumn, writeBeginRightColumn and writeEndRightColumn must follow in
 * that order so that the cell, row and table close properly.
 */
public void writeBeginLeftColumn(PrintWriter out)
{

out.println();
out.println("      <TABLE border=0 cellPadding=0 cellSpacing=0 width=430>");
out.println("        <TBODY>");
out.println("        <TR>");
out.println("          <TD><IMG height=10 src=\"/images/modern/px.gif\" width=270></TD>");
out.println("          <TD><IMG height=1 src=\"/images/modern/px.gif\" width=10></TD>");
out.println("          <TD><IMG height=1 src=\"/images/modern/px.gif\" width=150></TD></TR>");
out.println("        <TR>");
out.print("          <TD vAlign=top>");
}

/**
 * Opens a full-width table and its TBODY for portlet title rows. writeLeftColAfterTitle is the
 * call that closes both.
 */
public void writeBeginLeftColPortlet(PrintWriter out)
{

out.println();
out.println("            <TABLE border=0 cellPadding=0 cellSpacing=0 width=\"100%\">");
out.print("              <TBODY> ");
}

/**
 * Writes one coloured 18-high title row that shows portlettitle as plain text after a non-breaking
 * space.
 */
public void writeLeftColPortletTitleNoLink(PrintWriter out, String portlettitle)
{

out.println();
out.println("              <TR> ");
out.print("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
out.print(portlettitle);
out.println("</span></span></span></TD>");
out.print("              </TR>");
}


/**
 * Same row as the plain-title variant, but wraps the title in a link to portletlink. A
 * colorboxtext span is repeated inside the anchor so the link text carries that class too.
 */
public void writeLeftColPortletTitleWithLink(PrintWriter out, String portletlink, String portlettitle)
{

out.println();
out.println("              <TR> ");
out.print("                <TD class=colorboxrow height=18><span class=\"size3\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;<a href=\"");
out.print(portletlink);
out.print("\"><span class=\"colorboxtext\">");
out.print(portlettitle);
out.println("</span></a></span></span></span></TD>");
out.print("              </TR>");
}

/**
 * Adds a 5-pixel spacer row under the title rows, then closes the TBODY and TABLE opened by
 * writeBeginLeftColPortlet.
 */
public void writeLeftColAfterTitle(PrintWriter out)
{

out.println();
out.println("              <TR> ");
out.println("                <TD><IMG alt=\"\" border=0 height=5 hspace=0 src=\"/images/modern/px.gif\" width=1></TD>");
out.println("              </TR>");
out.println("              </TBODY>");
out.print("            </TABLE>");
}

/**
 * Writes the linked title and a byline. The text "By " is prefixed to author, so author "A.
 * Writer" becomes "By A. Writer". The final <br> puts the body from writeLargeItem on the next
 * line.
 */
public void writeBeginLargeEntry(PrintWriter out, String titlelink, String title, String author)
{

out.println();
out.print("            <span class=\"size4\"><A class=contentbold href=\"");
out.print(titlelink);
out.print("\">");
out.print(title);
out.print("</A></span><BR><span class=\"size2\"><span class=\"contentitalic\">By ");
out.print(author);
out.print("</span></span><br>");
}

/**
 * Writes the entry body at size4 after a leading space, ending with <BR> so the timestamp from
 * writeEndLargeEntry starts on its own line.
 */
public void writeLargeItem(PrintWriter out, String itemcontent)
{

out.println();
out.print("            <span class=\"size4\"><span class=\"content\"> ");
out.print(itemcontent);
out.print("</span></span><BR>");
}


/**
 * Writes the same grey "date time" line as writeLeadHeadline, with two breaks after it.
 */
public void writeEndLargeEntry(PrintWriter out, String date, String time)
{

out.println();
out.print("            <span class=\"size2\"><span class=\"sansgreynoline\"> ");
out.print(date);
out.print(" ");
out.print(time);
out.print("<br><br> </span></span>");
}

/**
 * Emits a single <br> with no newline, so it attaches to the end of the previous output line.
 */
public void writeBetweenLeftColPortlets(PrintWriter out)
{

out.print("<br>");
}

/**
 * Writes a linked title and its "date time" timestamp with no indentation, no byline and no body
 * text.
 */
public void writeCompactEntry(PrintWriter out, String titlelink, String title, String date, String time)
{

out.println();
out.print("<span class=\"size4\"><A class=contentbold href=\"");
out.print(titlelink);
out.print("\">");
out.print(title);
out.print("</A></span><BR><span class=\"size2\"><span class=\"sansgreynoline\"> ");
out.print(date);
out.print(" ");
out.print(time);
out.print("<br><br> </span></span>");
}

/**
 * Closes the left cell opened by writeBeginLeftColumn, leaving the surrounding row open.
 */
public void writeEndLeftColumn(PrintWriter out)
{

out.println();
out.print("</TD>");
}


/**
 * Writes a 1-pixel spacer cell into the 10-pixel middle column, then opens the right cell without
 * closing it. writeEndRightColumn closes that cell.
 */
public void writeBeginRightColumn(PrintWriter out)
{

out.println();
out.println("          <TD><IMG height=1 src=\"/images/modern/px.gif\" width=1></TD>");
out.print("          <TD vAlign=top>");
}

/**
 * Writes a bulleted topic link with the topic in bold and the count in parentheses inside the
 * link. For example, link "t.html", topic "Energy" and count "3" display as "Energy (3)".
 */
public void writeNormalLabelUsageRow(PrintWriter out, String topiclink, String topic, String count)
{

out.print("<span class=\"size4\">&#8226;&nbsp;<A href=\"");
out.print(topiclink);
out.print("\"><span class=contentbold>");
out.print(topic);
out.print("</span> (");
out.print(count);
out.print(")</A><BR></span>");
}

/**
 * Like writeNormalLabelUsageRow, but with no count and with the regular content class instead of
 * bold.
 */
public void writeZeroLabelUsageRow(PrintWriter out, String topiclink, String topic)
{

out.print("<span class=\"size4\">&#8226;&nbsp;<A href=\"");
out.print(topiclink);
out.print("\"><span class=content>");
out.print(topic);
out.print("</span></A><BR></span>");
}

/**
 * Emits a single <br> between right-column boxes, with no newline.
 */
public void writeBetweenRightColPortlets(PrintWriter out)
{

out.print("<br>");
}

/**
 * Writes a linked title, lead text at size3 and a "date time" line. It is one size smaller than
 * writeLeadHeadline for use in the narrower right column.
 */
public void writeMediumEntry(PrintWriter out, String titlelink, String title, String leadcontent, String date, String time)
{

out.println();
out.print("            <span class=\"size4\"><A class=contentbold href=\"");
out.print(titlelink);
out.print("\">");
out.print(title);
out.println("</A></span><BR>");
out.print("            <span class=\"size3\"><span class=\"content\"> ");
out.print(leadcontent);
out.println("</span></span><BR>");
out.print("            <span class=\"size2\"><span class=\"sansgreynoline\"> ");
out.print(date);
out.print(" ");
out.print(time);
out.print("<br><br> </span></span></span>");
}


/**
 * Writes a "> more ..." link. The text "more " is prefixed to typecaps, so typecaps "BULLETINS"
 * displays as "more BULLETINS".
 */
public void writeMoreLink(PrintWriter out, String morelink, String typecaps)
{

out.print("<span class=\"size3\"><span class=\"content\">&gt;</span>&nbsp;<A class=contentbold href=\"");
out.print(morelink);
out.print("\">more ");
out.print(typecaps);
out.print("</A><BR></span>");
}

/**
 * Closes the right cell, then the row, TBODY and 430-pixel TABLE opened by writeBeginLeftColumn,
 * and adds a 3-pixel spacer below.
 */
public void writeEndRightColumn(PrintWriter out)
{

out.println();
out.println("            </TD>");
out.print("        </TR></TBODY></TABLE><BR><IMG height=3 src=\"/images/modern/px.gif\" width=1><BR><p></P>");
}

/**
 * Writes one bulleted link in the regular content style with only the date underneath, no time,
 * for the narrow sidebar list.
 */
public void writeSmallEntryRow(PrintWriter out, String titlelink, String title, String date)
{

out.println();
out.print("<span class=\"size4\">&#8226; <A class=content href=\"");
out.print(titlelink);
out.print("\">");
out.print(title);
out.print("</A></span><BR> <span class=\"size2\"><span class=\"sansgreynoline\"> ");
out.print(date);
out.print("<br><br> </span></span>");
}

/**
 * Writes content inside a span whose class is the sizestyle argument, so sizestyle "size3" yields
 * class="size3".
 */
public void writeSingleEntryRow(PrintWriter out, String sizestyle, String content)
{

out.print("<span class=\"");
out.print(sizestyle);
out.print("\"><span class=\"content\">");
out.print(content);
out.print("</span></span>");
}
/**
 * Computed once for each instance during construction from a static ServerAdmin call chain. Any
 * exception it throws propagates out of both constructors.
 */
private String VERSION_ = ServerAdmin
		.getServerDataInterpreter().getBumpedVersionString();

/**
 * Holds the Context passed to the one-argument constructor, or null when the no-argument
 * constructor is used.
 */
private Context context_ = null;
}
