package com.bralatix.template.modern.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class modernSE
{
    public modernSE( String collector_features, String formaction )
    {
        collector_features_ = collector_features;
        formaction_ = formaction;
    }
    public modernSE( )
    {}
    public modernSE( Context context, String collector_features, String formaction )
    {
        context_ = context;
        collector_features_ = collector_features;
        formaction_ = formaction;
    }
    public modernSE( Context context )
    {
        context_ = context;
    }

    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

    private Context context_ = null;
    private String collector_features_ = null;
    private String formaction_ = null;

    public void writeSummarizePageOption( PrintWriter out, String summarizelink )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a target=\"_top\" href=\"" );
        out.print( summarizelink );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_summarize.gif\" width=\"18\" height=\"16\" border=\"0\" align=\"top\" vspace=\"2\" hspace=\"2\">Summarize</a></td>" );
        out.print( "  </tr>" );
    }

    public void writeNewEntryOption( PrintWriter out, String newentrylink )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a href=\"" );
        out.print( newentrylink );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_newentry.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Add New Article</a></td>" );
        out.print( "  </tr>" );
    }

    public void writeCloseSection( PrintWriter out )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "    </tr>" );
        out.print( "</table>" );
    }

    public void writeWindowsSectionDivider( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Windows</span></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeCrossReferencesWindow( PrintWriter out, String crossreferenceswindowurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a target=\"_top\" href=\"" );
        out.print( crossreferenceswindowurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_crossref.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Cross References</a></td>" );
        out.print( "    </tr>" );
    }

    // the row accepts dropped entries through droppedSomethingOnCollectorTR()
    public void writeCollectorWindow( PrintWriter out, String collectorwindowurl, String collector_name )
    {
        out.println( "" );
        out.println( "    <tr ondragenter=\"return false;\" ondragover=\"return false;\" ondrop=\"droppedSomethingOnCollectorTR()\"> " );
        out.println( "      <td align=\"right\">&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( collectorwindowurl );
        out.print( "\" class=\"content\"><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" vspace=\"2\" border=\"0\" hspace=\"2\" align=\"top\">" );
        out.print( collector_name );
        out.println( "</a></td>" );
        out.print( "    </tr>" );
    }
    public void writeShortcutsWindow( PrintWriter out, String shortcutswindowurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( shortcutswindowurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_shortcut.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Shortcuts</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeContactManagerWindow( PrintWriter out, String cntmanagerurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a href=\"" );
        out.print( cntmanagerurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_addressbook.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Contact Manager</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeProjectDirectoryWindow( PrintWriter out, String projdirurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\" nowrap><a href=\"" );
        out.print( projdirurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_directory.gif\" width=\"18\" height=\"16\" border=\"0\" vspace=\"2\" hspace=\"2\" align=\"top\">Project Directory</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeNavigatorWindow( PrintWriter out, String navigatorurl )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td>&nbsp;</td>" );
        out.print( "      <td class=\"size3\"><a href=\"" );
        out.print( navigatorurl );
        out.println( "\" class=\"content\"><img src=\"/images/modern/icons/ic_navigator.gif\" width=\"18\" height=\"16\" align=\"top\" border=\"0\" vspace=\"2\" hspace=\"2\">Navigator</a></td>" );
        out.print( "    </tr>" );
    }

    public void writeAfterWindowsSection( PrintWriter out )
    {
        out.println( "" );
        out.println( "    <tr> " );
        out.println( "      <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "    </tr>" );
        out.print( "</table>" );
    }

    /*
     *  write the beginning of the slice section
     */
    public void writeBeginSliceCounts( PrintWriter out )
    {
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Slices</span></span> " );
        out.println( "        " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeSliceCount( PrintWriter out, String slicelink, String slicetitle, String entrycount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td class=\"size2\" align=\"right\">&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;</span>&nbsp;<a href=\"" );
        out.print( slicelink );
        out.print( "\" class=\"content\">" );
        out.print( slicetitle );
        out.print( "</a><span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( entrycount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterSliceCounts( PrintWriter out )
    {
        out.println( "" );
        out.print( "        </table>" );
    }

    /////////////////////////////////////////////////////////////////////////////////////////////

    public void writeBeginOnThisPage( PrintWriter out )
    {
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;On this Page</span></span> " );
        out.println( "        " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeTopicCount( PrintWriter out, String topiclink, String topictitle, String entrycount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td class=\"size2\" align=\"right\">&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;</span>&nbsp;<a href=\"" );
        out.print( topiclink );
        out.print( "\" class=\"content\">" );
        out.print( topictitle );
        out.print( "</a><span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( entrycount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterTopicCounts( PrintWriter out )
    {
        out.println( "" );
        out.println( "        </table>" );
        out.print( "<!-- #EndLibraryItem -->" );
	}

    ///////////////////////////////////////////////////////////////////////////////////////
    /*
     *   Opens the Cross References sidebar section, its title linking to the given url
     */
    public void writeSidebarReferences( PrintWriter out, String xrefwindowurl )
    {
        out.print( "<!-- #BeginLibraryItem \"../Library/sidebar_relatedlinks.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a target=\"_top\" href=\"" );
        out.print( xrefwindowurl );
        out.println( "\" class=\"sectiontitle\">&nbsp;Cross References</a></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeReferenceCountRow( PrintWriter out, String reftypeurl, String reftypename, String refcount )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"" );
        out.print( reftypeurl );
        out.print( "\" class=\"content\">" );
        out.print( reftypename );
        out.print( "</a> <span class=\"size2\"><span class=\"contentgrey\"> (" );
        out.print( refcount );
        out.println( ")</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterReferenceCountRows( PrintWriter out )
    {
        out.println( "" );
        out.print( "</table>" );
    }


    public void writeBeginReferenceTitleSection( PrintWriter out, String reftypeurl, String reftypename, String refcount )
    {
        out.println( "" );
        out.print( "<span class=\"dash\">--</span><span class=\"size2\"><a href=\"" );
        out.print( reftypeurl );
        out.print( "\" class=\"sectiontitle\">&nbsp;" );
        out.print( reftypename );
        out.print( "</a></span> <span class=\"size2\"><span class=\"contentgrey\">(" );
        out.print( refcount );
        out.println( ")</span></span> " );
        out.print( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
    }

    public void writeReferenceTitleRow( PrintWriter out, String reflink, String refitstitle, String refitscode, String refitsdate, String refitsauthor )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"" );
        out.print( reflink );
        out.print( "\" class=\"content\">" );
        out.print( refitstitle );
        out.println( "</a><br>" );
        out.print( "      <span class=\"size2\"><span class=\"contentgrey\">" );
        out.print( refitscode );
        out.print( " - " );
        out.print( refitsdate );
        out.print( " by " );
        out.print( refitsauthor );
        out.println( "</span></span></td>" );
        out.print( "  </tr>" );
    }

    public void writeMoreReferencesRow( PrintWriter out, String morerefslink, String reftypename )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td>&nbsp;</td>" );
        out.print( "    <td class=\"size3\"><a href=\"" );
        out.print( morerefslink );
        out.print( "\" class=\"contentitalic\">:::More " );
        out.print( reftypename );
        out.println( ":::</a></td>" );
        out.print( "  </tr>" );
    }

    public void writeAfterMoreReferencesRow( PrintWriter out )
    {
        out.println( "" );
        out.println( "  <tr> " );
        out.println( "    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    public void writeSidebarNotYetImplemented( PrintWriter out )
    {
        out.println( "<!-- #BeginLibraryItem \"../Library/sidebar_seealso.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"sectiontitle\">&nbsp;See Also</a></span> " );
        out.println( "        " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Tufte course notes</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> BIZDEV235 - 5 Jun " );
        out.println( "              2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Wireless apps give CRM users new options</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> MARKETING2345 - 5 " );
        out.println( "              Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../Library/foo\" " );
        out.println();
        out.println( "class=\"content\">Another Title</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> DESIGN3452 - 5 Jun " );
        out.println( "              2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" " );
        out.println();
        out.println( "type=\"block\"></td>" );
        out.println( "          </tr>" );
        out.println( "        </table><!-- #EndLibraryItem --><!-- #BeginLibraryItem \"../Library/sidebar_myshortcuts.lbi\" --><span class=\"dash\">--</span><span class=\"size2\"><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"sectiontitle\">&nbsp;My Shortcuts</a></span> " );
        out.println( "        " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"> <span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Design Newspage</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> Week view</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Wireless apps give CRM users new options</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> MARKETING346 - 5 Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td align=\"right\">&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><span class=\"bullet\">&#149;&nbsp;</span><a href=\"../foo\" " );
        out.println();
        out.println( "class=\"content\">Another Title</a><br>" );
        out.println( "              <span class=\"size2\"><span class=\"contentgrey\"> DESIGN2362 - 5 Jun 2002 by jqp</span></span></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td>&nbsp;</td>" );
        out.println( "            <td class=\"size3\"><a href=\"../Library/foo\" class=\"contentitalic\">:::More Shortcuts:::</a></td>" );
        out.println( "          </tr>" );
        out.println( "          <tr> " );
        out.println( "            <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" " );
        out.println();
        out.println( "type=\"block\"></td>" );
        out.println( "          </tr>" );
        out.print( "        </table><!-- #EndLibraryItem -->" );
    }

    /*
     *   Tip about the Collector (for the sidebar)
     */
    public void writeCollectorTip( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "    <td align=\"right\">&nbsp;</td>                                     " );
        out.println( "    <td class=\"size3\"> <span class=\"content\">Drag entries into the Collector to get all of the Articles you select in one View.</span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr> " );
        out.println( "    <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    } // end of writeCollectorTip

    public void writeIE5tip( PrintWriter out )
    {
        out.println( "<!-- #BeginLibraryItem \"../Library/sidebar_tip.lbi\" -->" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.println( "   <td class=\"size3\"><span class=\"content\">If using Internet Explorer 5.0, right mouse click over an article's " );
        out.println( "              paragraph or title for more options.</span></td>" );
        out.println();
        out.println( "  </tr>" );
        out.println( "  <tr>" );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.println( "</table>" );
        out.print( "<!-- #EndLibraryItem -->" );  /* NO TRAILING NEWLINE */
    }

    /////////////////////////////////////////////////////////////////////////////
    /*
     *   Opens the Newsfeeds sidebar section; the links are written between this and writeEndNewsfeedLinks
     */

    public void writeBeginNewsfeedLinks( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Newsfeeds</span></span>" );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.print( "   <td class=\"size3\"><span class=\"content\">" );
    }

    public void writeEndNewsfeedLinks( PrintWriter out )
    {
        out.println( "" );
        out.println( "   </span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr>" );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    public void writeBeginProjectShareFilesPortlet( PrintWriter out )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span><span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Shared Files</span></span>" );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.print("  <tr><td width=\"100%\">");
    }

    public void writeEndProjectShareFilesPortlet( PrintWriter out )
    {
        out.println( "" );
        out.println( "  </td></tr>" );
        out.print( "</table>" );
    }

    public void writeEndSidebar( PrintWriter out )
    {
        out.println( "" );
        out.println( "      </td>" );
        out.println( "    </tr>" );
        out.println( "  </table>" );
        out.print( "</div>"  );
    }

    public void writeCallResize( PrintWriter out )
    {
        out.println( "" );
        out.println( "<script language=\"JavaScript\">" );
        out.println( "<!--" );
        out.println( "// these were in onLoad, but the context menu code from WebTechniques" );
        out.println( "// sets onLoad, so let's try calling this here. [jqp]" );
        out.println( "getfocus();" );
        out.println( "jun_DivAlign('sidebar','content','r','','15','0')" );
        out.println( "//-->" );
        out.print( "</script>" );
    }

    public void writeRightClickTargetedForm( PrintWriter out, String formname, String formactionurl, String formvariables )
    {
        out.println( "" );
        out.print( "<form name=\"" );
        out.print( formname );
        out.print( "fm\" target=\"" );
        out.print( formname );
        out.print( "\" method=\"post\" action=\"" );
        out.print( formactionurl );
        out.print( "\">" );
        out.print( formvariables );
        out.println( "" );
        out.println( "<input type=\"hidden\" name=\"action\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"curentry\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"curitem\" value=\"\">" );
        out.println( "<input type=\"hidden\" name=\"form\" value=\"modernbody\">" );
        out.print( "</form>" );
    }

    public void writeEndPage( PrintWriter out )
    {
        out.println( "" );
        out.println( "</body>" );
        out.println( "</html>" );
        out.print( "" );
    }

    /*
     *  Sidebar tip showing the given text
     */
    public void writeSidebarMenutip( PrintWriter out, String tiptext )
    {
        out.println( "" );
        out.println( "<span class=\"dash\">--</span>" );
        out.println( "<span class=\"size2\"><span class=\"sectiontitle\">&nbsp;Tip</span></span> " );
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"3\" width=\"130\">" );
        out.println( "  <tr> " );
        out.println( "   <td align=\"right\">&nbsp;</td>" );
        out.print( "   <td class=\"size3\"><span class=\"content\">" );
        out.print( tiptext );
        out.println( "</span></td>" );
        out.println( "  </tr>" );
        out.println( "  <tr> " );
        out.println( "   <td colspan=\"2\" height=\"8\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>" );
        out.println( "  </tr>" );
        out.print( "</table>" );
    }

    public void writeEndSidebarAgain( PrintWriter out )
    {
        out.println( "" );
        out.println( "</td>" );
        out.println( "    </tr>" );
        out.println( "  </table>" );
        out.print( "</div>         " );
    }
}
