package com.bralatix.view.modern;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.log.Debug;

import javax.servlet.http.Cookie;

/**
 * This object manages the browser cookie that stores the settings from
 * the search form and search result header.
 *
 */
@Deprecated
public class SearchCookie {

  /** Indicates that the form was from the news form */
  public static final String SOURCE_NEWS_FORM_STR     = "newsform";

  /** Indicates that the form was from the modern header form */
  public static final String SOURCE_MODERN_HEADER_STR     = "headerform";

  /** Indicates that the form was from the search form*/
  public static final String SOURCE_SEARCH_FORM_STR     = "searchform";

  /** Indicates search of the whole site */
  public static final int SCOPE_SITE    = 0;

  /** Indicates search of the current section */
  public static final int SCOPE_SECTION    = 1;

  /** Indicates search of current projects  page */
  public static final int SCOPE_PAGE    = 2;

  /** For use with {@link #projectAllSel} */
  public static final int PROJECTS_ALL = 0;
  /** For use with {@link #projectAllSel} */
  public static final int PROJECTS_SELECTED = 1;

  /**
   * Construct this context object from a previously stored cookie as
   * well as a URL of the request response.
   * @param context The traction area context.
   * @param url the URL for the request.
   * @param urlSrc the source of the URL (either from the search form or
   *        the result header form.
   */
  public SearchCookie(Context context, CTractionUrl url, int urlSrc) {
    // The URL is parsed before the cookie so that any scope or project selection it sets (leaving
    // the field other than -1) takes precedence; parseCookieValue only fills in fields still at
    // -1.
    parseUrl(context, url, urlSrc);

    // Cookie flags override the checkbox fields for every source except the search form, whose URL
    // values from parseUrl are kept.
    parseCookieValue(url, cookieValue(context), urlSrc);

    javax.servlet.http.Cookie newcookie;
    // Falls back to the user's default chunk size when the form gives none or a value that does
    // not convert to an int.
    chunkSize = NativeTypeConversion.stringToInt(context.
                    getFormParser().getChunkSize(),
                    context.getPersonal().getPreferences().getDefaultChunkSize());


    // The cookie is rewritten on every construction, so the merged URL and cookie state is what
    // the next request sees.
    newcookie = updateCookie();

    // 157680000 seconds is 1825 days, about five years.
    newcookie.setMaxAge(157680000);
    context.getResponse().addCookie(newcookie);
  }

  /**
   * Return the value of the cooke in the request.
   * @param context The traction context. 
   */
  private final String cookieValue(Context context) {
    return context.getRequest().getRequestData().getCookieValue(SEARCH_COOKIE);
  }

  /**
   * Parse the relevent params of a supposed search result URL. If the
   * URL has the initial parameters, parse them.
   */
  private void parseUrl(Context context, CTractionUrl url, int urlSrc) {
    String parm;
    switch (urlSrc) {
      // Only the search form carries the checkbox parameters; an absent parameter reads as false
      // because boolValue accepts only "1".
      case SOURCE_SEARCH_FORM:
        showByContent = boolValue(url.getParameter(SHOW_BY_CONTENT));
        showByDate = boolValue(url.getParameter(SHOW_BY_DATE));
        showByAttachments = boolValue(url.getParameter(SHOW_BY_ATTACHMENTS));
        showByLabels = boolValue(url.getParameter(SHOW_BY_LABELS));
        showByAuthors = boolValue(url.getParameter(SHOW_BY_AUTHORS));
        showByProjects = boolValue(url.getParameter(SHOW_BY_PROJECTS));
        showDisplayOptions = boolValue(url.getParameter(SHOW_DISPLAY_OPTIONS));
        parseProjectAllSelected(url.getParameter("projallsel"));
        break;
      case SOURCE_MODERN_HEADER: 
        // The modern header sends its scope as a request value rather than a URL parameter.
        parm = context.getRequest().getRequestData().getValue("hscope");
        parseSearchScope(parm);
        break;
      // The news header always searches the whole site across all projects, so the cookie's scope
      // is ignored for this source.
      case SOURCE_NEWS_HEADER:
        projectAllSel = PROJECTS_ALL;
        searchScope = SCOPE_SITE;
        break;
    }
  }

  /** The chunk size of the search results. */
  public int chunkSize;

  /**
   * Given a cookie's value, extract and return the value of the chunk
   * size only.
   * @param cookievalue  The value of the search cookie.
   */
  public static final String getChunkFromCookie(String cookievalue) {
    // Returns null when the value has no delimiter or processing fails, so callers must handle
    // null.
    String chunk = null;
    try {
        // A null cookie value throws here and is caught below, yielding null.
        int delim = cookievalue.indexOf(DELIM);
        if (delim != -1) {
          int delim2 = cookievalue.indexOf(DELIM, delim+1);
          if (delim2 != -1) {
            // For "1000000.25.3" this returns "25"; a value without a second delimiter, such as
            // "1000000.25", yields everything after the first.
            chunk = cookievalue.substring(delim+1, delim2);
          } else {
            chunk = cookievalue.substring(delim+1);
          }
        }
    } catch (RuntimeException t) {
      Debug.logWarning(Debug.view, t, "Failed to process cookie '" + cookievalue + 
                       "'");
    }
    return chunk;
  }

