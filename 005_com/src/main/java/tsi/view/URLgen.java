/*
 * Builds the string URLs that the web views link to, each derived from the URLspec that describes
 * the current request. Most methods ask that spec for a view, handler or current-page builder
 * together with a parameter mask, print their own query parameters onto it and return its text.
 * The mode setters for permalinks, encoded permalinks, skin and fully-qualify mode leave the
 * shared spec alone: each returns this generator when nothing changes, or one built over a copy.
 * Static helpers check cancel and return-to URLs for length, protocol, authority and login/logout
 * loops, and move a spec by a date or record slice. Label, file, user-admin and filter URLs each
 * pass through one private builder (labelShared, getFileUrl or getGwtFileUrl, userAdmin, filter),
 * and fqlink puts the spec's root in front of rooted paths.
 */
package tsi.view;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.ContentRenderer;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.EntryOutOfRangeException;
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
import com.bralatix.sdk.view.UrlBuilder;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewType;
import com.bralatix.view.action.CollectAdd;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.eval.EvaluatorBuilder;
import tsi.http.ClientSettings;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.rs.RsDateParser;
import tsi.rs.RsProcessor;
import tsi.rs.RsResponse;
import tsi.rs.RsSyntaxException;
import tsi.sdk.Context_;
import tsi.sdk.TractionUrl_;
import tsi.sdk.form.LoginFormParser;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.view.DigestUnsubscribe;
import tsi.ui.usersetup.UserSetup;
import tsi.util.ThreadLocalData_;

public class URLgen implements TractionUrlGenerator
{

    /**
     * Fallback target, fully qualified, that every profile-related method returns when it is given
     * a null user.
     */
    private static final String PROFILE_NOT_FOUND = "/traction/profile/notfound";
    /**
     * Both URL validators reject this text case-insensitively, so a value that was rendered as the
     * word "null" into a referer or return-to parameter is never followed.
     */
    private static final String NULL_VALUE = "null";
    /**
     * Static, so all instances share it; only makeUrlUnique reads it. The values only need to
     * differ between calls, since they are never checked.
     */
    private static final Random rand = new Random(); /* For URL uniqueifiers */
    private static final String GWT_ANCHOR_PATH_PAGE_PREFIX = "/page/";

    /**
     * One extra query parameter that selects a tab of the subscriptions page; digestSettings
     * passes this map and watchlistSettings passes the one below, and userAdmin prints each entry
     * as a parameter.
     */
    private static final Map<String, String> DIGEST_TABS = Collections.singletonMap("user_tab",
            "user_subscriptions_digest");
    private static final Map<String, String> WATCHLIST_TABS = Collections.singletonMap("user_tab",
            "user_subscriptions_watchlist");
    private static final Pattern PROTOCOL_START_PATTERN = Pattern.compile("^[A-Za-z]+://.*");

    /**
     * The request description behind every URL built here. Methods that need changed parameters
     * work on url.copy(), so this instance and anyone else holding the spec keep seeing the
     * original.
     */
    private final URLspec url;
    /**
     * When true, project names and ids put into permalink, space and trackback paths are
     * URL-encoded; the copying setters carry it into each new generator.
     */
    private final boolean encodePermalinks;

    /**
     * Returns a traction URL that refers to the specified file, or returns
     * null if the file is outside the traction home and working directory.
     * This only works in a server context.
     */
    public static final String getLocalFileUrl(File file)
    {
        // Tried first, so a file that lies under both the home and the working directory gets its
        // home-relative form.
        String homeRelative = Engine.config.getHomeRelativePath(file);

        if (homeRelative != null)
        {
            return "/" + JavaFileUtil.platformIndependentPath(homeRelative);
        }

        /* Not home relative, see if it's working directory relative */

        File pwd = Engine.env.getWorkingDirectory();

        // Only files at or below the working directory get a URL here; the result is their path
        // relative to that directory with a leading slash.
        if (JavaFileUtil.isOrIsDescendant(pwd, file))
        {
            return "/" + JavaFileUtil.getRelativePath(pwd, file);
        }

        /* Some other path - return null */

        Debug.logWarning("No file URL for the file " + file
                + ": it appears to be outside the home and working directories.");

        // A null result reaches localFile, which passes it on unchanged as "no URL".
        return null;
    }

    /**
     * Encodes entries as a comma list in which a project name is written only when it differs from
     * the previous entry's project. Example: dev#5, dev#7, ops#2 gives "dev5,7,ops2". Null or
     * empty input gives "", and email and multipleEntries print that as the parameter value.
     */
    public static final String cvtEntriesToUrlParam(TractionId[] entries)
    {
        if (ArrayUtils.isEmpty(entries))
        {
            return "";
        }

        StringBuilder ret = new StringBuilder();
        Project curproj;

        // The first entry always carries its project name, so the list has a starting project for
        // the entries that follow.
        curproj = entries[0].getProject();
        ret.append(curproj.getName());
        ret.append(entries[0].getEntry());

        for (int i = 1; i < entries.length; i++)
        {
            ret.append(',');
            Project prevproj = curproj;
            curproj = entries[i].getProject();

            // Only the previous entry is compared, so alternating projects repeat their names:
            // dev#5, ops#2, dev#6 gives "dev5,ops2,dev6".
            if (!curproj.equals(prevproj))
            {
                ret.append(curproj.getName());
            }

            ret.append(entries[i].getEntry());
        }

        return ret.toString();
    }

    /**
     * Static counterpart of moveSlice that changes the given spec in place instead of building a
     * URL: it either steps rec by amount or shifts sdate by whole slices. Units: day is 1 day,
     * week 7 days, month 1 month, quarter 3 months, year 1 year. "all" and any unrecognised slice
     * name leave the date as it is.
     */
    public static final void moveSliceOnUrl(int amount, URLspec url)
    {
        // Need to move by one slice, in desired direction
        int calunit = 0, calinc = 0;
        String edate = url.getEdate();
        boolean ignoreDateShift = false;

        // A spec with no explicit edate falls back to its default slice before the unit is chosen.
        if (edate == null)
        {
            edate = url.getDefaultEdate();
        }

        // A blank value, including a blank default, is treated as a one-day slice.
        if (StringUtils.isBlank(edate) || edate.equalsIgnoreCase("day"))
        {
            calunit = Calendar.DATE;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("week"))
        {
            calunit = Calendar.DATE;
            calinc = 7;
        }
        else if (edate.equalsIgnoreCase("month"))
        {
            calunit = Calendar.MONTH;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("quarter"))
        {
            calunit = Calendar.MONTH;
            calinc = 3;
        }
        else if (edate.equalsIgnoreCase("year"))
        {
            calunit = Calendar.YEAR;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("all"))
        {
            ignoreDateShift = true;
        }
        else
        {
            ignoreDateShift = true; // no idea what this value is
        }

        // Record stepping is checked before the date flag, so it applies even for "all" or an
        // unrecognised slice; see shouldMoveSliceAsRec for the view types that step records.
        if (shouldMoveSliceAsRec(url))
        {
            // rec must parse as an int; a non-numeric rec throws NumberFormatException out of this
            // method. Example: rec "41" with amount -1 becomes "40".
            int recid = Integer.parseInt(url.getRec());
            recid += amount;
            url.setRec(String.valueOf(recid));
        }
        else if (!ignoreDateShift)
        {
            // With no sdate the move starts from the current time. An sdate the URL date format
            // cannot parse yields null and leads to the MessageException below, so a bad sdate
            // fails loudly instead of jumping to today.
            Date curdate = (url.getSdate() == null ? new Date()
                    : RsDateParser.urlformat().parse(url.getSdate(), new ParsePosition(0)));

            if (curdate == null)
            {
                throw new MessageException("sdate=" + url.getSdate() + " is not a valid date format.");
            }

            Calendar cal = DateFormats.getGregorianCalendar();
            cal.setTime(curdate);
            // The date moves by calinc × amount × (forward + backward − 1) units. Example: week
            // slice, amount 1, forward 3, backward 1 gives 7 × 1 × 3 = 21 days later.
            cal.add(calunit, calinc * (amount * (url.getForwardSlice() + url.getBackwardSlice() - 1)));

            String sdate = RsDateParser.urlformat().format(cal.getTime());
            url.setSdate(sdate);
        }
    }

    /**
     * Turns a client-side route after "#/" into a type query parameter. Example: "/traction#/home"
     * becomes "/traction?type=home". Null returns null, text without "#/" comes back unchanged,
     * and only the first "#/" is used.
     */
    public static final String convertFromGwtUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        // look for '#/'
        int poundSlash = url.indexOf("#/");
        if (poundSlash == -1)
        {
            return url;
        }

