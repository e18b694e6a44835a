/*
 * Builds URL strings for the application's pages from one current URLspec. Each URLgen wraps that
 * spec plus a flag for encoding permalinks, and derives links by copying the spec or asking it for
 * view, handler or other URL builders, then printing query parameters. Mode setters (permalink,
 * encoding, skin, fully-qualify mode) return this generator when nothing changes, and otherwise a
 * generator over a changed copy. Static helpers validate cancel and return-to URLs, extract
 * rapid-selector expressions, convert GWT '#/' anchors and shift date or record slices.
 * Root-relative results such as permalinks pass through fqlink, which prefixes the URL root when
 * one is set.
 */
package tsi.view;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ContentRenderer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.FormParser;
import com.bralatix.sdk.IndexEntryType;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.PageName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UrlParam;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.search.SimpleSearchFilterSet;
import com.bralatix.sdk.skin.Skin;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.OnThisPageEntry;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.view.action.CollectAdd;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.atom.AbstractUniqueUserIdentifier;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;
import core.traction.sdk.UserContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.eval.EvaluatorBuilder;
import tsi.http.ClientSettings;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.module.two.RsHandler;
import tsi.rs.RsDateParser;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsSyntaxException;
import tsi.sdk.Context_;
import tsi.sdk.RequestedProjects;
import tsi.sdk.TractionUrl_;
import tsi.sdk.form.LoginFormParser;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.view.DigestUnsubscribe;
import tsi.ui.usersetup.UserSetup;
import tsi.util.ThreadLocalData_;

/**
 * A URL Generator; produces URL's for any page in the system.
 * This is generally used internally to the URLspec object.
 */
public class URLgen implements TractionUrlGenerator {

  /**
   * Root-relative path used by the profile methods whenever the user is null; it still goes
   * through fqlink, so it gains the URL root when one is configured.
   */
  private static final String PROFILE_NOT_FOUND = "/traction/profile/notfound";
  /**
   * Compared case-insensitively, so 'null', 'NULL' or 'Null' given as a URL or as a base is
   * rejected by the validators.
   */
  private static final String NULL_VALUE = "null";
  /**
   * Shared source of cacheid values for makeUrlUnique; values are random rather than sequential,
   * so two calls can in rare cases produce the same number.
   */
  private static final Random rand = new Random();

  /**
   * Path prefix placed after '#' in GWT page-name links, giving the form
   * /traction#/page/<project>/<name>.
   */
  private static final String GWT_ANCHOR_PATH_PAGE_PREFIX = "/page/";

  /**
   * Extra query parameter that digestSettings passes to userAdmin, so the subscriptions page opens
   * on the digest tab.
   */
  private static final Map<String, String> DIGEST_TABS =
      Collections.singletonMap("user_tab", "user_subscriptions_digest");

  /**
   * Extra query parameter that watchlistSettings passes to userAdmin, so the subscriptions page
   * opens on the watchlist tab.
   */
  private static final Map<String, String> WATCHLIST_TABS =
      Collections.singletonMap("user_tab", "user_subscriptions_watchlist");

  /**
   * Returns a URL-space file referring to the given file in local filesystem space.
   *
   * @param file         a file relative to the home directory or the working directory
   * @return the relative URL of the file, or null if no relative URL is available for the file
   */
  public static final String getLocalFileUrl(File file) {
    // The home-relative path is tried first, so a file that lies under both the home and the
    // working directory gets its home-relative URL.
    String homeRelative = Engine.config.getHomeRelativePath(file);
    if (homeRelative != null) {
      return '/' + JavaFileUtil.platformIndependentPath(homeRelative);
    }

    // relative to working-directory?
    File pwd = Engine.env.getWorkingDirectory();
    // Only reached when the file is not under the home directory; the working-directory path is
    // used as the URL path after a leading slash.
    if (JavaFileUtil.isOrIsDescendant(pwd, file)) {
      return '/' + JavaFileUtil.getRelativePath(pwd, file);
    }

    Debug.logWarning("No file URL for the file " + file + ": it appears to be outside the home and working directories.");

    // localFile passes this null on, so a file outside both roots never gets a link.
    return null;
  }

  /**
   * Joins the valid entry IDs with commas, writing the project name only when it changes.
   */
  public static final String cvtEntriesToUrlParam(Collection<? extends TractionId> ids) {
    // Null or empty input yields an empty string rather than null, so callers can print the result
    // directly as a parameter value.
    if (CollectionsUtil.isNullOrEmpty(ids)) {
      return "";
    }

    // The lambda yields a fresh lazy iterator each time it is iterated; null and invalid IDs are
    // dropped before the comma logic, so they never leave empty slots, and removeItem reduces each
    // ID to its entry.
    Iterable<? extends TractionId> entryIds = () ->
        ids.stream()
        .filter(Objects::nonNull)
        .filter(TractionId::isValid)
        .map(TractionId::removeItem)
        .iterator();

    StringBuilder ret = new StringBuilder();
    // Tracks the project of the last written ID and starts null, so the first ID always writes its
    // full name. Example: A and B in project P, then C in Q, give A's full name, B's bare entry
    // number, then C's full name, comma-joined; readers must carry the last named project forward.
    Project previousProject = null;
    for (TractionId id : entryIds) {
      if (!ret.isEmpty()) {
        ret.append(',');
      }

      Project project = id.getProject();
      if (project.equals(previousProject)) {
        ret.append(id.getEntry());
      } else {
        ret.append(id.getName());
      }
      previousProject = project;
    }
    return ret.toString();
  }

  /**
   * Changes the given URLspec in place, shifting it by amount slices: by record number when
   * shouldMoveSliceAsRec holds, otherwise by moving sdate by the size of the current edate slice.
   * The 'all' slice and unknown slice names leave the date alone.
   */
  public static final void moveSliceOnUrl(int amount, URLspec url) {

    // logic below is mostly copied from moveSlice()
    int calunit = 0;
    int calinc = 0;
    String edate = url.getEdate();
    boolean ignoreDateShift = false;
    // A missing edate falls back to the spec's default slice before the slice size is chosen.
    if (edate == null) {
      edate = url.getDefaultEdate();
    }
    // Matching ignores case; blank or 'day' is one calendar day per slice, 'week' seven days,
    // 'month' one month, 'quarter' three months and 'year' one year.
    if (StringUtils.isBlank(edate) || edate.equalsIgnoreCase("day")) {
      calunit = Calendar.DATE;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("week")) {
      calunit = Calendar.DATE;
      calinc = 7;
    } else if (edate.equalsIgnoreCase("month")) {
      calunit = Calendar.MONTH;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("quarter")) {
      calunit = Calendar.MONTH;
      calinc = 3;
    } else if (edate.equalsIgnoreCase("year")) {
      calunit = Calendar.YEAR;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("all")) {
      ignoreDateShift = true;
    } else {
      // shouldn't happen, but we should leave the date slice alone
      ignoreDateShift = true;
    }

    // Record movement takes priority over date movement, even for the 'all' slice. Example: rec
    // '41' with amount -1 becomes '40'. A non-numeric rec makes parseInt throw
    // NumberFormatException.
    if (shouldMoveSliceAsRec(url)) {
      int recid = Integer.parseInt(url.getRec());
      recid += amount;
      url.setRec(String.valueOf(recid));
    } else if (!ignoreDateShift) {
      Date curdate;
      // Without an sdate the shift starts from the current moment.
      if (url.getSdate() == null) {
        curdate = new Date();
      } else {
        // The parse uses a ParsePosition; a result of null is caught just below and reported as a
        // MessageException naming the bad sdate.
        curdate = RsDateParser.urlformat().parse(url.getSdate(), new ParsePosition(0));
      }

      if (curdate == null) {
        throw new MessageException("sdate=" + url.getSdate() + " is not a valid date format.");
      }

      // A fresh calendar per call, unlike the instance moveSlice, which reuses the generator's cal
      // field.
      Calendar cal = DateFormats.getGregorianCalendar();
      cal.setTime(curdate);

      // shift by the particular edate slice
      cal.add(calunit, calinc * (amount * (url.getForwardSlice() + url.getBackwardSlice() - 1)));

      // The step is calinc units times amount times (forward + backward - 1) slices. Example:
      // edate 'week', forward slice 2, backward slice 1 and amount -1 give 7 * (-1 * 2) = -14 days
      // before the date is formatted back into sdate.
      String sdate = RsDateParser.urlformat().format(cal.getTime());

      // return url with sdate modified
      url.setSdate(sdate);
    }
  }

  /**
   * Translates any GWT-style path-named anchor part of the given string, e.g., a URL or URL target, into a regular URL.
   * <p>
   * GWT places their path anchors in the form "#/...".  We convert those into "?type=...".
   *
   * @param url a URL or URL fragment
   * @return the given {@code url}, except that the GWT path-named anchor has been replaced with a the regular URL form;
   * or {@code null} if {@code url} is {@code null}
   */
  public static final String convertFromGwtUrl(String url) {
    // Null passes straight through, so callers can chain this on optional values.
    if (url == null) {
      return null;
    }

    // Only the first '#/' is converted. Example: '/traction#/single' becomes
    // '/traction?type=single'; text before the marker is kept and the two marker characters are
    // dropped.
    int poundSlash = url.indexOf("#/");
    if (poundSlash == -1) {
      return url;
    }

    return url.substring(0, poundSlash) + "?type=" + url.substring(poundSlash + 2);
  }

  // Look for a "<i>scheme</i><tt>://</tt>" and anything after.
  private static final Pattern PROTOCOL_START_PATTERN = Pattern.compile("^[A-Za-z]+://.*");

