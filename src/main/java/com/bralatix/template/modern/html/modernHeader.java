/*
 * Writes a page's HTML header to a PrintWriter: the document head with stylesheets and scripts, a
 * logo and breadcrumb bar, account and setup links, navigation and search selectors, a
 * previous/next date-range strip, and the closing tags. display calls the write methods in one
 * fixed order, with literal markup in between. Most methods open tags that a later method closes,
 * so reordering or dropping one call unbalances the page. Per-page values come through the
 * constructors into fields that several methods read, while display passes literal "#$...$" tokens
 * as arguments, so its output carries those tokens verbatim.
 */
package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Holds the per-page strings that the write methods read. Of the four constructors, the two
 * without string arguments leave every string field null.
 */
public class modernHeader {
	/**
	 * Builds the whole header in one pass. Each call continues markup left open by the one before
	 * it, so this sequence is the only order in which the fragments nest correctly.
	 */
	public void display(PrintWriter out) {
		writeOpen(out, "#$pagetitle$");
		writeStylesheetBlock(out, "#$stylelinks$");
					out.println("");
// These four links and colors.css put the literal token #$VERSION_$ in their paths, while
// writeStylesheet inserts the value of the VERSION_ field instead.
out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/advanced.css\" type=\"text/css\">");
out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/borders.css\" type=\"text/css\">");
out.print("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/size_smaller.css\" type=\"text/css\">");
		writeStylesheet(out, "#$stylesheet$");
out.print("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/colors.css\" type=\"text/css\">");
		// Closes the head, opens the body, the header form and the logo table, and leaves a cell
		// open that the breadcrumb below fills.
		writeAfterStylesheets(out, "#$useragentjs$", "#$rsslink$", "#$logolink$", "#$logoalt$", "#$logosrc$", "#$logowidth$", "#$logoheight$");
out.print("&nbsp;<a href=\"#$homeurl_$\" class=\"sansgreynoline\">Home</a>");
		// Both section variants are written here, one after the other, and each begins with its
		// own &gt; separator.
		writeSubSectionWithLink(out, "#$sectionlink$", "#$sectionname$");
		writeSubSectionNoLink(out, "#$sectionname$");
out.print(" &gt; <a href=\"#\" class=\"sansgreynoline\">#$pagetitle$&nbsp;&nbsp;</a>");
		// Closes the breadcrumb cell and opens the navtoptext span that writeAfterSetupLinks
		// closes after the Help link.
		writeAfterSectionLocator(out);
		writeUsername(out, "#$usersetup$", "#$username$");
		writeAfterUsername(out);
		writeProjectSetupLink(out, "#$projectsetup$");
		writeServerSetupLink(out, "#$serversetup$");
		writeAfterSetupLinks(out);
		// writeSel opens a cell and a select. Option calls go next, writeAfterOptions closes the
		// select and writeAfterSel closes the cell, so every option must be written between those
		// calls.
		writeSel(out, "#$selname$");
out.print("");
		writeNOption(out, "#$sel$", "#$name$");
out.print("");
		writeValOption(out, "#$value$", "#$sel$", "#$name$");
out.print("");
		writeAfterOptions(out);
		writeAfterSel(out);
// Four fixed selects follow. Three share the name select, so submitting this GET form sends that
// parameter once for each of those lists.
out.println("                              <td nowrap> ");
out.println("              <select name=\"select3\" class=\"size3\">");
out.println("                <option selected>Acme</option>");
out.println("                <option>RoadRunner</option>");
out.println("                <option>Marketing</option>");
out.println("                <option>Design</option>");
out.println("                <option>Finance</option>");
out.println("                <option>-----------------</option>");
out.println("                <option>All Projects</option>");
out.println("              </select>");
out.println("              &nbsp;</td><td nowrap>");
out.println("              <select name=\"select\" class=\"size3\">");
out.println("                <option selected>My Traction</option>");
out.println("                <option>Newspage</option>");
out.println("                <option>Topic Index</option>");
out.println("                <option>-----------------------</option>");
out.println("                <option>Member Directory</option>");
out.println("              </select>");
out.println("              &nbsp;</td><td nowrap>");
out.println("              <select name=\"select\" class=\"size3\">");
out.println("                <option>day</option>");
out.println("                <option>week</option>");
out.println("                <option>month</option>");
out.println("                <option>quarter</option>");
out.println("                <option>year</option>");
out.println("                <option>all</option>");
out.println("                <option>----------</option>");
out.println("                <option>5 articles</option>");
out.println("                <option selected>10 articles</option>");
out.println("                <option>15 articles</option>");
out.println("              </select>");
out.println("              &nbsp;</td><td nowrap>");
out.println("              <select name=\"select\" class=\"size3\">");
out.println("                <option>title</option>");
out.println("                <option selected>brief</option>");
out.println("                <option>normal</option>");
out.println("                <option>expanded</option>");
out.println("                <option>full details</option>");
out.println("                <option>mycustom</option>");
out.println("              </select>");
out.print("              </td>");
		// Closes the Go To table and opens the right-hand cell that holds the search scope list
		// and the Search link.
		writeAfterProjectTypeSliceVolumeSelectors(out);
