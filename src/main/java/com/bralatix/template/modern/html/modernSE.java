/*
 * Builds an HTML page as text on a caller-supplied PrintWriter: a positioned content column of
 * entries, comments, attachments and a paging footer, then a header and a positioned sidebar. Each
 * public writer emits one fragment. Most start with println to end the line the previous writer
 * left open and finish with print, so fragments chain without stray blank lines. Many writers open
 * tables, rows, cells, spans or forms that only a later writer closes, so calls must keep the
 * pairing and order that display shows. The only shared state is the form action and collector
 * features set by the constructors, and every argument is printed verbatim, with no HTML or
 * JavaScript escaping.
 */
package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import tsi.admin.ServerAdmin;

import java.io.PrintWriter;

/**
 * The only per-instance state is what the constructors set. The PrintWriter is passed into every
 * call, so one instance can write any number of pages. Field initializers, including the version
 * lookup and the null assignment to context_, run before each constructor body, whatever their
 * position in the source.
 */
public class modernSE {

    // Writes the page mock-up: template markers ("#$name$") are passed to the
    // helper writers, and the literal HTML between them is sample content.
    public void display(PrintWriter out)
    {
        // Opens the content div, which writeCloseContentDiv ends after the footer, so the entry
        // list, attachments and paging footer all sit inside this column. The top value is
        // inserted before px, so 120 would give top:120px.
        writeBeginContentDiv(out, "#$top105$");

	// The collectordrop form is already closed when this returns, but the fm form stays open until
	// writeCloseBodyForm runs after the footer. Every input written in between, such as the
	// archive date fields, therefore belongs to fm.
	writeBeginBodyForm(out, "#$curproj$");
	
	// The search band and the error message each close their own table or spans in one call, so
	// either can be left out without unbalancing the markup around it.
	writeStickySearch(out, "#$longfind$", "#$searchstatus$", "#$searchhelp$", "#$quitsearch$");

	writeViewErrorMessage(out, "#$errormsg$");	
	// Everything from here until writeEndContentTable must be whole tr rows, because
	// writeBeginContentTable leaves only the table element open.
	writeBeginContentTable(out);

	// A title row is built in three steps. writeTitleItemBegin opens the row and its narrow left
	// cell; the number, category icon and spacer go into that cell on one output line;
	// writeTitleItemAfterIconsLeftNoTdOver then closes it and opens the wide content cell, which
	// stays open until writeAfterEntryDetails.
	writeTitleItemBegin(out);
	writeItemNumber(out, "#$itemnum$");
	// Printing an empty string writes nothing. The icon writers that follow have no leading
	// println, so the number and icons stay on the same output line as the open cell.
	out.print("");
	writeItemCatIcon(out, "#$caturl$", "#$caticon$", "#$width$", "#$height$", "#$catname$");
	out.print("");
	writeIconSpacer(out, "#$width$");
	out.print("");
	writeTitleItemAfterIconsLeftNoTdOver(out, "#$tdstyle$", "#$oncontextmenu$");

	// The topic table opens inside the content cell and floats right. writeItemTopic,
	// writeItemTopicWithIcon and the literal row each add one complete tr, and writeItemTopicsEnd
	// closes the table before the entry details begin.
	writeItemTopicsBegin(out, "#$tractionid$");
	writeItemTopic(out, "#$topicurl$", "#$topicname$");
	writeItemTopicWithIcon(out, "#$topicurl$", "#$topicname$", "#$caticon$",
						    "#$width$", "#$height$", "#$fulltopicname$");
out.println("");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
out.print("          </tr>");
	writeItemTopicsEnd(out);

	// writeEntryDetails leaves two grey metadata spans open. The edited-by text, line break, cross
	// reference, attachment and comment-count fragments written next all render inside them until
	// writeCloseEntryDetails closes the spans and writeAfterEntryDetails closes the cell and row.
	writeEntryDetails(out, "#$tractionid$", "#$oncontextmenu$", "#$singleentryurl$", "#$itemtitle$", 
	"#$permalink$", "#$recenterurl$", "#$entrydate$", "#$entrytime$", "#$authorurl$", "#$author$");

	// Each family of variants, such as edited-by with and without a count, is called back to back
	// so that every fragment appears once in the output. Both edited-by writers append directly
	// after the author link, because neither starts with println.
	writeEditedByWithCount(out, "#$updaterurl$", "#$updater$", "#$historyurl$", "#$numedits$");
	writeEditedBy(out, "#$updaterurl$", "#$updater$", "#$historyurl$");
 
	writeNewLine(out);
	
	// The three cross-reference writers differ only in their trailing text: a passed count
	// followed by Cross References, the fixed singular 1 Cross Reference, or the bare label with
	// no count.
	writeCrossReferences(out, "#$crossreferences$", "#$numxrefs$");
	writeCrossReference(out, "#$crossreferences$");
	writeHasCrossReferences(out, "#$crossreferences$");
	
	// writeAttachments puts a passed count before a localized label from i18n.core, while
	// writeAttachment writes the fixed count 1 before a different key. A count of 3 yields the
	// icon, then 3, a space and the Attachments label.
	writeAttachments(out, "#$numattachments$");
	writeAttachment(out);
		
		
	// Both comment-count links begin with println and still fall inside the open grey spans,
	// because writeCloseEntryDetails runs only after them.
	writeNumComments(out, "#$link$", "#$num$");
	writeOneComment(out, "#$link$");
	writeCloseEntryDetails(out);
	writeAfterEntryDetails(out);


        // The two quote writers take the same four values in different orders: writeQuoteEntry
        // wants content first and writeQuoteEntireEntry wants it last. Switching from one to the
        // other without reordering the arguments would print the link where the content belongs.
        // Each writes a complete row with an empty first cell.
        writeQuoteEntry(out, "#$content$", "#$link$", "#$id$", "#$title$");
        writeQuoteEntireEntry(out, "#$link$", "#$id$", "#$title$", "#$content$");


       // A plain item row. writeItemBegin opens the row and its left cell, and the literal lines
       // reproduce what writeItemNumber and writeItemCatIcon would print. This row stays open
       // through the comment block until writeAfterEllipsis closes the cell and the row.
       writeItemBegin(out);
out.println("");
out.println("<span class=\"sansgreynoline\">(#$itemnum$)</span>");
out.print("<a href=\"#$caturl$\" class=\"topics\"><img src=\"#$caticon$\" align=\"absmiddle\" #$width$ #$height$ alt=\"#$catname$\" border=\"0\"></a>");
// The anchor goes inside the left cell after the icon. writeItemAfterIconsLeftNoTdOver then closes
// that cell and opens the content cell with only the given style: no context menu attribute and no
// width.
writeItemAnchor(out, "#$anchor$");
writeItemAfterIconsLeftNoTdOver(out, "#$tdstyle$");
out.println("");
out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"#$topicurl$\" class=\"contentitalic\">#$topicname$</a></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
out.println("          </tr>");
out.print("        </table>");
// writeItemAfterTopics places the item text after the floated topic table, inside nested size and
// content spans, and leaves the content cell open for the comment markup that follows.
writeItemAfterTopics(out, "#$oncontextmenu$", "#$itemcontent$");


// Both comment openers are written here, and their closers follow after the comment box. The
// single form opens one table and is matched by writeAfterEntryCommentsSingle. The multiple form
// opens two nested tables, which writeAfterEntryComments or writeAfterEntryCommentsMultiple close.
writeBeforeEntryCommentsSingle(out);
writeBeforeEntryCommentsMultiple(out, "#$oncontextmenu$");

       // Each num-only writer emits a whole one-row table, so it needs no closer. The first pair
       // uses plural and singular comment labels; the second pair uses labels for comments on the
       // entire entry.
       writeCommentNumOnly(out, "#$link$", "#$num$");
       writeOneCommentNumOnly(out, "#$link$");

writeEntryCommentNumOnly(out, "#$link$", "#$num$");
writeOneEntryCommentNumOnly(out, "#$link$");


// The comment box must be built in this order: box, section, row, content cell, optional
// comments-on-comment link, after-comments, label cell, then the row, section and box closers. The
// content cell leaves a span open that only writeAfterCommentsOnComment closes.
writeBeginCommentBox(out);
writeBeginCommentSection(out);

writeBeginCommentRow(out);
writeCommentContentCell(out, "#$content$", "#$link$", "#$author$", "#$date$", "#$time$");

writeCommentsOnComment(out, "#$link$", "#$commentsOnComment$");
writeAfterCommentsOnComment(out);

// The label cell follows the content cell in the same row. Its rowspan lets one label sit beside
// several content rows, and those later rows must then omit this cell or the table gains a column.
writeCommentLabelCell(out, "#$rowspan$", "#$labelname$");
writeEndCommentRow(out);
writeEndCommentSection(out);
writeEndCommentBox(out);

// A caller writing one comment opener must use only the closer that matches it. Otherwise tables
// are closed too many or too few times, and the item row that encloses them breaks.
writeAfterEntryComments(out);
writeAfterEntryCommentsSingle(out);
writeAfterEntryCommentsMultiple(out);

	// The marker and ellipsis link finish the content cell of the plain item row.
	// writeAfterEllipsis then closes that cell and the row opened by writeItemBegin.
	writeItemMarker(out, "#$marker$");
	writeItemEllipsis(out, "#$ellipsisurl$");
	writeAfterEllipsis(out);

	out.print("");
 
	// Inline references form their own row. writeInlineReferencesBegin opens the row, and
	// writeExpandCollapseIcon writes the icon cell and opens a second cell. The count line and the
	// nested table go inside that second cell, and writeInlineReferencesEnd closes the cell and
	// the row.
	writeInlineReferencesBegin(out);
        writeExpandCollapseIcon(out, "#$expandCollapseUrl$", "#$expandCollapseIcon$");
        writeInlineReferencesCount(out, "#$numentries$", "#$referencename$", "#$addNewUrl$");

        writeNestedEntriesBegin(out);
// The nested table holds one row per nested entry. writeNestedTitleItem and writeNestedItem write
// fixed rows; of the two, only the title row uses a passed value, the expand or collapse icon.
writeNestedTitleItem(out, "#$expandCollapseIcon$");

writeNestedItem(out);
out.println("");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/ic_discuss_minus.gif\" width=\"18\" height=\"16\"></td>");
out.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">New title ");
out.println("              of another response</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              Posted by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("              <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
out.println("                <tr> ");
out.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic ");
out.println("                    name</a></td>");
out.println("                </tr>");
out.println("                <tr> ");
out.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">another ");
out.println("                    topic name</a></td>");
out.println("                </tr>");
out.println("              </table>");
out.println("              <span class=\"size4\"><span id = \"fd1c\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("              is a Discussion paragraph 1. Lorem ipsum dolor sit amet, consectetuer ");
out.println("              adipiscing elit, sed diam nonummy nibh euismod tincidunt ut laoreet ");
out.println("              dolore magna aliquam erat volutpat. Ut wisi enim ad minim veniam, ");
out.println("              quis nostrud exercitation ulliam corper suscipit lobortis nisl ut ");
out.println("              aliquip ex ea commodo consequat. </span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("              <span class=\"size4\"><span id = \"fd1c\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("              is a Discussion paragraph 2. Lorem ipsum dolor sit amet, consectetuer ");
out.println("              adipiscing elit, sed diam nonummy nibh euismod tincidunt ut laoreet ");
out.println("              dolore magna aliquam erat volutpat. Ut wisi enim ad minim veniam, ");
out.println("              quis nostrud exercitation ulliam corper suscipit lobortis nisl ut ");
out.println("              aliquip ex ea commodo consequat. </span></span></td>");
out.print("          </tr>");
out.println("");
// This row is opened by hand because writeExpandCollapseNone writes only cells: an empty narrow
// cell and an open wide cell. The literal inner table fills that wide cell, and the literal
// closing td and tr end it.
out.print("          <tr> ");
        writeExpandCollapseNone(out);
out.println("");
out.print("              <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
out.println("");
out.println("                <tr> ");
out.println("                  <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
out.println("                  <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">New ");
out.println("                    title of another response</a></span><br>");
out.println("                    <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("                    Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("                    Posted by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("                </tr>");
out.println("                <tr> ");
out.println("                  <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
out.println("                  <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("                    <span id = \"fd1d\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("                    is a sub Discussion paragraph 1. Lorem ipsum dolor sit amet, ");
out.println("                    consectetuer adipiscing elit, sed diam nonummy nibh euismod ");
out.println("                    tincidunt ut laoreet dolore magna aliquam erat volutpat. Ut ");
out.println("                    wisi enim ad minim veniam, quis nostrud exercitation ulliam ");
out.println("                    corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("                    </span></td>");
out.println("                </tr>");
out.println("              </table>");
out.println("            </td>");
out.print("          </tr>");
        // Order matters here: the nested table must close before writeInlineReferencesEnd closes
        // the cell and the row that contain it.
        writeNestedEntriesEnd(out);
	writeInlineReferencesEnd(out);
// The literal rows numbered 02 to 12 are complete tr elements in the content table, mixing
// paragraph rows with collapsed and expanded callout rows. Because each one closes itself, no
// writer call is needed to keep the table balanced.
out.println("");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(02)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a><a href=\"foo\" class=\"contentitalic\"><span class=\"sansgreynoline\"><img src=\"/images/modern/temp.gif\" width=\"16\" height=\"16\" align=\"absmiddle\" border=\"0\"></span></a></td>");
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
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/ic_discuss_plus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">3 Discussions on this ");
out.println("        Paragraph</a> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Discussion</font></a>)</span></font></td>");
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
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(04)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a><a href=\"foo\" class=\"contentitalic\"></a></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\"><span class=\"sansgreynoline\"><img src=\"/images/modern/temp.gif\" width=\"16\" height=\"16\" align=\"absmiddle\" border=\"0\"></span>really ");
out.println("              long topic name</a></td>");
out.println("          </tr>");
out.println("        </table>");
out.println("        <span class=\"size4\"><span id = \"fd4\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 4. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/ic_alert_plus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">2 Tasks/FYIs related ");
out.println("        to this Paragraph</a> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Task/FYI</font></a>)</span></font></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(05)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd5\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 5. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\" class=\"crossrefcallout\"><img src=\"/images/modern/icons/ic_alert_minus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td><span class=\"size3\"><a href=\"foo\" class=\"contentitalic\">3 Tasks/FYIs ");
out.println("        related to this Paragraph</a> </span> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Task/FYI</font></a>)</span></font><br>");
out.println("        <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/icons/task_high.gif\" width=\"18\" height=\"16\"></td>");
out.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">Follow up ");
out.println("              with Acme Corp.</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              assigned to <a href=\"foo\">rroe</a> by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">Finish promotional ");
out.println("              materials </a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              assigned to <a href=\"foo\">designteam</a> by <a href=\"foo\">msmith</a></span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/task_low.gif\" width=\"18\" height=\"16\"></td>");
out.println("            <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">FYI: Interesting ");
out.println("              segment on marketing</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              assigned to <a href=\"foo\">msmith</a> by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("        </table>");
out.println("      </td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(06)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd6\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 6. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(07)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span id = \"fd7\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\"><img src=\"/images/modern/attachments/attach.jpg\"></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(08)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd8\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 8. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\" class=\"crossrefcallout\"><img src=\"/images/modern/icons/ic_discuss_minus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td><span class=\"size3\"><a href=\"foo\" class=\"contentitalic\">3 Discussions ");
out.println("        on this Paragraph</a> </span> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Discussion</font></a>)</span></font><br>");
out.println("        <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/icons/ic_discuss_plus.gif\" width=\"18\" height=\"16\"></td>");
out.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">RE: Tufte ");
out.println("              Course Notes</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              Posted by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/ic_discuss_minus.gif\" width=\"17\" height=\"17\"></td>");
out.println("            <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">New title ");
out.println("              of another response</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              Posted by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td> ");
out.println("              <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
out.println("                <tr> ");
out.println("                  <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
out.println("                  <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">New ");
out.println("                    title of another response</a></span><br>");
out.println("                    <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("                    Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("                    Written by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("                </tr>");
out.println("              </table>");
out.println("            </td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">New title ");
out.println("              of another response</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
out.println("              Written by <a href=\"foo\">jdoe</a></span></span></td>");
out.println("          </tr>");
out.println("        </table>");
out.println("      </td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(09)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd9\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 9. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\"><img src=\"/images/modern/icons/ic_note_plus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">1 Personal Notes related ");
out.println("        to this Paragraph</a> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Personal ");
out.println("        Note</font></a>)</span></font></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(10)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd10\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 10. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td valign=\"top\" align=\"right\" class=\"crossrefcallout\"><img src=\"/images/modern/icons/ic_note_minus.gif\" width=\"18\" height=\"16\"></td>");
out.println("      <td><span class=\"size3\"><a href=\"foo\" class=\"contentitalic\">1 Personal Notes ");
out.println("        related to this Paragraph</a> </span> &nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
out.println("");
out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Personal ");
out.println("        Note</font></a>)</span></font><br>");
out.println("        <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
out.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">Remind msmith ");
out.println("              of my brother's connection to Acme</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
out.println("              Nov 8, 2002 &nbsp;1:23 pm</span></span></td>");
out.println("          </tr>");
out.println("        </table>");
out.println("      </td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(11)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd11\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 11. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span></span></td>");
out.println("    </tr>");
out.println("    <tr > ");
out.println("      <td class=\"size1\" valign=\"top\" align=\"right\"><span class=\"sansgreynoline\">(12)</span></td>");
out.println("      <td onMouseOver = \"this.className = 'tdover'\"");
out.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> ");
out.println("        <span class=\"size4\"><span id = \"fd12\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This ");
out.println("        is paragraph 12. Lorem ipsum dolor sit amet, consectetuer adipiscing elit, ");
out.println("        sed diam nonummy nibh euismod tincidunt ut laoreet dolore magna aliquam ");
out.println("        erat volutpat. Ut wisi enim ad minim veniam, quis nostrud exercitation ");
out.println("        ulliam corper suscipit lobortis nisl ut aliquip ex ea commodo consequat. ");
out.println("        Duis autem veleum iriure dolor in hendrerit in vulputate velit esse molestie ");
out.println("        consequat, vel willum lunombro dolore eu feugiat nulla facilisis at vero ");
out.println("        eros et accumsan et iusto odio dignissim qui blandit praesent luptatum ");
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span> </td>");
out.print("    </tr>");

	// The spacer row is the last row of the content table, and writeEndContentTable then closes
	// the table. Nothing written after this may be a bare tr.
	writeEntrySpacer(out);
	writeEndContentTable(out);

	// Both attachment openers run here. The single form adds the localized heading and a bordered
	// table, and the multiple form adds a plain table. writeEndAttachmentsView later closes the
	// view table, and writeEndAttachments closes the rows table, its cell and row, and one outer
	// table.
	writeBeginAttachmentsSingle(out);
	writeBeginAttachmentsMultiple(out);
	writeAttachmentTotal(out, "#$numattachments$", "#$totalsize$");

		// Each attachment row follows one order: begin row, icon or no-icon cell, numbered or
		// unnumbered opener, filename, size, modify button, description, source, then
		// writeEndAttachmentRow. The filename writer closes the link that the opener leaves open,
		// so those two calls must be adjacent.
		writeBeginAttachmentRows(out);
		writeBeginAttachmentView(out);
		writeBeginAttachmentRow(out);
		writeAttachmentIcon(out, "#$attachurl$", "#$attachicon$", "#$width$", "#$height$");
		writeNoAttachmentIcon(out);
		writeAfterAttachmentIcon(out,  "#$attachnum$", "#$attachurl$");
		writeAfterAttachmentIconNoNumber(out,  "#$attachurl$");
		writeAttachmentFilename(out, "#$fname$");
		writeAttachmentSize(out, "#$attachsize$");
		writeAttachmentModifyButton(out, "#$jsEncodedFileDisplayUrl$");
		writeAttachmentDesc(out, "#$desc$");
		writeAttachmentSource(out, "#$entrylink$", "#$tractionid$", "#$title$");
		writeEndAttachmentRow(out);
		// Any markup written between these two calls lands inside a grey cell of its own row.
		// Nothing is written here, so the row is empty.
		writeBeginEntryShareFolder(out);
		writeEndEntryShareFolder(out);
		
		writeEndAttachmentsView(out);
	writeEndAttachments(out);



        // The effectivities and emailed-entries sections each open a headed bordered table, an
        // indented row and an inner table. They then take zero or more row-writer calls and close
        // all four elements in their end writer.
        writeBeginEffectivities(out);

        writeEffectivityRow(out, "#$projurl$", "#$proj$", "#$datespan$");

        writeEndEffectivities(out);

out.println("");
out.print("  <br>");

        writeEmailedEntries(out, "#$emailedlink$");

        writeEmailedRow(out, "#$entryurl$", "#$entrytitle$", "#$tractionid$", "#$entrydate$", "#$entrytime$", "#$authorlink$", "#$author$");
out.println("");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another Title</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02: Nov 8, 2002 &nbsp;1:23 pm<br></span></span> ");
out.println("            </td>");
out.print("          </tr>");
        writeAfterEmailedRows(out);

        // writeNotYetImplemented takes no values and writes fixed task, discussion and note
        // sections. It ends with a library-item begin comment and no newline.
        writeNotYetImplemented(out);

	// writeFooterBegin opens the footer table. Its row holds the top-icon cell and a centered
	// cell, and the entry count and archive box go into that centered cell.
	// writeAfterBrowseTopicArchive then closes the cell, the row and the table.
	writeFooterBegin(out);
	writeTopIcon(out);
	writeAfterTopIcon(out);
        writeNumEntries(out, "#$numentries$");
	writeBrowseTopicArchiveNotYetImplmented(out);

	writeAfterBrowseTopicArchive(out);

        // Closing the body form here makes the entry id list the last hidden field of fm. A
        // separate urloverride form follows, and both forms use the constructor's form action.
        writeCloseBodyForm(out, "#$tractionids$");

        // The paging controls live in footerform, a GET form whose GO link submits it by name, so
        // the chunksize and sort selects travel as query parameters. The open elements chain
        // through the next writers until writeEndChunkNav closes the form.
        writeBeginChunkNav(out, "#$footerhiddens$");
        writeBeginNextPrevLinks(out);
        writePrevChunk(out, "#$previouschunk$");
        writeNextPreviousDivider(out);

	out.print("");

        // Page links, the current-page marker and the next link all write inline inside the
        // navtoptext span opened by writeBeginNextPrevLinks, so none of them needs line breaks of
        // its own.
        writePageChunk(out, "#$pagelink$", "#$pagenum$");
	
	out.print("");

	writeCurrentChunk(out, "#$pagenum$");

	out.print("");

        writeNextChunk(out, "#$nextchunk$");
        writeAfterNextChunk(out);
        writeAfterNextPrevLinks(out);
	// writeAfterNextPrevLinks left the chunksize select open, so writeChunkSize and the literal
	// option lines all add options to it until writeAfterFooterChunkSizes closes the select.
	writeChunkSize(out,  "#$size$", "#$sel$");
out.println("");
out.println("              <option>10</option>");
out.println("              <option>20</option>");
out.print("              <option>30</option>");
	writeAfterFooterChunkSizes(out,  "#$sort_forward$", "#$sort_reverse$");
	writeChunkShowAll(out, "#$alllink$");
	writeAfterChunkShowAll(out);
        writeEndChunkNav(out);
        writeAfterChunkNav(out);
	// The footer rows go into the table opened by writeAfterChunkNav. writeAfterModernFooter adds
	// the last row and closes that table.
	writeModernFooter(out,  "#$prevurl$", "#$viewtitle$", "#$daterange$", "#$nexturl$", 
		    "#$printversion$", "#$privacy$", "#$feedback$", "#$contact$", "#$helplink$", "#$copyright$");

	writeAfterModernFooter(out);
 
        // Closing the content div ends the main column. The header and sidebar written afterwards
        // are positioned on their own and are not nested inside the content.
        writeCloseContentDiv(out);
	
out.println("");
// This library-item comment pairs with the end comment at the close of
// writeAfterHeaderFormHiddens. Such comments produce nothing visible in the browser.
out.println("<!-- #BeginLibraryItem \"/images/modern/Library/header2.lbi\" -->");
out.print("");

	writeAfterHeaderFormHiddens(out);

        // Everything from writeBeginSidebar to writeEndSidebar lands in the sidebar's open cell,
        // so each section writer in between must close its own table.
        writeBeginSidebar(out, "#$sidebartop100$");

        writePageOptionsDivider(out);
        writeCustomizeViewOption(out, "#$url$");
        writePrintVersionOption(out, "#$url$");
        writeAddShortcutOption(out, "#$url$");
        writeSpacerOption(out);
        writeSendPageOption(out, "#$url$");
      writeCollectOption(out, "#$collect$");
	writeCollectNewspageOption(out);
        writeEndPageOptions(out);

        // The Tools and Windows sections each open a 130 pixel table in their divider writer.
        // writeCloseSection and writeAfterWindowsSection respectively close it after a spacer row.
        writeToolsSectionDivider(out);
        writeEditArticleOption(out, "#$url$");
        writeAddCommentOption(out, "#$item$", "#$url$", "#$props$");
        writeGenericEntryToolOption(out, "#$item$", "#$actionName$", "#$windowUrl$", "#$targetWindowName$", "#$windowFeatures$", "#$toolIcon$", "#$iconwidth$", "#$iconheight$", "#$toolDisplayName$");
        writeGenericViewToolOption(out, "#$actionName$", "#$windowUrl$", "#$targetWindowName$", "#$windowFeatures$", "#$toolIcon$", "#$iconwidth$", "#$iconheight$", "#$toolDisplayName$");
        writeGenericViewToolNoIconOption(out, "#$actionName$", "#$windowUrl$", "#$targetWindowName$", "#$windowFeatures$", "#$toolDisplayName$");
        writeGenericEntryToolNoIconOption(out, "#$item$", "#$actionName$", "#$windowUrl$", "#$targetWindowName$", "#$windowFeatures$", "#$toolDisplayName$");
        writePersonalNoteOption(out, "#$url$");
        writeReclassifyOption(out, "#$url$");
        writeAddTaskFYIOption(out, "#$url$");
        writeNewRelatedOption(out, "#$url$");
        writeSummarizePageOption(out, "#$url$");
        writeNewEntryOption(out, "#$url$");
        writeCloseSection(out);

        writeWindowsSectionDivider(out);
        writeCrossReferencesWindow(out, "#$link$");
        writeCollectorWindow(out, "#$link$", "#$collectortitle$");
        writeShortcutsWindow(out, "#$link$");
        writeContactManagerWindow(out, "#$link$");
        writeProjectDirectoryWindow(out, "#$link$");
        writeNavigatorWindow(out, "#$link$");
	writeAfterWindowsSection(out);

out.print("");

	// Slice and topic counts share one row layout. The literal rows here match writeSliceCount
	// output and also add a spacer row before the section closer.
	writeBeginSliceCounts(out);
	writeSliceCount(out, "#$slicelink$", "#$slicename$", "#$count$");
out.println("");
out.println("  <tr>");
out.println("    <td>&nbsp;</td>");
out.println("      <td class=\"size2\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" ");
out.println("");
out.println("class=\"content\">Long Topic name</a><span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("              (5)</span></span></td>");
out.println("          </tr>");
out.println("          ");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" ");
out.println("");
out.println("class=\"content\">Topic</a><span class=\"size2\"><span class=\"contentgrey\"> (6)</span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" ");
out.println("");
out.println("type=\"block\"></td>");
out.print("          </tr>");
	writeAfterSliceCounts(out);

	writeBeginOnThisPage(out);
        writeTopicCount(out, "#$topiclink$", "#$topicname$", "#$count$");
out.println("");
out.println("  <tr>");
out.println("    <td>&nbsp;</td>");
out.println("      <td class=\"size2\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" ");
out.println("");
out.println("class=\"content\">Long Topic name</a><span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("              (5)</span></span></td>");
out.println("          </tr>");
out.println("          ");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" ");
out.println("");
out.println("class=\"content\">Topic</a><span class=\"size2\"><span class=\"contentgrey\"> (6)</span></span></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" ");
out.println("");
out.println("type=\"block\"></td>");
out.print("          </tr>");
writeAfterTopicCounts(out);



        // The reference-count and reference-title sections close their own tables through their
        // after-writers. The literal Refer To This block writes its heading and table whole and
        // ends the library item.
        writeSidebarReferences(out, "#$xreflink$");

        writeReferenceCountRow(out, "#$typeurl$", "#$typename$", "#$typecount$");
out.println("");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" class=\"content\">Discussions</a> <span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("      (32)</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Notes</a> <span class=\"size2\"><span class=\"contentgrey\"> (3)</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td align=\"right\">&nbsp;</td>");
out.println("    <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Emails</a> <span class=\"size2\"><span class=\"contentgrey\"> (1)</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Reclassifies</a> <span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("      (7)</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">References</a> <span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("      (12)</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" ");
out.println("");
out.println("type=\"block\"></td>");
out.print("  </tr>");
        writeAfterReferenceCountRows(out);


        writeBeginReferenceTitleSection(out, "#$referenceurl$", "#$referencename$", "#$referencecount$");
out.println("");
out.println("  <tr> ");
out.println("    <td align=\"right\">&nbsp;</td>");
out.println("    <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><b class=\"contentgrey\">This ");
out.println("      Agrees with</b> ");
out.println("      <a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Tufte course notes</a><br>");
out.println("      <span class=\"size2\"><span class=\"contentgrey\"> BIZDEV235 - 5 Jun 2002 by ");
out.println("      rroe</span></span></td>");
out.print("  </tr>");
        writeReferenceTitleRow(out, "#$entrylink$", "#$entrytitle$", "#$entryid$", "#$entrydate$", "#$entryauthor$");
out.println("");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><b class=\"contentgrey\">This ");
out.println("      Disagrees with </b>");
out.println("      <a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Another Title</a><br>");
out.println("      <span class=\"size2\"><span class=\"contentgrey\"> DESIGN3452 - 5 Jun 2002 by ");
out.println("      rroe </span></span></td>");
out.print("  </tr>");

        writeMoreReferencesRow(out, "#$morerefs$", "#$reftype$");
        writeAfterMoreReferencesRow(out);

out.println("");
out.println("<span class=\"dash\">--</span><span class=\"size2\"><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"sectiontitle\">&nbsp;Refer To This</a></span> <span class=\"size2\"><span class=\"contentgrey\"> ");
out.println("(7)</span></span> ");
out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
out.println("  <tr> ");
out.println("    <td align=\"right\">&nbsp;</td>");
out.println("    <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span>");
out.println("      <a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Tufte course notes</a> <b class=\"contentgrey\">Agrees ");
out.println("      with This</b><br>");
out.println("      <span class=\"size2\"><span class=\"contentgrey\"> BIZDEV235 - 5 Jun 2002 by ");
out.println("      rroe</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Wireless apps give CRM users new options</a><br>");
out.println("      <span class=\"size2\"><span class=\"contentgrey\"> MARKETING2345 - 5 Jun 2002 ");
out.println("      by rroe</span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span>");
out.println("      <a href=\"../Library/foo\" ");
out.println("");
out.println("class=\"content\">Another Title</a> <b class=\"contentgrey\">Answers ");
out.println("      This </b><br>");
out.println("      <span class=\"size2\"><span class=\"contentgrey\"> DESIGN3452 - 5 Jun 2002 by ");
out.println("      rroe </span></span></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td>&nbsp;</td>");
out.println("    <td class=\"size3\"><a href=\"../Library/foo\" class=\"contentitalic\">:::More References:::</a></td>");
out.println("  </tr>");
out.println("  <tr> ");
out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" ");
out.println("");
out.println("type=\"block\"></td>");
out.println("  </tr>");
out.println("</table>");
out.print("<!-- #EndLibraryItem -->");
        writeSidebarNotYetImplemented(out);
        writeCollectorTip(out);
        writeIE5tip(out);

	writeBeginNewsfeedLinks(out);
out.print("");

	writeEndNewsfeedLinks(out);

	writeBeginProjectShareFilesPortlet(out);
out.println("");
out.print("Project Share Portlet Goes Here");
	writeEndProjectShareFilesPortlet(out);

        writeEndSidebar(out);

// The resize script runs as the browser parses it and aligns the sidebar against the content by
// id. It must therefore come after both the sidebar div and the content div in the output.
writeCallResize(out);

	// The right-click form repeats the hidden fields of fm under the name target plus fm, so the
	// same fields can be posted to that named target.
	writeRightClickTargetedForm(out, "#$target$", "#$formaction$", "#$formhiddens$");

        writeEndPage(out);

       writeSidebarMenutip(out, "#$tip$");
        writeEndSidebarAgain(out);
    }

	/**
	 * The form action written into the action attributes of collectordrop, fm, urloverride and
	 * footerform. Only the two constructors that take it set it. Otherwise it stays null, and
	 * print writes the four letters null as the action.
	 */
	private String formaction_ = null;

	/**
	 * The div is absolutely positioned 12px from the left at the given top and is 75% wide. top is
	 * inserted as bare text directly before px, so a value that already ends in px would repeat
	 * the unit.
	 */
	public void writeBeginContentDiv(final PrintWriter out, final String top) {
		out.println();
		out.print("<div id=\"content\" style=\"position:absolute; left:12px; top:");
		out.print(top);
		out.print("px; width:75%; height:169px; z-index:1\">");
	}

	/**
	 * Writes two forms. collectordrop is complete and closed here: it posts to the CollectorWindow
	 * target, with the current project in its proj field and empty dropurl and fb_submit fields.
	 * fm posts to _top with empty action, curentry and curitem fields and is left open, so
	 * writeCloseBodyForm must follow later to add the entry ids and close it.
	 */
	public void writeBeginBodyForm(final PrintWriter out, final String curproj) {
		out.println();
		out.print("<form name=\"collectordrop\" method=\"post\" action=\"");
		out.print(formaction_);
		out.println("\" target=\"CollectorWindow\">");
		out
				.println("<input type=\"hidden\" name=\"type\" value=\"collector\">");
		out
				.println("<input type=\"hidden\" name=\"dropurl\" value=\"\">");
		out
				.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">");
		out.println("<input type=\"hidden\" name=\"form\" value=\"collector\">");
		out.print("<input type=\"hidden\" name=\"proj\" value=\"");
		out.print(curproj);
		out.println("\">");
		out.println("</form>");
		out.print("<form name=fm method=\"post\" action=\"");
		out.print(formaction_);
		out.println("\" target=\"_top\">");
		out.println("<input type=\"hidden\" name=\"action\" value=\"\">");
		out.println("<input type=\"hidden\" name=\"curentry\" value=\"\">");
		out.println("<input type=\"hidden\" name=\"curitem\" value=\"\">");
		out
				.print("<input type=\"hidden\" name=\"form\" value=\"modernbody\">");
	}

	/**
	 * The outer table has four cells: a 28px indent, a status cell framed by a 1px grey rule above
	 * it, an angle image, and a right cell holding the help and close links above a bottom rule.
	 * longfind becomes the search icon's alt text, searchstatus the visible text, and searchhelp
	 * and quitsearch the two link targets.
	 */
	public void writeStickySearch(final PrintWriter out,
			final String longfind, final String searchstatus,
			final String searchhelp, final String quitsearch) {
		out.println();
		out
				.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
		out.println("    <tr> ");
		out.println("      <td width=\"28\">&nbsp;</td>");
		out.println("      <td> ");
		out
				.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" width=\"100%\">");
		out.println("          <tr> ");
		out
				.println("            <td bgcolor=\"#CCCCCC\" height=\"1\"><img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
		out.println("          </tr>");
		out.println("          <tr> ");
		out
				.print("            <td align=\"center\" class=\"contentgrey\" nowrap height=\"20\"><span class=\"size3\">&nbsp;&nbsp;<img src=\"/images/modern/stickysearch.gif\" align=\"top\" width=\"11\" height=\"11\" alt=\"");
		out.print(longfind);
		out.print("\">&nbsp;");
		out.print(searchstatus);
		out.println("&nbsp;&nbsp;&nbsp;</span></td>");
		out.println("          </tr>");
		out.println("        </table>");
		out.println("      </td>");
		out
				.println("      <td width=\"14\"><img src=\"/images/modern/angle_stickysearch.gif\" width=\"20\" height=\"20\"></td>");
		out.println("      <td> ");
		out
				.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\" width=\"100%\">");
		out.println("          <tr> ");
		out
				.print("            <td align=\"right\" valign=\"bottom\">&nbsp;&nbsp;&nbsp;<a href=\"");
		out.print(searchhelp);
		out
				.print("\"><img border=\"0\" src=\"/images/modern/icons/whatsthis.gif\" width=\"11\" height=\"11\" vspace=\"1\" hspace=\"1\" align=\"absbottom\"></a><a href=\"");
		out.print(quitsearch);
		out
				.println("\"><img border=\"0\" src=\"/images/modern/icons/close.gif\" width=\"11\" height=\"11\" vspace=\"1\" hspace=\"1\" align=\"absbottom\"></a></td>");
		out.println("          </tr>");
		out.println("          <tr> ");
		out
				.println("            <td bgcolor=\"#CCCCCC\" height=\"1\"><img src=\"/images/modern/px.gif\" width=\"1\" height=\"1\"></td>");
		out.println("          </tr>");
		out.println("        </table>");
		out.println("      </td>");
		out.println("    </tr>");
		out.print("  </table>");
	}

	/**
	 * The message is written as given inside content spans and followed by two line breaks, so
	 * even an empty string leaves a blank gap above the content table.
	 */
	public void writeViewErrorMessage(final PrintWriter out,
			final String errormsg) {
		out.println();
		out
				.print("<span class=\"content\"><span class=\"size4\">");
		out.print(errormsg);
		out.print("</span></span><br><br>");
	}

	public void writeBeginContentTable(final PrintWriter out) {
		out.println();
		out
				.print("  <table border=\"0\" width=\"100%\" cellpadding=\"4\" cellspacing=\"2\">");
	}

	/**
	 * Opens a title row and its first cell, classed size1 and right-aligned. The cell stays open
	 * for the number and icons until writeTitleItemAfterIconsLeftNoTdOver closes it.
	 */
	public void writeTitleItemBegin(final PrintWriter out) {
		out.println();
		out.println("    <tr> ");
		out.print("      <td class=\"size1\" valign=\"top\" align=\"right\">");
	}

	/**
	 * Prints the value between parentheses with no leading newline, so 7 becomes (7) on the line
	 * the row opener left open.
	 */
	public void writeItemNumber(final PrintWriter out, final String itemnum) {
		out.print("<span class=\"sansgreynoline\">(");
		out.print(itemnum);
		out.print(")</span>");
	}

	/**
	 * Unlike writeIconSpacer, width and height are inserted as whole attribute text after a space,
	 * so callers pass strings such as width="16" and height="16"; a bare number would not form an
	 * attribute. catname becomes the alt text.
	 */
	public void writeItemCatIcon(final PrintWriter out, final String caturl,
			final String caticon, final String width, final String height,
			final String catname) {
		out.print("<a href=\"");
		out.print(caturl);
		out.print("\" class=\"topics\"><img src=\"");
		out.print(caticon);
		out.print("\" align=\"absmiddle\" ");
		out.print(width);
		out.print(" ");
		out.print(height);
		out.print(" alt=\"");
		out.print(catname);
		out.print("\" border=\"0\"></a>");
	}

	/**
	 * Here width goes inside the width attribute's quotes, so it must be a bare number. A value of
	 * 16 gives a transparent image 16 pixels wide and 1 high, which reserves the space an icon
	 * would take.
	 */
	public void writeIconSpacer(final PrintWriter out, final String width) {
		out.print("<img src=\"/images/transparentpixel.gif\" width=\"");
		out.print(width);
		out.print("\" height=\"1\">");
	}

	/**
	 * Closes the left cell and opens the wide content cell. tdstyle and oncontextmenu are whole
	 * attribute strings printed between spaces, and the 99% width makes the left cell shrink to
	 * fit its content.
	 */
	public void writeTitleItemAfterIconsLeftNoTdOver(final PrintWriter out,
			final String tdstyle, final String oncontextmenu) {
		out.println();
		out.println("      </td>");
		out.print("      <td ");
		out.print(tdstyle);
		out.print(" ");
		out.print(oncontextmenu);
		out.print(" width=\"99%\">");
	}

	/**
	 * The topic table's id is the traction id followed by topics, so E7 gives E7topics. The table
	 * floats right inside the content cell and stays open for topic rows.
	 */
	public void writeItemTopicsBegin(final PrintWriter out,
			final String tractionid) {
		out.println();
		out
				.print("        <table border=\"0\" align=\"right\" class=\"bordertopbot\" id=\"");
		out.print(tractionid);
		out.print("topics\">");
	}

	/**
	 * Each topic row is a complete tr holding one italic link, so any number of rows can be
	 * written between writeItemTopicsBegin and writeItemTopicsEnd.
	 */
	public void writeItemTopic(final PrintWriter out, final String topicurl,
			final String topicname) {
		out.println();
		out.println("          <tr> ");
		out.print("            <td class=\"size3\"><a href=\"");
		out.print(topicurl);
		out.print("\" class=\"contentitalic\">");
		out.print(topicname);
		out.println("</a></td>");
		out.print("          </tr>");
	}

	/**
	 * The same row as writeItemTopic, but with the category icon inside the link after the name.
	 * width and height are whole attribute strings, as in writeItemCatIcon, and fulltopicname
	 * becomes the icon's alt text.
	 */
	public void writeItemTopicWithIcon(final PrintWriter out,
			final String topicurl, final String topicname,
			final String caticon, final String width, final String height,
			final String fulltopicname) {
		out.println();
		out.println("          <tr> ");
		out.print("            <td class=\"size3\"><a href=\"");
		out.print(topicurl);
		out.print("\" class=\"contentitalic\">");
		out.print(topicname);
		out.print("<img src=\"");
		out.print(caticon);
		out.print("\" align=\"absmiddle\" ");
		out.print(width);
		out.print(" ");
		out.print(height);
		out.print(" alt=\"");
		out.print(fulltopicname);
		out.println("\" border=\"0\"></a></td>");
		out.print("          </tr>");
	}

	public void writeItemTopicsEnd(final PrintWriter out) {
		out.println();
		out.print("        </table>");
	}

	/**
	 * Writes a named anchor using the traction id, then the bold title linking to singleentryurl.
	 * It then opens size3 and contentgrey spans holding the traction id linked to permalink, the
	 * date linked to recenterurl, the time and the author link. Those two spans stay open for the
	 * following metadata fragments until writeCloseEntryDetails.
	 */
	public void writeEntryDetails(final PrintWriter out,
			final String tractionid, final String oncontextmenu,
			final String singleentryurl, final String itemtitle,
			final String permalink, final String recenterurl,
			final String entrydate, final String entrytime,
			final String authorurl, final String author) {
		out.println();
		out.print("        <a name=\"");
		out.print(tractionid);
		out.print("\"></a><span class=\"size6\"><span class=\"contentbold\" ");
		out.print(oncontextmenu);
		out.print("><a href=\"");
		out.print(singleentryurl);
		out.print("\">");
		out.print(itemtitle);
		out.print("</a></span></span><br><span class=\"size3\"><span class=\"contentgrey\"><a href=\"");
		out.print(permalink);
		out.print("\">");
		out.print(tractionid);
		out.print("</a>: <a href=\"");
		out.print(recenterurl);
		out.print("\">");
		out.print(entrydate);
		out.print("</a>&nbsp;");
		out.print(entrytime);
		out.print("<br>Posted by <a href=\"");
		out.print(authorurl);
		out.print("\">");
		out.print(author);
		out.print("</a>");
	}

	/**
	 * Appends to the author line without a newline. With numedits 4 the text ends View edit
	 * history (4 edits). writeEditedBy writes the same text without the count.
	 */
	public void writeEditedByWithCount(final PrintWriter out,
			final String updaterurl, final String updater,
			final String historyurl, final String numedits) {
		out.print("; Edited by <a href=\"");
		out.print(updaterurl);
		out.print("\">");
		out.print(updater);
		out.print("</a>; View <a href=\"");
		out.print(historyurl);
		out.print("\">edit history</a> (");
		out.print(numedits);
		out.print(" edits)");
	}

	public void writeEditedBy(final PrintWriter out, final String updaterurl,
			final String updater, final String historyurl) {
		out.print("; Edited by <a href=\"");
		out.print(updaterurl);
		out.print("\">");
		out.print(updater);
		out.print("</a>; View <a href=\"");
		out.print(historyurl);
		out.print("\">edit history</a>");
	}

	public void writeNewLine(final PrintWriter out) {
		out.print("<br>");
	}

	/**
	 * The icon link targets _top, and the count follows the link as plain text, so 3 yields the
	 * icon and then 3 Cross References.
	 */
	public void writeCrossReferences(final PrintWriter out,
			final String crossreferences, final String numxrefs) {
		out
				.print("<a target=\"_top\" href=\"");
		out.print(crossreferences);
		out
				.print("\"><img border=\"0\" src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\"></a>");
		out.print(numxrefs);
		out.print(" Cross References");
	}

	public void writeCrossReference(final PrintWriter out,
			final String crossreferences) {
		out
				.print("<a target=\"_top\" href=\"");
		out.print(crossreferences);
		out
				.print("\"><img border=\"0\" src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\"></a>1 Cross Reference");
	}

	public void writeHasCrossReferences(final PrintWriter out,
			final String crossreferences) {
		out
				.print("<a target=\"_top\" href=\"");
		out.print(crossreferences);
		out
				.print("\"><img border=\"0\" src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\"></a>Cross References");
	}

	/**
	 * The label comes from i18n.core with the Attachments key. The final print of an empty string
	 * adds nothing.
	 */
	public void writeAttachments(final PrintWriter out,
			final String numattachments) {
		out
				.print("<img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\">");
		out.print(numattachments);
		out.print(" ");
		out.print(i18n.core("Attachments"));
		out.print("");
	}

	/**
	 * The img tag is split across three output lines, which HTML treats as whitespace between
	 * attributes. The label uses the singular Attachment key and is preceded by the fixed count 1.
	 */
	public void writeAttachment(final PrintWriter out) {
		out.println("<img");
		out
				.println("src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\"");
		out.print("align=\"top\">1 ");
		out.print(i18n.core("Attachment"));
		out.println();
		out.println();
		out.print("<!--added by devone-->");
	}

	/**
	 * The whole text, including the count, sits inside the link, so icon and text are both
	 * clickable; num 5 gives 5 Comments.
	 */
	public void writeNumComments(final PrintWriter out, final String link,
			final String num) {
		out.println();
		out.print("<a href=\"");
		out.print(link);
		out
				.print("\"><img src=\"/images/modern/icons/ic_discuss.gif\" border=\"0\" width=\"18\" height=\"16\" align=\"top\"><span class=\"contentgrey\">");
		out.print(num);
		out.print(" Comments</span></a>");
	}

	public void writeOneComment(final PrintWriter out, final String link) {
		out.println();
		out.print("<a href=\"");
		out.print(link);
		out
				.print("\"><img src=\"/images/modern/icons/ic_discuss.gif\" border=\"0\" width=\"18\" height=\"16\" align=\"top\"><span class=\"contentgrey\">1 Comment</span></a>");
	}

	/**
	 * Closes the two spans that writeEntryDetails left open. writeAfterEntryDetails then closes
	 * the content cell and the title row.
	 */
	public void writeCloseEntryDetails(final PrintWriter out) {
		out.println();
		out.print("</span></span>");
	}

	public void writeAfterEntryDetails(final PrintWriter out) {
		out.println("</td>");
		out.print("    </tr>");
	}

	/**
	 * Writes a whole row whose second cell holds a blockquote. The content comes first, then a
	 * grey bracketed credit linking to link, with id and title joined by a colon, for example
	 * [quoted from E7: Title].
	 */
	public void writeQuoteEntry(final PrintWriter out, final String content,
			final String link, final String id, final String title) {
		out.println();
		out
				.println("    <tr><td></td><td><blockquote class=\"commentquote\"><span class=\"size35\"><span class=\"content\">");
		out.print("    ");
		out.print(content);
		out.println("</span></span><br><span class=\"contentgrey\"><span class=\"size3\">");
		out.print("    [quoted from <a href=\"");
		out.print(link);
		out.print("\">");
		out.print(id);
		out.print(": ");
		out.print(title);
		out.println("</a>]</span></span>");
		out.print("    </blockquote></td></tr>");
	}

	/**
	 * Nests a one-row table inside the row's second cell, with a 20px indent cell. The blockquote
	 * leads with the link to id and title and puts the content below it, the reverse of
	 * writeQuoteEntry.
	 */
	public void writeQuoteEntireEntry(final PrintWriter out,
			final String link, final String id, final String title,
			final String content) {
		out.println();
		out
				.println("    <tr><td></td><td><table border=\"0\">");
		out.println("    <tr><td width=\"20\"></td><td>");
		out
				.print("    <blockquote class=\"commentquote\"><span class=\"content\"><span class=\"size4\"><a href=\"");
		out.print(link);
		out.print("\">");
		out.print(id);
		out.print(": ");
		out.print(title);
		out
				.println("</a><br></span><span class=\"size35\">");
		out.print("    ");
		out.print(content);
		out.println("</span></span>");
		out.println("    </blockquote></td></tr>");
		out.print("    </table></td></tr>");
	}

	/**
	 * Opens an item row and its left cell, which stays open for the number, icon and anchor.
	 */
	public void writeItemBegin(final PrintWriter out) {
		out.println();
		out.println("    <tr > ");
		out.print("      <td class=\"size1\" valign=\"top\" align=\"right\">");
	}

	public void writeItemAnchor(final PrintWriter out, final String anchor) {
		out.println();
		out.print("<a name=\"");
		out.print(anchor);
		out.print("\"></a>");
	}

	/**
	 * Unlike the title variant, the content cell gets only tdstyle: no context menu attribute and
	 * no width.
	 */
	public void writeItemAfterIconsLeftNoTdOver(final PrintWriter out,
			final String tdstyle) {
		out.println();
		out.println("      </td>");
		out.print("      <td ");
		out.print(tdstyle);
		out.print(">");
	}

	/**
	 * oncontextmenu is printed as a whole attribute on the content span, so a right click on the
	 * text runs the given handler. The item text is followed by two non-breaking spaces before the
	 * spans close.
	 */
	public void writeItemAfterTopics(final PrintWriter out,
			final String oncontextmenu, final String itemcontent) {
		out.println();
		out.print("        <span class=\"size4\"><span ");
		out.print(oncontextmenu);
		out.print(" class=\"content\">");
		out.print(itemcontent);
		out.print("&nbsp;&nbsp;</span></span>");
	}

	/**
	 * Writes a localized Comments on This Entry label. It then opens a bordered table, its row, an
	 * empty 15px indent cell and a second cell that is left open for comments;
	 * writeAfterEntryCommentsSingle closes exactly those.
	 */
	public void writeBeforeEntryCommentsSingle(final PrintWriter out) {
		out.println();
		out
				.print("<br><span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
		out.print(i18n.core("Comments_on_This_Entry"));
		out.println("&nbsp;</span></span></span>");
		out
				.print("<table class=\"bordertopnews\" border=0 width=\"100%\"><tr><td width=\"15\">&nbsp;</td><td>");
	}

	/**
	 * Opens an outer table with an indent cell and a label cell, then, inside it, a bordered inner
	 * table whose single cell is left open. That leaves two table levels to close, which
	 * writeAfterEntryComments or writeAfterEntryCommentsMultiple does. oncontextmenu is set as a
	 * whole attribute on the inner table.
	 */
	public void writeBeforeEntryCommentsMultiple(final PrintWriter out,
			final String oncontextmenu) {
		out.println();
		out
				.println(" <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
		out.println("    <tr> ");
		out.println("      <td width=\"15\">&nbsp;</td>");
		out
				.print("      <td class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
		out.print(i18n.core("Comments_on_This_Entry"));
		out.println("&nbsp;</span></span>");
		out.print("<table ");
		out.print(oncontextmenu);
		out
				.println(" class=\"bordertopnews\" border=0 width=\"100%\"><tr><td width=\"100%\">");
		out.print("");
	}

	/**
	 * Writes a complete small table whose link text is the count, a space and the localized plural
	 * label. The singular twins use a fixed localized phrase instead of a count.
	 */
	public void writeCommentNumOnly(final PrintWriter out, final String link,
			final String num) {
		out.println();
		out.print("<table><tr><td></td><td bgcolor=\"#ffffff\"><a class=\"size3\" href=\"");
		out.print(link);
		out.print("\"><span class=\"content\">");
		out.print(num);
		out.print(" ");
		out.print(i18n.core("comments_plural"));
		out.print("</span></a></td></tr></table>");
	}

	public void writeOneCommentNumOnly(final PrintWriter out, final String link) {
		out.println();
		out.print("<table><tr><td></td><td bgcolor=\"#ffffff\"><a class=\"size3\" href=\"");
		out.print(link);
		out.print("\"><span class=\"content\">");
		out.print(i18n.core("1_comment"));
		out.print("</span></a></td></tr></table>");
	}

	public void writeEntryCommentNumOnly(final PrintWriter out,
			final String link, final String num) {
		out.println();
		out.print("<table><tr><td></td><td bgcolor=\"#ffffff\"><a class=\"size3\" href=\"");
		out.print(link);
		out.print("\"><span class=\"content\">");
		out.print(num);
		out.print(" ");
		out.print(i18n.core("comments_on_entire_entry"));
		out.print("</span></a></td></tr></table>");
	}

	/**
	 * Unlike the other three num-only writers, this one ends with extra line breaks and an HTML
	 * comment line.
	 */
	public void writeOneEntryCommentNumOnly(final PrintWriter out,
			final String link) {
		out.println();
		out.print("<table><tr><td></td><td bgcolor=\"#ffffff\"><a class=\"size3\" href=\"");
		out.print(link);
		out.print("\"><span class=\"content\">");
		out.print(i18n.core("1_comment_on_entire_entry"));
		out.println("</span></a></td></tr></table>");
		out.println();
		out.println("<!-- comment stuff reworked by devtwo -->");
		out.print("");
	}

	/**
	 * Opens a blockquote and a 95% table; its grey background and 1px cell spacing show as borders
	 * between the white cells. writeEndCommentBox closes both.
	 */
	public void writeBeginCommentBox(final PrintWriter out) {
		out.println("<blockquote class=\"commentbox\">");
		out
				.print("<table border=\"0\" width=\"95%\" bgcolor=\"#aaaaaa\" cellpadding=\"3\" cellspacing=\"1\">");
	}

	/**
	 * Writes nothing. writeEndCommentSection is its equally empty partner.
	 */
	public void writeBeginCommentSection(final PrintWriter out) {
		out.print("");
	}

	public void writeBeginCommentRow(final PrintWriter out) {
		out.println();
		out.print("<tr>");
	}

	/**
	 * Opens the white cell and an outer size35 span, writes the content, then a grey bracketed
	 * link with the author, two spaces, the date, a space and the time. The outer span is left
	 * open so writeCommentsOnComment can add to it, and writeAfterCommentsOnComment must follow to
	 * close the span and the cell.
	 */
	public void writeCommentContentCell(final PrintWriter out,
			final String content, final String link, final String author,
			final String date, final String time) {
		out
				.print("<td bgcolor=\"white\"><span class=\"size35\"><span class=\"content\">");
		out.print(content);
		out.print("&nbsp;</span><a href=\"");
		out.print(link);
		out
				.print("\"><span class=\"size3\"><span class=\"contentgrey\">[<i>");
		out.print(author);
		out.print("  ");
		out.print(date);
		out.print(" ");
		out.print(time);
		out.print("</i>]</span></span></a>");
	}

	/**
	 * Prints the already-formatted commentsOnComment text inside a grey link, after two
	 * non-breaking spaces. The count wording is whatever the caller passes.
	 */
	public void writeCommentsOnComment(final PrintWriter out,
			final String link, final String commentsOnComment) {
		out.print("<a href=\"");
		out.print(link);
		out
				.print("\"><span class=\"contentgrey\">&nbsp;&nbsp;");
		out.print(commentsOnComment);
		out.print("</span></a>");
	}

	public void writeAfterCommentsOnComment(final PrintWriter out) {
		out.print("</span></td>");
	}

	/**
	 * rowspan is printed inside quotes, so 3 makes the 100px label cell span the current row and
	 * the next two.
	 */
	public void writeCommentLabelCell(final PrintWriter out,
			final String rowspan, final String labelname) {
		out.print("<td rowspan=\"");
		out.print(rowspan);
		out
				.print("\" width=\"100\" bgcolor=\"#ffffff\" valign=\"top\"><span class=\"size3\"><span class=\"contentgrey\">&nbsp;");
		out.print(labelname);
		out.print("</span></span></td>");
	}

	public void writeEndCommentRow(final PrintWriter out) {
		out.println();
		out.print("</tr>");
	}

	public void writeEndCommentSection(final PrintWriter out) {
		out.print("");
	}

	public void writeEndCommentBox(final PrintWriter out) {
		out.println();
		out.println("</table>");
		out.print("</blockquote>");
	}

	/**
	 * Closes two cells, two rows and two tables on one line, the same levels that
	 * writeBeforeEntryCommentsMultiple opened.
	 */
	public void writeAfterEntryComments(final PrintWriter out) {
		out.println();
		out
				.print("</td></tr></table></td></tr></table>");
	}

	/**
	 * Closes the one cell, row and table opened by writeBeforeEntryCommentsSingle.
	 */
	public void writeAfterEntryCommentsSingle(final PrintWriter out) {
		out.println();
		out.print("</td></tr></table>");
	}

	/**
	 * Closes the same two table levels as writeAfterEntryComments, over two lines, then adds an
	 * HTML comment and a line of spaces with no newline.
	 */
	public void writeAfterEntryCommentsMultiple(final PrintWriter out) {
		out.println();
		out.println("</td></tr></table>");
		out
				.println("</td></tr></table>");
		out.println("<!--end markup added by devone -->");
		out.println();
		out.print("                          ");
	}

	/**
	 * Prints a literal 0 before the marker, so marker 5 shows as 05 and 12 as 012, in small grey
	 * text.
	 */
	public void writeItemMarker(final PrintWriter out, final String marker) {
		out
				.print("<span class=\"size1\"><span class=\"sansgreynoline\">0");
		out.print(marker);
		out.print("</span></span>");
	}

	/**
	 * The ellipsis image link sits inline after the content. writeAfterEllipsis then closes the
	 * content cell and the row.
	 */
	public void writeItemEllipsis(final PrintWriter out, final String ellipsisurl) {
		out.print("<a href=\"");
		out.print(ellipsisurl);
		out
				.print("\"><img src=\"/images/moreinfodots.gif\" border=0 width=\"19\" height=\"5\"></a>");
	}

	public void writeAfterEllipsis(final PrintWriter out) {
		out.println("</td>");
		out.print("    </tr>");
	}

	public void writeInlineReferencesBegin(final PrintWriter out) {
		out.println();
		out.print("    <tr > ");
	}

	/**
	 * Writes the first cell of an inline-reference row, marked with the crossrefcallout class,
	 * with the icon linking to expandCollapseUrl. It then opens the second cell and leaves it open
	 * for the count line and nested entries.
	 */
	public void writeExpandCollapseIcon(final PrintWriter out,
			final String expandCollapseUrl, final String expandCollapseIcon) {
		out.println();
		out
				.print("      <td valign=\"top\" align=\"right\" class=\"crossrefcallout\"><a href=\"");
		out.print(expandCollapseUrl);
		out.print("\"><img src=\"");
		out.print(expandCollapseIcon);
		out.println("\" width=\"18\" height=\"16\"></a></td>");
		out.print("      <td>");
	}

	/**
	 * referencename appears twice, in the count line and in the add link. So numentries 3 and
	 * Discussions give 3 Discussions on this Paragraph and (+ Add a New Discussions).
	 */
	public void writeInlineReferencesCount(final PrintWriter out,
			final String numentries, final String referencename,
			final String addNewUrl) {
		out.println();
		out
				.print("\t<span class=\"size3\"><a href=\"foo\" class=\"contentitalic\">");
		out.print(numentries);
		out.print(" ");
		out.print(referencename);
		out.print(" on this Paragraph</a></span> &nbsp;&nbsp;");
		out
				.print("<font color=\"#999999\" class=\"size2\"><span class=\"sansitalicnoline\">(+ Add a <a href=\"");
		out.print(addNewUrl);
		out.print("\"><font color=\"#999999\">New ");
		out.print(referencename);
		out.print("</font></a>)</span></font>");
	}

	/**
	 * The line break ends the count line before the full-width nested table opens. Nested rows
	 * follow, and writeNestedEntriesEnd closes the table.
	 */
	public void writeNestedEntriesBegin(final PrintWriter out) {
		out.println("<br>");
		out
				.print("        <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
	}

	/**
	 * Only the icon source comes from the argument, concatenated into the cell; all other text in
	 * the row is fixed.
	 */
	public void writeNestedTitleItem(PrintWriter o, String expandCollapseIcon)
	{
        o.println();
		o.println("          <tr>"); 
		o.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\""+expandCollapseIcon+"\" width=\"18\" height=\"16\"></td>"); 
		o.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">RE: Tufte ");
		o.println("              Course Notes</a></span><br>"); 
		o.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: "); 
		o.println("              Nov 8, 2002 &nbsp;1:23 pm<br>"); 
		o.println("              Posted by <a href=\"foo\">demo</a><br>"); 
		o.println("              <img src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\">3 "); 
		o.println("              Cross References</span></span></td>"); 
		o.print("          </tr>");
	}

	/**
	 * Writes a fixed nested row: an indent cell and a content cell whose mouse handlers swap its
	 * class between tdover and start. The content cell holds a floated topic table and paragraph
	 * text. This writer takes no values.
	 */
	public void writeNestedItem(PrintWriter o)
	{
        o.println();
		o.println("          <tr> "); 
		o.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.println("            <td onMouseOver = \"this.className = 'tdover'\""); 
		o.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> "); 
		o.println("              <table border=\"0\" align=\"right\" class=\"bordertopbot\">"); 
		o.println("                <tr> "); 
		o.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic "); 
		o.println("                    name</a></td>"); 
		o.println("                </tr>"); 
		o.println("                <tr> "); 
		o.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic "); 
		o.println("                    name</a></td>"); 
		o.println("                </tr>"); 
		o.println("              </table>"); 
		o.println("              <span class=\"size4\"><span id = \"fd1b\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This "); 
		o.println("              is a Discussion paragraph 1. Lorem ipsum dolor sit amet, consectetuer "); 
		o.println("              adipiscing elit, sed diam nonummy nibh euismod tincidunt ut laoreet "); 
		o.println("              dolore magna aliquam erat volutpat. Ut wisi enim ad minim veniam, "); 
		o.println("              quis nostrud exercitation ulliam corper suscipit lobortis nisl ut "); 
		o.println("              aliquip ex ea commodo consequat. </span></span></td>"); 
		o.print("          </tr>");
	}

	/**
	 * Writes only cells, an empty right-aligned cell and an open second cell, so the caller
	 * supplies the surrounding tr and the closing td.
	 */
	public void writeExpandCollapseNone(PrintWriter o)
	{
        o.println();
		o.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.print("            <td>");
	}

	public void writeNestedEntriesEnd(PrintWriter o)
	{
        o.println();
		o.print("        </table>");
	} 

    public void writeInlineReferencesEnd(PrintWriter o)
    {
        o.println();
        o.println("      </td>");
        o.print("    </tr>");
    }

	/**
	 * A complete row with an empty left cell and a centered bullet divider. It closes itself, so
	 * it can go between any two rows of the content table.
	 */
	public void writeEntrySpacer(PrintWriter o)
	{
        o.println();
		o.println("    <tr >"); 
		o.println("      <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.println("      <td align=\"center\"> <span class=\"bullet\">- - &#149; - -</span></td>"); 
		o.print("    </tr>");
	}

	public void writeEndContentTable(PrintWriter o)
	{
        o.println();
		o.print("  </table>");
	}

	/**
	 * The heading label comes from i18n.core with the Attachments key. The bordered table is left
	 * open.
	 */
	public void writeBeginAttachmentsSingle(PrintWriter o)
	{
        o. println();
		o.println("<br>");

		o.println("  <span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;"+i18n.core("Attachments")+"&nbsp;</span></span></span> "); 
		o.print("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	}

	public void writeBeginAttachmentsMultiple(PrintWriter o)
	{
        o.println();
		o.print(" <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	}

	/**
	 * numattachments is followed directly by the fixed words to this Article, and totalsize is
	 * wrapped as (Total Size: ...). So 3 Attachments and 2 MB give 3 Attachments to this Article
	 * and (Total Size: 2 MB).
	 */
	public void writeAttachmentTotal(PrintWriter o, String numattachments, String totalsize)
	{
        o.println();
		o.println("    <tr> ");
		o.println("      <td width=\"15\"><img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\"></td>");
		o.println("      <td class=\"size3\" width=\"99%\"><span class=\"contentitalic\">"+numattachments+" to this Article</span>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span class=\"sansitalicnoline\">(Total Size: "+totalsize+")</span></font> </td>"); 
		o.print("    </tr>");
	}

	/**
	 * Opens a row with a 15px indent cell, then a second cell with a full-width inner table inside
	 * it. writeEndAttachments closes that inner table, the cell and the row, then one outer
	 * attachments table.
	 */
	public void writeBeginAttachmentRows(PrintWriter o)
	{
        o.println();
		o.println("    <tr> "); 
		o.println("      <td width=\"15\">&nbsp;</td>");
		o.println("      <td > "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	}

    /**
     * Opens another full-width table inside the rows table, with no row or cell;
     * writeEndAttachmentsView closes it.
     */
    public void writeBeginAttachmentView(PrintWriter o)
    {
        o.println();
        o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
    }	

	/**
	 * The row stays open for the icon cell and the details cell, and writeEndAttachmentRow closes
	 * it.
	 */
	public void writeBeginAttachmentRow(PrintWriter o)
	{
        o.println();
		o.print("    <tr> ");
	} 

	/**
	 * width and height are inserted as whole attribute strings, as in writeItemCatIcon, and the
	 * icon links to the attachment with an empty alt. Either this writer or writeNoAttachmentIcon
	 * fills the first cell.
	 */
	public void writeAttachmentIcon(PrintWriter o, String attachurl, String attachicon, String width, String height)
	{
		o.print("            <td valign=\"top\" align=\"right\" width=\"10\"><span class=\"size3\"><a href=\""+attachurl+"\"><img src=\""+attachicon+"\" align=\"top\" "+width+" "+height+" alt=\"\" border=\"0\" hspace=\"2\"></a></span></td>");
    } 

	/**
	 * A transparent 18 by 1 image keeps the first column as wide as an icon column when there is
	 * no icon.
	 */
	public void writeNoAttachmentIcon(PrintWriter o)
	{
		o.print("            <td valign=\"top\" align=\"right\" width=\"18\"><span class=\"size3\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></span></td>"); 
	}

	/**
	 * Opens the details cell, its span and the attachment link, prefixing the number and a period,
	 * so 2 gives 2. before the link. The link stays open for writeAttachmentFilename to fill and
	 * close.
	 */
	public void writeAfterAttachmentIcon(PrintWriter o, String attachnum, String attachurl)
	{
        o.println();		
		o.print("      <td class=\"contentgrey\"><span class=\"size3\">"+attachnum+". <a href=\""+attachurl+"\">");
	}

	public void writeAfterAttachmentIconNoNumber(PrintWriter o, String attachurl)
	{
        o.println();		
		o.print("      <td class=\"contentgrey\"><span class=\"size3\"><a href=\""+attachurl+"\">");
	}

	/**
	 * Closes the link opened by either opener and adds two non-breaking spaces before the size.
	 */
	public void writeAttachmentFilename(PrintWriter o, String fname)
	{
		o.print(fname+"</a>&nbsp;&nbsp;");
	}

	/**
	 * Wraps the size in parentheses, so 14 KB prints (14 KB).
	 */
	public void writeAttachmentSize(PrintWriter o, String attachsize)
	{
		o.print("("+attachsize+")");
	}
	/**
	 * The button label and tooltip come from i18n.core. The URL is printed twice, as both
	 * arguments of showdetails, each inside single quotes in the onclick handler, so it must
	 * arrive already encoded for a JavaScript string; a bare single quote would end the literal.
	 */
	public void writeAttachmentModifyButton(PrintWriter o, String jsEncodedFileDisplayUrl )
	{
		o.print("&nbsp;<input type=\"button\" class=\"size3\" value=\""+i18n.core("attachment_modify_button_value")+"\" class=\"smallbutton\" onclick=\"showdetails('"+jsEncodedFileDisplayUrl+"', '"+jsEncodedFileDisplayUrl+"' );\" title=\""+i18n.core("attachment_modify_button_title_tip_text")+"\">");
	}
	/**
	 * The description and the source each start with a line break inside the open details span.
	 */
	public void writeAttachmentDesc(PrintWriter o, String desc)
	{
		o.print("<br>"+desc);
	}

	/**
	 * Links entrylink with the traction id and title joined by a colon, for example from E7:
	 * Title.
	 */
	public void writeAttachmentSource(PrintWriter o, String entrylink, String tractionid, String title)
	{
		o.print("<br>from <a href=\""+ entrylink+"\">"+tractionid+": "+title+"</a>");
	} 

	/**
	 * Closes the span and the cell opened by the link opener, then the row.
	 */
	public void writeEndAttachmentRow(PrintWriter o)
	{
		o.println("</span></td>");
		o.print("    </tr>");
	} 

	/**
	 * Opens a row with one grey cell left open, and writeEndEntryShareFolder closes both.
	 */
	public void writeBeginEntryShareFolder(PrintWriter o)
	{
        o.println();
		o.print("    <tr><td class=\"contentgrey\">");
	}

	public void writeEndEntryShareFolder(PrintWriter o)
	{
		o.println();
		o.print("    </td></tr>");
	} 
 
	/**
	 * Closes the view table and leaves a few spaces with no newline; the next writer's println
	 * ends that line.
	 */
	public void writeEndAttachmentsView(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.print("     ");
	} 

	public void writeEndAttachments(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>"); 
		o.print("  </table>"); 
	} 

	/**
	 * Writes the fixed Publication Dates heading, a bordered table, and a row with a 15px indent
	 * cell and an open cell holding an inner table. writeEndEffectivities closes the inner table,
	 * the cell, the row and the outer table.
	 */
	public void writeBeginEffectivities(PrintWriter o)
	{
        o.println();
		o.println("<br>");
		o.println("  <span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;Publication Dates&nbsp;</span></span></span> "); 
		o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
		o.println("    <tr> ");
		o.println("      <td width=\"15\">&nbsp;</td>");
		o.println("      <td > "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	} 

	/**
	 * Each row links the project name to projurl in one cell and puts datespan in a 99% wide cell.
	 * The tab indentation only affects the text layout of the output.
	 */
	public void writeEffectivityRow(PrintWriter o, String projurl, String proj, String datespan)
	{
        o.println();
		o.println("    <tr> ");
		o.print("\t\t\t\t\t<td class=\"contentgrey\"><span class=\"size3\"><a href=\""+projurl+"\">"+proj+"</a></span></td>");
		o.println();
		o.println("\t\t\t\t\t<td class=\"contentgrey\" width=\"99%\"><span class=\"size3\">"+datespan+"</span></td>");
		o.print("    </tr>");
	} 

	public void writeEndEffectivities(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>"); 
		o.print("  </table>");
	} 

	/**
	 * Like the effectivities opener, except that the heading itself links to emailedlink and the
	 * indent cell has no fixed width.
	 */
	public void writeEmailedEntries(PrintWriter o, String emailedlink)
	{
        o.println();
		o.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\""+emailedlink+"\" class=\"colorboxtext\">&nbsp;Emailed these Entries&nbsp;</a></span></span> "); 
		o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
		o.println("    <tr> ");
		o.println("      <td>&nbsp;</td>");
		o.println("      <td> "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	} 

	/**
	 * An 18px transparent spacer fills the first cell. The second cell holds the title link, a
	 * grey line with the traction id, a colon, the date and the time, and a Written by author
	 * link, each on its own output line.
	 */
	public void writeEmailedRow(PrintWriter o, String entryurl, String entrytitle, String tractionid, String entrydate, String entrytime, String authorlink, String author)
	{
		o.println();
		o.println("          <tr> "); 
		o.println("            <td valign=\"top\" align=\"right\" width=\"18\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>"); 
		o.print("            <td width=\"99%\"><span class=\"size4\"><a href=\""+entryurl+"\" class=\"contentbold\">"+ entrytitle+"</a></span><br>");
		o.println(); 
		o.print("              <span class=\"size3\"><span class=\"contentgrey\">"+tractionid+": "+entrydate+"&nbsp;"+entrytime+"<br>");
		o.println();
		o.print("              Written by <a href=\""+authorlink+"\">"+author+"</a></span></span> ");
		o.println();
		o.println("            </td>");
		o.print("          </tr>");
	} 

	public void writeAfterEmailedRows(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>");
		o.print("  </table>");
	}


    /**
     * Takes no values and writes three fixed headed sections: task items, discussions with a
     * paging line, and personal notes. It ends with a library-item begin comment and no newline.
     */
    public void writeNotYetImplemented( PrintWriter out ) {
	out.println();
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Tasks/FYIs&nbsp;</a></span></span> ");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td width=\"10\"><img src=\"/images/modern/icons/ic_alert_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">2 Tasks/FYIs ");
	out.println("        related to this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Task/FYI</font></a>)</span></font></td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td>&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/icons/task_low.gif\" width=\"18\" height=\"16\"></td>");
	out.println("            <td width=\"99%\"><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Need ");
	out.println("              Joe Smith's resume</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              assigned to <a href=\"foo\">usera</a> by <a href=\"foo\">userb</a></span></span> ");
	out.println("            </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">FYI: Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              assigned to <a href=\"foo\">userc</a> by <a href=\"foo\">userb</a></span></span> ");
	out.println("            </td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Discussions&nbsp;</a></span></span> ");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td><img src=\"/images/modern/icons/ic_discuss_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">32 Discussions ");
	out.println("        on this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Discussion</font></a>)</span></font> ");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>");
	out.println("            <td width=\"99%\"> <span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Tufte ");
	out.println("              course notes</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Wireless ");
	out.println("              apps give CRM users new options</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Wireless ");
	out.println("              apps give CRM users new options</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td>&nbsp;</td>");
	out.println("            <td class=\"size3\"><a href=\"foo\" class=\"noline\"><b>&lt;</b> <i>Previous</i></a> ");
	out.println("              <span class=\"contentgrey\">-(Showing 5 of 32 Discussions)-</span> ");
	out.println("              <a href=\"foo\" class=\"noline\"><i>Next</i> <b>&gt;</b></a></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Personal Notes&nbsp;</a></span></span>");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td><img src=\"/images/modern/icons/ic_note_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">2 Personal ");
	out.println("        Notes related to this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Personal ");
	out.println("        Note</font></a>)</span></font> </td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>");
	out.println("            <td width=\"99%\"><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">This ");
	out.println("              is Similar to the proposal by usera</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm</span></span></td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Personal Note </a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm</span></span></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.print("  <!-- #BeginLibraryItem \"/images/modern/Library/footer3.lbi\" -->");
    }

    /**
     * Opens the footer table and its row. The next writers add the top-icon cell and a centered
     * cell, and writeAfterBrowseTopicArchive closes the row.
     */
    public void writeFooterBegin( PrintWriter out ) {
	out.println();
	out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
	out.print("  <tr> ");
    }

    /**
     * The TOP link's href is #, which returns the browser to the top of the page.
     */
    public void writeTopIcon( PrintWriter out ) {
	out.println();
	out.println("    <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"sansgreynoline\"><img src=\"/images/modern/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
        out.print("      TOP</a></td>");
    }

    public void writeAfterTopIcon( PrintWriter out ) {
	out.println();
	out.print("    <td align=\"center\">");
    }

    /**
     * Appends a period to the passed text, so 12 entries shows as 12 entries. in small grey type,
     * centered.
     */
    public void writeNumEntries( PrintWriter out, 
				 String numentries ) {
	out.print("<center><p class=\"size2\"><span class=\"sansgreynoline\">");
	out.print(numentries);
	out.print(".</span></p></center>");
    }

    /**
     * Writes a fixed archive box with two text inputs, named textfield and textfield2, and an
     * image submit button. Because this runs while fm is still open, those fields submit with fm.
     */
    public void writeBrowseTopicArchiveNotYetImplmented( PrintWriter out ) {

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
     * Closes the centered cell, the row and the footer table opened by writeFooterBegin.
     */
    public void writeAfterBrowseTopicArchive( PrintWriter out ) {
	out.println();
	out.println("    </td>");
	out.println("  </tr>");
	out.print("</table>");
    }    

    /**
     * Adds the entryid hidden field as the last field of fm and closes fm. It then writes a
     * complete urloverride form that posts to the same action with an empty urloverride field.
     */
    public void writeCloseBodyForm( PrintWriter out,
				    String tractionids ) { 
	out.println();
	out.print("<input type=\"hidden\" name=\"entryid\" value=\"");
	out.print(tractionids);
	out.println("\">");
	out.println("</form>");
	out.print("<form name=\"urloverride\" method=\"post\" action=\"");
	out.print(formaction_);
	out.print("\" target=\"_top\"><input type=\"hidden\" name=\"urloverride\" value=\"\"></form>");
    }




    /**
     * Opens footerform with method GET to the form action and prints footerhiddens raw as the
     * form's hidden inputs. It then opens a full-width table, a row and a bottom-right cell for
     * the paging links.
     */
    public void writeBeginChunkNav( PrintWriter out,
				    String footerhiddens ) {
	out.println();
	out.print("<form name=\"footerform\" method=\"get\" action=\"");
	out.print(formaction_);
	out.print("\">");
	out.print(footerhiddens);
	out.println();

	out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("  <tr> ");
	out.print("    <td align=\"right\" valign=\"bottom\"> ");
    }

    /**
     * Opens a nested table with a dark row, an angle image cell, and a nowrap cell whose
     * navtoptext span is left open for the previous, page and next links.
     */
    public void writeBeginNextPrevLinks( PrintWriter out ) {
	out.println();
	out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("        <tr class=\"darkcolor\"> ");
	out.println("          <td nowrap valign=\"top\"><img src=\"/images/modern/angle_navtop.gif\" width=\"18\" height=\"18\"></td>");
	out.print("          <td class=\"size2\" nowrap><span class=\"navtoptext\">");
    }

    /**
     * Writes a bold PREVIOUS link; writeNextPreviousDivider then adds a spaced pipe after it.
     */
    public void writePrevChunk( PrintWriter out, 
				String previouschunk ) {
	out.print("<b><a href=\"");
	out.print(previouschunk);
	out.print("\" class=\"navtoptext\">&lt;&lt; PREVIOUS</a></b>");
    }

    public void writeNextPreviousDivider( PrintWriter out ) {
	out.print("&nbsp;|&nbsp;");
    } 


    /**
     * Each page link has a space on both sides, so consecutive calls for pages 2 and 3 stay
     * visibly separated.
     */
    public void writePageChunk( PrintWriter out, 
				String pagelink,
				String pagenum ) {
	out.print(" <a href=\"");
	out.print(pagelink);
	out.print("\" class=\"navtoptext\">");
	out.print(pagenum);
	out.print("</a> ");
    }

    /**
     * Marks the current page with bold dashes instead of a link, so 4 prints -4-.
     */
    public void writeCurrentChunk( PrintWriter out, 
				   String pagenum ) {
	out.print(" <b>-");
	out.print(pagenum);
	out.print("-</b> ");
    }

    public void writeNextChunk( PrintWriter out, 
				String nextchunk ) {
	out.print("<b><a href=\"");
	out.print(nextchunk);
	out.print("\" class=\"navtoptext\">NEXT &gt;&gt;&nbsp;</a></b>");
    }

    /**
     * Closes the span and the link cell and adds a right cell, giving the first row three cells.
     * It then adds a 1px white row spanning all three and closes the nested table.
     */
    public void writeAfterNextChunk( PrintWriter out ) {
	out.println();
	out.println("</span></td>");
	out.println("          <td align=\"right\" >&nbsp; </td>");
	out.println("        </tr>");
	out.println("        <tr bgcolor=\"#eeeeee\"> ");
	out.println("          <td colspan=\"3\" bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
	out.println("        </tr>");
	out.print("      </table>");	
    }

    /**
     * Closes the cell, row and table from writeBeginChunkNav. It then opens a light row with a
     * 30px cell and a nowrap cell holding an inner table, whose chunksize select is left open for
     * options.
     */
    public void writeAfterNextPrevLinks( PrintWriter out ) {
	out.println();
	out.println("    </td>");
	out.println("  </tr>");
	out.println("</table>");
	out.println("<table border=\"0\" cellpadding=\"3\" width=\"100%\" cellspacing=\"0\">");
	out.println("  <tr class=\"lightcolor\"> ");
	out.println("    <td class=\"size2\" align=\"center\" width=\"30\">&nbsp;</td>");
	out.println("    <td nowrap> ");
	out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
	out.println("        <tr> ");
	out.println("          <td class=\"size2\" nowrap> <span class=\"sansblacknoline\">Show </span></td>");
	out.println("          <td nowrap>");
	out.print("            <select name=\"chunksize\" class=\"size2\">");
    }
  
    /**
     * sel is printed as raw attribute text, so passing selected marks the option: size 20 with
     * selected gives an option of value 20, marked selected, that shows 20.
     */
    public void writeChunkSize( PrintWriter out,
				String size,
				String sel ) {
	out.print("<option value=\"");
	out.print(size);
	out.print("\" ");
	out.print(sel);
	out.print(">");
	out.print(size);
	out.print("</option>");
    }

    /**
     * Closes the chunksize select, then writes a sort select whose option value 2 is labelled
     * newest first and value 1 oldest first. Each option is followed by the raw sort_forward or
     * sort_reverse text, so one of them can be marked selected. The GO cell submits
     * document.footerform, so it works only inside the form writeBeginChunkNav opened. The last
     * line opens the right cell for the show-all link.
     */
    public void writeAfterFooterChunkSizes( PrintWriter out,
					    String sort_forward,
					    String sort_reverse ) {
	out.println();
	out.println("            </select>");
	out.println("          </td>");
	out.println("          <td class=\"size2\"><span class=\"sansblacknoline\">per&nbsp;page&nbsp;sorted&nbsp;by&nbsp;</span></td>");
	out.println("          <td nowrap>");
	out.println("            <select name=\"sort\" class=\"size2\">");
	out.print("              <option value=\"2\" ");
	out.print(sort_forward);
	out.println(">newest first</option>");
	out.print("              <option value=\"1\" ");
	out.print(sort_reverse);
	out.println(">oldest first</option>");
	out.println("            </select>");
	out.println("          </td>");
	out.println("          <td> ");
	out.println("              <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("                <tr> ");
	out.println("                  <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><b class=\"size3\"><a href=\"javascript:document.footerform.submit()\" class=\"sansblacknoline\">&nbsp;GO&nbsp;</a></b></td>");
	out.println("                </tr>");
	out.println("              </table>");
	out.println("          </td>");
	out.println("        </tr>");
	out.println("      </table>");
	out.println("    </td>");
	out.print("    <td class=\"size3\" align=\"right\">");
    }

    /**
     * Writes the show-all link inside the right cell, which writeAfterChunkShowAll then closes.
     */
    public void writeChunkShowAll( PrintWriter out, 
				   String alllink ) {
	out.print("<span class=\"sansblacknoline\"><a href=\"");
	out.print(alllink);
	out.print("\">Show&nbsp;all&nbsp;matching&nbsp;articles&nbsp;</a></span>");
    }

    public void writeAfterChunkShowAll( PrintWriter out ) {
	out.println();
	out.print("    </td>");
    }

    /**
     * Closes the row and table still open from writeAfterNextPrevLinks before ending footerform.
     */
    public void writeEndChunkNav( PrintWriter out ) {
	out.println();
	out.println("  </tr>");
	out.println("</table>");
	out.print("</form>"); //end of footer links, but body is still open
    }

    /**
     * Opens a table with no row; writeModernFooter adds rows to it and writeAfterModernFooter
     * closes it.
     */
    public void writeAfterChunkNav( PrintWriter out ) {
	out.println();
	out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
    }

    /**
     * viewtitle and daterange are printed back to back, so any separator must be part of one of
     * them: "Topic: " plus "this week" gives Topic: this week. The privacy link is written inside
     * an HTML comment, so browsers do not show it. The print-version link targets _blank and so
     * opens a new window.
     */
    public void writeModernFooter( PrintWriter out,
				   String prevurl,
				   String viewtitle,
				   String daterange,
				   String nexturl,
				   String printversion,
				   String privacy,
				   String feedback,
				   String contact,
				   String helplink,
				   String copyright ) {
	out.println();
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
	out.print("    <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"");
	out.print(printversion);
	out.print("\" target=\"_blank\" class=\"sansgreynoline\">print version</a> &nbsp;&#149;&nbsp; <!--<a href=\"");
	out.print(privacy);
	out.print("\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; --><a href=\"");
	out.print(feedback);
	out.print("\" class=\"sansgreynoline\">feedback</a> &nbsp; &#149;&nbsp; <a href=\"");
	out.print(contact);
	out.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
	out.print(helplink);
	out.print("\" class=\"sansgreynoline\">help</a><br><span class=\"sansgreynoline\">");
	out.print(copyright);
	out.println("</span></td>");
	out.print("  </tr>");
    }

    /**
     * The JavaScript argument that writeCollectOption places inside collectPage. Only the two
     * constructors that take it set it; otherwise it is null and is printed as null.
     */
    private String collector_features_ = null;

    // writes at end of Modern
    public void writeAfterModernFooter(PrintWriter out) {
        // Adds the last footer row, holding a small image link, and closes the table that
        // writeAfterChunkNav opened.
        out.println();
    out.println("  <tr> ");
    out.println("    <td class=\"size2\" align=\"center\">");
    out.println("      <a href=\"http://www.vendor.example\"><img src=\"/images/modern/powered_small2.gif\" width=\"98\" height=\"11\" align=\"absmiddle\" border=\"0\" alt=\"powered by Traction\" vspace=\"2\"></a></td>");
    out.println("  </tr>");

    out.print("</table>");
    }

    /**
     * Closes the div opened by writeBeginContentDiv; every table and form written inside it must
     * already be closed.
     */
    public void writeCloseContentDiv(PrintWriter out) {
        out.println();
    out.print("</div>");
    }

    /**
     * Writes a fixed header: a logo and breadcrumb row, a dark navigation bar, a light bar with
     * two self-contained forms (project, view, period and detail selects, plus a search box), and
     * a title bar. It takes no values and ends with a library-item end comment.
     */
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
    out.println();
    out.println("type=\"block\"></td></tr>");
    out.println("</table><table border=\"0\" cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">");
    out.println("  <tr class=\"lightcolor\"> ");
    out.println("    <td> ");
    out.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    out.println("        <form>");
    out.println("          <tr> ");
    out.println("            <td>&nbsp;</td><td class=\"sansblacknoline\"><span class=\"size2\">Go&nbsp;To&nbsp;</span></td><td nowrap> <font size=\"-1\"> ");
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
    out.print("</table><!-- #EndLibraryItem --> ");
    }

    /**
     * The sidebar div is written twice. A script uses document.write to set its left edge from the
     * window width: clientWidth where document.all exists, innerWidth otherwise, minus 155. So a
     * 1195px window gives left 1040px, and the NOSCRIPT copy uses that fixed 1040px. A 140px
     * header table and a full-width table with a grey 1px line cell follow, and the second cell is
     * left open.
     */
    public void writeBeginSidebar(PrintWriter out, String sidebartop100) {
        out.println();
    out.println("<SCRIPT language=JavaScript1.2 type=\"text/javascript\">");
    out.print("document.write('<div id=\"sidebar\" style=\"position:absolute; top:");
    out.print(sidebartop100);
    out.println("px; z-index:1; visibility: visible; border: 1px none #000000; width: 140px; left: '+ (((document.all) ? document.body.clientWidth : innerWidth) - 155) + 'px\" class=\"layertest\">');");
    out.println("</SCRIPT>");
    out.println("<NOSCRIPT>");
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
    out.print("      <td> <!-- #BeginLibraryItem \"/images/modern/Library/pageoptions_se.lbi\" -->");

    }

    /**
     * Writes the Page Options heading and opens a 130px option table, which writeEndPageOptions
     * closes.
     */
    public void writePageOptionsDivider(PrintWriter out) {
        out.println("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Page Options</span></span> ");
    out.println("        ");
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
    }

    /**
     * Each option writer emits one complete row: an empty first cell and an icon link. This one
     * targets _top.
     */
    public void writeCustomizeViewOption(PrintWriter out, String ViewOptionsLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" href=\"");
    out.print(ViewOptionsLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_customize.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Customize View</a></td>");
    out.print("  </tr>");
    }

    /**
     * Targets _blank, so the print version opens in a new window.
     */
    public void writePrintVersionOption(PrintWriter out, String PrintVersionLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td align=\"right\">&nbsp;</td>");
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

    public void writeSpacerOption(PrintWriter out) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.print("  </tr>");
    }

    /**
     * The onClick handler returns the result of nav(this.href), so the browser follows the link
     * only when nav does not return false.
     */
    public void writeSendPageOption(PrintWriter out, String SendPageLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a target=\"_top\" onClick=\"return nav(this.href)\" href=\"");
    out.print(SendPageLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_sendpage.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Send Page</a></td>");
    out.print("  </tr>");
    }

    /**
     * collector_features_ comes from the constructor and is placed inside single quotes in the
     * collectPage call, while collect_title_ becomes the visible link text.
     */
    public void writeCollectOption(PrintWriter out, String collect_title_) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:collectPage('");
    out.print(collector_features_);
    out.print("')\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">");
    out.print(collect_title_);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * A fixed Collect All option that calls collectNewspage with no arguments.
     */
    public void writeCollectNewspageOption(PrintWriter out) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.println("    <td class=\"size3\">");
    out.println("<a href=\"javascript:collectNewspage()\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Collect&nbsp;All</a></td>");
    out.print("  </tr>");
    }

    public void writeEndPageOptions(PrintWriter out) {
        out.println();
    out.print("</table>");
    }

    /**
     * Opens the Tools table, which writeCloseSection closes after a spacer row.
     */
    public void writeToolsSectionDivider(PrintWriter out) {
        out.println();
    out.println("<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tools</span></span> ");
    out.print("<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">");
     }

    public void writeEditArticleOption(PrintWriter out, String EditArticleLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"");
    out.print(EditArticleLink);
    out.println("\" class=\"content\"><img src=\"/images/modern/icons/ic_edit.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Edit Article</a></td>");
    out.print("  </tr>");
    }

    /**
     * The link first calls setItem with the item name, then processAction with entry, Comment, two
     * empty strings, the action URL, _top and the window features. All values sit in single-quoted
     * JavaScript strings, so none may contain a bare single quote.
     */
    public void writeAddCommentOption(PrintWriter out, String itemname, String actionUrl, String actionWindowFeatures) {
        out.println();
    out.println("  <tr>");
    out.println("    <td>&nbsp;</td>");
    out.print("    <td class=\"size3\"><a href=\"javascript:setItem('");
    out.print(itemname);
    out.print("'); processAction('entry','Comment','','','");
    out.print(actionUrl);
    out.print("','_top','");
    out.print(actionWindowFeatures);
    out.println("')\" class=\"content\"><img src=\"/images/modern/icons/ic_discuss.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add Comment</a></td>");
    out.print("  </tr>");
    }

    /**
     * The same call chain as writeAddCommentOption, but the action name and target are supplied by
     * the caller, and so is the icon, whose width and height are whole attribute strings.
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
     * View-scoped tools skip setItem and pass view instead of entry as processAction's first
     * argument; otherwise they match the entry tool writers.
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
    out.print(iconwidth);
    out.print(" ");
    out.print(iconheight);
    out.print(" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">");
    out.print(actionTitle);
    out.println("</a></td>");
    out.print("  </tr>");
    }

    /**
     * The no-icon variants write only the title as link text. Together, the four generic writers
     * cover entry or view scope, each with or without an icon.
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

    /**
     * As with Send Page, nav(this.href) decides whether the link is followed.
     */
    public void writeReclassifyOption(PrintWriter out, String ReclassifyLink) {
        out.println();
    out.println("  <tr> ");
    out.println("    <td>&nbsp;</td>");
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

    /**
     * Sets both strings used in the generated markup; the context stays null.
     */
    public modernSE( String collector_features, String formaction )
    {
        collector_features_ = collector_features;
        formaction_ = formaction;
    }
    /**
     * Leaves the form action and collector features null, so the form writers print null as the
     * action.
     */
    public modernSE( )
    {}
    /**
     * Sets all three fields.
     */
    public modernSE( Context context, String collector_features, String formaction )
    {
        context_ = context;
        collector_features_ = collector_features;
        formaction_ = formaction;
    }
    /**
     * Sets only the context; the form action and collector features stay null.
     */
    public modernSE( Context context )
    {
        context_ = context;
    }

    /**
     * Computed on every construction by a static server lookup, before the constructor body runs.
     * If the lookup throws, no instance is built.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

    /**
     * Set to null by the field initializer before the constructor body runs; a constructor that
     * takes a context then overwrites it.
     */
    private Context context_ = null;

    /**
     * println of an empty string ends the previous line just as println() does.
     */
    public void writeSummarizePageOption( PrintWriter out, String summarizelink )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a target=\"_top\" href=\"" );
        out.print( summarizelink );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_summarize.gif\" width=\"18\" height=\"16\" border=\"0\" align=\"top\" vspace=\"2\" hspace=\"2\">Summarize</a></td>" );
        out.print( "  </tr>" );
    }

    /**
     * Unlike the related-article option, this link has no target, so it opens in the current
     * frame.
     */
    public void writeNewEntryOption( PrintWriter out, String newentrylink )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a href=\"" );
        out.print( newentrylink );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add New Article</a></td>" );
        out.print( "  </tr>" );
    }

    /**
     * Adds an 8px spacer row and closes the Tools table.
     */
    public void writeCloseSection( PrintWriter out )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "    </tr>" );
        out.print( "</table>" );
    }

    /**
     * Opens the Windows table, which writeAfterWindowsSection closes.
     */
    public void writeWindowsSectionDivider( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Windows</span></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    /**
     * Each window link is a complete row. This one targets _top; the others in this section have
     * no target.
     */
    public void writeCrossReferencesWindow( PrintWriter out, String crossreferenceswindowurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a target=\"_top\" href=\"" );
        out.print( crossreferenceswindowurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Cross References</a></td>" );
        out.print( "    </tr>" );
    }

    // the row accepts dropped entries through droppedSomethingOnCollectorTR()
    public void writeCollectorWindow( PrintWriter out, String collectorwindowurl, String collector_name )
    {
        // Returning false from ondragenter and ondragover cancels the browser's default handling,
        // which is what lets the row accept a drop.
        out.println( "" );
        out.println( "    <tr ondragenter=\"return false;\" ondragover=\"return false;\" ondrop=\"droppedSomethingOnCollectorTR()\"> " );
        out.println( "      <td align=\"right\">&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( collectorwindowurl );
        out.print( "\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" vspace=\"2\" border=\"0\" hspace=\"2\" align=\"top\">" );
        out.print( collector_name );
        out.println( "</a></td>" );
        out.print( "    </tr>" );
    }
    public void writeShortcutsWindow( PrintWriter out, String shortcutswindowurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( shortcutswindowurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_shortcut.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Shortcuts</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeContactManagerWindow( PrintWriter out, String cntmanagerurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a href=\"" );
        out.print( cntmanagerurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_addressbook.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Contact Manager</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeProjectDirectoryWindow( PrintWriter out, String projdirurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a href=\"" );
        out.print( projdirurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_directory.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Project Directory</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeNavigatorWindow( PrintWriter out, String navigatorurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( navigatorurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_navigator.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Navigator</a></td>" );
        out.print( "    </tr>" );
    }

    /**
     * The same spacer row and table close as writeCloseSection.
     */
    public void writeAfterWindowsSection( PrintWriter out )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "    </tr>" );
        out.print( "</table>" );
    }

    /*
     *  write the beginning of the slice section
     */
    public void writeBeginSliceCounts( PrintWriter out )
    {
        // The heading is fixed text, and the table stays open for writeSliceCount rows.
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Slices</span></span> " );
        out.println( "        " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    /**
     * Each row is a bullet, a link to slicelink titled slicetitle, and a grey count in
     * parentheses, so a count of 5 prints (5).
     */
    public void writeSliceCount( PrintWriter out, String slicelink, String slicetitle, String entrycount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td class=\"size2\" align=\"right\">&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;</span>&nbsp;<a href=\"" );
        out.print( slicelink );
        out.print( "\" class=\"content\">" );
        out.print( slicetitle );
        out.print( "</a><span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( entrycount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterSliceCounts( PrintWriter out )
    {
        out.println( "" );
        out.print( "        </table>" );
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public void writeBeginOnThisPage( PrintWriter out )
    {
        // The same layout as the slice section, under an On this Page heading.
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;On this Page</span></span> " );
        out.println( "        " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeTopicCount( PrintWriter out, String topiclink, String topictitle, String entrycount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td class=\"size2\" align=\"right\">&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;</span>&nbsp;<a href=\"" );
        out.print( topiclink );
        out.print( "\" class=\"content\">" );
        out.print( topictitle );
        out.print( "</a><span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( entrycount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    /**
     * Closes the table and writes the library-item end comment that matches the begin comment at
     * the end of writeBeginSidebar.
     */
    public void writeAfterTopicCounts( PrintWriter out )
    {
        out.println( "" );
        out.println( "        </table>" );
        out.print( "<!-- #EndLibraryItem -->" );
	}

    ///////////////////////////////////////////////////////////////////////////////////////
    /*
     *   Opens the Cross References sidebar section, its title linking to the given url
     */
    public void writeSidebarReferences( PrintWriter out, String xrefwindowurl )
    {
        // Writes a library-item begin comment, a heading that links to xrefwindowurl in _top, and
        // an open table for count rows.
        out.print( "<!-- #BeginLibraryItem \"../Library/sidebar_relatedlinks.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a target=\"_top\" href=\"" );
        out.print( xrefwindowurl );
        out.println( "\" class=\"sectiontitle\">&nbsp;Cross References</a></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    /**
     * One row per reference type: a bullet, the type link and a grey count, so Notes and 3 give
     * Notes (3).
     */
    public void writeReferenceCountRow( PrintWriter out, String reftypeurl, String reftypename, String refcount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"" );
        out.print( reftypeurl );
        out.print( "\" class=\"content\">" );
        out.print( reftypename );
        out.print( "</a> <span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( refcount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterReferenceCountRows( PrintWriter out )
    {
        out.println( "" );
        out.print( "</table>" );
    }


    /**
     * The heading links to the type and shows its count in parentheses. The table stays open for
     * title rows and the more-references row.
     */
    public void writeBeginReferenceTitleSection( PrintWriter out, String reftypeurl, String reftypename, String refcount )
    {
        out.println( "" );
        out.print( "<span class=\"dash\">--</span><span class=\"size2\"><a href=\"" );
        out.print( reftypeurl );
        out.print( "\" class=\"sectiontitle\">&nbsp;" );
        out.print( reftypename );
        out.print( "</a></span> <span class=\"size2\"><span class=\"contentgrey\">(" );
        out.print( refcount );
        out.println( ")</span></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    /**
     * The grey second line joins code, date and author as code - date by author, so X, Y and Z
     * give X - Y by Z.
     */
    public void writeReferenceTitleRow( PrintWriter out, String reflink, String refitstitle, String refitscode, String refitsdate, String refitsauthor )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"" );
        out.print( reflink );
        out.print( "\" class=\"content\">" );
        out.print( refitstitle );
        out.println( "</a><br>" );
        out.print( "      <span class=\"size2\"><span class=\"contentgrey\">" );
        out.print( refitscode );
        out.print( " - " );
        out.print( refitsdate );
        out.print( " by " );
        out.print( refitsauthor );
        out.println( "</span></span></td>" );
        out.print( "  </tr>" );
    }

    /**
     * The type name sits between triple colons, so References gives :::More References:::.
     */
    public void writeMoreReferencesRow( PrintWriter out, String morerefslink, String reftypename )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a href=\"" );
        out.print( morerefslink );
        out.print( "\" class=\"contentitalic\">:::More " );
        out.print( reftypename );
        out.println( ":::</a></td>" );
        out.print( "  </tr>" );
    }

    /**
     * Adds the spacer row and closes the table opened by writeBeginReferenceTitleSection.
     */
    public void writeAfterMoreReferencesRow( PrintWriter out )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    public void writeSidebarNotYetImplemented( PrintWriter out )
    {
        // Takes no values and writes two fixed sections, See Also and My Shortcuts, each wrapped
        // in library-item comments.
        out.println( "<!-- #BeginLibraryItem \"../Library/sidebar_seealso.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"sectiontitle\">&nbsp;See Also</a></span> " );
        out.println( "        " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Tufte course notes</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> BIZDEV235 - 5 Jun " );
        out.println( "              2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Wireless apps give CRM users new options</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> MARKETING2345 - 5 " );
        out.println( "              Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Another Title</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> DESIGN3452 - 5 Jun " );
        out.println( "              2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" " );
        out.println();
        out.println( "type=\"block\"></td>" );
        out.println( "          </tr>" );
        out.println( "        </table><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"../Library/sidebar_myshortcuts.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"sectiontitle\">&nbsp;My Shortcuts</a></span> " );
        out.println( "        " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Design Newspage</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> Week view</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Wireless apps give CRM users new options</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> MARKETING346 - 5 Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Another Title</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> DESIGN2362 - 5 Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><a href=\"../Library/foo\" class=\"contentitalic\">:::More Shortcuts:::</a></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" " );
        out.println();
        out.println( "type=\"block\"></td>" );
        out.println( "          </tr>" );
        out.print( "        </table><!-- #EndLibraryItem -->" );
    }

    /*
     *   Tip about the Collector (for the sidebar)
     */
    public void writeCollectorTip( PrintWriter out )
    {
        // A complete section with fixed text; it takes no values and closes its own table.
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "    <td align=\"right\">&nbsp;</td>                                     " );
        out.println( "    <td class=\"size3\"> <span class=\"content\">Drag entries into the Collector to get all of the Articles you select in one View.</span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr> " );
        out.println( "    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    } // end of writeCollectorTip

    public void writeIE5tip( PrintWriter out )
    {
        // A complete fixed tip section wrapped in library-item comments.
        out.println( "<!-- #BeginLibraryItem \"../Library/sidebar_tip.lbi\" -->" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.println( "   <td class=\"size3\"><span class=\"content\">If using Internet Explorer 5.0, right mouse click over an article's " );
        out.println( "              paragraph or title for more options.</span></td>" );
        out.println();
        out.println( "  </tr>" );
        out.println( "  <tr>" );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.println( "</table>" );
        out.print( "<!-- #EndLibraryItem -->" );  /* NO TRAILING NEWLINE */
    }

    /////////////////////////////////////////////////////////////////////////////
    /*
     *   Opens the Newsfeeds sidebar section; the links are written between this and writeEndNewsfeedLinks
     */

    public void writeBeginNewsfeedLinks( PrintWriter out )
    {
        // The section's single cell and content span are left open, so any number of links written
        // next share that one cell.
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Newsfeeds</span></span>" );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.print( "   <td class=\"size3\"><span class=\"content\">" );
    }

    /**
     * Closes the span, cell and row, adds the spacer row and closes the table.
     */
    public void writeEndNewsfeedLinks( PrintWriter out )
    {
        out.println( "" );
        out.println( "   </span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr>" );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    /**
     * Opens a full-width cell inside a 130px table; the portlet markup goes between this and
     * writeEndProjectShareFilesPortlet.
     */
    public void writeBeginProjectShareFilesPortlet( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Shared Files</span></span>" );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.print("  <tr><td width=\"100%\">");
    }

    public void writeEndProjectShareFilesPortlet( PrintWriter out )
    {
        out.println( "" );
        out.println( "  </td></tr>" );
        out.print( "</table>" );
    }

    /**
     * Closes the open cell, row and table from writeBeginSidebar, then the sidebar div.
     */
    public void writeEndSidebar( PrintWriter out )
    {
        out.println( "" );
        out.println( "      </td>" );
        out.println( "    </tr>" );
        out.println( "  </table>" );
        out.print( "</div>"  );
    }

    /**
     * The emitted script calls getfocus and jun_DivAlign as written, so those functions must be
     * defined by earlier script in the page. It runs as the browser parses it, so it must follow
     * both the sidebar div and the content div.
     */
    public void writeCallResize( PrintWriter out )
    {
        out.println( "" );
        out.println( "<script language=\"JavaScript\">" );
        out.println( "<!--" );
        out.println( "// these were in onLoad, but the context menu code from WebTechniques" );
        out.println( "// sets onLoad, so let's try calling this here. [jqp]" );
        out.println( "getfocus();" );
        out.println( "jun_DivAlign('sidebar','content','r','','15','0')" );
        out.println( "//-->" );
        out.print( "</script>" );
    }

    /**
     * The form is named formname plus fm and targets a window named formname, so x yields form xfm
     * posting into x. formvariables is printed raw, followed by the same four hidden fields as fm.
     */
    public void writeRightClickTargetedForm( PrintWriter out, String formname, String formactionurl, String formvariables )
    {
        out.println( "" );
        out.print( "<form name=\"" );
        out.print( formname );
        out.print( "fm\" target=\"" );
        out.print( formname );
        out.print( "\" method=\"post\" action=\"" );
        out.print( formactionurl );
        out.print( "\">" );
        out.print( formvariables );
        out.println( "" );
        out.println( "<input type=\"hidden\" name=\"action\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"curentry\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"curitem\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"form\" value=\"modernbody\">" );
        out.print( "</form>" );
    }

    public void writeEndPage( PrintWriter out )
    {
        out.println( "" );
        out.println( "</body>" );
        out.println( "</html>" );
        out.print( "" );
    }

    /*
     *  Sidebar tip showing the given text
     */
    public void writeSidebarMenutip( PrintWriter out, String tiptext )
    {
        // The same layout as writeCollectorTip, except that the tip text is passed in and printed
        // raw.
        out.println( "" );
        out.println( "<span class=\"dash\">--</span>" );
        out.println( "<span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.print( "   <td class=\"size3\"><span class=\"content\">" );
        out.print( tiptext );
        out.println( "</span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr> " );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    /**
     * Writes the same four closing tags as writeEndSidebar, followed by a trailing run of spaces
     * after the div.
     */
    public void writeEndSidebarAgain( PrintWriter out )
    {
        out.println( "" );
        out.println( "</td>" );
        out.println( "    </tr>" );
        out.println( "  </table>" );
        out.print( "</div>         " );
    }
}
