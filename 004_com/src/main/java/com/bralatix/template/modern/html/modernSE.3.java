package com.bralatix.template.modern.html;

import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

// The methods here write HTML fragments for nested items, entry spacers,
// attachments, publication dates and emailed entries to a PrintWriter.
public class modernSE 
{
	public void writeNestedTitleItem(PrintWriter o, String expandCollapseIcon)
	{
        o.println();
		o.println("          <tr>"); 
		o.println("            <td valign=\"top\" align=\"right\" width=\"10\"><img src=\""+expandCollapseIcon+"\" width=\"18\" height=\"16\"></td>"); 
		o.println("            <td width=\"99%\"><span class=\"size3\"><a href=\"foo\" class=\"contentbold\">RE: Tufte ");
		o.println("              Course Notes</a></span><br>"); 
		o.println("              <span class=\"size3\"><span class=\"contentgrey\">Marketing2345.02c: "); 
		o.println("              Nov 8, 2002 &nbsp;1:23 pm<br>"); 
		o.println("              Posted by <a href=\"foo\">demo</a><br>"); 
		o.println("              <img src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" align=\"top\">3 "); 
		o.println("              Cross References</span></span></td>"); 
		o.print("          </tr>");
	}

	public void writeNestedItem(PrintWriter o)
	{
        o.println();
		o.println("          <tr> "); 
		o.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.println("            <td onMouseOver = \"this.className = 'tdover'\""); 
		o.println("   onMouseOut = \"this.className='start'\" class=start  oncontextmenu=\"showmenuie5(); return false;\"> "); 
		o.println("              <table border=\"0\" align=\"right\" class=\"bordertopbot\">"); 
		o.println("                <tr> "); 
		o.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic "); 
		o.println("                    name</a></td>"); 
		o.println("                </tr>"); 
		o.println("                <tr> "); 
		o.println("                  <td class=\"size3\"><a href=\"foo\" class=\"contentitalic\">topic "); 
		o.println("                    name</a></td>"); 
		o.println("                </tr>"); 
		o.println("              </table>"); 
		o.println("              <span class=\"size4\"><span id = \"fd1b\" oncontextmenu=\"showmenuie5(); return false;\" class=\"content\">This "); 
		o.println("              is a Discussion paragraph 1. Lorem ipsum dolor sit amet, consectetuer "); 
		o.println("              adipiscing elit, sed diam nonummy nibh euismod tincidunt ut laoreet "); 
		o.println("              dolore magna aliquam erat volutpat. Ut wisi enim ad minim veniam, "); 
		o.println("              quis nostrud exercitation ulliam corper suscipit lobortis nisl ut "); 
		o.println("              aliquip ex ea commodo consequat. </span></span></td>"); 
		o.print("          </tr>");
	}

