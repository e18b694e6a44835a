package com.bralatix.view.modern.html;

import static org.apache.commons.text.StringEscapeUtils.escapeHtml4;

import java.io.PrintWriter;

/**
 * The modern note dialog: a comment form on the current entry with a label chooser. The field
 * names and the "Submit Note." trigger are the ones ModernNote reads back.
 */
public class modernNote {

	private final String formaction;
	private final String wascontentsearch;

	public modernNote(String formaction, String wascontentsearch) {
		this.formaction = formaction;
		this.wascontentsearch = wascontentsearch;
	}

	public void writeOpen(PrintWriter o) {
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
	}

	public void writeAfterStylesheets(PrintWriter o, String entryid, String project, String baseurl, String origtype) {
o.println("</head>");
o.println("<body>");
o.print("<form name=\"note\" method=\"post\" action=\"");
o.print(escapeHtml4(formaction));
o.println("\">");
o.println("<input type=\"hidden\" name=\"type\" value=\"note\">");
o.print("<input type=\"hidden\" name=\"proj\" value=\"");
o.print(escapeHtml4(project));
o.println("\">");
o.print("<input type=\"hidden\" name=\"curitem\" value=\"");
o.print(escapeHtml4(entryid));
o.println("\">");
o.print("<input type=\"hidden\" name=\"baseurl\" value=\"");
o.print(escapeHtml4(baseurl));
o.println("\">");
o.print("<input type=\"hidden\" name=\"origtype\" value=\"");
o.print(escapeHtml4(origtype));
o.println("\">");
o.print("<input type=\"hidden\" name=\"wasContentSearch\" value=\"");
o.print(escapeHtml4(wascontentsearch));
o.println("\">");
	}

	public void writeAfterFormHiddens(PrintWriter o, String entryid) {
o.print("<div>");
o.print(escapeHtml4(entryid));
o.println("</div>");
o.println("<textarea name=\"content\" rows=\"6\" cols=\"60\"></textarea><br>");
	}

	public void writeBeginLabelChooser(PrintWriter o) {
o.println("<select name=\"label\">");
o.println("<option>-- select label --</option>");
	}

	public void writeLabel(PrintWriter o, String label) {
o.print("<option>");
o.print(escapeHtml4(label));
o.println("</option>");
	}

	public void writeEndLabelChooser(PrintWriter o) {
o.println("</select>");
	}

	public void writeAfterChoosers(PrintWriter o) {
o.println("<br>");
	}

	public void writeAfterEntries(PrintWriter o) {
o.println("<br>");
	}

	public void writeInputButtons(PrintWriter o) {
o.println("<input type=\"submit\" name=\"Submit Note.\" value=\"Submit\">");
o.println("<input type=\"button\" value=\"Cancel\" onclick=\"window.close()\">");
	}

	public void writeEnd(PrintWriter o) {
o.println("</form>");
o.println("</body>");
o.println("</html>");
	}
}
