/*
 * Writes a fixed HTML help page for the rapid selector to a PrintWriter in four ordered pieces.
 * writeOpen starts the head, and writeAfterStylesheets adds the image-swap scripts and opens the
 * form and its first cell. writeIncomingURL writes nothing, and writeAfterIncomingURL closes that
 * cell, the form and the page after a command table. Callers must call the pieces in that order
 * and may insert their own stylesheets or form fields between them, as display() does with a fixed
 * stylesheet link. Link targets and a few labels come from i18n lookups; the rest is literal text.
 */
package tsi.ui.rapidsel.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class rapidsel {
  public void display(PrintWriter out)
  {
    writeOpen(out);

    // This link sits where RapidSelectorHandler's page calls writeStylesheets, between the head
    // opening and the scripts.
    out.print("<link rel=\"stylesheet\" href=\"/share/tsi/styles/normal.css\">");

    writeAfterStylesheets(out);
    writeIncomingURL(out);

    // The exit href here is the literal placeholder text, written as-is into the page.
    writeAfterIncomingURL(out, "#$exitURL$");
  }

  /**
   * Declares utf-8 and the title but leaves the head open; writeAfterStylesheets closes it.
   */
  public void writeOpen(PrintWriter out)
  {
    out.println("<html>");
    out.println("<head>");
    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.println("  <title>Rapid Selector Chooser</title>");
    out.println("<!-- Changed by: Jordan Q. Example, 28-Apr-1999 -->");
    out.println("  ");
    out.print("");

  }

  /**
   * Writes the scripts, closes the head, opens the body and the form named rsout, and ends inside
   * an open table cell that writeAfterIncomingURL must close.
   */
  public void writeAfterStylesheets(PrintWriter out)
  {
    out.println();
    out.println();
    out.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
    out.println("<!--");
    out.println("function MM_openBrWindow(theURL,winName,features) { //v1.2");
    out.println("  window.open(theURL,winName,features);");
    out.println("}");
    out.println();
    // The generated preloader appends Image objects to document.preloadArray and skips any
    // argument starting with '#', so each onLoad call at the body tag loads only the gif path.
    out.println("function MM_preloadImages() { //v2.0");
    out.println("  if (document.images) {");
    out.println("    var imgFiles = MM_preloadImages.arguments;");
    out.println("    if (document.preloadArray==null) document.preloadArray = new Array();");
    out.println("    var i = document.preloadArray.length;");
    out.println("    with (document) for (var j=0; j<imgFiles.length; j++) if (imgFiles[j].charAt(0)!=\"#\"){");
    out.println("      preloadArray[i] = new Image;");
    out.println("      preloadArray[i++].src = imgFiles[j];");
    out.println("  } }");
    out.println("}");
    out.println();
    // The restore script walks MM_swapImgData in pairs of object and saved src and puts each saved
    // src back.
    out.println("function MM_swapImgRestore() { //v2.0");
    out.println("  if (document.MM_swapImgData != null)");
    out.println("    for (var i=0; i<(document.MM_swapImgData.length-1); i+=2)");
    out.println("      document.MM_swapImgData[i].src = document.MM_swapImgData[i+1];");
    out.println("}");
    out.println();
    out.println("function MM_swapImage() { //v2.0");
    out.println("  var i,j=0,objStr,obj,swapArray=new Array,oldArray=document.MM_swapImgData;");
    // Arguments are read in triples: a name for Netscape, a name for other browsers, and the new
    // src. For the call in writeAfterIncomingURL there are four arguments, so the bound is 4-2=2
    // and only i=0 runs, swapping one image.
    out.println("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
    out.println("    objStr = MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1];");
    // When a path names document.layers or document.all and the browser lacks it, only the last
    // segment is kept; for example, 'document.layers[0].pic' becomes 'document.pic'.
    out.println("    if ((objStr.indexOf('document.layers[')==0 && document.layers==null) ||");
    out.println("        (objStr.indexOf('document.all[')   ==0 && document.all   ==null))");
    out.println("      objStr = 'document'+objStr.substring(objStr.lastIndexOf('.'),objStr.length);");
    out.println("    obj = eval(objStr);");
    out.println("    if (obj != null) {");
    out.println("      swapArray[j++] = obj;");
    // If the same object was swapped last time, its saved original src is reused. Without this, a
    // second hover before restore would save the already swapped image as the original.
    out.println("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=obj)?obj.src:oldArray[j];");
    out.println("      obj.src = MM_swapImage.arguments[i+2];");
    out.println("  } }");
    out.println("  document.MM_swapImgData = swapArray; //used for restore");
    out.println("}");
    out.println();
    // Focuses the input named rs in form rsout, written by writeAfterIncomingURL; the body's
    // onLoad calls it.
    out.println("function getfocus() {");
    out.println("  document.rsout.rs.focus();");
    out.println("}");
    out.println();
    out.println("//-->");
    out.println("</script>");
    out.println("</head>");
    out.println();
    out.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" link=\"#333366\" vlink=\"#333366\" alink=\"#666600\" onLoad=\"MM_preloadImages('/images/rapidselectormore.gif','#913766172457');MM_preloadImages('/images/rapidselectormore.gif','#919289514480');getfocus();\">");
    // The form gives no method, so under HTML rules the browser submits it with GET, carrying rs
    // and any hidden fields.
    out.println("<form name=rsout action=/servlet/tsi.Traction>");
    out.println("  <table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" align=\"center\">");
    out.println("    <tr bgcolor=\"#CACEEF\"> ");
    out.println("      <td align=\"right\" colspan=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr>");
    out.println("    <tr nowrap> ");
    out.println("     ");
    // This cell is left open; the hidden fields and the text input are written into it before
    // writeAfterIncomingURL closes it.
    out.print("      <td align=\"right\" valign=\"middle\"> ");

  }

  /**
   * Writes nothing, so whatever a caller prints next goes straight into the open form cell.
   */
  public void writeIncomingURL(PrintWriter out) {  }

  /**
   * Closes the cell opened by writeAfterStylesheets. It then writes the exit link with exitURL
   * printed unchanged as its href, the tip, and the command table.
   */
  public void writeAfterIncomingURL(PrintWriter out, String exitURL)
  {
    out.println(" ");
    out.print("        <a href=\"");
    out.print(i18n.msg("@helplinks", "help_rs"));
    // The rollover swaps the image named rapidselector inside form rsout. The text input named rs
    // is the field that getfocus targets.
    out.print("\" target=\"TractionHelp\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.rsout.rapidselector','document.rapidselector','/images/rapidselectormore.gif','#919289514480')\"><img src=\"/images/rapidselectorblurtext.gif\" width=\"145\" height=\"26\" name=\"rapidselector\" border=\"0\"></a>&nbsp;<input type=\"text\" name=\"rs\" size=55 value=\"\">&nbsp; <a href=\"");
    out.print(i18n.core("help_rs"));
    out.println("\" target=\"TractionHelp\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"help\" name=\"help\" border=\"0\"></a></td>");
    out.println("    </tr>");
    out.println("    <tr bgcolor=\"#CACEEF\"> ");
    out.println("      <td align=\"right\" colspan=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
    out.println("    </tr>");
    out.println("    <tr>");
    out.print("       <td align=\"right\"><img src=\"/images/transparentpixel.gif\" width=\"84\" height=\"23\"><a href=\"");
    out.print(exitURL);
    out.print("\"><img src=\"/images/exit.gif\" width=\"30\" height=\"12\" border=\"0\" alt=\"");
    out.print(i18n.core("Exit"));
    out.print("\" title=\"");
    out.print(i18n.core("Exit"));
    out.println("\"></a></td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.println("</form>");
    out.println("  <p></p>");
    out.println("  <table width=\"75%\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" align=\"center\">");
    out.println("    <tr>");
    // The alt and title text of the tip icon are localized, but the tip sentence and the command
    // table below are literal English.
    out.print("      <td><img src=\"/images/bulb3.gif\" width=\"18\" height=\"25\" alt=\"");
    out.print(i18n.core("tip"));
    out.print("\" title=\"");
    out.print(i18n.core("tip"));
    out.println("\">&nbsp;</td>");
    out.println("      <td class=\"tip\">");
    out.println("        <p>To return to this page, type &quot;rs&quot; into the Rapid Selector.</p>");
    out.println("      </td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.println("  <br>");
    out.println("  <table border=\"1\" cellpadding=\"5\" cellspacing=\"0\" bordercolor=\"#CCCCFF\" width=\"85%\" align=\"center\">");
    out.println("    <tr valign=\"bottom\" bgcolor=\"#CCCCFF\"> ");
    out.println("      <td><b>Type this into the<br>");
    out.println("        Rapid Selector&nbsp;&nbsp;&nbsp;</b></td>");
    out.println("      <td><b>To</b></td>");
    out.println("    </tr>");
    out.println();
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>A word in quotes, e.g.<br>");
    out.println("        \"Simon\"</code></td>");
    out.println("      <td>Filter the view to show only entries containing that word.");
    out.println("      You may eliminate the quotes if the word does not conflict with");
    out.println("      other Rapid Selector commands.</td>");
    out.println("    </tr>");
    out.println();
    out.println();
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>An entry number, e.g. <br>");
    out.println("        travelSphere12</code></td>");
    out.println("      <td>Jump to a single entry view of the entry.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>b</code></td>");
    out.println("      <td>Make the current view brief.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>f </code></td>");
    out.println("      <td>Make the current view full.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>c</code></td>");
    out.println("      <td>Show a chronology.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>t</code></td>");
    out.println("      <td>Go to today.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>12jan99</code></td>");
    out.println("      <td>Go to january 12, 1999.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap>12jan99 - 18jan99</td>");
    out.println("      <td>Go to the specified time period.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>w</code></td>");
    out.println("      <td>Set the slice size to a week.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>d</code></td>");
    out.println("      <td>Set the slice size to a day.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>12jan99 wbc</code></td>");
    out.println("      <td>Show a brief chronology of the week containing January 12th.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>:news bmt</code></td>");
    out.println("      <td>Show a brief view of this month's news entries.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>:news :head f</code></td>");
    out.println("      <td>Show a full multi-topic view of the topics :news and :headline. You ");
    out.println("        need only type as much of a topic as necessary to identify it uniquely.</td>");
    out.println("    </tr>");
    out.println("    <tr valign=\"top\"> ");
    out.println("      <td nowrap><code>10 11 12</code></td>");
    out.println("      <td>Show a multi-entry view of entries 10 through 12 in the current project.</td>");
    out.println("    </tr>");
    out.println("  </table>");
    out.println("  <p>&nbsp; </p>");
    out.println();
    out.println("</body>");
    out.print("</html>");
  }

  /**
   * This initializer runs on every construction, so each new rapidsel calls
   * ServerAdmin.getServerDataInterpreter().
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private Context context_ = null;

  public rapidsel() { }
  public rapidsel(Context context) { context_ = context; }
}
