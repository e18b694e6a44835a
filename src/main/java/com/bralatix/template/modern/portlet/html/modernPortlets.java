package com.bralatix.template.modern.portlet.html;

import java.io.PrintWriter;

/**
 * Portlet markup for the modern skin: large, medium, compact and small entry lists, label usage
 * tables and sidebar entries. "Older" variants write the same markup as their plain ones.
 */
public class modernPortlets {

	// ==== large entries ====

	public void writeBeginLargeEntry(PrintWriter o) {
o.println("<div>");
	}

	public void writeLargeEntryTitle(PrintWriter o, String sizestyle, String titleurl, String title, String id, String date) {
		writeTitle(o, sizestyle, titleurl, title, id, date);
	}

	public void writeLargeEntryTitleOlder(PrintWriter o, String sizestyle, String titleurl, String title, String id, String date) {
		writeTitle(o, sizestyle, titleurl, title, id, date);
	}

	public void writeLargeEntryAuthor(PrintWriter o, String authorurl, String authorname) {
o.print(" <a href=\"");
o.print(authorurl);
o.print("\">");
o.print(authorname);
o.print("</a>");
	}

	public void writeLargeEntryAfterAuthors(PrintWriter o) {
o.println("</div>");
	}

	public void writeBeginLargeItem(PrintWriter o, String content) {
o.print("<div>");
o.print(content);
	}

	public void writeBeginLargeItemOlder(PrintWriter o, String content) {
		writeBeginLargeItem(o, content);
	}

	public void writeFullStoryLink(PrintWriter o, String titleurl) {
o.print(" <a href=\"");
o.print(titleurl);
o.print("\">...</a>");
	}

	public void writeEndLargeItem(PrintWriter o) {
o.println("</div>");
	}

	public void writeEndLargeEntry(PrintWriter o) {
o.println("</div>");
	}

	public void writeLargeEntryShowAll(PrintWriter o, String titlelink, String title) {
		writeShowAll(o, titlelink, title);
	}

	// ==== medium entries, several items each ====

	public void writeBeginMultiMediumEntry(PrintWriter o) {
o.println("<div>");
	}

	public void writeMultiMediumEntryTitle(PrintWriter o, String sizestyle, String titleurl, String title, String id, String date) {
		writeTitle(o, sizestyle, titleurl, title, id, date);
	}

	public void writeMultiMediumEntryTitleOlder(PrintWriter o, String sizestyle, String titleurl, String title, String id, String date) {
		writeTitle(o, sizestyle, titleurl, title, id, date);
	}

	public void writeMultiMediumEntryAfterAuthors(PrintWriter o) {
o.println("</div>");
	}

	public void writeBeginMultiMediumItem(PrintWriter o, String content) {
o.print("<div>");
o.print(content);
	}

	public void writeBeginMultiMediumItemOlder(PrintWriter o, String content) {
		writeBeginMultiMediumItem(o, content);
	}

	public void writeEndMultiMediumItem(PrintWriter o) {
o.println("</div>");
	}

	public void writeEndMultiMediumEntry(PrintWriter o) {
o.println("</div>");
	}

	// ==== medium entries ====

	public void writeBeginMediumEntries(PrintWriter o) {
o.println("<div>");
	}

	public void writeBeginMediumEntry(PrintWriter o, String titleurl, String title, String id, String date) {
o.print("<div>");
		writeTitle(o, null, titleurl, title, id, date);
	}

	public void writeBeginMediumEntryOlder(PrintWriter o, String titleurl, String title, String id, String date) {
		writeBeginMediumEntry(o, titleurl, title, id, date);
	}

	public void writeMediumEntryAfterAuthors(PrintWriter o, String sentences) {
o.print("<div>");
o.print(sentences);
o.println("</div></div>");
	}

	public void writeMediumEntryAfterAuthorsOlder(PrintWriter o, String sentences) {
		writeMediumEntryAfterAuthors(o, sentences);
	}

	public void writeMediumEntryShowAll(PrintWriter o, String titlelink, String title) {
		writeShowAll(o, titlelink, title);
	}

	public void writeEndMediumEntries(PrintWriter o) {
o.println("</div>");
	}

	// ==== compact entries ====

	public void writeBeginCompactEntries(PrintWriter o) {
o.println("<div>");
	}

