package com.bralatix.template.modern.html;

import java.io.PrintWriter;

/**
 * Writes one static sample page to the given writer. There is no state and no branching, so every
 * call writes the same text.
 */
public class modernSE {

    // Writes the page mock-up: template markers ("#$name$") are passed to the
    // helper writers, and the literal HTML between them is sample content.
    public void display(PrintWriter out)
    {
        // Every helper call and every literal write goes to the same writer, in source order.
        // Moving a call moves its output to a different place in the HTML.
        writeBeginContentDiv(out, "#$top105$");

	writeBeginBodyForm(out, "#$curproj$");
	
	writeStickySearch(out, "#$longfind$", "#$searchstatus$", "#$searchhelp$", "#$quitsearch$");

	writeViewErrorMessage(out, "#$errormsg$");	
	// The content table opened here stays open through all the entry, comment and nested-entry
	// output. It is only closed by writeEndContentTable, after the sample paragraph rows.
	writeBeginContentTable(out);

	writeTitleItemBegin(out);
	writeItemNumber(out, "#$itemnum$");
	// print("") writes nothing and adds no line break. These calls only keep the neighbouring
	// helper calls visibly separate, and removing them changes no output.
	out.print("");
	writeItemCatIcon(out, "#$caturl$", "#$caticon$", "#$width$", "#$height$", "#$catname$");
	out.print("");
	writeIconSpacer(out, "#$width$");
	out.print("");
	// The same marker string ("#$width$", "#$tractionid$", "#$link$" and others) is passed to
	// several helpers. Each call gets its own copy of the literal, so one placeholder name can
	// appear in several output fragments.
	writeTitleItemAfterIconsLeftNoTdOver(out, "#$tdstyle$", "#$oncontextmenu$");

	writeItemTopicsBegin(out, "#$tractionid$");
	writeItemTopic(out, "#$topicurl$", "#$topicname$");
	writeItemTopicWithIcon(out, "#$topicurl$", "#$topicname$", "#$caticon$",
						    "#$width$", "#$height$", "#$fulltopicname$");
// This println("") ends whatever line the previous helper left open. The sample topic row that
// follows then starts on a fresh line.
out.println("");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
// Sample rows end with print rather than println, so the next helper's output continues on the
// same line. Turning this into println only adds a line break.
out.print("          </tr>");
	writeItemTopicsEnd(out);

	writeEntryDetails(out, "#$tractionid$", "#$oncontextmenu$", "#$singleentryurl$", "#$itemtitle$", 
	"#$permalink$", "#$recenterurl$", "#$entrydate$", "#$entrytime$", "#$authorurl$", "#$author$");

	writeEditedByWithCount(out, "#$updaterurl$", "#$updater$", "#$historyurl$", "#$numedits$");
	writeEditedBy(out, "#$updaterurl$", "#$updater$", "#$historyurl$");
 
	writeNewLine(out);
	
	writeCrossReferences(out, "#$crossreferences$", "#$numxrefs$");
	writeCrossReference(out, "#$crossreferences$");
	writeHasCrossReferences(out, "#$crossreferences$");
	
	writeAttachments(out, "#$numattachments$");
	writeAttachment(out);
		
		
	writeNumComments(out, "#$link$", "#$num$");
	writeOneComment(out, "#$link$");
	writeCloseEntryDetails(out);
	writeAfterEntryDetails(out);


        writeQuoteEntry(out, "#$content$", "#$link$", "#$id$", "#$title$");
        writeQuoteEntireEntry(out, "#$link$", "#$id$", "#$title$", "#$content$");


       // From here to writeItemAfterTopics the item header is written partly by helpers and partly
       // as literal HTML. The literal lines still carry "#$...$" markers for the same fields the
       // helpers receive above.
       writeItemBegin(out);
out.println("");
out.println("<span class=\"sansgreynoline\">(#$itemnum$)</span>");
// The "#$width$ #$height$" markers sit unquoted inside the img tag, not inside an attribute value.
// Whatever replaces them has to be complete attribute text, including any quotes.
out.print("<a href=\"#$caturl$\" class=\"topics\"><img src=\"#$caticon$\" align=\"absmiddle\" #$width$ #$height$ alt=\"#$catname$\" border=\"0\"></a>");
writeItemAnchor(out, "#$anchor$");
writeItemAfterIconsLeftNoTdOver(out, "#$tdstyle$");
out.println("");
// This literal topic table opens and closes within these lines, so it needs no matching helper
// call.
out.println("        <table border=\"0\" align=\"right\" class=\"bordertopbot\">");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"#$topicurl$\" class=\"contentitalic\">#$topicname$</a></td>");
out.println("          </tr>");
out.println("          <tr> ");
out.println("            <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic name</a></td>");
out.println("          </tr>");
// The table is closed with print so that writeItemAfterTopics continues on the same line.
out.print("        </table>");
writeItemAfterTopics(out, "#$oncontextmenu$", "#$itemcontent$");


// Single and multiple variants of the comment wrappers are written back to back, so both shapes
// appear in the sample page.
writeBeforeEntryCommentsSingle(out);
writeBeforeEntryCommentsMultiple(out, "#$oncontextmenu$");

