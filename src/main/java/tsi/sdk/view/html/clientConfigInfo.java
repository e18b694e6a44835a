/*
 * Writes a complete HTML page to a PrintWriter that configures an installable Windows client
 * through an ActiveX object, then installs it or says why it cannot. display calls three writers
 * in a fixed order on one writer. writeOpen emits the head, the AutoConfig object, a configuration
 * script and the start of the body layout, and ends inside an open paragraph.
 * writeTIPInstallScript fills that paragraph with a status message. writeAfterTIPInstallScript
 * closes every element still open and ends the page. Each writer starts exactly where the previous
 * one stopped, so the order cannot change.
 */
package tsi.sdk.view.html;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

/************************************************************************
 * This component renders the page that configures and installs
 * the Traction Instant Publisher 
 */
public class clientConfigInfo
{
    
    // *****************************
    //
    //  Default Constructor
    //
    // *****************************

    public clientConfigInfo()
    {
        super();
    }

    // *****************************
    //
    //  Full Constructor
    //
    // *****************************

    public clientConfigInfo(Context context)
    {
        super();

        // Only this constructor sets the context; after the default constructor the field stays
        // null.
        context_ = context;
    }
    
    // Public Methods

    public void display(PrintWriter out)
    {
        // the #$name$ tokens are template placeholders for the runtime values
        writeOpen(out,
        		  "#$aconfigurl$", 
        		  "#$debug$", 
        		  "#$server$", 
        		  "#$journal$", 
        		  "#$user$",
        		  "#$serverip$",
        		  "#$serverport$",
        		  "#$secure$",
        		  "#$webinsturl$"
        		  );
        
        // The install-URL token is passed again because this status script works out its own
        // winsturl fallback, apart from the one in writeOpen's script.
        writeTIPInstallScript(out, "#$webinsturl$", "#$tipInstallShouldBeginMsg$", "#$automaticTIPInstallInIEOnlyMsg$");
        // Must come last: it closes the paragraph, cells, rows and tables that writeOpen left
        // open, then ends BODY and HTML.
        writeAfterTIPInstallScript(out);

        
    }