	public void writeCompactEntry(PrintWriter o, String titleurl, String title, String id, String date, String authorurl, String authorname) {
o.print("<div>");
		writeTitle(o, null, titleurl, title, id, date);
		writeLargeEntryAuthor(o, authorurl, authorname);
o.println("</div>");
	}

	public void writeCompactEntryOlder(PrintWriter o, String titleurl, String title, String id, String date, String authorurl, String authorname) {
		writeCompactEntry(o, titleurl, title, id, date, authorurl, authorname);
	}

	public void writeCompactEntryShowAll(PrintWriter o, String titlelink, String title) {
		writeShowAll(o, titlelink, title);
	}

	public void writeEndCompactEntries(PrintWriter o) {
o.println("</div>");
	}

	// ==== small entries ====

	public void writeBeginSmallEntries(PrintWriter o) {
o.println("<div>");
	}

	public void writeSmallEntry(PrintWriter o, String titleurl, String title, String id, String date, String authorname) {
o.print("<div>");
		writeTitle(o, null, titleurl, title, id, date);
o.print(" ");
o.print(authorname);
o.println("</div>");
	}

	public void writeSmallEntryOlder(PrintWriter o, String titleurl, String title, String id, String date, String authorname) {
		writeSmallEntry(o, titleurl, title, id, date, authorname);
	}

	public void writeSmallEntryShowAll(PrintWriter o, String titlelink, String title) {
		writeShowAll(o, titlelink, title);
	}

	public void writeEndSmallEntries(PrintWriter o) {
o.println("</div>");
	}

	// ==== label usage ====

	public void writeBeginLabelUsage(PrintWriter o) {
o.println("<table>");
	}

	public void writeNormalLabelUsageRow(PrintWriter o, String labelurl, String labelname, String count) {
		writeLabelUsageRow(o, labelurl, labelname, null, null, null, count);
	}

	public void writeZeroLabelUsageRow(PrintWriter o, String labelurl, String labelname) {
		writeLabelUsageRow(o, labelurl, labelname, null, null, null, "0");
	}

	public void writeNormalLabelUsageRowWithIcon(PrintWriter o, String labelurl, String labelname, String iconsrc, String iconwidth, String iconheight, String count) {
		writeLabelUsageRow(o, labelurl, labelname, iconsrc, iconwidth, iconheight, count);
	}

	public void writeZeroLabelUsageRowWithIcon(PrintWriter o, String labelurl, String labelname, String iconsrc, String iconwidth, String iconheight) {
		writeLabelUsageRow(o, labelurl, labelname, iconsrc, iconwidth, iconheight, "0");
	}

	public void writeEndLabelUsage(PrintWriter o) {
o.println("</table>");
	}

	// ==== sidebar ====

	public void writeSidebarEntry(PrintWriter o, String sizestyle, String content) {
o.print("<div class=\"");
o.print(sizestyle);
o.print("\">");
o.print(content);
o.println("</div>");
	}

	// ==== shared pieces ====

	private void writeTitle(PrintWriter o, String sizestyle, String titleurl, String title, String id, String date) {
		if (sizestyle != null) {
o.print("<span class=\"");
o.print(sizestyle);
o.print("\">");
		}
o.print("<a href=\"");
o.print(titleurl);
o.print("\">");
o.print(title);
o.print("</a>");
		if (sizestyle != null) {
o.print("</span>");
		}
o.print(" ");
o.print(id);
o.print(" ");
o.print(date);
	}

	private void writeShowAll(PrintWriter o, String titlelink, String title) {
o.print("<div><a href=\"");
o.print(titlelink);
o.print("\">");
o.print(title);
o.println("</a></div>");
	}

	private void writeLabelUsageRow(PrintWriter o, String labelurl, String labelname, String iconsrc, String iconwidth, String iconheight, String count) {
o.print("<tr><td>");
		if (iconsrc != null) {
o.print("<img src=\"");
o.print(iconsrc);
o.print("\" ");
o.print(iconwidth);
o.print(" ");
o.print(iconheight);
o.print(" border=\"0\"> ");
		}
o.print("<a href=\"");
o.print(labelurl);
o.print("\">");
o.print(labelname);
o.print("</a></td><td>");
o.print(count);
o.println("</td></tr>");
	}
}
