package com.bralatix.view.modern.html;

import com.bralatix.sdk.TractionUrlGenerator;

import java.io.PrintWriter;

/**
 * The modern advanced search page and its search form. The field names are the ones
 * ModernSearchComponent and SearchCookie read back ("searchfor", "chkCO", ...); a checked box or
 * option sends "1".
 */
public class modernSearch {

	private final String innerwidth;
	private final String outerwidth;
	// The insert-label window settings are kept for a label picker; this plain form has none.
	private final String insertlabelfeatures;
	private final String insertlabelheight;
	private final String insertlabelwidth;

	public modernSearch(String innerwidth, String outerwidth, String insertlabelfeatures,
			String insertlabelheight, String insertlabelwidth) {
		this.innerwidth = innerwidth;
		this.outerwidth = outerwidth;
		this.insertlabelfeatures = insertlabelfeatures;
		this.insertlabelheight = insertlabelheight;
		this.insertlabelwidth = insertlabelwidth;
	}

	// ==== page ====

	public void writeOpen(PrintWriter o, String pagetitle) {
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
o.print("<title>");
o.print(pagetitle);
o.println("</title>");
	}

	public void writeAfterStylesheets(PrintWriter o, String logolink, String logoalt, String logosrc, String logowidth, String logoheight) {
o.println("</head>");
o.println("<body>");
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
	}

	public void writeAfterSectionLocator(PrintWriter o) {
o.println("<br>");
	}

	public void writeAfterSearchComponent(PrintWriter o) {
o.println("<br>");
	}

	public void writeSearchFooter(PrintWriter o, String privacy, String feedback, String contact, String helplink) {
o.print("<div class=\"size2\"><a href=\"");
o.print(privacy);
o.print("\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(feedback);
o.print("\" class=\"sansgreynoline\">feedback</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(contact);
o.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
o.print(helplink);
o.println("\" class=\"sansgreynoline\">help</a></div>");
o.println("</body>");
o.println("</html>");
	}

	// ==== search form ====

	public void writeBeginSearchComponent(PrintWriter o) {
o.print("<form name=\"searchform\" method=\"get\" action=\"");
o.print(TractionUrlGenerator.getReadOnlyFormAction());
o.println("\">");
o.println("<input type=\"hidden\" name=\"searchform\" value=\"1\">");
	}

	public void writeAfterFormHiddens(PrintWriter o) {
o.print("<table width=\"");
o.print(outerwidth);
o.println("\">");
	}

	public void writeProcessingError(PrintWriter o, String error) {
o.print("<tr><td colspan=\"2\">");
o.print(error);
o.println("</td></tr>");
	}

	public void writeAfterProcessingError(PrintWriter o) {
o.println("<tr><td colspan=\"2\"><input type=\"submit\" name=\"Search.\" value=\"Search\"></td></tr>");
	}

	public void writeSearchByContentChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkCO", chk, "Content");
	}

	public void writeSearchByContent(PrintWriter o, String searchfor, String titleonlychk, String anychk,
			String casesensitivechk, String allchk, String phrasechk) {
		writeBeginSection(o);
o.print("<input type=\"text\" name=\"searchfor\" value=\"");
o.print(org.apache.commons.text.StringEscapeUtils.escapeHtml4(searchfor));
o.println("\"><br>");
		writeCheckbox(o, "titleonly", titleonlychk, "in titles only");
		writeCheckbox(o, "casesensitive", casesensitivechk, "case sensitive");
o.println("<br>");
		writeRadio(o, "anyallphrase", "any", anychk, "any of the words");
		writeRadio(o, "anyallphrase", "all", allchk, "all of the words");
		writeRadio(o, "anyallphrase", "phrase", phrasechk, "the exact phrase");
		writeEndSection(o);
	}

	public void writeSearchByDateChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkDT", chk, "Date");
	}

	public void writeSearchByDate(PrintWriter o, String anytimechk, String lastnchk, String last7sel,
			String last30sel, String last60sel, String last6monthssel, String lastyearsel, String afterchk,
			String afterdate, String beforechk, String beforedate, String fromtochk, String fromdate,
			String todate) {
		writeBeginSection(o);
		writeRadio(o, "bydateradio", "anytime", anytimechk, "anytime");
o.println("<br>");
		writeRadio(o, "bydateradio", "lastn", lastnchk, "in the last");
o.println("<select name=\"lastndays\">");
		writeOption(o, "7", last7sel, "7 days");
		writeOption(o, "30", last30sel, "30 days");
		writeOption(o, "60", last60sel, "60 days");
		writeOption(o, "183", last6monthssel, "6 months");
		writeOption(o, "365", lastyearsel, "year");
o.println("</select><br>");
		writeRadio(o, "bydateradio", "after", afterchk, "after");
		writeText(o, "afterdate", afterdate);
o.println("<br>");
		writeRadio(o, "bydateradio", "before", beforechk, "before");
		writeText(o, "beforedate", beforedate);
o.println("<br>");
		writeRadio(o, "bydateradio", "fromto", fromtochk, "from");
		writeText(o, "fromdate", fromdate);
o.print(" to ");
		writeText(o, "todate", todate);
o.println("<br>");
	}

