package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.http.RequestData;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.CookiePropStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Provides (protected) methods for concrete version of FormParser
 * to define how particular request parameters are returned.
 */
public abstract class FormParser extends ConfiguredElement
{
    /**
     * Preferred rapid selector mode.
     */
    public static final int RS_MODE_PREFERED = 0;

    /**
     * Specifies a search range.
     */
    public static final int RS_MODE_SEARCH = 1;

    /**
     * Specifies a Traction rscmd.
     */
    public static final int RS_MODE_COMMAND = 2;


    /**
     * Cookie that may carry the chunk size when the modern skin is used.
     */
    public static final String SEARCH_COOKIE = "TractionModernSearch";

    /**
     * The selected request instance.
     */
    public final TractionRequest req;

    /**
     * @return the context of the request.
     */
    public final Context getContext() { return req.getContext(); }

    /**
     * Null means no redirect; subclasses override to send the request elsewhere.
     */
    public String getRedirectURL() { return null; }

    /**
     * Get the current volume selection.
     */
    public abstract char getVolume();

    /**
     * Get the current project selection.
     * @return the project
     */
    public abstract String getProject();

    /**
     * Get the current user selection.
     * @return the user
     */
    public abstract String getTargetUser();

    /**
     * Get the selected labels.
     *
     * @return the labels.
     */
    public abstract String getLabels();

    /**
     * Get the selected reference types.
     * @return the reference types
     */
    public abstract String getReferenceTypes();

    /**
     * Get a date range for the current focus range.
     * @return the focus range
     */
    public abstract DateRange getFocusRange();

    /**
     * In cases where there is a custom focus range in effect, return true,
     * otherwise return false.
     * @return whether a custom focus range is set
     */
    public abstract boolean hasCustomFocusRange();

    /**
     * Get the current view type.
     * @return the view type
     */
    public abstract String getViewType();

    /**
     * Get the view action.
     * @return the view action
     */
    public abstract String getViewAction();

    /**
     * Get the rapid selector type.
     * @return the rapid selector type: either RS_MODE_PREFERED, RS_MODE_SEARCH or RS_MODE_COMMAND
     */
    public abstract int getRapidSelectorMode();

    /**
     * @return The rapid selection expression of the current request.
     */
    public abstract String getRapidSelectorExpr();

    /**
     * @return The rapid selection expression of the previous request.
     */
    public abstract String getPreviousRapidSelectorExpr();

    /**
     * @return the rapid selector error message. Can be null if no problems occurred.
     */
    public abstract String getRapidSelectorError();

    /**
     * Get the search expression input by the user.
     */
    public abstract String getFindExpression();

    /**
     * These return raw parameter strings; conversion into ids is left to the caller.
     */
    public abstract String getEntriesRequested();
    public abstract String getEntriesDisplayed();
    public abstract String getEntriesSelected();
    public abstract String getCurrentEntry();

    /**
     * Get the currently selected Item (for example, a search result with page number).
     */
    public abstract String getCurrentItem();

    /**
     * Get the paging offset.
     * @return the offset
     */
    public String getResultsOffset() { return getRequestParameterValue("offset"); }


    /**
     * Get the chunk size.
     * @return size of the return chunk
     */
    public String getChunkSize()
    {
        // Uses the context's current request rather than req, so the cookie fallback follows the
        // active skin.
        return parseChunkSize(getContext(), "chunksize");
    }

    public String getNumPages() { return getRequestParameterValue("numpages");}




    /**
     * Identify the clicked button, if any.
     * @return the click trigger
     */
    public String findTrigger() { return getRequestData().findTrigger(); }


    /**
     * Get the sticky parameters param.
     * @return stringified sticky parameters.
     */
    public String getStickyParams() { return getRequestParameterValue("stickyparams");}



    /**
     * Returns the volume containing the currently selected comment in the comment browser.
     */
    public abstract char getCommentVolume();
    
    
    
    /**
     * @return the draft preview mode of the request.
     */
    public abstract int isDraftPreviewMode();
    
    
    /**
     * Returns the names of the requested entry types.
     *
     * @return Set of entry type names or null if not present.
     */
    public Set<String> getRequestedEntryTypes() {
        // Delegates to the url parser so subclasses can override where the entry types come from.
        return getEntryTypeFilterFromUrl();
    }


