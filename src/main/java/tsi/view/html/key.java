/*
 * Streams one HTML page to a PrintWriter as a chain of fragments. Each public write method prints
 * a fixed piece of markup, sometimes with its String arguments spliced in unchanged, and the
 * caller prints its own text between calls. The fragments only form valid markup in sequence,
 * because most end with an element, attribute or tag left open that the next call closes;
 * writeAfterStylesheets, for example, leaves a title open that writeJavaScript closes. display
 * runs the full sequence, passing literal #$name$ tokens and fixed text for every variable part.
 * The inline JavaScript written into the head supplies the rollover, status-line, preload, popup
 * and focus functions that later links call by name.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/**
 * Each write method only appends to the writer it is given and keeps nothing between calls. None
 * of them flushes or closes the writer, which stays the caller's to manage. PrintWriter never
 * throws IOException from print, so a failed write shows up only through out.checkError().
 */
public class key
{

    /**
     * Calls the fragment writers in page order, from the opening html tag to the closing one, and
     * prints literal text where the page shows content. Every argument is a literal #$name$ token,
     * so the output contains those tokens verbatim. Reordering any two calls breaks the nesting,
     * since each call's output begins by closing what the previous one left open.
     */
    public void display( PrintWriter out )
    {
        // Opens html and head and writes the UTF-8 content-type meta ahead of everything else in
        // the head.
        writeOpen( out );

        // The stylesheet link goes inside the head that writeOpen left open, on the line writeOpen
        // indented.
        writeStylesheet( out, "#$stylesheet$" );

        // Leaves a title element open, so the next print supplies the page title text.
        writeAfterStylesheets( out );

        // Printed with print rather than println, so the text stays inside the open title and
        // writeJavaScript's closing tag follows it directly.
        out.print( "TRACTION: RoadRunner Newspage (Brief)" );

        // Closes the title, writes all head scripts, closes the head and opens the body, so every
        // later call writes body content.
        writeJavaScript( out, "#$pagebackground$" );

        // Opens the get form named header. It stays open until writeEndOfHeader prints its closing
        // tag, so the rs input printed below belongs to it.
        writeRapidSelectorForm( out, "#$formaction$" );

        // Opens the header table and leaves the date link's font tag open for the date text that
        // follows.
        writeDateLink( out, "#$date$" );

        out.print( "May 15, 1998" );

        writeUserId( out, "#$userid$" );

        out.print( "pex" );

        // Closes the user link and its cell, then opens the cell that holds the six time-slice
        // links and the today link.
        writeBeforeDay( out );

        // Each inactive link's image name (d1, w2, m1, q1, y1, a1) must match the name passed to
        // MM_swapImage in its own onMouseOver, or the rollover finds no object and skips it.
        writeInactiveDay( out, "#$dayURL$" );

        writeInactiveWeek( out, "#$weekURL$" );

        writeInactiveMonth( out, "#$monthURL$" );

        writeInactiveQuarter( out, "#$quarterURL$" );

        writeInactiveYear( out, "#$yearURL$" );

        writeInactiveAll( out, "#$allURL$" );

        writeToday( out, "#$todayURL$" );

        // Opens the nested table for the back arrow, the slice range text and the forward arrow.
        writeBeforeSlice( out );

        writeBackButton( out, "#$backURL$" );

        // The range text sits between the TsiIgnoreStart marker printed at the end of
        // writeBackButton and the TsiIgnoreEnd marker printed at the start of writeFwdButton.
        out.print( "Jan&nbsp;1,&nbsp;1998&nbsp;-&nbsp;Jan&nbsp;8,&nbsp;1998" );

        writeFwdButton( out, "#$fwdURL$" );

        // The input named rs is the field that the getfocus script in the head focuses and selects
        // on load through document.header.rs, so its name and the form name must stay in step with
        // that script.
        out.print( "<input type=\"text\" name=\"rs\" size=\"15\">" );

        // Closes the marker and cell around the input, ends the selector row and adds a rule row
        // spanning five columns.
        writeAfterRapidSelector( out );

        // The error row wraps the literal message and is written on every run of display.
        writeStartError( out );

        out.print( "Last request not recognized" );

        writeEndError( out );

        // Closes the header table and opens the project-name table, with its span left open for
        // the name printed next.
        writeToProject( out );

        out.print( "RoadRunner" );

        // Width and height are printed as bare tag text after the alt attribute, not as attribute
        // values, so each argument must be a complete attribute such as width="100".
        writeLogo( out, "#$logoImageLinkURL$", "#$logoImageSrcURL$", "#$logoImageName$", "#$width$", "#$height$" );

        writeHelp( out, "#$helpURL$" );

        writeAfterHelp( out );

        // Fills the left cell with the newspage title image; writeStartIcons then closes that cell
        // and opens the right-hand icon cell.
        writeNewspagePlaceholderImage( out );

        writeStartIcons( out );

        // The toolbar links from here down to logout all print into the single cell that
        // writeStartIcons opened.
        writeIsBrief( out, "#$briefToggleURL$" );

        writeNewEntry( out, "#$newentryURL$" );

        writeNewspage( out, "#$newspageURL$" );

        writeContents( out, "#$contentsURL$" );

        writeChron( out, "#$chronURL$" );

        writeAttach( out, "#$attachURL$" );

        writeProjDir( out, "#$projDir$" );

        writeSearch( out, "#$searchURL$" );

        writeHome( out, "#$homeURL$" );

        writeLogout( out, "#$logoutURL$" );

        // Takes a class-name prefix, the search text and the quit link, in that order.
        writeSearchInfo( out, "#$inactive$", "#$searchinfo$", "#$quitsearchurl$" );

        writePerspectiveBreak( out );

        writeExpirationInfo( out, "#$expiration$" );

        // Opens the perspective span. The two literal prints that follow form its text, and
        // writeEndOfHeader closes it together with the header form.
        writePerspective( out );

        out.println( "current " );

        out.print( "              perspective" );

        writeEndOfHeader( out );

        // Opens a new table whose first cell is filled by the topicheader span that writeTopicList
        // and writeFinishTopicList wrap around the literal topic text.
        writeIgnore1( out );

        writeTopicList( out );

        out.println( ":resource:position:open:bug, " );

        out.print( "            competition, marketing" );

        writeFinishTopicList( out );

        // Closes that table and writes fixed note paragraphs, leaving a paragraph open for the
        // menu image pairs.
        writeIgnore2( out );

        // Menu images come in pairs: the plain writer first, then its No counterpart, each
        // pointing at a different GIF.
        writeRecentEntries( out );

        writeNoRecentEntries( out );

        out.println( "<br>" );

        out.print( "    " );

        writeTopics( out );

        writeNoTopics( out );

        writeActions( out );

        writeNoActions( out );

        out.println( "<br>" );

        out.print( "    " );

        writeQuestions( out );

        writeNoQuestions( out );

        writeDiscussions( out );

        writeNoDiscussions( out );

        out.println( "<br>" );

        out.print( "    " );

        writeMentions( out );

        writeNoMentions( out );

        writeSummaries( out );

        writeNoSummaries( out );

        out.println( "<br>" );

        out.print( "    " );

        writeResources( out );

        writeNoResources( out );

        writeUpdates( out );

        writeNoUpdates( out );

        out.println( "<br>" );

        // From here to the footer, display prints image tags directly rather than through writers,
        // listing the normal and hover form of each toolbar and toggle icon.
        out.println( "  </p>" );

        out.println( "  " );

        out.println( "<p>" );

        out.println( "<img src=\"/images/newentryicon1.gif\" width=\"27\" height=\"24\">" );

        out.println( "<img src=\"/images/newentryicon2.gif\" width=\"27\" height=\"24\">" );

        out.println( "<img src=\"/images/newspageicon4.gif\" width=\"33\" height=\"24\">" );

        out.println( "<img src=\"/images/newspageicon4b.gif\" width=\"33\" height=\"24\">" );

        out.println( "<img src=\"/images/contentsicon.gif\" width=\"37\" height=\"24\">" );

        out.println( "<img src=\"/images/contentsicon2.gif\" width=\"37\" height=\"24\">" );

        out.println( "<img src=\"/images/chronicon1.gif\" width=\"28\" height=\"24\">" );

        out.println( "<img src=\"/images/chronicon2.gif\" width=\"28\" height=\"24\">" );

        out.println( "<img src=\"/images/resourcesicon1.gif\" width=\"30\" height=\"24\">" );

        out.println( "<img src=\"/images/resourcesicon2.gif\" width=\"30\" height=\"24\">" );

        out.println( "<img src=\"/images/dir1.gif\" width=\"42\" height=\"25\">" );

        out.println( "<img src=\"/images/dir2.gif\" width=\"42\" height=\"25\">" );

        out.println( "<img src=\"/images/searchicon1.gif\" width=\"27\" height=\"24\">" );

        out.println( "<img src=\"/images/searchicon2.gif\" width=\"27\" height=\"24\">" );

        out.println( "<img src=\"/images/homeicon.gif\" width=\"35\" height=\"24\">" );

        out.println( "<img src=\"/images/homeicon2.gif\" width=\"35\" height=\"24\">" );

        out.println( "<img src=\"/images/briefbold.gif\" width=\"33\" height=\"24\" name=\"briefbold\">" );

        out.println( "<img src=\"/images/fullbold.gif\" width=\"31\" height=\"24\" name=\"fullbold\" border=\"0\">" );

        out.println( "</p>" );

        out.print( "<p>Additional Rollover for Brief/Full Toggle " );

        // writeIsFull begins with a newline, so its link starts on its own line after the literal
        // label.
        writeIsFull( out, "#$fullURL$" );

        out.println( "</p>" );

        out.println( "" );

        out.println( "" );

        out.println( "" );

        out.println( "  <p>" );

        out.println( "<img src=\"/images/d2.gif\" width=\"27\" height=\"25\">" );

        out.print( "<img src=\"/images/d3.gif\" width=\"27\" height=\"25\">" );

        // Each group prints the inactive (2) and hover (3) images directly, and then the active
        // writer adds the (1) form. These are the same numbers the inactive slice links use for
        // their image and rollover.
        writeActiveDay( out );

        out.println( "" );

        out.println( "<img src=\"/images/w2.gif\" width=\"21\" height=\"25\">" );

        out.print( "<img src=\"/images/w3.gif\" width=\"21\" height=\"25\">" );

        writeActiveWeek( out );

        out.println( "" );

        out.println( "<img src=\"/images/m2.gif\" width=\"19\" height=\"25\">" );

        out.print( "<img src=\"/images/m3.gif\" width=\"19\" height=\"25\">" );

        writeActiveMonth( out );

        out.println( "" );

        out.println( "<img src=\"/images/q2.gif\" width=\"18\" height=\"25\">" );

        out.print( "<img src=\"/images/q3.gif\" width=\"18\" height=\"25\">" );

        writeActiveQuarter( out );

        out.println( "" );

        out.println( "<img src=\"/images/y2.gif\" width=\"18\" height=\"25\">" );

        out.print( "<img src=\"/images/y3.gif\" width=\"18\" height=\"25\">" );

        writeActiveYear( out );

        out.println( "" );

        out.println( "<img src=\"/images/a2.gif\" width=\"18\" height=\"25\">" );

        out.print( "<img src=\"/images/a3.gif\" width=\"18\" height=\"25\">" );

        writeActiveAll( out );

        out.println( "" );

        out.println( "" );

        out.println( "<img src=\"/images/today2.gif\" width=\"54\" height=\"25\">" );

        out.println( "<img src=\"/images/today3.gif\" width=\"54\" height=\"25\">" );

        out.println( "<img src=\"/images/today1.gif\" width=\"54\" height=\"25\">" );

        out.println( "<img src=\"/images/larrow.gif\" width=\"27\" height=\"25\">" );

        out.println( "<img src=\"/images/larrow2.gif\" width=\"27\" height=\"25\">" );

        out.println( "<img src=\"/images/rarrow.gif\" width=\"26\" height=\"25\">" );

        out.println( "<img src=\"/images/rarrow2.gif\" width=\"26\" height=\"25\">" );

        out.println( "<img src=\"/images/rapidtext.gif\" width=\"304\" height=\"25\">" );

        out.println( "<img src=\"/images/logo.gif\" width=\"312\" height=\"28\"></p>" );

        out.println( "" );

        // Opens a paragraph holding one image from each title writer; writeEndImages closes it and
        // opens the next paragraph.
        out.print( "<p>" );

        writeMultiImage( out );

        writeChronImage( out );

        writeContentsImage( out );

        writeHomeImage( out );

        writeNewspageImage( out );

        writeSingleImage( out );

        writeEndImages( out );

        // writeEllipses and writeEndelipses write one paragraph of small page icons and close it
        // before the fixed welcome image and note.
        writeEllipses( out );

        writeEndelipses( out );

        // The hidden entryid input, the entry count and the tip message are each self-contained
        // blocks that need no closing call.
        writeFooterEntryIds( out, "#$entryids$" );

        writeNumEntries( out, "#$numentries$" );

        writeNoEntriesBulbMessage( out, "#$msg$" );

        // Opens the post form that writeFooterTextMenu closes. Every footer call between them
        // writes inside it, so the hidden field, the selects and the go button are submitted
        // together.
        writeFooterFormBegin( out, "#$formaction$" );

        writeFooterHidden( out, "#$name$", "#$value$" );

        // Opens the three-cell footer table: previous and top links, then the selects with the go
        // button, then the next link.
        writeFooterBegin( out );

        writeFooterPrevious( out, "#$footPrevURL$" );

        // Both select writers open a nested table and a select, named handler and action
        // respectively.
        writeSelectBegin( out );

        out.print( "" );

        writeSelectActionBegin( out );

        out.print( "" );

        // Regular and selected options take the value first and the label second, the reverse of
        // writeFooterHidden, which takes name then value.
        writeFooterOption( out, "#$value$", "#$name$" );

        out.print( "" );

        writeDefaultFooterOption( out, "#$value$", "#$name$" );

        out.println( "" );

        // Fixed options printed directly into the action select opened above, after the two
        // written options.
        out.println( "                <option>reclassify</option>" );

        out.println( "                <option>copy</option>" );

        out.println( "                <option>reply</option>" );

        out.println( "                <option>agree</option>" );

        out.print( "                <option>disagree</option>" );

        // Closes the select and its nested cell and adds the go image button; writeAfterSelect
        // then moves on to the next cell.
        writeFooterAfterOptions( out );

        writeAfterSelect( out );

        writeFooterNext( out, "#$footerNextURL$" );

        // Nine URLs in menu order: new entry, newspage, contents, chronology, attachments,
        // directory, search, home and log off. The directory URL goes into a JavaScript string
        // rather than an href.
        writeFooterTextMenu(out, "#$newEntryURL$", "#$newspageURL$", "#$contentsURL$", "#$chronURL$", "#$attachURL$", "#$projDirURL$", "#$searchURL$", "#$homeURL$", "#$logoutURL$");

        // Last call; closes body and html with no trailing newline.
        writeEndPage( out );
    }