  /**
   * Checks a raw cancel-URL string: it must be non-blank, not 'null', at most 500 characters, and
   * either root-relative or an http(s) URL whose authority matches this server; the parsed URLspec
   * must then also pass the URLspec overload.
   */
  public static final boolean isValidCancelURL(Context_ ctx, String urlSpec) {
    // This is a trim() not a stripControlCharacters(), since any control character is bogus in a URL string
    urlSpec = StringUtils.trimToNull(urlSpec);
    if (urlSpec == null) {
      return false;
    }

    // Generally don't trust "null" as a URL
    if (NULL_VALUE.equalsIgnoreCase(urlSpec)) {
      return false;
    }

    // Hmm, "arbitrary" limit
    if (urlSpec.length() > 500) {
      return false;
    }

    // Scheme-relative?  Change it to a regular URL form for continued validation
    if (Strings.CI.startsWithAny(urlSpec, "://", "//")) {
      // A scheme-relative URL can only be completed from the current request; without a request on
      // this thread the URL is rejected.
      TsiServletRequest req = ThreadLocalData_.getRequest();
      if (req == null) {
        return false;
      }
      else {
        // The request port's security chooses the scheme name. Example: '//host/x' gains a ':' and
        // becomes '<scheme>://host/x', while '://host/x' only gains the scheme name in front.
        urlSpec = UrlUtil.getHttpSchemeName(req.getPort().isSecure()) + (urlSpec.startsWith("//") ? ":" : "") + urlSpec;
      }
    }

    // Does it start with a scheme?
    if (PROTOCOL_START_PATTERN.matcher(urlSpec).matches()) {
      // Only http URLs are allowed
      if (!Strings.CI.startsWithAny(urlSpec, "http://", "https://")) {
        return false;
      }

      // authority (host(:port))
      try {
        // URI.create throws IllegalArgumentException on malformed text, which the catch below
        // turns into false.
        URL url = URI.create(urlSpec).toURL();
        // The server authority includes a port only when the candidate URL names one, so both
        // sides are compared in the same form.
        String authority = ServerAdmin.getServerDataInterpreter().getAuthority(url.getPort() != -1);
        // When the authority differs, control falls through to the root-relative check, which
        // fails for any string starting with a scheme, so URLs for other hosts end up rejected.
        if (Objects.equals(authority, url.getAuthority())) {
          return isValidCancelURL(ctx, URLspec.createInstance(ctx, urlSpec));
        }
      } catch (IllegalArgumentException | MalformedURLException e) {
      	// Catch "illegal character in path/query/fragment" and other absolute URL parse failures
        return false;
      }
    }
      
    // Root-relative URL?
    if (!urlSpec.startsWith("/")) {
      return false;
    }

    try {
      // Root-relative strings are parsed against the context; a parse failure means the URL is
      // invalid.
      return isValidCancelURL(ctx, URLspec.createInstance(ctx, urlSpec));
    } catch (MalformedURLException e) {
      return false;
    }
  }

  /**
   * Checks an already parsed URL: /rs/ and /html/ bases and project directories are refused first,
   * then an RS expression that resolves to a single non-login page accepts the URL outright, and
   * otherwise only login and logout URLs are refused.
   */
  public static final boolean isValidCancelURL(Context_ ctx, URLspec url) {
    String base = url.getBase();

    // Generally don't trust "null" as a URL
    if (NULL_VALUE.equalsIgnoreCase(base)) {
      return false;
    }

    // Because /rs/ bases stop here, the RS acceptance further down only sees /traction/rs/ paths
    // or an rs query parameter.
    if (base.startsWith("/rs/")) {
      return false;
    }

    // /html/ URLs are not accepted
    if (base.startsWith("/html/")) {
      return false;
    }

    // We never accept a cancel URL of a project directory!
    if ("projdir".equals(url.getHandler())) {
      return false;
    }

    // Now look to see if the URL (including any embedded RS expression) leads to an internal site location
    // If so, we accept it; it's a pretty good indicator of a URL we still support
    String rsExpression = getRsExpression(url);
    // Even an accepted RS expression cannot lead to a login page, since
    // isSuitableLandingPageRsExpression rejects those results itself.
    if ((rsExpression != null) && isSuitableLandingPageRsExpression(rsExpression, ctx.getUserContext())) {
      return true;
    }

    // All known login or logout URLs are not acceptable; these are dynamic so we have to look generally
    if (isLoginOrLogoutUrl(url)) {
      return false;
    }

    return true;
  }

  /**
   * Stricter than isValidCancelURL: every absolute or scheme-relative URL is refused, so only
   * root-relative URLs pass, and the first checks are plain substring tests on the raw string
   * before any parsing.
   */
  public static final boolean isValidReturnToUrl(String urlSpec, UserContext userContext) {
    // This is a trim() not a stripControlCharacters(), since any control character is bogus in a URL string
    urlSpec = StringUtils.trimToNull(urlSpec);
    if (urlSpec == null) {
      return false;
    }

    // Generally don't trust "null" as a URL
    if (NULL_VALUE.equalsIgnoreCase(urlSpec)) {
      return false;
    }

    // /html/gwt/ URLs are not accepted
    if (urlSpec.contains("/html/gwt/")) {
      return false;
    }

    // We never accept a return-to URL of a project directory!
    if (urlSpec.contains("handler=projdir")) {
      return false;
    }

    // Hmm, "arbitrary" limit
    if (urlSpec.length() > 500) {
      return false;
    }

    // Scheme-relative? 
    if (Strings.CI.startsWithAny(urlSpec, "://", "//")) {
      return false;
    }

    // Other cross-server URL?
    if (PROTOCOL_START_PATTERN.matcher(urlSpec).matches()) {
      return false;
    }
      
    // Root-relative URL?
    if (!urlSpec.startsWith("/")) {
      return false;
    }

    // Now look to see if the URL (including any embedded RS expression) leads to an internal site location
    // If so, we accept it; it's a pretty good indicator of a URL we still support
    try {
      // Parsed without a context, unlike the cancel-URL check; a null userContext is later
      // replaced by the visitor's context for the RS lookup.
      URLspec url = new URLspec(urlSpec);

      String rsExpression = getRsExpression(url);
      if ((rsExpression != null) && isSuitableLandingPageRsExpression(rsExpression, userContext)) {
        return true;
      }

      // All known login or logout URLs are not acceptable; these are dynamic so we have to look generally
      if (isLoginOrLogoutUrl(url)) {
        return false;
      }

      // OK this is probably valid
      return true;
    } catch (MalformedURLException e) {
      return false;
    }
  }

  /**
   * Looks in three places in order: the path after /rs/, the path after /traction/rs/, then the rs
   * query parameter. Path forms are URL-decoded; every result is trimmed and blank becomes null.
   * Example: base '/rs/my%20page' yields 'my page'.
   */
  public static final String getRsExpression(URLspec url) {
    // RS expression in the /rs part of the URL
    String base = url.getBase();
    if (base.startsWith("/rs/")) {
      return StringUtils.trimToNull(UrlUtil.getUrlDecoded(url.getBase().substring("/rs/".length())));
    }

    // RS expression in the /traction/rs part of the URL
    if (base.startsWith("/traction/rs/")) {
      return StringUtils.trimToNull(UrlUtil.getUrlDecoded(url.getBase().substring("/traction/rs/".length())));
    }

    // RS expression in a query parameter
    return StringUtils.trimToNull(url.getRs());
  }

  /**
   * Takes the generic property view, so a URLspec or an RS lookup result can be tested the same
   * way; a null source counts as not a login URL.
   */
  public static final boolean isLoginOrLogoutUrl(GetProperty url) {
    if (url == null) {
      return false;
    }

    // Authentication handler URLs
    if ("auth".equals(url.getProperty("handler"))) {
      return true;
    }

    // loadString may give null, which the 'case null' arm maps to false instead of the switch
    // throwing.
    return switch (SimpleProperties.loadString(url, "type")) {
      case "login", "logout", "firstlogin" -> true;
      case null, default -> false;
    };
  }

  /**
   * Prefers an explicit h_referer parameter over the HTTP Referer header; a candidate that fails
   * isValidCancelURL, including a missing one, falls back to the user's start page.
   */
  private static final String getBaseCancelURL(Context_ ctx) {
    DataParser dp = ctx.req.getDataParser();
    String referer = dp.getValue("h_referer");
    if (referer == null) {
      referer = dp.getHeaderValue("Referer");
    }

    if (isValidCancelURL(ctx, referer)) {
      // GWT '#/' anchors are turned into the '?type=' form so the cancel link is a regular URL.
      return URLgen.convertFromGwtUrl(referer);
    }

    return ctx.getUrl().getUrlGenerator().startpage(ctx);
  }

  /**
   * Resolves the expression as the given user, or as a visitor when none is given, and accepts it
   * only when the lookup is unambiguous and its result is not a login or logout page.
   */
  private static final boolean isSuitableLandingPageRsExpression(String rs, UserContext userContext) {
    // Remove any leading slash
    rs = Strings.CS.removeStart(rs, "/");

    if (StringUtils.isBlank(rs)) {
      return false;
    }

    // The empty spec carries only the user context, so parameters of the current page cannot steer
    // the lookup.
    URLspec url = URLspec.createEmptyInstance(ensureUserContext(userContext));
    try {
      RsResponse res = RsProcessor.lookup(rs, url, 2);

      // Ambiguous is not unique
      if (res.isAmbiguous()) {
        return false;
      }

      // All known login or logout URLs are not acceptable; these are dynamic so we have to look generally
      if (isLoginOrLogoutUrl(res.getResult().urlspec)) {
        return false;
      }

      return true;

    } catch (RsSyntaxException e) {
      // Syntax errors are logged at info level and treated as unsuitable rather than propagated to
      // the caller.
      Debug.logInfo(Debug.http, e, "Bad RS expression for return-to URL '" + rs + "'");

      return false;
    }
  }

  private static final UserContext ensureUserContext(UserContext userContext) {
    if (userContext == null) {
      // Fall back to the visitor's context
      return OtherUserContext.forVisitor();

    } else {
      return userContext;
    }
  }

  /**
   * True only when a rec is present and the view is either 'xrefs' or a plain 'single' view; a
   * single view with form target sections or a section parameter moves by date instead.
   */
  private static final boolean shouldMoveSliceAsRec(URLspec url) {
    if (url.getRec() == null) {
       return false;
    }

    String type = url.getType();
    if ("single".equals(type)) {
      // A form with target sections, or a section view, doesn't move by record
      FormParser fm = url.fm;
      if ((fm != null) &&
          !CollectionsUtil.isNullOrEmpty(fm.getTargetSections())) {
        return false;
      }

      if (StringUtils.isNotBlank(url.getProperty("section"))) {
        return false;
      }

      return true;
    }

    if ("xrefs".equals(type)) {
      return true;
    }

    return false;
  }

  /**
   * Plain generator with permalink encoding off; the spec is wrapped directly, not copied.
   */
  protected static final URLgen forUrlSpec(URLspec url) {
    return new URLgen(url, false);
  }

  /**
   * Wraps the spec itself when its permalink mode already matches; otherwise a copy gets the
   * requested mode, so the caller's spec keeps its own mode.
   */
  protected static final URLgen forUrlSpec(URLspec url, boolean makePermalinks, boolean encodePermalinks) {
    if (makePermalinks == url.getPermalinkMode()) {
      return new URLgen(url, encodePermalinks);
    } else {
      URLspec copy = url.copy();
      copy.setPermalinkMode(makePermalinks);
      return new URLgen(copy, encodePermalinks);
    }
  }

  /**
   * Page names without a project use '*' as the proj parameter value.
   */
  private static final String getPageNameProjectParameterValue(PageName name) {
    Project project = name.getProject();
    if (project == null) {
      return "*";
    } else {
      return project.getName();
    }
  }
  