    /**
     * Parses the optional "tf" query parameter and returns the names of the valid
     * index entry types it lists.
     *
     * @return The set of entry type names. If {@code tf} is not present (null) {@code null} is returned.
     */
    public Set<String> getEntryTypeFilterFromUrl()
    {
        // A present but empty "tf" still goes to the factory, so only a missing parameter yields
        // null.
        String typesFilterSepc = req.getRequestData().getValue("tf");

        if(typesFilterSepc == null)
            return null;


        // Names not valid for the index entry type factory are dropped, so the result can be an
        // empty set rather than null.
        return ServerConfiguration.getInstance().getIndexEntryTypeFactory().getValidTypesFromQueryFilterString(typesFilterSepc)
                .stream()
                .map(ConfiguredElement::getName)
                .collect(Collectors.toSet());
    }

    
    
    /**
     * Returns the requested authors.
     *
     * @return Set of {@link User}s or null if not present.
     */
    public Set<? extends User> getRequestedAuthors() {
        return getAuthorFilterFromUrl();
    }
    

    /**
     * Parses the optional "af" query parameter into users.
     *
     * @return the users, or null if the parameter is missing or names no users.
     */
    public Set<? extends User> getAuthorFilterFromUrl()
    {
        // Unlike "tf", this reads through getRequestParameterValue, the same request data.
        String authorFilter = getRequestParameterValue("af");

        if(authorFilter == null)
            return null;

        var authors = getContext().getSdkFactory().createUsersFromIdsOrNames(authorFilter);

        // An empty result is turned into null so callers treat "names no users" the same as "no
        // filter".
        if(authors.isEmpty())
            return null;

        return authors;
    }
    
            
    /**
     * Returns a list of section positions (including the positions of enclosed items) that are restricting the request.
     *
     * @return A list of zero or more section identifiers in the format @POSITION
     */
    public abstract List<String> getTargetSections();














    /**
     * Retrieve all (fqid, state) pairs listed in the "fqids" parameter,
     * i.e., a map of their FQIDs as key and their respective state hash as value.
     * <p>
     * If a FQID can't be parsed it is ignored with a warning.
     * If a state hash is missing ("") is used instead with a warning.
     *
     * @return The map of (fqid, state-hash) pairs.
     */
    @Beta
    public Map<Long, String> getRefreshRequestStates()
    {
        RequestData reqdata = getRequestData();
        Map<Long, String> fqid2hash = new LinkedHashMap<>();

        // Each listed id is looked up again as a parameter name to find its state hash.
        for(var fqidStr: SimpleProperties.loadSet(reqdata, "fqids"))
        {
            // Long.MIN_VALUE marks a failed conversion, so an fqid whose value really is
            // Long.MIN_VALUE is treated as unparsable and skipped.
            long fqid = NativeTypeConversion.stringToLong(fqidStr, Long.MIN_VALUE);
            if (fqid == Long.MIN_VALUE)
            {
                Debug.logWarning(Debug.formparser, new MessageException(fqidStr), "Can't convert this parameter to an FQID");
                continue;
            }

            String hash = reqdata.getValue(fqidStr);
            if (hash == null)
            {
                // A missing hash is stored as "" rather than dropping the entry, so the id is
                // still refreshed.
                Debug.logWarning(Debug.formparser, new MessageException("Missing hash for " + fqidStr + "."), "The state hash was missing");
                hash = "";
            }

            // The LinkedHashMap keeps the order of "fqids"; a repeated fqid keeps its first
            // position but takes the last hash.
            fqid2hash.put(fqid, hash);
        }

        return fqid2hash;
    }



    // Construction.
    // ============================================================

    /**
     * Creates a new form parser for the given configuration and request.
     *
     * @param config The configuration.
     * @param request The traction request to parse.
     */
    public FormParser(Configuration config, TractionRequest request)
    {
        super(config);

        // Rejected here so req, which is public and final, is never null for callers.
        Objects.requireNonNull(request, "request");
        this.req = request;
    }


    final protected RequestData getRequestData()
    {
        return req.getRequestData();
    }

    final protected String getRequestParameterValue(String parameter) { return getRequestData().getValue(parameter);}

    /** looks for the chunk size parameter, falling back to the search cookie for the modern skin. Returns null if neither is set. */
    public static final String parseChunkSize(Context context, String paramName)
    {
        RequestData reqdata = context.getRequest().getRequestData();
        String chunk = reqdata.getValue(paramName);

        // The cookie is consulted only when the parameter is absent and the skin named "modern" is
        // active; an explicit parameter always wins.
        if(chunk == null &&
                "modern".equals(context.getViewAssembly().getSkin().getName()))
        {
            // Get it from the cookie.
            String cookie = reqdata.getCookieValue(SEARCH_COOKIE);
            if(cookie != null)
            {
                // May still yield null if the cookie holds no chunk size.
                chunk = CookiePropStore.getChunkFromCookie(cookie);
            }
        }

        return chunk;
    }
}
