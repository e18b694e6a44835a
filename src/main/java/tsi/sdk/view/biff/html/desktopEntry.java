/*
 * Writes a small, self-refreshing HTML page to a PrintWriter in pieces. writeOpen emits the head,
 * the inline link, visited-link and body colors, a reload timer and the opening table cell.
 * writeTitle, writeEntry and writeMore add body content, and writeClose ends every element that
 * writeOpen left open. Callers must call writeOpen first and writeClose last, in the order display
 * shows. Arguments are printed exactly as given with no encoding, so callers pass text that is
 * already HTML-safe.
 */
package tsi.sdk.view.biff.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class desktopEntry
{

    public desktopEntry() { super(); }

    public desktopEntry( Context context ) {
        context_ = context;
    }

    // Writes the whole page with placeholder values.
    public void display( PrintWriter out ) {
        // The placeholder strings pass through unchanged, so the output shows where each argument
        // lands in the markup.
        writeOpen( out, "#$pagetitle$", "#$link$", "#$vlink$", "#$bgcolor$",
                   "#$fgcolor$", "#$secs$", "#$align$" );
        writeTitle( out, "#$title$" );
            writeEntry( out, "#$url$", "#$title$" );
        writeMore( out, "#$url$", "#$count$" );
        writeClose( out );
    }


    public void writeOpen( PrintWriter o, String pagetitle, String link, String vlink,
                           String bgcolor, String fgcolor, String secs, String align ) {
        o.println("<html>");
        o.println("  <head>");
        o.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
        o.print  ("    <title>");
        o.print  (pagetitle);
        o.println("</title>");
        o.println("    <link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
        o.println("    <link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\">");
        o.println("    <link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\">");
        o.println("    <link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\">");
        o.println("    <link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\">");
        o.println("  </head>");
        o.println("<style type=\"text/css\">");
        o.println("<!--");
        o.print("a { color: ");
        o.print(link);
        o.println(" }");
        o.print("a:visited { color: ");
        o.print(vlink);
        o.println(" }");
        o.print("body { background-color: ");
        o.print(bgcolor);
        o.print("; color: ");
        o.print(fgcolor);
        o.println(" }");
        o.println("-->");
        o.println("</style>");
        o.println("<script language=\"JavaScript\" type=\"text/javascript\">");
        // The seconds value is followed by the literal "000", which turns it into milliseconds for
        // setTimeout, so "120" gives a 120000 ms reload. It must be a plain digit string.
        o.print("setTimeout(\"document.location.reload()\", ");
        o.print(secs);
        o.println("000);");
        o.println("</script>");
        o.println("  <body>");
        o.println("    <table border=\"0\" width=\"100%\">");
        o.println("      <tr>");
        o.print("\t<td align=\"");
        o.print(align);
        o.println("\">");
        o.println("\t  <span class=\"content\">");
        // The size3 and content spans and the table cell stay open here. writeClose closes them,
        // so body writers must run between the two calls.
        o.print("\t  <span class=\"size3\">");
    }


    public void writeTitle( PrintWriter o, String title ) {
        o.print(title);
        o.print("<br><br>");
    }


    public void writeEntry( PrintWriter o, String url, String title ) {
        // The url goes into an attribute and the title into link text, both raw.
        o.print("<span class=\"bullet\">&#149;&nbsp;</span><a href=\"");
        o.print(url);
        o.print("\" target=\"_blank\">");
        o.print(title);
        o.print("</a><br>");
    }


    public void writeMore( PrintWriter o, String url, String count ) {
        o.print("<br><a href=\"");
        o.print(url);
        // The count is printed as given, so "25" yields "::: All 25 Articles :::".
        o.print("\" target=\"_blank\">::: All ");
        o.print(count);
        o.print(" Articles :::</a><br>");
    }


    public void writeClose( PrintWriter o ) {
        o.println();
        o.println("\t  </span>"); // size3
        o.println("\t  </span>"); // content
        o.println("\t</td>");
        o.println("      </tr>");
        o.println("    </table>");
        o.println("  </body>");
        o.print  ("</html>");
    }


/**
 * This is evaluated by a static call each time an instance is constructed, before either
 * constructor body runs.
 */
private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();

private Context context_ = null;


}