    /**
     * Starts the document and head. Ends with print of two spaces, so the next fragment, the
     * stylesheet link, continues the same line indented.
     */
    public void writeOpen( PrintWriter out )
    {
        out.println("<html>");
        out.println("<head>");
        out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        out.println("  ");
        out.print("  ");
    }

    /**
     * The href is stylesheet exactly as given, with no escaping, so a double quote in it would end
     * the attribute early. A null prints as the text null, as PrintWriter.print does for a null
     * String.
     */
    public void writeStylesheet( PrintWriter out, String stylesheet )
    {
        // Basic RoadRunner style sheets
        out.print( "<link rel=\"stylesheet\" href=\"" );
        out.print( stylesheet );
        out.print( "\">" );        
    }

    /**
     * Ends the stylesheet line and opens the title with print, so whatever the caller prints next
     * becomes the title. writeJavaScript must follow, since it supplies the closing tag.
     */
    public void writeAfterStylesheets( PrintWriter out )
    {
        out.println();
        out.print("  <title>"); //followed by title        
    }

    /**
     * Closes the title, then writes the head scripts, the body tag and the preload calls. The
     * functions are defined here in the head because the body's links and its onLoad call them by
     * name.
     */
    public void writeJavaScript( PrintWriter out, String pagebackground )
    {
        out.println("</title>");
        out.println("<!-- Changed by: RHS Linux User, 13-Nov-1998 -->");
        out.println("<!-- Changed by: Pat Example, 14-Dec-1998 -->");
        out.println("<!-- Changed by: Sam Sample, 18-Dec-1998 -->");
        out.println("<!-- Changed by: Pat Example, 15-Apr-1999 -->");
        out.println("  ");
        out.println("  <!-- start of header --> ");
        // The external dialogs.js script is loaded before the inline scripts that follow.
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\" src=\"/images/modern/js/dialogs.js\"></script>");
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
        // MM_swapImage reads its arguments in triples: the object expression used under Netscape,
        // the one used elsewhere, and the new src. Each object it finds is pushed onto swapArray
        // followed by the src to restore, and the array is kept on document.MM_swapImgData.
        out.println("function MM_swapImage() { //v1.0");
        out.println("  var i,theObj,j=0,swapArray=new Array,oldArray=document.MM_swapImgData;");
        // The loop bound is length minus 2, stepping by 3. A call like
        // MM_swapImage('document.d1','document.d1','/images/d3.gif','MM_swapImage13') has four
        // arguments, so only i = 0 runs (0 < 2, then 3 < 2 fails), and the fourth argument never
        // becomes a source.
        out.println("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
        // eval turns the quoted expression, such as 'document.d1', into the image object. A name
        // with no matching image gives null, and the next check skips it.
        out.println("    theObj = eval(MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1])");
        out.println("    if (theObj != null) {");
        out.println("      swapArray[j++] = theObj;");
        // After the push j is 1, so oldArray[j-1] is the object saved by the previous swap. When
        // it is the same object, oldArray[j] still holds its original src, so hovering twice
        // without a restore keeps the first source rather than the swapped one.
        out.println("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=theObj)?theObj.src:oldArray[j];");
        out.println("      theObj.src = MM_swapImage.arguments[i+2];");
        out.println("  } }");
        // Restore relies on this array. Each new swap replaces it, so only the latest swap can be
        // undone.
        out.println("  document.MM_swapImgData = swapArray; //used for restore");
        out.println("}");
        out.println();
        out.println("</script>");
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println();
        // Walks MM_swapImgData in object/src pairs. With two entries the bound is 1, so only i = 0
        // runs and entry 0 gets back the src held in entry 1. Nothing happens when no swap has run
        // yet.
        out.println("function MM_swapImgRestore() { //v1.0");
        out.println("  if (document.MM_swapImgData != null)");
        out.println("    for (var i=0; i<(document.MM_swapImgData.length-1); i+=2)");
        out.println("      document.MM_swapImgData[i].src = document.MM_swapImgData[i+1];");
        out.println("}");
        out.println();
        out.println("</script>");
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println();
        // Sets the browser status line and leaves document.MM_returnValue true; the link handlers
        // return that value right after calling it.
        out.println("function MM_displayStatusMsg(msgStr) { //v1.0");
        out.println("  status=msgStr;");
        out.println("  document.MM_returnValue = true;");
        out.println("}");
        out.println();
        out.println("</script>");
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        // Creates one Image per argument and assigns its src, so the browser fetches the hover
        // images in advance. Browsers without document.images skip this.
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
        out.println();
        out.println();
        out.println();
        out.println("  <script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        // Thin wrapper over window.open, which the directory links call with fixed window
        // features.
        out.println("function MM_openBrWindow(theURL,winName,features) { //v1.2");
        out.println("  window.open(theURL,winName,features);");
        out.println("}");
        out.println("//-->");
        out.println("</script>");
        out.println();
        out.println("    <script TYPE=\"text/javascript\" language=\"JavaScript1.1\">");
        out.println("<!--");
        // hasFocus starts false, and only gotfocus sets it. getfocus runs from the body's onLoad
        // and focuses and selects the rs field of the form named header unless hasFocus is true,
        // so that form and field must both exist in the page.
        out.println("      var hasFocus = false;");
        out.println("      function gotfocus() {");
        out.println("         hasFocus = true;");
        out.println("      }");
        out.println("      function getfocus() {");
        out.println("         if (!hasFocus) {");
        out.println("            document.header.rs.focus();");
        out.println("            document.header.rs.select();");
        out.println("         }");
        out.println("      }");
        out.println("//-->");
        out.println("    </script>");
        out.println();
        out.println("</head>");
        out.println();
        // pagebackground lands raw between the link attribute and onLoad inside the body tag, so
        // it must be attribute text that keeps the tag well formed.
        out.print( "<body bgcolor=\"#FFFFFF\" link=\"#666699\" " );
        out.print( pagebackground );
        out.println( " onLoad=\"getfocus()\">");
        // Preloads the hover images the rollovers use, each in its own script block bracketed by
        // behaviour marker comments; a repeated path just loads the same file again.
        out.println("<!-- #BeginBehavior MM_swapImage35 -->");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/briefbold.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println();
        out.println("<!-- #EndBehavior MM_swapImage35 -->");
        out.println();
        out.println("<!-- #BeginBehavior MM_swapImage27 -->");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/fullbold.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println();
        out.println("<!-- #EndBehavior MM_swapImage27 -->");
        out.println();
        out.println("<!-- #BeginBehavior MM_swapImage34 -->");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/briefbold.gif','/images/briefbold.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println();
        out.println("<!-- #EndBehavior MM_swapImage34 -->");
        out.println();
        out.println();
        out.println("<!-- #BeginBehavior MM_swapImage33 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/w3.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println("<!-- #EndBehavior MM_swapImage33 --> <!-- #BeginBehavior MM_swapImage32 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/w3.gif');");
        out.println("//-->");
        out.println("</script>");
        // The top anchor written here is the target of the href="#top" link that
        // writeFooterPrevious prints.
        out.println("<!-- #EndBehavior MM_swapImage32 --> <a name=\"top\"></a><!-- #BeginBehavior MM_swapImage30 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/homeicon2.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println("<!-- #EndBehavior MM_swapImage30 --> <!-- #BeginBehavior MM_swapImage28 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/logout2.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println("<!-- #EndBehavior MM_swapImage28 --> <!-- #BeginBehavior MM_swapImage25 --> ");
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
        out.println("<!-- #EndBehavior MM_swapImage8 --> ");
        out.println();
        out.println();
        out.println(" <!-- #BeginBehavior MM_swapImage24 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/q3.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println("<!-- #EndBehavior MM_swapImage24 --> <!-- #BeginBehavior MM_swapImage17 --> ");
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
        out.println("<!-- #EndBehavior MM_swapImage13 --> <!-- #BeginBehavior MM_swapImage6 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/dir2.gif');");
        out.println("//-->");
        out.println("</script>");
        out.println("<!-- #EndBehavior MM_swapImage3 --> <!-- #BeginBehavior MM_swapImage2 --> ");
        out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
        out.println("<!--");
        out.println("  MM_preloadImages('/images/rarrow2.gif');");
        out.println("//-->");
        out.println("</script>");
        // Ends with print, so the next fragment, the header form, continues on the same line.
        out.print("<!-- #EndBehavior MM_swapImage2 --> " );
    }

    /**
     * Opens the header form: a get form that targets the top frame and stays open until
     * writeEndOfHeader.
     */
    public void writeRapidSelectorForm( PrintWriter out, String formaction )
    {
        out.print( "<form name=header method=get action=\"" );
        out.print( formaction );
        out.print( "\" target=\"_top\">" );
    }

    /**
     * Opens the header table and a first cell whose today link has its href set to date. The font
     * tag is left open for the date text, which writeUserId closes.
     */
    public void writeDateLink( PrintWriter out, String date )
    {
        out.println();
        out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
        out.println("    <tr> ");
        out.println("      <td height=\"2\" colspan=\"6\"><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        out.print("      <td valign=top height=\"4\" nowrap width=\"12%\" ><!--AUTOTESTIGNORE today's date--><a class=\"today\" href=\"");
        out.print( date );
        out.print( "\"><font size=\"1\">" );
    }

    /**
     * Closes the date link and opens the user link, with its href set to userid, between
     * TsiIgnoreStart and TsiIgnoreEnd markers. The caller prints the link text next, and
     * writeBeforeDay closes the anchor.
     */
    public void writeUserId( PrintWriter out, String userid )
    {
        out.println("&nbsp;&nbsp;</font></a><br>");
        out.print( "        <!--TsiIgnoreStart--><a class=\"username\" href=\"" );
        out.print( userid );
        out.print( "\"><!--TsiIgnoreEnd-->" );
    }

    /**
     * Closes the user link and first cell, adds a cell with a one-pixel vertical rule, and opens
     * the 30% cell for the time-slice links.
     */
    public void writeBeforeDay( PrintWriter out )
    {
        out.println("</a><br>");
        out.println("      </td>");
        out.println("      <td width=\"0%\" valign=\"middle\" height=\"4\"><img src=\"/images/line.ver.gif\" width=\"1\" height=\"22\"></td>");
        out.print( "      <td valign=\"top\" height=\"4\" nowrap width=\"30%\">" );
    }

    /**
     * Inactive day link: it shows d2.gif, and on hover it swaps the image named d1 to d3.gif and
     * puts day on the status line; onMouseOut restores it through MM_swapImgRestore. The same
     * scheme, with its own image names, repeats for week, month, quarter, year and all.
     */
    public void writeInactiveDay( PrintWriter out, String dayURL )
    {
        out.print( "<a href=\"" );
        out.print( dayURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.d1','document.d1','/images/d3.gif','MM_swapImage13');MM_displayStatusMsg('day');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/d2.gif\" width=\"27\" height=\"25\" name=\"d1\" border=\"0\" alt=\"day\"></a>" );
    }

    /**
     * Here the status call comes before the swap, while the other slice links swap first. Both
     * still run before the handler returns document.MM_returnValue.
     */
    public void writeInactiveWeek( PrintWriter out, String weekURL )
    {
        out.print( "<a href=\"" );
        out.print( weekURL );
        out.print( "\" onMouseOver=\"MM_displayStatusMsg('week');MM_swapImage('document.w2','document.w2','/images/w3.gif','MM_swapImage33');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/w2.gif\" width=\"21\" height=\"25\" name=\"w2\" border=\"0\" alt=\"week\"></a>" );
    }

    /**
     * Month link: the image named m1 swaps from m2.gif to m3.gif.
     */
    public void writeInactiveMonth( PrintWriter out, String monthURL )
    {
        out.print( "<a href=\"" );
        out.print( monthURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.m1','document.m1','/images/m3.gif','MM_swapImage14');MM_displayStatusMsg('month');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/m2.gif\" width=\"19\" height=\"25\" name=\"m1\" border=\"0\" alt=\"month\"></a>" );
    }

    /**
     * Quarter link: the image named q1 swaps from q2.gif to q3.gif. Its name attribute follows
     * border, and attribute order makes no difference to the lookup.
     */
    public void writeInactiveQuarter( PrintWriter out, String quarterURL )
    {
        out.print( "<a href=\"" );
        out.print( quarterURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.q1','document.q1','/images/q3.gif','MM_swapImage24');MM_displayStatusMsg('quarter');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/q2.gif\" width=\"18\" height=\"25\" border=\"0\" name=\"q1\" alt=\"quarter\"></a>" );
    }

    /**
     * Year link: the image named y1 swaps from y2.gif to y3.gif.
     */
    public void writeInactiveYear( PrintWriter out, String yearURL )
    {
        out.print( "<a href=\"" );
        out.print( yearURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.y1','document.y1','/images/y3.gif','MM_swapImage15');MM_displayStatusMsg('year');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/y2.gif\" width=\"18\" height=\"25\" name=\"y1\" border=\"0\" alt=\"year\"></a>" );
    }

    /**
     * All link: the image named a1 swaps from a2.gif to a3.gif.
     */
    public void writeInactiveAll( PrintWriter out, String allURL )
    {
        out.print( "<a href=\"" );
        out.print( allURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.a1','document.a1','/images/a3.gif','MM_swapImage16');MM_displayStatusMsg('all');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/a2.gif\" width=\"18\" height=\"25\" name=\"a1\" border=\"0\" alt=\"all\"></a>" );
    }

    /**
     * Today link, preceded by its own AUTOTESTIGNORE marker; the image named today1 swaps from
     * today2.gif to today3.gif. It is the last link in the cell, and writeBeforeSlice closes the
     * cell.
     */
    public void writeToday( PrintWriter out, String todayURL )
    {
        out.print( "<!--AUTOTESTIGNORE today's date--><a href=\"" );
        out.print( todayURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.today1','document.today1','/images/today3.gif','MM_swapImage17');MM_displayStatusMsg('today');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/today2.gif\" width=\"54\" height=\"25\" name=\"today1\" border=\"0\" alt=\"today\"></a>" );
    }

    /**
     * Closes the slice cell, opens the nested table for the back/range/forward row and leaves its
     * first cell open.
     */
    public void writeBeforeSlice( PrintWriter out )
    {
        out.println("</td>");
        out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"left\"> ");
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap>");
        out.println("          <tr> ");
        out.print("            <td align=\"right\" valign=\"top\" nowrap>" );
    }

    /**
     * Back-arrow link with the larrow rollover. It ends by opening the centred timeslice span and
     * a TsiIgnoreStart marker, so the caller prints the range text next and writeFwdButton must
     * follow to close both.
     */
    public void writeBackButton( PrintWriter out, String backURL )
    {
        out.print( "<!--TsiIgnoreStart--><a href=\"" );
        out.print( backURL );
        out.println("\" onMouseOver=\"MM_swapImage('document.larrow','document.larrow','/images/larrow2.gif','MM_swapImage8')\" onMouseOut=\"MM_swapImgRestore()\"><!--TsiIgnoreEnd--><img src=\"/images/larrow.gif\" width=\"27\" height=\"25\" name=\"larrow\" border=\"0\"></a></td>");
        out.print("            <td align=\"center\" valign=\"bottom\" nowrap><span class=\"timeslice\"><!--TsiIgnoreStart-->");
    }

    /**
     * Closes the range marker and span, writes the forward-arrow cell with the rarrow rollover,
     * closes the nested table, and opens the 19% cell with a TsiIgnoreStart left open around the
     * input the caller prints.
     */
    public void writeFwdButton( PrintWriter out, String fwdURL )
    {
        out.println("<!--TsiIgnoreEnd--></span> ");
        out.println("            </td>");
        out.print("            <td align=\"left\" valign=\"top\" nowrap><!--TsiIgnoreStart--><a href=\"");
        out.print( fwdURL );
        out.println("\" onMouseOver=\"MM_swapImage('document.rarrow','document.rarrow','/images/rarrow2.gif','MM_swapImage25')\" onMouseOut=\"MM_swapImgRestore()\"><!--TsiIgnoreEnd--><img src=\"/images/rarrow.gif\" width=\"26\" height=\"25\" name=\"rarrow\" border=\"0\"></a></td>");
        out.println("          </tr>");
        out.println("        </table>      </td>");
        out.println("      <td valign=\"top\" height=\"4\" nowrap align=\"right\" width=\"19%\"> ");
        out.print("        <!--TsiIgnoreStart-->");
    }

    /**
     * Ends that marker and cell, closes the selector row and adds a five-column rule row.
     */
    public void writeAfterRapidSelector( PrintWriter out )
    {
        out.println("<!--TsiIgnoreEnd--></td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        out.println("      <td valign=TOP height=\"2\" colspan=\"5\" ><img src=\"/images/line.hor.gif\" width=\"100%\" height=\"1\"></td>");
        out.println("    </tr>");
        out.print("    ");
    }

    /**
     * Opens a right-aligned, five-column row with class notrecognized. The caller prints the
     * message, and writeEndError closes the row.
     */
    public void writeStartError( PrintWriter out )
    {
        out.print("<tr><td valign=top height=\"2\" colspan=\"5\" align=\"right\" class=\"notrecognized\" >" );
    }

    public void writeEndError( PrintWriter out )
    {
        out.println("</td></tr>");
        out.print("  ");
    }

    /**
     * Closes the header table and opens the project table. It nests an inner table whose first
     * cell leaves a projectname span open for the project name.
     */
    public void writeToProject( PrintWriter out )
    {
        out.println("</table>");
        out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
        out.println("    <tr valign=\"TOP\"> ");
        out.println("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
        out.println("          <tr> ");
        out.print("            <td width=\"137\" valign=\"baseline\" height=\"2\"><span class=\"projectname\">");
    }

    /**
     * Closes the project name and writes the logo cell, using logoImageLinkURL as the href,
     * logoImageSrcURL as the src and logoImageName as the alt, all unescaped. Ends by opening the
     * 22-pixel help cell.
     */
    public void writeLogo( PrintWriter out, String logoImageLinkURL, String logoImageSrcURL, String logoImageName, String width, String height )
    {
        out.println("</span><br>");
        out.println("            </td>");
        out.print("            <td valign=top align=\"right\" colspan=\"3\" height=\"2\"><a href=\"");
        out.print( logoImageLinkURL );
        out.print( "\"><img src=\"" );
        out.print( logoImageSrcURL );
        out.print( "\" border=\"0\" alt=\"" );
        out.print( logoImageName );
        out.print( "\" " );
        out.print( width );
        out.print( " " );
        out.print( height );
        out.println( "></a></td>" );
        out.print("            <td valign=top width=\"22\" align=\"right\" height=\"2\">");
    }

    /**
     * The help link targets a named window, so repeated clicks reuse the same window. Its alt and
     * title both come from i18n.core("help"), called once for each.
     */
    public void writeHelp(PrintWriter out, String helpURL)
    {
        out.print("<a target=\"TractionHelp\" href=\"");
        out.print(helpURL);
        out.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
        out.print(i18n.core("help"));
        out.print("\" title=\"");
        out.print(i18n.core("help"));
        out.print("\" name=\"help\" border=\"0\"></a>");
    }

    /**
     * Closes the help cell and both project tables, then opens the icon table with its first cell
     * open.
     */
    public void writeAfterHelp( PrintWriter out )
    {
        out.println("</td>");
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
        out.print("            <td valign=\"top\">" );
    }

    public void writeNewspagePlaceholderImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/newspage.gif\" width=\"130\" height=\"24\" alt=\"newspage\" name=\"newspage\">" );
    }

    /**
     * Closes the title-image cell, adds a spacer cell of ten non-breaking spaces, and opens the
     * right-aligned icon cell that the toolbar writers fill.
     */
    public void writeStartIcons( PrintWriter out )
    {
        out.println("</td>");
        out.println("            <td valign=\"top\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;</td>");
        out.print("            <td valign=top align=\"right\" colspan=\"2\" width=\"0%\"><!--AUTOTESTIGNORE today's date-->" );
    }

    /**
     * Brief toggle: it shows briefbold.gif, and on hover it swaps the image named brief to
     * fullbold.gif; writeIsFull does the reverse. It has no target attribute, unlike the toolbar
     * links that follow.
     */
    public void writeIsBrief( PrintWriter out, String briefToggleURL )
    {
        out.print( "<a href=\"" );
        out.print( briefToggleURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.brief','document.brief','/images/fullbold.gif','MM_swapImage27')\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/briefbold.gif\" width=\"33\" height=\"24\" name=\"brief\" alt=\"Change to Full View\" border=\"0\"></a>" );
    }

    /**
     * The toolbar links from here to logout share one pattern: target _top so the link replaces
     * the whole window, an icon named with a 1 suffix, and an onMouseOver that swaps that icon and
     * sets the status line.
     */
    public void writeNewEntry( PrintWriter out, String newentryURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( newentryURL );
        out.print( "\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.newentry1','document.newentry1','/images/newentryicon2.gif','MM_swapImage4');MM_displayStatusMsg('New Entry');return document.MM_returnValue\"><img src=\"/images/newentryicon1.gif\" width=\"27\" height=\"24\" name=\"newentry1\" border=\"0\" alt=\"New Entry\"></a>" );
    }

    /**
     * Newspage link: the image named newspage1 swaps from newspageicon4.gif to newspageicon4b.gif.
     */
    public void writeNewspage( PrintWriter out, String newspageURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( newspageURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.newspage1','document.newspage1','/images/newspageicon4b.gif','MM_swapImage26');MM_displayStatusMsg('Newspage');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/newspageicon4.gif\" width=\"33\" height=\"24\" name=\"newspage1\" alt=\"Newspage\" border=\"0\"></a>" );
    }

    /**
     * Contents link: the image named contents1 swaps to contentsicon2.gif.
     */
    public void writeContents( PrintWriter out, String contentsURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( contentsURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.contents1','document.contents1','/images/contentsicon2.gif','MM_swapImage28');MM_displayStatusMsg('Contents');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/contentsicon.gif\" width=\"37\" height=\"24\" alt=\"Contents\" name=\"contents1\" border=\"0\"></a>" );
    }

    /**
     * Chronology link: the image named chron1 swaps to chronicon2.gif.
     */
    public void writeChron( PrintWriter out, String chronURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( chronURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.chron1','document.chron1','/images/chronicon2.gif','MM_swapImage29');MM_displayStatusMsg('Chronology');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/chronicon1.gif\" width=\"28\" height=\"24\" alt=\"Chronology\" name=\"chron1\" border=\"0\"></a>" );
    }

    /**
     * The attachments link uses the resources icon files, swapping the image named attach1 to
     * resourcesicon2.gif.
     */
    public void writeAttach( PrintWriter out, String attachURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( attachURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.attach1','document.attach1','/images/resourcesicon2.gif','MM_swapImage29');MM_displayStatusMsg('Attachments');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/resourcesicon1.gif\" width=\"28\" height=\"24\" alt=\"Attachments\" name=\"attach1\" border=\"0\"></a>" );
    }

    /**
     * The directory link has href="#" and opens projDir from onClick through MM_openBrWindow, in a
     * 300 by 600 window with scrollbars, resizing and a status bar. projDir lands inside a
     * single-quoted JavaScript string within a double-quoted attribute, so it can contain neither
     * quote character.
     */
    public void writeProjDir( PrintWriter out, String projDir )
    {
        // Put project directory URL here
        out.print( "<a href=\"#\" onMouseOver=\"MM_swapImage('document.dir1','document.dir1','/images/dir2.gif','MM_swapImage6');MM_displayStatusMsg('Directory');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('" );
        out.print( projDir );
        out.print( "','','scrollbars=yes,resizable=yes,status=yes,width=300,height=600')\"><img src=\"/images/dir1.gif\" width=\"42\" height=\"25\" name=\"dir1\" border=\"0\" alt=\"Directory\"></a>" );
    }

    /**
     * Search link: the image named search1 swaps to searchicon2.gif.
     */
    public void writeSearch( PrintWriter out, String searchURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( searchURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.search1','document.search1','/images/searchicon2.gif','MM_swapImage7');MM_displayStatusMsg('Search');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/searchicon1.gif\" width=\"27\" height=\"24\" name=\"search1\" border=\"0\" alt=\"Search\"></a>" );
    }

    /**
     * Home link: the image named home1 swaps to homeicon2.gif.
     */
    public void writeHome( PrintWriter out, String homeURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( homeURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.home1','document.home1','/images/homeicon2.gif','MM_swapImage28');MM_displayStatusMsg('Home');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/homeicon.gif\" width=\"35\" height=\"24\" border=\"0\" name=\"home1\" alt=\"Home\"></a>" );
    }

    /**
     * Logout is the last icon. It ends its line with println and prints indentation for whatever
     * follows in the same cell.
     */
    public void writeLogout( PrintWriter out, String logoutURL )
    {
        out.print( "<a target=\"_top\" href=\"" );
        out.print( logoutURL );
        out.println( "\" onMouseOver=\"MM_swapImage('document.logout1','document.logout1','/images/logout2.gif','MM_swapImage28');MM_displayStatusMsg('Log Out');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\"><img src=\"/images/logout.gif\" width=\"26\" height=\"24\" border=\"0\" alt=\"Log Out\" name=\"logout1\"></a> " );
        out.print( "              " );
    }

    /**
     * Writes a line break and a small table holding the search text in quotes and a quit-search
     * link. inactive is joined to the front of the class name, so passing inactive gives the class
     * inactivesearchindicator; the caller chooses the indicator style by this prefix.
     */
    public void writeSearchInfo( PrintWriter out, String inactive, String searchinfo, String quitsearchurl )
    {
        out.println( "<br>" );
        out.println( "              <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">" );
        out.println( "                <tr>" );
        out.print( "                  <td align=\"right\"><span class=\"" );
        out.print( inactive );
        out.println( "searchindicator\"><img src=\"/images/searchindicatorlineleft.gif\" width=\"10\" height=\"15\" align=\"absmiddle\">matching " );
        out.print( "                    \"" );
        out.print( searchinfo );
        out.print( "\"</span><!--TsiIgnoreStart--><a href=\"" );
        out.print( quitsearchurl );
        out.println( "\"><!--TsiIgnoreEnd--><img src=\"/images/quitsearch.gif\" width=\"32\" height=\"15\" border=0></a></td>" );
        out.println( "                  <td nowrap valign=\"middle\"><img src=\"/images/searchindicatorline.gif\" width=\"102\" height=\"15\"></td>" );
        out.println( "                </tr>" );
        out.println( "              </table>" );
        out.print( "              " );
    }

    /**
     * Line break and indentation before the expiration span.
     */
    public void writePerspectiveBreak( PrintWriter out)
    {
        out.println("<br>");
        out.print("              ");
    }

    /**
     * Writes the expiration text in its own span, followed by two non-breaking spaces.
     */
    public void writeExpirationInfo( PrintWriter out, String expiration )
    {
        out.print( "<span class=\"expiration\" >" );
        out.print(expiration);
        out.println( "&nbsp;&nbsp;</span> " );

        out.print( "              " );
    }

    /**
     * Opens the perspective span; writeEndOfHeader closes it.
     */
    public void writePerspective( PrintWriter out )
    {
        out.print( "<span class=\"perspective\">" );
    }

    /**
     * Closes the perspective span, the icon cell and both icon tables, and finally the header form
     * that writeRapidSelectorForm opened.
     */
    public void writeEndOfHeader( PrintWriter out )
    {
        out.println("</span></td>");
        out.println("          </tr>");
        out.println("        </table>");
        out.println("      </td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.print("</form>");
    }

    /**
     * Opens a topic table and leaves its 133-pixel first cell open for the topic header.
     */
    public void writeIgnore1( PrintWriter out )
    {
        out.println();
        out.println("  <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" nowrap width=\"95%\">");
        out.println("    <tr valign=\"TOP\"> ");
        out.println("      <td height=\"25\" align=\"RIGHT\" valign=\"BOTTOM\" colspan=\"4\" width=\"100%\"> ");
        out.println("        ");
        out.println("      <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
        out.println("        <tr> ");
        out.print("          <td valign=\"top\" width=\"133\">");
    }

    /**
     * Opens the topicheader span; the caller prints the topic text and writeFinishTopicList closes
     * it.
     */
    public void writeTopicList( PrintWriter out )
    {
        out.print( "<span class=\"topicheader\">" );
    }

    public void writeFinishTopicList( PrintWriter out )
    {
        out.print( "</span>" );
    }


    /**
     * Closes the topic cell, adds a second row with a single letter, and closes both tables. Then
     * it writes three fixed note paragraphs and leaves a paragraph open for the menu images.
     */
    public void writeIgnore2( PrintWriter out )
    {
        out.println("</td>");
        out.println("        </tr>");
        out.println("        <tr>");
        out.println("          <td valign=\"top\" width=\"133\">m</td>");
        out.println("        </tr>");
        out.println("      </table>");
        out.println("      </td>");
        out.println("    </tr>");
        out.println("  </table>");
        out.println("  ");
        out.println("<p>Notes:</p>");
        out.println("<p>Link color = #666699</p>");
        out.println("  <p>first entry doesn't have the arrow...</p>");
        out.print("  <p>");
    }

    /**
     * Recent-entries header: this writer uses menurecententries.gif and its No variant uses
     * menurecententries2.gif, both 133 by 15.
     */
    public void writeRecentEntries( PrintWriter out )
    {
        out.print( "<img src=\"/images/menurecententries.gif\" width=\"133\" height=\"15\" border=\"0\">" );
    }

    public void writeNoRecentEntries( PrintWriter out )
    {
        out.print( "<img src=\"/images/menurecententries2.gif\" width=\"133\" height=\"15\" border=\"0\">" );
    }

    /**
     * For topics, actions, questions and discussions, the plain writer uses the file ending in 1
     * and the No writer uses the file without it.
     */
    public void writeTopics( PrintWriter out )
    {
        out.print( "<img src=\"/images/menutopics1.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    public void writeNoTopics( PrintWriter out )
    {
        out.print( "<img src=\"/images/menutopics.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    public void writeActions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuactions1.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    public void writeNoActions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuactions.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    public void writeQuestions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuquestions1.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    public void writeNoQuestions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuquestions.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    public void writeDiscussions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menudiscussions1.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    public void writeNoDiscussions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menudiscussions.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    /**
     * The mentions pair uses the menuresponses files, 1 for this writer and 2 for the No writer.
     */
    public void writeMentions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuresponses1.gif\" width=\"63\" height=\"23\" border=\"0\">" );
    }

    public void writeNoMentions( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuresponses2.gif\" width=\"63\" height=\"23\" border=\"0\">" );
    }

    /**
     * Summaries pair: menusummaries1.gif here, menusummaries.gif in the No writer.
     */
    public void writeSummaries( PrintWriter out )
    {
        out.print( "<img src=\"/images/menusummaries1.gif\" width=\"70\" height=\"23\" border=\"0\">" );
    }

    public void writeNoSummaries( PrintWriter out )
    {
        out.print( "<img src=\"/images/menusummaries.gif\" width=\"70\" height=\"23\" border=\"0\">" );
    }

    /**
     * Resources pair: menuresources1.gif here, menuresources.gif in the No writer.
     */
    public void writeResources( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuresources1.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    public void writeNoResources( PrintWriter out )
    {
        out.print( "<img src=\"/images/menuresources.gif\" width=\"63\" height=\"22\" border=\"0\">" );
    }

    /**
     * The updates pair uses the menunotices files, 1 for this writer and 2 for the No writer.
     */
    public void writeUpdates( PrintWriter out )
    {
        out.print( "<img src=\"/images/menunotices1.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    public void writeNoUpdates( PrintWriter out )
    {
        out.print( "<img src=\"/images/menunotices2.gif\" width=\"70\" height=\"22\" border=\"0\">" );
    }

    /**
     * Full toggle: it shows fullbold.gif under the image name full, and on hover it swaps to
     * briefbold.gif. The link is wrapped in TsiIgnore markers, unlike writeIsBrief.
     */
    public void writeIsFull( PrintWriter out, String fullURL )
    {
        out.println();
        out.print( "<!--TsiIgnoreStart--><a href=\"" );
        out.print( fullURL );
        out.print( "\" onMouseOver=\"MM_swapImage('document.full','document.full','/images/briefbold.gif','MM_swapImage35')\" onMouseOut=\"MM_swapImgRestore()\"><!--TsiIgnoreEnd--><img src=\"/images/fullbold.gif\" width=\"31\" height=\"24\" name=\"full\" alt=\"Change to Brief View\" border=\"0\"></a>" );
    }

    /**
     * Active slice images write the 1 form with no link and no name, so they have no rollover;
     * display prints them after the matching 2 and 3 forms.
     */
    public void writeActiveDay( PrintWriter out )
    {
        out.print( "<img src=\"/images/d1.gif\" width=\"27\" height=\"25\">" );
    }

    public void writeActiveWeek( PrintWriter out )
    {
        out.print( "<img src=\"/images/w1.gif\" width=\"21\" height=\"25\">" );
    }

    public void writeActiveMonth( PrintWriter out )
    {
        out.print( "<img src=\"/images/m1.gif\" width=\"19\" height=\"25\">" );
    }

    public void writeActiveQuarter( PrintWriter out )
    {
        out.print( "<img src=\"/images/q1.gif\" width=\"18\" height=\"25\">" );
    }

    public void writeActiveYear( PrintWriter out )
    {
        out.print( "<img src=\"/images/y1.gif\" width=\"18\" height=\"25\">" );
    }

    public void writeActiveAll( PrintWriter out )
    {
        out.print( "<img src=\"/images/a1.gif\" width=\"18\" height=\"25\">" );
    }

    /**
     * Title images, one per view, each written with no name or link.
     */
    public void writeMultiImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/entriestext.gif\" width=\"93\" height=\"22\">" );
    }

    public void writeChronImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/chronology.gif\" width=\"141\" height=\"27\">" );
    }

    public void writeContentsImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/contentstitle.gif\" width=\"112\" height=\"22\">" );
    }

    public void writeHomeImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/home.gif\" width=\"64\" height=\"22\">" );
    }

    public void writeNewspageImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/newspage.gif\" width=\"130\" height=\"24\">" );
    }

    public void writeSingleImage( PrintWriter out )
    {
        out.print( "<img src=\"/images/singleentry.gif\" width=\"153\" height=\"26\">" );
    }

    /**
     * Closes the title paragraph and opens the next one with print, for writeEllipses to fill.
     */
    public void writeEndImages( PrintWriter out )
    {
        out.println( "</p>" );
        out.println();
        out.print("  <p>");
    }

    /**
     * Dots image inside the paragraph opened by writeEndImages.
     */
    public void writeEllipses( PrintWriter out )
    {
        out.print("<img src=\"/images/moreinfodots.gif\" width=\"19\" height=\"5\">");
    }

    /**
     * Adds the remaining small icons to that paragraph, taking alt and title from i18n.core("tip")
     * and i18n.core("help"), then closes it and writes the welcome image and a note paragraph. The
     * final print of an empty string writes nothing.
     */
    public void writeEndelipses( PrintWriter out )
    {
        out.println();
        out.print( "<img src=\"/images/actionscheck.gif\" width=\"21\" height=\"18\">");
        out.print( "<img src=\"/images/actionscheckyellow.gif\" width=\"16\" height=\"16\">");
        out.print( "<img src=\"/images/bulb3.gif\" width=\"18\" height=\"25\" alt=\"" );
        out.print( i18n.core("tip") );
        out.print( "\" title=\"" );
        out.print( i18n.core("tip") );
        out.print( "\">" );
        out.print( "<img src=\"/images/pencil.gif\" width=\"24\" height=\"16\">" );
        out.print( "<img src=\"/images/penciltab.gif\" width=\"22\" height=\"22\">");
        out.print( "<img src=\"/images/crossrefsmall.gif\" width=\"16\" height=\"16\">");
        out.print( "<img src=\"/images/nextanchor.gif\" width=\"18\" height=\"15\">");
        out.print( "<img src=\"/images/previousanchor.gif\" width=\"18\" height=\"15\">");
        out.print( "<img src=\"/images/topanchor.gif\" width=\"15\" height=\"20\">");
        out.print( "<img src=\"/images/end.gif\" width=\"22\" height=\"5\">");
        out.print( "<img src=\"/images/gotab.gif\" width=\"22\" height=\"22\">");
        out.print( "<img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"" );
        out.print( i18n.core("help") );
        out.print( "\" title=\"" );
        out.print( i18n.core("help") );
        out.println("\"><img src=\"/images/line.hor.gif\" width=\"8\" height=\"1\"> ");
        out.println("    &nbsp; <img src=\"/images/line.ver.gif\" width=\"1\" height=\"8\"></p>");
        out.println("  <p><img src=\"/images/welcomehome.gif\" width=\"287\" height=\"245\"></p>");
        out.println("  <p>take out the spaces around the go button.</p>");
        out.print("");
    }

    /**
     * entryids goes unescaped into the value attribute of a hidden input named entryid.
     */
    public void writeFooterEntryIds( PrintWriter out, String entryids )
    {
        out.print( "<input type=\"hidden\" name=\"entryid\" value=\"" );
        out.print( entryids );
        out.print( "\">" );
    }

    /**
     * Writes numentries inside a centred paragraph with class entrycount.
     */
    public void writeNumEntries( PrintWriter out, String numentries )
    {
        out.print( "<br><center><p class=entrycount>" );
        out.print(numentries);
        out.print( "</p></center>" );
    }

    /**
     * Writes a centred 80% table with a bulb image, whose alt and title come from
     * i18n.core("tip"), and msg in a tip-class cell. msg is printed as markup, so any tags in it
     * render.
     */
    public void writeNoEntriesBulbMessage( PrintWriter out, String msg )
    {
        out.print("<br><center><table width=\"80%\"><tr valign=\"top\"><td><img border=\"0\" src=\"/images/bulb3.gif\" alt=\"");
        out.print(i18n.core("tip"));
        out.print("\" title=\"");
        out.print(i18n.core("tip"));
        out.print("\">&nbsp;</td><td class=\"tip\">" );
        out.print( msg );
        out.print("</td></tr></table></center>");
    }

    /**
     * Opens a post form with target _top; the final closing form tag printed by
     * writeFooterTextMenu closes it.
     */
    public void writeFooterFormBegin( PrintWriter out, String formaction )
    {
        out.print( "<form method=\"post\" target=\"_top\" action=\"" );
        out.print( formaction );
        out.print( "\">" );
    }

    /**
     * Writes one hidden input inside TsiIgnore markers, name then value, both unescaped; call it
     * once per field.
     */
    public void writeFooterHidden( PrintWriter out, String name, String value )
    {
        out.print( "<!--TsiIgnoreStart--><input type=\"hidden\" name=\"" );
        out.print( name );
        out.print( "\" value=\"" );
        out.print( value );
        out.print( "\"><!--TsiIgnoreEnd-->" );
    }

    /**
     * Opens the footer table and its first cell, leaving a left-aligned div open for the previous
     * link.
     */
    public void writeFooterBegin( PrintWriter out )
    {
        out.println();
        out.println( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"2\" width=\"95%\">" );
        out.println( "  <tr>" );
        out.println( "    <td align=\"center\" width=\"152\"> " );

        out.println( "      " );

        out.print( "<div align=\"left\">" );
    }

    /**
     * Writes the previous link and a fixed link to the top anchor that writeJavaScript prints,
     * closes the div and cell, and opens the 239-pixel middle cell.
     */
    public void writeFooterPrevious( PrintWriter out, String footPrevURL )
    {
        out.print( "<!--TsiIgnoreStart--><a href=\"" );
        out.print(footPrevURL);
        out.println("\"><!--TsiIgnoreEnd--><img src=\"/images/previousanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"previous\"></a> ");
        out.println("          <a href=\"#top\"><img src=\"/images/topanchor.gif\" width=\"15\" height=\"20\" border=\"0\" alt=\"top\"></a> ");
        out.println("        </div>");
        out.println("      </td>");

        out.print( "      <td align=\"center\" width=\"239\">" );
    }

    /**
     * Opens a nested table and a select named handler; the options follow.
     */
    public void writeSelectBegin( PrintWriter out )
    {
        out.println();
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td width=\"72\" align=\"right\"> ");

        out.print( "              <select name=\"handler\">" );
    }

    /**
     * Same structure as writeSelectBegin, but the select is named action.
     */
    public void writeSelectActionBegin( PrintWriter out )
    {
        out.println();
        out.println("        <table border=\"0\" cellspacing=\"0\" cellpadding=\"0\"><tr><td width=\"72\" align=\"right\"> ");

        out.print( "              <select name=\"action\">" );
    }

    /**
     * An unselected option; the value and the label are both printed unchanged.
     */
    public void writeFooterOption( PrintWriter out, String value, String name )
    {
        out.print( "<option value=\"" );
        out.print( value );
        out.print( "\">" );
        out.print( name );
        out.print( "</option>" );
    }

    /**
     * Differs from writeFooterOption only by the selected attribute, which makes this option the
     * initial choice.
     */
    public void writeDefaultFooterOption( PrintWriter out, String value, String name )
    {
        out.print( "<option selected value=\"" );
        out.print( value );
        out.print( "\">" );
        out.print( name );
        out.print( "</option>" );
    }

    /**
     * Closes the select and adds the go image input. An image input submits its form when clicked,
     * sending go.x and go.y click coordinates with the other fields.
     */
    public void writeFooterAfterOptions( PrintWriter out )
    {
        out.println();
        out.print( "              </select></td><td align=\"left\" width=\"32\"><input type=\"image\" name=\"go\" src=\"/images/gotab.gif\" width=\"22\" height=\"22\" border=0 alt=\"go\"></td></tr></table>" );
    }

    /**
     * Closes the select cell and opens the cell holding the "next" link.
     *
     * @param out PrintWriter object that output is sent to
     */
    public void writeAfterSelect( PrintWriter out )
    {
        out.println("</td>");
        out.println("      <td align=\"center\" width=\"125\"> ");
        out.print( "        <div align=\"right\">" );
    }

    /**
     * Writes the next link between TsiIgnore markers inside the right-aligned div, then closes the
     * div, the cell, the row and the footer table.
     */
    public void writeFooterNext( PrintWriter out, String footerNextURL )
    {
        out.print( "<!--TsiIgnoreStart--><a href=\"" );
        out.print( footerNextURL );
        out.println( "\"><!--TsiIgnoreEnd--><img src=\"/images/nextanchor.gif\" width=\"18\" height=\"15\" border=\"0\" alt=\"next\"></a></div>" );
        out.println( "      </td>" );
        out.println( "    </tr>" );
        out.print( "  </table>" );
    }

    /**
     * Writes a rule row and a single-row text menu of nine links, each with target _top, separated
     * by pipes with non-breaking spaces, then closes the table and the footer form. All arguments
     * are printed unescaped. The directory link's onMouseOver swaps the image named dir1, which
     * writeProjDir writes.
     */
    public void writeFooterTextMenu( PrintWriter out, String newEntryURL, String newspageURL, String contentsURL, String chronURL, String attachURL, String projDirURL, String searchURL, String homeURL, String logoutURL )
    {
        out.println("<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"95%\">");
        out.println("    <tr> ");
        out.println("      <td height=\"1\" width=\"78%\" bgcolor=\"#CCCCFF\"><img src=\"/images/line.hor.gif\" width=\"1\" height=\"1\"></td>");
        out.println("    </tr>");
        out.println("    <tr> ");
        // The AUTOTESTIGNORE marker comes just before the cell that holds the URLs.
        out.print("	<!--AUTOTESTIGNORE URLs in footer--><td height=\"13\" width=\"78%\" align=\"center\" class=\"textmenu\" nowrap><font size=\"1\"><a target=\"_top\" href=\"" );
        out.print(newEntryURL);
        out.print("\" class=\"textmenu\">new&nbsp;entry</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(newspageURL);
        out.print("\" class=\"textmenu\">newspage</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(contentsURL);
        out.print("\" class=\"textmenu\">contents</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(chronURL);
        out.print("\" class=\"textmenu\">chronology</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(attachURL );
        out.print("\" class=\"textmenu\">attachments</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"#\" onMouseOver=\"MM_swapImage('document.dir1','document.dir1','/images/dir2.gif','MM_swapImage6');MM_displayStatusMsg('Directory');return document.MM_returnValue\" onMouseOut=\"MM_swapImgRestore()\" onClick=\"MM_openBrWindow('");
        out.print(projDirURL );
        out.print("','','scrollbars=yes,resizable=yes,status=yes,width=300,height=600')\">directory</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(searchURL);
        out.print("\" class=\"textmenu\">search</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(homeURL);
        out.print("\" class=\"textmenu\">home</a>&nbsp;&nbsp;|&nbsp;&nbsp;<a target=\"_top\" href=\"");
        out.print(logoutURL);
        out.println("\" class=\"textmenu\">log&nbsp;off</a></font>");
        out.println();
        out.println("</td>");
        out.println("    </tr>");
        out.println("  </table>");
        // Now the end of the footer form.
        out.print("</form>");
    }

    /**
     * Closes body and html. There is no flush here; the writer stays the caller's to flush or
     * close.
     */
    public void writeEndPage( PrintWriter out )
    {
        out.println();
        out.println("</body>");
        out.print("</html>");
    }


//-----------------------------------------------------------------------------
    /** key version */
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

    /** SDK context */
    private Context context_ = null;

    /**
     * Default constructor.
     */
    public key() { }

    /**
     * Constructor.
     *
     * @param context sdk context
     */
    public key( Context context ) { this.context_ = context; }
//-----------------------------------------------------------------------------

}
