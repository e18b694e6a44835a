package com.bralatix.template.modern.html;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

public class modernSE {
	private String formaction_ = null;

	public void writeBeginContentDiv(final PrintWriter out, final String top) {
		out.println();
		out.print("<div id=\"content\" style=\"position:absolute; left:12px; top:");
		out.print(top);
		out.print("px; width:75%; height:169px; z-index:1\">");
	}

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

	public void writeTitleItemBegin(final PrintWriter out) {
		out.println();
		out.println("    <tr> ");
		out.print("      <td class=\"size1\" valign=\"top\" align=\"right\">");
	}

	public void writeItemNumber(final PrintWriter out, final String itemnum) {
		out.print("<span class=\"sansgreynoline\">(");
		out.print(itemnum);
		out.print(")</span>");
	}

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

	public void writeIconSpacer(final PrintWriter out, final String width) {
		out.print("<img src=\"/images/transparentpixel.gif\" width=\"");
		out.print(width);
		out.print("\" height=\"1\">");
	}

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

	public void writeItemTopicsBegin(final PrintWriter out,
			final String tractionid) {
		out.println();
		out
				.print("        <table border=\"0\" align=\"right\" class=\"bordertopbot\" id=\"");
		out.print(tractionid);
		out.print("topics\">");
	}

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

	public void writeAttachments(final PrintWriter out,
			final String numattachments) {
		out
				.print("<img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\" align=\"top\">");
		out.print(numattachments);
		out.print(" ");
		out.print(i18n.core("Attachments"));
		out.print("");
	}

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

	public void writeCloseEntryDetails(final PrintWriter out) {
		out.println();
		out.print("</span></span>");
	}

	public void writeAfterEntryDetails(final PrintWriter out) {
		out.println("</td>");
		out.print("    </tr>");
	}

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

	public void writeItemAfterIconsLeftNoTdOver(final PrintWriter out,
			final String tdstyle) {
		out.println();
		out.println("      </td>");
		out.print("      <td ");
		out.print(tdstyle);
		out.print(">");
	}

	public void writeItemAfterTopics(final PrintWriter out,
			final String oncontextmenu, final String itemcontent) {
		out.println();
		out.print("        <span class=\"size4\"><span ");
		out.print(oncontextmenu);
		out.print(" class=\"content\">");
		out.print(itemcontent);
		out.print("&nbsp;&nbsp;</span></span>");
	}

	public void writeBeforeEntryCommentsSingle(final PrintWriter out) {
		out.println();
		out
				.print("<br><span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;");
		out.print(i18n.core("Comments_on_This_Entry"));
		out.println("&nbsp;</span></span></span>");
		out
				.print("<table class=\"bordertopnews\" border=0 width=\"100%\"><tr><td width=\"15\">&nbsp;</td><td>");
	}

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

	public void writeBeginCommentBox(final PrintWriter out) {
		out.println("<blockquote class=\"commentbox\">");
		out
				.print("<table border=\"0\" width=\"95%\" bgcolor=\"#aaaaaa\" cellpadding=\"3\" cellspacing=\"1\">");
	}

	public void writeBeginCommentSection(final PrintWriter out) {
		out.print("");
	}

	public void writeBeginCommentRow(final PrintWriter out) {
		out.println();
		out.print("<tr>");
	}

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

	public void writeAfterEntryComments(final PrintWriter out) {
		out.println();
		out
				.print("</td></tr></table></td></tr></table>");
	}

	public void writeAfterEntryCommentsSingle(final PrintWriter out) {
		out.println();
		out.print("</td></tr></table>");
	}

	public void writeAfterEntryCommentsMultiple(final PrintWriter out) {
		out.println();
		out.println("</td></tr></table>");
		out
				.println("</td></tr></table>");
		out.println("<!--end markup added by devone -->");
		out.println();
		out.print("                          ");
	}

	public void writeItemMarker(final PrintWriter out, final String marker) {
		out
				.print("<span class=\"size1\"><span class=\"sansgreynoline\">0");
		out.print(marker);
		out.print("</span></span>");
	}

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
		out.print("\"><font color=\"#999999\">New $#referencename$</font></a>)</span></font>");
	}

	public void writeNestedEntriesBegin(final PrintWriter out) {
		out.println("<br>");
		out
				.print("        <table width=\"100%\" border=\"0\" cellspacing=\"2\" cellpadding=\"4\">");
	}
}
