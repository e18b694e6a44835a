package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Builds the popup page shown when the current user may not comment. It offers Cancel, which
 * closes the window, and Login, which calls goLogin().
 */
public class modernCommentDenyUser {

	public void display(PrintWriter out) {
		this.writeOpen(out);
		this.writeStylesheetBlock(out,"#$block$");
		out.println("");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> ");
		out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> ");
		out.print("");
		this.writeLoadScripts(out);
                // The login address is passed as given and escaped only when it is written into
                // the hidden field.
                this.writeUserDenied(out,"#$loginUrl$");
		this.writeEnd(out);
	}

	public void writeOpen(PrintWriter o) {
		o.println();
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		o.print("<title>");
		o.print(i18n.core("comments_permission_denied_user_page_title"));
		o.println("</title>");
		o.println();
		o.print("");
	}

	public void writeStylesheetBlock(PrintWriter o,String block) {
		o.print("");
		o.print(block);
		o.println();
		o.print("");
	}

	public void writeLoadScripts(PrintWriter o) {
		o.println();
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT> ");
		o.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT> ");
		// Unlike the other two pages, this writes no trailing space after the script tags.
		o.print("");
	}

        public void writeUserDenied(PrintWriter o,String loginUrl) {
		o.println();
	    o.println("    <center>");
        o.print("      <span class=\"sansblacknoline\"><b class=\"size3\">");
        o.print(i18n.core("comments_permission_denied_user_message"));
        o.println("</b></span><p>");
	// The form is named "fm" with a hidden "login" field, so page scripts can read the login
	// address as document.fm.login.value. The form has no action and no submit control.
	o.println("      <form name=\"fm\">");
	o.print("        <input type=\"hidden\" name=\"login\" value=\"");
	// The address is escaped because it sits inside a quoted attribute. A null address is printed
	// as "null".
	o.print(escapeHtml(loginUrl));
	o.println("\">");
	o.println("      </form>");
        o.print("      <a href=\"javascript:window.close()\" onMouseOver = \"this.className = 'commentovernav'\" onMouseDown = \"this.className = 'commentclicknav'\" onMouseOut = \"this.className='commentoutnav'\" class=commentoutnav width=\"30\" height=\"12\"><b class=\"size4\">&nbsp;");
        o.print(i18n.core("Cancel"));
        o.println("&nbsp;</b></a>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
        // The Login link does not navigate by itself. It relies on goLogin from the scripts loaded
        // in writeLoadScripts.
        o.print("      <a href=\"javascript:goLogin()\" onMouseOver = \"this.className = 'commentovernav'\" onMouseDown = \"this.className = 'commentclicknav'\" onMouseOut = \"this.className='commentoutnav'\" class=commentoutnav width=\"30\" height=\"12\"><b class=\"size4\">&nbsp;");
        o.print(i18n.core("loginform_Login"));
        o.println("&nbsp;</b></a>");
	    o.println("    </center>");
		o.print("");
        }

	public void writeEnd(PrintWriter o) {
		o.println(" ");
		o.println("  </body> ");
		o.print("</html>");
	}

	/**
	 * Replaces &, <, >, double quote and single quote with entities and leaves other characters
	 * unchanged. For example, x="1" becomes x=&quot;1&quot;. Null input gives null back.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': b.append("&amp;"); break;
				case '<': b.append("&lt;"); break;
				case '>': b.append("&gt;"); break;
				case '"': b.append("&quot;"); break;
				case '\'': b.append("&#39;"); break;
				default: b.append(c);
			}
		}
		return b.toString();
	}

	//
	// Private/protected data members.
	//

	// Current version # of the system.

	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

	// Runtime Context information (may be null if only a partial context exists.

	private Context context_ = null;

	//
	// Public initializers.
	//

	// NOTE: It's left to the user to figure out what needs to be set and when so that this
	// class will do its job correctly.

	// Constructor using no arguments.

	public modernCommentDenyUser() {
	}

	// Constructor using current context information (context may be null).

	public modernCommentDenyUser(Context context) {

		// Store the information (NOTE: not currently used...).

		context_ = context;
	}
}