	public void writeByDateError(PrintWriter o, String error) {
o.print(error);
o.println("<br>");
	}

	public void writeAfterByDateError(PrintWriter o) {
		writeEndSection(o);
	}

	public void writeSearchByLabelsChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkLA", chk, "Labels");
	}

	public void writeSearchByLabels(PrintWriter o, String labelnames, String anychk, String allchk) {
		writeBeginSection(o);
		writeText(o, "labelnames", labelnames);
o.println("<br>");
		writeRadio(o, "labelanyall", "any", anychk, "any of the labels");
		writeRadio(o, "labelanyall", "all", allchk, "all of the labels");
		writeEndSection(o);
	}

	public void writeSearchByAuthorsChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkAU", chk, "Authors");
	}

	public void writeSearchByAuthors(PrintWriter o, String authors) {
		writeBeginSection(o);
		writeText(o, "authors", authors);
		writeEndSection(o);
	}

	public void writeSearchByProjectsChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkPR", chk, "Projects");
	}

	/** Followed by the options of the project list, then writeAfterProjects. */
	public void writeSearchByProjects(PrintWriter o, String allchk, String selchk) {
		writeBeginSection(o);
		writeRadio(o, "projallsel", "all", allchk, "all projects");
		writeRadio(o, "projallsel", "sel", selchk, "selected projects");
o.println("<br>");
o.println("<select name=\"projlist\" size=\"5\">");
	}

	/** Followed by the options of the selected projects, then writeAfterSelectedProjects. */
	public void writeAfterProjects(PrintWriter o) {
o.println("</select>");
o.println("<select name=\"projselected\" size=\"5\" multiple>");
	}

	public void writeAfterSelectedProjects(PrintWriter o) {
o.println("</select>");
		writeEndSection(o);
	}

	public void writeDisplayOptionsChk(PrintWriter o, String chk) {
		writeSectionCheckbox(o, "chkDO", chk, "Display options");
	}

	/** Followed by one writeChunkSize per choice, then writeAfterChunkSizes. */
	public void writeDisplayOptions(PrintWriter o) {
		writeBeginSection(o);
o.println("<select name=\"chunksize\">");
	}

	public void writeChunkSize(PrintWriter o, String size, String sel) {
		writeOption(o, size, sel, size);
	}

	public void writeAfterChunkSizes(PrintWriter o, String sameparachk) {
o.println("</select><br>");
		writeCheckbox(o, "samepara", sameparachk, "words in the same paragraph");
		writeEndSection(o);
	}

	public void writeAfterDisplayOptions(PrintWriter o) {
o.println("</table>");
o.println("</form>");
	}

	// ==== shared pieces ====

	private void writeSectionCheckbox(PrintWriter o, String name, String chk, String label) {
o.print("<tr><td colspan=\"2\">");
		writeCheckbox(o, name, chk, label);
o.println("</td></tr>");
	}

	private void writeBeginSection(PrintWriter o) {
o.print("<tr><td></td><td width=\"");
o.print(innerwidth);
o.println("\">");
	}

	private void writeEndSection(PrintWriter o) {
o.println("</td></tr>");
	}

	private void writeCheckbox(PrintWriter o, String name, String chk, String label) {
o.print("<input type=\"checkbox\" name=\"");
o.print(name);
o.print("\" value=\"1\"");
o.print(chk);
o.print("> ");
o.print(label);
o.println();
	}

	private void writeRadio(PrintWriter o, String name, String value, String chk, String label) {
o.print("<input type=\"radio\" name=\"");
o.print(name);
o.print("\" value=\"");
o.print(value);
o.print("\"");
o.print(chk);
o.print("> ");
o.print(label);
o.println();
	}

	private void writeOption(PrintWriter o, String value, String sel, String label) {
o.print("<option value=\"");
o.print(value);
o.print("\"");
o.print(sel);
o.print(">");
o.print(label);
o.println("</option>");
	}

	private void writeText(PrintWriter o, String name, String value) {
o.print("<input type=\"text\" name=\"");
o.print(name);
o.print("\" value=\"");
o.print(org.apache.commons.text.StringEscapeUtils.escapeHtml4(value));
o.print("\">");
	}
}
