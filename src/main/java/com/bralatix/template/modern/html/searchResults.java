package com.bralatix.template.modern.html;

import java.io.PrintWriter;

/**
 * The content part of the modern search results page: header form (chunk size, sort, scope),
 * the matching entries, chunk navigation and footer form. The sidebar and the page end are
 * written by modernSE. Field names are the ones the request parsing reads ("chunksize", "sort",
 * "hscope", "searchfor", "entryid").
 */
public class searchResults {

	private final String formaction_;

	public searchResults(String formaction) {
		this.formaction_ = formaction;
	}

	// ==== page head and header form ====

	public void writeOpen(PrintWriter o) {
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
	}

	public void writeAfterStylesheets(PrintWriter o, String rshiddens, String newsearchhiddens) {
o.println("</head>");
o.println("<body>");
o.print("<form name=\"modernheader\" method=\"get\" action=\"");
o.print(formaction_);
o.println("\">");
o.println(rshiddens);
o.println("<input type=\"text\" name=\"searchfor\" value=\"\">");
o.println("<input type=\"submit\" value=\"Search\">");
o.println("</form>");
o.print("<form name=\"newsearch\" method=\"get\" action=\"");
o.print(formaction_);
o.println("\">");
o.println(newsearchhiddens);
o.println("<input type=\"submit\" value=\"New Search\">");
o.println("</form>");
	}

	public void writeAfterContextMenu(PrintWriter o, String headerhiddens, String logolink, String logoalt, String logosrc, String logowidth, String logoheight) {
o.print("<a href=\"");
o.print(logolink);
o.print("\"><img border=\"0\" alt=\"");
o.print(logoalt);
o.print("\" title=\"");
o.print(logoalt);
o.print("\" src=\"");
o.print(logosrc);
o.print("\" ");
o.print(logowidth);
o.print(" ");
o.print(logoheight);
o.println("></a>");
o.print("<form name=\"searchheader\" method=\"get\" action=\"");
o.print(formaction_);
o.println("\">");
o.println(headerhiddens);
	}

	/** Followed by the chunk size options, then writeAfterHeaderChunkSizes. */
	public void writeAfterSectionLocator(PrintWriter o) {
o.println("<br>");
o.println("<select name=\"chunksize\">");
	}

	public void writeChunkSize(PrintWriter o, String size, String sel) {
o.print("<option value=\"");
o.print(size);
o.print("\"");
o.print(sel);
o.print(">");
o.print(size);
o.println("</option>");
	}

	/** Followed by the scope options, then writeAfterHeaderScopeOptions. */
	public void writeAfterHeaderChunkSizes(PrintWriter o, String sort_forward, String sort_reverse) {
		writeSortAndBeginScope(o, sort_forward, sort_reverse);
	}

	public void writeValOption(PrintWriter o, String value, String sel, String name) {
o.print("<option value=\"");
o.print(value);
o.print("\"");
o.print(sel);
o.print(">");
o.print(name);
o.println("</option>");
	}

	public void writeAfterHeaderScopeOptions(PrintWriter o, String searchurl) {
		writeEndScope(o, searchurl);
	}

	public void writeBeginEntrySection(PrintWriter o, String backurl, String daterange, String forwardurl) {
o.print("<div><a href=\"");
o.print(backurl);
o.print("\">&lt;</a> ");
o.print(daterange);
o.print(" <a href=\"");
o.print(forwardurl);
o.println("\">&gt;</a></div>");
	}

	/** The full expression is the title of the shown, possibly shortened, one. */
	public void writeSearchFor(PrintWriter o, String searchexp, String displaysearchexp) {
o.print("<div>Search for: <span title=\"");
o.print(searchexp);
o.print("\">");
o.print(displaysearchexp);
o.print("</span></div>");
	}

	public void writeAfterSearchFor(PrintWriter o) {
o.println();
	}

	public void writeBeginContentDiv(PrintWriter o, String top) {
o.print("<div id=\"content\" style=\"position:absolute; left:12px; top:");
o.print(top);
o.println("px; width:75%\">");
	}

	/** Followed by the form's hidden fields, which the caller writes. */
	public void writeBeginBodyForm(PrintWriter o, String curproj) {
o.print("<form name=\"fm\" method=\"post\" action=\"");
o.print(formaction_);
o.println("\" target=\"_top\">");
o.println("<input type=\"hidden\" name=\"action\" value=\"\">");
o.println("<input type=\"hidden\" name=\"curentry\" value=\"\">");
o.println("<input type=\"hidden\" name=\"curitem\" value=\"\">");
o.println("<input type=\"hidden\" name=\"form\" value=\"modernbody\">");
o.print("<input type=\"hidden\" name=\"proj\" value=\"");
o.print(curproj);
o.println("\">");
	}

	// ==== entries ====

	public void writeBeginEntry(PrintWriter o, String oncontextmenu, String titleurl, String title, String fqname, String date, String time, String authorurl, String authorname) {
o.print("<div oncontextmenu=\"");
o.print(oncontextmenu);
o.print("\"><a href=\"");
o.print(titleurl);
o.print("\">");
o.print(title);
o.print("</a> ");
o.print(fqname);
o.print(" ");
o.print(date);
o.print(" ");
o.print(time);
o.print(" <a href=\"");
o.print(authorurl);
o.print("\">");
o.print(authorname);
o.print("</a>");
	}