       // Both the comment-count and entry-comment-count variants are written one after another,
       // each with the "#$link$" and "#$num$" markers.
       writeCommentNumOnly(out, "#$link$", "#$num$");
       writeOneCommentNumOnly(out, "#$link$");

writeEntryCommentNumOnly(out, "#$link$", "#$num$");
writeOneEntryCommentNumOnly(out, "#$link$");


// Comment box, section and row are opened in that order here. They are closed in reverse order at
// writeEndCommentRow, writeEndCommentSection and writeEndCommentBox, and the nesting must stay
// mirrored.
writeBeginCommentBox(out);
writeBeginCommentSection(out);

writeBeginCommentRow(out);
// The content cell is written before the label cell, so the label column comes after the comment
// text within the row.
writeCommentContentCell(out, "#$content$", "#$link$", "#$author$", "#$date$", "#$time$");

writeCommentsOnComment(out, "#$link$", "#$commentsOnComment$");
writeAfterCommentsOnComment(out);

// "#$rowspan$" is passed as a marker string, not a number. Any row-count logic is left to whatever
// consumes the output.
writeCommentLabelCell(out, "#$rowspan$", "#$labelname$");
writeEndCommentRow(out);
writeEndCommentSection(out);
writeEndCommentBox(out);

writeAfterEntryComments(out);
writeAfterEntryCommentsSingle(out);
writeAfterEntryCommentsMultiple(out);

	writeItemMarker(out, "#$marker$");
	writeItemEllipsis(out, "#$ellipsisurl$");
	writeAfterEllipsis(out);

	out.print("");
 
	// The inline-references block opened here wraps the nested entries. It is closed by
	// writeInlineReferencesEnd, which must come after writeNestedEntriesEnd.
	writeInlineReferencesBegin(out);
        writeExpandCollapseIcon(out, "#$expandCollapseUrl$", "#$expandCollapseIcon$");
        writeInlineReferencesCount(out, "#$numentries$", "#$referencename$", "#$addNewUrl$");

        // The nested-entries block opened here contains both the helper-written nested items and
        // the literal sample rows below. writeNestedEntriesEnd closes it.
        writeNestedEntriesBegin(out);
writeNestedTitleItem(out, "#$expandCollapseIcon$");

writeNestedItem(out);
out.println("");
// Sample nested response rows. Titles, dates, author names and "foo" links are fixed text with no
// markers.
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
// This row is closed with print and a separate println(""), then the next row is opened with
// print. As a result, writeExpandCollapseNone writes its output directly after the opening row
// tag, on the same line.
out.print("          </tr>");
out.println("");
out.print("          <tr> ");
        // The literal that follows opens a table and, later, closes a td and tr. Those closing
        // tags depend on writeExpandCollapseNone having opened the cell.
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
        // Closing order is nested entries first, then inline references. This is the reverse of
        // the opening order at writeInlineReferencesBegin and writeNestedEntriesBegin.
        writeNestedEntriesEnd(out);
	writeInlineReferencesEnd(out);
// From here to the closing row before writeEntrySpacer, the rows are fixed sample paragraphs
// numbered (02) to (12), written inside the still-open content table. Each paragraph row uses the
// same hover and context-menu attributes.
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
// Collapsed callout row: a plus icon and a one-line count, with no nested table. The expanded
// callouts further down use a minus icon, the "crossrefcallout" class and an inner table of items.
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
// Expanded callout: the count line is followed by a br and a full-width inner table. Its cell ends
// only at the "</td>" written after that table.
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
// This last sample paragraph closes one span fewer than the paragraphs before it. The row ends
// with print, so writeEntrySpacer continues on the same line.
out.println("        zzril delenit augue duis dolore te feugait nulla facilisi.</span> </td>");
out.print("    </tr>");

