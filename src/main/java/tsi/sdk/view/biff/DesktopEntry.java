package tsi.sdk.view.biff;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.AbstractPrinter;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import tsi.sdk.view.biff.html.desktopEntry;

/**
 * A visitor implementation that prints an HTML page of links to Entry objects.
 *
 */
@Deprecated
public class DesktopEntry extends AbstractPrinter {

  //-- Configuration file keys
  public static final String KEY_ALIGN       = "align";
  /** The client refresh interval in minutes. */
  public static final String KEY_REFRESH     = "refresh";
  /** The parameter value title for this view. */
  public static final String KEY_TITLE       = "title";
  /** The desktop background color. */
  public static final String KEY_BGCOLOR     = "bgcolor";
  /** The desktop foreground color. */
  public static final String KEY_FGCOLOR     = "fgcolor";
  /** The link color. */
  public static final String KEY_LINK        = "link";
  /** The visited link color. */
  public static final String KEY_VLINK       = "vlink";
  /** Prefix each entry link with its tractionId */
  public static final String KEY_TRACTIONIDS = "tractionids";
  /** The maximum number of entries displayed */
  public static final String KEY_MAX         = "max";


  public
  DesktopEntry(ViewAssembly assembly) {
    super(assembly);
    out = context.getWriter();

    TractionUrl u = context.getUrl().copy();
    u.removeClient();
    u.removeParameter("style");

    url = u;
    urlgen = url.getUrlGenerator();
    showids = SimpleProperties.loadBoolean(url, KEY_TRACTIONIDS, false);
    max = SimpleProperties.loadInt(url, KEY_MAX, 10);
  }


  ///////////////////////
  //  VISITOR METHODS  //
  ///////////////////////


  @Override
  public void printDateSeperator(Date date) throws IOException { }


  /**
   * Prints the page header and the optional title.
   */
  @Override
  public void printBeforeEntries() throws IOException {
    int refresh = SimpleProperties.loadInt(url, KEY_REFRESH, 5) * 60;
    if (refresh < 120)
      refresh = 120;
    String bgcolor = escapeHtml(SimpleProperties.loadString(url, KEY_BGCOLOR, "#3f84ba"));
    String fgcolor = escapeHtml(SimpleProperties.loadString(url, KEY_FGCOLOR, "#ffffff"));
    String link = escapeHtml(SimpleProperties.loadString(url, KEY_LINK, "#ffffff"));
    String vlink = escapeHtml(SimpleProperties.loadString(url, KEY_VLINK, "#bbbbff"));

    String title = SimpleProperties.loadString(url, KEY_TITLE);
    if (title != null) {
      if (title.isEmpty())
        title = null;
      else
        title = escapeHtml(title);
    } else {
      title = context.getViewAssembly().getTitles().getHtmlTitle();
    }
    String align = escapeHtml(SimpleProperties.loadString(url, KEY_ALIGN, "left"));

    de.writeOpen(out, title, link, vlink, bgcolor, fgcolor, String.valueOf(refresh), align);
    if (title != null)
      de.writeTitle(out, title);
  }


  /** 
   * Prints a link for a single Entry, up to the maximum count.
   */
  @Override
  public void printEntry(Entry msg) throws IOException {
    if (count++ < max) {
      String link = msg.getTitleItem().getContent();
      TractionId id = msg.getTractionId();
      if (showids)
        link = id + ": " + link;
      de.writeEntry(out, urlgen.singleEntry(id), link);
    }
  }


  /**
   * Prints a link to all entries if some were left out, then closes the page.
   */
  @Override
  public void printAfterEntries() throws IOException {
    if (count > max)
      de.writeMore(out, escapeHtml(url.toString()), String.valueOf(count));
    de.writeClose(out);
  }


  // Encodes plain text for inclusion in HTML content and attributes.
  private static String escapeHtml(String s) {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&':  sb.append("&amp;");  break;
        case '<':  sb.append("&lt;");   break;
        case '>':  sb.append("&gt;");   break;
        case '"':  sb.append("&quot;"); break;
        case '\'': sb.append("&#39;");  break;
        default:   sb.append(c);
      }
    }
    return sb.toString();
  }

  //////////////////
  //  PRIVATE FIELDS
  //////////////////
  private final PrintWriter out;
  private final CTractionUrl url;
  private final TractionUrlGenerator urlgen;
  private final boolean showids;
  private int count = 0;
  private final int max;

  //////////////////
  //  CONSTANTS
  //////////////////
  private static final desktopEntry de = new desktopEntry();

}
