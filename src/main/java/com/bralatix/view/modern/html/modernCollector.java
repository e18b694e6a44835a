/*
 * Builds the HTML page for the collector view by writing straight to a PrintWriter, with no
 * buffering or escaping of its own. The write methods are fragments that must be called in a fixed
 * order. Several leave a SELECT or SCRIPT element open and rely on the next calls to add OPTION
 * tags or JavaScript lines and then close it. Most fragments end with print rather than println,
 * so the next fragment starts by breaking the line. display runs the whole sequence once with
 * literal "#$...$" marker strings as arguments and prints fixed sample rows where a list would
 * repeat, while the constructors supply the form action URL and the size and width of the item
 * list.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class modernCollector
{
  /**
   * Writes one complete page in the required order. Each call after writeOpen fills or closes what
   * the previous call left open, so reordering or dropping a call yields unbalanced markup. The
   * arguments are the literal strings shown, so the output carries tokens such as #$name$
   * verbatim. Each repeated section (saved collections, items, actions, window properties) gets
   * one call followed by fixed lines.
   */
  public void display(PrintWriter out)
  {
  /*************
   * open the HTML markup
   *************/
    writeOpen(out);
  /**********
   * write any stylesheet links for the current files
   **********/
    writeStylesheetBlock(out,"#$block$");
  /*********
   * write the stylesheet links that are not dependent upon user configurable settings
   *********/
    out.println("");
    // These five links depend on no argument or field. The last uses print, and
    // writeAfterStylesheets begins with println to end that line.
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
    out.print("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
  /*********
   * write the content that follows the stylesheet links
   *********/
    writeAfterStylesheets(out,"#$useragentjs$","#$curproj$","#$collection$");
  /**************
   * write any hidden form fields that are dependent upon user configuration
   **************/
    writeFormHidden(out,"#$name$","#$value$");
  /************
   * write anything else in the form that comes after the hidden form fields
   ************/
    writeAfterFormHiddens(out);
  /************
   * write a blank entry for the collections list
   ************/
    writeBlankEntry(out,"#$selected$");
  /*********
   * write entries for any collections that currently exist in the modern collector
   *********/
    writeSavedCollection(out,"#$name$","#$selected$");
  /************
   * write content, if any, after the collections list
   ************/
    writeAfterSavedCollections(out);
  /*************
   * write one entry for an item in the collection
   *************/
    writeEntry(out,"#$entryid$","#$i$","#$title$");
  /*************
   * write this out one time, and then repeat the above for the rest of the items in the collection
   *************/
    out.println("");
    // Fixed options numbered 2 to 10 follow the single writeEntry call, whose number is the
    // literal #$i$. They sit inside the tractionids list that writeAfterSavedCollections opened
    // and writeAfterEntries closes.
    out.println("                      <option>2. Traction1213: gyhgttrdfwawr ereveawcwaerb e</option>");
    out.println("                      <option>3. Traction1214: wearb rtb 4e t6ae a</option>");
    out.println("                      <option>4. Traction1215: awbts 5 t4ea6ejr;a</option>");
    out.println("                      <option>5. Traction1216: rest esr6 34kjejr;a</option>");
    out.println("                      <option>6. Traction1217: bkjest serk eser esr </option>");
    out.println("                      <option>7. Traction1218: bkser t 34534kjwe ser tsert ;a</option>");
    out.println("                      <option>8. Traction1219: se tkje4 tse4 rt; akjtsrt a</option>");
    out.println("                      <option>9. Traction1220: bkjaser tk ej; akjse4rt kjeer t;a</option>");
    out.print("                      <option>10. Traction1221: aw er tdjer t akjweesr rekjejr;a</option>");
  /************
   * emit any content that follows the actual list of items in the collection
   ************/
    writeAfterEntries(out,"#$collectiontitle$");
  /*************
   * write the options for an action that can be performed on the items in the collection
   *************/
    writeCollectionAction(out,"#$action$","#$sel$","#$actionname$");
  /*************
   * write the rest of the options for a collection action (one at a time)
   *************/
    out.println("");
    // Three fixed options follow the single writeCollectionAction call, inside the action list
    // that writeAfterEntries opened.
    out.println("                      <option>Article with bulleted list</option>");
    out.println("                      <option>Article with numbered list</option>");
    out.print("                      <option>Shortcut</option>");
  /**********
   * write any content that should follow the list of actions that can be performed on an entry in the collection
   **********/
    writeAfterCollectionActions(out);
  /*************
   * write any JavaScript data that is needed
   *************/
    out.println("");
    // The println calls here end the "// " line that writeAfterCollectionActions left inside the
    // script block and add a blank line. The new "// " is then ended by the leading println in
    // writeActionWindowProps, so each such line is an empty JavaScript comment.
    out.println("");
    out.print("// ");
  /*************
   * write one entry of needed window properties for one possible action
   *************/
    writeActionWindowProps(out,"#$action$","#$url$","#$name$","#$features$");
  /***********
   * write any content that follows the output of our script data
   ***********/
    writeAfterJavaScriptData(out);
  }
/******************************************************************
 * emit the beginning of the HEAD tag in a standard format for this type of page
 ******************************************************************/
  public void writeOpen(PrintWriter out)
  {
    // Opens html and head but leaves head open; writeAfterStylesheets closes it after the links
    // and scripts, so stylesheet output must come between the two. The title text is the result of
    // i18n.core("Collector").
    out.println("<html>");
    out.println("<head>");
    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.print("<title>");
    out.print(i18n.core("Collector"));
    out.println("</title>");
    out.print("");
  }
  /*****************************************************************
   * write the stylesheet block that is used explicitly for this page
   *****************************************************************/
  public void writeStylesheetBlock(PrintWriter out, String block)
  {
    // Writes block as given with nothing around it, so whatever link or style tags the caller
    // passes land inside the still-open head.
    out.print("");
    out.print(block);
    out.print("");
  }
  /*****************************************************************
   * write the @useragentjs@
   * the current project, and
   * the collection name
   * from the parameters
   *****************************************************************/
  public void writeAfterStylesheets(PrintWriter out, String useragentjs, String curproj, String collection)
  {
    // Starts with println to break the line that the last stylesheet link left unterminated.
    out.println();
    out.println("<script language=\"JavaScript\">");
    out.println("<!--");
    out.println("<!--");
    // The emitted MM_reloadPage, when called with true in a browser reporting appName Netscape and
    // major version 4, records the window size and installs itself as the resize handler. On later
    // calls it reloads the page if the size differs from the recorded one.
    out.println("function MM_reloadPage(init) {  //reloads the window if Nav4 resized");
    out.println("  if (init==true) with (navigator) {if ((appName==\"Netscape\")&&(parseInt(appVersion)==4)) {");
    out.println("    document.MM_pgW=innerWidth; document.MM_pgH=innerHeight; onresize=MM_reloadPage; }}");
    out.println("  else if (innerWidth!=document.MM_pgW || innerHeight!=document.MM_pgH) location.reload();");
    out.println("}");
    out.println("MM_reloadPage(true);");
    out.println("// -->");
    out.println();
    // The emitted MM_openBrWindow only forwards its three arguments to window.open.
    out.println("function MM_openBrWindow(theURL,winName,features) { //v2.0");
    out.println("  window.open(theURL,winName,features);");
    out.println("}");
    out.println("//-->");
    out.println("</script>");
    // Scripts without async or defer run in document order. So the script at the
    // i18n.core("i18n_javascript_src") URL and the useragentjs URL run before shared.js,
    // dialogs.js, resize.js and collector.js.
    out.print("<SCRIPT language=JavaScript1.2 src=\"");
    out.print(i18n.core("i18n_javascript_src"));
    out.println("\" type=\"text/javascript\"></SCRIPT>");
    out.print("<SCRIPT language=JavaScript1.2 src=\"");
    out.print(useragentjs);
    out.println("\" type=\"text/javascript\"></SCRIPT>");
    out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");
    out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/dialogs.js\" type=\"text/javascript\"></SCRIPT>");
    out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>");
    out.println("<SCRIPT language=JavaScript1.2 src=\"/images/modern/js/collector.js\" type=\"text/javascript\"></SCRIPT>");
    // This inline call runs as soon as the parser reaches it, before body exists, so
    // checkOnlyOneCollector must be defined by one of the script files loaded above it.
    out.println("<SCRIPT language=JavaScript1.2>checkOnlyOneCollector();</SCRIPT>");
    out.println("<style type=\"text/css\">");
    out.println("<!--");
    out.println(".highlight {  background-color: #FFFF99}");
    out.println("body { background-color: #666666 }");
    out.println("-->");
    out.println("</style>");
    out.println("</head>");
    out.println();
    // Head closes just above, which is why writeOpen and writeStylesheetBlock must run first.
    // Returning false from ondragenter and ondragover cancels the default handling, which a
    // browser requires before it fires drop. The drop then goes to
    // droppedSomethingOnCollectorSELECT, whose return value decides whether the default drop
    // action is cancelled.
    out.println("<body text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onLoad=\"collector_setup_resize()\" ondragenter=\"return false;\" ondragover=\"return false;\" ondrop=\"return droppedSomethingOnCollectorSELECT();\">");
    out.print("<form name=\"fm\" method=\"post\" action=\"");
    // formAction_ is set only by the two constructors that take formAction. Otherwise it is null,
    // and PrintWriter.print writes the text null as the action.
    out.print(formAction_);
    // The form submits only if confirmSaveOver() returns a truthy value; a false return cancels
    // the submission.
    out.println("\" onsubmit=\"return confirmSaveOver();\">");
    // Fixed hidden fields: type and form are both collector, while dropurl, fb_submit and entryid
    // start empty.
    out.println("<input type=\"hidden\" name=\"type\" value=\"collector\">");
    out.println("<input type=\"hidden\" name=\"dropurl\" value=\"\">");
    out.println("<input type=\"hidden\" name=\"fb_submit\" value=\"\">");
    out.println("<input type=\"hidden\" name=\"entryid\" value=\"\">");
    out.println("<input type=\"hidden\" name=\"form\" value=\"collector\">");
    // curproj and collection are written as given inside double-quoted attributes, so they must
    // already be escaped for HTML. The last input ends with print, so writeFormHidden output
    // follows on the same line.
    out.print("<input type=\"hidden\" name=\"proj\" value=\"");
    out.print(curproj);
    out.println("\">");
    out.print("<input type=\"hidden\" name=\"collection\" value=\"");
    out.print(collection);
    out.print("\">");
  }
  /*****************************************************************
   * write a hidden form element
   *****************************************************************/
  public void writeFormHidden(PrintWriter out, String name, String value)
  {
    // Writes one hidden input with no line break, so repeated calls put every input on one line.
    // It must run between writeAfterStylesheets and writeAfterFormHiddens so the input falls
    // inside the form. Example: name "sort" and value "asc" give <input type="hidden" name="sort"
    // value="asc">.
    out.print("<input type=\"hidden\" name=\"");
    out.print(name);
    out.print("\" value=\"");
    out.print(value);
    out.print("\">");
  }
  /*****************************************************************
   * write any markup that should come after the hidden form fields, and before the list of saved collections
   *****************************************************************/
  public void writeAfterFormHiddens(PrintWriter out)
  {
    // Opens the header table and ends by leaving the saved SELECT open with no options.
    // writeBlankEntry and writeSavedCollection must follow to fill it, and
    // writeAfterSavedCollections closes it.
    out.println();
    out.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
    out.println("          <tr> ");
    out.println("            <td nowrap> ");
    out.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
    out.println("                <tr> ");
    out.println("                  <td nowrap><img src=\"/images/modern/icons/ic_collector.gif\" width=\"18\" height=\"16\" align=\"middle\" hspace=\"2\"></td>");
    out.print("                  <td nowrap class=\"size3\" valign=\"bottom\"><b class=\"sansblacknoline\">");
    out.print(i18n.core("Collector"));
    out.println("</b></td>");
    out.println("                </tr>");
    out.println("              </table>");
    out.println("            </td>");
    out.println("            <td align=\"right\" valign=\"bottom\" nowrap> ");
    out.println("              <table border=\"0\" cellspacing=\"0\">");
    out.println("                <tr> ");
    // newCollection() is reached through a javascript: link, so following the link runs the
    // function instead of loading a new page.
    out.print("                  <td nowrap><span class=\"size3\"><span class=\"sansblacknoline\"><a href=\"javascript:newCollection()\">");
    out.print(i18n.core("Collector_New"));
    out.println("</a>&nbsp;&nbsp;</span></span></td>");
    out.println("                    <td nowrap class=\"size3\">");
    // Choosing another saved collection calls openCollection(); this select is closed by
    // writeAfterSavedCollections.
    out.print("                    <select onchange=\"javascript:openCollection()\" name=\"saved\" class=\"size3\">");
  }
  /*****************************************************************
   * write one blank entry for the list of saved collections
   *****************************************************************/
  public void writeBlankEntry(PrintWriter out, String selected)
  {
    // A space is added before selected, so passing "selected" marks the dashed row as chosen and
    // an empty string leaves it plain. Example: "selected" gives <option value=""
    // selected>------------------------------</option>. Its value is empty, so choosing it sends
    // saved with an empty value.
    out.print("<option value=\"\" ");
    out.print(selected);
    out.print(">------------------------------</option>");
  }
  /*****************************************************************
   * write one saved collection entry in proper HTML format for a SELECT option tag
   *****************************************************************/
  public void writeSavedCollection(PrintWriter out, String name, String selected)
  {
    // Unlike writeBlankEntry, no space is added before selected, so the caller must include the
    // leading space. Example: name "Reports" with " selected" gives <option value="Reports"
    // selected>Reports</option>, and with "" gives <option value="Reports">Reports</option>. name
    // serves as both value and label.
    out.print("<option value=\"");
    out.print(name);
    out.print("\"");
    out.print(selected);
    out.print(">");
    out.print(name);
    out.print("</option>");
  }
  /*****************************************************************
   * write any markup after the list of options for the saved collections
   *****************************************************************/
  public void writeAfterSavedCollections(PrintWriter out)
  {
    // Closes the saved SELECT opened by writeAfterFormHiddens, then writes the Clear, Delete and
    // Sort links, each calling a page function through a javascript: URL.
    out.println();
    out.println("                    </select>");
    out.println("                    </td>");
    out.print("                    <td nowrap class=\"size3\"><span class=\"sansblacknoline\">&nbsp;<a href=\"javascript:clearCollection()\">");
    out.print(i18n.core("Collector_Clear"));
    out.print("</a>&nbsp;|&nbsp;<a href=\"javascript:deleteCollection()\">");
    out.print(i18n.core("Collector_Delete"));
    out.print("</a>&nbsp;|&nbsp;<a href=\"javascript:toggleSortOptionsVisibility()\">");
    out.print(i18n.core("Sort"));
    out.println("</a>&nbsp;</span></td>");
    // help link
    out.print("                    <td nowrap class=\"size3\"><span class=\"sansblacknoline\"><a target=\"_blank\" href=\"");
    // The help link's href is the result of i18n.msg with "@helplinks" and "help_view_collector",
    // and target _blank opens it in a new window or tab.
    out.print(i18n.msg("@helplinks", "help_view_collector"));
    out.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
    out.print(i18n.core("help"));
    out.print("\" title=\"");
    out.print(i18n.core("help"));
    out.println("\" name=\"help\" border=\"0\"></a></span></td>");
    out.println("                </tr>");
    out.println("              </table>");
    out.println("            </td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("          <tr> ");
    // Two rows of height 1, grey then white, form a divider under the header.
    out.println("            <td nowrap bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("          <tr> ");
    out.println("            <td nowrap bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("        </table>");
    // sort options
    out.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\" id=\"sort_options\" style=\"display: none;\">");
    out.println("          <tr>");
    out.println("            <td nowrap class=\"size3\">");
    out.print("              <span class=\"sansblacknoline\">");
    out.print(i18n.core("Sort_Options_heading"));
    out.println("</span>");
    out.println("            </td>");
    out.println("          </tr>");
    out.println("          <tr>");
    out.println("            <td><table border=\"0\" cellpadding=\"3\" cellspacing=\"0\" style=\"padding: 4px;\">");
    out.println("              <tr>");
    out.print("                <td align=\"right\" class=\"size3\"><span class=\"sansblacknoline\">");
    out.print(i18n.core("sort_order_selector_label"));
    out.println("</span></td>");
    out.println("                <td align=\"left\" class=\"size3\">");
    out.println("                  <select name=\"sortorder\" class=\"size3\">");
    // Title order and ascending direction are preselected, so these values are sent unless the
    // user picks others.
    out.print("                    <option value=\"title\" selected>");
    out.print(i18n.core("sort_order_option_alpha"));
    out.println("</option>");
    out.print("                    <option value=\"chron\">");
    out.print(i18n.core("sort_order_option_chron"));
    out.println("</option>");
    out.println("                  </select>");
    out.println("                </td>");
    out.println("                <td>&nbsp;</td>");
    out.println("              </tr>");
    out.println("              <tr>");
    out.print("                <td align=\"right\" class=\"size3\"><span class=\"sansblacknoline\">");
    out.print(i18n.core("sort_direction_selector_label"));
    out.println("</span></td>");
    out.println("                <td align=\"left\" class=\"size3\">");
    out.println("                  <select name=\"sortdirection\" class=\"size3\">");
    out.print("                    <option value=\"ascending\" selected>");
    out.print(i18n.core("sort_direction_option_ascending"));
    out.println("</option>");
    out.print("                    <option value=\"descending\">");
    out.print(i18n.core("sort_direction_option_descending"));
    out.println("</option>");
    out.println("                  </select>");
    out.println("                </td>");
    out.println("                <td>&nbsp;</td>");
    out.println("              </tr>");
    out.println("              <tr>");
    out.println("                <td colspan=\"2\" align=\"center\">");
    out.print("                  <input type=\"button\" value=\"");
    out.print(i18n.core("Cancel"));
    // Both controls are type button, so neither submits the form; Sort calls sortCollection().
    out.print("\" onclick=\"toggleSortOptionsVisibility();\" class=\"size3\">&nbsp;&nbsp;<input type=\"button\" value=\"");
    out.print(i18n.core("Sort"));
    out.println("\" onclick=\"sortCollection();\" class=\"size3\">");
    out.println("                </td>");
    out.println("                <td>&nbsp;</td>");
    out.println("              </tr>");
    out.println("            </table></td>");
    out.println("          </tr>");
    out.println("        </table>");
    // collection_contents holds the item list; the SELECT opened at the end of this method stays
    // open for writeEntry.
    out.println("        <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"3\" id=\"collection_contents\">");
    out.println("          <tr> ");
    out.println("            <td nowrap> ");
    out.println("              <table border=\"0\" cellpadding=\"3\" cellspacing=\"0\">");
    out.println("                <tr> ");
    out.println("                  <td nowrap colspan=\"2\">");
    // select_size_ and select_width_px_ come from the constructors and are printed as given, with
    // px appended to the width, so "450" gives width="450px". With the no-argument or Context-only
    // constructor both are null and print as null. The inline style sets the rendered width to
    // 450px.
    out.print("                    <select name=\"tractionids\" size=\"");
    out.print(select_size_);
    out.print("\"");
    out.print(" width=\"");
    out.print(select_width_px_);
    out.print("px\"");
    out.print(" ondragenter=\"return false;\"");
    out.print(" ondragover=\"return false;\"");
    // The same drag and drop handlers as on body are set on the list itself, so a drop onto the
    // list also goes to droppedSomethingOnCollectorSELECT.
    out.print(" ondrop=\"return droppedSomethingOnCollectorSELECT();\"");
    out.print(" style=\"width: 450px\"");
    out.print(" class=\"size3\"");
    // multiple lets several items be selected at once; on submit, each selected option's value is
    // sent under the name tractionids.
    out.print(" multiple>");
  }
  /*****************************************************************
   * write one entry for an item in the collection itself
   *****************************************************************/
  public void writeEntry(PrintWriter out, String entryid, String i, String title)
  {
    // Writes one item, using entryid as the option value and a label of number, entryid and title.
    // Example: entryid "E7", i "3" and title "Intro" give <option value="E7">3. E7:
    // Intro</option>. i is printed as given, not computed, so the caller keeps the numbering in
    // sequence.
    out.print("<option value=\"");
    out.print(entryid);
    out.print("\">");
    out.print(i);
    out.print(". ");
    out.print(entryid);
    out.print(": ");
    out.print(title);
    out.print("</option>");
  }
  /*****************************************************************
   * write any markup that comes after the last entry for the collection to the output stream
   *****************************************************************/
  public void writeAfterEntries(PrintWriter out, String collectiontitle)
  {
    // Closes the tractionids list and ends by leaving the action SELECT open for
    // writeCollectionAction.
    out.println();
    out.println("                    </select></td>");
    out.println("                  <td nowrap> ");
    // The up and down links call upArrow() and downArrow(). The alt text is an arrow character
    // reference, and the tooltip comes from i18n.core.
    out.print("                   <a href=\"javascript:upArrow()\"><img border=\"0\" alt=\"&#x2191;\" src=\"/images/modern/form_up.gif\" width=\"16\" height=\"16\" vspace=\"1\" title=\"");
    out.print(i18n.core("Collector_Move_selection_up"));
    out.println("\"></a>");
    out.println("                    <br>");
    out.print("                   <a href=\"javascript:downArrow()\"><img border=\"0\" alt=\"&#x2193;\" src=\"/images/modern/form_dn.gif\" width=\"16\" height=\"16\" vspace=\"1\" title=\"");
    out.print(i18n.core("Collector_Move_selection_down"));
    out.println("\"></a>");
    out.println("                  </td>");
    out.println("                  <td nowrap align=\"right\" valign=\"top\" width=\"99%\">&nbsp;</td>");
    out.println("                </tr>");
    out.println("                <tr align=\"right\">");
    out.print("                  <td nowrap class=\"size3\" align=\"left\"><span class=\"sansblacknoline\">&nbsp;<a href=\"javascript:selectAllIds()\">");
    out.print(i18n.core("Collector_Select_All"));
    out.print("</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a href=\"javascript:removeSelected()\">");
    out.print(i18n.core("Collector_Remove_Selected"));
    out.println("</a></span></td>");
    out.println("                  <td nowrap class=\"size2\" align=\"right\">");
    out.println("                     <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr>");
    out.print("                        <td nowrap align=\"right\" class=\"size3\"><span class=\"sansblacknoline\">");
    out.print(i18n.core("Collector_Save_As"));
    out.println("&nbsp;&nbsp;</span></td>");
    out.println("                        <td nowrap align=\"left\" class=\"sansblacknoline\">");
    out.print("<!--                           <input type=\"text\" name=\"collectiontitle\" size=\"27\" class=\"size3\" value=\"");
    out.print(collectiontitle);
    out.println("\"><a href=\"javascript:saveAs()\"><img id=\"savelist\" border=\"0\" src=\"/images/modern/arrow_go.gif\" width=\"17\" height=\"17\"></a> -->");
    // collectiontitle is printed as given into the field's value. Every change, blur, key down and
    // key press calls show_dirty().
    out.print("                           <input type=\"text\" name=\"collectiontitle\" size=\"20\" class=\"size3\" value=\"");
    out.print(collectiontitle);
    // The savelist submit button is emitted disabled, and a disabled control can't be clicked, so
    // saving through it needs a script to enable it first.
    out.print("\" onChange=\"show_dirty()\" onBlur=\"show_dirty()\" onKeyDown=\"show_dirty();\" onKeyPress=\"show_dirty();\"><span class=\"size3\">&nbsp;</span><input name=\"savelist\" disabled class=\"size3\" type=\"submit\" value=\"");
    out.print(i18n.core("Collector_Save"));
    out.println("\">");
    out.println("                        </td>");
    out.println("                     </tr></table>");
    out.println("                  </td>");
    out.println("                  <td nowrap width=\"6\" align=\"right\" valign=\"top\"><spacer height=\"1\" width=\"6\" type=\"block\"></td>");
    out.println("                  <td nowrap align=\"right\" valign=\"top\" width=\"99%\">&nbsp;</td>");
    out.println("                </tr>");
    out.println("              </table>");
    out.println("            </td>");
    out.println("          </tr>");
    out.println("        </table>");
    // Divider rows again, followed by a grey row 6 high, separate the list area from the action
    // bar below.
    out.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
    out.println("          <tr> ");
    out.println("            <td nowrap bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("          <tr> ");
    out.println("            <td nowrap bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("          <tr> ");
    out.println("            <td nowrap height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
    out.println("          </tr>");
    out.println("        </table>");
    out.println("        <table width=\"100%\" border=\"0\" bgcolor=\"#999999\" cellspacing=\"0\" cellpadding=\"2\">");
    out.println("          <tr> ");
    // The checkbox sends selectiononly=true only when checked; when unchecked, the field is absent
    // from the submitted form.
    out.println("                  <td nowrap align=\"left\" valign=\"center\"><input type=\"checkbox\" id=\"selectiononly\" name=\"selectiononly\" value=\"true\"></td>");
    out.print("                  <td nowrap class=\"size3\" align=\"left\" valign=\"center\">&nbsp;<span class=\"sansblacknoline\"><label for=\"selectiononly\">");
    out.print(i18n.core("Collector_For_Selection_Only"));
    out.println("</label></span></td>");
    // The action SELECT opened here is left open for writeCollectionAction options and is closed
    // by writeAfterCollectionActions.
    out.print("                  <td nowrap class=\"size2\" valign=\"center\" align=\"left\" valign=\"top\"><span class=\"sansblacknoline\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<select name=\"action\" class=\"size3\">");
  }
  /*****************************************************************
   * write one collection action for the list of options for a collection action
   *****************************************************************/
  public void writeCollectionAction(PrintWriter out, String action, String sel, String actionname)
  {
    // A space is written before sel, so sel can be "selected" or empty. Example: action "print",
    // sel "selected" and actionname "Print" give <option value="print" selected>Print</option>.
    out.print("<option value=\"");
    out.print(action);
    out.print("\" ");
    out.print(sel);
    out.print(">");
    out.print(actionname);
    out.print("</option>");
  }
  /*****************************************************************
   * write out any HTML after the list of actions that can be performed, upto the JavaScript block
   *****************************************************************/
  public void writeAfterCollectionActions(PrintWriter out)
  {
    // Closes the action list, adds the GO control, closes the form and opens a script block. It
    // ends with "// " so the next writer's leading println turns that text into an empty
    // JavaScript comment line.
    out.println();
    out.println("                    </select>");
    out.println("                    </span>");
    out.println("                  </td>");
    out.print("                  <td nowrap class=\"size2\" align=\"left\"><input type=\"button\" class=\"size3\" name=\"gobutton\" value=\"");
    out.print(i18n.core("Collector_GO"));
    // The GO control is type button, so clicking it runs execAction() without submitting the form
    // by itself.
    out.println("\" onClick=\"execAction()\" >");
    out.println("                  </td>");
    out.print("                  <td nowrap width=\"99%\" align=\"right\" valign=\"top\"><!--<img src=\"/images/modern/icons/whatsthis.gif\" width=\"11\" height=\"11\" alt=\"");
    out.print(i18n.core("Collector_Help"));
    out.println("\">--></td>");
    out.println("                </tr>");
    out.println("              </table>");
    // The script block opened next stays open until writeAfterJavaScriptData, so only JavaScript,
    // such as writeActionWindowProps output, may be written between them.
    out.println("</form>");
    out.println("<script TYPE=\"text/javascript\"  language=\"JavaScript1.1\">");    
    out.println();
    out.print("// ");
  }
  /*****************************************************************
   * write one entry of needed window properties
   *****************************************************************/
  public void writeActionWindowProps(PrintWriter out, String action, String url, String name, String features)
  {
    // The leading println ends the "// " left by the previous writer, and the trailing "// " is
    // ended the same way by the next call, so any number of these calls can be chained. Each call
    // writes four statements that store url, name and features under action_windows[action].
    // action_windows must already exist when this script runs, or the first statement throws a
    // ReferenceError.
    out.println();
    out.print("action_windows['");
    out.print(action);
    out.println("'] = new Array();");
    out.print("action_windows['");
    out.print(action);
    out.print("']['url'] = '");
    // Values go between single quotes as given, so a single quote or line break in url, name or
    // features must be escaped by the caller. Example: action "print" and url "/p" write
    // action_windows['print']['url'] = '/p';.
    out.print(url);
    out.println("';");
    out.print("action_windows['");
    out.print(action);
    out.print("']['name'] = '");
    out.print(name);
    out.println("';");
    out.print("action_windows['");
    out.print(action);
    out.print("']['features'] = '");
    out.print(features);
    out.println("';");
    out.println();
    out.print("// ");
  }
  /*****************************************************************
   * emit anything that comes after the JS data at the end of the document
   *****************************************************************/
  public void writeAfterJavaScriptData(PrintWriter out)
  {
    // The leading println ends the trailing "// " line before the script, body and html elements
    // are closed. The last tag uses print, so the page has no final newline.
    out.println();
    out.println("</script>");
    out.println("</body>");
    out.print("</html>");
  }
  /**
   * Field initializers run for each new instance before any constructor body, so every
   * construction calls ServerAdmin.getServerDataInterpreter().getBumpedVersionString().
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private Context context_ = null;
  /**
   * Each of these stays null unless a constructor receives a value for it.
   */
  private String formAction_ = null;
  private String select_size_ = null;
  private String select_width_px_ = null;
  /*****************************************************************
   * formAction is the URL which is used as the ACTION in the form tag
   *****************************************************************/
  public modernCollector(String formAction, String select_size, String select_width_px)
  {
    // Keeps the three strings as given for writeAfterStylesheets and writeAfterSavedCollections;
    // context_ stays null.
    formAction_ = formAction;
    select_size_ = select_size;
    select_width_px_ = select_width_px;
  }
  /**
   * All three string fields stay null, so the page is written with action="null", size="null" and
   * width="nullpx".
   */
  public modernCollector()
  {
  }
  /**
   * Same as the three-string constructor, but also keeps context.
   */
  public modernCollector(Context context, String formAction, String select_size, String select_width_px)
  {
    context_ = context;
    formAction_ = formAction;
    select_size_ = select_size;
    select_width_px_ = select_width_px;
  }
  /**
   * Only context is set; formAction_, select_size_ and select_width_px_ stay null, with the same
   * output as the no-argument constructor.
   */
  public modernCollector(Context context)
  {
    context_ = context;
  }
}