	public void writeExpandCollapseNone(PrintWriter o)
	{
        o.println();
		o.println("            <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.print("            <td>");
	}

	public void writeNestedEntriesEnd(PrintWriter o)
	{
        o.println();
		o.print("        </table>");
	} 

    public void writeInlineReferencesEnd(PrintWriter o)
    {
        o.println();
        o.println("      </td>");
        o.print("    </tr>");
    }

	public void writeEntrySpacer(PrintWriter o)
	{
        o.println();
		o.println("    <tr >"); 
		o.println("      <td valign=\"top\" align=\"right\">&nbsp;</td>");
		o.println("      <td align=\"center\"> <span class=\"bullet\">- - &#149; - -</span></td>"); 
		o.print("    </tr>");
	}

	public void writeEndContentTable(PrintWriter o)
	{
        o.println();
		o.print("  </table>");
	}

	public void writeBeginAttachmentsSingle(PrintWriter o)
	{
        o. println();
		o.println("<br>");

		o.println("  <span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;"+i18n.core("Attachments")+"&nbsp;</span></span></span> "); 
		o.print("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
	}

	public void writeBeginAttachmentsMultiple(PrintWriter o)
	{
        o.println();
		o.print(" <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	}

	public void writeAttachmentTotal(PrintWriter o, String numattachments, String totalsize)
	{
        o.println();
		o.println("    <tr> ");
		o.println("      <td width=\"15\"><img src=\"/images/modern/icons/ic_attach.gif\" width=\"18\" height=\"16\"></td>");
		o.println("      <td class=\"size3\" width=\"99%\"><span class=\"contentitalic\">"+numattachments+" to this Article</span>&nbsp;&nbsp;<font color=\"#999999\" class=\"size2\"><span class=\"sansitalicnoline\">(Total Size: "+totalsize+")</span></font> </td>"); 
		o.print("    </tr>");
	}

	public void writeBeginAttachmentRows(PrintWriter o)
	{
        o.println();
		o.println("    <tr> "); 
		o.println("      <td width=\"15\">&nbsp;</td>");
		o.println("      <td > "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	}

    public void writeBeginAttachmentView(PrintWriter o)
    {
        o.println();
        o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
    }	

	public void writeBeginAttachmentRow(PrintWriter o)
	{
        o.println();
		o.print("    <tr> ");
	} 

	public void writeAttachmentIcon(PrintWriter o, String attachurl, String attachicon, String width, String height)
	{
		o.print("            <td valign=\"top\" align=\"right\" width=\"10\"><span class=\"size3\"><a href=\""+attachurl+"\"><img src=\""+attachicon+"\" align=\"top\" "+width+" "+height+" alt=\"\" border=\"0\" hspace=\"2\"></a></span></td>");
    } 

	public void writeNoAttachmentIcon(PrintWriter o)
	{
		o.print("            <td valign=\"top\" align=\"right\" width=\"18\"><span class=\"size3\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></span></td>"); 
	}

	public void writeAfterAttachmentIcon(PrintWriter o, String attachnum, String attachurl)
	{
        o.println();		
		o.print("      <td class=\"contentgrey\"><span class=\"size3\">"+attachnum+". <a href=\""+attachurl+"\">");
	}

	public void writeAfterAttachmentIconNoNumber(PrintWriter o, String attachurl)
	{
        o.println();		
		o.print("      <td class=\"contentgrey\"><span class=\"size3\"><a href=\""+attachurl+"\">");
	}

	public void writeAttachmentFilename(PrintWriter o, String fname)
	{
		o.print(fname+"</a>&nbsp;&nbsp;");
	}

	public void writeAttachmentSize(PrintWriter o, String attachsize)
	{
		o.print("("+attachsize+")");
	}
	public void writeAttachmentModifyButton(PrintWriter o, String jsEncodedFileDisplayUrl )
	{
		o.print("&nbsp;<input type=\"button\" class=\"size3\" value=\""+i18n.core("attachment_modify_button_value")+"\" class=\"smallbutton\" onclick=\"showdetails('"+jsEncodedFileDisplayUrl+"', '"+jsEncodedFileDisplayUrl+"' );\" title=\""+i18n.core("attachment_modify_button_title_tip_text")+"\">");
	}
	public void writeAttachmentDesc(PrintWriter o, String desc)
	{
		o.print("<br>"+desc);
	}

	public void writeAttachmentSource(PrintWriter o, String entrylink, String tractionid, String title)
	{
		o.print("<br>from <a href=\""+ entrylink+"\">"+tractionid+": "+title+"</a>");
	} 

	public void writeEndAttachmentRow(PrintWriter o)
	{
		o.println("</span></td>");
		o.print("    </tr>");
	} 

	public void writeBeginEntryShareFolder(PrintWriter o)
	{
        o.println();
		o.print("    <tr><td class=\"contentgrey\">");
	}

	public void writeEndEntryShareFolder(PrintWriter o)
	{
		o.println();
		o.print("    </td></tr>");
	} 
 
	public void writeEndAttachmentsView(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.print("     ");
	} 

	public void writeEndAttachments(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>"); 
		o.print("  </table>"); 
	} 

	public void writeBeginEffectivities(PrintWriter o)
	{
        o.println();
		o.println("<br>");
		o.println("  <span class=\"size2\"><span class=\"colorbox\"><span class=\"colorboxtext\">&nbsp;Publication Dates&nbsp;</span></span></span> "); 
		o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
		o.println("    <tr> ");
		o.println("      <td width=\"15\">&nbsp;</td>");
		o.println("      <td > "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	} 

	public void writeEffectivityRow(PrintWriter o, String projurl, String proj, String datespan)
	{
        o.println();
		o.println("    <tr> ");
		o.print("\t\t\t\t\t<td class=\"contentgrey\"><span class=\"size3\"><a href=\""+projurl+"\">"+proj+"</a></span></td>");
		o.println();
		o.println("\t\t\t\t\t<td class=\"contentgrey\" width=\"99%\"><span class=\"size3\">"+datespan+"</span></td>");
		o.print("    </tr>");
	} 

	public void writeEndEffectivities(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>"); 
		o.print("  </table>");
	} 

	public void writeEmailedEntries(PrintWriter o, String emailedlink)
	{
        o.println();
		o.println("  <span class=\"size2\"><span class=\"colorbox\"><a href=\""+emailedlink+"\" class=\"colorboxtext\">&nbsp;Emailed these Entries&nbsp;</a></span></span> "); 
		o.println("  <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\" class=\"bordertopnews\">");
		o.println("    <tr> ");
		o.println("      <td>&nbsp;</td>");
		o.println("      <td> "); 
		o.print("        <table border=\"0\" width=\"100%\" cellspacing=\"2\" cellpadding=\"4\">");
	} 

	public void writeEmailedRow(PrintWriter o, String entryurl, String entrytitle, String tractionid, String entrydate, String entrytime, String authorlink, String author)
	{
		o.println();
		o.println("          <tr> "); 
		o.println("            <td valign=\"top\" align=\"right\" width=\"18\"><img src=\"/images/modern/px.gif\" width=\"18\" height=\"1\"></td>"); 
		o.print("            <td width=\"99%\"><span class=\"size4\"><a href=\""+entryurl+"\" class=\"contentbold\">"+ entrytitle+"</a></span><br>");
		o.println(); 
		o.print("              <span class=\"size3\"><span class=\"contentgrey\">"+tractionid+": "+entrydate+"&nbsp;"+entrytime+"<br>");
		o.println();
		o.print("              Written by <a href=\""+authorlink+"\">"+author+"</a></span></span> ");
		o.println();
		o.println("            </td>");
		o.print("          </tr>");
	} 

	public void writeAfterEmailedRows(PrintWriter o)
	{
        o.println();
		o.println("        </table>");
		o.println("      </td>");
		o.println("    </tr>");
		o.print("  </table>");
	} 
}