  /**
   * The spec every link is derived from; methods that set parameters work on a copy, so generating
   * links leaves this spec as it was.
   */
  private final URLspec url;
  /**
   * When true, project names in permalinks are URL-encoded and IDs are printed with
   * toString(true).
   */
  private final boolean encodePermalinks;
  /**
   * Per-generator calendar used only by moveSlice; its time is reset from the current sdate on
   * each call before the shift.
   */
  private final Calendar cal = DateFormats.getGregorianCalendar();

  private URLgen(URLspec url, boolean encodePermalinks) {
    this.encodePermalinks = encodePermalinks;
    this.url = url;
  }

  @Override
  public final TractionUrlGenerator setPermalinkMode(boolean makePermalinks) {
    // Returns this when the mode already matches; otherwise the spec supplies a generator in the
    // requested mode, keeping the current encoding flag.
    if (makePermalinks == url.getPermalinkMode()) {
      return this;
    } else {
      return url.getUrlgen(makePermalinks, encodePermalinks);
    }
  }

  @Override
  public final TractionUrlGenerator setEncodePermalinksMode(boolean mode) {
    // Returns this when the flag already matches; otherwise the spec supplies a generator with the
    // new flag and the current permalink mode.
    if (encodePermalinks == mode) {
      return this;
    } else {
      return url.getUrlgen(url.getPermalinkMode(), mode);
    }
  }

  /**
   * Compares the given skin name with the name of the current URL's skin; either may be null.
   * null == null, null != [any non-null name], [same non-null name] == [same non-null name]
   * Names are case-sensitive.
   */
  private final boolean sameSkin(String skinName) {
    if (skinName == null) {
      if (url.skin == null) {
        return true;
      } else {
        return false;
      }
    }

    if (url.skin == null) {
      return false;
    }

    String curSkName = url.skin.getName();
    return skinName.equals(curSkName);
  }

  @Override
  public final TractionUrlGenerator setSkin(Context context, String skinName) {
    // A different skin yields a generator over a copy whose skin is the one the normal skin
    // factory resolves for the name through getSkinOrDefault.
    if (sameSkin(skinName)) {
      return this;
    }

    Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(context, skinName);
    URLspec copy = url.copy();
    copy.setSkin(skin);
    return copy.getUrlgen();
  }

  @Override
  public final int getFullyQualifyMode() {
    return url.getFullyQualifyMode();
  }

  @Override
  public final TractionUrlGenerator setFullyQualifyMode(int mode) {
    // Unchanged modes return this; any other mode yields a generator over a copy, so this
    // generator's links keep their qualification.
    if (mode == url.getFullyQualifyMode()) {
      return this;
    }
    URLspec copy = url.copy();
    copy.setFullyQualifyMode(mode);
    return copy.getUrlgen();
  }

  @Override
  public final String here() {
    return url.toString();
  }

  @Override
  public final String today() {
    // today and centerOnDate both delegate to recenter, which puts the date into sdate on the
    // current view.
    return recenter(new Date());
  }

  @Override
  public final String centerOnDate(Date d) {
    return recenter(d);
  }

  @Override
  public final String singleEntry(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();

    // Goes through the private overload, which yields a permalink when the spec is in permalink
    // mode and a single-entry view link otherwise.
    String ret = singleEntry(id.getProject().getName(), id.getEntry());
    return ret;
  }

  @Override
  public final String singleItem(TractionId id) {
    String ret = singleEntry(id);
    
    // data object
    if (id.getType() == 3) {
      // Data objects get the full ID as an anchor parameter in GWT skins and as a URL-encoded
      // fragment elsewhere.
      if (url.isGwtSkin()) {
        ret += "&anchor=" + id;
      } else {
        ret += "#" + UrlUtil.getUrlEncoding(id.toString());
      }
    }
    return ret;
  }

  @Override
  public final String attachment(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();

    // attachment
    if (id.getType() == 2) {
      // Attachments resolve through a '/link <id>' rapid-selector expression; every other ID type
      // falls back to its entry.
      return rapidSelector("/link " + id);
    } else {
      return singleEntry(id);
    }
  }

  @Override
  public final String section(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();

    // section
    if (id.getType() == 4) {
      // The section ID is set on a copy, so the current spec's section parameter is left
      // untouched.
      URLspec copy = url.copy();
      copy.setParam("section", id.toString());
      UrlBuilder ret = copy.getGwtViewUrl(2, "section", id.getProject().getName(), -6308017);
      return ret.toString();
    }

    return singleEntry(id);
  }

  @Override
  public final String singleEntryRelated(TractionId owningEntryId, String relatedType) {
    Objects.requireNonNull(owningEntryId, "owning ID");
    owningEntryId.checkValidX();

    Objects.requireNonNull(relatedType, "related type");

    String ret = singleEntry(owningEntryId);

    if (url.isGwtSkin()) {
      ret += "&anchor=rel-" + relatedType;
    } else {
      // Example: related type 'Tasks' gives the fragment '#rel-tasks' after encoding and
      // lowercasing; GWT skins keep the case as given in the anchor parameter.
      ret += "#" + UrlUtil.getUrlEncoding("rel-" + relatedType).toLowerCase();
    }
    return ret;
  }

  @Override
  public final String target(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();

    switch (id.getType()) {
      case 2: // attachment
        return attachment(id);

      case 3: // data object
        return singleItem(id);

      default:
        return singleEntry(id);
    }
  }

  @Override
  public final String permalink(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();
    // Permalinks for IDs, projects and trackbacks always pass through fqlink, whatever the
    // permalink mode, so they carry the URL root when one is set.
    return fqlink("/traction/permalink/" + id.toString(encodePermalinks));
  }

  @Override
  public final String permalink(Project project) {
    Objects.requireNonNull(project, "Project");
    project.checkValidX();
    return fqlink("/traction/space/" + (encodePermalinks
                                        ? UrlUtil.getUrlEncoding(project.getName())
                                        : project.getName()));
  }

  @Override
  public final String trackback(TractionId id) {
    Objects.requireNonNull(id, "ID");
    id.checkValidX();
    return fqlink("/traction/trackback/" + id.toString(encodePermalinks));
  }

  @Override
  public final String multipleEntries(Collection<? extends TractionId> entries) {
    // All entry IDs go into a single rec parameter in the compact form built by
    // cvtEntriesToUrlParam.
    UrlBuilder ret = url.getGwtViewUrl(2, "multi", null, -32849);
    URLspec.printParam(ret, "rec", cvtEntriesToUrlParam(entries));
    return ret.toString();
  }

  @Override
  public final String onThisPage(OnThisPageEntry otpEntry) {
    Objects.requireNonNull(otpEntry, "on-this-page entry");
    // Starts from the multi-entry URL for the on-this-page entries and adds the on-this-page ID.
    UrlBuilder ret = new UrlBuilder(multipleEntries(otpEntry.getEntries()));
    URLspec.printParam(ret, "onthispage", otpEntry.getId());
    return ret.toString();
  }

  @Override
  public final String ellipsis(TractionId skipped) {
    Objects.requireNonNull(skipped, "skipped ID");
    skipped.checkValidX();
    return ellipsis(skipped.getProject().getName(), skipped.getEntry(), skipped.getId());
  }

  @Override
  public final String comment(TractionId commentTargetId) {
    Objects.requireNonNull(commentTargetId, "comment target ID");
    commentTargetId.checkValidX();

    // The view type depends on the entry's class and the current skin; see
    // getExpandedCommentsViewType.
    UrlBuilder ret = url.getGwtViewUrl(2,
        getExpandedCommentsViewType(commentTargetId),
        commentTargetId.getProject().getKey(),
        -69825);

    int entryNumber = commentTargetId.getEntry();
    URLspec.printParam(ret, "rec", String.valueOf(entryNumber));
    URLspec.printParam(ret, "brief", String.valueOf('c'));

    int itemId = commentTargetId.getId();
    // Only data-object items with a non-negative item ID append a locator. Example: project key
    // 'P', entry 5 and item 3 append 'P5.03'.
    if (itemId >= 0 && commentTargetId.getType() == 3) {
      URLspec.appendToURL(ret, commentTargetId.getProject().getKey() + entryNumber + ".0" + itemId);
    }

    return ret.toString();
  }

  @Override
  public final String rapidSelector(String rsexpr) {
    return rsNavigate(rsexpr);
  }

  @Override
  public final String rapidSelectorEmbedded(String rsexpr) {
    return rsEmbed(rsexpr);
  }

  @Override
  public String filter(String filter) {
    // Replaces only the filter part of the current find expression; the rest of that expression is
    // kept when it can be parsed and rebuilt.
    String findExpr = url.getFind();

    if (findExpr != null) {
      try {
        findExpr = EvaluatorBuilder.createInstanceFromPrefixExpression(findExpr, url)
          .build()
          .createCopyWithUpdatedFilter(filter)
          .printPreorder();

      } catch (RuntimeException e) {
        Debug.logWarning(Debug.eval, e, "Unable to modify URL filter ");
        // A find expression that cannot be rebuilt is dropped, and the URL is then rebuilt from
        // the filter alone.
        findExpr = null;
      }
    }

    if (findExpr == null) {
      if (StringUtils.isEmpty(filter)) {
        // An empty filter with no usable find expression yields an empty find, which find() turns
        // into null.
        findExpr = "";

      } else {
        try {
          findExpr = EvaluatorBuilder.createInstanceWithFilter(filter, url)
            .build()
            .printPreorder();

        } catch (RuntimeException e) {
          Debug.logWarning(Debug.eval, e, "Unable to process the filter '" + filter + "'");
          findExpr = "";
        }
      }
    }

    return find(findExpr);
  }

  @Override
  public String addFilter(String filter) {
    return modifyFilter(new FilterModification(FilterModification.Type.ADD, filter));
  }

  @Override
  public String removeFilter(String filter) {
    return modifyFilter(new FilterModification(FilterModification.Type.REMOVE, filter));
  }

  private String modifyFilter(FilterModification mod) {
    return modifyFilter(Collections.singletonList(mod));
  }

  /**
   * Reads the filter out of the current find parameter, applies each modification in order, then
   * rebuilds the URL through filter(). Example: filter 'a b' with REMOVE 'a' then ADD 'c' gives 'b
   * c'.
   */
  @Override
  public String modifyFilter(Iterable<FilterModification> mods) {
    String find = url.getFind();

    String filter;

    if (find != null) {
      try {
        filter = EvaluatorBuilder.createInstanceFromPrefixExpression(find, url)
          .build()
          .getFilter();
      } catch (RuntimeException e) {
        Debug.logWarning(Debug.eval, e, "Unable to parse the find parameter in the existing URL to produce a modified filter");
        // An unparsable find parameter is treated as having no filter, so the modifications start
        // from an empty string.
        filter = "";
      }
    } else {
      filter = "";
    }

    for (FilterModification mod : mods) {
      String value = mod.getFilter();
      switch (mod.getType()) {
        case SET:
          filter = value;
          break;

        case ADD: {
          // ADD appends with a single space only when the exact value is absent, so the same
          // filter is never added twice.
          Collection<String> filters = SimpleSearchFilterSet.parseFilters(filter);
          // NB: we don't match on the lowercase version because of ID and other case-sensitive fields
          if (!filters.contains(value)) {
            if (!filter.isEmpty()) {
              filter = filter + " " + value;
            } else {
              filter = value;
            }
          }
          break;
        }
        case REMOVE: {
          Collection<String> filters = SimpleSearchFilterSet.parseFilters(filter);
          // NB: we don't match on the lowercase version because of ID and other case-sensitive fields
          if (filters.remove(value)) {
            // REMOVE rejoins the remaining parsed filters with single spaces; when the value was
            // absent the filter string is left exactly as it was.
            filter = String.join(" ", filters);
          }
          break;
        }
      }
    }
    return filter(filter);
  }

