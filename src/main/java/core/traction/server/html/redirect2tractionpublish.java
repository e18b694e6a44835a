/*
 * Writes a small HTML page whose script sends the browser to a given URL, then tries to close the
 * window after a delay, with a Close button as a fallback; output goes to the supplied
 * PrintWriter.
 */
package core.traction.server.html;

import com.bralatix.sdk.Context;

import java.io.PrintWriter;

import org.apache.commons.lang3.StringEscapeUtils;

import tsi.admin.ServerAdmin;

public class redirect2tractionpublish
{
  /**---------------------------------------
   * display
   *-------------------------------------*/
  public void display(PrintWriter out) 
  {
    // Passes a fixed literal string as the target instead of a caller-supplied URL.
    writePage(out, "#$url$");
  }

  /**
   * Neither flushes nor closes out; the redirect code in the response wrapper flushes afterwards.
   */
  public void writePage(PrintWriter out, String url) 
  {
    out.println();
    out.println("<html>");
    out.println("<head>");

    out.println("<META http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");
    out.println("<title>Launching Instant Publisher...</title>");
    out.println();
    out.println();

    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/verdanastyles.css\" type=\"text/css\">");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/size_smaller.css\" type=\"text/css\"> ");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/advanced.css\" type=\"text/css\"> ");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/borders.css\" type=\"text/css\"> ");
    out.println("<link rel=\"stylesheet\" href=\"/images/modern/styles/colors4.css\" type=\"text/css\"> ");

    out.println();
    out.println("<body><span class=\"sansblacknoline\"><b class=\"size3\">Launching the Instant Publisher...</b></span>");
    out.println();
    out.print("<script language=JavaScript>window.location='");
    // Escaping keeps quotes or backslashes in the URL from ending the single-quoted script string
    // early.
    out.print(StringEscapeUtils.escapeEcmaScript(url));
    // 2800 ms after navigation begins the window tries to close itself.
    out.println("';setTimeout('window.close()', 2800);</script>");
    out.println();
    out.println("<p align=\"center\">");
    out.println("              <input type=\"button\" name=\"Submit322\" value=\"  Close  \" class=\"size3\" onclick=\"javascript:window.close()\">");
    out.println("</p>");
    out.println("  </body> ");    
    out.print("</html>");
  }

  /**
   * Set on every construction, so the server data interpreter must already be available when
   * either constructor runs.
   */
  private String VERSION_ = ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  private Context context_ = null;

  /**---------------------------------------
   * cstor
   *-------------------------------------*/
  public redirect2tractionpublish()
  {
  }

  /**---------------------------------------
   * cstor
   *-------------------------------------*/
  public redirect2tractionpublish(Context context)
  {
    context_ = context;
  }
}
