/*
 * Writes a compact HTML page for choosing among multiple matches of a request. It has a small rs
 * text box with a go button at the top and a tokens form below. display shows the call order:
 * writeOpen, then writeHiddenToken, then writeSel, writeOption and writeAfterOptions, and finally
 * writeAfterSelects. It passes literal strings as arguments. The form name, the request and the
 * token orig and expanded values go through escapeHtml, while incomingURLHiddens, num, sel and the
 * option names are printed raw.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class pdisambig {
	public void display(PrintWriter out) {
		writeOpen(out, "#$incomingURLHiddens$", "#$formname$", "#$incomingRequest$");
		out.print(""); 
		writeHiddenToken(out, "#$num$", "#$orig$", "#$expanded$");
		out.println("");
		out.print(""); 
		writeSel(out, "#$num$");
		out.print(""); 
		writeOption(out, "#$sel$", "#$name$");
		out.print(""); 
		writeAfterOptions(out);
		out.println("");
		out.print(""); 
		writeAfterSelects(out);
		
	}
	
	/**
	 * incomingURLHiddens is printed into both forms, so its fields go with whichever form is
	 * submitted. The tokens form is left open for the token markup that follows.
	 */
	public void writeOpen(PrintWriter o, String incomingURLHiddens, String formname, String incomingRequest) {
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		o.println("  <title>Rapid Selector Chooser</title>");
		o.println("  ");
		o.println("  <meta name=\"HandheldFriendly\" value=\"true\">");
		o.println("</head>");
		o.println();
		o.println("<body>");
		o.println("<form name=rsout action=/servlet/tsi.Traction>");
		o.print("<input name=rs size=12 maxlength=100 value=\"\"><input type=submit name=\"go\" value=\"go\">");
		o.print(incomingURLHiddens);
		o.print("<input type=hidden name=form value=\"");
		o.print(escapeHtml(formname));
		o.println("\">");
		o.println("</form><br><hr>");
		o.print("<form name=tokens>");
		o.print(incomingURLHiddens);
		o.print("<input type=hidden name=form value=\"");
		o.print(escapeHtml(formname));
		o.println("\">");
		o.print("Your request for<br><b>[[");
		o.print(escapeHtml(incomingRequest));
		o.print("]]</b><br> produced multiple matches.<br><br>"); 
	}
	
	/**
	 * The field name is rs followed by num, so num 2 gives rs2. orig is the value submitted with
	 * the form, and expanded is the text shown in bold.
	 */
	public void writeHiddenToken(PrintWriter o, String num, String orig, String expanded) {
		o.print("<input type=\"hidden\" name=\"rs");
		o.print(num);
		o.print("\" value=\"");
		o.print(escapeHtml(orig));
		o.print("\"><b> ");
		o.print(escapeHtml(expanded));
		o.print(" </b>");
	}
	
	/**
	 * Uses the same rs plus num naming as writeHiddenToken, so a chosen option and a fixed token
	 * share one field pattern.
	 */
	public void writeSel(PrintWriter o, String num) {
		o.print("<select name=\"rs");
		o.print(num);
		o.print("\">");
	}
	
	/**
	 * sel is inserted as raw text inside the option tag, so the text selected marks the default
	 * choice, and an empty sel gives <option >.
	 */
	public void writeOption(PrintWriter o, String sel, String name) {
		o.print("<option ");
		o.print(sel);
		o.print(">");
		o.print(name);
		o.print("</option>");
	}
	
	public void writeAfterOptions(PrintWriter o) {
		o.print("</select> ");
	}
	
	/**
	 * Adds a hidden disambig field set to true, then the submit button, and closes the tokens
	 * form, body and html.
	 */
	public void writeAfterSelects(PrintWriter o) {
		o.println();
		o.println("<input type=\"hidden\" name=\"disambig\" value=\"true\">");
		o.println("<br><br><input type=submit name=\"go\" value=\"     go     \"><br>&nbsp;");
		o.println("</form>");
		o.println("</body>");
		o.print("</html>"); 
	}


	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	
	
	private Context context_ = null;
	
	/**
	 * Replaces each of the five HTML-special characters with its entity, one character at a time.
	 * A null input returns null, which print then writes as the text null. For example, a<b&"c
	 * becomes a&lt;b&amp;&quot;c.
	 */
	private static String escapeHtml(String s) {
		if (s == null) return null;
		// The buffer starts at the input length and grows whenever a character expands into an
		// entity.
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '&': b.append("&amp;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}
	


	public pdisambig () {}
	public pdisambig (
		Context _context) {
			context_ = _context;
	}
}
