package com.bralatix.view.modern.html.newentryform;

import java.io.PrintWriter;

/**
 * The modern publish dialog: choosers for the target project, the start and the duration.
 */
public class modernPublishDialog {

	private final String formaction;

	public modernPublishDialog(String formaction) {
		this.formaction = formaction;
	}

	public void writeOpen(PrintWriter o) {
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
	}

	/** Followed by one writeOption per project, then writeAfterProjectOptions. */
	public void writeAfterStylesheets(PrintWriter o) {
o.println("</head>");
o.println("<body>");
o.print("<form name=\"publish\" method=\"post\" action=\"");
o.print(formaction);
o.println("\">");
o.println("<select name=\"project\">");
	}

	public void writeOption(PrintWriter o, String value) {
o.print("<option>");
o.print(value);
o.println("</option>");
	}

	/** Followed by the start options, then writeAfterStartOptions. */
	public void writeAfterProjectOptions(PrintWriter o) {
o.println("</select><br>");
o.println("<select name=\"start\">");
	}

	/** Followed by the duration options, then writeAfterDurationOptions. */
	public void writeAfterStartOptions(PrintWriter o) {
o.println("</select><br>");
o.println("<select name=\"duration\">");
	}

	public void writeAfterDurationOptions(PrintWriter o) {
o.println("</select>");
	}

	public void writeEnd(PrintWriter o) {
o.println("</form>");
o.println("</body>");
o.println("</html>");
	}
}