    /**
     * Each argument is printed verbatim into the script below. debug is placed bare, so it must be
     * a JavaScript expression such as true or false. The others sit inside single quotes, so they
     * must read as the body of a single-quoted literal. An empty string in any of server,
     * serverip, serverport or webinsturl makes the script fall back to a default.
     */
    public void writeOpen(
    		PrintWriter o, 
    		String aconfigurl,
    		String debug,
    		String server,
    		String journal,
    		String user,
    		String serverip,
    		String serverport,
    		String secure,
    		String webinsturl
    )
    {
        o.println("<HTML>");
        o.println("<HEAD>");
        o.print  ("<TITLE>");
        o.print (i18n.core("Install_Traction_Instant_Publisher")); ;
        o.println("</TITLE>");
        
        o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

        o.println("<style type=\"text/css\">");
        o.println("<!--");
        o.println(".copyright {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 8pt; color: #333333}");
        o.println(".logo {  font-family: \"Times New Roman\", Times, serif; font-size: 18px; font-weight: 300; letter-spacing: 4px; font-variant: small-caps}");
        o.println(".text {  font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 10pt}");
        o.println(".border {  background-color: #EEEEEE; font-size: 10px; padding-top: 3px; padding-right: 3px; padding-bottom: 3px; padding-left: 3px; font-family: Verdana, Arial, Helvetica, sans-serif}");
        o.println("");
        o.println(".button {  background-color: #EEEEEE; font-size: 10px; padding-top: 1px; padding-right: 1px; padding-bottom: 1px; padding-left: 1px; font-family: Verdana, Arial, Helvetica, sans-serif}");
        o.println(".sitemap { font-family: Verdana, Arial, Helvetica, sans-serif; font-size: 8pt; color: #CCCCCC; text-decoration: none}");
        o.println("-->");
        o.println("</style>");
        
        o.println("</HEAD>");
        o.println("<BODY text=\"#CCCCCC\" bgcolor=\"#666666\" leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" link=\"#CCCCCC\" vlink=\"#999999\" alink=\"#000066\">");
        o.println("<script type=\"text/javascript\" language=\"JavaScript\" src=\"/images/modern/js/configtip.js\"></script>");
        // CODEBASE takes aconfigurl so the browser can fetch the control when it is missing. The
        // script below reaches this object through the id AutoConfig.
        o.print("<OBJECT ID=\"AutoConfig\" CLASSID=\"CLSID:907E42B9-B142-451F-80F5-D535485DF948\" CODEBASE=\"");
        o.print(aconfigurl);
        o.println("\" onerror=\"javascript:handleerrors()\">");
        o.println("</OBJECT>");
        

        o.println("<script>");
        o.println("");
        // The whole configuration block runs only on Windows under Internet Explorer, since an
        // ActiveX CLASSID object is only usable there; other browsers skip straight past it.
        o.println("if ( isWindowsOS() && isInternetExplorer() ) {");
        o.println("        var debug;");
        // Printed without quotes so the value is evaluated as code; a value of true turns on every
        // alert trace below.
        o.print("\tdebug = ");
        o.print(debug);
        o.println(";");
        o.print("\tvar sname = '");
        o.print(server);
        o.println("';");
        o.print("\tvar sj = '");
        o.print(journal);
        o.println("';");
        o.print("\tvar slogin = '");
        o.print(user);
        o.println("';");
        o.print("\tvar sip = '");   
        o.print(serverip);
        o.println("'; ");
        o.print("\tvar sport = '");
        o.print(serverport);
        o.println("'; ");
        o.print("\tvar ssecure = '");
        o.print(secure);
        o.println("';  ");
        o.println("\t");
        o.println("\tif (debug){");
        o.println("\t  alert('Original Values!\\nserver=' + sname + '\\njournal=' + sj + '\\nuser=' + slogin + '\\nserverip=' + sip +");
        o.println("\t  '\\nserverport=' + sport + '\\nsecure=' + ssecure);");
        o.println("\t  var iswin = isWindowsOS();");
        o.println("\t  var isIE= isInternetExplorer();");
        o.println("\t  var bversion = getIEVersion();");
        o.println("\t  alert('(isWindows, isIE, browserVersion) = (' + iswin + ', '");
        o.println("\t  + isIE + ', ' + bversion + ')'); ");
        o.println("\t  alert(navigator.userAgent);");
        o.println("\t  //alert(navigator.appVersion);");
        o.println("\t}");
        o.println("");
        o.println("\t//retrieve server values that have not been specified");
        o.println("\tif (sname.length == 0){");
        o.println("\t  sname = window.location.host;");
        o.println("\t  if (debug) alert('new server name: ' + sname);");
        o.println("\t}");
        o.println("\tif (sip.length == 0){");
        o.println("\t  sip = window.location.hostname;");
        o.println("\t  if (debug) alert('new server ip: ' + sip);");
        o.println("\t}");
        o.println("\tif (sport.length == 0){");
        o.println("\t  sport = window.location.port;");
        o.println("\t  if (debug) alert('new server port: ' + sport);");
        o.println("\t}");
        o.println("\t");
        o.println("\tvar prot = window.location.protocol;");
        o.println("\tvar sbase = prot + '//' + sip + ':' + sport;");
        o.println("");
        o.println("\t");
        // Configuration is pushed to the control before tipInstalled is read, so it is attempted
        // on every visit whether or not the client is already installed.
        o.println("\tAutoConfig.tipConfig(sname, sip, sport, slogin);");
        o.println("\tif (debug) alert('TIP configured.');");
        o.println("\tvar foundTIP;");
        o.println("\tfoundTIP = AutoConfig.tipInstalled;");
        o.println("\tif (debug) alert('is TIP installed: ' + foundTIP);");
        // When the control reports no installed client, the browser is sent to the install URL, or
        // to the built-in default when webinsturl was empty.
        o.println("\tif (foundTIP == false) {");
        o.println("\t  //install it by redirecting to web install page");
        o.print("\t  var winsturl = '");
        o.print(webinsturl);
        o.println("';");
        o.println("\t  if (winsturl.length == 0){");
        o.println("\t    winsturl = 'http://www.vendor.example/download/TIP/webinstall/DISK1';");
        o.println("\t    if (debug) alert('changed web install url: ' + winsturl);");
        o.println("\t  }");
        o.println("\t  window.location =winsturl;");
        o.println("\t}");
        o.println("");
        o.println("");
        o.println("\t//deal with placing shortcuts");
        o.println("\tif (debug) alert('using place shortcut');");
        // The shortcut is named "server - journal", e.g. sname "wiki" and sj "Personal" give "wiki
        // - Personal". It points at sbase built above.
        o.println("\tvar shortcutname = sname + \" - \" + sj;");
        o.println("\t//jordan: fix to Client1491: let's use different function");
        o.println("\tAutoConfig.promptAndPlaceShortcut(shortcutname, sbase);");
        o.println("}");
        o.println("");
        o.println("</script>");
        
        // Body layout: a back link row, a spacer, then a central cell holding the logo table and
        // an image-and-text table.
        o.println("<table width=\"100%\" border=\"0\" height=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        o.println("  <tr> ");
        o.print  ("    <td align=\"right\" height=\"15%\" valign=\"bottom\"><a href=\"/index.html\" class=\"sitemap\">&lt;&lt;");
        o.print (i18n.core( "tipinstall_back_to_home_link")); ;
        o.println("</a>&nbsp;</td>");
        o.println("  </tr>");
        o.println("  <tr>");
        o.println("    <td align=\"center\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
        o.println("  </tr>");
        o.println("  <tr> ");
        o.println("    <td align=\"center\" bgcolor=\"#333333\"> ");
        o.println("      <table width=\"100%\" border=\"0\" cellspacing=\"0\" cellpadding=\"3\">");
        o.println("        <tr> ");
        o.println("          <td align=\"center\" bgcolor=\"#000066\"> ");
        o.print  ("            <p class=\"logo\">");
        o.print (i18n.core("Traction_Software_Inc"));
        o.println("</p>");
        o.println("          </td>");
        o.println("        </tr>");
        o.println("      </table>");
        o.println("      <table border=\"0\">");
        o.println("        <tr> ");
        o.print  ("          <td><img src=\"/images/armedinfo.gif\" width=\"267\" height=\"227\" alt=\"");
        o.print (i18n.core("tipinstall_armed_with_info_img_alt"));
        o.println("\" align=\"left\"></td>");
        o.println("          <td class=\"text\" width=\"250\">");
        o.print  ("            <p><b>");
        o.print (i18n.core("Traction_Instant_Publisher"));
        // Output stops inside an open paragraph within an open cell, row and tables. The next
        // writer's script output therefore becomes the paragraph text under the bold product
        // heading.
        o.print  ("</b><br>");        
    }



    /**
     * On Windows under Internet Explorer it writes the localized success text if AutoConfig
     * reports an installed client. Otherwise it writes tipInstallShouldBeginMsg and redirects to
     * the install URL. Other Windows browsers get automaticTIPInstallInIEOnlyMsg, and non-Windows
     * systems get the localized Windows-only text. Both message arguments go inside double-quoted
     * document.write literals, so they must read as the body of such a literal.
     */
    public void writeTIPInstallScript(PrintWriter o, 
			String webinsturl,
			String tipInstallShouldBeginMsg,
			String automaticTIPInstallInIEOnlyMsg
    )
    {
		o.println("");
		o.println("<script>");
		o.println("");
		o.println("if ( isWindowsOS() ) {");
		o.println("");
		o.println("        downloadNow = false;");
		o.print  ("        var winsturl = '");
		o.print (webinsturl);
		o.println("';");
		o.println("        if (winsturl.length == 0) winsturl = \'http://www.vendor.example/download/TIP/webinstall/DISK1\';");
		o.println("        ");
		// IE is detected here by "MSIE" in the user agent string, not by isInternetExplorer() as
		// in writeOpen's script.
		o.println("        if ( navigator.userAgent.indexOf(\"MSIE\",0) != -1 ) {");
		// Reads the object written by writeOpen, so this script has to appear later in the page
		// than that OBJECT element.
		o.println("        \tif ( AutoConfig.tipInstalled ) {");
		o.print  ("           \t\tdocument.write(\"");
		o.print (i18n.core( "tipinstall_installation_success_message"));
		o.println("\");");
		o.println("        \t} else {");
		o.print  ("\t\t\tdocument.write(\"");
		o.print(tipInstallShouldBeginMsg);
		o.println("\");");
		o.println("\t\t\t// these lines replaced by the above line [kim 13.Feb.2004]");
		o.println("        \t\t//document.write(\"The Traction instant publisher installation should begin shortly.  If it doesn't, \");");
		o.println("        \t\t//document.write( '<a href=\"' + winsturl + '\">click here</a>. ' );");
		o.println("        \t\twindow.location=winsturl;");
		o.println("        \t}");
		o.println("        } else {");
		o.println("\t\t// these lines replaced by the above line [kim 13.Feb.2004]");
		o.print  ("\t\tdocument.write(\"");
		o.print (automaticTIPInstallInIEOnlyMsg);
		o.println("\");");
		o.println("        \t//document.write(\"The install can only run automatically on Internet Explorer.  You can install the Traction Instant Publisher by \" );");        
		o.println("        \t//document.write( '<a href=\"' + winsturl + '/setup.exe\">clicking here</a> ' );");
		o.println("        \t//document.write(\"to download the installer, and then running it.\");");
		o.println("        }");
		o.println("        ");
		o.println("} else {");
		o.print  ("\tdocument.write(\"");
		o.print (i18n.core( "tipinstall_tip_for_windows_only_message"));
		o.println("\");");
		o.println("}");
		// No newline after the closing tag; writeAfterTIPInstallScript begins with println("") to
		// end this line.
		o.print  ("</script>\t\t\t  ");

    }
    

    public void writeAfterTIPInstallScript(PrintWriter o)
    {
		o.println("");
		o.println("\t\t\t  </p>");
		o.println("            </td>");
		o.println("        </tr>");
		o.println("      </table>");
		o.println("      ");
		o.println("    </td>");
		o.println("  </tr><tr>");
		o.println("    <td align=\"center\" bgcolor=\"#CCCCCC\"><spacer height=\"1\" width=\"1\" type=\"block\"></td>");
		o.println("  </tr>");
		o.println("  <tr> ");
		o.println("    <td align=\"center\" height=\"15%\" valign=\"top\">");
		o.print  ("      <p class=\"copyright\"> ");
		o.print (i18n.core("Traction_copyright_notice"));
		o.println(" </p>");
		o.println("      ");
		o.println("    </td>");
		o.println("  </tr>");
		o.println("</table>");
		o.println("</BODY>");
		o.print  ("</HTML>");
    }


    // ****************************
    //
    //  Member Data
    //
    // ****************************
    private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();


    private Context context_ = null;

}