        return url.substring(0, poundSlash) + "?type=" + url.substring(poundSlash + 2);
    }

    /**
     * validate a cancel url
     */
    public static final boolean isValidCancelURL(String urlSpec)
    {
        // Surrounding whitespace is ignored, and a blank value counts as absent, which gives
        // false.
        urlSpec = StringUtils.trimToNull(urlSpec);
        if (urlSpec == null)
        {
            return false;
        }
        // These substrings are refused anywhere in the value, query string included.
        if (NULL_VALUE.equalsIgnoreCase(urlSpec) || urlSpec.contains("/html/gwt/")
            || urlSpec.contains("handler=projdir"))
        {
            return false;
        }

        // 500 chars seems reasonable
        if (urlSpec.length() > 500)
        {
            // The length cap is checked before any parsing, so a very long value never reaches URI
            // or URLspec.
            return false;
        }

        // A scheme-relative "://" or "//" URL gets the current request's scheme prepended, so the
        // authority check below still runs. With no request, it is rejected.
        if (StringUtils.startsWithIgnoreCase(urlSpec, "://") || urlSpec.startsWith("//"))
        {
            // The request is read from thread-local storage, so outside a request-handling thread
            // a scheme-relative value is always rejected.
            TsiServletRequest req = ThreadLocalData_.getRequest();
            if (req == null)
            {
                return false;
            }
            // "//host/x" gets the scheme name and ":" in front; "://host/x" gets only the scheme
            // name because it already has its colon. Either way the result is absolute and goes
            // through the authority comparison below.
            urlSpec = UrlUtil.getHttpSchemeName(req.getPort().isSecure()) + (urlSpec.startsWith("//") ? ":" : "") + urlSpec;
        }

        // Only absolute values enter this branch; anything else must be a server-relative path
        // starting with "/".
        if (PROTOCOL_START_PATTERN.matcher(urlSpec).matches())
        {
            if (!StringUtil.startsWithAnyIgnoreCase(urlSpec, "http://", "https://"))
            {
                // don't allow other protocols - like "javascript:"
                return false;
            }

            // validate that it is a good URL
            try
            {
                // URI.create throws IllegalArgumentException on bad syntax, and toURL throws
                // MalformedURLException for a URI that is not absolute or has an unknown protocol;
                // both are caught below and give false.
                URL url = URI.create(urlSpec).toURL();

                // and be sure the authority is the same as ours
                String authority =
                        ServerAdmin.getServerDataInterpreter().getAuthority(url.getPort() != -1);
                if (!Objects.equals(authority, url.getAuthority()))
                {
                    // not the same URL authority, reject it for security
                    return false;
                }
                return true;
            }
            catch (IllegalArgumentException | MalformedURLException e)
            {
                return false;
            }
        }
        // Relative paths such as "page.html" end up here and are refused.
        if (!urlSpec.startsWith("/"))
        {
            // not good
            return false;
        }

        // validate that it is a good URL
        try
        {
            // For rooted paths, parsing is the only structural check; the parsed spec itself is
            // discarded.
            new URLspec(urlSpec);
        }
        catch (MalformedURLException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Determine whether we are ok with returning to a particular URL. <br>
     * <br>
     * We are ok with returning to rapid selectors and non-auth urls. Anything
     * else is probably a logoff/login loop.
     * 
     * @param urlSpec
     *            the url to validate
     * @param userContext
     *            the user context to use when looking up
     *            <code>urlSpec</code>; if null, a visitor user is assumed
     */
    public static final boolean isValidReturnToUrl(String urlSpec, UserContext userContext)
    {
        // Same pre-checks as isValidCancelURL (blank, "null", forbidden substrings, 500-character
        // cap), except that absolute and scheme-relative URLs are refused outright instead of
        // being compared by authority.
        urlSpec = StringUtils.trimToNull(urlSpec);
        if (urlSpec == null)
        {
            return false;
        }
        if (NULL_VALUE.equalsIgnoreCase(urlSpec) || urlSpec.contains("/html/gwt/")
            || urlSpec.contains("handler=projdir"))
        {
            return false;
        }

        // 500 chars seems reasonable
        if (urlSpec.length() > 500)
        {
            return false;
        }

        if (PROTOCOL_START_PATTERN.matcher(urlSpec).matches()
            || StringUtils.startsWithIgnoreCase(urlSpec, "://") || urlSpec.startsWith("//"))
        {
            return false;
        }
        if (!urlSpec.startsWith("/"))
        {
            // not good
            return false;
        }

        // validate that it is a good URL
        try
        {
            // A parse failure lands in the catch below and gives false.
            URLspec url = new URLspec(urlSpec);

            /* Validate that the RS expression is also valid */

            String rsExpression = getRsExpression(url);

            // A URL carrying an RS expression is accepted when that expression resolves to a page
            // that is not login or logout. When it has none, or the expression is rejected, the
            // URL itself decides through isLoginOrLogoutUrl.
            if (rsExpression != null)
            {
                if (isValidReturnToRsExpression(rsExpression, userContext))
                {
                    return true;
                }
            }
            if (!isLoginOrLogoutUrl(url))
            {
                return true;
            }
        }
        catch (MalformedURLException e)
        {
            return false;
        }

        return false;
    }

    /**
     * Gets the Rapid Selector expression inside <code>url</code>, or null if
     * none. If the URL appears to be a REST URL, then this method will perform
     * further decoding as necessary to make the RS expression valid.
     */
    public static final String getRsExpression(URLspec url)
    {
        String base = url.getBase();

        // REST-style bases carry the expression in the path. Example: base "/rs/home%20page" gives
        // "home page" after decoding, and "/traction/rs/" with nothing after it gives null through
        // trimToNull.
        if (base.startsWith("/rs/"))
        {
            return StringUtils.trimToNull(
                    UrlUtil.getUrlDecoded(url.getBase().substring("/rs/".length())));
        }
        else if (base.startsWith("/traction/rs/"))
        {
            return StringUtils.trimToNull(
                    UrlUtil.getUrlDecoded(url.getBase().substring("/traction/rs/".length())));
        }

        // Other URLs use the rs query parameter, also trimmed to null.
        return StringUtils.trimToNull(url.getRs());
    }

    /**
     * Returns true if the <code>url</code> corresponds to operations involving
     * the login or logout operations in Traction.
     */
    public static final boolean isLoginOrLogoutUrl(GetProperty url)
    {
        if (url == null)
        {
            return false;
        }

        // Any URL routed to the auth handler counts, whatever its page.
        if ("auth".equals(url.getProperty("handler")))
        {
            return true;
        }

        // loadString can yield null when no type is set. A string switch throws
        // NullPointerException on null unless it has a case null label, so the null label below
        // keeps a missing type from throwing.
        switch (SimpleProperties.loadString(url, "type"))
        {
            case "login":
            case "logout":
            case "firstlogin":
                return true;
            case null, default:
                return false;
        }
    }

    /** Returns the valid base cancel URL. */
    private static final String getBaseCancelURL(Context_ ctx, boolean useDefault)
    {
        // look in parameters first, then the real header
        DataParser dp = ctx.req.getDataParser();

        // A h_referer form or query value takes priority over the browser's Referer header.
        String referer = dp.getValue("h_referer");
        if (referer == null)
        {
            // then look for real header
            referer = dp.getHeaderValue("Referer");
        }

        // A candidate that fails validation is dropped entirely, not cleaned up, and the default
        // path below decides.
        if (isValidCancelURL(referer))
        {
            return convertFromGwtUrl(referer);
        }

        if (useDefault)
        {
            // The fallback start page comes from the generator of the context's URL, which need
            // not be this instance.
            return ctx.getUrl().getUrlGenerator().startpage(ctx.getUser());
        }

        // no default
        return null;
    }

    /**
     * Returns true if the <code>rs</code> expression is 'safe' to return to.
     * Currently this checks that the expression does not resolve to a login or
     * logout page (e.g. we don't want to get into an infinite login/logout
     * loop).
     */
    private static final boolean isValidReturnToRsExpression(String rs, UserContext userContext)
    {
        // The leading slash is stripped so "/home" and "home" resolve alike; an expression that is
        // blank after that is refused.
        rs = StringUtils.removeStart(rs, "/");

        if (StringUtils.isBlank(rs))
        {
            return false;
        }

        // The lookup runs against an empty spec that carries only the user context, so the outcome
        // depends on what that user can resolve, not on the current request's parameters.
        URLspec url = new URLspec();
        if (userContext == null)
        {
            userContext = OtherUserContext.forUser(Engine.atoms.getVisitorUser());
        }
        url.setUserContext(userContext);

        try
        {
            RsResponse res = RsProcessor.lookup(rs, url, 2);

            // An ambiguous expression has no single target to check, so it is refused.
            if (res.isAmbiguous())
            {
                return false;
            }

            if (!isLoginOrLogoutUrl(res.getResult().urlspec))
            {
                return true;
            }
        }
        catch (RsSyntaxException e)
        {
            // Syntax errors are logged at info level and treated as invalid, not propagated.
            Debug.logInfo(Debug.http, e, "Bad RS expression for return-to URL '" + rs + "'");
            return false;
        }

        return false;
    }

    /**
     * Returns true if the REC should be used while moving the slice (for next
     * and previous link generation).
     */
    private static final boolean shouldMoveSliceAsRec(URLspec url)
    {
        // Without rec there is nothing to step, so date stepping applies.
        if (url.getRec() == null)
        {
            return false;
        }

        String type = url.getType();

        // "single" views step rec unless they show a section, in which case date stepping applies;
        // "xrefs" always steps rec; every other type uses dates.
        if ("single".equals(type))
        {
            if (url.hasProperty("section"))
            {
                return false;
            }

            return true;
        }

        if ("xrefs".equals(type))
        {
            return true;
        }

        return false;
    }

    /**
     * Wraps the given spec as it is, without copying, with permalink encoding off.
     */
    protected static final URLgen forUrlSpec(URLspec url)
    {
        return new URLgen(url, false);
    }

    protected static final URLgen forUrlSpec(URLspec url, boolean makePermalinks,
            boolean encodePermalinks)
    {
        // The spec is reused when it is already in the requested permalink mode; otherwise a copy
        // is switched, so the caller's spec keeps its own mode.
        if (makePermalinks == url.getPermalinkMode())
        {
            return new URLgen(url, encodePermalinks);
        }

        URLspec copy = url.copy();
        copy.setPermalinkMode(makePermalinks);
        return new URLgen(copy, encodePermalinks);
    }

    /** Gets the value to be used as the {@code proj} query-parameter. */
    private static final String getPageNameProjectParameterValue(PageName name)
    {
        /*
         * Use "*" wherever possible to signify a global WikiName versus a
         * project wiki name
         */

        Project project = name.getProject();

        // A PageName with no project is global and is sent as "*".
        if (project == null)
        {
            return "*";
        }

        return project.getName();
    }

    /**
     * Private; instances come from forUrlSpec and from the spec's getUrlgen calls, which is how
     * the setters below produce variants.
     */
    private URLgen(URLspec url, boolean encodePermalinks)
    {
        this.encodePermalinks = encodePermalinks;
        this.url = url;
    }

    @Override
    public final TractionUrlGenerator setPermalinkMode(boolean makePermalinks)
    {
        // Returns this when the mode already matches; otherwise the spec supplies a generator in
        // the requested mode that keeps the current encoding flag.
        if (makePermalinks == url.getPermalinkMode())
        {
            return this;
        }

        return url.getUrlgen(makePermalinks, encodePermalinks);
    }

    @Override
    public final TractionUrlGenerator setEncodePermalinksMode(boolean mode)
    {
        // Same pattern for the encoding flag, keeping the spec's current permalink mode.
        if (encodePermalinks == mode)
        {
            return this;
        }

        return url.getUrlgen(url.getPermalinkMode(), mode);
    }

    /**
     * True when both are absent, or when the spec's skin has exactly this name; a name given while
     * the spec has no skin counts as different, and so does a null name while a skin is set.
     */
    private final boolean sameSkin(String skinName)
    {
        if (skinName == null)
        {
            if (url.skin == null)
            {
                return true;
            }

            return false;
        }

        if (url.skin == null)
        {
            return false;
        }

        return skinName.equals(url.skin.getName());
    }

    @Override
    public final TractionUrlGenerator setSkin(String skinName)
    {
        if (sameSkin(skinName))
        {
            return this;
        }

        // The looked-up skin is set on a copy, so this generator and its spec keep their skin.
        Skin skin = ConfigurationManager.getNormalSkinFactory().getSkinOrDefault(skinName);
        URLspec copy = url.copy();
        copy.setSkin(skin);
        return copy.getUrlgen();
    }

    @Override
    public final int getFullyQualifyMode()
    {
        return url.getFullyQualifyMode();
    }

    @Override
    public final TractionUrlGenerator setFullyQualifyMode(int mode)
    {
        // Same copy-on-change pattern as setSkin, so callers can switch modes without affecting
        // other users of this spec.
        if (mode == url.getFullyQualifyMode())
        {
            return this;
        }

        URLspec copy = url.copy();
        copy.setFullyQualifyMode(mode);
        return copy.getUrlgen();
    }

    @Override
    public final String here()
    {
        // The current spec rendered as it stands, with no parameters added or removed.
        return url.toString();
    }

    @Override
    public final String today()
    {
        // Keeps the current view type and puts the current moment into sdate through
        // recenter(Date).
        return recenter(new Date());
    }

    @Override
    public final String centerOnDate(Date d)
    {
        return recenter(d);
    }

    @Override
    public final String singleEntry(TractionId id)
    {
        // The TractionId is reduced to project name and entry number, so any item part of the id
        // is dropped here; singleItem adds it back as a jump target.
        return singleEntry(id.getProject().getName(), id.getEntry());
    }

    @Override
    public final String singleItem(TractionId id)
    {
        String ret = singleEntry(id);

        // For ids of type 3 the entry URL also gets a jump target: an anchor parameter on GWT
        // skins, or otherwise a fragment made of the id's lowercased URL encoding.
        if (id.getType() == 3)
        {
            if (url.isGwtSkin())
            {
                ret += "&anchor=" + id;
            }
            else
            {
                ret += "#" + UrlUtil.getUrlEncoding(id.toString()).toLowerCase();
            }
        }

        return ret;
    }

    @Override
    public final String attachment(TractionId id)
    {
        // Type 2 ids go through the rapid selector as "/link <id>"; any other id falls back to its
        // entry URL.
        if (id.getType() == 2)
        {
            return rapidSelector("/link " + id);
        }

        return singleEntry(id);
    }

    @Override
    public final String section(TractionId id)
    {
        // Type 4 ids set the section parameter on a copy and build a section view inside the id's
        // project; other ids fall back to their entry URL.
        if (id.getType() == 4)
        {
            URLspec copy = url.copy();
            copy.setParam("section", id.toString());
            UrlBuilder ret = copy.getGwtViewUrl(2, "section",
                    id.getProject().getName(), -6308017);

            return ret.toString();
        }

        return singleEntry(id);
    }

    @Override
    public final String singleEntryRelated(TractionId containingEntry, String relatedType)
    {
        String ret = singleEntry(containingEntry);

        // Appends a "rel-<type>" target, as an anchor parameter on GWT skins or otherwise as a
        // lowercased encoded fragment; for example relatedType "Comments" gives the fragment
        // "rel-comments".
        if (url.isGwtSkin())
        {
            ret += "&anchor=rel-" + relatedType;
        }
        else
        {
            ret += "#" + UrlUtil.getUrlEncoding("rel-" + relatedType).toLowerCase();
        }

        return ret;
    }

    @Override
    public final String target(TractionId id)
    {
        // Dispatches on the id's type, so type 2 and 3 ids reach their own targets while every
        // other type still reaches its entry.
        switch (id.getType())
        {
            case 2:
                return attachment(id);

            case 3:
                return singleItem(id);

            default:
                return singleEntry(id);
        }
    }

    @Override
    public final String permalink(TractionId id)
    {
        // The path ends in the id's string form, encoded when the flag is on, and is fully
        // qualified against the spec's root.
        return fqlink("/traction/permalink/" + id.toString(encodePermalinks));
    }

    @Override
    public final String permalink(Project project)
    {
        if (project == null)
        {
            return null;
        }

        // Project permalinks use the /traction/space/ path, as project() does, but encoding here
        // follows the instance flag, while project() always goes through URLspec.encodeProject.
        return fqlink("/traction/space/" + (encodePermalinks
                ? UrlUtil.getUrlEncoding(project.getName()) : project.getName()));
    }

    @Override
    public final String trackback(TractionId id)
    {
        return fqlink("/traction/trackback/" + id.toString(encodePermalinks));
    }

    @Override
    public final String multipleEntries(TractionId[] entries)
    {
        // No project is passed; rec holds the compact list from cvtEntriesToUrlParam, which names
        // the projects itself.
        UrlBuilder ret = url.getGwtViewUrl(2, "multi", null, -32849);
        URLspec.printParam(ret, "rec", cvtEntriesToUrlParam(entries));
        return ret.toString();
    }

    @Override
    public final String onThisPage(OnThisPageEntry otpEntry)
    {
        List<TractionId> ids = otpEntry.getEntries();
        // The multi-entry URL is built first and then wrapped again to add onthispage, so both
        // share the same entry-list encoding.
        UrlBuilder ret = new UrlBuilder(
                multipleEntries(ids.toArray(new TractionId[ids.size()])));
        URLspec.printParam(ret, "onthispage", otpEntry.getId());
        return ret.toString();
    }

    @Override
    public final String ellipsis(TractionId skipped)
    {
        return ellipsis(skipped.getProject().getName(), skipped.getEntry(), skipped.getId());
    }

    @Override
    public final String comment(TractionId tractionItemId)
    {
        // The view type comes from the entry's class and the current skin (see
        // getExpandedCommentsViewType), and the project key, not the name, goes into the URL.
        UrlBuilder ret = url.getGwtViewUrl(2,
                getExpandedCommentsViewType(tractionItemId), tractionItemId.getProject().getKey(),
                -69825);

        //get the entry number.
        int entryNumber = tractionItemId.getEntry();
        //set the rec param.
        URLspec.printParam(ret, "rec", String.valueOf(entryNumber));
        // Also set the brief param.
        URLspec.printParam(ret, "brief", String.valueOf('c'));
        //get the traction item id, if there is one.
        int itemId = tractionItemId.getId();

        //TODO: we only want to do this if the item is actually in the entry, which
        //at present we cannot determine.
        if (itemId >= 0)
        {

            if (tractionItemId.getType() == 3)
            { //it's an item, put in the item anchor.

                // Appends projectKey + entry + ".0" + item; for example key "dev", entry 12 and
                // item 3 give "dev12.03".
                URLspec.appendToURL(ret,tractionItemId.getProject().getKey() + entryNumber + ".0" + itemId);
            }
        }

        return ret.toString();
    }

    /**
     * returns a string representing the view type to be used if you want to
     * show expanded comments for this entity.
     */
    private final String getExpandedCommentsViewType(TractionId id)
    {
        // Falls back to "single" when the entry class names no comment-thread view, when there is
        // no skin or the skin does not define that view, or when the entry cannot be looked up. A
        // GWT-RPC skin gets the type converted to its GWT-RPC form.
        try
        {
            EntryInfo<?, ?, ?, ?, ?, ?, ?> entryInfo = Engine.meta.getEntryInfo(id.getFqid(), true);
            EntryClass entryClass = entryInfo.getEntryClass();
            String commentThreadViewType = entryClass.getCommentThreadViewType();
            if (commentThreadViewType == null)
            {
                return "single";
            }

            Skin skin = url.getSkin();
            if (skin == null || !skin.isDefinedBySkin(commentThreadViewType))
            {
                // note that only skins can define additional views...
                return "single";
            }

            // view type is defined in the skin, determine what type is usable
            if (!skin.isGwtRpcSkin())
            {
                // not a GWT-RPC skin, use the type directly
                return commentThreadViewType;
            }

            return ViewType.normalTypeToGwtrpcType(commentThreadViewType);
        }
        catch (EntryOutOfRangeException e)
        {
            // Out-of-range entries are logged, not rethrown, and fall through to "single".
            Debug.logWarning(Debug.sdk, e,
                    "Unable to get expanded comments view type for " + id);
        }
        return "single";
    }

    @Override
    public final String rapidSelector(String rsexpr)
    {
        // Rapid-selector links navigate through rsNavigate, which uses the GWT view builder;
        // rapidSelectorEmbedded below uses the plain view builder instead.
        return rsNavigate(rsexpr);
    }

    @Override
    public final String rapidSelectorEmbedded(String rsexpr)
    {
        return rsEmbed(rsexpr);
    }

    @Override
    public String filter(String filter)
    {
        // Builds a find URL whose filter part is replaced. An existing find expression is rebuilt
        // with the new filter and keeps its other criteria; without one, a new find is built from
        // the filter alone.
        String find = url.getFind();
        if (find != null)
        {
            try
            {
                find = EvaluatorBuilder.createInstanceFromPrefixExpression(find, url)
                        .build()
                        .createCopyWithUpdatedFilter(filter)
                        .printPreorder();
            }
            catch (RuntimeException e)
            {
                Debug
                        .logWarning(Debug.eval, e,
                                "Unable to parse the find parameter in the existing URL to produce a modified filter");
                // An unparseable existing find is discarded so that the fresh-build path below
                // runs instead.
                find = null;
            }
        }

        // With no previous find and an empty filter, find stays null, and find() prints it as
        // null.
        if (find == null && StringUtils.isNotEmpty(filter))
        {
            try
            {
                find = EvaluatorBuilder.createInstanceWithFilter(filter, url)
                        .build()
                        .printPreorder();
            }
            catch (RuntimeException e)
            {
                Debug.logWarning(Debug.eval, e, "Unable to process the filter '" + filter + "'");
                // "" instead of null, but find() turns empty or whitespace-only text into null
                // (StringUtils.isWhitespace("") is true), so both failures end the same way.
                find = "";
            }
        }

        return find(find);
    }

    @Override
    public String addFilter(String filter)
    {
        return modifyFilter(new FilterModification(FilterModification.Type.ADD, filter));
    }

    @Override
    public String removeFilter(String filter)
    {
        return modifyFilter(new FilterModification(FilterModification.Type.REMOVE, filter));
    }

    private String modifyFilter(FilterModification mod)
    {
        return modifyFilter(Collections.singletonList(mod));
    }

    @Override
    public String modifyFilter(Iterable<FilterModification> mods)
    {
        // The starting filter is the one inside the current find; an absent or unparseable find
        // starts from "".
        String find = url.getFind();
        String filter;

        if (find != null)
        {
            try
            {
                filter = EvaluatorBuilder.createInstanceFromPrefixExpression(find, url)
                        .build()
                        .getFilter();
            }
            catch (RuntimeException e)
            {
                Debug
                        .logWarning(Debug.eval, e,
                                "Unable to parse the find parameter in the existing URL to produce a modified filter");
                filter = "";
            }
        }
        else
        {
            filter = "";
        }

        // Modifications are applied in order, each to the result of the one before. Example:
        // starting from "a b", ADD "c" gives "a b c", ADD "a" changes nothing, and SET "x"
        // replaces the whole string with "x".
        for (FilterModification mod : mods)
        {
            String value = mod.getFilter();

            // note: once you've updated the local 'filter', you must issue a
            // 'filter(f)' to get the full 'find=...&f=..." syntax. Otherwise,
            // it will reuse the incoming "find" to build the outgoing filter
            // instead of using the new one!
            switch (mod.getType())
            {
                case ADD:
                    /* Add a new filter */

                    Collection<String> filters = SimpleSearchFilterSet.parseFilters(filter);

                    // Membership is checked against the parsed filter set, so adding a value that
                    // is already there leaves the text unchanged.
                    if (!filters.contains(value))
                    {
                        if (!filter.isEmpty())
                        {
                            filter = filter + " " + value;
                        }
                        else
                        {
                            filter = value;
                        }
                    }

                    break;

                case REMOVE:
                    filters = SimpleSearchFilterSet.parseFilters(filter);

                    // The text is rebuilt only when the removal succeeded, so removing an absent
                    // value keeps the original spacing and order.
                    if (filters.remove(value))
                    {
                        filter = String.join(" ", filters);
                    }

                    break;

                case SET:
                    filter = value;
                    break;
            }
        }

        // Passing the result through filter() rebuilds the full find from the new filter instead
        // of reusing the incoming one, as the note above requires.
        return filter(filter);
    }

    /**
     * Gets a URL for the specified {@code find} expression.
     */
    public String find(String find)
    {
        // Empty or whitespace-only text is treated as no find at all.
        if (StringUtils.isWhitespace(find))
        {
            find = null;
        }

        UrlBuilder ret = url.getOtherUrl(0, -131073, 2, true);

        URLspec.printParam(ret, "find", find);

        return ret.toString();
    }

    @Override
    public final String label(Label label)
    {
        // The date comes from getUrlDateFromLabelEntry and is null when the effective time slice
        // is "all", so no sdate is printed then.
        return label(label.getLabelName(), label.getStatus(), getUrlDateFromLabelEntry(label));
    }

    @Override
    public String label(LabelName l)
    {
        return label(l, (Date) null);
    }

    @Override
    public final String label(LabelName l, Date sdate)
    {
        // System labels link to their own entry instead of a label view.
        if (l.isSystem())
        {
            return singleEntry(l.getTractionId());
        }

        return label(l, 0, sdate);
    }

    @Override
    public final String labelChanged(LabelName l, int status)
    {
        // Only status 0 sends a system label to its entry; any other status always builds a label
        // view.
        if (status == 0 && l.isSystem())
        {
            return singleEntry(l.getTractionId());
        }

        return label(l, status, null);
    }

    @Override
    public final String labelAdded(LabelName l)
    {
        // In labelViewType, status 101 gives "addcatpresent" and 1001 gives "remcatgone".
        return label(l, 101, null);
    }

    @Override
    public final String labelRemoved(LabelName l)
    {
        return label(l, 1001, null);
    }

    @Override
    public final String labels(Project current, LabelName[] labelNames)
    {
        return labels(Arrays.asList(labelNames), 0, null, current);
    }

    @Override
    public final String labelsChanged(Project current, LabelName[] labelNames, int status)
    {
        return labels(Arrays.asList(labelNames), status, null, current);
    }

    @Override
    public final String labelsChanged(Project current, String labels, int status)
    {
        // The label text is used as given; a null project gives a null project key here, whereas
        // the array-based labels() sends "*".
        String urlProjKey;
        if (current == null)
        {
            urlProjKey = null;
        }
        else
        {
            urlProjKey = current.getKey();
        }

        return labelShared(labels, urlProjKey, status, null);
    }

    @Override
    public final String labelsAdded(Project current, LabelName[] labelNames)
    {
        // In labelViewType, status 1 gives "addcat" and 11 gives "remcat".
        return labelsChanged(current, labelNames, 1);
    }

    @Override
    public final String labelsRemoved(Project current, LabelName[] labelNames)
    {
        return labelsChanged(current, labelNames, 11);
    }

    @Override
    public final String file(com.bralatix.sdk.File file)
    {
        // GWT skins get a documents view; other skins go through getFileUrl with "cfi" as the
        // directory type and no file type.
        if (url.isGwtSkin())
        {
            return getGwtFileUrl(file, "documents", null);
        }

        return getFileUrl(file, "cfi", null);
    }

    @Override
    public final String fileDetails(com.bralatix.sdk.File file)
    {
        if (url.isGwtSkin())
        {
            return getGwtFileUrl(file, "documents", "single");
        }

        return getFileUrl(file, "filedetails", "filedetails");
    }

    @Override
    public final String fileHistory(com.bralatix.sdk.File file)
    {
        // Directories get no separate history view; they get the same URL as file().
        if (file.isDirectory())
        {
            return file(file);
        }

        if (url.isGwtSkin())
        {
            return getGwtFileUrl(file, null, "history");
        }

        return getFileUrl(file, "filedetails", "filedetails");
    }

    private final String getGwtFileUrl(com.bralatix.sdk.File file, String dirSubType,
            String fileSubType)
    {
        // A file with no subtype links straight to its direct URL; directories always get a view
        // URL.
        boolean isDirectory = file.isDirectory();

        if (!isDirectory && (fileSubType == null))
        {
            // a file without a subType: use the direct URL
            return file.getDirectURL(this);
        }

        return getGwtFileUrl(file, dirSubType, fileSubType, isDirectory);
    }

    private final String getGwtFileUrl(com.bralatix.sdk.File file, String dirSubType,
            String fileSubType, boolean isDirectory)
    {
        String type;
        if (isDirectory)
        {
            // The view type is "docs" or "doc" joined with the subtype by
            // SimplePropertyNameMapper.ns using '/' as the separator.
            type = SimplePropertyNameMapper.ns("docs", dirSubType, '/');
        }
        else
        {
            type = SimplePropertyNameMapper.ns("doc", fileSubType, '/');
        }

        UrlBuilder ret = url.getGwtViewUrl(2, type, null, -32769);
        URLspec.printParam(ret, "path", file.getPath(), false);

        return ret.toString();
    }

    private final String getFileUrl(com.bralatix.sdk.File file, String dirType, String fileType)
    {
        boolean isDirectory = file.isDirectory();

        // The direct URL is used when a directory has no directory type, or whenever no file type
        // is given. The second case covers directories too, so file() on a non-GWT skin returns
        // the direct URL for files and directories alike.
        if ((isDirectory && (dirType == null)) || (fileType == null))
        {
            return file.getDirectURL(this);
        }

        return getFileUrl(file, dirType, fileType, isDirectory);
    }

    private final String getFileUrl(com.bralatix.sdk.File file, String dirType, String fileType,
            boolean isDirectory)
    {
        UrlBuilder ret = url.getViewUrl(1,
                isDirectory ? dirType : fileType, null,
                -102401);

        // Unlike the GWT variant, the path parameter holds the file's direct URL rather than its
        // raw path.
        URLspec.printParam(ret, "path", file.getDirectURL(this), false);

        return ret.toString();
    }

    @Override
    public final String authoredBy(User author)
    {
        return authoredBy(new User[] { author });
    }

    @Override
    public final String authoredBy(User[] authors)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, "authoredby", -32833);

        // ArrayUtils.getLength gives 0 for a null array, so null or empty leaves rec off. One
        // author gives that author's id, and several give comma-joined ids, for example 4, 9, 15
        // giving "4,9,15".
        switch (ArrayUtils.getLength(authors))
        {
            case 0:
                break;

            case 1:
                URLspec.printParam(ret, "rec",
                        String.valueOf(authors[0].getId()));
                break;

            default:
                URLspec.printParam(ret, "rec",
                        StringUtil.join(Stream.of(authors).mapToInt(User::getId).boxed().iterator(),
                                ','));
                break;
        }

        return ret.toString();
    }

    @Override
    public final String slice(int slicesize)
    {
        // Codes 11 to 15 map to week, month, quarter, year and all; any other value gives a day
        // slice.
        switch (slicesize)
        {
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
    public final String backSlice()
    {
        return moveSlice(-1);
    }

    @Override
    public final String forwardSlice()
    {
        return moveSlice(1);
    }

    @Override
    public final String volume(char vol)
    {
        // Keeps the current view type and sets brief to the given character, for example 'c' or
        // 'n' as comment() and ellipsis() use.
        UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), -69761);
        URLspec.printParam(ret, "brief", String.valueOf(vol));

        return ret.toString();
    }

    @Override
    public final String view(String name)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, name, -102401);
        return ret.toString();
    }

    @Override
    public final String view(String name, Project project)
    {
        // A null project gives the same URL as view(name), with no project argument.
        if (project != null)
        {
            return view_with_proj(name, project.getName());
        }

        return view(name);
    }

    @Override
    public String view(String name, String edate)
    {
        // view(name) with an extra edate parameter for the slice; the mask differs from view(name)
        // so the builder's own edate handling does not clash with the printed one.
        UrlBuilder ret = url.getGwtViewUrl(2, name, -102405);

        URLspec.printParam(ret, "edate", edate);

        return ret.toString();
    }

    @Override
    public String view(String name, Project project, String edate)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, name, project.getName(), -102421);

        URLspec.printParam(ret, "edate", edate);

        return ret.toString();
    }

    @Override
    public final String newentry()
    {
        return newentry(null, null);
    }

    public final String newentry(String title, String content)
    {
        // When the client settings report a protocol, that client's own new-entry URL is used and
        // no view URL is built.
        ClientSettings cs = ClientSettings.getCurrent();

        if (cs.getProtocol() != null)
        {
            // there is a client agent, use its special URL
            return cs.getNewEntryUrl(url, title, content);
        }

        String ret = view("newentry");

        // The edit parameters are added only when at least one of them is given; a null one is
        // still passed to printParam as null.
        if ((title != null) || (content != null))
        {
            UrlBuilder sb = new UrlBuilder(ret);
            URLspec.printParam(sb, "edit_title", title);
            URLspec.printParam(sb, "edit_content", content);
            ret = sb.toString();
        }

        return ret;
    }

    @Override
    public final String newentry(ContentRenderer rend)
    {
        ClientSettings cs = ClientSettings.getCurrent();

        if (cs.getProtocol() != null)
        {
            // there is a client agent, use its special URL
            return cs.getNewEntryUrl(url, null, (rend == null) ? "" : rend.getContentForInstantPublisher());
        }

        String ret = view("newentry");

        if (rend != null)
        {
            UrlBuilder sb = new UrlBuilder(ret);
            URLspec.printParam(sb, "edit_content", rend.getContentForBrowser());
            ret = sb.toString();
        }

        return ret;
    }

    @Override
    public String update(TractionId entry)
    {
        ClientSettings cs = ClientSettings.getCurrent();

        if (cs.getProtocol() != null)
        {
            // there is a client agent, use its special URL
            return cs.getEditEntryUrl(entry);
        }

        // The editentry view is built, then type is printed as "newentry" along with edit_project
        // and rec for the entry being changed.
        UrlBuilder ret = url.getViewUrl(1, "editentry", null,
                -102401);

        URLspec.printParam(ret, "type", "newentry");
        URLspec.printParam(ret, "edit_project", entry.getProject().getName());
        URLspec.printParam(ret, "rec", String.valueOf(entry.getEntry()));
        return ret.toString();
    }

    @Override
    public final String collector(Context context)
    {
        final UserAgent ua = context.getUserAgent();

        // The result is a javascript: link, not a page URL: it opens the collector in a window
        // named CollectorWindow with features taken from the user agent's settings.
        UrlBuilder sb = new UrlBuilder("javascript:void(window.open('");

        sb.append(CollectAdd.COLLECTOR_URL);
        sb.append("', '");
        sb.append("CollectorWindow");
        sb.append("', '");

        sb.append(
                ViewActionDisplay.findWindowFeatures(ua,
                        "modern_collector_window_features",
                        "modern_collector_window_width",
                        "modern_collector_window_height"));

        sb.append("'));");

        return sb.toString();
    }

    @Override
    public final String history(TractionId currentEntry, TractionId updatedEntry)
    {
        // The updated entry supplies project and number; the current entry's name, or null, is
        // appended by correction.
        return correction(updatedEntry.getProject().getName(), updatedEntry.getEntry(),
                currentEntry != null ? currentEntry.getName() : null);
    }

    @Override
    public final String exactEntry(TractionId id)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, "exactentry",
                id.getProject().getName(), -6308065);
        URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));
        return ret.toString();
    }

    @Override
    public final String diff(TractionId A, TractionId B)
    {
        // Works on a full copy, so every current parameter carries over, with only type, A and B
        // replaced.
        URLspec u = url.copy();
        u.setType("diff");
        u.setParam("A", A.toString());
        u.setParam("B", B.toString());
        return u.toString();
    }

    @Override
    public final String search()
    {
        return view("search");
    }

    @Override
    public final String home()
    {
        // "*" is passed as the project, so the home view is not tied to the current project.
        return view_with_proj("home", "*");
    }

    @Override
    public final String login(String returnToUrl)
    {
        return login(returnToUrl, null);
    }

    @Override
    public final String login(String returnToUrl, FormattedMessage message)
    {
        return login(returnToUrl, message, null);
    }

    @Override
    public final String login(String returnToUrl, FormattedMessage message, String userName)
    {
        // Builds an auth-handler URL with page=login and carries over the current skin parameter.
        UrlBuilder ret = url.getHandlerUrl(0, "auth", -114689);

        URLspec.printParam(ret, "page", "login");
        URLspec.printParam(ret, "skin", url.getParam("skin"));

        // A rejected return target is dropped silently, and the login URL then carries no
        // returnto.
        if (!isValidReturnToUrl(returnToUrl, url.getUserContext()))
        {
            // only go to returnToUrl if it is reasonable (prevent loop)
            returnToUrl = null;
        }

        // The login form assumes there is no xh_referer or h_referer set, or the
        // return-to logic breaks, so neither is set here.
        if (returnToUrl != null)
        {
            // Example: "/traction?type=home" becomes the returnto value
            // "/traction?type=home&h_referer=null"; a value without "?" or one already carrying
            // h_referer passes unchanged. isValidCancelURL refuses the "null" value later.
            if (returnToUrl.contains("?") && !returnToUrl.contains("&h_referer="))
            {
                // there are other parameters, and no h_referer, so prevent passing this as the
                // cancel URL by adding a "null" value
                URLspec.printParam(ret, "returnto", returnToUrl + "&h_referer=null");
            }
            else
            {
                URLspec.printParam(ret, "returnto", returnToUrl);
            }
        }

        if (message == null)
        {
            // With no message given, the login page shows the Welcome violation type's message.
            message = SecurityViolationType.Welcome.getMessage();
        }

        // The message writes its fields into a temporary map through the login-error property
        // view, and those entries are then copied onto the URL as parameters.
        final PutProperty urlProps = ret.asPutProperty(false);
        Map<String, String> params = new HashMap<String, String>();
        GetPutProperty props = SimpleProperties.asGetPutProperty(params);
        message.saveInstance(LoginFormParser.getReadWriteLoginErrorProperties(props));
        urlProps.putAllProperties(props);

        if (userName != null)
        {
            URLspec.printParam(ret, "username", userName);
        }

        return ret.toString();
    }

    @Override
    public final String logout()
    {
        UrlBuilder ret = url.getHandlerUrl(0, "auth", -98305);

        URLspec.printParam(ret, "page", "logout");
        // "&logout.=1" is added as raw text after page=logout, so it relies on the query string
        // having already started.
        return ret + "&logout.=1";
    }

    @Override
    public final String quitSearch()
    {
        // Navigates to the empty rapid-selector expression "()".
        return rsNavigate("()");
    }

    @Override
    public final String email(TractionId entry)
    {
        return email(new TractionId[] { entry });
    }

    @Override
    public final String email(TractionId[] entries)
    {
        UrlBuilder ret = url.getViewUrl(1, "emailarticles", null,
                -102401);

        // entryid uses the compact list from cvtEntriesToUrlParam; h_referer is forwarded only
        // when it is not blank.
        URLspec.printParam(ret, "entryid", cvtEntriesToUrlParam(entries));

        String referer = url.getParam("h_referer");
        if (StringUtils.isNotBlank(referer))
        {
            URLspec.printParam(ret, "h_referer", referer);
        }

        return ret.toString();
    }

    @Override
    public final String showReferences(TractionId id)
    {
        // An empty xtype is sent when no reference type is given.
        return showReferences_(id, "");
    }

    @Override
    public final String showReferences(TractionId id, ReferenceType type)
    {
        if (type == null)
        {
            return showReferences(id);
        }

        // Custom reference types are identified by their unique id.
        return showReferences_(id, String.valueOf(type.getUniqueId()));
    }

    @Override
    public final String showReferences(TractionId id, int standardType)
    {
        // Standard types are sent negated; for example 3 becomes "-3".
        return showReferences_(id, String.valueOf(-standardType));
    }

    @Override
    public final String startpage(User user)
    {
        String rsExpr;

        // With no user the server default start page is used; any other user must be a User_ for
        // the cast to succeed.
        if (user == null)
        {
            rsExpr = MasterPropStore.getDefaultUserDataInterpreter().getStartPage();
        }
        else
        {
            rsExpr = ((User_) user).getUserDataInterpreter().getStartPage();
        }

        if (StringUtils.isBlank(rsExpr))
        {
            // A blank start page yields the bare text "frontpage", not a built URL.
            return "frontpage";
        }

        return rapidSelector(rsExpr);
    }

    @Override
    public final String entriesWithLabelSearch(TractionId[] entries, LabelName label)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, "multi", -6455377);
        URLspec.printParam(ret, "rec", cvtEntriesToUrlParam(entries));
        // rs holds the label's rapid-selector form wrapped in parentheses, next to the compact
        // entry list.
        URLspec.printParam(ret, "rs", "(" + label.getRapidSelectorFormat() + ")");

        return ret.toString();
    }

    @Override
    public final String feedback()
    {
        UrlBuilder ret = url.getHandlerUrl(0, "feedback", -65537);

        return ret.toString();
    }

    @Override
    public final String page(Context ctx, String page)
    {
        // cancel(ctx) is computed first and passed in as the h_referer fallback.
        return page(page, cancel(ctx));
    }

    @Override
    public final String handlerAdminObject(Context ctx, String key, String handlerName, String page,
            String containerAlias, String adminObjectName)
    {
        // Null alias or object name fails fast with a bare NullPointerException.
        if ((containerAlias == null) || (adminObjectName == null))
        {
            throw new NullPointerException();
        }

        // Prints setting=<alias namespaced with object name> through the shared handler builder.
        return handlerAdminObjectCommon(ctx, key, handlerName, page, "setting",
                SimplePropertyNameMapper.ns(containerAlias, adminObjectName));
    }

    @Override
    public final String handlerAdminObjectCollection(Context ctx, String key, String handlerName,
            String page, String containerAlias, String collectionName)
    {
        if ((containerAlias == null) || (collectionName == null))
        {
            throw new NullPointerException();
        }

        // Collections are selected by a tab parameter named after the alias, with the collection
        // name namespaced by the same alias.
        return handlerAdminObjectCommon(ctx, key, handlerName, page,
                SimplePropertyNameMapper.ns(containerAlias, "tab"),
                SimplePropertyNameMapper.ns(containerAlias, collectionName));
    }

    private final String handlerAdminObjectCommon(Context ctx, String key, String handlerName,
            String page, String objectParamName, String objectParamValue)
    {
        if ((handlerName == null) || (page == null))
        {
            throw new NullPointerException();
        }

        String proj;
        String rec;

        // For the admin handler the key is the project; for personalsetup the key is the user id
        // and the project is "*"; any other handler ignores the key and uses "*".
        if ("admin".equals(handlerName))
        {
            proj = key;
            rec = null;
        }
        else if ("personalsetup".equals(handlerName))
        {
            proj = "*";
            rec = key;
        }
        else
        {
            proj = "*";
            rec = null;
        }

        UrlBuilder ret = url.getHandlerUrl(1, handlerName, proj, -98311);

        if (rec != null)
        {
            URLspec.printParam(ret, "userid", rec);
        }

        URLspec.printParam(ret, "page", page);

        URLspec.printParam(ret, objectParamName, objectParamValue);

        // h_referer is added from cancel only when the current URL has none, so an existing cancel
        // target is kept.
        if (url.getParam("h_referer") == null)
        {
            URLspec.printParam(ret, "h_referer", cancel(ctx));
        }

        return ret.toString();
    }

    @Override
    public final String viewAdminObject(Context ctx, String keyParamName, String keyParamValue,
            String viewType, String containerAlias, String adminObjectName)
    {
        if ((containerAlias == null) || (adminObjectName == null))
        {
            throw new NullPointerException();
        }

        return viewAdminObjectCommon(ctx, keyParamName, keyParamValue, viewType,
                "setting",
                SimplePropertyNameMapper.ns(containerAlias, adminObjectName));
    }

    @Override
    public final String viewAdminObjectCollection(Context ctx, String keyParamName,
            String keyParamValue, String viewType, String containerAlias, String collectionName)
    {
        if ((containerAlias == null) || (collectionName == null))
        {
            throw new NullPointerException();
        }

        return viewAdminObjectCommon(ctx, keyParamName, keyParamValue, viewType,
                SimplePropertyNameMapper.ns(containerAlias, "tab"),
                SimplePropertyNameMapper.ns(containerAlias, collectionName));
    }

    @Override
    public final String viewAdmin(Context ctx, String keyParamName, String keyParamValue,
            String viewType)
    {
        return viewAdminObjectCommon(ctx, keyParamName, keyParamValue, viewType, null, null);
    }

    private final String viewAdminObjectCommon(Context ctx, String keyParamName,
            String keyParamValue, String viewType, String objectParamName, String objectParamValue)
    {
        if (viewType == null)
        {
            throw new NullPointerException();
        }

        String proj;
        // A "proj" key supplies the project itself; any other key leaves the current spec's
        // project in place and is printed as an ordinary parameter below.
        if ("proj".equals(keyParamName))
        {
            proj = keyParamValue;
        }
        else
        {
            proj = url.getProj();
        }

        UrlBuilder ret = url.getViewUrl(1, viewType, proj, -98321);

        if ((keyParamName != null) && (keyParamValue != null))
        {
            URLspec.printParam(ret, keyParamName, keyParamValue);
        }

        // viewAdmin passes null for both the object parameter name and value.
        URLspec.printParam(ret, objectParamName, objectParamValue);

        if (url.getParam("h_referer") == null)
        {
            URLspec.printParam(ret, "h_referer", cancel(ctx));
        }

        return ret.toString();
    }

    @Override
    public final String serverSetup()
    {
        return serverAdmin();
    }

    @Override
    public final String serverSetup(String page)
    {
        return serverAdmin(page);
    }

    @Override
    public final String projectSetup()
    {
        // A spec spanning several projects sends "*" instead of a single project.
        if (url.hasMultipleProjs())
        {
            return projectAdmin("*");
        }
        return projectAdmin(url.getProj(false));
    }

    @Override
    public final String projectSetup(Project project)
    {
        return projectAdmin(project.getName());
    }

    @Override
    public final String projectSetup(Project project, String page)
    {
        return projectAdmin(project.getName(), page);
    }

    @Override
    public final String projectSetup(String page)
    {
        if (url.hasMultipleProjs())
        {
            return projectAdmin("*", page);
        }
        return projectAdmin(url.getProj(false), page);
    }

    @Override
    public final String userSettings(User user)
    {
        return userAdmin(user.getId());
    }

    @Override
    public final String userSettings(User user, String page)
    {
        return userAdmin(user.getId(), page);
    }

    @Override
    public final String projectPermissions(Project project)
    {
        return projectAdmin(project.getName(), "permissions");
    }

    @Override
    public final String userPreferences(User user)
    {
        return userAdmin(user.getId(), UserSetup.PREFS_PAGE);
    }

    @Override
    public final String digestSettings(User user)
    {
        // DIGEST_TABS adds user_tab=user_subscriptions_digest to the subscriptions page.
        return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, DIGEST_TABS, null);
    }

    @Override
    public final String digestUnsubscribe(User user)
    {
        final UrlBuilder ret = url.getGwtViewUrl(2, "unsubscribe", -102405);
        // The z parameter holds DigestUnsubscribe's value for this user; the mask differs from the
        // admin links because this is a view, not a handler.
        URLspec.printParam(ret, "z",
                DigestUnsubscribe.getUserParameterValue(user));
        return ret.toString();
    }

    @Override
    public final String subscriptionSettings(User user)
    {
        return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, Collections.emptyMap(), null);
    }

    @Override
    public final String watchlistSettings(User user)
    {
        return userAdmin(user.getId(), UserSetup.SUBSCRIPTIONS_PAGE, WATCHLIST_TABS, null);
    }

    @Override
    public final String personalInfoSettings(User user)
    {
        return userAdmin(user.getId(), UserSetup.INFO_PAGE, Collections.emptyMap(), null);
    }

    @Override
    public final String permissionsSettings(User user)
    {
        return userAdmin(user.getId(), UserSetup.PERMISSIONS_PAGE, Collections.emptyMap(), null);
    }

    @Override
    public final String createOrEditUserProfile(User user)
    {
        if (user == null)
        {
            return fqlink(PROFILE_NOT_FOUND);
        }

        // GWT skins get the profile-settings view with rec set to the user id; other skins get a
        // fixed profile-edit path. Both are fully qualified.
        if (url.isGwtSkin())
        {
            UrlBuilder ret = url.getGwtViewUrl(2,
                    "userprofile/settings/profile", null, -32833);
            URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
            return fqlink(ret.toString());
        }

        return fqlink("/traction/profile/edit/" + user.getId());
    }

    @Override
    public final String userDetails(User user)
    {
        if (user == null)
        {
            return fqlink(PROFILE_NOT_FOUND);
        }

        if (url.isGwtSkin())
        {
            UrlBuilder ret = url.getGwtViewUrl(2, "userprofile", null,
                    -32833);
            URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
            return fqlink(ret.toString());
        }

        return fqlink("/traction/profile/" + user.getId());
    }

    @Override
    public final String userPermalink(User user)
    {
        if (user == null)
        {
            return fqlink(PROFILE_NOT_FOUND);
        }

        // Always the plain profile path, whatever the skin, so it can serve as a permalink.
        return fqlink("/traction/profile/" + user.getId());
    }

    @Override
    public final String singleUser(final User user, final String type)
    {
        if (user == null)
        {
            return fqlink(PROFILE_NOT_FOUND);
        }

        UrlBuilder ret;
        // Same rec=<user id> form on both kinds of skin; only the builder differs, GWT view versus
        // plain view.
        if (url.isGwtSkin())
        {
            ret = url.getGwtViewUrl(2, type, null, -32833);
        }
        else
        {
            ret = url.getViewUrl(2, type, null, -32833);
        }

        URLspec.printParam(ret, "rec", String.valueOf(user.getId()), false);
        return fqlink(ret.toString());
    }

    @Override
    public final String action(String action)
    {
        // When the current URL already has an action, a copy replaces it so it does not appear
        // twice; otherwise it is appended to the current URL.
        if (url.getParam("action") != null)
        {
            URLspec u = url.copy();
            u.setParam("action", action);
            return u.toString();
        }

        UrlBuilder ret = url.getCurrentUrl(2, -1);
        URLspec.printParam(ret, "action", action);
        return ret.toString();
    }

    @Override
    public final String makeUrlUnique(String url)
    {
        // "&cacheid=" is 9 characters, so i + 9 is where its value starts. Example:
        // "x?a=1&cacheid=5&b=2" becomes "x?a=1&cacheid=<n>&b=2"; when the marker is absent,
        // "&cacheid=<n>" is appended.
        final int i = url.indexOf("&cacheid=");
        if (i == -1)
        {
            return url + "&cacheid=" + rand.nextInt();
        }

        final int amp = url.indexOf('&', i + 9);
        if (amp == -1)
        {
            return url.substring(0, i + 9) + rand.nextInt();
        }

        return url.substring(0, i + 9) + rand.nextInt() + url.substring(amp);
    }

    @Override
    public final String skin(String skin)
    {
        // Same replace-or-append rule as action().
        if (url.getParam("skin") != null)
        {
            URLspec u = url.copy();
            u.setParam("skin", skin);
            return u.toString();
        }

        UrlBuilder ret = url.getCurrentUrl(2, -1);

        URLspec.printParam(ret, "skin", skin);
        return ret.toString();
    }

    @Override
    public final String cancel(Context context)
    {
        // The context must be a Context_ for the cast. The referer path is already converted, so
        // the second conversion matters for the start-page fallback.
        return convertFromGwtUrl(getBaseCancelURL((Context_) context, true));
    }

    @Override
    public final String help(Context context)
    {
        return fqlink(context.getTractionView().getHelpLinkUrl());
    }

    @Override
    public final String print(Context context)
    {
        URLspec u = url.copy();
        // The skin object is cleared and moved to the skin parameter as "print"; client, lang,
        // style and theme are cleared so that they are not carried into the print URL.
        u.setSkin(null); // skin is now specified as a parameter
        u.setParam("skin", "print");
        u.setParam("client", null);
        u.setParam("lang", null);
        u.setParam("style", null);
        u.setParam("theme", null);

        TractionUrl_ ret = new TractionUrl_((Context_) context, u);

        UrlParam.setTypeForNormalUrl(ret, context);
        UrlParam.stickForView(context, ret);
        UrlParam.keepUniversalParameters(ret);

        return ret.toString();
    }

    @Override
    public final String rss(Context context, String skin)
    {
        URLspec u = url.copy();

        // Feed URLs are fully qualified and cover all dates: sdate is removed and edate is set to
        // "all".
        u.setFullyQualifyMode(2);
        u.setParam("skin", (skin != null) ? skin : "rss");

        u.removeSdate(true);
        u.setEdate("all");
        u.setSkin(null); // skin is specified as a parameter
        u.setType(getTypeForRssUrl());

        TractionUrl_ ret = new TractionUrl_((Context_) context, u);

        UrlParam.keepForView(context, ret);
        // Signed-in users get authenticate=true, while visitors get a plain feed URL.
        if (!context.getUser().isVisitor())
        {
            ret.setParameter("authenticate", "true");
        }
        return ret.toString();
    }

    private final String getTypeForRssUrl()
    {
        // There's the old style URLs and the new style URLs, turn it into something we know
        // about (old style)
        String type = ViewType.gwtrpcTypeToNormalType(ObjectUtils.defaultIfNull(url.getType(),
                "rchron"));

        if (SimplePropertyNameMapper.ns("userprofile",
                "dashboard").equals(type))
        {
            type = "userprofile";
        }

        // for some types, only certain view types can handle global dates, so
        // default to something more appropriate
        switch (type)
        {
            case "multi":
                // multi alone should always default to rchron
                type = "rchron";
                break;

            case "np":
            case "home":
            case "single":
                if (StringUtils.isBlank(url.getParam("section")))
                {
                    // drop back to rchron if no section given
                    type = "rchron";
                }
                break;

            case "userprofile":
                if (StringUtils.isBlank(url.getParam("section")))
                {
                    // drop back to authored by if no section given
                    type = "authoredby";
                }
                break;
        }

        return type;
    }

    @Override
    public final CTractionUrl getUrl(Context context)
    {
        // Wraps this generator's own spec, not a copy, so the returned URL starts from the spec as
        // it stands now.
        return new TractionUrl_((Context_) context, url);
    }

    @Override
    public final String fullyQualify(String link)
    {
        return fqlink(link);
    }

    @Override
    public final String toString()
    {
        return url.toString();
    }

    public final boolean getEncodePermalinksMode()
    {
        return encodePermalinks;
    }

    /**
     * Per-instance calendar reused by moveSlice; each call sets its time before adding, so no
     * offset carries over from an earlier call.
     */
    private final Calendar cal = DateFormats.getGregorianCalendar();

    public final String recenter(Date date)
    {

        String d = null;

        // Formats up to five times and keeps the first result of at most 8 characters, logging
        // longer ones. If all five are longer, the last one is still used.
        for (int i = 0; i < 5; i++)
        {
            d = RsDateParser.urlformat().format(date);
            if (d.length() > 8)
            {
                Debug.err.println(i + "A:" + " strange recenterDate: " + d + " date.toString(): "
                        + date.toString() + " date: " + date);
            }
            else
            {
                break;
            }
        }

        return recenter(d);
    }

    public final String recenter(String date)
    {
        // A long date is logged but still used; the current type is kept and sdate is replaced.
        if (date.length() > 8)
        {
            Debug.err.println("B: strange recenterDate: " + date);
        }

        UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), null,
                -69635);

        URLspec.printParam(ret, "sdate", date);

        return ret.toString();
    }

    @Override
    public final String draft(TractionId id)
    {
        if (id == null)
        {
            return "#";
        }

        // getOriginal is applied to the id before the entry URL is built; draft and published
        // differ only in drafts=t or drafts=f.
        id = id.getOriginal();

        UrlBuilder ret = singleEntryNotPermalink(id.getProject().getName(), id.getEntry());

        URLspec.printParam(ret, "drafts", "t");

        return ret.toString();
    }

    @Override
    public final String published(TractionId id)
    {
        if (id == null)
        {
            return "#";
        }

        id = id.getOriginal();

        UrlBuilder ret = singleEntryNotPermalink(id.getProject().getName(), id.getEntry());

        URLspec.printParam(ret, "drafts", "f");

        return ret.toString();
    }

    /**
     * Returns the builder rather than text, so callers such as draft and published can add
     * parameters.
     */
    public final UrlBuilder singleEntryNotPermalink(String project, int entry)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, "single", project,
                -6308065);

        URLspec.printParam(ret, "rec", String.valueOf(entry));

        return ret;
    }

    private final String singleEntry(String project, int entry)
    {
        // Permalink mode decides between a fully qualified permalink path and a normal
        // single-entry view.
        if (url.getPermalinkMode())
        {
            return permalink(project, entry);
        }
        return singleEntryNotPermalink(project, entry).toString();
    }

    public final String singleEntryPlain(String project, int entry)
    {
        // The project is resolved by id or name into an entry id; the mask 0 differs from
        // singleEntryNotPermalink's.
        return singleEntryPlain(Engine.atoms.getProjectFromIdOrName(project).getEntryId(entry));
    }

    public final String singleEntryPlain(TractionId id)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, "single",
                id.getProject().getName(), 0);

        URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));

        return ret.toString();
    }

    public final String permalink(String project, int entry)
    {
        // Example: project "dev", entry 12 gives the root followed by "/traction/permalink/dev12",
        // with "dev" URL-encoded when the flag is on.
        return (fqlink("/traction/permalink/" + (encodePermalinks
                ? UrlUtil.getUrlEncoding(project) : project) + entry));
    }

    private final String ellipsis(String pj, int entry, int item)
    {
        String type = url.getType();
        // With no type, or on "np" or "home" views, the link goes to the entry. Otherwise it stays
        // on the current view with brief=n and the id appended; the project falls back to the
        // spec's.
        if (type == null || type.equals("np") || type.equals("home"))
        {
            return singleEntry(pj != null ? pj : url.getProj(), entry);
        }

        UrlBuilder ret = url.getGwtViewUrl(2, null, -69761);
        URLspec.printParam(ret, "brief", String.valueOf('n'));
        URLspec.appendToURL(ret,(pj != null ? pj : url.getProj()) + entry + ".0" + item);

        return ret.toString();
    }

    public final String rsNavigate(String rsExpr)
    {
        // rsNavigate uses the GWT view builder; rsEmbed below uses the plain one. Both add the
        // server's default project when the spec has none.
        UrlBuilder ret = url.getGwtViewUrl(0, null, null, -16385);

        URLspec.printParam(ret, "rs", rsExpr);

        if (url.getProj() == null)
        {
            URLspec.printParam(ret, "proj", ServerAdmin.getDefaultProjectName());
        }
        return ret.toString();
    }

    public final String rsEmbed(String rsExpr)
    {

        UrlBuilder ret = url.getViewUrl(0, null, null, -16385);

        URLspec.printParam(ret, "rs", rsExpr);

        if (url.getProj() == null)
        {
            URLspec.printParam(ret, "proj", ServerAdmin.getDefaultProjectName());
        }

        return ret.toString();
    }

    private final String label(LabelName ln, int status, Date sdate)
    {
        String urlLnKey;
        String urlProjKey;

        // Global labels use project "*" and a "::*:" prefix on the local name; for example
        // "urgent" becomes "::*:urgent".
        Project proj = ln.getProject();
        if (proj == null)
        {
            urlProjKey = "*";

            urlLnKey = "::*:" + ln.getLocalName();
        }
        else
        {
            urlProjKey = proj.getKey();
            urlLnKey = ln.getLocalName();
        }

        return labelShared(urlLnKey, urlProjKey, status, sdate);
    }

    private final String labels(Iterable<? extends LabelName> labelNames, int status, Date sdate,
            Project current)
    {
        // Each name is rendered relative to the current project, and the names are joined with ','
        // into the cat value.
        Iterable<String> labelNameStrings = Iterables.transform(labelNames,
                (ln) -> ln.getName(current));

        String urlProjKey;
        if (current == null)
        {
            urlProjKey = "*";
        }
        else
        {
            urlProjKey = current.getKey();
        }

        return labelShared(StringUtil.join(labelNameStrings, ','), urlProjKey, status, sdate);
    }

    private final String labelShared(String urlReadyLabelNamesStr, String urlProjKey, int status,
            Date sdate)
    {
        // Exclude all parameters that are overridden

        int flags = -6361137;

        // the sdate parameter is printed below, so exclude it as well
        if (sdate != null)
        {
            flags &= 0xfffffffd;
        }

        // The status picks the view type through labelViewType; cat and, when given, sdate are
        // printed after it.
        UrlBuilder ret = url.getGwtViewUrl(2, labelViewType(status), urlProjKey,
                flags);

        URLspec.printParam(ret, "cat", urlReadyLabelNamesStr);

        if (sdate != null)
        {
            // sdate is formatted with DateFormats' URL date format.
            URLspec.printParam(ret, "sdate",
                    DateFormats.getUrlDateFormat().format(sdate));
        }

        return ret.toString();
    }

    private final String labelViewType(int status)
    {
        // Status 101 gives "addcatpresent", 1 "addcat", 1001 "remcatgone", 11 "remcat"; any other
        // status, including 0, gives "cat".
        switch (status)
        {
            default:
                return "cat";

            case 101:
                return "addcatpresent";

            case 1:
                return "addcat";

            case 1001:
                return "remcatgone";

            case 11:
                return "remcat";
        }
    }

    public final String userAdmin(String username)
    {
        // The user is looked up by name and only the id is used.
        return userAdmin(Engine.atoms.getUser(username).getId());
    }

    public final String userAdmin(int userid)
    {
        return userAdmin(userid, null);
    }

    public final String userAdmin(String username, String page)
    {
        return userAdmin(username, page, null);
    }

    public final String userAdmin(String username, String page, String anchor)
    {
        return userAdmin(Engine.atoms.getUser(username).getId(), page, anchor);
    }

    public final String userAdmin(int userid, String page)
    {
        return userAdmin(userid, page, (String) null);
    }

    public final String userAdmin(int userid, String page, String anchor)
    {
        return userAdmin(userid, page, Collections.emptyMap(), anchor);
    }

    public final String userAdmin(int userId, String page, Map<String, String> tabs, String anchor)
    {
        // Built-in accounts get "#" instead of an admin link.
        if (AbstractUniqueUserIdentifier.isBuiltInUserAccountId(userId))
        {
            // don't produce an admin link for built-in user accounts - just
            // produce a dummy link instead
            return "#";
        }
        URLspec modurl = url.copy();
        // Any current userid is cleared from the copy before the target id is printed below.
        modurl.setParam("userid", null);

        UrlBuilder ret = modurl.getHandlerUrl(1, "personalsetup", -98311);

        URLspec.printParam(ret, "userid", String.valueOf(userId));

        if (page != null)
        {
            URLspec.printParam(ret, "page", page);
        }

        // Each tab entry becomes a parameter; for example DIGEST_TABS adds
        // user_tab=user_subscriptions_digest.
        for (Map.Entry<String, String> t : tabs.entrySet())
        {
            URLspec.printParam(ret, t.getKey(), t.getValue());
        }

        if (anchor != null)
        {
            // An anchor becomes the URL fragment, added after all parameters.
            ret.addFragment(anchor);
        }

        return ret.toString();
    }

    private final String slice(String slicename)
    {
        // edate holds the slice name, such as "week" or "all", while the current view type is
        // kept.
        UrlBuilder ret = url.getGwtViewUrl(2, null, -69637);
        URLspec.printParam(ret, "edate", slicename);
        return ret.toString();
    }

    /**
     * Instance version of moveSliceOnUrl: it builds a URL and leaves the spec unchanged. The slice
     * units are the same. "all" keeps the current URL unless rec stepping applies, and an
     * unrecognised edate returns the current URL at once, before rec stepping is checked.
     */
    private final String moveSlice(int amount)
    {
        // Need to move by one slice, in desired direction
        String type = null;
        UrlBuilder ret = null;
        int calunit = 0, calinc = 0;
        String edate;

        edate = url.getEdate();
        if (edate == null)
        {
            edate = url.getDefaultEdate();
        }

        if (StringUtils.isEmpty(edate) || edate.equalsIgnoreCase("day"))
        {
            calunit = Calendar.DATE;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("week"))
        {
            calunit = Calendar.DATE;
            calinc = 7;
        }
        else if (edate.equalsIgnoreCase("month"))
        {
            calunit = Calendar.MONTH;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("quarter"))
        {
            calunit = Calendar.MONTH;
            calinc = 3;
        }
        else if (edate.equalsIgnoreCase("year"))
        {
            calunit = Calendar.YEAR;
            calinc = 1;
        }
        else if (edate.equalsIgnoreCase("all"))
        {
            ret = url.getGwtViewUrl(2, type, -1);
        }
        else
        {
            // unknown slice: don't move
            ret = url.getGwtViewUrl(2, type, -1);
            return ret.toString();
        }

        // Record stepping replaces even the URL chosen for "all". Example: rec "7", amount 1 gives
        // rec=8.
        if (shouldMoveSliceAsRec())
        {
            int recid = Integer.parseInt(url.getRec());
            recid += amount;
            ret = url.getGwtViewUrl(2, type, -65);
            URLspec.printParam(ret, "rec", String.valueOf(recid));
        }
        else if (ret == null)
        {
            Date curdate;
            curdate = (url.getSdate() == null ? new Date()
                    : RsDateParser.urlformat().parse(url.getSdate(), new ParsePosition(0)));
            if (curdate == null)
            {
                throw new MessageException(
                        "sdate=" + url.getSdate() + " is not a valid date format.");
            }
            cal.setTime(curdate);
            // Example: month slice, amount -1, forward 1 and backward 1 gives −1 × 1 = one month
            // earlier, written back as sdate.
            cal.add(calunit, calinc * (amount * (url.getForwardSlice() + url.getBackwardSlice() - 1)));

            ret = url.getGwtViewUrl(2, type, -3);
            URLspec.printParam(ret, "sdate", RsDateParser.urlformat().format(cal.getTime()));
        }
        return ret.toString();
    }

    private final boolean shouldMoveSliceAsRec()
    {
        return shouldMoveSliceAsRec(url);
    }

    private final String view_with_proj(String type, String proj)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, type, proj, -102401);
        return ret.toString();
    }

    public final String correction(String project, int ref, String fqname)
    {
        // History view of entry ref in the given project, with fqname appended after rec.
        UrlBuilder ret = url.getGwtViewUrl(1, "history",
                project, -6361185);
        URLspec.printParam(ret, "rec", String.valueOf(ref));
        URLspec.appendToURL(ret, fqname);
        return ret.toString();
    }

    private final String showReferences_(TractionId id, String xreftype)
    {
        // The xrefs view of the id's entry; xtype is "" for all types, a unique id, or a negated
        // standard type.
        UrlBuilder ret = url.getGwtViewUrl(2,
                "xrefs", id.getProject().getName(),
                -6361329);
        URLspec.printParam(ret, "rec", String.valueOf(id.getEntry()));
        URLspec.printParam(ret, "xtype", xreftype);
        return (ret.toString());
    }

    public final String serverAdmin()
    {
        return serverAdmin(null);
    }

    public final String serverAdmin(String page)
    {
        UrlBuilder ret = url.getHandlerUrl(1, "serversetup", -98311);
        // page is printed only when given, so serverAdmin() links to the handler's default page.
        if (page != null)
        {
            URLspec.printParam(ret, "page", page);
        }
        return ret.toString();
    }

    public final String projectAdmin(String project)
    {
        UrlBuilder ret = url.getHandlerUrl(1, "admin",
                project, -98311);
        return ret.toString();
    }

    public final String projectAdmin(String project, String page)
    {
        // page is printed as given, with no null check.
        UrlBuilder ret = url.getHandlerUrl(1, "admin",
                project, -98311);
        URLspec.printParam(ret, "page", page);
        return ret.toString();
    }

    /**
     * Fully-qualifies a link relative to this URLgen's root.
     * 
     * @param urlStr
     *            the url string to fully-qualify; may be null.
     * @return null if <code>urlStr</code> is null. A non-empty
     *         <code>urlStr</code> that doesn't start with "/" is returned
     *         directly, as is any <code>urlStr</code> when there is no root.
     *         Otherwise the root followed by <code>urlStr</code> is returned.
     */
    public final String fqlink(String urlStr)
    {
        if (urlStr == null)
        {
            return null;
        }

        if (!urlStr.isEmpty() && urlStr.startsWith("/") == false)
        {
            return urlStr;
        }

        final String root = url.getRoot();
        if (StringUtils.isBlank(root))
        {
            return urlStr;
        }

        // Example: root "R" and "/traction/x" give "R/traction/x"; an empty urlStr also gets the
        // root.
        return root + urlStr;
    }

    public final URLspec getUrlspec()
    {
        return url;
    }

    private final String page(String pg, String cancelURL)
    {
        // Keeps the current handler context and sets page; h_referer is only added when the
        // current URL has none.
        UrlBuilder ret = url.getOtherUrl(0, -98305, 0, true);

        // Just in case we started without a cancel URL
        if (url.getParam("h_referer") == null)
        {
            URLspec.printParam(ret, "h_referer", cancelURL);
        }
        URLspec.printParam(ret, "page", pg);
        return ret.toString();
    }

    public final String localFile(File file)
    {
        String fileUrl = getLocalFileUrl(file);

        if (fileUrl == null)
        {
            return null;
        }

        // Without a user context the URL is returned unchecked; with one, the security manager
        // must grant READ on that URL path, otherwise the result is null.
        final UserContext userContext = url.getUserContext();
        if (userContext == null)
        {
            return fileUrl;
        }

        if (userContext.getSecurityManager().checkFileQ(fileUrl, Permission.READ))
        {
            return fileUrl;
        }

        return null;
    }

    @Override
    public final String pageName(PageName name)
    {
        if (name == null)
        {
            return null;
        }

        // A null name gives null; GWT skins get an anchor route, other skins a path.
        if (url.isGwtSkin())
        {
            return pageNameGwt(name);
        }

        return pageNameNormal(name);
    }

    private final String pageNameGwt(PageName name)
    {
        // Example: project "dev", name "Home" gives "/traction#/page/dev/Home", with each part
        // URL-encoded; assigned names use their current name.
        StringBuilder ret = new StringBuilder("/traction");
        ret.append("#").append(GWT_ANCHOR_PATH_PAGE_PREFIX);

        Project proj = name.getProject();

        if (proj != null)
        {
            UrlUtil.printUrlEncoding(ret, proj.getName());
            ret.append('/');
        }

        UrlUtil.printUrlEncoding(ret, (name.isAssigned() ? name.getCurrentName() : name.getName()));

        return ret.toString();
    }

    private final String pageNameNormal(PageName name)
    {
        // Same layout as the GWT form but as a real path, for example "/traction/page/dev/Home".
        StringBuilder ret = new StringBuilder("/traction/page/");

        Project proj = name.getProject();

        if (proj != null)
        {
            UrlUtil.printUrlEncoding(ret, proj.getName());
            ret.append('/');
        }

        UrlUtil.printUrlEncoding(ret, (name.isAssigned() ? name.getCurrentName() : name.getName()));

        return ret.toString();
    }

    @Override
    public final String pageNameHistory(PageName name)
    {
        if (name == null)
        {
            return null;
        }

        // proj is "*" for global names (see getPageNameProjectParameterValue); the name parameter
        // uses getName even for assigned names.
        UrlBuilder ret = url.getGwtViewUrl(2,
                "pagenamehistory", getPageNameProjectParameterValue(name),
                0);

        URLspec.printParam(ret, "name", name.getName());

        return ret.toString();
    }

    @Override
    public final String pageNameIdHistory(PageName name)
    {
        if (name == null)
        {
            return null;
        }

        UrlBuilder ret = url.getGwtViewUrl(2,
                "pagenameidhistory", getPageNameProjectParameterValue(name),
                0);

        // Identifies the page name by numeric id instead of text, so the link follows the id
        // rather than a particular name.
        URLspec.printParam(ret, "nameid", String.valueOf(name.getId()));

        return ret.toString();
    }

    @Override
    public final String project(Project project)
    {
        if (project != null)
        {
            // The project name is always encoded through URLspec.encodeProject, whatever the
            // permalink-encoding flag.
            return (fqlink(
                    "/traction/space/" + URLspec.encodeProject(project.getName(), 0, true)));
        }

        return null;
    }

    @Override
    public final String section(TractionId containingEntry, Section section)
    {
        if (section == null)
        {
            return null;
        }

        String viewType = getSectionViewType(section);

        // A null view type yields null instead of a URL.
        if (viewType == null)
        {
            return null;
        }

        URLspec copy = url.copy();
        Project project;

        if (containingEntry == null)
        {
            project = null;
        }
        else
        {
            project = containingEntry.getProject();
            // With a containing entry, rec and the project come from it; without one, the copy
            // keeps its rec and no project is passed.
            copy.setRec(String.valueOf(containingEntry.getEntry()));
        }

        copy.setParam("section", section.getTitle());

        int removeMask = -32785;

        if (section.hasFocusRange())
        {
            removeMask &= ~6;
        }

        UrlBuilder ret = copy.getGwtViewUrl(2, viewType,
                (project != null) ? project.getName() : null, removeMask);

        return ret.toString();
    }

    @Override
    public final String indexType(IndexEntryType type)
    {
        return indexTypes(ImmutableSet.of(type));
    }

    @Override
    public final String indexTypes(Set<IndexEntryType> types)
    {
        UrlBuilder ret = url.getGwtViewUrl(2, url.getType(), null,
                -2166785);
        // tf holds the short query names of the types joined by ','.
        URLspec.printParam(ret, "tf", StringUtil.join(
                Iterables.transform(types, IndexEntryType::getShortQueryTypeName), ','));
        return ret.toString();
    }

    public final String getBaseChildURL(com.bralatix.sdk.File directory)
    {
        if (url.isGwtSkin())
        {
            // GWT skins get the "single" document view, built as for a file; other skins get the
            // directory's direct URL.
            return getGwtFileUrl(directory, null, "single", false);
        }

        return directory.getDirectURL(this);
    }

    private final String getSectionViewType(Section section)
    {
        Section.PropertyType propType = section.getPropertyType();

        // News pages map to "dashboard" on GWT skins and "np" otherwise; front pages to "home";
        // entries to "single"; user profiles to a namespaced dashboard or "userprofile"; every
        // other property type to "section".
        switch (propType)
        {
            case NEWSPAGE:
                return (url.isGwtSkin() ? "dashboard" : "np");

            case FRONTPAGE:
                return "home";

            case ENTRY:
                return "single";

            case USER_PROFILE:
                return (url.isGwtSkin()
                        ? SimplePropertyNameMapper.ns("userprofile",
                                "dashboard", '/')
                        : "userprofile");
        }

        return "section";
    }

    private final Date getUrlDateFromLabelEntry(Label label)
    {
        // If given
        String edate = url.getEdate();
        // No date is used when the slice is "all", either given explicitly or as the user's
        // default when no edate is present.
        if (/* Demanded All */
        "all".equalsIgnoreCase(edate)
                /*
                 * not demanded all, but default is
                 */
                || (edate == null && "all".equalsIgnoreCase(getDefaultTimeSlice())))
        {
            return null;
        }

        // Use the entry date for original labels, otherwise the sort date.
        if (label.getStatus() == 0)
        {
            // Status 0 uses the entry's date; any other status uses its sort date.
            return label.getItem().getEntry().getDate();
        }

        return label.getItem().getEntry().getSortDate();
    }

    private final String getDefaultTimeSlice()
    {
        // With no user on the spec, the server-wide default slice is used.
        User_ user = url.getUser();

        if (user == null)
        {
            return MasterPropStore.getDefaultUserDataInterpreter().getDefaultSlice();
        }

        return user.getUserDataInterpreter().getDefaultSlice();
    }
}
