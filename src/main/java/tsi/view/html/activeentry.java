/*
 * Renders one entry as HTML links to a PrintWriter, from seven strings given to a constructor.
 * display writes the same entry twice: first as a block whose title sits in an entrytitles span,
 * then as a copy indented by eight non-breaking spaces. Every value is printed verbatim, and a
 * null field prints as the text null, which is what PrintWriter.print does with a null String.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class activeentry {
	public void display(PrintWriter out) {
		writeEntryDir(out);
		writeEntrySub(out);
	}
	
	/**
	 * Writes a title link to url_, then a date link to dateurl_ followed by time, updater and
	 * author, each separated by two spaces. For example, date Mar 3, time 10:00, updater x and
	 * author y give Mar 3</a>  10:00  x  y<br>.
	 */
	public void writeEntryDir(PrintWriter o) {
		o.println();
		o.print("<a href=\"");
		o.print(url_);
		o.print("\"><span class=\"entrytitles\">");
		o.print(title_);
		o.println("</span></a><br>");
		o.print("<a href=\"");
		o.print(dateurl_);
		o.print("\">");
		o.print(date_);
		o.print("</a>");
		o.print("  ");
		o.print(time_);
		o.print("  ");
		o.print(updater_);
		o.print("  ");
		o.print(author_);
		o.println("<br>");
		// This is the second line break, so the indented copy written by writeEntrySub starts
		// after a blank line.
		o.println("<br> ");
		o.print(""); 
	}
	
	/**
	 * Uses the same layout as writeEntryDir, but the span has no class and both lines start with
	 * eight non-breaking spaces. It ends with a bare <br> and no newline.
	 */
	public void writeEntrySub(PrintWriter o) {
		o.println();
		o.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"");
		o.print(url_);
		o.print("\"><span>");
		o.print(title_);
		o.println("</span></a><br>");
		o.print("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"");
		o.print(dateurl_);
		o.print("\">");
		o.print(date_);
		o.print("</a>"); 
		o.print("  ");
		o.print(time_);
		o.print("  ");
		o.print(updater_);
		o.print("  ");
		o.print(author_);
		o.println("<br>"); 
		o.print("<br>"); 
	}


	/**
	 * This is evaluated on every construction, so creating an entry needs ServerAdmin's server
	 * data interpreter to be reachable.
	 */
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	
	
	private Context context_ = null;
	private String  author_  = null;
	private String  date_    = null;
	private String  dateurl_ = null;
	private String  time_    = null;
	private String  title_   = null;
	private String  updater_ = null;
	private String  url_     = null;
		/**
		 * context_ stays null with this constructor.
		 */
		public activeentry (
		String  author,
		String  date,
		String  dateurl,
		String  time,
		String  title,
		String  updater,
		String  url) {
			author_  = author;
			date_    = date;
			dateurl_ = dateurl;
			time_    = time;
			title_   = title;
			updater_ = updater;
			url_     = url;
	}
	public activeentry () {}
	public activeentry (
		Context context,
		String  author,
		String  date,
		String  dateurl,
		String  time,
		String  title,
		String  updater, 
		String  url) {
			context_ = context;
			author_  = author;
			date_    = date;
			dateurl_ = dateurl;
			time_    = time;
			title_   = title;
			updater_ = updater;
			url_     = url;
	}
	public activeentry (Context _context) {
		context_ = _context;
	}
}
