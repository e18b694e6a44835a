/*
 * Builds one HTML page and streams it to the given writer: a news-style project view with a header
 * toolbar, entry listings, a bulletin board and a left-hand menu of stacked panels. display drives
 * the whole output. It calls the write methods in a fixed order and splices literal sample markup
 * between them, passing placeholder tokens of the form #$name$ wherever a fragment takes text.
 * Most fragment methods end with print rather than println, so the next fragment or literal
 * continues on the same output line. The inline JavaScript swap, restore, status and show/hide
 * functions emitted into the head are what the body's mouse and click handlers call.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionWriter;

import java.io.IOException;

import tsi.admin.ServerAdmin;

/**
 * Keeps no per-render state besides the two fields at the end, and every write method works only
 * on the writer passed to it.
 */
public class newspage {

  /**
   * Writes the complete page, from the opening html tag to the closing one, in document order:
   * head scripts, toolbar form, entries, bulletin board, footer, menu, then the absolutely
   * positioned panels. An IOException from the writer propagates at once and leaves whatever was
   * already written as partial output.
   */
  public void display(TractionWriter out) throws IOException {
    // Must come first. It opens html and head and defines the swap, restore and status-message
    // functions the body's handlers call; display itself closes the head further down.
    writeOpen(out);
    // Adds the object-lookup and layer show/hide functions into the still-open head, which the
    // menu links' onClick handlers depend on.
    writeShowHideLayersFunc(out);
    out.println("");
    out.println("  ");
    // The stylesheet supplies the class names used throughout the body, such as entrybody,
    // newspagecategorytitles and bulletinboard. Renaming a class in the markup without changing
    // the stylesheet loses that styling.
    out.println("<link rel=\"stylesheet\" href=\"/share/tsi/styles/normal.css\">");
    // MM_preloadImages creates one Image object per argument and sets its src, so the browser
    // fetches the rollover variants before the pointer reaches them. It does nothing when
    // document.images is absent.
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("function MM_preloadImages() { //v1.2");
    out.println("  if (document.images) {");
    out.println("    var imgFiles = MM_preloadImages.arguments;");
    out.println("    var preloadArray = new Array();");
    out.println("    for (var i=0; i<imgFiles.length; i++) {");
    out.println("      preloadArray[i] = new Image;");
    out.println("      preloadArray[i].src = imgFiles[i];");
    out.println("    }");
    out.println("  }");
    out.println("}");
    out.println("//-->");
    out.println("</script>");
    out.println("");
    out.println("");
    out.println("</head>");
    out.println("");
    out.println("<body bgcolor=\"#FFFFFF\" link=\"#666699\">");
    // Each block below calls MM_preloadImages for one rollover image and is bracketed by
    // Begin/EndBehavior marker comments. The calls run while the body is parsed, so the swapped
    // images can be cached before the first mouseover.
    out.println("<a name=\"top\"></a><!-- #BeginBehavior MM_swapImage28 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/homeicon2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage28 --> <!-- #BeginBehavior MM_swapImage26 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/reclassifyallicon2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage26 --> <!-- #BeginBehavior MM_swapImage25 --> <a name=\"top\"></a> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/rarrow2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage25 --> <!-- #BeginBehavior MM_swapImage8 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/larrow2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage8 --> <!-- #BeginBehavior MM_swapImage27 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/fullbold.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage27 --> <!-- #BeginBehavior MM_swapImage24 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/q3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage24 --> <!-- #BeginBehavior MM_swapImage23 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/p.chron.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage23 --> <!-- #BeginBehavior MM_swapImage22 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/p.cal.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage22 --> <!-- #BeginBehavior MM_swapImage21 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/p.news.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage21 --> <!-- #BeginBehavior MM_swapImage20 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/pub.chron.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage20 --> <!-- #BeginBehavior MM_swapImage19 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/pub.calendar.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage19 --> <!-- #BeginBehavior MM_swapImage18 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/pub.news.2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage18 --> <!-- #BeginBehavior MM_swapImage17 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/today3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage17 --> <!-- #BeginBehavior MM_swapImage16 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/a3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage16 --> <!-- #BeginBehavior MM_swapImage15 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/y3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage15 --> <!-- #BeginBehavior MM_swapImage14 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/m3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage14 --> <!-- #BeginBehavior MM_swapImage13 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/d3.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage13 --> <!-- #BeginBehavior MM_swapImage12 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/brief1.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage12 --> <!-- #BeginBehavior MM_swapImage11 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/brief2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage11 --> <!-- #BeginBehavior MM_swapImage10 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/full2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage10 --> <!-- #BeginBehavior MM_swapImage9 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/specific2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage9 --> <!-- #BeginBehavior MM_swapImage7 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/search2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage7 --> <!-- #BeginBehavior MM_swapImage6 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/dir2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage6 --> <!-- #BeginBehavior MM_swapImage5 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/resources2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage5 --> <!-- #BeginBehavior MM_swapImage4 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/newentry2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage4 --> <!-- #BeginBehavior MM_swapImage3 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/changeview2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage3 --> <!-- #BeginBehavior MM_swapImage2 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/rarrow2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage2 --> <!-- #BeginBehavior MM_swapImage1 --> ");
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("  MM_preloadImages('/images/larrowprevious2.gif');");
    out.println("//-->");
    out.println("</script>");
    out.println("<!-- #EndBehavior MM_swapImage1 --> ");
    // Header form and table: a cell with a date and user name, the time-scale buttons, a date
    // range between previous and next arrows, and a text field. The empty action means a submit
    // posts back to the page's own URL.
    out.println("<form method=\"post\" action=\"\">");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println("    <tr> ");
    out.println("      <td height=\"2\" colspan=\"6\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    // The date and user name here are fixed text; no argument of display feeds them.
    out.println("      <td valign=top height=\"4\" nowrap width=\"12%\" ><span class=\"today\"><font size=\"1\">May ");
    out.println("        15, 1998&nbsp;&nbsp;</font></span><br>");
    out.println("        <span class=\"username\">rlt</span><br>");
    out.println("      </td>");
    out.println("      <td width=\"0%\" valign=\"middle\" height=\"4\"><img src=\"/images/line.ver.gif\" width=\"1\" height=\"22\"></td>");
    // Each time-scale button passes four arguments to MM_swapImage. With four arguments the loop
    // there runs once (i=0 passes i<2, i=3 fails), so the trailing behavior name is never read.
    // The week button sets a status message but has no swap or restore.
    out.println("      <td valign=\"top\" height=\"4\" nowrap width=\"30%\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.d1','document.d1','/images/d3.gif','MM_swapImage13');MM_displayStatusMsg('day');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/d2.gif\" width=\"27\" height=\"25\" name=\"d1\" border=\"0\" alt=\"day\"></a><a href=\"#\" onMouseOver=\"MM_displayStatusMsg('week');return document.MM_returnValue\"><img src=\"/images/w1.gif\" width=\"21\" height=\"25\" name=\"w2\" border=\"0\" alt=\"week\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.m1','document.m1','/images/m3.gif','MM_swapImage14');MM_displayStatusMsg('month');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/m2.gif\" width=\"19\" height=\"25\" name=\"m1\" border=\"0\" alt=\"month\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.q1','document.q1','/images/q3.gif','MM_swapImage24');MM_displayStatusMsg('quarter');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/q2.gif\" width=\"18\" height=\"25\" border=\"0\" name=\"q1\" alt=\"quarter\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.y1','document.y1','/images/y3.gif','MM_swapImage15');MM_displayStatusMsg('year');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/y2.gif\" width=\"18\" height=\"25\" name=\"y1\" border=\"0\" alt=\"year\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.a1','document.a1','/images/a3.gif','MM_swapImage16');MM_displayStatusMsg('all');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/a2.gif\" width=\"18\" height=\"25\" name=\"a1\" border=\"0\" alt=\"all\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.today1','document.today1','/images/today3.gif','MM_swapImage17');MM_displayStatusMsg('today');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/today2.gif\" width=\"54\" height=\"25\" name=\"today1\" border=\"0\" alt=\"today\"></a> ");
    out.println("      </td>");
    out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"left\"> ");
    out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("          <tr> ");
    out.println("            <td align=\"right\" valign=\"top\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.larrow','document.larrow','/images/larrow2.gif','MM_swapImage8')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/larrow.gif\" width=\"27\" height=\"25\" name=\"larrow\" border=\"0\"></a></td>");
    // Fixed date-range label between the two arrow links; display never varies it.
    out.println("            <td align=\"center\" valign=\"bottom\"><span class=\"timeslice\">Jan&nbsp;1,&nbsp;1998&nbsp;-&nbsp;Jan&nbsp;8,&nbsp;1998</span> ");
    out.println("            </td>");
    out.println("            <td align=\"left\" valign=\"top\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.rarrow','document.rarrow','/images/rarrow2.gif','MM_swapImage25')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/rarrow.gif\" width=\"26\" height=\"25\" name=\"rarrow\" border=\"0\"></a></td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"right\" width=\"19%\"> ");
    out.println("        <input type=\"text\" name=\"textfield\" size=\"15\">");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td valign=TOP height=\"2\" colspan=\"5\" ><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
    out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println("          <tr> ");
    out.println("            <td width=\"137\" valign=\"baseline\" height=\"2\"><span class=\"projectname\">RoadRunner</span><br>");
    out.println("            </td>");
    out.println("            <td valign=top align=\"right\" colspan=\"3\" height=\"2\"><img src=\"/images/logo.gif\"  height=\"28\" width=\"312\" border=\"0\" alt=\"Twisted Systems\"></td>");
    out.println("            <td valign=top width=\"22\" align=\"right\" height=\"2\"><a target=\"TractionHelp\" href=\"#{@helplinks#help_reader}\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\"></a></td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("      </td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
    out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println("          <tr> ");
    out.println("            <td valign=\"top\" width=\"148\"><img src=\"/images/newspage.gif\" width=\"130\" height=\"24\" alt=\"newspage\" name=\"newspage\"></td>");
    // Toolbar of view icons. Each anchor swaps in its highlight image on mouseover and restores it
    // on mouseout. Several also set a status message and return document.MM_returnValue so that
    // the message stays in the status bar.
    out.println("            <td valign=top align=\"right\" nowrap colspan=\"2\" width=\"0%\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.brief','document.brief','/images/fullbold.gif','MM_swapImage27')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/briefbold.gif\" width=\"33\" height=\"24\" name=\"brief\" alt=\"Change to Full View\" border=\"0\"></a><a href=\"#\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.newentry1','document.newentry1','/images/newentryicon2.gif','MM_swapImage4');MM_displayStatusMsg('New Entry');return document.MM_returnValue\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/NewEntry.htm','Entry','scrollbars=yes,resizable=yes,width=745,height=792')\"><img src=\"/images/newentryicon1.gif\" width=\"27\" height=\"24\" name=\"newentry1\" border=\"0\" alt=\"New Entry\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.newspage1','document.newspage1','/images/newspageicon4b.gif','MM_swapImage26');MM_displayStatusMsg('Newspage');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/newspageicon4.gif\" width=\"33\" height=\"24\" name=\"newspage1\" alt=\"Newspage\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.contents1','document.contents1','/images/contentsicon2.gif','MM_swapImage28');MM_displayStatusMsg('Contents');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/contentsicon.gif\" width=\"37\" height=\"24\" alt=\"Contents\" name=\"contents1\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.chron1','document.chron1','/images/chronicon2.gif','MM_swapImage29');MM_displayStatusMsg('Chronology');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/chronicon1.gif\" width=\"28\" height=\"24\" alt=\"Chronology\" name=\"chron1\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.resources1','document.resources1','/images/resourcesicon2.gif','MM_swapImage5');MM_displayStatusMsg('Resources');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/ResourceDirectory.htm','','scrollbars=yes,resizable=yes,width=240,height=700')\"><img src=\"/images/resourcesicon1.gif\" width=\"30\" height=\"24\" name=\"resources1\" border=\"0\" alt=\"Resources\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.dir1','document.dir1','/images/dir2.gif','MM_swapImage6');MM_displayStatusMsg('Project Directory');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/DirectoryOfPeople.htm','','scrollbars=yes,width=300,height=500')\"><img src=\"/images/dir1.gif\" width=\"42\" height=\"25\" name=\"dir1\" border=\"0\" alt=\"Project Directory\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.search1','document.search1','/images/searchicon2.gif','MM_swapImage7');MM_displayStatusMsg('Search');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/Search.htm','Search','scrollbars=yes,resizable=yes,width=743,height=728')\"><img src=\"/images/searchicon1.gif\" width=\"27\" height=\"24\" name=\"search1\" border=\"0\" alt=\"Search\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.home1','document.home1','/images/homeicon2.gif','MM_swapImage28')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/homeicon.gif\" width=\"35\" height=\"24\" border=\"0\" name=\"home1\" alt=\"home\"></a><br>");
    out.println("              <span class=\"perspective\">current perspective</span></td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("      </td>");
    out.println("    </tr>");
    out.println("  </table>");
    // Printed without a newline, so writeEntry's opening table tag follows on the same output
    // line. Every seam in display between literal text and a fragment method relies on this
    // print/println pairing.
    out.print("  </form>");
    // The first entry goes through the fragment methods with placeholder tokens, so the output
    // carries the token text itself. For example, the anchor's href is literally #$titleurl$.
    writeEntry(out, "#$titleurl$", "#$titlestyle$", "#$title$");
    // Adds the lead-paragraph row to the table writeEntry left open. It must follow writeEntry
    // because it writes rows but no table tag.
    writeEntryItem(out, "#$leadp$");
    // These rows repeat what writeAfterEntryItems emits, closing the first entry's table as
    // literal text.
    out.println("");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\">&nbsp;</td>");
    out.println("    <td width=\"72%\">&nbsp;</td>");
    out.println("  </tr>");
    out.println("</table>");
    out.print("");
    // The second entry repeats writeEntry's markup as literal text. It then finishes with fragment
    // methods: the ellipsis row, and writeAfterEntryItems, which closes this table.
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.println("    <td colspan=\"2\"> ");
    out.println("      ");
    out.println("      <p><a href=\"#$titleurl$\" class=\"#$titlestyle$\">#$title$</a></p>");
    out.println("    </td>");
    out.print("  </tr>");
    writeEntryItemWithEllipsis(out, "#$leadp$", "#$ellipsisurl$");
    writeAfterEntryItems(out);
    out.println("");
    // Two complete entries written as literal sample markup. Each sits in its own table with a
    // title row, a body row and a blank spacer row, the same shape the entry methods produce.
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.println("    <td colspan=\"2\"> ");
    out.println("      <div align=\"left\"><a href=\"file:///C%7C/Traction/New%20Site/Traction1037.full.htm\" class=\"brieflynoted\">More ");
    out.println("        notes from Sam Porter demo, 6 March </a></div>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\"><img src=\"/images/singelpixel.gif\" width=\"40\" height=\"1\"></td>");
    out.println("    <td width=\"72%\" class=\"entrybody\">In addition to the points noted by rlt in ");
    out.println("      Traction933 I note Sam's suggestions on MS Exchange, pricing, backup and ");
    out.println("      administration, investor contacts, see below. </td>");
    out.println("  </tr>");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\">&nbsp;</td>");
    out.println("    <td width=\"72%\">&nbsp;</td>");
    out.println("  </tr>");
    out.println("</table>");
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.println("    <td colspan=\"2\"> ");
    out.println("      <div align=\"left\"><a href=\"file:///C%7C/Traction/New%20Site/Traction1024.full.htm\" class=\"brieflynoted\">Secrets ");
    out.println("        of Successful Web Sites / Project Sites - David Siegel </a></div>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\"><img src=\"/images/singelpixel.gif\" width=\"40\" height=\"1\"></td>");
    out.println("    <td width=\"72%\" class=\"entrybody\">In Oct 97 Seybold Report on Internet Publishing, ");
    out.println("      David Siegel, author of 'Killer Web Sites' and new (1 Aug 97) 'Secrets of ");
    out.println("      Successful Web Sites' promotes the use of 'project sites' for successful ");
    out.println("      production of web sites. He provides project site examples in his book and ");
    out.println("      its associated web site, see below. Traction is an ideal fit for this application. ");
    out.println("      He lists WMS, WebProject, and WebFlow in his recommended sofware list, boutiques, ");
    out.println("      agencies, and engineering firms including Seigel's own Vertibrae Technology, ");
    out.println("      and online systems integrator. </td>");
    out.println("  </tr>");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\">&nbsp;</td>");
    out.println("    <td width=\"72%\">&nbsp; </td>");
    out.println("  </tr>");
    out.print("</table>");
    // Bulletin board: writeBBBegin opens an outer table and an inner list table, writeBBItem adds
    // a row, and writeBBEnd closes both. Any rows written between the begin and end calls land in
    // the inner table.
    writeBBBegin(out);
    writeBBItem(out, "#$bblink$", "#$bbtitle$");
    // Literal sample rows follow inside the inner table, with the same shape as writeBBItem's row
    // but fixed titles and # hrefs.
    out.println("");
    out.println("        <tr> ");
    out.println("          <td width=\"37\">&nbsp;</td>");
    out.println("          <td width=\"396\"><a href=\"#\" class=\"bulletinboardtitles\">Secrets of Successful ");
    out.println("            Web Sites / Project Sites - David Siegal</a></td>");
    out.println("        </tr>");
    out.println("        <tr> ");
    out.println("          <td width=\"37\">&nbsp;</td>");
    out.println("          <td width=\"396\"><a href=\"#\" class=\"bulletinboardtitles\">CS15 Trial on ");
    out.println("            Traction</a></td>");
    out.println("        </tr>");
    out.println("        <tr> ");
    out.println("          <td width=\"37\">&nbsp;</td>");
    out.println("          <td width=\"396\"><a href=\"#\" class=\"bulletinboardtitles\">Twisted Systems ");
    out.println("            considers what IF...</a></td>");
    out.println("        </tr>");
    out.println("        <tr> ");
    out.println("          <td width=\"37\">&nbsp;</td>");
    out.println("          <td width=\"396\"><a href=\"#\" class=\"bulletinboardtitles\">Traction Questionaire</a></td>");
    out.print("        </tr>");
    // Closes the inner and outer tables opened by writeBBBegin. Calling it without that begin
    // would emit unmatched closing tags.
    writeBBEnd(out);
    out.print("");
    // The footer sits in the second cell of a wrapper table: open the wrapper, print the footer
    // markup, then close it.
    writeFooterWrapperOpen(out);
    out.println("");
    out.print("\t<h1>Footer here.</h1>      ");
    writeFooterWrapperClose(out);
    // Menu box: each call after an image closes the link around that image and opens the link for
    // the next one. The nine images must therefore be printed in exactly this order between
    // writeMenuBegin and writeAfterMentionsImg. Moving an image without moving its call attaches
    // the button to the wrong panel.
    writeMenuBegin(out);
    // Recent-entries button. Its link, opened by writeMenuBegin, shows the ticker panel and hides
    // the other eight.
    out.print("<img src=\"/images/menurecententries.gif\" width=\"133\" height=\"15\" border=\"0\">");
    writeAfterRecentEntriesImg(out);
    // Sits inside the link opened by writeAfterRecentEntriesImg, which shows topiclist.
    out.print("<img src=\"/images/menutopics1.gif\" width=\"63\" height=\"22\" border=\"0\">");
    writeAfterTopicsImg(out);
    // Sits inside the link opened by writeAfterTopicsImg, which shows the actions panel.
    out.print("<img src=\"/images/menuactions1.gif\" width=\"70\" height=\"22\" border=\"0\">");
    writeAfterActionsImg(out);
    // Sits inside the link opened by writeAfterActionsImg, which shows the questions panel.
    out.print("<img src=\"/images/menuquestions1.gif\" width=\"63\" height=\"22\" border=\"0\">");
    writeAfterQuestionsImg(out);
    // Sits inside the link opened by writeAfterQuestionsImg, which shows the discussions panel.
    out.print("<img src=\"/images/menudiscussions1.gif\" width=\"70\" height=\"22\" border=\"0\">");
    writeAfterDiscussionsImg(out);
    // Sits inside the link opened by writeAfterDiscussionsImg, which shows the mentions panel.
    out.print("<img src=\"/images/menumen1.gif\" width=\"63\" height=\"23\" border=\"0\">");
    writeAfterUpdatesImg(out);
    // Sits inside the link opened by writeAfterUpdatesImg, which shows the summaries panel.
    out.print("<img src=\"/images/menusummaries.gif\" width=\"70\" height=\"23\" border=\"0\">");
    writeAfterSummariesImg(out);
    // Sits inside the link opened by writeAfterSummariesImg, which shows the resources panel.
    out.print("<img src=\"/images/menuresources1.gif\" width=\"63\" height=\"22\" border=\"0\">");
    writeAfterResourcesImg(out);
    // Sits inside the link opened by writeAfterResourcesImg, which shows the updates panel.
    out.print("<img src=\"/images/menuupdates1.gif\" width=\"70\" height=\"22\" border=\"0\">");
    // Closes the last image's link, the menu table and the menubox div.
    writeAfterMentionsImg(out);
    // Topics panel: the layer id, the initial visibility and the heading all come from the
    // arguments, here placeholder tokens. The menu's show/hide calls address this panel as
    // topiclist, so a real id must equal that name for the topics button to reach it.
    writeTopicsBegin(out, "#$layername$", "#$vis$", "#$display$");
    // One plain token row and one token row with an icon, then literal sample rows; writeTopicsEnd
    // closes the table and div.
    writeTopicEntry(out, "#$topicurl$", "#$topic$", "#$count$");
    // Icon variant of the same row. Its width and height tokens are placed bare inside the img
    // tag.
    writeTopicEntryWithIcon(out, "#$topicurl$", "#$topic$", "#$iconurl$", "#$width$", "#$height$", "#$count$");
    // Sample category rows with a count in parentheses. writeTopicEntry prints count as given
    // after a non-breaking space, so to match these rows the caller passes the parentheses in
    // count, for example "(1)".
    out.println("");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">event&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">feedback&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">gloss&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=headline&side=1\" class=\"newspagecategorytitles\"> ");
    out.println("        headline&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"TOP\"> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">idea&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"file:///C%7C/Traction/New%20Site/Demo.project.topic.brief.htm\" class=\"newspagecategorytitles\">position&nbsp;(3)</a></td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">product&nbsp;(2)</a></td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">serial&nbsp;(1)</a></td>");
    out.println("    </tr>");
    out.println("    <tr> ");
    out.println("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"newspagecategorytitles\">sources&nbsp;(1)</a></td>");
    out.print("    </tr>");
    // Ends the topics table and div; it pairs with writeTopicsBegin.
    writeTopicsEnd(out);
    // Recent-entries panel (id ticker): begin, one token row, literal samples, end. At load it is
    // the only panel made visible by its own markup; a topics panel is visible only if its vis
    // argument says so.
    writeRecentBegin(out);
    // Placeholder row. The literal sample rows after it use the same markup, with # hrefs and the
    // count inside the title text.
    writeRecentEntry(out, "#$url$", "#$title$");
    out.println("");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">What ");
    out.println("          are the new statistics?&nbsp;(2)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">RoadRunner ");
    out.println("          Logo.gif&nbsp;(1)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">What ");
    out.println("          are the new statistics?&nbsp;(2)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">What ");
    out.println("          is the best breed of cat?&nbsp;(77)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">Can ");
    out.println("          we expense beer?&nbsp;(1)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">Local ");
    out.println("          Healthcare Providers&nbsp;(2)</a></td>");
    out.print("      </tr>");
    // Closes the table, form and div opened by writeRecentBegin.
    writeRecentEnd(out);
    // The mentions, resources, questions and discussions panels are written whole by their begin
    // methods, sample rows included, so no entry or end call follows any of them.
    writeMentionsBegin(out);
    // The summaries and updates panels follow the begin/entry/end pattern, each with one token
    // row.
    writeSummariesBegin(out);
    writeSummaryEntry(out, "#$url$", "#$title$");
    writeSummariesEnd(out);
    writeResourcesBegin(out);
    writeUpdatesBegin(out);
    writeUpdateEntry(out, "#$url$", "#$title$");
    writeAfterUpdateEntries(out);
    writeQuestionsBegin(out);
    writeDiscussionsBegin(out);
    // Actions panel: begin, one fixed entry, literal sample rows, then end. Unlike the ticker,
    // mentions, summaries, resources, updates, questions and discussions panels, it has no form
    // wrapper.
    writeActionsBegin(out);
    writeActionEntry(out);
    out.println("");
    out.println("      <tr> ");
    out.println("        <td height=\"40\" valign=\"top\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"><img src=\"/images/actionscheck.gif\" width=\"21\" height=\"20\" align=\"left\" border=\"0\">Choose ");
    out.println("          one of 4 proposed logo graphics- Chose wing Sc.gif </a></td>");
    out.println("      </tr>");
    out.println("      <tr valign=\"MIDDLE\"> ");
    out.println("        <td height=\"2\" valign=\"MIDDLE\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          Bug Bash&nbsp;(2)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"18\" valign=\"TOP\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">Choose Java IDE&nbsp;(1)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"40\" valign=\"top\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"#\"> ");
    out.println("          <img src=\"/images/actionscheckyellow.gif\" width=\"16\" height=\"16\" align=\"left\" border=\"0\"><span class=\"newspagecategorytitles\">Choose ");
    out.println("          final round candidates</span></a></td>");
    out.print("      </tr>");
    writeActionsEnd(out);
    // Closes the body and the html element opened in writeOpen. The final print leaves no trailing
    // newline.
    out.println("");
    out.println("</body>");
    out.print("</html>");
  }

  /**
   * Opens the document and head, declares a UTF-8 content type and a title, and writes three
   * script blocks. The head is left open so display can add more scripts and the stylesheet before
   * closing it.
   */
  public void writeOpen(TractionWriter out) throws IOException {
    out.println("<html>");
    out.println("<head>");
    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.println("  <title>TRACTION: RoadRunner Newspage (Brief)</title>");
    out.println("<!-- Changed by: RHS Linux User,  1-Oct-1998 -->");
    out.println("<!-- Changed by: Morgan T. Example, 26-Mar-1999 -->");
    out.println("  ");
    out.println("  ");
    out.println("  <!-- start of header --> ");
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    // The empty println calls add only blank lines inside the script. JavaScript ignores them, so
    // they change the output size but not page behavior.
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // MM_swapImage takes arguments in triples: an object expression for one browser family, one
    // for all others, and the new image source. It records each object with its previous src in
    // document.MM_swapImgData so that MM_swapImgRestore can undo the swap.
    out.println("function MM_swapImage() { //v1.0");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("  var i,theObj,j=0,swapArray=new Array,oldArray=document.MM_swapImgData;");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // The bound length-2 skips a trailing partial triple. With 4 arguments, i=0 runs and i=3 stops
    // because 3<2 is false; with 6 arguments, i takes 0 and 3.
    out.println("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // The browser test picks the first or second expression of the triple, and eval turns that
    // string, e.g. 'document.d1', into the image object. A name that resolves to nothing gives
    // null or undefined, and the check below skips it.
    out.println("    theObj = eval(MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1])");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("    if (theObj != null) {");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("      swapArray[j++] = theObj;");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // Chooses the source to restore. After the j++ above, oldArray[j-1] is the object stored in
    // this slot by the previous swap and oldArray[j] is its saved source. If the same object is
    // swapped again before a restore, the earlier saved source is kept instead of the
    // already-swapped one. For a first call, j goes from 0 to 1 and slot 1 receives theObj.src.
    out.println("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=theObj)?theObj.src:oldArray[j];");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("      theObj.src = MM_swapImage.arguments[i+2];");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("  } }");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // Replaces any earlier record, so only the most recent swap call can be undone by a restore.
    out.println("  document.MM_swapImgData = swapArray; //used for restore");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("}");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("</script>");
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // MM_swapImgRestore walks the pairs recorded by MM_swapImage and puts each saved source back.
    // With no prior swap the record is null and it does nothing.
    out.println("function MM_swapImgRestore() { //v1.0");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("  if (document.MM_swapImgData != null)");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // Steps by two over object/source pairs; using length-1 as the bound keeps i+1 in range. A
    // record of length 2 restores exactly one image.
    out.println("    for (var i=0; i<(document.MM_swapImgData.length-1); i+=2)");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("      document.MM_swapImgData[i].src = document.MM_swapImgData[i+1];");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("}");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("</script>");
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    // MM_displayStatusMsg writes the message to the window status bar and sets
    // document.MM_returnValue to true. The mouseover handlers return that value so the browser
    // keeps this text rather than showing the link target.
    out.println("function MM_displayStatusMsg(msgStr) { //v1.0");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("  status=msgStr;");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("  document.MM_returnValue = true;");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("}");
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println();
    out.println("</script>");
    out.print("");
  }

  /**
   * Writes a script block with MM_findObj and MM_showHideLayers into the head. The menu's onClick
   * handlers call MM_showHideLayers, which locates each panel through MM_findObj.
   */
  public void writeShowHideLayersFunc(TractionWriter out) throws IOException {
    out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("function MM_findObj(n, d) { //v4.0");
    // The search defaults to the current document. A name containing ? after its first character,
    // such as 'img?nav', is split: the part after ? names a frame of the parent window, and the
    // part before it is looked up in that frame's document.
    out.println("  var p,i,x;  if(!d) d=document; if((p=n.indexOf(\"?\"))>0&&parent.frames.length) {");
    out.println("    d=parent.frames[n.substring(p+1)].document; n=n.substring(0,p);}");
    // Lookup order: a direct property of the document, then document.all, then the named element
    // of each form until one is found, then nested layer documents recursively, and last
    // getElementById on the top-level document. The first match wins.
    out.println("  if(!(x=d[n])&&d.all) x=d.all[n]; for (i=0;!x&&i<d.forms.length;i++) x=d.forms[i][n];");
    out.println("  for(i=0;!x&&d.layers&&i<d.layers.length;i++) x=MM_findObj(n,d.layers[i].document);");
    out.println("  if(!x && document.getElementById) x=document.getElementById(n); return x;");
    out.println("}");
    out.println("");
    // MM_showHideLayers takes triples of name, second name, and 'show' or 'hide'; only the first
    // and third of each triple are read. A menu call passes 9 triples, 27 arguments, and the loop
    // visits i=0,3,...,24 because i<25.
    out.println("function MM_showHideLayers() { //v3.0");
    out.println("  var i,p,v,obj,args=MM_showHideLayers.arguments;");
    out.println("  for (i=0; i<(args.length-2); i+=3) if ((obj=MM_findObj(args[i]))!=null) { v=args[i+2];");
    // For objects with a style property, visibility is set on the style, with 'show' becoming
    // visible and 'hide' becoming hidden. Objects without a style property get the value directly.
    out.println("    if (obj.style) { obj=obj.style; v=(v=='show')?'visible':(v='hide')?'hidden':v; }");
    out.println("    obj.visibility=v; }");
    out.println("}");
    out.println("</script>");
    out.print("");
  }

  /**
   * Opens an entry table and writes its title row: a spacer cell, then a cell spanning two columns
   * that holds a link. The row is closed but the table stays open for writeEntryItem or
   * writeEntryItemWithEllipsis, and then writeAfterEntryItems.
   */
  public void writeEntry(TractionWriter out,
                         String titleurl, String titlestyle, String title)
      throws IOException {
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.println("    <td colspan=\"2\"> ");
    out.println("      ");
    // titleurl, titlestyle and title go verbatim into the href, the class and the link text.
    // Quotes or markup in them pass into the page unchanged, so callers must provide HTML-ready
    // text.
    out.print("      <p><a href=\"");
    out.print(titleurl);
    out.print("\" class=\"");
    out.print(titlestyle);
    out.print("\">");
    out.print(title);
    out.println("</a></p>");
    out.println("    </td>");
    out.print("  </tr>");
  }

  /**
   * Adds a body row to an open entry table: an empty 22% cell, a 6% cell with a 40-pixel spacer
   * image, and a 72% cell holding the lead paragraph. The bare newline at the start ends the line
   * left by the previous print.
   */
  public void writeEntryItem(TractionWriter out, String leadp) throws IOException {
    out.println();
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\"><img src=\"/images/singelpixel.gif\" width=\"40\" height=\"1\"></td>");
    out.print("    <td width=\"72%\" class=\"entrybody\">");
    out.print(leadp);
    out.println("</td>");
    out.print("  </tr>");
  }

  /**
   * Writes the same row as writeEntryItem, but follows the paragraph with two non-breaking spaces
   * and a dots image linked to ellipsisurl.
   */
  public void writeEntryItemWithEllipsis(TractionWriter out,
                                         String leadp, String ellipsisurl)
      throws IOException {
    out.println();
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\"><img src=\"/images/singelpixel.gif\" width=\"40\" height=\"1\"></td>");
    out.print("    <td width=\"72%\" class=\"entrybody\">");
    out.print(leadp);
    // Only the opening anchor tag sits between the TsiIgnoreStart and TsiIgnoreEnd comment
    // markers; the image and the closing tag are outside them. Browsers render the markers as
    // nothing.
    out.print("&nbsp;&nbsp;<!--TsiIgnoreStart--><a href=\"");
    out.print(ellipsisurl);
    out.println("\"><!--TsiIgnoreEnd--><img src=\"/images/moreinfodots.gif\" border=0 width=\"19\" height=\"5\"></a></td>");
    out.print("  </tr>");
  }

  /**
   * Closes an entry table with a spacer row whose three cells repeat the 22/6/72 column widths. It
   * pairs with writeEntry.
   */
  public void writeAfterEntryItems(TractionWriter out) throws IOException {
    out.println();
    out.println("  <tr> ");
    out.println("    <td width=\"22%\">&nbsp;</td>");
    out.println("    <td width=\"6%\">&nbsp;</td>");
    out.println("    <td width=\"72%\">&nbsp;</td>");
    out.println("  </tr>");
    out.print("</table>");
  }

  /**
   * Opens the bulletin-board layout: an outer row with a 140-pixel spacer beside a 506-pixel cell,
   * and inside that a table whose first row is the heading with a rule image. Both tables stay
   * open for writeBBItem rows and writeBBEnd.
   */
  public void writeBBBegin(TractionWriter out) throws IOException {
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr valign=\"top\"> ");
    out.println("    <td width=\"140\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.println("    <td width=\"506\"> ");
    out.println("      <table border=\"0\" bgcolor=\"#FFFFFF\">");
    out.println("        <tr> ");
    out.println("          <td colspan=\"2\"><span class=\"bulletinboard\">Bulletin Board</span><img src=\"/images/line.hor.gif\" width=\"400\" height=\"1\" align=\"left\"></td>");
    out.print("        </tr>");
  }

  /**
   * Adds one bulletin link row: an empty 37-pixel cell, then the title linked to bblink, both
   * values printed verbatim. Its first tag runs on from the previous row's closing tag on the same
   * line.
   */
  public void writeBBItem(TractionWriter out,
                          String bblink, String bbtitle)
      throws IOException {
    out.println("        <tr> ");
    out.println("          <td width=\"37\">&nbsp;</td>");
    out.print("          <td width=\"396\"><a href=\"");
    out.print(bblink);
    out.print("\" class=\"bulletinboardtitles\">");
    out.print(bbtitle);
    out.println("</a></td>");
    out.print("        </tr>");
  }

  /**
   * Closes the inner table and the outer cell and row, adds a blank spacer row, and closes the
   * outer table.
   */
  public void writeBBEnd(TractionWriter out) throws IOException {
    out.println();
    out.println("      </table>");
    out.println("    </td>");
    out.println("  </tr>");
    out.println("  <tr valign=\"top\"> ");
    out.println("    <td width=\"140\">&nbsp;</td>");
    out.println("    <td width=\"506\">&nbsp;</td>");
    out.println("  </tr>");
    out.print("</table>");
  }

  /**
   * Opens a one-row table with a spacer cell and leaves the second cell open. Whatever is printed
   * before writeFooterWrapperClose becomes the footer content.
   */
  public void writeFooterWrapperOpen(TractionWriter out) throws IOException {
    out.println();
    out.println("<table border=\"0\" width=\"95%\">");
    out.println("  <tr> ");
    out.println("    <td width=\"22%\"><img src=\"/images/singelpixel.gif\" width=\"140\" height=\"1\"></td>");
    out.print("    <td colspan=\"2\"> ");
  }

  /**
   * Closes the cell, row and table from writeFooterWrapperOpen; the leading newline ends the
   * content line.
   */
  public void writeFooterWrapperClose(TractionWriter out) throws IOException {
    out.println();
    out.println("    </td>");
    out.println("  </tr>");
    out.print("</table>");
  }

  /**
   * Starts the absolutely positioned menubox div at z-index 10, above every panel (z-index 1 to
   * 9), and opens row 1's link, which shows the ticker panel and hides the other eight. The link
   * is left open: the caller prints the button image, then calls writeAfterRecentEntriesImg.
   */
  public void writeMenuBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"menubox\" style=\"position:absolute; left:12px; top:132px; width:125px; height:95px; z-index:10; visibility: visible\"> ");
    out.println("  <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"133\">");
    out.println("    <tr><!-- row 01 --> ");
    // The names in these escaped strings must match the div ids written by the panel methods, e.g.
    // ticker and mentions. Each \\' in the Java source becomes \' inside the HTML attribute,
    // keeping the quotes valid in the script string.
    out.print("      <td rowspan=\"1\" colspan=\"2\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','show','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the recent-entries link and row 1, then opens row 2 and its first link, which shows
   * topiclist and hides the rest.
   */
  public void writeAfterRecentEntriesImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.println("    </tr>");
    out.println("    <tr><!-- row 02 --> ");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','show','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the topics link and opens the second cell of row 2, whose link shows only the actions
   * panel.
   */
  public void writeAfterTopicsImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','show')\">");
  }

  /**
   * Closes the actions link and row 2, then opens row 3 with a link that shows only the questions
   * panel.
   */
  public void writeAfterActionsImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.println("    </tr>");
    out.println("    <tr><!-- row 03 --> ");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','show','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the questions link and opens row 3's second link, which shows only the discussions
   * panel.
   */
  public void writeAfterQuestionsImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','show','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the discussions link and row 3, then opens row 4 with a link that shows only mentions.
   * The triples here list updates and mentions in swapped positions, which has no effect because
   * each triple is applied on its own.
   */
  public void writeAfterDiscussionsImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.println("    </tr>");
    out.println("    <tr><!-- row 04 --> ");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','updates','document.all[\\'updates\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','mentions','document.all[\\'mentions\\']','show','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the link around the image printed after writeAfterDiscussionsImg (the mentions image in
   * display) and opens row 4's second link, which shows only the summaries panel.
   */
  public void writeAfterUpdatesImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','show','resources','document.all[\\'resources\\']','hide','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the summaries link and row 4, then opens row 5 with a link that shows only the
   * resources panel.
   */
  public void writeAfterSummariesImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.println("    </tr>");
    out.println("    <tr><!-- row 05 --> ");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','mentions','document.all[\\'mentions\\']','hide','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','show','updates','document.all[\\'updates\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the resources link and opens row 5's second link, which shows only the updates panel.
   */
  public void writeAfterResourcesImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.print("      <td rowspan=\"1\" colspan=\"1\"><a href=\"#\" onClick=\"MM_showHideLayers('topiclist','document.all[\\'topiclist\\']','hide','ticker','document.all[\\'ticker\\']','hide','updates','document.all[\\'updates\\']','show','summaries','document.all[\\'summaries\\']','hide','resources','document.all[\\'resources\\']','hide','mentions','document.all[\\'mentions\\']','hide','questions','document.all[\\'questions\\']','hide','discussions','document.all[\\'discussions\\']','hide','actions','document.all[\\'actions\\']','hide')\">");
  }

  /**
   * Closes the last link, row 5, the menu table and the menubox div.
   */
  public void writeAfterMentionsImg(TractionWriter out) throws IOException {
    out.println("</a></td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.print("</div>");
  }

  /**
   * Starts the topics panel at top 255px and left -5px, where the other panels use -1px, with
   * z-index 8. vis is printed straight into the visibility style, so it must be a CSS value such
   * as visible or hidden. The heading cell shows display, and the table stays open for rows and
   * writeTopicsEnd.
   */
  public void writeTopicsBegin(TractionWriter out,
                               String layername, String vis, String display)
      throws IOException {
    out.print("<div id=\"");
    out.print(layername);
    out.print("\" style=\"position:absolute; left:-5px; top:255px; width:150px; height:184px; z-index:8; visibility: ");
    out.print(vis);
    out.println("\"> ");
    out.println("  <table width=\"150\" cellpadding=\"4\" cellspacing=\"0\">");
    out.println("    <tr valign=\"TOP\"> ");
    out.print("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\" class=\"newspagecategories\">");
    out.print(display);
    out.println("</td>");
    out.print("    </tr>");
  }

  /**
   * Adds one topic row: a right-aligned link to topicurl whose text is topic, a non-breaking
   * space, then count.
   */
  public void writeTopicEntry(TractionWriter out,
                              String topicurl, String topic, String count)
      throws IOException {
    out.println("    <tr valign=\"TOP\"> ");
    out.print("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"");
    out.print(topicurl);
    out.print("\" class=\"newspagecategorytitles\">");
    out.print(topic);
    out.print("&nbsp;");
    out.print(count);
    out.println("</a></td>");
    out.print("    </tr>");
  }

  /**
   * Writes the same row as writeTopicEntry, with an icon placed between the topic and the count.
   */
  public void writeTopicEntryWithIcon(TractionWriter out,
                                      String topicurl, String topic,
                                      String iconurl,
                                      String width, String height,
                                      String count)
      throws IOException {
    out.println("    <tr valign=\"TOP\"> ");
    out.print("      <td valign=\"top\" height=\"24\" bgcolor=\"#FFFFFF\" align=\"right\"><a href=\"");
    out.print(topicurl);
    out.print("\" class=\"newspagecategorytitles\">");
    out.print(topic);
    out.print("&nbsp;<img src=\"");
    out.print(iconurl);
    // alt is empty, and width and height follow as bare text separated by a space. Each argument
    // must therefore be a full attribute such as width="12".
    out.print("\" alt=\"\" ");
    out.print(width);
    out.print(" ");
    out.print(height);
    out.print(" border=0>&nbsp;");
    out.print(count);
    out.println("</a></td>");
    out.print("    </tr>");
  }

  /**
   * Ends the topics table and div; the leading newline finishes the row line left by the last
   * print.
   */
  public void writeTopicsEnd(TractionWriter out) throws IOException {
    out.println();
    out.println("  </table>");
    out.print("</div>");
  }

  /**
   * Starts the recent-entries panel (div id ticker), visible at load, with the lowest z-index, 1.
   * It wraps its table in a form with an empty action and leaves both open for writeRecentEntry
   * rows and writeRecentEnd.
   */
  public void writeRecentBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"ticker\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:174px; z-index:1; overflow: visible; visibility: visible\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" colspan=2 align=\"right\"><span class=\"newspagecategories\">recent ");
    out.println("          entries</span></td>");
    out.print("      </tr>");
  }

  /**
   * Adds one linked row to the recent list; url and title are printed as given.
   */
  public void writeRecentEntry(TractionWriter out, String url, String title)
      throws IOException {
    out.println("      <tr> ");
    out.print("        <td valign=\"top\" height=\"20\" align=\"right\"><a href=\"");
    out.print(url);
    out.print("\" class=\"newspagecategorytitles\">");
    out.print(title);
    out.println("</a></td>");
    out.print("      </tr>");
  }

  /**
   * Closes the table, form and div from writeRecentBegin. With no leading newline, the table close
   * follows the last row's tag on the same line.
   */
  public void writeRecentEnd(TractionWriter out) throws IOException {
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Writes the whole hidden mentions panel at z-index 2, heading and four fixed sample rows
   * included, and closes it; nothing is appended afterward.
   */
  public void writeMentionsBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"mentions\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:2; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" align=\"right\" class=\"newspagecategories\">mentions</td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          Twisted Systems&nbsp;(4)</a> </td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          Electra&nbsp;(17)</a> </td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          WebCo&nbsp;(11)</a> </td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          Andy van Dam&nbsp;(2)</a> </td>");
    out.println("      </tr>");
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Opens the hidden summaries panel at z-index 5 with its heading row. Rows from
   * writeSummaryEntry go into the open table before writeSummariesEnd.
   */
  public void writeSummariesBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"summaries\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:5; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" align=\"right\" class=\"newspagecategories\">summaries</td>");
    out.print("      </tr>");
  }

  /**
   * Adds one summary link row, with url and title printed as given.
   */
  public void writeSummaryEntry(TractionWriter out, String url, String title)
      throws IOException {
    out.println("      <tr> ");
    out.print("        <td height=\"24\" valign=\"top\" align=\"right\"><a href=\"");
    out.print(url);
    out.print("\" class=\"newspagecategorytitles\">");
    out.print(title);
    out.println("</a></td>");
    out.print("      </tr>");
  }

  /**
   * Closes the summaries table, form and div.
   */
  public void writeSummariesEnd(TractionWriter out) throws IOException {
    out.println("</table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Writes the complete hidden resources panel at z-index 3 with two fixed rows.
   */
  public void writeResourcesBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"resources\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:3; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" align=\"right\" class=\"newspagecategories\">resources</td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          RoadRunner Logo.gif&nbsp;(1)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" height=\"24\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          Development Budget&nbsp;(1)</a></td>");
    out.println("      </tr>");
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Opens the hidden updates panel at z-index 4, whose heading reads notices. Rows come from
   * writeUpdateEntry, then writeAfterUpdateEntries closes the panel.
   */
  public void writeUpdatesBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"updates\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:4; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" align=\"right\" class=\"newspagecategories\">notices</td>");
    out.print("      </tr>");
  }

  /**
   * Adds one linked row to the updates panel, with url and title printed as given.
   */
  public void writeUpdateEntry(TractionWriter out, String url, String title)
      throws IOException {
    out.println("      <tr> ");
    out.print("        <td height=\"24\" valign=\"top\" align=\"right\"><a href=\"");
    out.print(url);
    out.print("\" class=\"newspagecategorytitles\">");
    out.print(title);
    out.println("</a></td>");
    out.print("      </tr>");
  }

  /**
   * Closes the updates table, form and div, starting with a newline to end the last row's line.
   */
  public void writeAfterUpdateEntries(TractionWriter out) throws IOException {
    out.println();
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Writes the complete hidden questions panel at z-index 6 with two fixed question rows.
   */
  public void writeQuestionsBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"questions\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:6; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td height=\"30\" valign=\"middle\" align=\"right\"><span class=\"newspagecategories\">questions</span></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"30\" valign=\"middle\" align=\"right\"><a href=\"#\"><span class=\"newspagecategorytitles\">What ");
    out.println("          are the new statistics?&nbsp;(2)</span></a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"30\" valign=\"middle\" align=\"right\"><a href=\"#\"><span class=\"newspagecategorytitles\">Can we expense beer?&nbsp;(1)</span></a></td>");
    out.println("      </tr>");
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Writes the complete hidden discussions panel at z-index 7 with three fixed rows of 40-pixel
   * height.
   */
  public void writeDiscussionsBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"discussions\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:7; visibility: hidden\"> ");
    out.println("  <form method=\"post\" action=\"\">");
    out.println("    <table border=\"0\" width=\"150\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"top\" align=\"right\" class=\"newspagecategories\">discussions</td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"40\" valign=\"top\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">Traction ");
    out.println("          as a project site back end&nbsp;(1)</a> </td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"40\" valign=\"top\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\">Local ");
    out.println("          Healthcare Providers&nbsp;(2)</a></td>");
    out.println("      </tr>");
    out.println("      <tr> ");
    out.println("        <td height=\"40\" valign=\"top\" align=\"right\"><a href=\"#\" class=\"newspagecategorytitles\"> ");
    out.println("          What is the best breed of cat?&nbsp;(77)</a></td>");
    out.println("      </tr>");
    out.println("    </table>");
    out.println("  </form>");
    out.print("</div>");
  }

  /**
   * Opens the hidden actions panel at z-index 9, the highest among the panels. Its table has no
   * form around it, so writeActionsEnd closes only the table and the div.
   */
  public void writeActionsBegin(TractionWriter out) throws IOException {
    out.println("<div id=\"actions\" style=\"position:absolute; left:-1px; top:255px; width:150px; height:85px; z-index:9; visibility: hidden\"> ");
    out.println("    <table width=\"150\" cellspacing=\"0\" cellpadding=\"4\">");
    out.println("      <tr> ");
    out.println("        <td valign=\"TOP\" height=\"18\" bgcolor=\"#FFFFFF\" align=\"right\" class=\"newspagecategories\">actions</td>");
    out.print("      </tr>");
  }

  /**
   * Writes one fixed action row. It takes no values, so every call adds the same text.
   */
  public void writeActionEntry(TractionWriter out) throws IOException {
    out.println("      <tr> ");
    out.println("        <td valign=\"TOP\" height=\"18\" bgcolor=\"#FFFFFF\" align=\"right\" class=\"newspagecategorytitles\" ><a href=\"#\" class=\"newspagecategorytitles\">Electra ");
    out.println("          site Prototype&nbsp;(3)</a></td>");
    out.print("      </tr>");
  }

  /**
   * Closes the actions table and div, starting with a newline to end the last row's line.
   */
  public void writeActionsEnd(TractionWriter out) throws IOException {
    out.println();
    out.println("    </table>");
    out.print("</div>");
  }

  /**
   * Set each time an instance is created, before either constructor body runs, from a version
   * string supplied by the server admin's data interpreter. An exception there fails the
   * construction.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  /**
   * Stays null unless the one-argument constructor supplies a context.
   */
  private Context context_ = null;

  /**
   * Leaves context_ null; VERSION_ is still computed by its initializer.
   */
  public newspage() {
  }

  /**
   * Stores the given context as is, null included.
   */
  public newspage(Context context) {
    context_ = context;
  }
}