  /**
   * Splits a value of the form flags.chunk.scope, e.g. "1010000.25.3" gives flags "1010000", chunk
   * "25" and scope "3"; trailing parts may be absent. A null value leaves the checkbox fields
   * untouched and only fills a scope or project selection still at -1 from the site scope default.
   */
  private void parseCookieValue(CTractionUrl url, String value, int urlSrc) {
    if (value == null) {
      fillUnsetScope(null);
      return;
    }
    StringBuilder chkvalue = new StringBuilder(value);
    String chunk = null;
    String scope = null;
    int delim = value.indexOf(DELIM);
    if (delim != -1) {
      chkvalue = new StringBuilder(value.substring(0, delim));
      if ((delim+1) < value.length()) {
        int delim2 = value.indexOf(DELIM, delim+1);
        if (delim2 != -1) {
          chunk = value.substring(delim+1, delim2);
          if ((delim2+1) < value.length()) {
            scope = value.substring(delim2+1);
          } 
        } else {
          chunk = value.substring(delim+1);
        }
      } 
    } 
    // Pads short or empty flag strings with '0' so every charAt below stays in range; "11" becomes
    // "1100000". Longer strings are used as is, extra characters ignored.
    if (chkvalue.length() < 7) {
      int diff = 7 - chkvalue.length();
      for (int i = 0 ; i < diff ; i++) {
        chkvalue.append('0');
      }
    }
    switch (urlSrc) {
      case SOURCE_SEARCH_FORM:
        break;
      default:
        showByContent = boolValue(chkvalue.charAt(INDEX_BY_CONTENT));
        showByDate = boolValue(chkvalue.charAt(INDEX_BY_DATE));
        showByAttachments = boolValue(chkvalue.charAt(INDEX_BY_ATTACHMENTS));
        showByLabels = boolValue(chkvalue.charAt(INDEX_BY_LABELS));
        showByAuthors = boolValue(chkvalue.charAt(INDEX_BY_AUTHORS));
        showByProjects = boolValue(chkvalue.charAt(INDEX_BY_PROJECTS));
        showDisplayOptions = boolValue(chkvalue.charAt(INDEX_DISPLAY_OPTIONS));
        break;
    }

    fillUnsetScope(scope);
  }

  /**
   * -1 marks a field not set from the URL; only those are filled from the stored scope value,
   * which defaults to SCOPE_SITE when missing or not numeric.
   */
  private void fillUnsetScope(String scope) {
    if (searchScope == -1 || projectAllSel == -1) {
      int scopeval = NativeTypeConversion.stringToInt(scope, SCOPE_SITE);
      if (searchScope == -1 && projectAllSel == -1) {
        // The stored value packs both fields: 0 or 1 mean site scope with all or selected
        // projects; 2 or 3 mean page scope with the same low bit, so 3 gives SCOPE_PAGE and
        // PROJECTS_SELECTED.
        searchScope = scopeval > 1 ? SCOPE_PAGE : scopeval;
        projectAllSel = scopeval % 2;
      } else if (searchScope == -1){
        // Only the project selection is known here, and for a stored value below 2 the scope is
        // taken from projectAllSel; e.g. stored 3 with projectAllSel 0 gives 2.
        searchScope = scopeval > 1 ? SCOPE_PAGE : projectAllSel;
      } else {
        // Outside page scope the project selection mirrors the scope (site to all, section to
        // selected); on page scope it comes from the stored low bit.
        projectAllSel = searchScope == SCOPE_PAGE ? scopeval % 2 : searchScope;
      }
    }
  }

  /**
   * Return <code>true</code> if the value <b>v</b> indicates
   * <code>true<code>.
   * @param v  The string that represents a boolean value.
   */
  private boolean boolValue(String v) {
    return "1".equals(v);
  }

  /**
   * Return <code>true</code> if the value <b>v</b> indicates
   * <code>true<code>.
   * @param v  The character that represents a boolean value.
   */
  private boolean boolValue(char v) {
    return v == '1';
  }

  /**
   * Return the character that repressents the boolean value. 
   * @param v  the value to encode as a character value.
   */
  private char charValue(boolean v) {
    return v ? '1' : '0';
  }

