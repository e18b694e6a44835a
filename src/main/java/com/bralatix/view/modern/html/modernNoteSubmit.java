package com.bralatix.view.modern.html;

import java.io.PrintWriter;

/**
 * The page shown after a note is submitted: it reloads the window the note was written from,
 * at the new note, and closes the note window.
 */
public class modernNoteSubmit {

	public void writeOpen(PrintWriter o) {
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
	}

	public void writeLoadScripts(PrintWriter o, String javascripturl) {
o.print("<script type=\"text/javascript\" src=\"");
o.print(javascripturl);
o.println("\"></script>");
o.println("</head>");
o.println("<body>");
	}

	public void writeSuccessSubmit(PrintWriter o) {
o.println("<div>Note submitted.</div>");
	}

	/**
	 * The original view is reloaded from baseurl (which already names origtype and the project);
	 * the anchor, empty when no single note was made, scrolls to the new note.
	 */
	public void writeReloadOriginal(PrintWriter o, String baseurl, String origtype, String project, String wascontentsearch, String anchor) {
o.println("<script type=\"text/javascript\">");
o.print("if (window.opener) { window.opener.location.href = \"");
o.print(org.apache.commons.text.StringEscapeUtils.escapeEcmaScript(baseurl + anchor));
o.println("\"; }");
o.println("window.close();");
o.println("</script>");
	}

	public void writeEnd(PrintWriter o) {
o.println("</body>");
o.println("</html>");
	}
}
