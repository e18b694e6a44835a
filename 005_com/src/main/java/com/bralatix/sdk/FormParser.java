package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.CookiePropStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Abstracts access to various parameters that are relevant to specific form processing needs during the generation of
 * the HTML pages that represent a Traction document collection.
 */
public abstract class FormParser extends ConfiguredElement
{
    // ---CONSTANTS:

    // -Search modes:
    /** unspecified. */
    public static final int RS_MODE_PREFERED = 0;
    /** search. */
    public static final int RS_MODE_SEARCH = 1;
    /** command. */
    public static final int RS_MODE_COMMAND = 2;

    /** Cookie name for search info. */
    public static final String SEARCH_COOKIE = "TractionModernSearch";

    // --ACCESSSORS

    /**
     * Parses chunksize parameter.
     */
    public static final String parseChunkSize(final Context context, final String chunkSizeParam) {
        // The request data comes from the context, not from the reqdata field, so this static
        // helper works before init has been called.
        RequestData reqdata = context.getRequest().getRequestData();
        // An explicit request parameter always takes priority; the cookie is read only when the
        // parameter is absent.
        String chunk = reqdata.getValue(chunkSizeParam);
        // if we didn't have one, check form cookie
        if (chunk == null && "modern".equals(context.getViewAssembly().getSkin().getName())) {
            // The cookie fallback applies only to the skin named "modern"; for any other skin a
            // missing parameter returns null.
            String cookie = reqdata.getCookieValue(SEARCH_COOKIE);
            if (cookie != null) {
                // The cookie value is passed on unparsed; CookiePropStore decides which part of it
                // holds the chunk size.
                chunk = CookiePropStore.getChunkFromCookie(cookie);
            }
        }
        // The result is the raw string or null; callers must parse it and handle a missing or
        // non-numeric value themselves.
        return chunk;
    }

    /**
     * This stays null until init is called, and every instance accessor that reads request values
     * dereferences it, so init must run before any of them.
     */
    public RequestData reqdata = null;

    /**
     * Initializer.
     */
    public void init(final RequestData reqdata) {
        // This replaces any earlier request data, so one parser reads only the most recent request
        // given to it.
        this.reqdata = reqdata;
    }

    /**
     * If this FormParser needs to redirect based on its values it will return the string.
     */
    public String getRedirectURL(final Context context) {
        // By default no redirect is needed; subclasses return a URL when their parsed values call
        // for one.
        return null;
    }

    /**
     * Returns the volume.
     */
    public abstract char getVolume();

    /**
     * Returns the project.
     */
    public abstract String getProject();

    /**
     * Parses target user.
     */
    public abstract String getTargetUser(Context context);

    /**
     * Returns the label specs.
     */
    public abstract String getLabels();

    /**
     * Returns the reference types specs.
     */
    public abstract String getReferenceTypes();

    /**
     * Returns the user specified focus date range.
     */
    public abstract DateRange getFocusRange();

    /**
     * Indicates whether or not the focus range has been specified by the user.
     * 
     * @return a boolean indicating if focus range has been specified by the user.
     */
    public abstract boolean hasCustomFocusRange();

    /**
     * Returns the view type specs.
     */
    public abstract String getViewType();

    /**
     * Returns the view action specs.
     */
    public abstract String getViewAction();

    /**
     * Returns the RapidSelector mode (one of RS_MODE_PREFERED, RS_MODE_SEARCH or RS_MODE_COMMAND).
     */
    public abstract int getRapidSelectorMode();

    /**
     * Parses Rapid selector expression.
     */
    public abstract String getRapidSelectorExpr(Context context);

    /**
     * Returns the previous Rapid selector expression specs.
     */
    public abstract String getPreviousRapidSelectorExpr();

    /**
     * Returns a Rapid selector error, if any, if this period specs is a result of a failed Rapid selector expr.
     */
    public abstract String getRapidSelectorError();

    /**
     * Returns the public find expression.
     */
    public abstract String getFindExpression();

    /**
     * Returns the entries requested.
     */
    public abstract String getEntriesRequested();

    /**
     * Returns the entries displayed.
     */
    public abstract String getEntriesDisplayed();

    /**
     * Returns the entries selected in the next page.
     */
    public abstract String getEntriesSelected();

    /**
     * Returns the entry currently under display at the client.
     */
    public abstract String getCurrentEntry();

    /**
     * Returns the item currently under display at the client.
     */
    public abstract String getCurrentItem();

    /**
     * Returns the offset of the first result to display.
     */
    public String getResultsOffset() {
        // This is the raw "offset" parameter, or null when the parameter is absent; no numeric
        // checking is done here.
        return reqdata.getValue("offset");
    }

    /**
     * Returns the number of entries to display per results page.
     */
    public String getChunkSize(Context context) {
        // "chunksize" is the parameter name; when it is absent, the modern skin's search cookie
        // can still supply a value.
        return parseChunkSize(context, "chunksize");
    }

    /**
     * Returns the number of pages that have been loaded into a page.
     */
    public String getNumPages() {
        return reqdata.getValue("numpages");
    }