	// The entry spacer is written before the content table is closed, so it becomes part of that
	// table.
	writeEntrySpacer(out);
	writeEndContentTable(out);

	// The attachment section is written after the content table has closed, so it sits outside it.
	// Both the single and multiple openings are written for the sample.
	writeBeginAttachmentsSingle(out);
	writeBeginAttachmentsMultiple(out);
	writeAttachmentTotal(out, "#$numattachments$", "#$totalsize$");

		// The attachment rows, view and row are opened in that order and closed in reverse by
		// writeEndAttachmentRow, writeEndAttachmentsView and writeEndAttachments. The share-folder
		// pair sits between the row close and the view close.
		writeBeginAttachmentRows(out);
		writeBeginAttachmentView(out);
		writeBeginAttachmentRow(out);
		// Icon and no-icon variants, numbered and unnumbered variants are all written one after
		// another, so every variant appears once in the sample.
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
		writeBeginEntryShareFolder(out);
		writeEndEntryShareFolder(out);
		
		writeEndAttachmentsView(out);
	writeEndAttachments(out);



        // One effectivity row between the begin and end calls. More rows would go between the same
        // pair.
        writeBeginEffectivities(out);

        writeEffectivityRow(out, "#$projurl$", "#$proj$", "#$datespan$");

        writeEndEffectivities(out);

// This br is written after the effectivities have closed, so it separates that block from the
// emailed entries.
out.println("");
out.print("  <br>");

        writeEmailedEntries(out, "#$emailedlink$");

        // The helper-written emailed row is followed by one literal sample row. Both sit between
        // writeEmailedEntries and writeAfterEmailedRows.
        writeEmailedRow(out, "#$entryurl$", "#$entrytitle$", "#$tractionid$", "#$entrydate$", "#$entrytime$", "#$authorlink$", "#$author$");
out.println("");
out.println("          <tr> ");
out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another Title</a></span><br>");
out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02: Nov 8, 2002 &nbsp;1:23 pm<br></span></span> ");
out.println("            </td>");
out.print("          </tr>");
        writeAfterEmailedRows(out);

        writeNotYetImplemented(out);

	// The footer helpers start while the body form is still open. The form is only closed at
	// writeCloseBodyForm below.
	writeFooterBegin(out);
	writeTopIcon(out);
	writeAfterTopIcon(out);
        writeNumEntries(out, "#$numentries$");
	writeBrowseTopicArchiveNotYetImplmented(out);

	writeAfterBrowseTopicArchive(out);

        // "#$tractionids$" is given to the body-form close. The chunk navigation after it is
        // written outside that form.
        writeCloseBodyForm(out, "#$tractionids$");

        // Chunk navigation: previous link, divider, one page link, current page, next link, then
        // the chunk-size selector. writeEndChunkNav closes the block after the show-all link.
        writeBeginChunkNav(out, "#$footerhiddens$");
        writeBeginNextPrevLinks(out);
        writePrevChunk(out, "#$previouschunk$");
        writeNextPreviousDivider(out);

	out.print("");

        writePageChunk(out, "#$pagelink$", "#$pagenum$");
	
	out.print("");

	writeCurrentChunk(out, "#$pagenum$");

	out.print("");

        writeNextChunk(out, "#$nextchunk$");
        writeAfterNextChunk(out);
        writeAfterNextPrevLinks(out);
	// The three literal option elements after this call sit between writeChunkSize and
	// writeAfterFooterChunkSizes. They only form a valid select if those two helpers open and
	// close it.
	writeChunkSize(out,  "#$size$", "#$sel$");
out.println("");
out.println("              <option>10</option>");
out.println("              <option>20</option>");
// The last option is written with print, so the following helper continues on that line.
out.print("              <option>30</option>");
	writeAfterFooterChunkSizes(out,  "#$sort_forward$", "#$sort_reverse$");
	writeChunkShowAll(out, "#$alllink$");
	writeAfterChunkShowAll(out);
        writeEndChunkNav(out);
        writeAfterChunkNav(out);
	writeModernFooter(out,  "#$prevurl$", "#$viewtitle$", "#$daterange$", "#$nexturl$", 
		    "#$printversion$", "#$privacy$", "#$feedback$", "#$contact$", "#$helplink$", "#$copyright$");