  /**
   * Replace the cookie with a new one with the values of this context
   * object.
   */
  private javax.servlet.http.Cookie updateCookie() {
    // Exactly seven flags, one per INDEX_ constant; this size must match the padding length in
    // parseCookieValue.
    char c[] = new char[7];

    c[INDEX_BY_CONTENT]  = charValue(showByContent);
    c[INDEX_BY_DATE]  = charValue(showByDate);
    c[INDEX_BY_ATTACHMENTS]  = charValue(showByAttachments);
    c[INDEX_BY_LABELS]  = charValue(showByLabels);
    c[INDEX_BY_AUTHORS]  = charValue(showByAuthors);
    c[INDEX_BY_PROJECTS]  = charValue(showByProjects);
    c[INDEX_DISPLAY_OPTIONS]  = charValue(showDisplayOptions);
    String value = new String(c);

    value += "." + String.valueOf(chunkSize);
    // Encodes scope and selection in one number: projectAllSel plus 2 for page scope, the inverse
    // of the decoding in parseCookieValue.
    int scopeval = projectAllSel;
    if (searchScope == SCOPE_PAGE) {
      scopeval += SCOPE_PAGE;
    }
    value += "." + String.valueOf(scopeval);
    return new javax.servlet.http.Cookie(SEARCH_COOKIE, value);
  }

  /** 
   * Delimiter between the checkbox flags, the chunk size and the scope
   * value in the cookie value.
   */
  public static final char DELIM = '.';

  /** This member indicates whether the by content checkbox is checked */
  public boolean showByContent = true;
  /** This member indicates whether the by date checkbox is checked */
  public boolean showByDate;
  /** This member indicates whether the by attachments checkbox is checked */
  public boolean showByAttachments;
  /** This member indicates whether the by labels checkbox is checked */
  public boolean showByLabels;
  /** This member indicates whether the by authors checkbox is checked */
  public boolean showByAuthors;
  /** This member indicates whether the by projects checkbox is checked */
  public boolean showByProjects;
  /** This member indicates whether the show display options are checked */
  public boolean showDisplayOptions;

  /** used for parsing scope value. */
  public int searchScope = -1;

  /** used for preserving selection of all / selected projects. */
  public int projectAllSel = -1;

  /**
   * Parse the search scope of the rquest from the param form value.
   * @param parm  The search scope form value. 
   */
  public void parseSearchScope(String parm) {
    // A null value keeps any scope already set; an unrecognised value is ignored too.
    if (parm == null) {
      return;
    }
    // Page scope leaves projectAllSel unchanged, so the cookie may still supply it.
    if ("page".equals(parm)) {
      searchScope = SCOPE_PAGE;
    } else if ("section".equals(parm)) {
      searchScope = SCOPE_SECTION;
      projectAllSel = PROJECTS_SELECTED;
    } else if ("site".equals(parm)) {
      searchScope = SCOPE_SITE;
      projectAllSel = PROJECTS_ALL;
    }
    return;
  }

  /**
   * Parse either the 'all' or 'selected' value for currently selection
   * projects.
   * @param parm  the form value representing all or selected projects.
   */
  public void parseProjectAllSelected(String parm){
    // Any non-null value other than SEL_STR, including ALL_STR, means all projects.
    if (parm == null) {
      return;
    } else if (SEL_STR.equals(parm)) {
      projectAllSel = PROJECTS_SELECTED;
    } else {
      projectAllSel = PROJECTS_ALL;
    }
    return;
  }

  /** How to store the project selected/all values. */
  public static final String SEL_STR = "sel";
  /** How to store the project selected/all values. */
  public static final String ALL_STR = "all";

  /** Indicates that the form was from some other source */
  public static final int SOURCE_OTHER      = 0;

  /** Indicates that the form was from the search form */
  public static final int SOURCE_SEARCH_FORM      = 1;

  /** Indicates that the form was from the result header */
  public static final int SOURCE_RESULT_HEADER    = 2;

  /** Indicates that the form was from the modern header */
  public static final int SOURCE_MODERN_HEADER    = 3;

  /** Indicates that the form was from the news form */
  public static final int SOURCE_NEWS_HEADER      = 4;

  /**
   * The name of the cookie that stores the last search options
   * used.  The first part of the value holds one flag per checkbox of
   * the search form, followed by the chunk size and then a single
   * value that encodes the search scope and the all/selected projects
   * flag, each separated by {@link #DELIM}.
   */
  public static final String SEARCH_COOKIE = "TractionModernSearch";

  /** This name of the by content check box */
  public static final String SHOW_BY_CONTENT     = "chkCO";

  /** This name of the by date check box */
  public static final String SHOW_BY_DATE        = "chkDT";

  /** This name of the by attachments check box */
  public static final String SHOW_BY_ATTACHMENTS = "chkAT";

  /** This name of the by labels check box */
  public static final String SHOW_BY_LABELS      = "chkLA";

  /** This name of the by authors check box */
  public static final String SHOW_BY_AUTHORS     = "chkAU";

  /** This name of the by projects check box */
  public static final String SHOW_BY_PROJECTS    = "chkPR";

  /** This name of the display options check box */
  public static final String SHOW_DISPLAY_OPTIONS = "chkDO";

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_CONTENT     = 0;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_DATE        = 1;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_ATTACHMENTS = 2;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_LABELS      = 3;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_AUTHORS     = 4;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_BY_PROJECTS    = 5;

  /** How to store the search indexes of the search form. */
  public static final int INDEX_DISPLAY_OPTIONS = 6;

  /** Number of search indexes stored in the cookie. */
  /* Don't forget to update this if you add something */
  public static final int NUM_INDEXES          = 7;

}
