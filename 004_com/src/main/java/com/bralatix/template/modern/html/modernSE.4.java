package com.bralatix.template.modern.html;

import java.io.PrintWriter;

/**
 * Emits the HTML of one page template as fragments, each method writing a piece that opens or
 * closes elements left open by its neighbours, so callers must invoke them in page order or the
 * markup nests wrongly.
 */
public class modernSE {

    /**
     * Used as the action of both the footer form and the urloverride form; nothing in this class
     * assigns it.
     */
    private String formaction_ = null;

    /**
     * Writes fixed sample content only; no argument but the writer is used.
     */
    public void writeNotYetImplemented( PrintWriter out ) {
	out.println();
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Tasks/FYIs&nbsp;</a></span></span> ");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td width=\"10\"><img src=\"/images/modern/icons/ic_alert_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">2 Tasks/FYIs ");
	out.println("        related to this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Task/FYI</font></a>)</span></font></td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td>&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/icons/task_low.gif\" width=\"18\" height=\"16\"></td>");
	out.println("            <td width=\"99%\"><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Need ");
	out.println("              Joe Smith's resume</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              assigned to <a href=\"foo\">usera</a> by <a href=\"foo\">userb</a></span></span> ");
	out.println("            </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">FYI: Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              assigned to <a href=\"foo\">userc</a> by <a href=\"foo\">userb</a></span></span> ");
	out.println("            </td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Discussions&nbsp;</a></span></span> ");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td><img src=\"/images/modern/icons/ic_discuss_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">32 Discussions ");
	out.println("        on this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Discussion</font></a>)</span></font> ");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>");
	out.println("            <td width=\"99%\"> <span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Tufte ");
	out.println("              course notes</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Wireless ");
	out.println("              apps give CRM users new options</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Wireless ");
	out.println("              apps give CRM users new options</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Title</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm<br>");
	out.println("              Written by <a href=\"foo\">userb</a></span></span> </td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td>&nbsp;</td>");
	out.println("            <td class=\"size3\"><a href=\"foo\" class=\"noline\"><b>&lt;</b> <i>Previous</i></a> ");
	out.println("              <span class=\"contentgrey\">-(Showing 5 of 32 Discussions)-</span> ");
	out.println("              <a href=\"foo\" class=\"noline\"><i>Next</i> <b>&gt;</b></a></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\"foo\" ");
	out.println();
	out.println("class=\"colorboxtext\">&nbsp;Personal Notes&nbsp;</a></span></span>");
	out.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	out.println("    <tr> ");
	out.println("      <td><img src=\"/images/modern/icons/ic_note_minus.gif\" width=\"18\" height=\"16\"></td>");
	out.println("      <td class=\"size3\" width=\"99%\"><a href=\"foo\" class=\"contentitalic\">2 Personal ");
	out.println("        Notes related to this Article</a>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span ");
	out.println();
	out.println("class=\"sansitalicnoline\">(+ Add a <a href=\"#\"><font color=\"#999999\">New Personal ");
	out.println("        Note</font></a>)</span></font> </td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	out.println("      <td valign=\"top\" align=\"right\" width=\"10\">&nbsp;</td>");
	out.println("      <td> ");
	out.println("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>");
	out.println("            <td width=\"99%\"><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">This ");
	out.println("              is Similar to the proposal by usera</a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm</span></span></td>");
	out.println("          </tr>");
	out.println("          <tr> ");
	out.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
	out.println("            <td><span class=\"size4\"><a href=\"foo\" class=\"contentbold\">Another ");
	out.println("              Personal Note </a></span><br>");
	out.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: ");
	out.println("              Nov 8, 2002 &nbsp;1:23 pm</span></span></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	// Ends with a library item marker and no newline, so the next fragment continues on the same
	// line.
	out.print("  <!-- #BeginLibraryItem \"/images/modern/Library/footer3.lbi\" -->");
    }

    /**
     * Opens a table and row that writeAfterBrowseTopicArchive closes; writeTopIcon and
     * writeAfterTopIcon add cells in between.
     */
    public void writeFooterBegin( PrintWriter out ) {
	out.println();
	out.println("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
	out.print("  <tr> ");
    }

    public void writeTopIcon( PrintWriter out ) {
	out.println();
	out.println("    <td valign=\"top\" width=\"30\" class=\"size2\"><a href=\"#\" class=\"sansgreynoline\"><img src=\"/images/modern/a_top3.gif\" width=\"11\" height=\"9\" border=\"0\"><br>");
        out.print("      TOP</a></td>");
    }

    /**
     * Opens the centre cell left open for the entry count and archive fragments.
     */
    public void writeAfterTopIcon( PrintWriter out ) {
	out.println();
	out.print("    <td align=\"center\">");
    }

    /**
     * numentries is inserted verbatim and followed by a full stop.
     */
    public void writeNumEntries( PrintWriter out, 
				 String numentries ) {
	out.print("<center><p class=\"size2\"><span class=\"sansgreynoline\">");
	out.print(numentries);
	out.print(".</span></p></center>");
    }

    /**
     * The date inputs cap input at 10 characters, the length of mm/dd/yyyy.
     */
    public void writeBrowseTopicArchiveNotYetImplmented( PrintWriter out ) {

	out.println();
	out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" bgcolor=\"#666666\">");
	out.println("        <tr> ");
	out.println("          <td class=\"size2\"><span class=\"sanswhitenoline\">&nbsp;Browse Topic Name Archive: ");
	out.println("            <input type=\"text\" name=\"textfield\" value=\"mm/dd/yyyy\" size=\"12\" maxlength=\"10\" class=\"size2\">");
	out.println("            through ");
	out.println("            <input type=\"text\" name=\"textfield2\" size=\"12\" maxlength=\"10\" class=\"size2\"></span>");
	out.println("            <input type=\"image\" border=\"0\" name=\"imageField222\" src=\"/images/modern/arrow_go.gif\" width=\"17\" height=\"17\">");
	out.println("          </td>");
	out.println("        </tr>");
	out.print("      </table>");
    }

    public void writeAfterBrowseTopicArchive( PrintWriter out ) {
	out.println();
	out.println("    </td>");
	out.println("  </tr>");
	out.print("</table>");
    }    

    /**
     * Closes the body form, which must already be open, then writes a separate urloverride form
     * that is complete in itself.
     */
    public void writeCloseBodyForm( PrintWriter out,
				    String tractionids ) { 
	out.println();
	// The ids go into the value attribute verbatim, so the caller supplies text already fit for an
	// attribute.
	out.print("<input type=\"hidden\" name=\"entryid\" value=\"");
	out.print(tractionids);
	out.println("\">");
	out.println("</form>");
	out.print("<form name=\"urloverride\" method=\"post\" action=\"");
	out.print(formaction_);
	// The urloverride value starts empty and the form targets _top, so a submit replaces the whole
	// window rather than a frame.
	out.print("\" target=\"_top\"><input type=\"hidden\" name=\"urloverride\" value=\"\"></form>");
    }




    /**
     * Opens footerform, which stays open through the chunk navigation until writeEndChunkNav
     * closes it.
     */
    public void writeBeginChunkNav( PrintWriter out,
				    String footerhiddens ) {
	out.println();
	out.print("<form name=\"footerform\" method=\"get\" action=\"");
	out.print(formaction_);
	out.print("\">");
	// footerhiddens is written verbatim inside the form, so it must be ready-made hidden input
	// markup.
	out.print(footerhiddens);
	out.println();

	out.println("<table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("  <tr> ");
	// Leaves a table, row and cell open; writeAfterNextPrevLinks closes them.
	out.print("    <td align=\"right\" valign=\"bottom\"> ");
    }

    /**
     * Opens a table, row, cell and span; the previous, divider, page and next fragments fill the
     * span and writeAfterNextChunk closes them.
     */
    public void writeBeginNextPrevLinks( PrintWriter out ) {
	out.println();
	out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("        <tr class=\"darkcolor\"> ");
	out.println("          <td nowrap valign=\"top\"><img src=\"/images/modern/angle_navtop.gif\" width=\"18\" height=\"18\"></td>");
	out.print("          <td class=\"size2\" nowrap><span class=\"navtoptext\">");
    }

    /**
     * The link target is written verbatim into href.
     */
    public void writePrevChunk( PrintWriter out, 
				String previouschunk ) {
	out.print("<b><a href=\"");
	out.print(previouschunk);
	out.print("\" class=\"navtoptext\">&lt;&lt; PREVIOUS</a></b>");
    }

    public void writeNextPreviousDivider( PrintWriter out ) {
	out.print("&nbsp;|&nbsp;");
    } 


    /**
     * Writes one page link; pagelink and pagenum are inserted as given.
     */
    public void writePageChunk( PrintWriter out, 
				String pagelink,
				String pagenum ) {
	out.print(" <a href=\"");
	out.print(pagelink);
	out.print("\" class=\"navtoptext\">");
	out.print(pagenum);
	out.print("</a> ");
    }

    /**
     * Marks the current page as bold text between dashes, for example "3" gives -3-, with no link.
     */
    public void writeCurrentChunk( PrintWriter out, 
				   String pagenum ) {
	out.print(" <b>-");
	out.print(pagenum);
	out.print("-</b> ");
    }

    public void writeNextChunk( PrintWriter out, 
				String nextchunk ) {
	out.print("<b><a href=\"");
	out.print(nextchunk);
	out.print("\" class=\"navtoptext\">NEXT &gt;&gt;&nbsp;</a></b>");
    }

    /**
     * Closes the span, cell, row and table opened by writeBeginNextPrevLinks.
     */
    public void writeAfterNextChunk( PrintWriter out ) {
	out.println();
	out.println("</span></td>");
	out.println("          <td align=\"right\" >&nbsp; </td>");
	out.println("        </tr>");
	out.println("        <tr bgcolor=\"#eeeeee\"> ");
	// colspan 3 spans the icon cell, the link cell and the trailing cell of the row above.
	out.println("          <td colspan=\"3\" bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
	out.println("        </tr>");
	out.print("      </table>");	
    }

    /**
     * Closes what writeBeginChunkNav opened, then opens the settings row and leaves the chunksize
     * select open for writeChunkSize.
     */
    public void writeAfterNextPrevLinks( PrintWriter out ) {
	out.println();
	out.println("    </td>");
	out.println("  </tr>");
	out.println("</table>");
	out.println("<table border=\"0\" cellpadding=\"3\" width=\"100%\" cellspacing=\"0\">");
	out.println("  <tr class=\"lightcolor\"> ");
	out.println("    <td class=\"size2\" align=\"center\" width=\"30\">&nbsp;</td>");
	out.println("    <td nowrap> ");
	out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
	out.println("        <tr> ");
	out.println("          <td class=\"size2\" nowrap> <span class=\"sansblacknoline\">Show </span></td>");
	out.println("          <td nowrap>");
	out.print("            <select name=\"chunksize\" class=\"size2\">");
    }
  
    /**
     * sel is written into the option tag as is, so a caller passes the selected attribute or an
     * empty string; one option per call.
     */
    public void writeChunkSize( PrintWriter out,
				String size,
				String sel ) {
	out.print("<option value=\"");
	out.print(size);
	out.print("\" ");
	out.print(sel);
	out.print(">");
	out.print(size);
	out.print("</option>");
    }

    /**
     * Closes the chunksize select and writes the sort select; sort_forward and sort_reverse are
     * inserted into the option tags, so one of them normally carries the selected attribute.
     */
    public void writeAfterFooterChunkSizes( PrintWriter out,
					    String sort_forward,
					    String sort_reverse ) {
	out.println();
	out.println("            </select>");
	out.println("          </td>");
	out.println("          <td class=\"size2\"><span class=\"sansblacknoline\">per&nbsp;page&nbsp;sorted&nbsp;by&nbsp;</span></td>");
	out.println("          <td nowrap>");
	out.println("            <select name=\"sort\" class=\"size2\">");
	// Value 2 sorts newest first and 1 oldest first; the server reads these numbers from the sort
	// field.
	out.print("              <option value=\"2\" ");
	out.print(sort_forward);
	out.println(">newest first</option>");
	out.print("              <option value=\"1\" ");
	out.print(sort_reverse);
	out.println(">oldest first</option>");
	out.println("            </select>");
	out.println("          </td>");
	out.println("          <td> ");
	out.println("              <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("                <tr> ");
	// GO submits footerform by name, so that form name must match the one in writeBeginChunkNav.
	out.println("                  <td onMouseOver = \"this.className = 'buttonovernav'\" onMouseDown = \"this.className = 'buttonclicknav'\" onMouseOut = \"this.className='buttonoutnav'\" class=buttonoutnav width=\"11\" height=\"12\" nowrap><b class=\"size3\"><a href=\"javascript:document.footerform.submit()\" class=\"sansblacknoline\">&nbsp;GO&nbsp;</a></b></td>");
	out.println("                </tr>");
	out.println("              </table>");
	out.println("          </td>");
	out.println("        </tr>");
	out.println("      </table>");
	out.println("    </td>");
	// Leaves a cell open for writeChunkShowAll; writeAfterChunkShowAll closes it.
	out.print("    <td class=\"size3\" align=\"right\">");
    }

    public void writeChunkShowAll( PrintWriter out, 
				   String alllink ) {
	out.print("<span class=\"sansblacknoline\"><a href=\"");
	out.print(alllink);
	out.print("\">Show&nbsp;all&nbsp;matching&nbsp;articles&nbsp;</a></span>");
    }

    public void writeAfterChunkShowAll( PrintWriter out ) {
	out.println();
	out.print("    </td>");
    }

    /**
     * Closes the row and table from writeAfterFooterChunkSizes and the footer form.
     */
    public void writeEndChunkNav( PrintWriter out ) {
	out.println();
	out.println("  </tr>");
	out.println("</table>");
	out.print("</form>"); //end of footer links, but body is still open
    }

    /**
     * Opens a table whose rows come from writeModernFooter; nothing in this class closes it.
     */
    public void writeAfterChunkNav( PrintWriter out ) {
	out.println();
	out.print("<table border=\"0\" cellpadding=\"0\" cellspacing=\"4\" width=\"100%\">");
    }

    /**
     * Writes rows into the table opened by writeAfterChunkNav and ends after a row, leaving the
     * table open. Every argument is inserted verbatim.
     */
    public void writeModernFooter( PrintWriter out,
				   String prevurl,
				   String viewtitle,
				   String daterange,
				   String nexturl,
				   String printversion,
				   String privacy,
				   String feedback,
				   String contact,
				   String helplink,
				   String copyright ) {
	out.println();
	out.println("  <tr> ");
	out.println("    <td>&nbsp;</td>");
	out.println("  </tr>");
	out.println("  <tr> ");
	out.println("    <td height=\"1\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
	out.println("  </tr>");
	out.println("  <tr> ");
	out.println("    <td align=\"center\"> ");
	out.println("      <table border=\"0\">");
	out.println("        <tr> ");
	out.print("          <td><a href=\"");
	out.print(prevurl);
	out.println("\"><img border=\"0\" src=\"/images/modern/a_back2.gif\" width=\"14\" height=\"11\"></a></td>");
	out.print("          <td nowrap class=\"size4\"><font color=\"#999999\" class=\"contentbold\">");
	// viewtitle and daterange are concatenated with no separator, so any spacing must be part of
	// the strings.
	out.print(viewtitle);
	out.print(daterange);
	out.println("</font></td>");
	out.print("          <td><a href=\"");
	out.print(nexturl);
	out.println("\"><img border=\"0\" src=\"/images/modern/a_next2.gif\" width=\"14\" height=\"11\"></a></td>");
	out.println("        </tr>");
	out.println("      </table>");
	out.println("    </td>");
	out.println("  </tr>");
	out.println("  <tr> ");
	out.println("    <td height=\"1\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
	out.println("  </tr>");
	out.println("  <tr> ");
	out.print("    <td valign=\"top\" align=\"center\" class=\"size2\" height=\"21\"><a href=\"");
	out.print(printversion);
	// The privacy link is written inside an HTML comment, so the privacy argument is emitted but
	// never shown as a link.
	out.print("\" target=\"_blank\" class=\"sansgreynoline\">print version</a> &nbsp;&#149;&nbsp; <!--<a href=\"");
	out.print(privacy);
	out.print("\" class=\"sansgreynoline\">privacy statement</a> &nbsp;&#149;&nbsp; --><a href=\"");
	out.print(feedback);
	out.print("\" class=\"sansgreynoline\">feedback</a> &nbsp; &#149;&nbsp; <a href=\"");
	out.print(contact);
	out.print("\" class=\"sansgreynoline\">contact us</a> &nbsp;&#149;&nbsp; <a href=\"");
	out.print(helplink);
	out.print("\" class=\"sansgreynoline\">help</a><br><span class=\"sansgreynoline\">");
	out.print(copyright);
	out.println("</span></td>");
	out.print("  </tr>");
    }	
}