  public String find(String find) {
    // Blank find expressions become null before printing.
    if (StringUtils.isBlank(find)) {
      find = null;
    }

    UrlBuilder ret = url.getOtherUrl(0, -131073, 2, true);
    URLspec.printParam(ret, "find", find);

    return ret.toString();
  }

  @Override
  public final String label(Label label) {
    // The label's status and a date taken from its entry, or no date when the slice is 'all',
    // shape the link.
    return label(label.getLabelName(), label.getStatus(), getUrlDateFromLabelEntry(label));
  }

  @Override
  public String label(LabelName l) {
    return label(l, (Date)null);
  }

  @Override
  public final String label(LabelName l, Date sdate) {
    // System labels link to their own entry instead of a label view.
    if (l.isSystem()) {
      return singleEntry(l.getTractionId());
    }

    return label(l, Label.Status.CURRENT, sdate);
  }

  @Override
  public final String labelChanged(LabelName l, Label.Status status) {
    // Only the CURRENT status sends system labels to their entry; other statuses still use the
    // label view.
    if ((status == Label.Status.CURRENT) && (l.isSystem())) {
      return singleEntry(l.getTractionId());
    }

    return label(l, status, null);
  }

  @Override
  public final String labelAdded(LabelName l) {
    return label(l, Label.Status.ADDED_PRESENT, null);
  }

  @Override
  public final String labelRemoved(LabelName l) {
    return label(l, Label.Status.REMOVED_GONE, null);
  }

  @Override
  public final String labels(Project current, Collection<? extends LabelName> labelNames) {
    return labels(labelNames, Label.Status.CURRENT, null, current);
  }

  @Override
  public final String labelsChanged(Project current, Collection<? extends LabelName> labelNames, Label.Status status) {
    return labels(labelNames, status, null, current);
  }

  @Override
  public final String labelsChanged(Project current, String labels, Label.Status status) {
    Objects.requireNonNull(labels, "labels");
    Objects.requireNonNull(status, "status");

    String urlProjKey;
    // A null project leaves the proj key null here, whereas labels() uses '*' in that case.
    if (current == null) {
      urlProjKey = null;
    } else {
      urlProjKey = current.getKey();
    }

    return labelShared(labels, urlProjKey, status, null);
  }

  @Override
  public final String labelsAdded(Project current, Collection<? extends LabelName> labelNames) {
    return labelsChanged(current, labelNames, Label.Status.ADDED);
  }

  @Override
  public final String labelsRemoved(Project current, Collection<? extends LabelName> labelNames) {
    return labelsChanged(current, labelNames, Label.Status.REMOVED);
  }

  @Override
  public final String file(com.bralatix.sdk.File file) {
    // GWT skins use the documents views; other skins pass a null file type to getFileUrl, which
    // then returns the direct URL for files and directories alike.
    if (url.isGwtSkin()) {
      return getGwtFileUrl(file, "documents", null);
    }

    return getFileUrl(file, "cfi", null);
  }

  @Override
  public final String fileDetails(com.bralatix.sdk.File file) {
    if (url.isGwtSkin()) {
      // In GWT skins directories open the documents view and files the single-document view.
      return getGwtFileUrl(file, "documents", "single");

    }

    return getFileUrl(file, "filedetails", "filedetails");
  }

  @Override
  public final String fileHistory(com.bralatix.sdk.File file) {
    // Directories have no history view and get the same link as file().
    if (file.isDirectory()) {
      return file(file);
    }

    if (url.isGwtSkin()) {
      return getGwtFileUrl(file, null, "history");
    }
    return getFileUrl(file, "filedetails", "filedetails");
  }

  private final String getGwtFileUrl(com.bralatix.sdk.File file, String dirSubType, String fileSubType) {
    boolean isDirectory = file.isDirectory();
    // A file with no view sub-type is linked directly; directories always get a view, even when
    // dirSubType is null.
    if (!isDirectory && fileSubType == null) {
      // a file with no view sub-type; just return the direct-link URL
      return file.getDirectURL(this);
    }

    return getGwtFileUrl(file, dirSubType, fileSubType, isDirectory);
  }

  private final String getGwtFileUrl(com.bralatix.sdk.File file, String dirSubType, String fileSubType, boolean isDirectory) {
    String type;
    if (isDirectory) {
      // Directories are namespaced under 'docs' and files under 'doc', joined to the sub-type with
      // '/'.
      type = SimplePropertyNameMapper.ns("docs", dirSubType, '/');
    } else {
      type = SimplePropertyNameMapper.ns("doc", fileSubType, '/');
    }
    UrlBuilder ret = url.getGwtViewUrl(2, type, null, -32769);
    URLspec.printParam(ret, "path", file.getPath(), false); // NB: not encoded
    return ret.toString();
  }

  private final String getFileUrl(com.bralatix.sdk.File file, String dirType, String fileType) {
    boolean isDirectory = file.isDirectory();
    // A null fileType sends every file and directory to its direct URL; a null dirType does so
    // only for directories.
    if ((isDirectory && (dirType == null)) || (fileType == null)) {
      // no view type applies; just return the direct-link URL
      return file.getDirectURL(this);
    }

    return getFileUrl(file, dirType, fileType, isDirectory);
  }

  private final String getFileUrl(com.bralatix.sdk.File file, String dirType, String fileType, boolean isDirectory) {
    UrlBuilder ret = url.getViewUrl(1, isDirectory ? dirType : fileType, null, -102401);
    // The path parameter holds the file's direct URL, printed without encoding.
    URLspec.printParam(ret, "path", file.getDirectURL(this), false); // NB: not encoded
    return ret.toString();
  }

  @Override
  public final String authoredBy(User author) {
    // Null or invalid authors produce an author view with no rec parameter.
    if ((author != null) && author.isValid()) {
      return authoredBy(ImmutableSet.of(author));

    } else {
      return authoredBy(ImmutableSet.of());
    }
  }

  @Override
  public final String authoredBy(Collection<? extends User> authors) {
    UrlBuilder ret = url.getGwtViewUrl(2, "authoredby", -32833);
    // Zero authors leave rec out; one author writes its ID; several are joined with commas, e.g.
    // IDs 4 and 9 give '4,9'.
    switch (CollectionsUtil.size(authors)) {
      case 0:
        // nothing
        break;
      case 1:
        URLspec.printParam(ret, "rec", String.valueOf(authors.iterator().next().getId()));
        break;
      default:
        URLspec.printParam(ret, "rec", StringUtil.join(authors.stream()
                                                              .mapToInt(User::getId)
                                                              .boxed(),
                                                       ','));
        break;
    }
    return ret.toString();
  }

  @Override
  public final String slice(int slicesize) {
    // Slice codes 11 to 15 map to week, month, quarter, year and all; every other value, including
    // unknown ones, gives day.
    switch (slicesize) {
      case 11:
        return slice("week");

      case 12:
        return slice("month");

      case 13:
        return slice("quarter");

      case 14:
        return slice("year");

      case 15:
        return slice("all");

      default:
        return slice("day");
    }
  }

  @Override
  public final String backSlice() {
    return moveSlice(-1);
  }

  @Override
  public final String forwardSlice() {
    return moveSlice(1);
  }