	writeAfterModernFooter(out);
 
        // This closes the content div opened by the first call in the method. Everything after it
        // belongs to the sidebar and the page end.
        writeCloseContentDiv(out);
	
out.println("");
// This HTML comment pairs with the "#EndLibraryItem" comment written at the end of the reference
// sample. The two markers enclose the sidebar section between them and must be moved together.
out.println("<!-- #BeginLibraryItem \"/images/modern/Library/header2.lbi\" -->");
out.print("");

	writeAfterHeaderFormHiddens(out);

        // The sidebar opened here stays open through page options, tools, windows, slice counts,
        // references and portlets. It is closed by writeEndSidebar.
        writeBeginSidebar(out, "#$sidebartop100$");

        // Page options run from this divider to writeEndPageOptions.
        writePageOptionsDivider(out);
        writeCustomizeViewOption(out, "#$url$");
        writePrintVersionOption(out, "#$url$");
        writeAddShortcutOption(out, "#$url$");
        writeSpacerOption(out);
        writeSendPageOption(out, "#$url$");
      writeCollectOption(out, "#$collect$");
	writeCollectNewspageOption(out);
        writeEndPageOptions(out);

        // Tools run from this divider to writeCloseSection. The generic tool options are written
        // in all four variants: entry and view, each with and without an icon.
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

        // Window links all receive the same "#$link$" marker string, except the collector, which
        // also gets a title marker.
        writeWindowsSectionDivider(out);
        writeCrossReferencesWindow(out, "#$link$");
        writeCollectorWindow(out, "#$link$", "#$collectortitle$");
        writeShortcutsWindow(out, "#$link$");
        writeContactManagerWindow(out, "#$link$");
        writeProjectDirectoryWindow(out, "#$link$");
        writeNavigatorWindow(out, "#$link$");
	writeAfterWindowsSection(out);

out.print("");

	// One helper-written slice count is followed by literal sample rows and a spacer row, all
	// between writeBeginSliceCounts and writeAfterSliceCounts.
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

	// Same layout as the slice counts: one helper row, then the same literal sample rows, closed
	// by writeAfterTopicCounts.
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



        // One helper-written reference count row is followed by five literal sample type rows. The
        // rows end with a spacer and a print, so writeAfterReferenceCountRows continues on the
        // same line.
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


        // This reference section header is followed by a literal sample row, a helper-written
        // title row, and a second literal sample row.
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
        // "#$entryid$" is used here, whereas other helpers in this method receive "#$tractionid$"
        // for what they name an id. The two marker names are separate strings.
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

        // The more-references row and its closing call end this reference section before the
        // literal "Refer To This" sample.
        writeMoreReferencesRow(out, "#$morerefs$", "#$reftype$");
        writeAfterMoreReferencesRow(out);

// The "Refer To This" sample is written entirely as literal text, including its own table open and
// close, with no helper calls.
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
// This closing comment matches the "#BeginLibraryItem" comment written after the content div
// closed.
out.print("<!-- #EndLibraryItem -->");
        writeSidebarNotYetImplemented(out);
        writeCollectorTip(out);
        writeIE5tip(out);

	// The newsfeed begin and end helpers have nothing written between them except an empty print.
	writeBeginNewsfeedLinks(out);
out.print("");

	writeEndNewsfeedLinks(out);

	// The portlet body is fixed text between its begin and end helpers.
	writeBeginProjectShareFilesPortlet(out);
out.println("");
out.print("Project Share Portlet Goes Here");
	writeEndProjectShareFilesPortlet(out);

        // This closes the sidebar opened at writeBeginSidebar. The script, form and page-end
        // helpers that follow come after it.
        writeEndSidebar(out);

writeCallResize(out);

	// The right-click form receives its target, action and hidden fields as marker strings. It is
	// written after the sidebar closes.
	writeRightClickTargetedForm(out, "#$target$", "#$formaction$", "#$formhiddens$");

        // Two more helpers are called after writeEndPage, so their output follows whatever
        // writeEndPage writes.
        writeEndPage(out);

       writeSidebarMenutip(out, "#$tip$");
        writeEndSidebarAgain(out);
    }

}
