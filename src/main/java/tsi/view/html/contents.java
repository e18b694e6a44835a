/*
 * Renders a contents page as HTML onto a PrintWriter supplied by the caller. display drives the
 * whole page. writeOpen prints the head, the scripts and the toolbar header, and
 * writeBeginContents opens a table with four columns. Each section then pairs an entry writer with
 * an after-writer, which closes that section's table and opens the next heading;
 * writeAfterMentions closes the outer table, and display adds a footer form. Every writer stops
 * just after a closing tag without a newline, and each after-writer starts by ending that line, so
 * the calls must keep display's order for the markup to nest. No rendering method reads or writes
 * the fields, so one instance can render any number of pages.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Each method writes straight to the writer it is given and returns; nothing is buffered or kept
 * between calls.
 */
public class contents {

    /**
     * Field initialisers run before either constructor body, so every construction makes this call
     * on the server data interpreter; if it throws, no instance is created.
     */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
    private Context context_ = null;

    public contents () {}
    /**
     * The no-argument constructor leaves context_ null, and this one stores whatever Context it is
     * given, null included.
     */
    public contents( Context context ) {
	context_ = context;
    }


    // Each section prints a template entry followed by static sample rows.
    public void display(PrintWriter out) {
    // writeOpen must come first. It prints the html, head and body openings that every later
    // writer nests inside, and it ends on the header marker without a newline, which
    // writeBeginContents then ends.
    writeOpen( out );
        writeBeginContents( out );
        // The tokens are passed as literal strings and printed unchanged, so the page holds one
        // row whose href is #$url$ and whose text is #$title$, ahead of the fixed sample rows.
        writeNewsEntry( out, "#$url$", "#$title$" );
	// The entry writer leaves its line open after the closing row tag, and this empty println ends
	// that line so the fixed rows start on lines of their own. Leaving it out would only join two
	// lines of output; the markup would still nest.
	out.println("");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=contentstitles>More ");
	out.println("            notes from Lee Morrow demo, 6 March</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=contentstitles>Secrets ");
	out.println("            of Successful Web Sites / Project Sites - David Siegel</a></td>");
	// print rather than println keeps the convention the after-writers rely on: each begins with
	// its own newline, so a println here would add an empty line.
	out.print("        </tr>");
        // Closes the News table and opens the Bulletin Board table inside the same first column.
        // The column itself stays open until writeAfterBB.
        writeAfterNews( out );
        writeBBEntry( out, "#$url$", "#$title$" );
	out.println("");
	out.println("        <tr> ");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"100%\"><a href=\"#\" class=\"contentstitles\">Local ");
	out.println("            Healthcare Providers&nbsp;(2)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"100%\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            What is the best breed of cat?&nbsp;(77)</a></td>");
	out.print("        </tr>");
        // The first column closes here and the Topics column opens. Among the section writers,
        // only this one, writeAfterTopics, writeAfterUpdates and writeAfterMentions close a td,
        // which is how the page ends up with four columns of 25% each.
        writeAfterBB( out );
        // Topic rows use the catname and count label rule described on writeTopicEntry. The sample
        // rows below follow the same name&nbsp;(n) shape.
        writeTopicEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a  href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">event&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">feedback&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">gloss&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=headline&side=1\" class=\"contentstitles\"> ");
	out.println("            headline&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">idea&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"file:///C%7C/Traction/New%20Site/Demo.project.topic.brief.htm\" class=\"contentstitles\">position&nbsp;(3)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a  href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">product&nbsp;(2)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=brieflyNoted&side=1\" class=\"contentstitles\">serial&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"/servlet/tsi.Traction?proj=Traction&sdate=19980105&edate=day&rec=764&brief=n&type=cat&cat=ka:position&side=1\" class=\"contentstitles\"> ");
	out.println("            sources&nbsp;(1)</a></td>");
	out.print("        </tr>");
        // Opens the third column with the Actions heading. Its heading cell spans two columns,
        // which matches the colspan=2 sample rows below.
        writeAfterTopics( out );
        // Unlike the other entry writers, the action row sets no cell width. The sample rows below
        // set their own width at 77% or span both columns.
        writeActionEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr>");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"77%\"><a href=\"#\" class=\"contentstitles\"><img src=\"/images/actionscheck.gif\" width=\"21\" height=\"18\" border=0>Choose ");
	out.println("            one of 4 proposed logo graphics- Chose wing Sc.gif</a></td>");
	out.println("        </tr>");
	out.println("        <tr valign=\"MIDDLE\"> ");
	out.println("          <td colspan=2 height=\"40\" valign=\"MIDDLE\"><a href=\"#\" class=\"contentstitles\">Bug ");
	out.println("            Bash&nbsp;(2)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td colspan=2 height=\"18\" valign=\"TOP\"><a href=\"#\" class=\"contentstitles\">Choose ");
	out.println("            Java IDE&nbsp;(1)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"77%\"><a href=\"#\" class=\"contentstitles\"><img src=\"/images/actionscheckyellow.gif\" width=\"16\" height=\"16\" border=0>");
	out.println("            Choose final round candidates</a></td>");
	out.print("        </tr>");
        // Actions and Questions share the third column, so this writer closes only the inner table
        // and then opens the Questions table.
        writeAfterActions( out );
        writeQuestionEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr> ");
	out.println("          <td height=\"30\" valign=\"MIDDLE\" width=\"100%\"><a href=\"#\" class=\"contentstitles\">Can we expense beer? (1)</a></td>");
	out.print("        </tr>");
        // Opens the Discussions table, still inside the third column.
        writeAfterQuestions( out );
        writeDiscussionEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr>  ");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"100%\"><a href=\"#\" class=\"contentstitles\">Local ");
	out.println("            Healthcare Providers (2)</a></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td height=\"40\" valign=\"TOP\" width=\"100%\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            What is the best breed of cat? (77)</a></td>");
	out.print("        </tr>");
        // Opens the Responses table. The next call writes a row that takes only a title under that
        // heading.
        writeAfterDiscussions( out );
	// Responses and Summaries get only a template row and no sample rows, so each after-writer
	// follows its entry writer directly. The after-writer's leading println ends the entry's open
	// line, so no empty println is needed between them.
	writeUpdateEntry( out, "#$url$", "#$title$" );
	// Closes the Responses table and the third column, then opens the fourth column with the
	// Summaries heading.
	writeAfterUpdates( out );
	writeSummaryEntry( out, "#$url$", "#$title$" );
	writeAfterSummaries( out );
	// Resource rows wrap the link in a tocref span, as summary and notice rows also do.
	writeResourceEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            Development Budget (1)</a></span></td>");
	out.print("        </tr>");
	writeAfterResources( out );
	// The Notices heading is filled by writeMentionEntry. Its output differs from
	// writeResourceEntry only by a space before the closing span.
	writeMentionEntry( out, "#$url$", "#$catname$", "#$count$" );
	out.println("");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            Electra (17)</a> </span></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            WebCo (11)</a> </span></td>");
	out.println("        </tr>");
	out.println("        <tr> ");
	out.println("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"#\" class=\"contentstitles\"> ");
	out.println("            Sam Ortega (2)</a> </span></td>");
	out.print("        </tr>");
	// Closes the Notices table, the fourth column, the row and the outer table. Output stops right
	// after the table tag, and the empty println that follows ends that line.
	writeAfterMentions( out );

	// A footer form comes after the contents table. Its action attribute is empty, and under HTML
	// form rules an empty action posts back to the page's own URL.
	out.println("");
	out.println("<form method=\"post\" action=\"\">");
	out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"95%\">");
	out.println("    <tr> ");
	out.println("      <td align=\"center\" width=\"152\"> ");
	out.println("        <div align=\"left\"> <a href=\"#\"><img src=\"/images/previousanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"top\"></a> ");
	out.println("          <a href=\"#top\"><img src=\"/images/topanchor.gif\" width=\"15\" height=\"15\" border=\"0\" alt=\"top\"></a> ");
	out.println("        </div>");
	out.println("      </td>");
	out.println("      <td align=\"center\" width=\"239\"> ");
	out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">");
	out.println("          <tr> ");
	out.println("            <td width=\"72\" align=\"right\"> ");
	// The select and the image button submit together. An image input sends the click position as
	// image.x and image.y, and because the options have no value attribute, the chosen option's
	// text is sent as the select value.
	out.println("              <select name=\"select\">");
	out.println("                <option>update</option>");
	out.println("                <option>reclassify</option>");
	out.println("                <option>copy</option>");
	out.println("                <option>reply</option>");
	out.println("                <option>agree</option>");
	out.println("                <option>disagree</option>");
	out.println("              </select>");
	out.println("            </td>");
	out.println("            <td align=\"left\" width=\"32\"> ");
	out.println("              <input type=\"image\" name=\"image\" src=\"/images/gotab.gif\" width=\"22\" height=\"22\" border=0 alt=\"go\">");
	out.println("            </td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("      <td align=\"center\" width=\"125\"> ");
	out.println("        <div align=\"right\"><a href=\"#\"><img src=\"/images/nextanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"top\"></a></div>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"95%\">");
	out.println("    <tr> ");
	out.println("      <td height=\"1\" width=\"78%\" bgcolor=\"#CCCCFF\"><img src=\"/images/line.hor.gif\" width=\"1\" height=\"1\"></td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	// The menu words in this cell are plain text inside a font tag, not links.
	out.println("      <td height=\"13\" width=\"78%\" align=\"center\" class=\"textmenu\"><font size=\"1\">new&nbsp;entry&nbsp;&nbsp;|&nbsp;&nbsp;newspage&nbsp;&nbsp;|&nbsp;&nbsp;chronology&nbsp;&nbsp;|&nbsp;&nbsp;index&nbsp;&nbsp;|&nbsp;&nbsp;resource&nbsp;directory&nbsp;|&nbsp; ");
	out.println("        project&nbsp;directory&nbsp;&nbsp;|&nbsp;&nbsp;search</font></td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("    </form>");
	out.println("</body>");
	// Ends without a newline, and display neither flushes nor closes out. The caller owns the
	// writer and must flush or close it for any buffered output to be written.
	out.print("</html>");
    }

    /**
     * Writes everything from the html opening tag to the end-of-header marker: the head with its
     * encoding meta, title, stylesheet and scripts, then the body opening, the image preload
     * scripts and the header form. The only value this method looks up is the help link from
     * i18n.msg; everything else, including the date, the user name and the time range shown, is
     * fixed text.
     */
    public void writeOpen ( PrintWriter out ) {
	out.println("<html>");
	out.println("<head>");
	// The meta tag only declares UTF-8. The bytes actually sent depend on how the writer passed to
	// these methods was created.
	out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
	out.println("  <title>TRACTION: RoadRunner Newspage (Brief)</title>");
	out.println("<!-- Changed by: RHS Linux User,  2-Oct-1998 -->");
	out.println("<!-- Changed by: Jordan Q. Sample, 26-Mar-1999 -->");
	out.println("  ");
	out.println("  ");
	out.println("  <!-- start of header --> ");
	out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
	// The bare println() calls put only empty lines into the script text. The browser ignores
	// them, so their count has no effect on behavior.
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	// MM_swapImage reads its arguments in groups of three: two object expressions and an image
	// path. It evals the first expression of a group when the browser reports the Netscape name
	// and the second one otherwise, so the callers in the header pass the same expression twice.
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
	// The bound, length minus 2, admits only whole groups of three. The header calls pass four
	// arguments, for example two document.d1 names, a path and a behavior label. With length 4 the
	// bound is 2, so i=0 runs, i=3 stops the loop, and the trailing label is never read.
	out.println("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println("    theObj = eval(MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1])");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	// Expressions that eval to null are skipped, so a name with no matching image swaps nothing
	// and adds no entry to the saved list.
	out.println("    if (theObj != null) {");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	// Each accepted object takes two slots in swapArray, the object and a source path, which is
	// the pair layout MM_swapImgRestore walks.
	out.println("      swapArray[j++] = theObj;");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=theObj)?theObj.src:oldArray[j];");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	// The swap itself: the third argument of the group becomes the image's new src.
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
	// The saved pairs are kept on document until the next swap replaces them. A call covering
	// several groups records them all, and one restore undoes them together.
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
	out.println("function MM_swapImgRestore() { //v1.0");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	// Restore does nothing before the first swap, because the saved list is unset until then.
	// Otherwise it steps through the pairs two at a time and sets each object's src back to the
	// stored path. With one swapped image the length is 2, so the bound 1 admits only i=0. The
	// list is not cleared afterwards.
	out.println("  if (document.MM_swapImgData != null)");
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
	out.println();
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
	// Sets the window status text and stores true in document.MM_returnValue. The header's
	// onMouseOver handlers call this last and return that value.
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
	out.println("  <link rel=\"stylesheet\" href=\"/share/tsi/styles/normal.css\">");
	// MM_openBrWindow passes its three arguments straight to window.open. MM_preloadImages creates
	// one Image per path argument so the browser fetches each file before its first hover, and it
	// does nothing where document.images is absent.
	out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
	out.println("<!--");
	out.println("function MM_openBrWindow(theURL,winName,features) { //v2.0");
	out.println("  window.open(theURL,winName,features);");
	out.println("}");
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
	out.println("</head>");
	out.println("");
	out.println("<body bgcolor=\"#FFFFFF\">");
	// Each begin/end behavior block preloads one hover image with one call per script block. The
	// labels in these comments match the fourth argument of the swap calls further down, which the
	// swap function itself never reads.
	out.println("<!-- #BeginBehavior MM_swapImage25 --> ");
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
	out.println("<!-- #EndBehavior MM_swapImage8 --> <!-- #BeginBehavior MM_swapImage24 --> ");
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
	// The header form also posts, with an empty action, back to the page's own URL.
	out.println("<form method=\"post\" action=\"\">");
	out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
	out.println("    <tr> ");
	out.println("      <td height=\"2\" colspan=\"6\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
	out.println("    </tr>");
	out.println("    <tr> ");
	// The date and the user name in this cell are fixed text, not taken from the context or from
	// any argument.
	out.println("      <td valign=top height=\"4\" nowrap width=\"12%\" ><span class=\"today\"><font size=\"1\">May ");
	out.println("        15, 1998</font></span>&nbsp;&nbsp;<br>");
	out.println("        <span class=\"username\">jqs</span><br>");
	out.println("      </td>");
	out.println("      <td width=\"0%\" valign=\"middle\" height=\"4\"><img src=\"/images/line.ver.gif\" width=\"1\" height=\"22\"></td>");
	// Period selector: hovering over a link swaps its image to the highlighted file and shows the
	// period name in the status bar, and mouse-out restores the image. The week link only sets the
	// status text and swaps nothing. Every href is #, so a click does not leave the page.
	out.println("      <td valign=\"top\" height=\"4\" nowrap width=\"30%\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.d1','document.d1','/images/d3.gif','MM_swapImage13');MM_displayStatusMsg('day');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/d2.gif\" width=\"27\" height=\"25\" name=\"d1\" border=\"0\" alt=\"day\"></a><a href=\"#\" onMouseOver=\"MM_displayStatusMsg('week');return document.MM_returnValue\"><img src=\"/images/w1.gif\" width=\"21\" height=\"25\" name=\"w2\" border=\"0\" alt=\"week\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.m1','document.m1','/images/m3.gif','MM_swapImage14');MM_displayStatusMsg('month');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/m2.gif\" width=\"19\" height=\"25\" name=\"m1\" border=\"0\" alt=\"month\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.q1','document.q1','/images/q3.gif','MM_swapImage24');MM_displayStatusMsg('quarter');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/q2.gif\" width=\"18\" height=\"25\" border=\"0\" name=\"q1\" alt=\"quarter\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.y1','document.y1','/images/y3.gif','MM_swapImage15');MM_displayStatusMsg('year');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/y2.gif\" width=\"18\" height=\"25\" name=\"y1\" border=\"0\" alt=\"year\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.a1','document.a1','/images/a3.gif','MM_swapImage16');MM_displayStatusMsg('all');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/a2.gif\" width=\"18\" height=\"25\" name=\"a1\" border=\"0\" alt=\"all\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.today1','document.today1','/images/today3.gif','MM_swapImage17');MM_displayStatusMsg('today');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/today2.gif\" width=\"54\" height=\"25\" name=\"today1\" border=\"0\" alt=\"today\"></a> ");
	out.println("      </td>");
	out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"left\"> ");
	out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"229\">");
	out.println("          <tr> ");
	out.println("            <td align=\"right\" valign=\"top\" width=\"28\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.larrow','document.larrow','/images/larrow2.gif','MM_swapImage8')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/larrow.gif\" width=\"27\" height=\"25\" name=\"larrow\" border=\"0\"></a></td>");
	// The time range between the two arrows is fixed text as well.
	out.println("            <td align=\"center\" valign=\"bottom\" width=\"174\"><span class=\"timeslice\">Jan&nbsp;1,&nbsp;1998&nbsp;-&nbsp;Jan&nbsp;8,&nbsp;1998</span> ");
	out.println("            </td>");
	out.println("            <td align=\"left\" valign=\"top\" width=\"27\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.rarrow','document.rarrow','/images/rarrow2.gif','MM_swapImage25')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/rarrow.gif\" width=\"26\" height=\"25\" name=\"rarrow\" border=\"0\"></a></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"right\" width=\"19%\"> ");
	out.println("        <input type=\"text\" name=\"text\" size=\"15\">");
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
	// The help URL is the string i18n.msg returns for the helplinks and help_reader keys. It is
	// printed between the two halves of the href attribute, and the target attribute opens it in a
	// separately named window.
	out.print("            <td valign=top width=\"22\" align=\"right\" height=\"2\"><a target=\"TractionHelp\" href=\"");
	out.print(i18n.msg("@helplinks", "help_reader"));
	out.println("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\"></a></td>");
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
	out.println("            <td valign=\"top\" width=\"148\"><font color=\"#CCCC99\"><img src=\"/images/contentstitle.gif\" width=\"112\" height=\"22\"></font></td>");
	// Toolbar: each icon swaps its image on hover and restores it on mouse-out. The new entry,
	// resources, project directory and search icons also open a popup through MM_openBrWindow,
	// sized by the width and height in the features string. Hovering over the brief icon shows the
	// full-view image, which matches its alt text.
	out.println("            <td valign=top align=\"right\" nowrap colspan=\"2\" width=\"0%\"><a href=\"#\" onMouseOver=\"MM_swapImage('document.brief','document.brief','/images/fullbold.gif','MM_swapImage27')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/briefbold.gif\" width=\"33\" height=\"24\" name=\"brief\" alt=\"Change to Full View\" border=\"0\"></a><a href=\"#\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.newentry1','document.newentry1','/images/newentryicon2.gif','MM_swapImage4');MM_displayStatusMsg('New Entry');return document.MM_returnValue\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/NewEntry.htm','Entry','scrollbars=yes,resizable=yes,width=745,height=792')\"><img src=\"/images/newentryicon1.gif\" width=\"27\" height=\"24\" name=\"newentry1\" border=\"0\" alt=\"New Entry\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.newspage1','document.newspage1','/images/newspageicon4b.gif','MM_swapImage26');MM_displayStatusMsg('Newspage');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/newspageicon4.gif\" width=\"33\" height=\"24\" name=\"newspage1\" alt=\"Newspage\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.contents1','document.contents1','/images/contentsicon2.gif','MM_swapImage28');MM_displayStatusMsg('Contents');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/contentsicon.gif\" width=\"37\" height=\"24\" alt=\"Contents\" name=\"contents1\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.chron1','document.chron1','/images/chronicon2.gif','MM_swapImage29');MM_displayStatusMsg('Chronology');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/chronicon1.gif\" width=\"28\" height=\"24\" alt=\"Chronology\" name=\"chron1\" border=\"0\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.resources1','document.resources1','/images/resourcesicon2.gif','MM_swapImage5');MM_displayStatusMsg('Resources');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/ResourceDirectory.htm','','scrollbars=yes,resizable=yes,width=240,height=700')\"><img src=\"/images/resourcesicon1.gif\" width=\"30\" height=\"24\" name=\"resources1\" border=\"0\" alt=\"Resources\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.dir1','document.dir1','/images/dir2.gif','MM_swapImage6');MM_displayStatusMsg('Project Directory');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/DirectoryOfPeople.htm','','scrollbars=yes,width=300,height=500')\"><img src=\"/images/dir1.gif\" width=\"42\" height=\"25\" name=\"dir1\" border=\"0\" alt=\"Project Directory\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.search1','document.search1','/images/searchicon2.gif','MM_swapImage7');MM_displayStatusMsg('Search');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('file:///C%7C/Traction/New%20Site/Search.htm','Search','scrollbars=yes,resizable=yes,width=743,height=728')\"><img src=\"/images/searchicon1.gif\" width=\"27\" height=\"24\" name=\"search1\" border=\"0\" alt=\"Search\"></a><a href=\"#\" onMouseOver=\"MM_swapImage('document.home1','document.home1','/images/homeicon2.gif','MM_swapImage28')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/homeicon.gif\" width=\"35\" height=\"24\" border=\"0\" name=\"home1\" alt=\"home\"></a><br>");
	out.println("              <span class=\"perspective\">current perspective</span></td>");
	out.println("          </tr>");
	out.println("        </table>");
	out.println("      </td>");
	out.println("    </tr>");
	out.println("  </table>");
	out.println("  <br>");
	out.println("</form>");
	// Ends without a newline; the leading println in writeBeginContents ends this line.
	out.print("<!--end header-->");
    }

    /**
     * Opens the outer contents table, its single row and the first 25% column, then a section
     * table whose first row is the News heading. The row, the column and the outer table stay open
     * until writeAfterBB and writeAfterMentions close them.
     */
    public void writeBeginContents ( PrintWriter out ) {
	out.println("");
	out.println("<table border=\"0\" width=\"95%\">");
	out.println("  <tr valign=\"top\"> ");
	out.println("    <td width=\"25%\" bgcolor=\"#FFFFFF\"> ");
	out.println("      <table width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"top\" height=\"24\" width=\"100%\"><span class=\"contentscategories\">News</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes one linked row with title as the link text. Like every entry writer, it starts its
     * row on the line the previous writer left open and leaves its own line open. url and title
     * are printed exactly as given with no escaping, so a null argument appears as the text null,
     * as PrintWriter.print does.
     */
    public void writeNewsEntry ( PrintWriter out, String url, String title ) {
	out.println("<tr valign=\"TOP\"> ");
	out.print("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=contentstitles>");
	out.print(title);	
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Ends the open line, closes the News table and opens the Bulletin Board table in the same
     * column. Here the heading class sits on the td itself rather than on a span as in the other
     * headings, so a styling change has to cover both forms.
     */
    public void writeAfterNews ( PrintWriter out ) {
	out.println();
	out.println("      </table>");
	out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr> ");
	out.println("          <td valign=\"top\" width=\"100%\" class=\"contentscategories\">Bulletin Board<img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a row that takes only a title, like writeNewsEntry, but in a 40-pixel cell instead of
     * 24 pixels and with the class value quoted.
     */
    public void writeBBEntry ( PrintWriter out, String url, String title ) {
	out.println("<tr> ");
	out.print("          <td height=\"40\" valign=\"TOP\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(title);	
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Bulletin Board table and the first column, then opens the second column with the
     * Topics heading.
     */
    public void writeAfterBB ( PrintWriter out ) {
	out.println();
	out.println("      </table>");
	out.println("    </td>");
	out.println("    <td width=\"25%\" bgcolor=\"#FFFFFF\"> ");
	out.println("      <table width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr valign=\"TOP\"> ");
	out.println("          <td valign=\"top\" height=\"24\" width=\"100%\"><span class=\"contentscategories\">Topics</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Label is catname, a non-breaking space, then count verbatim. For example, "event" and "(1)"
     * give "event&nbsp;(1)". Brackets, if wanted, must come with count.
     */
    public void writeTopicEntry ( PrintWriter out, String url, String catname, String count ) {
	// The cell height and alignment match the fixed topic sample rows in display, so the template
	// row and the sample rows line up.
	out.println("<tr valign=\"TOP\"> ");
	out.print("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Topics table and the second column, then opens the third column with the Actions
     * table. The extra empty println only adds a blank line to the output.
     */
    public void writeAfterTopics ( PrintWriter out ) {
	out.println();
	out.println("      </table>"); 
	out.println("    </td>");
	out.println("    <td width=\"25%\" bgcolor=\"#FFFFFF\"> ");        
	out.println("");
	out.println("      <table width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr> ");
	out.println("          <td valign=\"top\" colspan=2 align=\"left\"><span class=\"contentscategories\">Actions</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }
        
    /**
     * Writes a catname&nbsp;count row in an 18-pixel cell aligned to the middle. For example,
     * catname Bug Bash with count (2) gives the link text Bug Bash&nbsp;(2).
     */
    public void writeActionEntry ( PrintWriter out, String url, String catname, String count ) {
	out.println("<tr> ");
	out.print("          <td valign=\"MIDDLE\" height=\"18\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a></td>");
	out.print("        </tr>");
        }
        
    /**
     * Closes only the Actions table; the Questions table opens in the same third column.
     */
    public void writeAfterActions ( PrintWriter out ) {
	out.println();
	out.println("      </table>");
	out.println("      ");
	out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr> ");
	out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Questions</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Uses the same label rule as writeTopicEntry, in a 30-pixel cell aligned to the middle. An
     * empty count still leaves the trailing non-breaking space, so catname idea with count ""
     * gives idea&nbsp;.
     */
    public void writeQuestionEntry ( PrintWriter out, String url, String catname, String count ) {
	out.println("<tr> ");
	out.print("          <td height=\"30\" valign=\"MIDDLE\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Questions table and opens the Discussions table, still in the third column.
     */
    public void writeAfterQuestions ( PrintWriter out ) {
	out.println();
	out.println("      </table>");
	out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr> ");
	out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Discussions</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a 40-pixel row aligned to the middle and joins catname and count with &nbsp;. The
     * fixed discussion sample rows in display use a plain space there instead, so template and
     * sample text differ by that character.
     */
    public void writeDiscussionEntry ( PrintWriter out, String url, String catname, String count ) {
	out.println("<tr> ");
	out.print("          <td height=\"40\" valign=\"MIDDLE\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Discussions table and opens the Responses table, the last one in the third
     * column.
     */
    public void writeAfterDiscussions ( PrintWriter out ) {
	out.println();
	out.println("      </table>");
	out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
	out.println("        <tr> ");
	out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Responses</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a row that takes only a title, under the Responses heading; the third column stays
     * open until writeAfterUpdates.
     */
    public void writeUpdateEntry ( PrintWriter out, String url, String title ) {
        out.println("<tr> ");
	out.print("          <td height=\"24\" valign=\"middle\" width=\"100%\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(title);
	out.println("</a></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Responses table and the third column, then opens the fourth and last column with
     * the Summaries heading.
     */
    public void writeAfterUpdates ( PrintWriter out ) {
        out.println();
        out.println("      </table>");
        out.println("    </td>");
        out.println("    <td width=\"25%\" bgcolor=\"#FFFFFF\"> ");
        out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">"); 
        out.println("        <tr> ");
        out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Summaries</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a title-only row with the link inside a tocref span, so the closing tags must nest as
     * link, span, cell.
     */
    public void writeSummaryEntry ( PrintWriter out, String url, String title ) {
        out.println("<tr> ");
	out.print("          <td height=\"24\" valign=\"TOP\" width=\"100%\"><span class=\"tocref\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(title);
	out.println("</a></span></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Summaries table and opens the Resources table in the fourth column.
     */
    public void writeAfterSummaries ( PrintWriter out ) {
        out.println();
        out.println("      </table>");
        out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
        out.println("        <tr> ");
        out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Resources</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a catname&nbsp;count row inside a tocref span. For example, catname Development
     * Budget with count (1) gives Development Budget&nbsp;(1).
     */
    public void writeResourceEntry ( PrintWriter out, String url, String catname, String count ) {
        out.println("<tr> ");
	out.print("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a></span></td>");
	out.print("        </tr>");
    }

    /**
     * Closes the Resources table and opens the Notices table, the last section of the fourth
     * column.
     */
    public void writeAfterResources ( PrintWriter out ) {
        out.println();
        out.println("      </table>");
        out.println("      <table border=\"0\" width=\"100%\" cellspacing=\"0\" cellpadding=\"4\" bgcolor=\"#FFFFFF\">");
        out.println("        <tr> ");
        out.println("          <td valign=\"top\" width=\"100%\"><span class=\"contentscategories\">Notices</span><img src=\"/images/line.hor.gif\" width=\"100\" height=\"1\" align=\"left\"></td>");
	out.print("        </tr>");
    }

    /**
     * Writes a row under the Notices heading, with the same label rule and tocref span as
     * writeResourceEntry.
     */
    public void writeMentionEntry ( PrintWriter out, String url, String catname, String count ) {
        out.println("<tr> ");
	out.print("          <td valign=\"TOP\" height=\"24\" width=\"100%\"><span class=\"tocref\"><a href=\"");
	out.print(url);
	out.print("\" class=\"contentstitles\">");
	out.print(catname);
	out.print("&nbsp;");
	out.print(count);
	out.println("</a> </span></td>");
	out.print("        </tr>");
    }

    /**
     * Ends the open line, then closes the Notices table, the fourth column, the single row and the
     * outer table that writeBeginContents opened. It leaves the closing table tag without a
     * newline for display to end.
     */
    public void writeAfterMentions ( PrintWriter out ) {
        out.println();
        out.println("      </table>");
        out.println("    </td>");
        out.println("  </tr>");
        out.print("</table>");
            
    }


}
