/*
 * Writes a full HTML page telling the user that a rapid selector request matched more than one
 * item, and offering fields to choose among them. display emits the page in a fixed order: the
 * head and title, a stylesheet link, inline image-swap and submit scripts, a top form with a text
 * box, the echoed request, a row of three hard-coded choice cells, and then the go button, a tip
 * and the closing tags. Each write method leaves a tag or table open for the next one to close, so
 * the methods must be called in display's order. The incoming URL, the request text and the setup
 * link are passed as literal strings and printed unchanged. Help links and button labels come from
 * i18n lookups.
 */
package tsi.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class disambig {
	public void display(PrintWriter out) {
		// writeOpen stops inside the head element, so the stylesheet link printed next lands in
		// the head, before the scripts.
		writeOpen(out);
		/* begin stylesheets */
			out.print("<link rel=\"stylesheet\" href=\"/share/tsi/styles/normal.css\">");
		/* end stylesheets */
		writeAfterStylesheets(out);
		// The string is printed as given, not looked up. It lands in the open right-hand cell,
		// before the rs text input.
		writeIncomingURL(out, "#$incomingURLtoForm$");
		writeAfterIncomingURL(out);
		// This text lands between the [[ that ends writeAfterIncomingURL and the ]] that starts
		// writeAfterRequest.
		out.print("incomingRequest...");
		writeAfterRequest(out);
		// These are three cells of the tokens row that writeAfterRequest leaves open: two fixed
		// select lists named select2 and select3, and a text box named text2.
		out.println(" ");
		out.println("                  <td width=\"\" align=\"center\" nowrap> &nbsp; ");
		out.println("                    <select name=select2>");
		out.println("                      <option>:br</option>");
		out.println("                      <option value=\":brieflyNoted\">:brieflyNoted</option>");
		out.println("                      <option value=\":brieflyNotedNetscape\">:brieflyNotedNetscape</option>");
		out.println("                      <option value=\":brieflyNotedXML\">:brieflyNotedXML</option>");
		out.println("                    </select>");
		out.println("                  </td>");
		out.println("                  <td width=\"\" align=\"center\"> ");
		out.println("                    <select name=select3>");
		out.println("                      <option>:j</option>");
		out.println("                      <option value=\":java\">:java</option>");
		out.println("                      <option value=\":java:question\">:java:question</option>");
		out.println("                      <option value=\":journal\">:journal</option>");
		out.println("                      <option value=\":jun\">:jun</option>");
		out.println("                    </select>");
		out.println("                  </td>");
		out.println("                  <td width=\"\" align=\"center\" nowrap> ");
		out.println("                    <input type=\"text\" name=\"text2\" value=\"full\">");
		out.println("                    &nbsp; </td>");
		// The row is left open, because writeAfterSelects begins by closing it.
		out.print("                  "); //will output selects here
		// The setup link target is also a literal, passed through unchanged into the href.
		writeAfterSelects(out, "#$psetup$");
	}
	
	/**
	 * Ends with an empty print, so nothing separates the head from what display writes next.
	 */
	public void writeOpen(PrintWriter o) {
		o.println("<html>");
		o.println("<head>");
		o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
		o.println("  <title>Rapid Selector Chooser</title>");
		o.println("<!-- Changed by: Alex Example, 24-Mar-1999 -->");
		o.println("  ");
		o.print(""); 
	}
	
	/**
	 * Closes the head, opens the body and the rsout form, and leaves a table cell open for the
	 * incoming URL that is written next.
	 */
	public void writeAfterStylesheets(PrintWriter o) {
		o.println();
		o.println();
		o.println("<script TYPE=\"text/javascript\" language=\"JavaScript\">");
		o.println("<!--");
		o.println("function MM_openBrWindow(theURL,winName,features) { //v1.2");
		o.println("  window.open(theURL,winName,features);");
		o.println("}");
		o.println();
		// The emitted preload script skips any argument whose first character is #, so the onLoad
		// call fetches only its first image path.
		o.println("function MM_preloadImages() { //v2.0");
		o.println("  if (document.images) {");
		o.println("    var imgFiles = MM_preloadImages.arguments;");
		o.println("    if (document.preloadArray==null) document.preloadArray = new Array();");
		o.println("    var i = document.preloadArray.length;");
		o.println("    with (document) for (var j=0; j<imgFiles.length; j++) if (imgFiles[j].charAt(0)!=\"#\"){");
		o.println("      preloadArray[i] = new Image;");
		o.println("      preloadArray[i++].src = imgFiles[j];");
		o.println("  } }");
		o.println("}");
		o.println();
		o.println("function MM_swapImgRestore() { //v2.0");
		o.println("  if (document.MM_swapImgData != null)");
		o.println("    for (var i=0; i<(document.MM_swapImgData.length-1); i+=2)");
		o.println("      document.MM_swapImgData[i].src = document.MM_swapImgData[i+1];");
		o.println("}");
		o.println();
		// The emitted swap script reads its arguments in groups of three and picks the first or
		// second name depending on the browser's appName. It stores each object with its old src
		// in pairs, so MM_swapImgRestore can put them back.
		o.println("function MM_swapImage() { //v2.0");
		o.println("  var i,j=0,objStr,obj,swapArray=new Array,oldArray=document.MM_swapImgData;");
		o.println("  for (i=0; i < (MM_swapImage.arguments.length-2); i+=3) {");
		o.println("    objStr = MM_swapImage.arguments[(navigator.appName == 'Netscape')?i:i+1];");
		o.println("    if ((objStr.indexOf('document.layers[')==0 && document.layers==null) ||");
		o.println("        (objStr.indexOf('document.all[')   ==0 && document.all   ==null))");
		o.println("      objStr = 'document'+objStr.substring(objStr.lastIndexOf('.'),objStr.length);");
		o.println("    obj = eval(objStr);");
		o.println("    if (obj != null) {");
		o.println("      swapArray[j++] = obj;");
		o.println("      swapArray[j++] = (oldArray==null || oldArray[j-1]!=obj)?obj.src:oldArray[j];");
		o.println("      obj.src = MM_swapImage.arguments[i+2];");
		o.println("  } }");
		o.println("  document.MM_swapImgData = swapArray; //used for restore");
		o.println("}");
		o.println();
		// forms[0] is rsout, the first form on the page. The GO link in writeAfterSelects
		// therefore submits the rs text box and the rest of rsout, not the tokens form.
		o.println("function submitRapidSelectorForm() {");
		o.println("   document.forms[0].submit();");
		o.println("   return false;");
		o.println("}");
		o.println();
		o.println("//-->");
		o.println("</script>");
		o.println("</head>");
		o.println();
		o.println("<body bgcolor=\"#FFFFFF\" text=\"#000000\" link=\"#333366\" vlink=\"#333366\" alink=\"#666600\" onLoad=\"MM_preloadImages('/images/rapidselectormore.gif','#913766172457')\">");
		// There is no method attribute, so the browser submits this form with GET to the servlet
		// path.
		o.println("<form name=rsout action=/servlet/tsi.Traction>");
		o.println("  <table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">");
		o.println("    <tr bgcolor=\"#CACEEF\"> ");
		o.println("      <td align=\"right\" colspan=\"2\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
		o.println("    </tr>");
		o.println("    <tr> ");
		o.print("      <td width=\"98%\" align=\"right\"><a href=\"");
		// The help URL comes from the @helplinks bundle under the key help_rs.
		// writeAfterIncomingURL uses the same key for the help icon.
		o.print(i18n.msg("@helplinks", "help_rs"));
		o.println("\" target=\"_blank\" onMouseOut=\"MM_swapImgRestore()\" onMouseOver=\"MM_swapImage('document.tokens.rapidselector','document.rapidselector','/images/rapidselectormore.gif','#913766172457')\"><img src=\"/images/rapidselectorblurtext.gif\" width=\"145\" height=\"26\" name=\"rapidselector\" border=\"0\"></a> ");
		o.println("      </td>");
		o.print("      <td width=\"2%\" align=\"right\" valign=\"middle\"> "); 
	}
	
	/**
	 * Prints the argument verbatim into the cell that writeAfterStylesheets left open.
	 */
	public void writeIncomingURL(PrintWriter o, String incomingURLtoForm) {
		o.print(incomingURLtoForm);
	}
	
	/**
	 * Finishes the rs input and closes the top table, then starts the feedback text. It ends with
	 * [[ so that the request printed next appears between double brackets.
	 */
	public void writeAfterIncomingURL(PrintWriter o) {
		o.println(" ");
		o.println("        <input type=\"text\" name=\"rs\" size=60 value=\"\">");
		o.println("      </td>");
		o.println("    </tr>");
		o.println("    <tr bgcolor=\"#CACEEF\"> ");
		o.println("      <td align=\"right\" colspan=\"2\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
		o.println("    </tr><tr> ");
		o.println("      <td width=\"98%\" align=\"right\">&nbsp; </td>");
		o.print("      <td width=\"2%\" align=\"right\" valign=\"top\"><a target=\"TractionHelp\" href=\"");
		o.print(i18n.msg("@helplinks", "help_rs"));
		o.print("\"><img src=\"/images/help1.gif\" width=\"18\" height=\"18\" alt=\"");
		// i18n.core("help") supplies both the alt text and the title text of the icon.
		o.print(i18n.core("help")); 
		o.print("\" title=\"");
		o.print(i18n.core("help"));
		o.println("\" name=\"help\" border=\"0\"></a></td>");
		o.println("    </tr>");
		o.println("  </table>");
		o.println("  <table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
		o.println("    <tr align=\"center\"> ");
		o.println("      <td rowspan=\"21\" width=\"731\" valign=\"top\"> <br>");
		o.println("        <span class=\"tip\">Your request for</span><span class=\"RapidSelectorFeedbackSyntax\"> ");
		o.print("        [[");
	}
	
	/**
	 * Closes the bracketed request and the rsout form, then opens the tokens form and its nested
	 * tables. It leaves a centered white row open for the choice cells.
	 */
	public void writeAfterRequest(PrintWriter o) {
		o.println("]]</span> <span class=\"tip\">produced "); //looks weird (because of Rapid Selector syntax) but it's ok.
		o.println("        multiple matches.</span> <br>");
		o.println("      </td>");
		o.println("    </tr>");
		o.println("  </table>");
		o.println("</form>");
		o.println("<form name=tokens>");
		o.println("  <table border=0 cellpadding=0 cellspacing=0 align=\"center\">");
		o.println("    <tr> ");
		o.println("      <td> ");
		o.println("        <table width=\"409\" border=\"0\" bgcolor=\"#CCCCCC\">");
		o.println("          <tr> ");
		o.println("            <td> ");
		o.println("              <table border=0 cellpadding=3 cellspacing=0 width=\"100%\">");
		o.print("                <tr align=center bgcolor=\"#FFFFFF\"> "); 
	}
	
	/**
	 * Closes the row and the nested tables opened by writeAfterRequest. It then adds the GO link,
	 * the tip block with the setup link, and the closing tags for the tokens form, body and html.
	 */
	public void writeAfterSelects(PrintWriter o, String psetup) {
		o.println(" </tr>");
		o.println("              </table>");
		o.println("            </td>");
		o.println("          </tr>");
		o.println("        </table>");
		o.println("      </td>");
		// The link runs submitRapidSelectorForm from the script written in writeAfterStylesheets.
		o.print("      <td bgcolor=\"#FFFFFF\"><a href=\"javascript:submitRapidSelectorForm()\"  ><img src=\"/images/gotab.gif\" width=\"22\" height=\"22\" alt=\"");
		o.print(i18n.core("GO"));
		o.print("\" title=\"");
		o.print(i18n.core("GO"));
		o.println("\" border=0></a></td>");
		o.println("    </tr>");
		o.println("  </table>");
		o.println("  <br>");
		o.println("  <table width=\"75%\" border=\"0\" align=\"center\">");
		o.println("    <tr> ");
		o.print("      <td valign=\"top\"><img src=\"/images/bulb3.gif\" width=\"18\" height=\"25\" alt=\""); //tip icon
		// The tip label comes from i18n.core("tip") and is used for both the alt and the title
		// attributes.
		o.print(i18n.core("tip"));
		o.print("\" title=\"");
		o.print(i18n.core("tip"));
		o.println("\"></td>");
		o.println("      <td>");
		o.println("        <p><span class=\"SetupSubText\">If there is a Rapid Selector command that ");
		o.println("          you frequently use, you can create an alias for speed of use. Click ");
		o.println("          on the shortcut to create an alias. &nbsp;<br>");
		o.println("          <br>");
		o.print("          &nbsp;</span><a href=\""); 
		o.print(psetup);
		o.println("\" target=\"_blank\"><img src=\"/images/ShortcutIcon.gif\" width=\"11\" height=\"11\" border=\"0\">&nbsp;<span class=\"ShortcutLink\">Personal Setup / Preferences</span></a></p>");
		o.println("        <p><span class=\"SetupSubText\">To learn more about the Rapid Selector, ");
		o.println("          click on the help question icon (top right).</span></p>");
		o.println("      </td>");
		o.println("    </tr>");
		o.println("  </table>");
		o.println("  <br>");
		o.println("    <table border=\"0\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">");
		o.println("    <tr bgcolor=\"#CACEEF\"> ");
		o.println("      <td align=\"right\" colspan=\"2\" height=\"2\"><img src=\"/images/transparentpixel.gif\" width=\"1\" height=\"1\"></td>");
		o.println("  </table>");
		o.println("</form>");
		// The external script is loaded at the end of the body, after both forms have been
		// written.
		o.println("<script language=\"JavaScript1.1\" src=\"/html/disambig.js\"></script>");
		o.println("</body>");
		// Uses print rather than println, so no newline follows the closing html tag.
		o.print("</html>"); 
	}


	private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
	
	
	private Context context_ = null;
	


	public disambig () {}
	public disambig (
		Context _context) {
			context_ = _context;
	}
}