out.println("");
out.println("                  <td nowrap>");
out.println("                    <select name=\"select\" class=\"size3\"> ");
out.println("                      <option>page</option>");
out.println("                      <option>section</option>");
out.println("                      <option selected>site</option>");
out.println("                      <option>------------</option>");
out.println("                      <option>topic</option>");
out.println("                      <option>author</option>");
out.println("                      <option>------------</option>");
out.println("                      <option>syntax mode</option>");
out.println("                    </select>");
out.print("                    &nbsp;</td>");
		// Writes the search text box, then closes the navigation tables and opens the table whose
		// rows the next four calls fill.
		writeAfterSearchScopeSelector(out);
		writeRSError(out, "#$rserror$");
		writeAfterRSError(out);
		// Writes the perspective note inside the view title cell that writeAfterRSError left open.
		writePerspectiveRange(out, "#$pstart$", "#$pend$", "#$cancelPerspectiveURL$");
		// Closes that cell, the table and the form, and only then runs setupHeader, so the form
		// already exists when the script runs.
		writeAfterPerspectiveRange(out, "#$todayurl$");
		writeEndPage(out);
	}

	/**
	 * Leaves the head element open so that the stylesheet links written next land inside it.
	 */
	public void writeOpen(PrintWriter o, String pagetitle) {
o.println();
o.println("<html>");
o.println("<head>");
o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
o.print("<title>");
o.print(pagetitle);
o.print("</title>");
	}

	/**
	 * The empty prints write nothing, so only stylelinks reaches the output, without escaping.
	 */
	public void writeStylesheetBlock(PrintWriter o, String stylelinks) {
o.print("");
o.print(stylelinks);
o.print("");
	}

	/**
	 * stylesheet is printed directly after VERSION_ with no separator, so, like the hard-coded
	 * script paths, it needs a leading slash to form its own path segment.
	 */
	public void writeStylesheet(PrintWriter o, String stylesheet) {
o.print("<link rel=\"stylesheet\" href=\"/c/");
o.print(VERSION_);
o.print(stylesheet);
o.print("\" type=\"text/css\">");
	}

	/**
	 * Finishes the head with the script tags and RSS link, then opens the body, the header form
	 * and the logo table, and ends inside an open right-hand cell.
	 */
	public void writeAfterStylesheets(PrintWriter o, String useragentjs, String rsslink, String logolink, String logoalt, String logosrc, String logowidth, String logoheight) {
o.println();
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.print(useragentjs);
o.println("\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript    src=\"/j/");
o.print(VERSION_);
// The path suffix for this script comes from the i18n core lookup and is appended after the
// version exactly like the fixed paths.
o.print(i18n.core("i18n_javascript_src"));
o.println("\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/actionmenu.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/nav4resizefix.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/divalign_sam_emailed.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/collector.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/comment.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/question.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/note.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/header.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/newentrysdk.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/dialogs.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<SCRIPT language=JavaScript1.2 src=\"/j/");
o.print(VERSION_);
o.println("/images/modern/js/cfi.js\" type=\"text/javascript\"></SCRIPT>");
o.print("<link rel=\"alternate\" type=\"application/rss+xml\" title=\"RSS\" href=\"");
o.print(rsslink);
o.println("\">");
o.println("</head>");
o.println();
o.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onResize=\"jun_DivAlign('sidebar','content','r','','15','0')\" onLoad=\"getfocus();jun_DivAlign('sidebar','content','r','','15','0')\">");
// formaction_ and formhiddens_ are written unescaped. formhiddens_ comes straight after the form
// tag, so it must be ready-made markup, or empty.
o.print("<form name=header method=get action=\"");
o.print(formaction_);
o.print("\" target=\"_top\">");
o.print(formhiddens_);
o.println();
o.println("<input type=hidden name=\"fb_submit\" value=\"\">");
o.println("<input type=hidden name=\"stickyparams\" value=\"\">");
o.print("<input type=hidden name=\"form\" value=\"");
o.print(headerformname_);
o.println("\">");
o.println("<input type=hidden name=\"headerform\" value=\"true\">");
o.println("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\"> ");
o.println("  <tr> ");
// logowidth and logoheight are printed bare inside the img tag, separated by single spaces, so
// each must be a whole attribute such as width="120", or empty.
o.print("    <td rowspan=\"2\"><a href=\"");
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
o.println("></a></td>");
// This cell stays open when the method returns. The breadcrumb from display fills it, and
// writeAfterSectionLocator closes it.
o.print("    <td align=\"right\" valign=\"top\" class=\"size2\"><span class=\"content\"><span class=\"errormsg\">");
o.print(licenseExpirationInfo_);
o.print("&nbsp;&nbsp;&nbsp;</span></span>");
	}

	/**
	 * Writes one breadcrumb step as a link. For example, sectionlink "/s" and sectionname "Docs"
	 * give " &gt; <a href="/s" ...>Docs</a>".
	 */
	public void writeSubSectionWithLink(PrintWriter o, String sectionlink, String sectionname) {
o.print(" &gt; <a href=\"");
o.print(sectionlink);
o.print("\" class=\"sansgreynoline\">");
o.print(sectionname);
o.print("</a>");
	}

	/**
	 * Writes the same step as a plain span for a section that has no target.
	 */
	public void writeSubSectionNoLink(PrintWriter o, String sectionname) {
o.print(" &gt; <span class=\"sansgreynoline\">");
o.print(sectionname);
o.print("</span>");
	}

	/**
	 * Closes the breadcrumb row and starts the dark navigation bar, leaving a navtoptext span open
	 * for the links that follow.
	 */
	public void writeAfterSectionLocator(PrintWriter o) {
o.println();
o.println("</td>");
o.println("  </tr>");
o.println("  <tr> ");
o.println("    <td align=\"right\" valign=\"bottom\"> ");
o.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
o.println("        <tr class=\"darkcolor\"> ");
o.println("          <td><img src=\"/images/modern/angle_navtop.gif\" width=\"18\" height=\"18\"></td>");
o.print("          <td class=\"size2\" nowrap>&nbsp;&nbsp;<span class=\"navtoptext\">");
	}

	/**
	 * The username sits inside parentheses, so "ann" gives "My Account (ann)", followed by a
	 * bullet separator.
	 */
	public void writeUsername(PrintWriter o, String usersetup, String username) {
o.print("<a href=\"");
o.print(usersetup);
o.print("\" class=\"navtoptext\">My Account (");
o.print(username);
o.print(")</a>&nbsp; &#149; &nbsp;");
	}

	/**
	 * The logout link uses logout_ for its target and logouttxt_ as its visible text. Both are
	 * printed as stored.
	 */
	public void writeAfterUsername(PrintWriter o) {
o.print("<a href=\"");
o.print(logout_);
o.print("\" class=\"navtoptext\">");
o.print(logouttxt_);
o.print("</a>&nbsp; &#149; &nbsp;");
	}

	/**
	 * Project and server setup links use &nbsp; inside the text so each label stays on one line.
	 */
	public void writeProjectSetupLink(PrintWriter o, String projectsetup) {
o.print("<a href=\"");
o.print(projectsetup);
o.print("\" class=\"navtoptext\">Project&nbsp;Setup</a>&nbsp; &#149; &nbsp;");
	}

	public void writeServerSetupLink(PrintWriter o, String serversetup) {
o.print("<a href=\"");
o.print(serversetup);
o.print("\" class=\"navtoptext\">Server&nbsp;Setup</a>&nbsp; &#149; &nbsp;");
	}

	/**
	 * The Help link closes the navtoptext span. The rest of the method closes the bar, adds a
	 * one-pixel spacer row and opens the Go To row, ending after its label cell.
	 */
	public void writeAfterSetupLinks(PrintWriter o) {
o.print("<a href=\"");
o.print(helplink_);
o.println("\" class=\"navtoptext\">Help</a>&nbsp;&nbsp;</span> ");
o.println("          </td>");
o.println("        </tr>");
o.println("      </table>");
o.println("    </td>");
o.println("  </tr>");
o.println("  <tr> ");
o.println("    <td colspan=\"2\" height=\"1\"><spacer height=\"1\" width=\"1\" ");
o.println();
o.println("type=\"block\"></td>");
o.println("  </tr>");
o.println("</table><table border=\"0\" cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">");
o.println("  <tr class=\"lightcolor\"> ");
o.println("    <td> ");
o.println("      <table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" width=\"100%\">");
o.println("          <tr> ");
o.println("    <td> ");
o.println("      <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
o.println("          <tr> ");
o.println("            <td>&nbsp;</td>");
o.print("            <td class=\"sansblacknoline\"><span class=\"size2\">Go&nbsp;To&nbsp;</span></td>");
	}

	/**
	 * Opens a cell and a select that stay open until writeAfterOptions and writeAfterSel run.
	 */
	public void writeSel(PrintWriter o, String selname) {
o.print("<td><select name=\"");
o.print(selname);
o.print("\" class=\"size3\">");
	}

	/**
	 * sel is printed right after "<option" with no space, so it must bring its own leading space.
	 * For example, sel " selected" and name "Week" give "<option selected>Week</option>", and an
	 * empty sel gives a plain option.
	 */
	public void writeNOption(PrintWriter o, String sel, String name) {
o.print("<option");
o.print(sel);
o.print(">");
o.print(name);
o.print("</option>");
	}

	/**
	 * Same as writeNOption but with a value attribute. For example, value "7", sel "" and name
	 * "Week" give "<option value="7">Week</option>".
	 */
	public void writeValOption(PrintWriter o, String value, String sel, String name) {
o.print("<option value=\"");
o.print(value);
o.print("\"");
o.print(sel);
o.print(">");
o.print(name);
o.print("</option>");
	}

	public void writeAfterOptions(PrintWriter o) {
o.print("</select>");
	}

	public void writeAfterSel(PrintWriter o) {
o.print("&nbsp;</td>");
	}

	/**
	 * Writes the GO button that calls showView, closes the Go To tables, and opens the right-hand
	 * search table ending with the Search link.
	 */
	public void writeAfterProjectTypeSliceVolumeSelectors(PrintWriter o) {
o.println("<td> ");
o.println("              <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
o.println("                <tr> ");
o.println("                  <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><b class=\"size3\"><a href=\"javascript:showView()\" class=\"sansblacknoline\">&nbsp;GO&nbsp;</a></b></td>");
o.println("                </tr>");
o.println("              </table>");
o.println("	      </td></tr>");
o.println("      </table>");
o.println("    </td>");
o.println("    <td align=\"right\"> ");
o.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
o.println("                <tr> ");
o.println("                  <td class=\"size3\">&nbsp;</td>");
o.print("                  <td class=\"size3\"><a href=\"");
o.print(searchurl_);
// The onclick returns the result of moreSearchOptions, and a false result stops the browser from
// following searchurl_.
o.print("\" onclick=\"return moreSearchOptions(event)\" class=\"sansblacknoline\">Search</a>&nbsp;&nbsp;</td>");
	}

	/**
	 * Writes the search box and its GO button, closes every table down to the outer one, and opens
	 * a new full-width table without closing it.
	 */
	public void writeAfterSearchScopeSelector(PrintWriter o) {
o.println();
o.println("			<td nowrap>");
o.print("			  <input onkeypress=\"return enterOnRS(event)\" name=\"searchfor\" value=\"");
// rsexp_ is the only value in the class passed through escapeAttribute, because it lands inside a
// quoted value attribute.
o.print(escapeAttribute(rsexp_));
o.println("\" class=\"size3\" size=\"20\" onfocus=\"gotfocus();\">");
o.println("			</td><td class=\"size3\">&nbsp;");
o.println("			</td><td>");
o.println("              <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
o.println("                <tr> ");
o.println("                  <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><b class=\"size3\"><a href=\"javascript:gosearch()\" class=\"sansblacknoline\">&nbsp;GO&nbsp;</a></b></td>");
o.println("                </tr>");
o.println("              </table>");
o.println("			</td></tr>");
o.println("           </table></td></tr>");
o.println("       </table></td></tr>");
o.println("</table>");
o.print("<table border=\"0\" cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">");
	}

	/**
	 * Replaces the five markup-significant characters with entities one character at a time. For
	 * example, a"b&c becomes a&quot;b&amp;c. Text that is already escaped gets escaped again, so
	 * &amp; turns into &amp;amp;. A null input comes back as null, and PrintWriter then prints the
	 * word null.
	 */
	private static String escapeAttribute(String s) {
		if (s == null) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes a right-aligned row that shows rserror unescaped in red after a run of non-breaking
	 * spaces.
	 */
	public void writeRSError(PrintWriter o, String rserror) {
o.println();
o.println("  <tr> ");
o.println("    <td colspan=\"2\" align=\"right\"> ");
o.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"135\">");
o.println("        <tr bgcolor=\"#eeeeee\"> ");
o.println("          <td valign=\"bottom\"><img src=\"/images/modern/angle_navbottom.gif\" width=\"14\" height=\"14\"></td>");
o.print("          <td nowrap valign=\"top\" class=\"size2\"><span class=\"sansblacknoline\"><font color=\"#ff0000\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
o.print(rserror);
o.println("&nbsp;&nbsp;</font></span></td>");
o.println("        </tr>");
o.println("      </table>");
o.println("    </td>");
o.print("  </tr>");
	}

	/**
	 * Opens the date navigation row with a back button pointing at prevurl_, then starts the title
	 * cell as "viewtitle: daterange" and leaves that cell open.
	 */
	public void writeAfterRSError(PrintWriter o) {
o.println();
o.println("  <tr> ");
o.println("    <td> ");
o.println("      <table border=\"0\">");
o.println("        <tr> ");
o.println("          <td width=\"30\">&nbsp;</td>");
o.println("          <td>");
o.println("	    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
o.println("	      <tr class=\"lightcolor\">");
o.print("	        <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"");
o.print(prevurl_);
o.println("\"><img border=\"0\" src=\"/images/modern/button/back.gif\" width=\"11\" height=\"12\"></a></td>");
o.println("	      </tr>");
o.println("	    </table>");
o.println("	  </td>");
o.print("	  <td nowrap class=\"size4\" align=\"center\"><font color=\"#999999\" class=\"contentbold\">");
o.print(viewtitle_);
o.print(": ");
o.print(daterange_);
o.print("</font>");
	}

	/**
	 * Adds a second line to the open title cell. For example, pstart "A" and pend "B" give
	 * "(perspective A to B)", followed by an x link to cancelPerspectiveURL.
	 */
	public void writePerspectiveRange(PrintWriter o, String pstart, String pend, String cancelPerspectiveURL) {
o.println("<br>");
o.print("<span class=\"contentgrey\"><span class=\"size3\"><i>(perspective ");
o.print(pstart);
o.print(" to ");
o.print(pend);
o.print(") <a href=\"");
o.print(cancelPerspectiveURL);
o.print("\">x</a></i></span></span>");
	}

	/**
	 * Closes the title cell, adds the next button from nexturl_, the Reset to Today link and a
	 * More Search Options link that reuses searchurl_, then closes the table and the form.
	 */
	public void writeAfterPerspectiveRange(PrintWriter o, String todayurl) {
o.println("</td>");
o.println("	  <td>");
o.println("	    <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
o.println("	      <tr class=\"lightcolor\">");
o.print("	        <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><a href=\"");
o.print(nexturl_);
o.println("\"><img border=\"0\" src=\"/images/modern/button/next.gif\" width=\"11\" height=\"12\"></a></td>");
o.println("	      </tr>");
o.println("	    </table>");
o.println("	  </td>");
o.print("          <td class=\"size2\" align=\"right\"><span class=\"sansgreynoline\">| Reset to <a href=\"");
o.print(todayurl);
o.println("\">Today</a></span></td>");
o.println("        </tr>");
o.println("      </table>");
o.println("    </td>");
o.println("    <td nowrap align=\"right\" valign=\"top\" width=\"140\"> ");
o.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"135\">");
o.println("        <tr class=\"lightcolor\"> ");
o.println("          <td valign=\"bottom\"><img src=\"/images/modern/angle_navbottom.gif\" width=\"14\" height=\"14\"></td>");
o.print("          <td nowrap valign=\"top\" class=\"size2\">&nbsp;&nbsp;<a href=\"");
o.print(searchurl_);
o.println("\" onclick=\"return moreSearchOptions(event)\" class=\"sansblacknoline\">More Search Options</a>&nbsp;&nbsp;</td>");
o.println("        </tr>");
o.println("      </table>");
o.println("    </td>");
o.println("  </tr>");
o.println("</table>");
o.println("</form>");
o.print("<script TYPE=\"text/javascript\"  language=\"JavaScript\">setupHeader();</script>");
	}

	/**
	 * The final print of an empty string writes nothing, and the output ends with the two blank
	 * lines before it.
	 */
	public void writeEndPage(PrintWriter o) {
o.println();
o.println("</body>");
o.println("</html>");
o.println();
o.println();
o.print("");
	}


	/**
	 * Set by a field initializer, so the server call runs once for every new instance, under every
	 * constructor, before the constructor body runs.
	 */
	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	private Context context_ = null;
	private String daterange_ = null;
	private String formaction_ = null;
	private String formhiddens_ = null;
	private String headerformname_ = null;
	private String helplink_ = null;
	private String licenseExpirationInfo_ = null;
	private String logout_ = null;
	private String logouttxt_ = null;
	private String nexturl_ = null;
	private String prevurl_ = null;
	/**
	 * Search text shown in the search box, stored raw and escaped only when written.
	 */
	private String rsexp_ = null;
	private String searchurl_ = null;
	private String viewtitle_ = null;
	/**
	 * Copies each argument into its field unchanged and leaves context_ null.
	 */
	public modernHeader(String daterange, String formaction, String formhiddens, String headerformname, String helplink, String licenseExpirationInfo, String logout, String logouttxt, String nexturl, String prevurl, String rsexp, String searchurl, String viewtitle) {
		daterange_=daterange;
		formaction_=formaction;
		formhiddens_=formhiddens;
		headerformname_=headerformname;
		helplink_=helplink;
		licenseExpirationInfo_=licenseExpirationInfo;
		logout_=logout;
		logouttxt_=logouttxt;
		nexturl_=nexturl;
		prevurl_=prevurl;
		rsexp_=rsexp;
		searchurl_=searchurl;
		viewtitle_=viewtitle;
	}
	/**
	 * Leaves every string field null, so each method that reads a field prints the word null in
	 * its place.
	 */
	public modernHeader() {
	}
	/**
	 * Same as the string-only constructor but also stores the Context.
	 */
	public modernHeader(Context context, String daterange, String formaction, String formhiddens, String headerformname, String helplink, String licenseExpirationInfo, String logout, String logouttxt, String nexturl, String prevurl, String rsexp, String searchurl, String viewtitle) {
		context_=context;
		daterange_=daterange;
		formaction_=formaction;
		formhiddens_=formhiddens;
		headerformname_=headerformname;
		helplink_=helplink;
		licenseExpirationInfo_=licenseExpirationInfo;
		logout_=logout;
		logouttxt_=logouttxt;
		nexturl_=nexturl;
		prevurl_=prevurl;
		rsexp_=rsexp;
		searchurl_=searchurl;
		viewtitle_=viewtitle;
	}
	/**
	 * Stores only the Context, so every string field stays null, as with the no-argument
	 * constructor.
	 */
	public modernHeader(Context context) {
		context_=context;
	}
}
