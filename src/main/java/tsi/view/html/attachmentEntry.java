/*
 * Renders an attachment listing as an HTML table. display opens the table, writes a fixed header
 * row, writes one data row from the fields and closes the table. The five columns are the
 * attachment name linked to attachmenturl_, the author, the date linked to dateurl_, the time, and
 * the entry title linked to url_. Date and time are right-aligned and nowrap. writeEntry writes
 * only a single tr, so rows from several instances can sit between one writeStartPage and one
 * writeEndPage.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class attachmentEntry {
	public void display(PrintWriter out) {
		writeStartPage(out);
		writeHeader(out);
		writeEntry(out);
		writeEndPage(out);
	}
	
	public void writeStartPage(PrintWriter o) {
		o.println();
		o.println("<table>");
		o.print(""); 
	}
	
	/**
	 * The header cells must stay in the same order as the data cells in writeEntry, or the titles
	 * will sit over the wrong columns.
	 */
	public void writeHeader(PrintWriter o) {
		o.println();
		o.println("<tr>");
		o.println("   <td class=\"CrossRefTitles\" valign=\"top\"><b>Attachment Name</b></td>");
		o.println("   <td class=\"CrossRefTitles\" valign=\"top\"><b>Author</b></td>");
		o.println("   <td class=\"CrossRefTitles\" valign=\"top\" align=\"right\" nowrap><b>Date</b></td>");
		o.println("   <td class=\"CrossRefTitles\" valign=\"top\" align=\"right\" nowrap><b>Time</b></td>");
		o.println("   <td class=\"CrossRefTitles\" valign=\"top\"><b>Entry Title</b></td>");
		o.println("</tr>");
		o.print(""); 
	}
	
	/**
	 * Every value goes verbatim into a cell or an href attribute, and a null field shows as the
	 * text null. Each row ends with a newline, so consecutive rows each start on their own line.
	 */
	public void writeEntry(PrintWriter o) {
		o.println();
		o.println("<tr>");
		o.print("   <td class=\"CrossRefTitles\" valign=\"top\"><a class=\"CrossRefTitles\" href=\"");
		o.print(attachmenturl_);
		o.print("\">");
		o.print(attachment_);
		o.println("</a></td>");
		o.print("   <td class=\"CrossRefTitles\" valign=\"top\">");
		o.print(author_);
		o.println("</td>");
		o.print("   <td class=\"CrossRefTitles\" valign=\"top\" align=\"right\" nowrap><a class=\"CrossRefTitles\" href=\"");
		o.print(dateurl_);
		o.print("\">");
		o.print(date_);
		o.println("</a></td>");
		o.print("   <td class=\"CrossRefTitles\" valign=\"top\" align=\"right\" nowrap>");
		o.print(time_);
		o.println("</td>");
		o.print("   <td class=\"CrossRefTitles\" valign=\"top\"><a class=\"CrossRefTitles\" href=\"");
		o.print(url_);
		o.print("\">");
		o.print(title_);
		o.println("</a></td>");
		o.println("</tr>");
		o.print(""); 
	}
	
	/**
	 * Uses print rather than println, so no line break follows the closing table tag.
	 */
	public void writeEndPage(PrintWriter o) {
		o.println();
		o.print("</table>"); 	
	}


	/**
	 * This is evaluated on every construction, so building an attachmentEntry needs ServerAdmin's
	 * server data interpreter to be reachable.
	 */
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	
	private Context context_   = null;
	private String  attachment_    = null;
	private String  attachmenturl_ = null;
	private String  author_  = null;
	private String  date_    = null;
	private String  dateurl_ = null;
	private String  time_    = null;
	private String  title_   = null;
	private String  url_     = null;
	
		/**
		 * context_ stays null with this constructor.
		 */
		public attachmentEntry (
		String  attachment,
		String  attachmenturl,
		String  author,
		String  date,
		String  dateurl,
		String  time,
		String  title,
		String  url) {
			attachment_ = attachment;
			attachmenturl_ = attachmenturl;
			author_  = author;
			date_    = date;
			dateurl_ = dateurl;
			time_    = time;
			title_   = title;
			url_     = url;
	}
	public attachmentEntry () {}
	public attachmentEntry (
		Context context,
		String  attachment,
		String  attachmenturl,
		String  author,
		String  date,
		String  dateurl,
		String  time,
		String  title,
		String  url) {
			context_ = context;
			attachment_ = attachment;
			attachmenturl_ = attachmenturl;
			author_  = author;
			date_    = date;
			dateurl_ = dateurl;
			time_    = time;
			title_   = title;
			url_     = url;
	}
	/**
	 * Only the context is set. Every display field stays null, so display would print the text
	 * null in each data cell.
	 */
	public attachmentEntry (Context _context) {
		context_ = _context;
	}
}
