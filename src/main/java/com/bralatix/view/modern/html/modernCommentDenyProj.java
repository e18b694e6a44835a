package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Builds the popup page shown instead of the comment form when the chosen project does not accept
 * comments. It shows a message and a link that closes the window.
 */
public class modernCommentDenyProj {

	/**
	 * The head is never closed explicitly and no body tag is written before the message. writeEnd
	 * only closes the body and html elements.
	 */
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
                this.writeProjectDenied(out);
		this.writeEnd(out);
	}

	public void writeOpen(PrintWriter o) {
		o.println();
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		o.print("<title>");
		o.print(i18n.core("comments_unsupported_project_page_title"));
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
		o.print(" ");
	}

        /**
         * The message and the close link are centered. Both texts come from i18n keys and are
         * written without escaping.
         */
        public void writeProjectDenied(PrintWriter o) {
		o.println();
	    o.println("    <center>");
        o.print("      <span class=\"sansblacknoline\"><b class=\"size3\">");
        o.print(i18n.core("comments_unsupported_project_message"));
        o.println("</b></span><p>");
        // The mouse handlers swap among the classes commentovernav, commentclicknav and
        // commentoutnav for hover and press feedback. Those classes are expected from the
        // stylesheets linked in display.
        o.print("      <a href=\"javascript:window.close()\" onMouseOver = \"this.className = 'commentovernav'\" onMouseDown = \"this.className = 'commentclicknav'\" onMouseOut = \"this.className='commentoutnav'\" class=commentoutnav width=\"30\" height=\"12\"><b class=\"size4\">&nbsp;");
        o.print(i18n.core("Close_Window"));
        o.println("&nbsp;</b></a>");
	    o.println("    </center>");
		o.print("");
        }

	public void writeEnd(PrintWriter o) {
		o.println(" ");
		o.println("  </body> ");
		o.print("</html>");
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

	public modernCommentDenyProj() {
	}

	// Constructor using current context information (context may be null).

	public modernCommentDenyProj(Context context) {

		// Store the information.

		context_ = context;
	}
}
