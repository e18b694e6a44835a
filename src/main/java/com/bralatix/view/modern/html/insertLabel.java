/*
 * Writes a complete label-picking HTML page to a PrintWriter. display emits fixed markup, sample
 * option lists and script data itself, and calls the write methods in a strict order: each one
 * closes the tag the previous step left open, and most end inside a new open tag or attribute for
 * the next step. Page-wide values (server version string, form action, titles) come from fields
 * set at construction. Per-call fragments arrive as String parameters and are printed verbatim
 * with no escaping. The form controls are handed to a client-side setupLabelSelector call at the
 * very end, so control names in the markup must match that call.
 */
package com.bralatix.view.modern.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class insertLabel {

    /**
     *
     * @param out PrintWriter
     */
    public void display(PrintWriter out) {
        // writeOpen must come first: it prints the html and head start tags and the title, and
        // leaves head open so the stylesheet block and link tags below land inside it.
        writeOpen(out);
        // The arguments here and in the later write calls are literal strings beginning with "#$",
        // so they reach the output exactly as written; none of the helpers substitute anything.
        writeStylesheetBlock(out, "#$block$");
        out.println("");
        // These hrefs contain the literal text "#$VERSION_$", unlike the script src paths in
        // writeAfterStylesheets, which print the value of the VERSION_ field.
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/advanced.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/size_standard.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/basicstyles.css\" type=\"text/css\">");
        out.println("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/colors4.css\" type=\"text/css\">");
        // Uses print, not println: writeAfterStylesheets starts with its own println, so this line
        // still gets exactly one line break.
        out.print("<link rel=\"stylesheet\" href=\"/c/#$VERSION_$/images/modern/styles/borders.css\" type=\"text/css\">");
        // Closes head, opens body, the form and the header table, and stops inside an open table
        // cell so the create-label link is written into it.
        writeAfterStylesheets(out, "#$useragentjs$", "#$urlhiddens$");
        writeCreateNewLabel(out, "#$initialDisplay$");
        // Ends with the selectproj list opened but empty, so the option lines below become its
        // entries.
        writeAfterCreateNewLabel(out, "#$helplink$");
        out.println("");
        // Hard-coded project entries for selectproj, with Personal preselected; writeAfterProjects
        // closes this list.
        out.println("                            <option>My Favorites</option>");
        out.println("                            <option selected>Personal</option>");
        out.println("                            <option>Travelsphere</option>");
        out.print("                            <option>Acme</option>");
        // Closes selectproj and opens the empty selecttype list that the next options fill.
        writeAfterProjects(out, "#$groupstyle$");
        out.println("");
        // Entries for selecttype; Fun is preselected.
        out.println("                            <option>All Labels</option>");
        out.print("                            <option selected>Fun</option>");
        // Closes selecttype and opens the multi-select selectvalue list, whose size attribute is
        // the literal argument.
        writeAfterTypes(out, "#$selectsize$");
        out.println("");
        // Entries for selectvalue, none preselected.
        out.println("                            <option>Fun:restaurant</option>");
        out.println("                            <option>Fun:book</option>");
        out.print("                            <option>Fun:movie</option>");
        // Closes selectvalue, writes its description box and add button, then opens the "selected"
        // list for the entries below.
        writeAfterValues(out);
        out.println("");
        // Initial contents of the selected-labels list.
        out.println("                            <option>test</option>");
        out.print("                            <option>newline</option>");
        // Closes that list, writes the remove, Cancel and Done buttons, then opens a script
        // element and leaves a "// " on the current line.
        writeAfterSelected(out, "#$doneOnClick$");
        // This empty println ends the "// " line left by writeAfterSelected, so that JavaScript
        // comment holds nothing and the data lines below run as code.
        out.println("");
        out.println("");
        // Script globals: curProj and fillerEntry are strings, and o is a three-level array whose
        // innermost arrays hold label strings. For example o[0][0][3] is 'goats' and o[1][1][3] is
        // 'fall'.
        out.println("var curProj = \"Traction\";");
        out.println("var fillerEntry = \"******************************\";");
        out.println("var o = new Array();");
        out.println("o[0] = new Array();");
        out.println("");
        out.println("o[0][0] = new Array();");
        out.println("o[0][0][0] = 'cats';     ");
        out.println("o[0][0][1] = 'dogs';     ");
        out.println("o[0][0][2] = 'fish';     ");
        out.println("o[0][0][3] = 'goats';    ");
        out.println("o[0][0][4] = 'beavers';  ");
        out.println("o[0][0][5] = 'anteaters';    ");
        out.println("");
        out.println("o[0][1] = new Array();");
        out.println("o[0][1][0] = 'travel';");
        out.println("o[0][1][1] = 'swim';");
        out.println("o[0][1][2] = 'run';");
        out.println("o[0][1][3] = 'jump';");
        out.println("o[0][1][4] = 'sail';");
        out.println("");
        out.println("o[1] = new Array();");
        out.println("");
        out.println("o[1][0] = new Array();");
        out.println("o[1][0][0] = 'snakes';");
        out.println("o[1][0][1] = 'crows';");
        out.println("o[1][0][2] = 'cows';");
        out.println("o[1][0][3] = 'horses';");
        out.println("o[1][0][4] = 'turtles';");
        out.println("");
        out.println("o[1][1] = new Array();");
        out.println("o[1][1][0] = 'drive';");
        out.println("o[1][1][1] = 'shoot';");
        out.println("o[1][1][2] = 'hurdle';");
        out.println("o[1][1][3] = 'fall';");
        out.println("");
        out.println("");
        out.println("");
        // Leaves another "// " open. writeUnrecognizedError starts with println, so this comment
        // is empty and the alert line it writes is live script.
        out.print("// ");
        writeUnrecognizedError(out);
        // Must be last: it ends the "// " left by writeUnrecognizedError, runs the selector setup,
        // and closes script, form, body and html.
        writeAfterJavaScriptData(out);
    }

    /**
     *
     * @param out PrintWriter
     */
    public void writeOpen(PrintWriter out) {

        // No DOCTYPE is written, so the document starts directly with the html tag.
        out.println("<html>");
        out.println("<head>");
        out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

        out.print("<title>");
        // title_html_ is printed unescaped. After the no-argument or Context-only constructor it
        // is null, and PrintWriter.print(String) writes the text "null".
        out.print(title_html_);
        out.println("</title>");

        out.print("");

    } // writeOpen()

    /**
     *
     * @param out PrintWriter
     * @param block String
     */
    public void writeStylesheetBlock(PrintWriter out, String block) {
        // The empty prints add nothing, so the output is exactly block, unescaped; a null block
        // prints "null".
        out.print("");
        out.print(block);
        out.print("");

    }

    /**
     *
     * @param out PrintWriter
     * @param useragentjs String
     * @param urlhiddens String
     */
    public void writeAfterStylesheets(PrintWriter out, String useragentjs, String urlhiddens) {

        // Starts with a newline that finishes the borders.css link line, which display printed
        // without a line break.
        out.println();
        // Each script src is "/j/" + VERSION_ + path with no separator added, so every path must
        // bring its own leading slash. For example, VERSION_ "v" with
        // "/images/modern/js/shared.js" gives "/j/v/images/modern/js/shared.js".
        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        out.print(useragentjs);
        out.println("\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        // The script path comes from the i18n key i18n_javascript_src and is appended directly
        // after VERSION_, like the fixed paths.
        out.print(i18n.core("i18n_javascript_src")); // localized javascript strings
        out.println("\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/waitforload2.js\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/resize.js\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/shared.js\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        // The page later calls setupLabelSelector, insertlabel_setup_resize, waitforload_ready and
        // createNewLabel. None of the Java writes defines them, so they must come from the
        // external scripts loaded here.
        out.println("/images/modern/js/labelselect.js\" type=\"text/javascript\"></SCRIPT>");

        out.print("<SCRIPT language=\"JavaScript1.2\" src=\"/j/");
        out.print(VERSION_);
        out.println("/images/modern/js/insertlabel.js\" type=\"text/javascript\"></SCRIPT>");

        out.println("</head>");

        // The onLoad handler runs insertlabel_setup_resize once the page has loaded.
        out.println("<body bgcolor=\"#cccccc\" text=\"#000000\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" onLoad=\"insertlabel_setup_resize();\">");
        // formaction_ goes into the double-quoted action attribute unescaped; a null value yields
        // action="null".
        out.print("<form name=\"fm\" method=\"post\" action=\"");
        out.print(formaction_);
        out.println("\">");
        // fb_submit is always posted, starting with an empty value.
        out.print("<input type=\"hidden\" name=\"fb_submit\" value=\"\">");

        // urlhiddens is written raw inside the form, so the caller passes complete markup (or an
        // empty string).
        out.print(urlhiddens);
        out.println();
        out.println("        <table width=\"100%\" align=\"center\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" bgcolor=\"#eeeeee\" >");
        out.println("          <tr> ");
        out.println("            <td> ");
        out.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
        out.println("                <tr> ");
        out.println("                  <td><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"top\" hspace=\"2\" vspace=\"3\"></td>");
        out.print("                  <td nowrap class=\"size3\" valign=\"center\"><b class=\"sansblacknoline\">");
        // title_page_ is the bold heading beside the icon, printed unescaped like the HTML title.
        out.print(title_page_);
        out.println("</b></td>");
        out.println("                </tr>");
        out.println("              </table>");
        out.println("            </td>");
        out.println("            <td align=\"right\" valign=\"center\" nowrap> ");
        out.println("              <table border=\"0\" cellspacing=\"0\">");
        out.println("                <tr> ");
        // Stops inside an open cell and two spans, so writeCreateNewLabel's link becomes the cell
        // content.
        out.print("                  <td align=\"right\"><span class=\"size3\"><span class=\"sansblacknoline\">");

    } // writeAfterStylesheets()

    /**
     *
     * @param out PrintWriter
     * @param initialDisplay String
     */
    public void writeCreateNewLabel(PrintWriter out,
                                    String initialDisplay) {
        // initialDisplay is printed raw between the id attribute and the closing '>', so it must
        // be valid attribute text or empty.
        out.print("<a href=\"javascript:createNewLabel()\" id=\"createlabellink\" ");
        out.print(initialDisplay);
        out.print(">");
        // The link text is localized; clicking the link calls createNewLabel in the browser.
        out.print(i18n.core("insertLabels_Create_New_Label"));
        out.print("</a>");

    }

    /**
     *
     * @param out PrintWriter
     * @param helplink String
     */
    public void writeAfterCreateNewLabel(PrintWriter out, String helplink) {

        // Closes the cell that writeAfterStylesheets left open around the create-label link.
        out.println("</td>");
        out.print("                  <td width=\"1%\"><span class=\"size3\"><span class=\"sansblacknoline\"><a target=\"_blank\" href=\"");
        // helplink is printed raw into the href, and target _blank opens it in a new window.
        out.print(helplink);
        out.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
        // The same localized "help" text serves as both alt and title of the help icon.
        out.print(i18n.core("help"));
        out.print("\" title=\"");
        out.print(i18n.core("help"));
        out.println("\" name=\"help\" border=\"0\"></a></span></span></td>");
        out.println("                </tr>");
        out.println("              </table>");
        out.println("            </td>");
        out.println("          </tr>");
        out.println("        </table>");
        // Two 1-pixel rows, grey then white, draw a divider line under the header.
        out.println("              <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("              </table>");
        // This toolbar block is wrapped in an HTML comment: it is sent to the browser but not
        // rendered.
        out.println("<!--              <table border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" width=\"100%\" cellpadding=\"0\">");
        out.println("                <tr> ");
        out.println("                  <td> <a href=\"../foo\"><img src=\"/images/modern/icons/whatsthis.gif\" width=\"11\" height=\"11\" border=\"0\" align=\"right\"></a> ");
        out.println("                    <table cellpadding=\"2\" cellspacing=\"0\">");
        out.println("                      <tr> ");
        out.println("                        <td><img src=\"/images/modern/sep_vert.gif\" width=\"5\" height=\"22\" align=\"middle\"></td>");
        out.println("                        <td class=\"size2\"><span class=\"sansgreynoline\">Tools:</span></td>");
        out.println("                        <td width=\"3\">&nbsp;</td>");
        out.println("                        <td onMouseOver = \"this.className = 'buttonover'\" onMouseOut = \"this.className='buttonout'\" class=buttonout ><img src=\"/images/modern/icons/ic_reclassify.gif\" width=\"18\" height=\"16\" align=\"texttop\" border=\"0\"><span class=\"sansblacknoline\"><span class=\"size3\">&nbsp;New Label</span></span></td>");
        out.println("                        <td width=\"3\">&nbsp;</td>");
        out.println("                        <td onMouseOver = \"this.className = 'buttonover'\" onMouseOut = \"this.className='buttonout'\" class=buttonout ><img src=\"/images/modern/icons/ic_organize.gif\" width=\"18\" height=\"16\" align=\"texttop\" border=\"0\"><span class=\"sansblacknoline\"><span class=\"size3\">Organize Labels </span></span></td>");
        out.println("                        <td width=\"3\">&nbsp;</td>");
        out.println("                        <td onMouseOver = \"this.className = 'buttonover'\" onMouseOut = \"this.className='buttonout'\" class=buttonout ><img src=\"/images/modern/icons/ic_find.gif\" width=\"18\" height=\"16\" align=\"texttop\" border=\"0\"><span class=\"sansblacknoline\"><span class=\"size3\">Find Label</span></span></td>");
        out.println("                      </tr>");
        out.println("                    </table>");
        out.println("                  </td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("              </table> -->");

        // message-specific code
        out.println("              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\" bgcolor=\"#CCCCCC\">");
        out.println("                <tr> ");
        out.println("                  <td valign=\"top\"> ");
        out.println("                    <table border=\"0\" cellspacing=\"0\">");
        out.println("                      <tr> ");
        out.println("                        <td align=\"right\" class=\"sansblacknoline\" nowrap>&nbsp;</td>");
        out.print("                        <td nowrap> &nbsp;<span class=\"size2\"><span class=\"sansgreynoline\">");
        out.print(i18n.core("Available_Labels"));
        out.println("</span></span></td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.print("                        <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
        // Label texts come from i18n.core keys, so changing a key name changes which translation
        // is shown.
        out.print(i18n.core("insertLabels_Project_pulldown_label"));
        out.println("</span></td>");
        out.println("                        <td nowrap>");
        // selectproj is left open with no options; the caller must write option tags before
        // calling writeAfterProjects.
        out.print("                          <select name=\"selectproj\" class=\"size3\" width=\"145px\" style=\"width: 145px\">");

    } // writeAfterCreateNewLabel()

    /**
     *
     * @param out PrintWriter
     * @param groupstyle String
     */
    public void writeAfterProjects(PrintWriter out, String groupstyle) {
        // The leading println ends the caller's last option line, which was printed without a line
        // break.
        out.println();
        out.println("                          </select>");
        out.println("                          </td>");
        out.println("                      </tr>");
        // groupstyle is placed inside the row's style attribute, so it can restyle the entire
        // group row; an empty string keeps the default.
        out.print("                      <tr style=\"");
        out.print(groupstyle);
        out.println("\"> ");
        out.print("                        <td align=\"right\" class=\"sansblacknoline\" nowrap><span class=\"size2\">&nbsp;");
        out.print(i18n.core("insertLabels_Group_pulldown_label"));
        out.println("</span></td>");
        out.println("                        <td nowrap>");
        // selecttype is left open for the caller's options, like selectproj.
        out.print("                          <select name=\"selecttype\" class=\"size3\" width=\"145px\" style=\"width: 145px\">");

    }

    /**
     *
     * @param out PrintWriter
     * @param selectsize String
     */
    public void writeAfterTypes(PrintWriter out, String selectsize) {
        out.println();
        out.println("                          </select>");
        out.println("                          </td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.print("                        <td align=\"right\" nowrap valign=\"top\" class=\"sansblacknoline\"><span class=\"size2\">&nbsp;");
        out.print(i18n.core("insertLabels_Labels_selector_label"));
        out.println("</span></td>");
        out.println("                        <td nowrap> ");
        // selectsize becomes the visible row count of the multi-select selectvalue list, printed
        // unescaped.
        out.print("                          <select name=\"selectvalue\" size=\"");
        out.print(selectsize);
        out.print("\" width=\"145px\" style=\"width: 145px\" class=\"size3\" multiple>");

    }

    /**
     *
     * @param out PrintWriter
     */
    public void writeAfterValues(PrintWriter out) {

        out.println();
        out.println("                          </select>");
        out.println("                          &nbsp; </td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.print("                        <td align=\"right\" nowrap valign=\"top\" class=\"sansblacknoline\"><span class=\"size2\">&nbsp;");
        out.print(i18n.core("insertLabels_Description_textarea_label"));
        out.println("</span></td>");
        out.println("                        <td> ");
        // textcurdesc is only marked non-editable, not disabled, unlike textseldesc. It is also
        // the description box handed to setupLabelSelector.
        out.println("                          <textarea name=\"textcurdesc\" contentEditable=\"false\" width=\"145px\" style=\"width: 145px; height: 60px;\" class=\"desc\"></textarea>");
        out.println("                        </td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.println("                        <td align=\"right\" nowrap valign=\"top\">&nbsp;</td>");
        out.println("                        <td align=\"left\" nowrap> ");
        // The add button has no onClick; it gets behaviour only through setupLabelSelector, which
        // receives document.fm.add.
        out.print("                          <input type=\"button\" name=\"add\" value=\"");
        out.print(i18n.core("insertLabels_add_button_text"));
        out.println("\" class=\"size3\">");
        out.println("                        </td>");
        out.println("                      </tr>");
        out.println("                    </table>");
        out.println("                  </td>");
        // A 1-pixel white column separates the available-labels side from the selected-labels
        // side.
        out.println("                  <td bgcolor=\"#FFFFFF\" width=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                  <td valign=\"top\"> ");
        out.println("                    <table border=\"0\" cellspacing=\"0\">");
        out.println("                      <tr> ");
        out.println("                        <td align=\"right\" nowrap valign=\"top\">&nbsp;</td>");
        out.print("                        <td nowrap><table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td align=\"left\"><span class=\"size2\"><span class=\"sansgreynoline\">");
        out.print(i18n.core("Selected_Labels"));
        out.println("</span></span></td><td align=\"right\"></td></tr></table></td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.print("                        <td align=\"right\" nowrap valign=\"top\" class=\"sansblacknoline\"><span class=\"size2\">&nbsp;");
        // Reuses the available list's label key, so both lists carry the same caption.
        out.print(i18n.core("insertLabels_Labels_selector_label"));
        out.println("</span></td>");
        out.println("                        <td nowrap> ");
        // Unlike selectvalue, the selected list's height is fixed at 13 rows and is left open for
        // the caller's options.
        out.print("                          <select name=\"selected\" size=\"13\" width=\"145px\" style=\"width: 145px\" class=\"size3\" multiple>");

    }

    /**
     *
     * @param out PrintWriter
     * @param doneOnClick String
     */
    public void writeAfterSelected(PrintWriter out, String doneOnClick) {

        out.println();
        out.println("                          </select>");
        out.println("                          &nbsp; </td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.print("                        <td align=\"right\" nowrap valign=\"top\" class=\"sansblacknoline\"><span class=\"size2\">&nbsp;");
        out.print(i18n.core("insertLabels_Description_textarea_label"));
        out.println("</span></td>");
        out.println("                        <td> ");
        // textseldesc is disabled and is not passed to setupLabelSelector. Under HTML rules a
        // disabled control is not submitted with the form.
        out.println("                          <textarea name=\"textseldesc\" disabled width=\"145px\" style=\"width: 145px; height: 60px;\" class=\"desc\"></textarea>");
        out.println("                        </td>");
        out.println("                      </tr>");
        out.println("                      <tr> ");
        out.println("                        <td align=\"right\" nowrap valign=\"top\">&nbsp;</td>");
        out.println("                        <td align=\"left\" nowrap> ");
        // Like add, the remove button is wired only through setupLabelSelector.
        out.print("                          <input type=\"button\" name=\"remove\" value=\"");
        out.print(i18n.core("insertLabels_remove_button_text"));
        out.println("\" class=\"size3\">");
        out.println("                        </td>");
        out.println("                      </tr>");
        out.println("                    </table>");
        out.println("                  </td>");
        out.println("                </tr>");
        out.println("              </table>");
        out.println("              <table width=\"100%\" border=\"0\" bgcolor=\"#CCCCCC\" cellspacing=\"0\" cellpadding=\"0\">");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#999999\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td bgcolor=\"#FFFFFF\" height=\"1\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td align=\"center\" bgcolor=\"#999999\"> ");
        out.print("                    <input type=\"button\" value=\"");
        out.print(i18n.core("Cancel"));
        // Cancel simply closes the window in the browser, without submitting the form.
        out.println("\" class=\"size3\" onClick='window.close()' width=\"70px\" style=\"width: 70px\">");
        out.println("                    &nbsp; ");
        out.print("\t\t    <input type=\"button\" value=\"");
        out.print(i18n.core("Done"));
        out.print("\" class=\"size3\" onClick=\"");
        // doneOnClick sits inside a double-quoted onClick attribute unescaped, so any double quote
        // in it ends the attribute early.
        out.print(doneOnClick);
        out.println("\" width=\"70px\" style=\"width: 70px\">");
        out.println("                  </td>");
        out.println("                </tr>");
        out.println("                <tr> ");
        out.println("                  <td height=\"6\" bgcolor=\"#999999\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        out.println("                </tr>");
        out.println("              </table>");

        // javascript data code
        out.println("<script TYPE=\"text/javascript\"  language=\"JavaScript1.1\">");
        out.println();
        // Ends with "// " so that whatever the caller prints before its next line break is a
        // script comment.
        out.print("// ");

    }

    /**
     *
     * @param out PrintWriter
     */
    public void writeUnrecognizedError(PrintWriter out) {

        // The first println ends the caller's "// " line, so the alert below is emitted as
        // executable script wherever this method is called.
        out.println();
        out.println();
        out.println();
        out.println("alert(\"Some of the labels could not be found.\");");
        out.println();
        out.println();
        // Leaves "// " open again, which writeAfterJavaScriptData ends with its own leading
        // println.
        out.print("// ");

    }

    /**
     *
     * @param out PrintWriter
     */
    public void writeAfterJavaScriptData(PrintWriter out) {
        // javascript ready code
        out.println();
        out.println();
        // The arguments must stay in this order and must match the control names written earlier.
        // They are reached through document.fm, so the form name "fm" in writeAfterStylesheets
        // must not change.
        out.println("setupLabelSelector(");
        out.println("\t    document.fm.selectproj,");
        out.println("\t    document.fm.selecttype,");
        out.println("\t    document.fm.selectvalue,");
        out.println("\t    document.fm.selected,");
        out.println("\t    document.fm.add,");
        out.println("\t    document.fm.remove,");
        out.println("\t    document.fm.textcurdesc");
        out.println("                  );");
        out.println();
        // Runs after setupLabelSelector, so its effects apply to a selector that is already wired
        // up.
        out.println("waitforload_ready();");
        out.println("</script>");

        // common close
        out.println("</form>");
        out.println("</body>");
        out.print("</html>");

    } // writeAfterJavaScriptData()

    /**
     * Class variables.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    private Context context_ = null;
    /**
     * formaction_, title_html_ and title_page_ stay null unless one of the three- or four-argument
     * constructors sets them.
     */
    private String formaction_ = null;
    private String title_html_ = null;
    private String title_page_ = null;

    /**
     * Class constructors
     */
	public insertLabel (String formaction, String title_html, String title_page) {
		// context_ stays null with this constructor.
		formaction_ = formaction;
		title_html_ = title_html;
		title_page_ = title_page;
	}

	/**
	 * Leaves every String field null, so the written title, form action and heading read "null".
	 */
	public insertLabel () {
	}

	public insertLabel(Context context, String formaction, String title_html, String title_page) {
		// Sets all four instance fields; VERSION_ was already set by its initializer.
		context_ = context;
		formaction_ = formaction;
		title_html_ = title_html;
		title_page_ = title_page;
	}

	public insertLabel (Context context) {
		// Only context_ is set here, so the String fields stay null, as with the no-argument
		// constructor.
		context_ = context;
	}

} // insertLabel