    /**
     * Returns the action of the trigger form param as a string.
     */
    public String findTrigger() {
        return reqdata.findTrigger();
    }

    /**
     * Returns a String containing the names of sticky parameters.
     */
    public String getStickyParams() {
        return reqdata.getValue("stickyparams");
    }

    /**
     * Returns the comment volume as char.
     */
    public abstract char getCommentVolume();

    /**
     * Parse private-mode and draft-preview-mode.
     */
    public abstract int isDraftPreviewMode();

    /**
     * Gets the filter for entry types originally requested by the user when the results page was generated.
     * 
     * @return A set of {@link EntryType} names requested, or null if there is no filtering to be done.
     * 
     * @see #getEntryTypeFilterFromUrl()
     */
    public Set<String> getRequestedEntryTypes() {
        // This currently just delegates, so subclasses can override it to give a different source
        // than the URL.
        return getEntryTypeFilterFromUrl();
    }

    /**
     * Gets the 'tf' parameter from the URL, which indicates which entry types the user has asked for in the UI.
     * 
     * @return A set of {@link String names} for the valid {@link EntryType Post Types} in the parameter, or null if
     *         the parameter is not found.
     */
    public Set<String> getEntryTypeFilterFromUrl() {
        // A missing "tf" parameter means no filtering, which is reported as null rather than an
        // empty set.
        String typesFilterSepc = reqdata.getValue("tf");
        if (typesFilterSepc == null) {
            return null;
        }
        // The factory keeps only valid types, so unknown names in the spec drop out; if none are
        // valid, the result is an empty set, not null.
        return ServerConfiguration.getInstance().getIndexEntryTypeFactory()

                .getValidTypesFromQueryFilterString(typesFilterSepc).stream()

                .map(ConfiguredElement::getName)

                .collect(Collectors.toSet());
    }

    /**
     * Gets the filter for authors originally requested by the user when the results page was generated.
     * 
     * @return A set of {@link User}s, or null if there is no authors requested.
     */
    public Set<User> getRequestedAuthors() {
        return getAuthorFilterFromUrl();
    }

    /**
     * Gets the 'af' query parameter from the URL, which indicates which authors the user has asked for in the UI.
     * 
     * @return A set of {@link User users} for the authors from the user's selections in the UI, or null if the
     *         parameter
     *         is not found (or names no users).
     */
    public Set<User> getAuthorFilterFromUrl() {
        String authorFilter = reqdata.getValue("af");
        // A missing "af" parameter means no author filtering, reported as null.
        if (authorFilter == null) {
            return null;
        }
        // The "af" value may hold user ids or names; the factory resolves them into User objects.
        User[] authors =

                ServerConfiguration.getInstance().getSdkFactory()
                        .createUsersFromIdsOrNames(authorFilter);
        // If nothing resolves, the result is null, not an empty set, so callers treat it the same
        // as "no filter".
        if (authors.length == 0) {
            return null;
        }
        // The set is immutable, and duplicate users in the array collapse into one.
        return ImmutableSet.copyOf(authors);
    }

    /**
     * Parses the "targetsect" element from the POST data and verifies it maches the specified current section. If
     * "targetsect" is not present, or not valid, return an empty list.
     *
     * @param context - The request context.
     * @return List of Section IDs the client targeted, from the passed in current section, never null.
     */
    public abstract List<String> getTargetSections(Context context);

    /**
     * Gets the part of the request state that was generated browser-side (if present).
     * 
     * <p>
     * NOTE: this code assumes there is at most one potential set of state per fqid in the request.
     * 
     * @return The mapping of each requested fqid to the most recently cached {@link String} hash. A missing hash maps
     *         to an empty {@link String}. If no request state information is found, returns an empty {@link Map}.
     */
    @Beta
    public Map<Long, String> getRefreshRequestStates() {
        // A LinkedHashMap keeps fqids in the order they were loaded from the request.
        Map<Long, String> fqid2hash = new LinkedHashMap<>();
        for (String fqidStr : SimpleProperties.loadSet(reqdata, "fqids")) {

            // Long.MIN_VALUE serves as the parse-failure marker, so an fqid that really equals
            // Long.MIN_VALUE is skipped as if it were invalid.
            long fqid = NativeTypeConversion.stringToLong(fqidStr, Long.MIN_VALUE);
            if (fqid == Long.MIN_VALUE) {
                Debug.logWarning(Debug.formparser,
                                new MessageException(fqidStr),
                                "Can't convert this parameter to an FQID");
                // An unparseable entry is logged and skipped instead of failing the whole request.
                continue;
            }

            // Each fqid's hash is stored under a request parameter named by the fqid string
            // itself.
            String hash = reqdata.getValue(fqidStr);
            if (hash == null) {
                Debug.logWarning(Debug.formparser, new MessageException("Missing hash for " + fqidStr + "."), "The state hash was missing");
                // A missing hash becomes the empty string, as the method contract promises, so the
                // map never holds null values.
                hash = "";
            }
            // If two strings parse to the same fqid, the later one replaces the earlier hash.
            fqid2hash.put(fqid, hash);
        }

        return fqid2hash;
    }
}