  @Override
  public final String volume(char vol) {
    // Keeps the current view type and only sets the brief parameter to the given character.
    UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), -69761);

    URLspec.printParam(ret, "brief", String.valueOf(vol));
    return ret.toString();
  }

  @Override
  public final String view(String name) {
    UrlBuilder ret = url.getGwtViewUrl(2, name, -102401);

    return ret.toString();
  }

  @Override
  public final String view(String name, Project project) {
    // A null project falls back to the project-less view.
    if (project != null)
      return view_with_proj(name, project.getName());
    else
      return view(name);
  }

  @Override
  public String view(String name, String edate) {
    UrlBuilder ret = url.getGwtViewUrl(2, name, -102405);

    URLspec.printParam(ret, "edate", edate);

    return ret.toString();
  }

  @Override
  public String view(String name, Project project, String edate) {
    // Unlike view(name, project), this overload needs a non-null project, since its name is read
    // directly.
    UrlBuilder ret = url.getGwtViewUrl(2, name, project.getName(), -102421);

    URLspec.printParam(ret, "edate", edate);

    return ret.toString();

  }

  @Override
  public final String newentry() {
    return newentry(null, null);
  }

  public final String newentry(String title, String content) {
    ClientSettings cs = ClientSettings.getCurrent();
    // A client with a protocol builds its own new-entry URL; otherwise the newentry view is used,
    // and the title and content parameters are added only when at least one of them is given.
    if (cs.getProtocol() != null)
      return cs.getNewEntryUrl(url, title, content);
    else {
      String ret = view("newentry");
      if (title != null || content != null) {
        UrlBuilder sb = new UrlBuilder(ret);
        URLspec.printParam(sb, "edit_title", title);
        URLspec.printParam(sb, "edit_content", content);
        ret = sb.toString();
      }
      return ret;
    }
  }

  @Override
  public final String newentry(ContentRenderer rend) {
    ClientSettings cs = ClientSettings.getCurrent();
    // Clients with a protocol get content prepared for the instant publisher, or an empty string
    // without a renderer; browsers get content prepared for the browser.
    if (cs.getProtocol() != null)
      return cs.getNewEntryUrl(url, null, rend == null ? "" : rend.getContentForInstantPublisher());
    else {
      String ret = view("newentry");
      if (rend != null) {
        UrlBuilder sb = new UrlBuilder(ret);
        URLspec.printParam(sb, "edit_content", rend.getContentForBrowser());
        ret = sb.toString();
      }
      return ret;
    }
  }

  @Override
  public String update(TractionId entry) {

    ClientSettings cs = ClientSettings.getCurrent();
    if (cs.getProtocol() != null)
      return cs.getEditEntryUrl(entry);
    else {

      // Editing reuses the newentry type on the editentry view, with the target project and entry
      // number.
      UrlBuilder ret = url.getViewUrl(1, "editentry", null, -102401);
      URLspec.printParam(ret, "type", "newentry");
      URLspec.printParam(ret, "edit_project", entry.getProject().getName());
      URLspec.printParam(ret, "rec", String.valueOf(entry.getEntry()));
      return ret.toString();
    }
  }

  @Override
  public final String collector(Context context) {
    UserAgent ua = context.getUserAgent();
    // The result is a javascript: link that opens the collector in a named window with features
    // chosen for the user agent, not a page URL.
    UrlBuilder sb = new UrlBuilder("javascript:void(window.open('");
    sb.append(CollectAdd.COLLECTOR_URL);
    sb.append("', '");
    sb.append("CollectorWindow");
    sb.append("', '");
    sb.append(ViewActionDisplay.findWindowFeatures(ua,
            "modern_collector_window_features",
            "modern_collector_window_width",
            "modern_collector_window_height"));
    sb.append("'));");
    return sb.toString();
  }

  @Override
  public final String history(TractionId currentEntry, TractionId updatedEntry) {
    // With no current entry, no qualified name is appended to the history link.
    return correction(updatedEntry.getProject().getName(), updatedEntry.getEntry(), (currentEntry != null) ? currentEntry.getName() : null);
  }

  @Override
  public final String exactEntry(TractionId id) {
    UrlBuilder ret = url.getGwtViewUrl(2, "exactentry", id.getProject().getName(), -6308065);

    URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));

    return ret.toString();
  }

  @Override
  public final String diff(TractionId A, TractionId B) {
    // Diff links keep every current parameter and add the two IDs as A and B.
    URLspec u = url.copy();
    u.setType("diff");
    u.setParam("A", A.toString());
    u.setParam("B", B.toString());
    return u.toString();
  }

  @Override
  public final String search() {
    return view("search");
  }

  @Override
  public final String home() {
    // Home is always built with '*' as the project.
    return view_with_proj("home", "*");
  }

  @Override
  public final String login(String returnToUrl) {
    return login(returnToUrl, null);
  }

  @Override
  public final String login(String returnToUrl, FormattedMessage message) {
    return login(returnToUrl, message, null);
  }

  @Override
  public final String login(String returnToUrl, FormattedMessage message, String userName) {
    // An auth handler URL for the login page, carrying over the current skin parameter.
    UrlBuilder ret = url.getHandlerUrl(0, "auth", -114689);
    URLspec.printParam(ret, "page", "login");
    URLspec.printParam(ret, "skin", url.getParam("skin"));

    // drop return-to URLs that aren't safe to go back to
    if (!isValidReturnToUrl(returnToUrl, url.getUserContext())) {
      // Return-to URLs that fail isValidReturnToUrl are dropped without error; the login link is
      // still produced.
      returnToUrl = null;
    }

    if (returnToUrl != null) {
      // Return-to URLs with a query but no h_referer get 'h_referer=null'; when that page later
      // builds a cancel link, getBaseCancelURL reads 'null', isValidCancelURL rejects it, and the
      // start page is used instead of the Referer header.
      if (returnToUrl.contains("?") && !returnToUrl.contains("&h_referer=")) {
        URLspec.printParam(ret, "returnto", returnToUrl + "&h_referer=null");
      } else {
        URLspec.printParam(ret, "returnto", returnToUrl);
      }
    }

    if (message == null) {
      // A missing message defaults to the welcome message, so the login form always has one to
      // show.
      message = SecurityViolationType.Welcome.getMessage();
    }

    PutProperty urlProps = ret.asPutProperty(false);
    // Save properties to a temporary location first, to prevent burying error-message properties in with all the real URL properties
    Map<String, String> params = new HashMap<>();
    GetPutProperty props = SimpleProperties.asGetPutProperty(params);

    message.saveInstance(LoginFormParser.getReadWriteLoginErrorProperties(props));

    urlProps.putAllProperties(props);

    if (userName != null) {
      URLspec.printParam(ret, "username", userName);
    }

    return ret.toString();
  }

  @Override
  public final String logout() {
    UrlBuilder ret = url.getHandlerUrl(0, "auth", -98305);
    URLspec.printParam(ret, "page", "logout");
    // The logout marker is appended as raw text after the builder's output.
    return ret + "&logout.=1";
  }

  @Override
  public final String quitSearch() {
    return rsNavigate("()");
  }

  @Override
  public final String email(TractionId entryId) {
    // Null or invalid IDs give an email link with an empty entryid list.
    if ((entryId != null) && entryId.isValid()) {
      return email(ImmutableSet.of(entryId));

    } else {
      return email(ImmutableSet.of());
    }
  }

  @Override
  public final String email(Collection<? extends TractionId> entryIds) {
    UrlBuilder ret = url.getViewUrl(1, "emailarticles", null, -102401);
    URLspec.printParam(ret, "entryid", cvtEntriesToUrlParam(entryIds));
    // A non-blank h_referer on the current URL is carried over so the email page can lead back to
    // the same place.
    String referer = url.getParam("h_referer");
    if (StringUtils.isNotBlank(referer)) {
      URLspec.printParam(ret, "h_referer", referer);
    }
    return ret.toString();
  }

  @Override
  public final String showReferences(TractionId id) {
    return showReferences_(id, "");
  }

  @Override
  public final String showReferences(TractionId id, ReferenceType type) {
    if (type == null) {
      return showReferences(id);
    } else {
      // Custom reference types use their unique ID; the int overload writes standard types
      // negated, e.g. 3 becomes '-3', and the no-type overload writes an empty xtype.
      return showReferences_(id, String.valueOf(type.getUniqueId()));
    }
  }

  @Override
  public final String showReferences(TractionId id, int standardType) {
    return showReferences_(id, String.valueOf(-standardType));
  }

  @Override
  public final String startpage(Context context) {
    // Needs a Context_; the cast throws ClassCastException for any other Context implementation.
    Context_ ctx = (Context_) context;

    // Try the user-specific information
    String startPageRsExpr = ctx.user().getUserDataInterpreter().getStartPage();

    if (StringUtils.isBlank(startPageRsExpr)) {
      // If no user-specific start page, use the front page
      startPageRsExpr = "frontpage";
    }

    // The lookup runs against a fresh spec with only the user context and current skin, so
    // parameters of the current page do not affect the start page.
    URLspec emptyUrl = new URLspec();
    emptyUrl.setUserContextFromContext(ctx);
    emptyUrl.setSkin(ctx.urlspec.getSkin());

    // Now, let's generate either the redirection URL or the home-page URL
    RsResponse response = RsHandler.lookup(ctx, emptyUrl, startPageRsExpr);
    // An ambiguous start-page expression falls back to home; a unique result becomes a redirection
    // URL passed through fqlink.
    if (response.areAmbiguities()) {
      // Fall back to the home page
      return home();

    } else {
      // Take the unique result
      return fqlink(RsHandler.getRedirection(ctx, startPageRsExpr, response, emptyUrl, true));
    }
  }

  @Override
  public final String entriesWithLabelSearch(Collection<? extends TractionId> entries, LabelName label) {
    UrlBuilder ret = url.getGwtViewUrl(2, "multi", -6455377);
    URLspec.printParam(ret, "rec", cvtEntriesToUrlParam(entries));
    // The label is wrapped in parentheses to form the rs expression.
    URLspec.printParam(ret, "rs", "(" + label.getRapidSelectorFormat() + ')');
    return ret.toString();
  }

  @Override
  public final String feedback() {
    UrlBuilder ret = url.getHandlerUrl(0, "feedback", -65537);
    return ret.toString();
  }

  @Override
  public final String page(Context context, String page) {
    // cancel(context) is computed first and passed in as the h_referer value used when the current
    // URL has none.
    return page(page, cancel(context));
  }

  @Override
  public final String handlerAdminObject(Context context, String key, String handlerName, String page, String containerAlias, String adminObjectName) {
    // Container alias and object name are required; a single object is addressed by the 'setting'
    // parameter, while the collection variant uses the container's namespaced tab key.
    if ((containerAlias == null) || (adminObjectName == null)) {
      throw new NullPointerException();
    }
    String objectKey = "setting";
    String objectValue = SimplePropertyNameMapper.ns(containerAlias, adminObjectName);

    return handlerAdminObjectCommon(context, key, handlerName, page, objectKey, objectValue);
  }

  @Override
  public final String handlerAdminObjectCollection(Context context, String key, String handlerName, String page, String containerAlias, String collectionName) {
    if ((containerAlias == null) || (collectionName == null)) {
      throw new NullPointerException();
    }
    String objectKey = SimplePropertyNameMapper.ns(containerAlias, "tab");
    String objectValue = SimplePropertyNameMapper.ns(containerAlias, collectionName);

    return handlerAdminObjectCommon(context, key, handlerName, page, objectKey, objectValue);
  }

  private final String handlerAdminObjectCommon(Context context, String key, String handlerName, String page, String objectParamName, String objectParamValue) {
    if ((handlerName == null) || (page == null)) {
      throw new NullPointerException();
    }
    final String proj;
    final String rec;
    // The key means different things per handler: a project for admin, a user ID for
    // personalsetup, and nothing for other handlers, which get '*' as project.
    if ("admin".equals(handlerName)) {
      proj = key;
      rec = null;
    } else if ("personalsetup".equals(handlerName)) {
      proj = "*";
      rec = key;
    } else {
      proj = "*";
      rec = null;
    }
    UrlBuilder ret = url.getHandlerUrl(1, handlerName, proj, -98311);
    if (rec != null) {
      URLspec.printParam(ret, "userid", rec);
    }
    URLspec.printParam(ret, "page", page);
    URLspec.printParam(ret, objectParamName, objectParamValue);

    // A cancel target is computed and added only when the current URL has no h_referer.
    if (url.getParam("h_referer") == null) {
      URLspec.printParam(ret, "h_referer", cancel(context));
    }

    return ret.toString();
  }

  @Override
  public final String viewAdminObject(Context context, String keyParamName, String keyParamValue, String viewType, String containerAlias, String adminObjectName) {
    if ((containerAlias == null) || (adminObjectName == null)) {
      throw new NullPointerException();
    }
    String objectKey = "setting";
    String objectValue = SimplePropertyNameMapper.ns(containerAlias, adminObjectName);

    return viewAdminObjectCommon(context, keyParamName, keyParamValue, viewType, objectKey, objectValue);
  }

  @Override
  public final String viewAdminObjectCollection(Context context, String keyParamName, String keyParamValue, String viewType, String containerAlias, String collectionName) {
    if ((containerAlias == null) || (collectionName == null)) {
      throw new NullPointerException();
    }
    String objectKey = SimplePropertyNameMapper.ns(containerAlias, "tab");
    String objectValue = SimplePropertyNameMapper.ns(containerAlias, collectionName);

    return viewAdminObjectCommon(context, keyParamName, keyParamValue, viewType, objectKey, objectValue);
  }

  @Override
  public final String viewAdmin(Context context, String keyParamName, String keyParamValue, String viewType) {
    return viewAdminObjectCommon(context, keyParamName, keyParamValue, viewType, null, null);
  }

  private final String viewAdminObjectCommon(Context context, String keyParamName, String keyParamValue, String viewType, String objectParamName, String objectParamValue) {
    if (viewType == null) {
      throw new NullPointerException();
    }
    final String proj;
    // Only a 'proj' key sets the project; other keys keep the current project and are printed as
    // their own parameter.
    if ("proj".equals(keyParamName)) {
      proj = keyParamValue;
    } else {
      proj = url.getProj();
    }
    UrlBuilder ret = url.getViewUrl(1, viewType, proj, -98321);
    if ((keyParamName != null) && (keyParamValue != null)) {
      URLspec.printParam(ret, keyParamName, keyParamValue);
    }
    // viewAdmin passes null for this name and value.
    URLspec.printParam(ret, objectParamName, objectParamValue);

    if (url.getParam("h_referer") == null) {
      URLspec.printParam(ret, "h_referer", cancel(context));
    }

    return ret.toString();
  }

  @Override
  public final String serverSetup() {
    return serverAdmin();
  }

  @Override
  public final String serverSetup(String page) {
    return serverAdmin(page);
  }

  @Override
  public final String projectSetup() {
    // With several projects selected, project setup opens on '*' instead of a single project.
    if (url.hasMultipleProjs()) {
      return projectAdmin("*");
    } else {
      return projectAdmin(url.getProj(false));
    }
  }

  @Override
  public final String projectSetup(Project project) {
    return projectAdmin(project.getName());
  }

  @Override
  public final String projectSetup(Project project, String page) {
    return projectAdmin(project.getName(), page);
  }

  @Override
  public final String projectSetup(String page) {
    if (url.hasMultipleProjs()) {
      return projectAdmin("*", page);
    } else {
      return projectAdmin(url.getProj(false), page);
    }
  }

  @Override
  public final String userSettings(User user) {
    return userAdmin(user.getId());
  }

  @Override
  public final String userSettings(User user, String page) {
    return userAdmin(user.getId(), page);
  }

  @Override
  public final String projectPermissions(Project project) {
    return projectAdmin(project.getName(), "permissions");
  }

  @Override
  public final String userPreferences(User user) {
    return userAdmin(user.getId(), UserSetup.PREFS_PAGE);
  }

  @Override
  public final String digestSettings(User user) {
    return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, DIGEST_TABS, null);
  }

  @Override
  public final String digestUnsubscribe(User user) {
    UrlBuilder ret = url.getGwtViewUrl(2, "unsubscribe", -102405);
    // The z parameter carries the value DigestUnsubscribe produces for this user.
    URLspec.printParam(ret, "z", DigestUnsubscribe.getUserParameterValue(user));
    return ret.toString();
  }

  @Override
  public final String subscriptionSettings(User user) {
    return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, Collections.emptyMap(), null);
  }

  @Override
  public final String watchlistSettings(User user) {
    return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, WATCHLIST_TABS, null);
  }

  @Override
  public final String personalInfoSettings(User user) {
    return userAdmin(user.getId(), UserSetup.INFO_PAGE, Collections.emptyMap(), null);
  }

  @Override
  public final String permissionsSettings(User user) {
    return userAdmin(user.getId(), UserSetup.PERMISSIONS_PAGE, Collections.emptyMap(), null);
  }

  @Override
  public final String createOrEditUserProfile(User user) {
    // Null users get the not-found profile; GWT skins open the profile settings view with the user
    // ID in rec; other skins use the profile edit path. Each result passes through fqlink.
    if (user == null) {
      return fqlink(PROFILE_NOT_FOUND);

    } else if (url.isGwtSkin()) {
      UrlBuilder ret = url.getGwtViewUrl(2, "userprofile/settings/profile", null, -32833);
      URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
      return fqlink(ret.toString());

    } else {
      return fqlink("/traction/profile/edit/" + user.getId());
    }
  }

  @Override
  public final String userDetails(User user) {
    if (user == null) {
      return fqlink(PROFILE_NOT_FOUND);

    } else if (url.isGwtSkin()) {
      UrlBuilder ret = url.getGwtViewUrl(2, "userprofile", null, -32833);
      URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
      return fqlink(ret.toString());

    } else {
      return fqlink("/traction/profile/" + user.getId());
    }
  }

  @Override
  public final String userPermalink(User user) {
    if (user == null) {
      return fqlink(PROFILE_NOT_FOUND);

    } else {
      // Always the path form, regardless of skin.
      return fqlink("/traction/profile/" + user.getId());
    }
  }

  @Override
  public final String singleUser(User user, String type) {
    if (user == null) {
      return fqlink(PROFILE_NOT_FOUND);

    } else {
      UrlBuilder ret;
      // Non-GWT skins use the regular view URL with the same rec parameter.
      if (url.isGwtSkin()) {
        ret = url.getGwtViewUrl(2, type, null, -32833);

      } else {
        ret = url.getViewUrl(2, type, null, -32833);
      }

      URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
      return fqlink(ret.toString());
    }
  }

  @Override
  public final String action(String action) {
    // An existing action parameter is replaced on a copy of the full spec; otherwise the parameter
    // is appended to the current URL builder.
    if (url.getParam("action") != null) {
      URLspec u = url.copy();
      u.setParam("action", action);
      return u.toString();
    } else {
      UrlBuilder ret = url.getCurrentUrl(2, -1);
      URLspec.printParam(ret, "action", action);
      return ret.toString();
    }
  }

  @Override
  public final String makeUrlUnique(String url) {
    // Replaces the value after '&cacheid=' (9 characters) or appends a new pair at the end.
    // Example: 'x?a=1&cacheid=42&b=2' keeps '&b=2' and swaps 42 for a random int.
    int i = url.indexOf("&cacheid=");
    if (i == -1) {
      return url + "&cacheid=" + rand.nextInt();
    } else {
      // The old value runs to the next '&' or to the end of the string.
      int amp = url.indexOf('&', i + 9);
      if (amp == -1) {
        return url.substring(0, i + 9) + rand.nextInt();
      } else {
        return url.substring(0, i + 9) + rand.nextInt() + url.substring(amp);
      }
    }
  }

  @Override
  public final String skin(String skin) {
    // Same pattern as action(): replace an existing skin parameter on a copy, or append one to the
    // current URL.
    if (url.getParam("skin") != null) {
      URLspec u = url.copy();
      u.setParam("skin", skin);
      return u.toString();
    } else {
      UrlBuilder ret = url.getCurrentUrl(2, -1);
      URLspec.printParam(ret, "skin", skin);
      return ret.toString();
    }
  }

  @Override
  public final String cancel(Context context) {
    // Conversion is applied to the start-page fallback as well, so every cancel link comes out in
    // regular '?type=' form.
    return convertFromGwtUrl(getBaseCancelURL((Context_) context));
  }

  @Override
  public final String help(Context context) {
    return fqlink(context.getTractionView().getHelpLinkUrl());
  }

  @Override
  public final String print(Context context) {
    URLspec u = url.copy();
    // The compiled skin is cleared so the 'print' skin parameter takes effect.
    u.setSkin(null);
    u.setParam("skin", "print");
    // drop these options
    u.setParam("client", null);
    u.setParam("lang", null);
    u.setParam("style", null);
    u.setParam("theme", null);
    // Defaults, view parameters and universal parameters are layered onto the new URL in that
    // order.
    TractionUrl_ ret = new TractionUrl_((Context_) context, u);
    // copy in defaults, same type if possible
    UrlParam.setTypeForNormalUrl(ret, context);
    // keep the current view parameters
    UrlParam.stickForView(context, ret);
    // Add any universal parameters
    UrlParam.keepUniversalParameters(ret);
    return ret.toString();
  }

  @Override
  public final String rss(Context context, String skin) {
    URLspec u = url.copy();
    // Feeds set fully-qualify mode 2, drop sdate, use the 'all' slice and a type chosen by
    // getTypeForRssUrl.
    u.setFullyQualifyMode(2);
    u.setParam("skin", skin != null ? skin : "rss");
    u.removeSdate(true); // no sliding windows on the rss feed
    u.setEdate("all"); // all entries
    u.setSkin(null); // leverage leftover parameter, rather than compile time skin
    u.setType(getTypeForRssUrl());
    TractionUrl_ ret = new TractionUrl_((Context_) context, u);
    // keep the current view parameters
    UrlParam.keepForView(context, ret);
    // Non-visitors get authenticate=true on the feed URL.
    if (!context.getUser().isVisitor()) {
      ret.setParameter("authenticate", "true");
    }
    return ret.toString();
  }

  private final String getTypeForRssUrl() {
    // A missing type defaults to 'rchron', and GWT-RPC types are mapped back to normal types
    // before the checks below.
    String type = ViewType.gwtrpcTypeToNormalType(ObjectUtils.getIfNull(url.getType(), "rchron"));

    if (SimplePropertyNameMapper.ns("userprofile", "dashboard").equals(type)) {
      type = "userprofile";
    }

    // Entry, home and np views without a section become 'rchron'; user profiles without a section
    // become 'authoredby'; multi views always become 'rchron'. Example: 'single' with no section
    // gives 'rchron', and with a section stays 'single'.
    switch (type) {
      case "np":
      case "home":
      case "single":
        if (StringUtils.isBlank(url.getParam("section"))) {
          type = "rchron";
        }
        break;

      case "userprofile":
        if (StringUtils.isBlank(url.getParam("section"))) {
          type = "authoredby";
        }
        break;

      case "multi":
        type = "rchron";
        break;
    }

    return type;
  }

  @Override
  public final CTractionUrl getUrl(Context context) {
    // File-oriented views get the main file's path added when it is missing, on a copy.
    URLspec finalUrl = addImplicitFilePathIfNeeded(context, url);
    return new TractionUrl_((Context_) context, finalUrl);
  }

  private URLspec addImplicitFilePathIfNeeded(Context context, URLspec spec) {
    // The spec is returned unchanged without a context, for non-file view types, when a path is
    // already set, or when the view has no main file or its display URL is blank.
    if (context == null || !isFileViewType(spec.getType())
        || spec.getParam("path") != null) {
      return spec;
    }
    TractionView view = context.getTractionView();
    if (view == null || !view.hasMainFile()) {
      return spec;
    }
    com.bralatix.sdk.File mainFile = view.getMainFile();
    if (mainFile == null) {
      return spec;
    }
    String path = mainFile.getDisplayURL(null);
    if (StringUtils.isBlank(path)) {
      return spec;
    }

    URLspec copy = spec.copy();
    copy.setParam("path", path);
    return copy;
  }

  private static boolean isFileViewType(String type) {
    return "cfi".equals(type) || 
      "filedetails".equals(type) || 
      "file".equals(type);
  }

  @Override
  public final String fullyQualify(String link) {
    return fqlink(link);
  }

  @Override
  public final String toString() {
    return url.toString();
  }

  public final boolean getEncodePermalinksMode() {
    return encodePermalinks;
  }

  /**
   * Returns a URL like the current one, except recentered on {@code date}.
   */
  public final String recenter(Date date) {
    String d = null;

    // Format the date up to 5 times, logging any unexpectedly long result
    for (int i = 0; i < 5; i++) {
      // Stops at the first result of eight characters or fewer; longer results are printed to the
      // error stream, and after five tries the last result is used even if still long.
      d = RsDateParser.urlformat().format(date);
      if (d.length() <= 8) {
        break;
      }

      Debug.err.println(i + "A: strange recenterDate: " + d + " date.toString(): " + date.toString() + " date: " + date);
    }

    return recenter(d);
  }

  public final String recenter(String date) {
    // An overlong date is only reported, then used as given.
    if (date.length() > 8) {
      Debug.err.println("B: strange recenterDate: " + date);
    }

    UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), null, -69635);

    URLspec.printParam(ret, "sdate", date);
    return ret.toString();
  }

  @Override
  public final String draft(TractionId id) {
    // A null ID gives '#'.
    if (id == null) {
      return "#";
    }

    // Turn into the referenced original entry if appropriate
    id = id.getOriginal();

    // Drafts link to the entry returned by getOriginal with drafts=t, published links with
    // drafts=f; neither is ever a permalink.
    UrlBuilder ret = singleEntryNotPermalink(id.getProject().getName(), id.getEntry());
    URLspec.printParam(ret, "drafts", "t");
    return ret.toString();
  }

  @Override
  public final String published(TractionId id) {
    if (id == null) {
      return "#";
    }

    // Turn into the referenced original entry if appropriate
    id = id.getOriginal();

    UrlBuilder ret = singleEntryNotPermalink(id.getProject().getName(), id.getEntry());
    URLspec.printParam(ret, "drafts", "f");
    return ret.toString();
  }

  /**
   * Returns a URL to the entry, which may or may not be a permalink, depending on the state of "this".
   */
  private final String singleEntry(String project, int entry) {
    // The spec's permalink mode, not a URL parameter, chooses between the two forms.
    if (url.getPermalinkMode()) {
      return permalink(project, entry);
    } else {
      return singleEntryNotPermalink(project, entry).toString();
    }
  }

  /**
   * Returns a URL to the entry.
   * The URL will not be a permalink.
   */
  public final UrlBuilder singleEntryNotPermalink(String project, int entry) {
    UrlBuilder ret = url.getGwtViewUrl(2, "single", project, -6308065);
    URLspec.printParam(ret, "rec", String.valueOf(entry));
    return ret;
  }

  /**
   * Returns a plain single-entry URL for the entry.
   */
  public final String singleEntryPlain(String project, int entry) {
    // The project string may be an ID or a name.
    return singleEntryPlain(Engine.atoms.getProjectFromIdOrName(project).getEntryId(entry));
  }

  /**
   * Returns a plain single-entry URL for the entry.
   */
  public final String singleEntryPlain(TractionId id) {
    UrlBuilder ret = url.getGwtViewUrl(2, "single", id.getProject().getName(), 0);
    URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));
    return ret.toString();
  }

  /**
   * Project and entry number are concatenated with no separator, e.g. 'Docs' and 12 give
   * '/traction/permalink/Docs12', with the project encoded when encodePermalinks is set.
   */
  public final String permalink(String project, int entry) {
    return fqlink("/traction/permalink/" + (encodePermalinks
					      ? UrlUtil.getUrlEncoding(project)
					      : project)
		   + entry);
  }

  private final String ellipsis(String pj, int entry, int item) {
    String type = url.getType();
    // Views with no type, or np and home views, send the reader to the entry; other views keep
    // their type, set brief to 'n' and append the item locator, e.g. 'P' + 7 + '.0' + 2 gives
    // 'P7.02'.
    if ((type == null) || type.equals("np") || type.equals("home")) {
      // Our safest guess is to send them to the entry
      return singleEntry((pj != null) ? pj : url.getProj(), entry);
    }

    // Change just the content type of the current URL
    UrlBuilder ret = url.getGwtViewUrl(2, null, -69761);
    URLspec.printParam(ret, "brief", String.valueOf('n'));
    URLspec.appendToURL(ret, ((pj != null) ? pj : url.getProj()) + entry + ".0" + item);
    return ret.toString();
  }

  public final String rsNavigate(String rsExpr) {
    StringUtil.checkNotBlankX(rsExpr, "RS expression");
    // rsNavigate builds on the GWT view URL and rsEmbed on the regular view URL; both require a
    // non-blank expression and add the default visible project when the spec has none.
    UrlBuilder ret = url.getGwtViewUrl(0, null, null, -16385);

    URLspec.printParam(ret, "rs", rsExpr);

    // If the URL has no project, use the default one
    if (url.getProj() == null) {
      URLspec.printParam(ret, "proj", RequestedProjects.getDefaultActiveVisibleProjectKey(url.getUserContext()));
    }

    return ret.toString();
  }

  public final String rsEmbed(String rsExpr) {
    StringUtil.checkNotBlankX(rsExpr, "RS expression");
    UrlBuilder ret = url.getViewUrl(0, null, null, -16385);

    URLspec.printParam(ret, "rs", rsExpr);

    // If the URL has no project, use the default one
    if (url.getProj() == null) {
      URLspec.printParam(ret, "proj", RequestedProjects.getDefaultActiveVisibleProjectKey(url.getUserContext()));
    }

    return ret.toString();
  }

  private final String label(LabelName ln, Label.Status status, Date sdate) {
    Objects.requireNonNull(ln, "label name");
    Objects.requireNonNull(status, "status");

    Project proj = ln.getProject();
    String urlProjKey;
    String urlLnKey;
    if (proj == null) {
      urlProjKey = "*";
      urlLnKey = "::*:" + ln.getLocalName();
    } else {
      urlProjKey = proj.getKey();
      urlLnKey = ln.getLocalName();
    }

    return labelShared(urlLnKey, urlProjKey, status, sdate);
  }

  private final String labels(Collection<? extends LabelName> labelNames,
                              Label.Status status,
                              Date sdate,
                              Project current) {
    Objects.requireNonNull(labelNames, "label names");
    Objects.requireNonNull(status, "status");

    String urlProjKey;
    if (current == null) {
      urlProjKey = "*";
    } else {
      urlProjKey = current.getKey();
    }

    // Each name is written relative to the current project, and all are joined with commas into
    // the cat value.
    return labelShared(
        StringUtil.join(labelNames.stream().map(ln -> ln.getName(current)),
            ','),
        urlProjKey,
        status,
        sdate);
  }

  private final String labelShared(String urlReadyLabelNamesStr, String urlProjKey, Label.Status status, Date sdate) {
    // NB: the status is not stored in a URL ... but in the view type

    int flags = -6361137;
    // A date changes the flags passed to the builder and adds sdate in URL date format.
    if (sdate != null) {
      flags |= 0xfffffffd;
    }

    // The status chooses the view type; the cat parameter carries the label names.
    UrlBuilder ret = url.getGwtViewUrl(2, status.getViewType(), urlProjKey, flags);

    URLspec.printParam(ret, "cat", urlReadyLabelNamesStr);

    if (sdate != null)
      URLspec.printParam(ret, "sdate", DateFormats.getUrlDateFormat().format(sdate));

    return ret.toString();
  }

  public final String userAdmin(String username) {
    // Username overloads resolve to the numeric user ID first, then share the ID path.
    return userAdmin(Engine.atoms.getUser(username).getId());
  }

  public final String userAdmin(int userid) {
    return userAdmin(userid, (String) null);
  }

  public final String userAdmin(String username, String page) {
    return userAdmin(username, page, (String) null);
  }

  public final String userAdmin(String username, String page, String anchor) {
    return userAdmin(Engine.atoms.getUser(username).getId(), page, anchor);
  }

  public final String userAdmin(int userid, String page) {
    return userAdmin(userid, page, (String) null);
  }

  public final String userAdmin(int userid, String page, String anchor) {
    return userAdmin(userid, page, Collections.emptyMap(), anchor);
  }

  public final String userAdmin(int userId, String page, Map<String, String> tabs, String anchor) {
    // Built-in accounts get '#' instead of a settings page.
    if (AbstractUniqueUserIdentifier.isBuiltInUserAccountId(userId)) {
      return "#";
    }
    URLspec modurl = url.copy();
    // userid is cleared on a copy before the handler URL is built, then the target ID is printed.
    modurl.setParam("userid", null);
    UrlBuilder ret = modurl.getHandlerUrl(1, "personalsetup", -98311);
    URLspec.printParam(ret, "userid", String.valueOf(userId));
    if (page != null) {
      URLspec.printParam(ret, "page", page);
    }
    // Each tab entry becomes one query parameter, e.g. DIGEST_TABS adds user_tab.
    for (Map.Entry<String, String> t : tabs.entrySet()) {
      URLspec.printParam(ret, t.getKey(), t.getValue());
    }
    if (anchor != null) {
      ret.addFragment(anchor);
    }
    return ret.toString();
  }

  private final String slice(String slicename) {
    UrlBuilder ret = url.getGwtViewUrl(2, null, -69637);

    URLspec.printParam(ret, "edate", slicename);
    return ret.toString();
  }

  /**
   * Instance counterpart of moveSliceOnUrl that returns a new URL string instead of changing the
   * spec.
   */
  private final String moveSlice(int amount) {
    UrlBuilder ret = null;

    int calunit = 0;
    int calinc = 0;
    String edate = url.getEdate();
    if (edate == null) {
      edate = url.getDefaultEdate();
    }
    if (StringUtils.isEmpty(edate) || edate.equalsIgnoreCase("day")) {
      calunit = Calendar.DATE;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("week")) {
      calunit = Calendar.DATE;
      calinc = 7;
    } else if (edate.equalsIgnoreCase("month")) {
      calunit = Calendar.MONTH;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("quarter")) {
      calunit = Calendar.MONTH;
      calinc = 3;
    } else if (edate.equalsIgnoreCase("year")) {
      calunit = Calendar.YEAR;
      calinc = 1;
    } else if (edate.equalsIgnoreCase("all")) {
      // world's simplest slide
      ret = url.getGwtViewUrl(2, null, -1);
    } else {
      // hmm, shouldn't happen, but we should leave the date slice alone
      ret = url.getGwtViewUrl(2, null, -1);
      // Unknown slice names return the current view at once, while 'all' continues so a rec can
      // still be moved.
      return ret.toString();
    }

    // Record movement wins over any date shift. Example: rec '10' with amount 1 gives rec=11.
    if (shouldMoveSliceAsRec()) {
      int recid = Integer.parseInt(url.getRec());
      recid += amount;
      ret = url.getGwtViewUrl(2, null, -65);
      URLspec.printParam(ret, "rec", String.valueOf(recid));

    } else if (ret == null) {
      // Reached only for the day to year slices, since 'all' has already set ret.
      Date curdate;
      if (url.getSdate() == null) {
        curdate = new Date();
      } else {
        curdate = RsDateParser.urlformat().parse(url.getSdate(), new ParsePosition(0));
      }

      if (curdate == null) {
        throw new MessageException("sdate=" + url.getSdate() + " is not a valid date format.");
      }
      cal.setTime(curdate);

      // shift by the particular edate slice
      cal.add(calunit, calinc * (amount * (url.getForwardSlice() + url.getBackwardSlice() - 1)));

      //return url with sdate modified
      ret = url.getGwtViewUrl(2, null, -3);
      // Same step size as moveSliceOnUrl: calinc times amount times (forward + backward - 1)
      // slices.
      URLspec.printParam(ret, "sdate", RsDateParser.urlformat().format(cal.getTime()));
    }

    return ret.toString();
  }

  private final boolean shouldMoveSliceAsRec() {
    return shouldMoveSliceAsRec(url);
  }

  private final String view_with_proj(String type, String proj) {
    UrlBuilder ret = url.getGwtViewUrl(2, type, proj, -102401);
    return ret.toString();
  }

  public final String correction(String project, int ref, String fqname) {
    // History view for the entry; the current entry's qualified name is appended when one is
    // given.
    UrlBuilder ret = url.getGwtViewUrl(1, "history", project, -6361185);
    URLspec.printParam(ret, "rec", String.valueOf(ref));
    URLspec.appendToURL(ret, fqname);
    return ret.toString();
  }

  private final String showReferences_(TractionId id, String xreftype) {
    // Reference view for the entry, with xtype selecting the reference kind or left empty for all.
    UrlBuilder ret = url.getGwtViewUrl(2, "xrefs", id.getProject().getName(), -6361329);
    URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));
    URLspec.printParam(ret, "xtype", xreftype);
    return ret.toString();
  }

  public final String serverAdmin() {
    return serverAdmin(null);
  }

  public final String serverAdmin(String page) {
    UrlBuilder ret = url.getHandlerUrl(1, "serversetup", -98311);

    if (page != null) {
      URLspec.printParam(ret, "page", page);
    }

    return ret.toString();
  }

  public final String projectAdmin(String project) {
    // Admin handler URL for the project, or '*' when projectSetup sees several projects.
    UrlBuilder ret = url.getHandlerUrl(1, "admin", project, -98311);
    return ret.toString();
  }

  public final String projectAdmin(String project, String page) {
    UrlBuilder ret = url.getHandlerUrl(1, "admin", project, -98311);
    URLspec.printParam(ret, "page", page);
    return ret.toString();
  }

  public final String fqlink(String urlStr) {
    if (urlStr == null) {
      return null;
    }

    // Not a root-relative URL; we just won't do anything to it
    if (!urlStr.isEmpty() && !urlStr.startsWith("/")) {
      return urlStr;
    }

    String root = url.getRoot();
    if (StringUtils.isBlank(root)) {
      // No URL root; return as-is
      return urlStr;
    }

    return root + urlStr;
  }

	public final URLspec getUrlspec() {
		return url; 
	}

    private final String page(String pg, String cancelURL) {
        // The h_referer is added only when the current URL lacks one, so an existing cancel target
        // is kept.
        UrlBuilder ret = url.getOtherUrl(0, -98305, 0, true);
        if (url.getParam("h_referer") == null) {
          URLspec.printParam(ret, "h_referer", cancelURL);
        }
        URLspec.printParam(ret, "page", pg);
        return ret.toString();
    }

  public final String localFile(File file) {
    // Read permission is checked only when the spec has a user context; without one the URL is
    // returned unchecked, and a failed check gives null.
    String fileUrl = getLocalFileUrl(file);
    if (fileUrl == null) {
      return null;
    }

    UserContext userContext = url.getUserContext();
    if (userContext == null) {
      return fileUrl;

    } else {
      if (userContext.getSecurityManager().checkFileQ(fileUrl, Permission.READ)) {
        return fileUrl;

      } else {
        return null;
      }
    }
  }

  @Override
  public final String pageName(PageName name) {
    if (name == null) {
      return null;
    }

    // GWT skins get the anchor form, other skins the path form.
    if (url.isGwtSkin()) {
      return pageNameGwt(name);

    } else {
      return pageNameNormal(name);
    }
  }

  private final String pageNameGwt(PageName name) {
    StringBuilder ret = new StringBuilder("/traction");

    ret.append("#").append(GWT_ANCHOR_PATH_PAGE_PREFIX);

    Project proj = name.getProject();
    if (proj != null) {
      UrlUtil.printUrlEncoding(ret, proj.getName());
      ret.append('/');
    }
    // Example: project 'Docs' and name 'Intro' give '/traction#/page/Docs/Intro', each part
    // URL-encoded; assigned names use their current name.
    UrlUtil.printUrlEncoding(ret, name.isAssigned() ? name.getCurrentName() : name.getName());
    return ret.toString();
  }

  private final String pageNameNormal(PageName name) {
    StringBuilder ret = new StringBuilder("/traction/page/");
    Project proj = name.getProject();
    if (proj != null) {
      UrlUtil.printUrlEncoding(ret, proj.getName());
      ret.append('/');
    }
    // Same layout as the GWT form, but as a real path: '/traction/page/Docs/Intro'.
    UrlUtil.printUrlEncoding(ret, name.isAssigned() ? name.getCurrentName() : name.getName());
    return ret.toString();
  }

  @Override
  public final String pageNameHistory(PageName name) {
    if (name == null) {
      return null;
    }

    // The proj parameter is '*' for page names without a project.
    UrlBuilder ret = url.getGwtViewUrl(2, "pagenamehistory", getPageNameProjectParameterValue(name), 0);
    URLspec.printParam(ret, "name", name.getName());
    return ret.toString();
  }

  @Override
  public final String pageNameIdHistory(PageName name) {
    if (name == null) {
      return null;
    }

    UrlBuilder ret = url.getGwtViewUrl(2, "pagenameidhistory", getPageNameProjectParameterValue(name), 0);
    URLspec.printParam(ret, "nameid", String.valueOf(name.getId()));
    return ret.toString();
  }

  @Override
  public final String project(Project project) {
    if (project != null) {
      return fqlink("/traction/space/" + URLspec.encodeProject(project.getName(), 0, true));

    } else {
      return null;
    }
  }

  @Override
  public final String section(TractionId containingEntry, Section section) {
    if (section == null) {
      return null;
    }

    String viewType = getSectionViewType(section);
    if (viewType == null) {
      return null;
    }

    URLspec copy = url.copy();
    Project project;
    if (containingEntry == null) {
      project = null;
    } else {
      project = containingEntry.getProject();
      // The containing entry's number goes into rec on the copy; without an entry, project and rec
      // stay unset.
      copy.setRec(String.valueOf(containingEntry.getEntry()));
    }

    copy.setParam("section", section.getTitle());

    int removeMask = -32785;
    if (section.hasFocusRange()) {
      removeMask &= ~6;
    }

    UrlBuilder ret = copy.getGwtViewUrl(2, viewType, project != null ? project.getName() : null, removeMask);
    return ret.toString();
  }

  @Override
  public final String indexType(IndexEntryType type) {
    return indexTypes(ImmutableSet.of(type));
  }

  @Override
  public final String indexTypes(Set<IndexEntryType> types) {
    // Keeps the current view type and writes the types' short query names joined with commas.
    UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), null, -2166785);

    URLspec.printParam(ret, "tf", StringUtil.join(types.stream()
                                                       .map(IndexEntryType::getShortQueryTypeName)
                                                       .iterator(),
                                                  ','));

    return ret.toString();
  }

  public final String getBaseChildURL(com.bralatix.sdk.File directory) {
    if (url.isGwtSkin()) {
      // GWT skins link the directory through the single-document view, passing it as a file; other
      // skins use its direct URL.
      return  getGwtFileUrl(directory, null, "single", false);
    }

    return directory.getDirectURL(this);
  }

  private final String getExpandedCommentsViewType(TractionId id) {
    // Figure out the view type for the comments view type
    try {
      // Falls back to 'single' when the class has no comment-thread type, the skin is missing or
      // does not define it, or the entry is out of range; GWT-RPC skins get the type in its
      // GWT-RPC form.
      EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(id.getFqid(), true);
      EntryClass entryClass = entryInfo.getEntryClass();
      String commentThreadViewType = entryClass.getCommentThreadViewType();
      if (commentThreadViewType == null) {
        return "single";
      }

      Skin skin = url.getSkin();
      if ((skin == null) || !skin.isDefinedBySkin(commentThreadViewType)) {
        // no skin, or the skin lacks this view type
        return "single";
      }

      if (!skin.isGwtRpcSkin()) {
        return commentThreadViewType;
      }

      return ViewType.normalTypeToGwtrpcType(commentThreadViewType);

    } catch (EntryOutOfRangeException e) {
      Debug.logWarning(Debug.sdk, e, "Unable to get expanded comments view type for " + id);
    }
    return "single";
  }

  private final String getSectionViewType(Section section) {
    Section.PropertyType propType = section.getPropertyType();

    // GWT skins use dashboard names for news pages and user profiles, other skins np and
    // userprofile; any kind not listed gets 'section'.
    switch (propType) {
      case NEWSPAGE:
        return url.isGwtSkin() ? "dashboard" : "np";

      case FRONTPAGE:
        return "home";

      case USER_PROFILE:
        return url.isGwtSkin() ? SimplePropertyNameMapper.ns("userprofile", "dashboard", '/') : "userprofile";

      case ENTRY:
        return "single";

      default:
        return "section";
    }
  }

  private final Date getUrlDateFromLabelEntry(Label label) {
    String edate = url.getEdate();
    // No date when the slice is 'all', set on the URL or as the default with no edate; otherwise
    // current labels use the entry date and other statuses the sort date.
    if ("all".equalsIgnoreCase(edate)) {
      return null;
    }

    if ((edate == null) && "all".equalsIgnoreCase(getDefaultTimeSlice())) {
      return null;
    }

    if (label.getStatus() == Label.Status.CURRENT) {
      return label.getItem().getEntry().getDate();
    }

    return label.getItem().getEntry().getSortDate();
  }

  private final String getDefaultTimeSlice() {
    // Without a user, fall back to the default user settings
    User_ user = url.getUser();
    if (user == null) {
      return MasterPropStore.getDefaultUserDataInterpreter().getDefaultSlice();
    }

    return user.getUserDataInterpreter().getDefaultSlice();
	}

}