	public void writeEditedBy(PrintWriter o, String updaterurl, String updatername) {
o.print(" edited by <a href=\"");
o.print(updaterurl);
o.print("\">");
o.print(updatername);
o.print("</a>");
	}

	public void writeBeginEntryDetails(PrintWriter o) {
o.print(" - ");
	}

	public void writeAttachment(PrintWriter o) {
o.print("1 attachment");
	}

	public void writeAttachments(PrintWriter o, String numattachments) {
o.print(numattachments);
o.print(" attachments");
	}

	public void writeAfterDetails(PrintWriter o) {
o.println("</div>");
	}

	public void writeMatchingItem(PrintWriter o, String oncontextmenu, String content) {
o.print("<div oncontextmenu=\"");
o.print(oncontextmenu);
o.print("\">");
o.print(content);
o.println("</div>");
	}

	/** Followed by the labels, then the comment count and writeEndEntry. */
	public void writeAfterMatchingItems(PrintWriter o) {
o.print("<div>");
	}

	public void writeEntryLabel(PrintWriter o, String labelurl, String labelname) {
o.print("<a href=\"");
o.print(labelurl);
o.print("\">");
o.print(labelname);
o.print("</a>");
	}

	public void writeEntryLabelSep(PrintWriter o) {
o.print(", ");
	}

	public void writeEntryLabelNone(PrintWriter o) {
		// an entry without labels shows an empty label line
o.print("&nbsp;");
	}

	public void writeNumComments(PrintWriter o, String link, String numcomments) {
o.print(" <a href=\"");
o.print(link);
o.print("\">");
o.print(numcomments);
o.print(" comments</a>");
	}

	public void writeOneComment(PrintWriter o, String link) {
o.print(" <a href=\"");
o.print(link);
o.print("\">1 comment</a>");
	}

	public void writeEndEntry(PrintWriter o) {
o.println("</div><br>");
	}

	public void writeNoMatches(PrintWriter o) {
o.println("<div>No matches.</div>");
	}

	public void writeCloseBodyForm(PrintWriter o, String tractionids) {
o.print("<input type=\"hidden\" name=\"entryid\" value=\"");
o.print(tractionids);
o.println("\">");
o.println("</form>");
	}

	// ==== footer ====

	public void writeBeginFooter(PrintWriter o, String footerhiddens) {
o.print("<form name=\"footerform\" method=\"get\" action=\"");
o.print(formaction_);
o.println("\">");
o.println(footerhiddens);
	}

	public void writeBeginNextPrevLinks(PrintWriter o) {
o.print("<div>");
	}

	public void writePreviousChunk(PrintWriter o, String prevlink) {
o.print("<a href=\"");
o.print(prevlink);
o.print("\">previous</a>");
	}

	public void writeNextPreviousDivider(PrintWriter o) {
o.print(" | ");
	}

	public void writeCurrentPageNumber(PrintWriter o, String pagenum) {
o.print("<b>");
o.print(pagenum);
o.print("</b> ");
	}

	public void writePageNumber(PrintWriter o, String pagelink, String pagenum) {
o.print("<a href=\"");
o.print(pagelink);
o.print("\">");
o.print(pagenum);
o.print("</a> ");
	}

	public void writeNextChunk(PrintWriter o, String nextlink) {
o.print("<a href=\"");
o.print(nextlink);
o.print("\">next</a>");
	}

	public void writeAfterNextChunk(PrintWriter o) {
o.print("</div>");
	}

	/** Followed by the chunk size options, then writeAfterFooterChunkSizes. */
	public void writeAfterNextPrevLinks(PrintWriter o) {
o.println();
o.println("<select name=\"chunksize\">");
	}

	/** Followed by the scope options, then writeAfterFooterScopeOptions. */
	public void writeAfterFooterChunkSizes(PrintWriter o, String sort_forward, String sort_reverse) {
		writeSortAndBeginScope(o, sort_forward, sort_reverse);
	}

	public void writeAfterFooterScopeOptions(PrintWriter o, String searchurl) {
		writeEndScope(o, searchurl);
	}

	public void writeFooterLinks(PrintWriter o, String printversion, String privacy, String feedback, String contact, String helplink) {
o.print("<div class=\"size2\"><a href=\"");
o.print(printversion);
o.print("\" target=\"_blank\" class=\"sansgreynoline\">print version</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(privacy);
o.print("\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(feedback);
o.print("\" class=\"sansgreynoline\">feedback</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(contact);
o.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(helplink);
o.println("\" class=\"sansgreynoline\">help</a></div>");
	}

	public void writeCloseContentDiv(PrintWriter o) {
o.println("</div>");
	}

	// ==== shared pieces ====

	/** Value 2 sorts newest first and 1 oldest first. */
	private void writeSortAndBeginScope(PrintWriter o, String sort_forward, String sort_reverse) {
o.println("</select> per page sorted by");
o.println("<select name=\"sort\">");
o.print("<option value=\"2\"");
o.print(sort_forward);
o.println(">newest first</option>");
o.print("<option value=\"1\"");
o.print(sort_reverse);
o.println(">oldest first</option>");
o.println("</select> in");
o.println("<select name=\"hscope\">");
	}

	private void writeEndScope(PrintWriter o, String searchurl) {
o.println("</select>");
o.println("<input type=\"submit\" value=\"Go\">");
o.println("</form>");
o.print("<a href=\"");
o.print(searchurl);
o.println("\">Advanced Search</a>");
	}
}
