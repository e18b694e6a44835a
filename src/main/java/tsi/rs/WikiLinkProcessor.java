package tsi.rs;

import com.bralatix.sdk.PageName;
import com.bralatix.sdk.token.TokenRenderer;
import com.bralatix.sdk.token.WikiLink;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.StringUtil;

import core.traction.journal.record.processor.NewProjectRecordProcessor;

import java.io.IOException;
import java.util.Map;

/**
 * Helpers for building, parsing and printing wiki link tokens in rs format.
 * Project specifications may be an asterisk (all projects) or a valid
 * project name.
 */
public class WikiLinkProcessor {

  /**
   * Returns a {@link WikiLink} object with the parameters specified.
   * {@link WikiLink#project} is only set if {@code project} is not
   * {@code null}.
   *
   * @param arg
   *          the escaped wiki link name; quotes and backslashes are unescaped
   * @param project
   * @param attributes
   * @return {@code WikiLink}
   */
  public static final WikiLink getWikiLink(String arg, String project,
      Map<String, String> attributes) {
    WikiLink ret = new WikiLink();

    if(project != null) {
      ret.project = project;
    }
    // Single quotes are unescaped first, then backslashes, so "\\'" in the argument still yields a
    // quote.
    ret.name = StringEscapeUtil.unescapeChars(StringEscapeUtil.unescapeChars(arg, '\''), '\\');
    if(attributes != null) {
      ret.label = attributes.get("label");
      if(ret.label != null) {
        // Labels are unescaped for double quotes rather than single quotes, then for backslashes.
        ret.label = StringEscapeUtil.unescapeChars(StringEscapeUtil.unescapeChars(ret.label,
            '"'), '\\');
      }
    }
    return ret;
  }


  /**
   * Parses the string and returns a WikiLink
   *
   * @param wikiLinkRs
   *          the wiki link string
   * @return a WikiLink for that string
   */
  public static final WikiLink process(String wikiLinkRs) {

    WikiLink wikiLink = new WikiLink();

    // find project
    int colon = wikiLinkRs.indexOf(':');
    // A colon at position 0, as the last character, or preceded by a backslash does not start a
    // project prefix.
    if(colon > 0 && colon < wikiLinkRs.length() - 1 && wikiLinkRs.charAt(colon - 1) != '\\') {
      String project = StringUtil.getTrimmedSubstring(wikiLinkRs, 0, colon);
      // If the prefix is neither "*" nor a valid project name, the whole string, colon included,
      // stays the link name.
      if("*".equals(project) || NewProjectRecordProcessor.isValidProjectName(project)) {
        wikiLink.project = project;
        wikiLinkRs = wikiLinkRs.substring(colon + 1);
      }
    }

    // find label
    int pipe;
    // Skips pipes preceded by a backslash; a pipe at position 0 ends the loop and is treated as
    // the separator, giving an empty name.
    for(pipe = wikiLinkRs.indexOf('|'); pipe > 0 && wikiLinkRs.charAt(pipe - 1) == '\\'; pipe = wikiLinkRs
        .indexOf('|', pipe + 1)) {
    }
    if(pipe != -1) {
      wikiLink.name = StringUtil.getTrimmedSubstring(wikiLinkRs, 0, pipe);
      wikiLink.label = StringUtil.getTrimmedSubstring(wikiLinkRs, pipe + 1);
    } else {
      wikiLink.name = wikiLinkRs.trim();
      wikiLink.label = null;
    }
    // Only the name is unescaped for ':', '|' and '~'; the label keeps its escapes.
    wikiLink.name = StringEscapeUtil.unescapeMultipleCharacters(wikiLink.name, ":|~");
    return wikiLink;
  }


  /**
   * Prints a wiki link token, replacing the first single-quoted value that is
   * not an attribute value (not preceded by an equals sign) with the current
   * name of the given page. Escaped quotes do not close a value. If no such
   * quoted value is found, the token is printed unchanged.
   * 
   * @param out 
   * @param link the wiki link token
   * @param wikiLinkScope the page whose current name is printed
   * @throws IOException 
   */
  public static final void printWikiLinkRsFormat(Appendable out, String link,
      PageName wikiLinkScope) throws IOException {
    String tmp = link;
    int outQuote = tmp.indexOf('\'');
    int inQuote = tmp.indexOf('\'', outQuote + 1);

    // Escaped quotes do not close the value, so the search continues past them.
    while(inQuote > 0 && tmp.charAt(inQuote - 1) == '\\') {
      inQuote = tmp.indexOf('\'', inQuote + 1);
    }

    // A quote preceded by '=' opens an attribute value, so the next quoted pair after it is tried
    // instead.
    while(outQuote > 0 && inQuote != -1 && tmp.charAt(outQuote - 1) == '=') {
      outQuote = tmp.indexOf('\'', inQuote + 1);
      inQuote = outQuote == -1 ? -1 : tmp.indexOf('\'', outQuote + 1);

      while(inQuote > 0 && tmp.charAt(inQuote - 1) == '\\') {
        inQuote = tmp.indexOf('\'', inQuote + 1);
      }
    }

    // Also reached when there is no opening quote at all, since the closing search then starts
    // from index 0 and finds at most one quote.
    if(inQuote == -1) {
      out.append(tmp);
    } else {
      // Keeps the opening quote and the closing quote, replacing only the text between them.
      out.append(tmp, 0, outQuote + 1);
      TokenRenderer.printTokenAttributeValue(out, wikiLinkScope.getCurrentName());
      out.append(tmp, inQuote, tmp.length());
    }
  }
  
  /**
   * @see #printWikiLinkRsFormat(Appendable, String, PageName)
   */
  public static final String getWikiLinkRsFormat(String link,
      PageName wikiLinkScope) {
    final StringBuilder buff = new StringBuilder();
    // Appending to a StringBuilder does not do I/O, so the IOException route is not expected here.
    IOUtil.runIOOperationSafe(()-> printWikiLinkRsFormat(buff, link, wikiLinkScope));
    return buff.toString();
  }


}
