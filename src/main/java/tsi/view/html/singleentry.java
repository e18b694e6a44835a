/*
 * Renders a single-entry page as HTML text onto a PrintWriter. The display method drives the
 * output: it calls the public write methods in a fixed sequence and prints literal text between
 * them, passing strings of the form #$name$ wherever a write method takes a value. Each write
 * method emits a fragment. Many fragments close a tag that the previous call opened and leave a
 * tag open for the next call, so the only shared state is the half-built markup in the writer, and
 * the calls must run in display's order. Every argument is printed verbatim, so a caller must pass
 * text that is already valid HTML for the place it lands.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * No write method reads or changes a field; each one takes the writer as a parameter. One instance
 * can therefore render several pages in turn, as long as two pages' call sequences are not
 * interleaved on the same writer.
 */
public class singleentry {
  /**
   * Emits the whole page from top to bottom. The header comes first: head, scripts, time-range
   * bar, project banner and icon row. Then comes one entry table with its title row, category
   * cell, item rows, and emailed and related lists, followed by a footer form and an image map.
   * Text printed between write calls fills the element that the previous call left open. For
   * example, the project name printed after writeToProject lands inside the projectname span, and
   * writeLogo then closes that span.
   */
  public void display (PrintWriter out)
  {
    writeOpen (out);
    // writeStylesheet ends by opening the title element and writeJavaScript starts by closing it,
    // so the string printed between the two calls becomes the page title; moving either call
    // breaks the head.
    writeStylesheet (out, "#$stylesheet$");
    out.print ("TRACTION: RoadRunner Newspage (Brief)");
    writeJavaScript (out);
    // The header form opened here stays open through the date, user, time-range and icon markup
    // and the text input below. writeEndOfHeader prints the closing form tag, so every call up to
    // that one is inside the form.
    writeRapidSelectorForm (out, "#$formaction$");
    // writeDateLink leaves an anchor and a font element open, and the date text printed next is
    // their content. writeUserId closes both, then opens the user-name anchor that the user id
    // text fills and writeBeforeDay closes.
    writeDateLink (out, "#$date$");
    out.print ("May 15, 1998");
    writeUserId (out, "#$userid$");
    out.print ("jdoe");
    // The six range buttons and the today button share one table cell, which writeBeforeDay opens
    // and writeBeforeSlice closes. Each button is an image link whose mouse-over shows an image
    // that writeJavaScript has already preloaded.
    writeBeforeDay (out);
    writeInactiveDay (out, "#$dayURL$");
    writeInactiveWeek (out, "#$weekURL$");
    writeInactiveMonth (out, "#$monthURL$");
    writeInactiveQuarter (out, "#$quarterURL$");
    writeInactiveYear (out, "#$yearURL$");
    writeInactiveAll (out, "#$allURL$");
    writeToday (out, "#$todayURL$");
    writeBeforeSlice (out);
    // The back and forward buttons bracket the time-slice text: writeBackButton opens a timeslice
    // span and writeFwdButton closes it, so the range printed between them sits between the two
    // arrows, and its non-breaking spaces keep it on one line.
    writeBackButton (out, "#$backURL$");
    out.print ("Jan&nbsp;1,&nbsp;1998&nbsp;-&nbsp;Jan&nbsp;8,&nbsp;1998");
    writeFwdButton (out, "#$fwdURL$");
    // This text input sits in the right-hand cell that writeFwdButton leaves open and is still
    // inside the header form, so its value is sent as a GET parameter to the form action.
    out.print ("<input type=\"text\" name=\"text\" size=\"15\">");
    writeAfterRapidSelector (out);
    // writeStartError opens a right-aligned cell with class notrecognized in a new row, and
    // writeEndError closes both, so the message printed between them is the only content of that
    // row.
    writeStartError (out);
    out.print ("Last request not recognized");
    writeEndError (out);
    // writeToProject closes the time-range table, starts the banner table and leaves the
    // projectname span open for the project name printed next; writeLogo closes that span.
    writeToProject (out);
    out.print ("RoadRunner");
    writeLogo (out, "#$logoImageLinkURL$", "#$logoImageSrcURL$", "#$logoImageName$");
    // The help address is passed twice: once as the link href and once as the argument of the
    // popup call in onClick.
    writeHelp (out, "#$helpURL$", "#$helpURLrepeated$");
    writeAfterHelp (out);
    // The icon row starts with a placeholder image cell. writeStartIcons then opens the
    // right-aligned cell that the brief toggle and the navigation icon links go into, and
    // writeHome leaves the perspective span open for the label printed after it.
    writeNewspagePlaceholderImage (out);
    writeStartIcons (out);
    writeIsBrief (out, "#$briefToggleURL$");
    writeNewEntry (out, "#$newentryURL$", "#$newEntryURL$");
    writeNewspage (out, "#$newspageURL$");
    writeContents (out, "#$contentsURL$");
    writeChron (out, "#$chronURL$");
    writeResources (out, "#$resourceURL$", "#$resourceDirURL$");
    writeProjDir (out, "#$projDir$", "#$projdirPopupURL$");
    writeSearch (out, "#$searchURL$", "#$searchPopupUL$");
    writeHome (out, "#$homeURL$");
    out.print ("current perspective");
    writeEndOfHeader (out);
    // From here the entry table is built. writeEntryBegin opens the table and its first row, and
    // the left margin cell starts that row. writeItemEnd closes the title row after the category
    // cell.
    writeEntryBegin (out);
    // The rowspan value sets how many of the following table rows the left margin cell runs
    // beside.
    writeLeftMarginBegin (out, "#$rowspan$");
    writeToTopArrow (out);
    // The same entry value serves as the anchor name, the hidden entryid field and the visible
    // identifier printed by writeEntryDetailsContinued, so a link to #value lands at this block.
    writeEntryDetails (out, "#$entry$");
    writeEntryHidden (out, "#$entry$");
    writeEntryDetailsContinued (out, "#$entry$",
                                "#$dateurl$", "#$date$", "#$time$");
    // Both the New and the Old author variants are printed, for the updater lines and the
    // written-by lines alike. The New ones link to the people address directly, while the Old ones
    // open it in a 300 by 600 popup window.
    writeNewUpdatedBy (out, "#$pencilurl$", "#$peopleURL$", "#$updater$");
    writeNewWrittenBy (out, "#$peopleURL$", "#$author$");
    writeOldUpdatedBy (out, "#$pencilurl$", "#$peopleURL$", "#$updater$");
    writeOldWrittenBy (out, "#$peopleURL$", "#$author$");
    writeCrossRefToggle (out, "#$url$");
    writeLeftMarginEnd (out);
    writeLHorSpacer (out);
    out.print ("");
    writeLIconBegin (out);
    out.print ("");
    writeLIconEnd (out);
    out.print ("");
    // writeTitle opens the title cell and writeAfterTitleEllipsis closes it, with the ellipsis
    // link between them. The bgcolor value is printed inside the td tag as is, so it must be a
    // whole attribute or empty.
    writeTitle (out, "#$bgcolor$", "#$align$", "#$titlehref$", "#$firstchar$",
                "#$resttitle$");
    writeTitleEllipsis (out, "#$ellipsisurl$");
    writeAfterTitleEllipsis (out);
    writeRHorSpacer (out);
    // Both reclassify spacers are printed in the title row. Each adds a 1% cell with an image
    // input whose name carries the entry id.
    writeRHorRecatSpacer (out, "#$entryid$");
    writeRHorRecatSpacerIE (out, "#$entryid$");
    // The category cell opened here receives a category link, a line break, the label applet, an
    // icon spacer, a category icon and the literal category links, until writeItemCatListEnd
    // closes it.
    writeItemCatListBegin (out);
    writeItemCat (out, "#$caturl$", "#$catname$");
    out.print ("<br>");
    writeItemCatApplet (out, "#$width$", "#$height$", "#$labels$", "#$urls$");
    writeIconSpacer (out, "#$width$");
    out.print ("");
    writeItemCatIcon (out, "#$caturl$", "#$caticon$", "#$width$", "#$height$",
                      "#$catname$");
    out.print ("");
    // Literal category links for the title row; the two query strings differ only in their cat
    // parameter.
    out.print ("<a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980421&edate=Week&rec=941&brief=n&side=1&type=cat&cat=event\" class=\"topics\">event</a><br><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980421&edate=Week&rec=941&brief=n&side=1&type=cat&cat=ka:feedback\" class=\"topics\">feedback</a> ");
    writeItemCatListEnd (out);
    // writeItemEnd closes the title row. writeItemBegin then opens the first item row and its id
    // cell, which writeAfterItemAnchors closes after the item number and the anchor.
    writeItemEnd (out);
    writeItemBegin (out);
    writeItemId (out, "#$itemid$");
    writeItemAnchor (out, "#$anchor$");
    writeAfterItemAnchors (out);
    // The content cell stays open across the marker and the ellipsis link, and writeAfterEllipsis
    // closes it. The literal cells that follow complete the row with a spacer and a category
    // column.
    writeItemContent (out, "#$bgcolor$", "#$itemstyle$", "#$content$");
    writeItemMarker (out, "#$marker$");
    writeItemEllipsis (out, "#$ellipsisurl$");
    writeAfterEllipsis (out);
    out.print ("<td width=1% valign=\"top\" align=\"left\" class=\"entrybody\">&nbsp;</td>");
    out.println ("<td width=15%>");
    out.println ("<!--catlist goes here-->");
    out.println ("      </td>");
    out.print ("    </tr>");
    out.println ("");
    // Two static item rows follow. Each has the same four columns as the row built above: id, 72%
    // content, 1% spacer and 15% category links.
    out.println ("    <tr valign=baseline> ");
    out.println ("      <td width=\"1%\" align=\"right\" valign=\"top\" class=\"itemid\">(1)</td>");
    out.println ("      <td bgcolor=\"#dddddd\" width=\"72%\" align=\"left\" class=\"entrybody\">Adding ");
    out.println ("        an MS Outlook email client with slick rapid selector and resource (attachment) ");
    out.println ("        managment would add value and clarify (if not co-opt) our position with ");
    out.println ("        respect to Outlook and Exchange. &nbsp;<span class=\"itemid\">01</span></td>");
    out.println ("      <td width=\"1%\" align=\"left\" class=\"entrybody\">&nbsp;</td>");
    out.println ("      <td width=15%><a  href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980421&edate=Week&rec=941&brief=n&side=1&type=cat&cat=ka:product\" class=\"topics\">product</a><br>");
    out.println ("        <a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980421&edate=Week&rec=941&brief=n&side=1&type=cat&cat=ka:position\" class=\"topics\">position</a><br>");
    out.println ("      </td>");
    out.println ("    </tr>");
    out.println ("    <tr valign=baseline> ");
    out.println ("      <td width=\"1%\" align=\"right\" valign=\"top\" class=\"itemid\">(1)</td>");
    out.println ("      <td width=\"72%\" align=\"left\"><span class=\"entrybody\">For Acme use, file ");
    out.println ("        attachments and email entry are important, but the forms interface and ");
    out.println ("        simple header aren't major barriers. They have backed off to simple text-browser ");
    out.println ("        interfaces for several interal applications, to meet requirements for ");
    out.println ("        broad distribution and higher performance on less powerful pc's.</span>&nbsp;&nbsp;<span class=\"itemid\">01</span><br>");
    out.println ("      </td>");
    out.println ("      <td width=\"1%\" align=\"left\">&nbsp;</td>");
    out.println ("      <td width=15%><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980421&edate=Week&rec=941&brief=n&side=1&type=cat&cat=ka:product\" class=\"topics\">product</a><br>");
    out.println ("      </td>");
    out.print ("    </tr>");
    // writeEmailedEntriesBegin starts its own row and leaves the 72% cell open for any number of
    // writeEmailedEntry lines. writeAfterEmailedEntries closes that cell and pads the row with the
    // spacer and category columns.
    writeEmailedEntriesBegin (out, "#$showallemailed$");
    writeEmailedEntry (out, "#$entryurl$", "#$entryid$", "#$entrytitle$");
    writeAfterEmailedEntries (out);
    // The related-entries row follows the same open, repeat and close pattern. The literal link
    // printed before writeAfterCrossRefs is one more line in the open cell.
    writeCrossRefBegin (out, "#$showpanel$");
    writeCrossRef (out, "#$showpanel$", "#$verb$", "#$count$");
    out.println ("");
    out.println ("        <a href=\"#\" class=\"relatedarticletitles\">Supports Traction391 Alex Sample's ");
    out.print ("        Demo</a><br>");
    writeAfterCrossRefs (out);
    // writeEntryEnd closes the entry table; everything after it is literal footer markup.
    writeEntryEnd (out);
    out.println ("");
    // The footer form has an empty action and a select of entry actions with an image submit
    // button, placed between the previous, top and next anchor images.
    out.println ("<form method=\"post\" action=\"\">");
    out.println ("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"95%\">");
    out.println ("    <tr> ");
    out.println ("      <td align=\"center\" width=\"152\"> ");
    out.println ("        <div align=\"left\"> <a href=\"#\"><img src=\"/images/previousanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"top\"></a> ");
    // This image links to the anchor named top that writeJavaScript prints near the start of the
    // body.
    out.println ("          <a href=\"#top\"><img src=\"/images/topanchor.gif\" width=\"15\" height=\"20\" border=\"0\" alt=\"top\"></a> ");
    out.println ("        </div>");
    out.println ("      </td>");
    out.println ("      <td align=\"center\" width=\"239\"> ");
    out.println ("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println ("          <tr> ");
    out.println ("            <td width=\"72\" align=\"right\"> ");
    out.println ("              <select name=\"select\">");
    out.println ("                <option>update</option>");
    out.println ("                <option>reclassify</option>");
    out.println ("                <option>copy</option>");
    out.println ("                <option>reply</option>");
    out.println ("                <option>agree</option>");
    out.println ("                <option>disagree</option>");
    out.println ("              </select>");
    out.println ("            </td>");
    out.println ("            <td align=\"left\" width=\"32\"> ");
    out.println ("              <input type=\"image\" name=\"image\" src=\"/images/gotab.gif\" width=\"22\" height=\"22\" border=0 alt=\"go\">");
    out.println ("            </td>");
    out.println ("          </tr>");
    out.println ("        </table>");
    out.println ("      </td>");
    out.println ("      <td align=\"center\" width=\"125\"> ");
    out.println ("        <div align=\"right\"><a href=\"#\"><img src=\"/images/nextanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"top\"></a></div>");
    out.println ("      </td>");
    out.println ("    </tr>");
    out.println ("  </table>");
    out.println ("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"95%\">");
    out.println ("    <tr> ");
    // A one-pixel-high colored cell acts as a rule above the text menu.
    out.println ("      <td height=\"1\" width=\"78%\" bgcolor=\"#CCCCFF\"><img src=\"/images/line.hor.gif\" width=\"1\" height=\"1\"></td>");
    out.println ("    </tr>");
    out.println ("    <tr> ");
    out.println ("      <td height=\"13\" width=\"78%\" align=\"center\" class=\"textmenu\"><font size=\"1\">new&nbsp;entry&nbsp;&nbsp;|&nbsp;&nbsp;newspage&nbsp;&nbsp;|&nbsp;&nbsp;chronology&nbsp;&nbsp;|&nbsp;&nbsp;index&nbsp;&nbsp;|&nbsp;&nbsp;resource&nbsp;directory&nbsp;|&nbsp; ");
    out.println ("        project&nbsp;directory&nbsp;&nbsp;|&nbsp;&nbsp;search</font></td>");
    out.println ("    </tr>");
    out.println ("  </table>");
    out.println ("</form>");
    // Image map named newsitems with four rectangles that point to in-page anchors. Rect coords
    // are left, top, right and bottom in image pixels, so 0,0,45,16 covers x from 0 to 45 and y
    // from 0 to 16.
    out.println ("<map name=\"newsitems\">");
    out.println ("  <area shape=\"rect\" coords=\"0,17,60,36\" href=\"#questions\" alt=\"4\">");
    out.println ("  <area shape=\"rect\" coords=\"83,0,132,15\" href=\"#actions\" alt=\"3\">");
    out.println ("  <area shape=\"rect\" coords=\"47,0,81,15\" href=\"#titles\" alt=\"7\">");
    out.println ("  <area shape=\"rect\" coords=\"0,0,45,16\" href=\"#topics\" alt=\"6\">");
    out.println ("</map> ");
    // The body was opened inside writeJavaScript, so these closing tags end the markup that every
    // earlier call left open.
    out.println ("</body>");
    out.print ("</html>");
  }
  /**
   * Opens html and head and declares UTF-8 content. It ends with spaces and no newline, so the
   * stylesheet link from writeStylesheet continues the same output line.
   */
  public void writeOpen (PrintWriter out)
  {
    out.println ("<html>");
    out.println ("<head>");
    out.println ("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.println ("  ");
    out.print ("  ");
  }
  /**
   * Prints a stylesheet link with the given href, then opens the title element without closing it.
   * The caller must print the title text and then call writeJavaScript, which supplies the closing
   * tag.
   */
  public void writeStylesheet (PrintWriter out, String stylesheet)
  {
    out.print ("<link rel=\"stylesheet\" href=\"");
    out.print (stylesheet);
    out.println ("\">");
    out.print ("  <title>");
  }
  /**
   * Closes the title, prints the page scripts, closes head and opens body, then prints the top
   * anchor and a run of preload calls. Because body is opened here, all later output belongs to
   * the body until display's last lines close it.
   */
  public void writeJavaScript (PrintWriter out)
  {
    out.println ("</title>");
    out.println ("<!-- Changed by: RHS Linux User, 22-Oct-1998 -->");
    out.println ("<!-- Changed by: Jane Doe,  3-Nov-1998 -->");
    out.println ("<!-- Changed by: RHS Linux User, 17-Nov-1998 -->");
    out.println ("<!-- Changed by: John Roe,  1-Dec-1998 -->");
    out.println ("<!-- Changed by: Jane Doe, 23-Mar-1999 -->");
    out.println ("  ");
    out.println ("  <!-- start of header --> ");
    // The swap function reads its arguments in groups of three: an element name for one browser
    // family, a name for the other, and the new image source. It stores each swapped image
    // together with its prior source in document.MM_swapImgData, which the restore function reads.
    out.println ("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("function MM_swapImage() { //v1.0");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  var i,theObj,j=0,swapArray=new Array,oldArray=document.MM_swapImgData;");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    // The handlers in this class pass four arguments. With length 4 the test i < 2 lets only i = 0
    // run, because the next value, i = 3, fails it, so the fourth argument is never read.
    out.println ("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    // eval turns the chosen string, such as 'document.d1', into the image element. Under Netscape
    // the first name of each group is used; in any other browser the second name is used.
    out.println ("    theObj = eval(MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1])");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("    if (theObj != null) {");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("      swapArray[j++] = theObj;");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    // When the same image is swapped twice without a restore in between, the saved source comes
    // from the previous data rather than the current src, so a restore still returns the first
    // image.
    out.println ("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=theObj)?theObj.src:oldArray[j];");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("      theObj.src = MM_swapImage.arguments[i+2];");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  } }");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  document.MM_swapImgData = swapArray; //used for restore");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("}");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("</script>");
    out.println ("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    // The restore function walks the saved data in pairs of element and source and resets each
    // image; with four saved values the test i < 3 lets i = 0 and i = 2 run.
    out.println ("function MM_swapImgRestore() { //v1.0");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  if (document.MM_swapImgData != null)");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("    for (var i=0; i<(document.MM_swapImgData.length-1); i+=2)");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("      document.MM_swapImgData[i].src = document.MM_swapImgData[i+1];");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("}");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("</script>");
    out.println ("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    // Sets the window status text and sets MM_returnValue to true; the onMouseOver handlers return
    // that value right after calling this function.
    out.println ("function MM_displayStatusMsg(msgStr) { //v1.0");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  status=msgStr;");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("  document.MM_returnValue = true;");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("}");
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ();
    out.println ("</script>");
    out.println ("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    // Caches each listed image by giving it to a new Image object, so a rollover image is already
    // loaded before its first swap. The document.images test skips this step where that collection
    // is absent.
    out.println ("function MM_preloadImages() { //v1.2");
    out.println ("  if (document.images) {");
    out.println ("    var imgFiles = MM_preloadImages.arguments;");
    out.println ("    var preloadArray = new Array();");
    out.println ("    for (var i=0; i<imgFiles.length; i++) {");
    out.println ("      preloadArray[i] = new Image;");
    out.println ("      preloadArray[i].src = imgFiles[i];");
    out.println ("    }");
    out.println ("  }");
    out.println ("}");
    out.println ("//-->");
    out.println ("</script>");
    out.println ();
    out.println ();
    out.println ();
    out.println ("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    // Opens the given address in a named window; the help, new entry, resources, project
    // directory, search and Old author links call it from onClick.
    out.println ("function MM_openBrWindow(theURL,winName,features) { //v1.2");
    out.println ("  window.open(theURL,winName,features);");
    out.println ("}");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("</head>");
    out.println ();
    out.println ("<body bgcolor=\"#FFFFFF\" link=\"#666699\">");
    // Each preload block from here on caches the hover image of one header control, so the first
    // mouse-over can show it without a fetch.
    out.println ("<!-- #BeginBehavior MM_swapImage35 -->");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/briefbold.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ();
    out.println ("<!-- #EndBehavior MM_swapImage35 -->");
    out.println ();
    out.println ("<!-- #BeginBehavior MM_swapImage27 -->");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/fullbold.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ();
    out.println ("<!-- #EndBehavior MM_swapImage27 -->");
    out.println ();
    out.println ("<!-- #BeginBehavior MM_swapImage34 -->");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/briefbold.gif','/images/briefbold.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ();
    out.println ("<!-- #EndBehavior MM_swapImage34 -->");
    out.println ();
    out.println ();
    out.println ("<!-- #BeginBehavior MM_swapImage33 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/w3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage33 --> <!-- #BeginBehavior MM_swapImage32 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/w3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    // This line also prints the anchor named top, which the top arrow links in the entry margin
    // and the footer point to.
    out.println ("<!-- #EndBehavior MM_swapImage32 --> <a name=\"top\"></a><!-- #BeginBehavior MM_swapImage30 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/homeicon2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage30 --><!-- #BeginBehavior MM_swapImage25 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/rarrow2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage25 --> <!-- #BeginBehavior MM_swapImage8 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/larrow2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage8 --> ");
    out.println ();
    out.println ();
    out.println (" <!-- #BeginBehavior MM_swapImage24 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/q3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage24 --><!-- #BeginBehavior MM_swapImage17 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/today3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage17 --> <!-- #BeginBehavior MM_swapImage16 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/a3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage16 --> <!-- #BeginBehavior MM_swapImage15 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/y3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage15 --> <!-- #BeginBehavior MM_swapImage14 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/m3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage14 --> <!-- #BeginBehavior MM_swapImage13 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/d3.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage13 --><!-- #BeginBehavior MM_swapImage6 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/dir2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage6 --> <!-- #BeginBehavior MM_swapImage5 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/resources2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.println ("<!-- #EndBehavior MM_swapImage5 --><!-- #BeginBehavior MM_swapImage2 --> ");
    out.println ("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println ("<!--");
    out.println ("  MM_preloadImages('/images/rarrow2.gif');");
    out.println ("//-->");
    out.println ("</script>");
    out.print ("<!-- #EndBehavior MM_swapImage2 --> ");
  }
  /**
   * Opens the header form with the GET method and target _top, so a submission replaces the whole
   * window rather than one frame. The form stays open until writeEndOfHeader.
   */
  public void writeRapidSelectorForm (PrintWriter out, String formaction)
  {
    out.print ("<form name=header method=get action=\"");
    out.print (formaction);
    out.print ("\" target=\"_top\">");
  }
  /**
   * Starts the time-range table with a full-width rule row, then opens the first cell with a
   * today-class anchor to the given address and an open font element. display prints the date text
   * next, and writeUserId closes the font and anchor.
   */
  public void writeDateLink (PrintWriter out, String date)
  {
    out.println ();
    out.println ("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println ("    <tr> ");
    out.println ("      <td height=\"2\" colspan=\"6\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println ("    </tr>");
    out.println ("    <tr> ");
    out.print ("      <td valign=top height=\"4\" nowrap width=\"12%\" ><a class=\"today\" href=\"");
    out.print (date);
    out.print ("\"><font size=\"1\">");
  }
  /**
   * Closes the date font and anchor, then opens a username anchor to the given address and leaves
   * it open for the user name; writeBeforeDay closes it.
   */
  public void writeUserId (PrintWriter out, String userid)
  {
    out.println ("&nbsp;&nbsp;</font></a><br>");
    out.print ("        <a class=\"username\" href=\"");
    out.print (userid);
    out.print ("\">");
  }
  /**
   * Closes the date and user cell, prints a cell holding a one-pixel vertical rule, and opens the
   * 30% cell that the range buttons are printed into.
   */
  public void writeBeforeDay (PrintWriter out)
  {
    out.println ("</a><br>");
    out.println ("      </td>");
    out.println ("      <td width=\"0%\" valign=\"middle\" height=\"4\"><img src=\"/images/line.ver.gif\" width=\"1\" height=\"22\"></td>");
    out.print ("      <td valign=\"top\" height=\"4\" nowrap width=\"30%\">");
  }
  /**
   * Prints the day button: a link to dayURL around the d2 image named d1. On mouse-over it swaps
   * d1 to the preloaded d3 image and sets the status text to day, and on mouse-out
   * MM_swapImgRestore puts d2 back. The img name must match the document.d1 strings, because the
   * swap finds the element through them.
   */
  public void writeInactiveDay (PrintWriter out, String dayURL)
  {
    out.print ("<a href=\"");
    out.print (dayURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.d1','document.d1','/images/d3.gif','MM_swapImage13');MM_displayStatusMsg('day');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/d2.gif\" width=\"27\" height=\"25\" name=\"d1\" border=\"0\" alt=\"day\"></a>");
  }
  /**
   * Same pattern as the day button, with image w2 named w2, hover image w3 and status text week;
   * in this handler the status call runs before the swap.
   */
  public void writeInactiveWeek (PrintWriter out, String weekURL)
  {
    out.print ("<a href=\"");
    out.print (weekURL);
    out.print ("\" onMouseOver=\"MM_displayStatusMsg('week');MM_swapImage('document.w2','document.w2','/images/w3.gif','MM_swapImage33');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/w2.gif\" width=\"21\" height=\"25\" name=\"w2\" border=\"0\" alt=\"week\"></a>");
  }
  /**
   * Month version of the day button: image m2 named m1, hover image m3, status text month.
   */
  public void writeInactiveMonth (PrintWriter out, String monthURL)
  {
    out.print ("<a href=\"");
    out.print (monthURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.m1','document.m1','/images/m3.gif','MM_swapImage14');MM_displayStatusMsg('month');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/m2.gif\" width=\"19\" height=\"25\" name=\"m1\" border=\"0\" alt=\"month\"></a>");
  }
  /**
   * Quarter version of the day button: image q2 named q1, hover image q3, status text quarter.
   */
  public void writeInactiveQuarter (PrintWriter out, String quarterURL)
  {
    out.print ("<a href=\"");
    out.print (quarterURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.q1','document.q1','/images/q3.gif','MM_swapImage24');MM_displayStatusMsg('quarter');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/q2.gif\" width=\"18\" height=\"25\" border=\"0\" name=\"q1\" alt=\"quarter\"></a>");
  }
  /**
   * Year version of the day button: image y2 named y1, hover image y3, status text year.
   */
  public void writeInactiveYear (PrintWriter out, String yearURL)
  {
    out.print ("<a href=\"");
    out.print (yearURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.y1','document.y1','/images/y3.gif','MM_swapImage15');MM_displayStatusMsg('year');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/y2.gif\" width=\"18\" height=\"25\" name=\"y1\" border=\"0\" alt=\"year\"></a>");
  }
  /**
   * Version of the day button for the all range: image a2 named a1, hover image a3, status text
   * all.
   */
  public void writeInactiveAll (PrintWriter out, String allURL)
  {
    out.print ("<a href=\"");
    out.print (allURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.a1','document.a1','/images/a3.gif','MM_swapImage16');MM_displayStatusMsg('all');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/a2.gif\" width=\"18\" height=\"25\" name=\"a1\" border=\"0\" alt=\"all\"></a>");
  }
  /**
   * Today button: image today2 named today1, 54 pixels wide, with hover image today3 and status
   * text today.
   */
  public void writeToday (PrintWriter out, String todayURL)
  {
    out.print ("<a href=\"");
    out.print (todayURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.today1','document.today1','/images/today3.gif','MM_swapImage17');MM_displayStatusMsg('today');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/today2.gif\" width=\"54\" height=\"25\" name=\"today1\" border=\"0\" alt=\"today\"></a>");
  }
  /**
   * Closes the cell that holds the range buttons and opens a nested table whose first cell holds
   * the back arrow; writeBackButton fills and closes that cell.
   */
  public void writeBeforeSlice (PrintWriter out)
  {
    out.println ("</td>");
    out.println ("      <td valign=\"top\" height=\"4\" nowrap align=\"left\"> ");
    out.println ("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap>");
    out.println ("          <tr> ");
    out.print ("            <td align=\"right\" valign=\"top\" nowrap>");
  }
  /**
   * Prints the back arrow link and closes its cell, then opens the centered cell and the timeslice
   * span for the range text. The TsiIgnoreStart comment it prints pairs with the TsiIgnoreEnd
   * comment that writeFwdButton prints first.
   */
  public void writeBackButton (PrintWriter out, String backURL)
  {
    out.print ("<a href=\"");
    out.print (backURL);
    out.println ("\" onMouseOver=\"MM_swapImage('document.larrow','document.larrow','/images/larrow2.gif','MM_swapImage8')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/larrow.gif\" width=\"27\" height=\"25\" name=\"larrow\" border=\"0\"></a></td>");
    out.print ("            <td align=\"center\" valign=\"bottom\" nowrap><span class=\"timeslice\"><!--TsiIgnoreStart-->");
  }
  /**
   * Closes the timeslice span and its cell, prints the forward arrow cell, closes the nested
   * table, and opens the 19% right-aligned cell where display prints the text input.
   */
  public void writeFwdButton (PrintWriter out, String fwdURL)
  {
    out.println ("<!--TsiIgnoreEnd--></span> ");
    out.println ("            </td>");
    out.print ("            <td align=\"left\" valign=\"top\" nowrap><a href=\"");
    out.print (fwdURL);
    out.println ("\" onMouseOver=\"MM_swapImage('document.rarrow','document.rarrow','/images/rarrow2.gif','MM_swapImage25')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/rarrow.gif\" width=\"26\" height=\"25\" name=\"rarrow\" border=\"0\"></a></td>");
    out.println ("          </tr>");
    out.println ("        </table>");
    out.println ("      <td valign=\"top\" height=\"4\" nowrap align=\"right\" width=\"19%\"> ");
    out.print ("        ");
  }
  /**
   * Ends the time-range row and prints a rule row five columns wide. The table stays open for an
   * optional error row and for writeToProject, which closes it.
   */
  public void writeAfterRapidSelector (PrintWriter out)
  {
    out.println ();
    out.println ("    </tr>");
    out.println ("    <tr> ");
    out.println ("      <td valign=TOP height=\"2\" colspan=\"5\" ><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
    out.println ("    </tr>");
    out.print ("    ");
  }
  /**
   * Opens a right-aligned cell five columns wide, the same width as the rule row above, in a new
   * row; writeEndError must follow the message.
   */
  public void writeStartError (PrintWriter out)
  {
    out.print ("<tr><td valign=top height=\"2\" colspan=\"5\" align=\"right\" class=\"notrecognized\" >");
  }
  /**
   * Closes the error cell and its row; the table stays open until writeToProject.
   */
  public void writeEndError (PrintWriter out)
  {
    out.println ("</td></tr>");
    out.print ("  ");
  }
  /**
   * Closes the time-range table and opens the banner table with a nested full-width table, leaving
   * the projectname span open for the project name.
   */
  public void writeToProject (PrintWriter out)
  {
    out.println ("</table>");
    out.println ("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println ("    <tr valign=\"TOP\"> ");
    out.println ("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
    out.println ("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println ("          <tr> ");
    out.print ("            <td width=\"137\" valign=\"baseline\" height=\"2\"><span class=\"projectname\">");
  }
  /**
   * Closes the project name span and cell, prints the logo image link with logoImageName as its
   * alt text, and opens the 22-pixel cell that writeHelp fills.
   */
  public void writeLogo (PrintWriter out, String logoImageLinkURL,
                         String logoImageSrcURL, String logoImageName)
  {
    out.println ("</span><br>");
    out.println ("            </td>");
    out.print ("            <td valign=top align=\"right\" colspan=\"3\" height=\"2\"><a href=\"");
    out.print (logoImageLinkURL);
    out.print ("\"><img src=\"");
    out.print (logoImageSrcURL);
    out.print ("\"  border=\"0\" alt=\"");
    out.print (logoImageName);
    out.println ("\"></a></td>");
    out.print ("            <td valign=top width=\"22\" align=\"right\" height=\"2\">");
  }
  /**
   * Prints the help link. helpURL becomes the href, while helpURLrepeated goes into a
   * single-quoted JavaScript string inside a double-quoted attribute, so it must contain neither
   * quote character. The anchor is left open, and writeAfterHelp closes it.
   */
  public void writeHelp (PrintWriter out, String helpURL,
                         String helpURLrepeated)
  {
    out.print ("<a href=\"");
    out.print (helpURL);
    out.print ("\" onClick=\"MM_openBrWindow('");
    out.print (helpURLrepeated);
    out.print ("','Traction Help','scrollbars=yes,resizable=yes')\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\">");
  }
  /**
   * Closes the help anchor and the whole banner table, then starts the icon-row table and opens
   * the 148-pixel cell for the newspage image.
   */
  public void writeAfterHelp (PrintWriter out)
  {
    out.println ("</a></td>");
    out.println ("          </tr>");
    out.println ("        </table>");
    out.println ("      </td>");
    out.println ("    </tr>");
    out.println ("  </table>");
    out.println ("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
    out.println ("    <tr valign=\"TOP\"> ");
    out.println ("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
    out.println ("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
    out.println ("          <tr> ");
    out.print ("            <td valign=\"top\" width=\"148\">");
  }
  /**
   * Prints the fixed newspage title image, 130 by 24 pixels, into the cell that writeAfterHelp
   * opened.
   */
  public void writeNewspagePlaceholderImage (PrintWriter out)
  {
    out.print ("<img src=\"/images/newspage.gif\" width=\"130\" height=\"24\" alt=\"newspage\" name=\"newspage\">");
  }
  /**
   * Closes the title image cell and opens the right-aligned cell that holds the brief toggle and
   * the navigation icons, which stays open until writeEndOfHeader.
   */
  public void writeStartIcons (PrintWriter out)
  {
    out.println ("</td>");
    out.println ("            ");
    out.print ("<td valign=top align=\"right\" nowrap colspan=\"2\" width=\"0%\">");
  }
  /**
   * Prints the brief toggle link around the briefbold image, which swaps to fullbold on hover. The
   * anchor is left open, and writeNewEntry closes it with its first output.
   */
  public void writeIsBrief (PrintWriter out, String briefToggleURL)
  {
    out.print ("<a href=\"");
    out.print (briefToggleURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.brief','document.brief','/images/fullbold.gif','MM_swapImage27')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/briefbold.gif\" width=\"33\" height=\"24\" name=\"brief\" alt=\"Change to Full View\" border=\"0\">");
  }
  /**
   * Closes the brief toggle anchor, then prints the new entry icon link. newentryURL is the href,
   * and a click also opens newEntryURL in a window named Entry with full browser chrome. The two
   * parameter names differ only in letter case, so callers must keep the order.
   */
  public void writeNewEntry (PrintWriter out, String newentryURL,
                             String newEntryURL)
  {
    out.print ("</a><a href=\"");
    out.print (newentryURL);
    out.print ("\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.newentry1','document.newentry1','/images/newentryicon2.gif','MM_swapImage4');MM_displayStatusMsg('New Entry');return document.MM_returnValue\" onClick=\"MM_openBrWindow('");
    out.print (newEntryURL);
    out.print ("','Entry','scrollbars=yes,resizable=yes,location=yes,menubar=yes,status=yes,toolbar=yes')\"><img src=\"/images/newentryicon1.gif\" width=\"27\" height=\"24\" name=\"newentry1\" border=\"0\" alt=\"New Entry\"></a>");
  }
  /**
   * Newspage icon link that swaps newspageicon4 to newspageicon4b on hover and shows the status
   * text Newspage. It has no onClick handler, so a click only follows the href.
   */
  public void writeNewspage (PrintWriter out, String newspageURL)
  {
    out.print ("<a href=\"");
    out.print (newspageURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.newspage1','document.newspage1','/images/newspageicon4b.gif','MM_swapImage26');MM_displayStatusMsg('Newspage');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/newspageicon4.gif\" width=\"33\" height=\"24\" name=\"newspage1\" alt=\"Newspage\" border=\"0\"></a>");
  }
  /**
   * Contents icon link that swaps contentsicon to contentsicon2 on hover; like the newspage link,
   * it has only an href.
   */
  public void writeContents (PrintWriter out, String contentsURL)
  {
    out.print ("<a href=\"");
    out.print (contentsURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.contents1','document.contents1','/images/contentsicon2.gif','MM_swapImage28');MM_displayStatusMsg('Contents');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/contentsicon.gif\" width=\"37\" height=\"24\" alt=\"Contents\" name=\"contents1\" border=\"0\"></a>");
  }
  /**
   * Chronology icon link that swaps chronicon1 to chronicon2 on hover; it has only an href.
   */
  public void writeChron (PrintWriter out, String chronURL)
  {
    out.print ("<a href=\"");
    out.print (chronURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.chron1','document.chron1','/images/chronicon2.gif','MM_swapImage29');MM_displayStatusMsg('Chronology');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/chronicon1.gif\" width=\"28\" height=\"24\" alt=\"Chronology\" name=\"chron1\" border=\"0\"></a>");
  }
  /**
   * Resources icon link. Besides following the href, a click opens resourceDirURL in an unnamed
   * window with full browser chrome.
   */
  public void writeResources (PrintWriter out, String resourceURL,
                              String resourceDirURL)
  {
    out.print ("<a href=\"");
    out.print (resourceURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.resources1','document.resources1','/images/resourcesicon2.gif','MM_swapImage5');MM_displayStatusMsg('Resources');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('");
    out.print (resourceDirURL);
    out.print ("','','scrollbars=yes,resizable=yes,location=yes,menubar=yes,status=yes,toolbar=yes')\"><img src=\"/images/resourcesicon1.gif\" width=\"30\" height=\"24\" name=\"resources1\" border=\"0\" alt=\"Resources\"></a>");
  }
  /**
   * Project directory icon link. A click also opens projdirPopupURL in an unnamed 300 by 500
   * window that has scroll bars and can be resized.
   */
  public void writeProjDir (PrintWriter out, String projDir,
                            String projdirPopupURL)
  {
    out.print ("<a href=\"");
    out.print (projDir);
    out.print ("\" onMouseOver=\"MM_swapImage('document.dir1','document.dir1','/images/dir2.gif','MM_swapImage6');MM_displayStatusMsg('Project Directory');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('");
    out.print (projdirPopupURL);
    out.print ("','','scrollbars=yes,resizable=yes,width=300,height=500')\"><img src=\"/images/dir1.gif\" width=\"42\" height=\"25\" name=\"dir1\" border=\"0\" alt=\"Project Directory\"></a>");
  }
  /**
   * Search icon link. A click also opens searchPopupUL in a window named Search with full browser
   * chrome.
   */
  public void writeSearch (PrintWriter out, String searchURL,
                           String searchPopupUL)
  {
    out.print ("<a href=\"");
    out.print (searchURL);
    out.print ("\" onMouseOver=\"MM_swapImage('document.search1','document.search1','/images/searchicon2.gif','MM_swapImage7');MM_displayStatusMsg('Search');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('");
    out.print (searchPopupUL);
    out.print ("','Search','scrollbars=yes,resizable=yes,location=yes,menubar=yes,status=yes,toolbar=yes')\"><img src=\"/images/searchicon1.gif\" width=\"27\" height=\"24\" name=\"search1\" border=\"0\" alt=\"Search\"></a>");
  }
  /**
   * Prints the home icon link and a line break, then opens the perspective span for the label that
   * display prints next; writeEndOfHeader closes that span.
   */
  public void writeHome (PrintWriter out, String homeURL)
  {
    out.print ("<a href=\"");
    out.print (homeURL);
    out.println ("\" onMouseOver=\"MM_swapImage('document.home1','document.home1','/images/homeicon2.gif','MM_swapImage28')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/homeicon.gif\" width=\"35\" height=\"24\" border=\"0\" name=\"home1\" alt=\"home\"></a><br>");
    out.print ("              <span class=\"perspective\">");
  }
  /**
   * Closes the perspective span, the icon cell, both icon-row tables and finally the header form
   * that writeRapidSelectorForm opened.
   */
  public void writeEndOfHeader (PrintWriter out)
  {
    out.println ("</span></td>");
    out.println ("          </tr>");
    out.println ("        </table>");
    out.println ("      </td>");
    out.println ("    </tr>");
    out.println ("  </table>");
    out.print ("</form>");
  }
  /**
   * Opens the entry table, 95% wide with 5-pixel cell padding, and its first row; the left margin
   * cell comes next.
   */
  public void writeEntryBegin (PrintWriter out)
  {
    out.println ();
    out.println ("  <table border=0 width=95% cellpadding=5>");
    out.print ("    <tr valign=\"top\"> ");
  }
  /**
   * Opens the left margin cell with the given rowspan and class entryorigindetails. The top arrow,
   * entry anchor, dates and author lines are printed into it until writeLeftMarginEnd closes it.
   */
  public void writeLeftMarginBegin (PrintWriter out, String rowspan)
  {
    out.println ();
    out.print ("      <td width=\"10%\" align=\"right\" rowspan=\"");
    out.print (rowspan);
    out.println ("\" valign=\"top\" class=\"entryorigindetails\" nowrap> ");
    out.print ("        ");
  }
  /**
   * Prints an arrow image linking to the anchor named top at the start of the body.
   */
  public void writeToTopArrow (PrintWriter out)
  {
    out.print ("<a href=\"#top\"><img src=\"/images/topanchor.gif\" width=\"15\" height=\"20\" border=\"0\" alt=\"top\"></a><br>");
  }
  /**
   * Prints an empty named anchor, so a link ending in #941 scrolls here when entry is 941.
   */
  public void writeEntryDetails (PrintWriter out, String entry)
  {
    out.print ("<a name=\"");
    out.print (entry);
    out.print ("\"></a>");
  }
  /**
   * Prints a hidden input named entryid with the entry value. It is only submitted if a form
   * encloses it in the finished page.
   */
  public void writeEntryHidden (PrintWriter out, String entry)
  {
    out.print ("<input type=\"hidden\" name=\"entryid\" value=\"");
    out.print (entry);
    out.print ("\">");
  }
  /**
   * Prints the entry identifier, a date link of class entrydates, and the time, each followed by a
   * line break, so the three values stack in the margin cell.
   */
  public void writeEntryDetailsContinued (PrintWriter out, String entry,
                                          String dateurl, String date,
                                          String time)
  {
    out.print (entry);
    out.print ("<br><a href=\"");
    out.print (dateurl);
    out.print ("\" class=\"entrydates\">");
    out.print (date);
    out.print ("</a><br>");
    out.print (time);
    out.print ("<br>");
  }
  /**
   * Prints a pencil icon linking to pencilurl, then the word by and the updater name linked
   * straight to peopleURL, and ends with a line break.
   */
  public void writeNewUpdatedBy (PrintWriter out, String pencilurl,
                                 String peopleURL, String updater)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (pencilurl);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/pencil.gif\" width=\"24\" height=\"16\" border=0 alt=\"Updated\"></a>by&nbsp;<a href=\"");
    out.print (peopleURL);
    out.print ("\" class=\"author\">");
    out.print (updater);
    out.print ("</a><br>");
  }
  /**
   * Prints the word by and the author name linked straight to peopleURL, with no trailing break.
   */
  public void writeNewWrittenBy (PrintWriter out, String peopleURL,
                                 String author)
  {
    out.print ("by&nbsp;<a href=\"");
    out.print (peopleURL);
    out.print ("\" class=\"author\">");
    out.print (author);
    out.print ("</a>");
  }
  /**
   * Same output as writeNewUpdatedBy, except that the updater link has href # and opens peopleURL
   * in a 300 by 600 popup; peopleURL sits inside a single-quoted script string, so it must contain
   * no quotes.
   */
  public void writeOldUpdatedBy (PrintWriter out, String pencilurl,
                                 String peopleURL, String updater)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (pencilurl);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/pencil.gif\" width=\"24\" height=\"16\" border=0 alt=\"Updated\"></a>by&nbsp;<a href=\"#\" onClick=\"MM_openBrWindow('");
    out.print (peopleURL);
    out.print ("','','scrollbars=yes,resizable=yes,status=yes,width=300,height=600')\" class=\"author\">");
    out.print (updater);
    out.print ("</a><br>");
  }
  /**
   * Written-by line that opens peopleURL in a 300 by 600 popup instead of following a link; the
   * same quoting rule as in writeOldUpdatedBy applies.
   */
  public void writeOldWrittenBy (PrintWriter out, String peopleURL,
                                 String author)
  {
    out.print ("by&nbsp;<a href=\"#\" onClick=\"MM_openBrWindow('");
    out.print (peopleURL);
    out.print ("','','scrollbars=yes,resizable=yes,status=yes,width=300,height=600')\" class=\"author\">");
    out.print (author);
    out.print ("</a>");
  }
  /**
   * Prints a paragraph with a small cross-reference icon that links to url and loads it into the
   * top window.
   */
  public void writeCrossRefToggle (PrintWriter out, String url)
  {
    out.print ("<p><!--TsiIgnoreStart--><a target=\"_top\" href=\"");
    out.print (url);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/crossrefsmall.gif\" width=\"16\" height=\"16\" border=\"0\"><br></a></p>");
  }
  /**
   * Closes the left margin cell that writeLeftMarginBegin opened.
   */
  public void writeLeftMarginEnd (PrintWriter out)
  {
    out.print ("</td>");
  }
  /**
   * Prints a narrow cell of two non-breaking spaces that separates the margin from the icon
   * column.
   */
  public void writeLHorSpacer (PrintWriter out)
  {
    out.print ("<td width=\"1%\" align=\"right\" valign=\"top\">&nbsp;&nbsp;</td>");
  }
  /**
   * Opens a bottom-aligned 1% cell for an icon; the content printed next goes into it.
   */
  public void writeLIconBegin (PrintWriter out)
  {
    out.print ("<td width=\"1%\" align=\"right\" valign=\"bottom\">");
  }
  /**
   * Adds a break and a 1 by 5 transparent pixel before closing the icon cell, which leaves at
   * least 5 pixels below the icon.
   */
  public void writeLIconEnd (PrintWriter out)
  {
    out.print ("<br><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"5\"></td>");
  }
  /**
   * Opens the 72% title cell and prints the title link with the first character at font size 5 and
   * the rest at normal size, both with class entrytitles. A title Budget would be passed as
   * firstchar B and resttitle udget. The bgcolor value goes in raw, so it must be a full attribute
   * such as bgcolor="#dddddd" or empty. The cell stays open for the ellipsis.
   */
  public void writeTitle (PrintWriter out, String bgcolor, String align,
                          String titlehref, String firstchar,
                          String resttitle)
  {
    out.print ("<td ");
    out.print (bgcolor);
    out.print (" width=\"72%\" align=\"left\" valign=\"");
    out.print (align);
    out.print ("\"><!--TsiIgnoreStart--><a href=\"");
    out.print (titlehref);
    out.print ("\"><!--TsiIgnoreEnd--><font size=\"5\"><span class=\"entrytitles\">");
    out.print (firstchar);
    out.print ("</span></font><span class=\"entrytitles\">");
    out.print (resttitle);
    out.print ("</span></a>");
  }
  /**
   * Prints the more-information dots image linking to ellipsisurl inside the still-open title
   * cell.
   */
  public void writeTitleEllipsis (PrintWriter out, String ellipsisurl)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (ellipsisurl);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/moreinfodots.gif\" border=0 width=\"19\" height=\"5\"></a>");
  }
  /**
   * Closes the title cell that writeTitle opened.
   */
  public void writeAfterTitleEllipsis (PrintWriter out)
  {
    out.print ("</td>");
  }
  /**
   * Prints a 1% cell with one non-breaking space as a right-hand spacer.
   */
  public void writeRHorSpacer (PrintWriter out)
  {
    out.print ("<td width=\"1%\" align=\"left\">&nbsp;</td>");
  }
  /**
   * Prints a 1% cell holding a 5 by 15 transparent image input named after the entry, such as
   * Reclassify 941. for entry 941. An image input submits its click point as name.x and name.y, so
   * the entry id travels in the field names.
   */
  public void writeRHorRecatSpacer (PrintWriter out, String entryid)
  {
    out.print ("<td width=\"1%\" align=\"left\"><input type=\"image\" src=\"/images/transparentpixel.gif\" border=\"0\" name=\"Reclassify ");
    out.print (entryid);
    out.print (".\" alt=\"Reclassify ");
    out.print (entryid);
    out.print (".\" width=\"5\" height=\"15\"></td>");
  }
  /**
   * Emits the same reclassify spacer cell as writeRHorRecatSpacer for the given entry id.
   */
  public void writeRHorRecatSpacerIE (PrintWriter out, String entryid)
  {
    out.print ("<td width=\"1%\" align=\"left\"><input type=\"image\" src=\"/images/transparentpixel.gif\" border=\"0\" name=\"Reclassify ");
    out.print (entryid);
    out.print (".\" alt=\"Reclassify ");
    out.print (entryid);
    out.print (".\" width=\"5\" height=\"15\"></td>");
  }
  /**
   * Opens the 15% category column; the category links, applet and icons are printed into it.
   */
  public void writeItemCatListBegin (PrintWriter out)
  {
    out.print ("<td width=15%>");
  }
  /**
   * Prints one category link of class topics. The caller adds any line break between links.
   */
  public void writeItemCat (PrintWriter out, String caturl, String catname)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (caturl);
    out.print ("\" class=\"topics\"><!--TsiIgnoreEnd-->");
    out.print (catname);
    out.print ("</a>");
  }
  /**
   * Prints a label applet sized by width and height, passing labels and urls as applet parameters.
   * Browsers that do not run applets show the fallback text placed before the closing tag. width
   * and height go inside quotes, so they must be bare numbers.
   */
  public void writeItemCatApplet (PrintWriter out, String width,
                                  String height, String labels, String urls)
  {
    out.println ("<!--TsiIgnoreStart-->");
    out.println ();
    out.print ("<applet archive=\"http://203.0.113.10:8000/share/tsi/TractionLabel.jar\" code=\"applet.label.TractionLabel.class\" width=\"");
    out.print (width);
    out.print ("\" height=\"");
    out.print (height);
    out.println ("\">");
    out.print ("<param name=\"labels\" value=\"");
    out.print (labels);
    out.println ("\">");
    out.print ("<param name=\"urls\" value=\"");
    out.print (urls);
    out.println ("\">");
    out.println ("Turn Java Applets ON!");
    out.println ("</applet>");
    out.println ();
    out.print ("");
  }
  /**
   * Prints a transparent image of the given width and 1 pixel high to reserve horizontal space.
   * width is placed inside quotes, so it must be a bare number such as 16.
   */
  public void writeIconSpacer (PrintWriter out, String width)
  {
    out.print ("<img src=\"/images/transparentpixel.gif\" width=\"");
    out.print (width);
    out.print ("\" height=\"1\">");
  }
  /**
   * Prints a category icon link. width and height are printed unquoted between other attributes,
   * so each must be a complete attribute such as width="16"; this differs from writeIconSpacer,
   * which takes a bare number.
   */
  public void writeItemCatIcon (PrintWriter out, String caturl,
                                String caticon, String width, String height,
                                String catname)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (caturl);
    out.print ("\" class=\"topics\"><img src=\"");
    out.print (caticon);
    out.print ("\" ");
    out.print (width);
    out.print (" ");
    out.print (height);
    out.print (" alt=\"");
    out.print (catname);
    out.print ("\" border=\"0\"></a><!--TsiIgnoreEnd-->");
  }
  /**
   * Closes the category column that writeItemCatListBegin opened.
   */
  public void writeItemCatListEnd (PrintWriter out)
  {
    out.print ("</td>");
  }
  /**
   * Closes the current table row; display calls it once, after the title row's category cell.
   */
  public void writeItemEnd (PrintWriter out)
  {
    out.print ("</tr>");
  }
  /**
   * Opens an item row and its right-aligned id cell; writeItemId and writeItemAnchor fill that
   * cell.
   */
  public void writeItemBegin (PrintWriter out)
  {
    out.print ("<tr valign=\"top\"><td width=\"1%\" align=\"right\" valign=\"top\" class=\"itemid\">");
  }
  /**
   * Wraps the item id in parentheses, so 1 gives (1), which matches the static item rows.
   */
  public void writeItemId (PrintWriter out, String itemid)
  {
    out.print ("(");
    out.print (itemid);
    out.print (")");
  }
  /**
   * Prints an empty named anchor so links can jump to this item.
   */
  public void writeItemAnchor (PrintWriter out, String anchor)
  {
    out.print ("<a name=\"");
    out.print (anchor);
    out.print ("\"></a>");
  }
  /**
   * Closes the id cell that writeItemBegin opened.
   */
  public void writeAfterItemAnchors (PrintWriter out)
  {
    out.print ("</td>");
  }
  /**
   * Opens the 72% content cell with the raw bgcolor attribute and the class given by itemstyle,
   * then prints the content and two non-breaking spaces. The cell stays open for the marker and
   * the ellipsis.
   */
  public void writeItemContent (PrintWriter out, String bgcolor,
                                String itemstyle, String content)
  {
    out.print ("<td ");
    out.print (bgcolor);
    out.print (" width=72% valign=\"top\" align=\"left\" class=\"");
    out.print (itemstyle);
    out.print ("\">");
    out.print (content);
    out.print ("&nbsp;&nbsp;");
  }
  /**
   * Puts a literal 0 before the marker, so marker 1 prints 01 as in the static rows, while a
   * two-digit marker such as 12 would print 012.
   */
  public void writeItemMarker (PrintWriter out, String marker)
  {
    out.print ("<span class=\"itemid\">0");
    out.print (marker);
    out.print ("</span>&nbsp;&nbsp;");
  }
  /**
   * Prints the more-information dots image linking to ellipsisurl inside the open content cell.
   */
  public void writeItemEllipsis (PrintWriter out, String ellipsisurl)
  {
    out.print ("<!--TsiIgnoreStart--><a href=\"");
    out.print (ellipsisurl);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/moreinfodots.gif\" border=0 width=\"19\" height=\"5\"></a>");
  }
  /**
   * Closes the item content cell that writeItemContent opened.
   */
  public void writeAfterEllipsis (PrintWriter out)
  {
    out.print ("</td>");
  }
  /**
   * Starts the emailed-entries row with an empty id cell, opens the 72% cell, and prints a heading
   * that links to showallemailed in the top window; the entries follow in the same cell.
   */
  public void writeEmailedEntriesBegin (PrintWriter out,
                                        String showallemailed)
  {
    out.println ();
    out.println ("    <tr valign=baseline> ");
    out.println ("      <td width=\"1%\" align=\"right\" valign=\"top\">&nbsp;</td>");
    out.print ("      <td width=\"72%\" align=\"left\"><span class=\"relatedarticles\"><!--TsiIgnoreStart--><a target=\"_top\" href=\"");
    out.print (showallemailed);
    out.print ("\"><!--TsiIgnoreEnd-->Emailed these Entries:</a></span><br>");
  }
  /**
   * Prints one emailed entry as id, colon and title, so 941 and Budget give 941: Budget, followed
   * by a line break.
   */
  public void writeEmailedEntry (PrintWriter out, String entryurl,
                                 String entryid, String entrytitle)
  {
    out.print ("<!--TsiIgnoreStart--><span class=\"relatedarticletitles\"><a target=\"_top\" href=\"");
    out.print (entryurl);
    out.print ("\"><!--TsiIgnoreEnd-->");
    out.print (entryid);
    out.print (": ");
    out.print (entrytitle);
    out.print ("</a></span><br>");
  }
  /**
   * Closes the emailed-entries cell and completes the row with a 1% spacer and an empty 15%
   * category cell.
   */
  public void writeAfterEmailedEntries (PrintWriter out)
  {
    out.println ();
    out.println ("\t</td>");
    out.println ("      <td width=\"1%\" align=\"left\">&nbsp;</td>");
    out.println ("      <td width=15%>&nbsp;</td>");
    out.print ("    </tr>");
  }
  /**
   * Starts the related-entries row. It opens the 72% cell and prints a cross-reference icon with
   * the heading Related Entries, linked to showpanel in the top window.
   */
  public void writeCrossRefBegin (PrintWriter out,
                                  String showpanel)
  {
    out.println ();
    out.println ("    <tr valign=baseline> ");
    out.println ("      <td width=\"1%\" align=\"right\" valign=\"top\">&nbsp;</td>");
    out.print ("      <td width=\"72%\" align=\"left\"><span class=\"relatedarticles\"><!--TsiIgnoreStart--><a target=\"_top\" href=\"");
    out.print (showpanel);
    out.print ("\"><!--TsiIgnoreEnd--><img src=\"/images/crossrefsmall.gif\" width=\"16\" height=\"16\" border=\"0\">Related Entries:</a></span><br>");
  }
  /**
   * Prints one related-entries line indented by seven non-breaking spaces as verb and count in
   * parentheses, so Supports and 2 give Supports (2), linked to showpanel.
   */
  public void writeCrossRef (PrintWriter out, String showpanel,
                             String verb, String count)
  {
    out.print ("        <span class=\"relatedarticletitles\"><!--TsiIgnoreStart--><a target=\"_top\" href=\"");
    out.print (showpanel);
    out.print ("\"><!--TsiIgnoreEnd-->&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;");
    out.print (verb);
    out.print (" (");
    out.print (count);
    out.print (")</a></span><br>");
  }
  /**
   * Closes the related-entries cell and completes the row with a 1% spacer and an empty 15%
   * category cell.
   */
  public void writeAfterCrossRefs (PrintWriter out)
  {
    out.println ();
    out.println ("\t</td>");
    out.println ("      <td width=\"1%\" align=\"left\">&nbsp;</td>");
    out.println ("      <td width=15%>&nbsp;</td>");
    out.print ("    </tr>");
  }
  /**
   * Closes the entry table that writeEntryBegin opened.
   */
  public void writeEntryEnd (PrintWriter out)
  {
    out.println ();
    out.print ("  </table>");
  }

  /**
   * Set from the server data interpreter each time an instance is built, under either constructor,
   * because field initializers run before the constructor body. An exception from that call makes
   * construction fail.
   */
  private String VERSION_ = ServerAdmin.
      getServerDataInterpreter().getBumpedVersionString();
  /**
   * Stays null unless the one-argument constructor supplies a Context.
   */
  private Context context_ = null;

  /**
   * Builds an instance with no Context; VERSION_ is still initialized.
   */
  public singleentry () {
  }
  /**
   * Builds an instance and keeps the given Context in context_.
   */
  public singleentry (Context context) {
    context_ = context;
  }

}
