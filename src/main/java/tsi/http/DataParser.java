package tsi.http;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.bralatix.sdk.RequestData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.file.AbstractTempFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.view.URLspec;

/**
 * Holds the parameter data received with a request, in raw form and
 * cleansed for use.
 */
public abstract class DataParser implements GetProperty, RequestData, com.bralatix.sdk.http.RequestData
{

    /**
     * Parameter names whose values are cleansed with the aggressive transformer.
     */
    private static final Set<String> PARAMETER_NAMES_REQUIRE_AGGRESSIVE_CLEANSING = ImmutableSet.of(
            "form", "module", "client", "theme", "lang", "style", "skin", "type", "handler", "page", "action",
            "fb_submit", "daemon", "listener", "event", "stickyparams", "h_referer",
            "origtype", "wassearch", "fromtype", "normalproj", "normalsdate", "normaledate", "proj", "rec",
            "cat", "section", "name", "nameid", "path", "url", "entryid", "curentry", "curitem", "collection",
            "cacheid", "avoidcache", "sort", "brief", "cvol", "max", "min", "sdate", "edate", "emptythreads",
            "new_drafts", "chunksize", "chunklastresultid", "numpages", "chunkshowall", "af", "tf", "ts", "tm",
            "setting", "tab", "inv", "adv", "daterange", "datetype", "extsearch-debug", "ed", "ld", "searchtype",
            "statuses", "types", "similarTo", "similarType", "templates", "h_referer", "username");

    /**
     * The label for a file description.
     */
    private static final String FILE_DESCRIPTION = "mdp_attachdesc";

    /**
     * Gets the default cleansing transformer to use. The default behavior is to use {@link Transformer#runtimeURLParameterValue()}.
     */
    public static final Transformer defaultCleansingTransformer()
    {
        // A new lookup on every call, so subclasses and static helpers all share one central
        // choice of transformer.
        return Transformer.runtimeURLParameterValue();
    }

    /**
     * Gets the default aggressive cleansing transformer to use. The default behavior is to use {@link Transformer#runtimeAggressiveURLParameterValue()}.
     */
    public static final Transformer defaultAggressiveCleansingTransformer()
    {
        return Transformer.runtimeAggressiveURLParameterValue();
    }

    /**
     * Gets a normal cleanse strategy which chooses between the normal transformer vs. the aggressive transformer based on if the parameter is
     * in {@link #PARAMETER_NAMES_REQUIRE_AGGRESSIVE_CLEANSING}.
     */
    public static final BiFunction<String, String, String> normalCleanserStrategy(Transformer normal, Transformer aggressive)
    {
        // The choice depends only on the exact parameter name; any name not in the set, including
        // case variants, gets the normal transformer.
        return (name, value) -> {
            if (PARAMETER_NAMES_REQUIRE_AGGRESSIVE_CLEANSING.contains(name)) {
                return aggressive.transform(value);
            } else {
                return normal.transform(value);
            }
        };
    }

    /**
     * Gets the default data cleanser to use. The default behavior depends on {@link #defaultCleansingTransformer()} and {@link #defaultAggressiveCleansingTransformer()}.
     */
    public static final BiFunction<String, String, String> defaultCleanser()
    {
        return normalCleanserStrategy(defaultCleansingTransformer(), defaultAggressiveCleansingTransformer());
    }

    /**
     * Gets the current request's query string parameters, sanitized with {@link #defaultCleanser()}.
     * Multiple values of a parameter are joined with commas.
     */
    public static final String getCleanQueryString(HttpServletRequest req)
    {
        List<String> allParams = new ArrayList<>();
        BiFunction<String, String, String> cleanser = defaultCleanser();
        for (Map.Entry<String, String[]> param : req.getParameterMap().entrySet()) {
            // All values of a parameter are joined with commas before cleansing, so the cleanser
            // sees the whole joined string; for example a=1&a=2 becomes a=1,2.
            allParams.add(param.getKey() + '=' + cleanser.apply(param.getKey(), FormUtil.join(param.getValue(), ",")));
        }
        return FormUtil.join(allParams, '&');
    }

    /**
     * Gets the current request's query string parameters, as contained within
     * <tt>parameterNames</tt>, sanitized with {@link #defaultCleanser()}.
     * Parameters without values are left out.
     */
    public static final String getCleanQueryStringForSpecificParameters(HttpServletRequest req, Set<String> parameterNames)
    {
        List<String> allParams = new ArrayList<>();
        BiFunction<String, String, String> cleanser = defaultCleanser();
        for (String paramName : parameterNames) {
            String[] values = req.getParameterMap().get(paramName);
            // Parameters that are absent or have no values are left out instead of being written
            // as name=.
            if (ArrayUtils.isNotEmpty(values)) {
                allParams.add(paramName + '=' + cleanser.apply(paramName, FormUtil.join(values, ",")));
            }
        }
        return FormUtil.join(allParams, '&');
    }

    /**
     * To be used by sub classes: finds the trigger named embedded in a set of parameter names.
     * <code>Trigger</code> names are set from submit buttons (/input tags/) on clients to enable the server to
     * determine the requested action in form submissions - typically a single <code>post</code> to the server with
     * many clickable actions designated by individual buttons on the form.
     *
     * @param names a list of parameter names, with the trigger embedded inside a name
     * @param reqdata an object which represents the request
     * @return the trigger, or the <code>fb_submit</code> value if no name holds a trigger; null if either argument is null
     */
    public static final String findTrigger(Iterator<String> names, com.bralatix.sdk.http.RequestData reqdata)
    {
        if (names == null || reqdata == null) {
            return null;
        }

        String currentName = null;
        int triggerStart = -1;
        int triggerEnd = -1;

        // Names are checked in iteration order and the first name that holds a trigger wins.
        while (names.hasNext()) {
            currentName = names.next();

            // A name ending in a dot holds the trigger before that dot.
            if (currentName.endsWith(".")) {
                // For "save." the trigger is "save": everything before the final dot.
                triggerEnd = currentName.length() - 1;
                triggerStart = 0;
                break;
            }

            // Otherwise a dot right before the last dot marks the end of the trigger.
            triggerEnd = currentName.lastIndexOf(46);
            // The triggerEnd > 0 test keeps charAt from running before index 0 when the last dot
            // is the first character.
            if (triggerEnd > 0 && currentName.charAt(--triggerEnd) == 46) {
                triggerStart = 0;
                break;
            }
        }

        if (triggerStart != -1) {
            return currentName.substring(triggerStart, triggerEnd);
        } else {
            // Fall back to the fb_submit parameter.
            return reqdata.getValue("fb_submit");
        }
    }

    /**
     * Gets a map of name-value pairs read from a data source, with each value cleaned by <code>cleanup</code>.
     */
    public static final Map<String, String> getCleanData(Map<String, String> rawData, BiFunction<String, String, String> cleanup)
    {
        // LinkedHashMap keeps the order of rawData, so parameter names come out in the order they
        // were added.
        Map<String, String> cleanData = new LinkedHashMap<>();
        Iterator<Map.Entry<String, String>> rawPairs = rawData.entrySet().iterator();
        while (rawPairs.hasNext()) {
            Map.Entry<String, String> rawPair = rawPairs.next();
            String name = rawPair.getKey();
            cleanData.put(name, cleanup.apply(name, rawPair.getValue()));
        }
        return cleanData;
    }

    /**
     * The servlet request that this parser is wrapping as a convenience.
     */
    protected final TsiServletRequest req;

    /**
     * All of the raw data for the current request.
     */
    private final Map<String, String> rawData = new LinkedHashMap<>();

    /**
     * The decoded raw data from the current request.
     */
    private Map<String, String> cleanData;

    /** Set by setCleanData; false hands out the raw values unchanged. */
    private boolean clean = true;

    /**
     * Whether or not the trigger has been found.
     */
    private boolean foundTrigger = false;

    /**
     * The action that is to be performed by an upstream consumer for the current request.
     */
    private String trigger = null;

    /**
     * Construct an instance of the DataParser for the given request.
     */
    /**
     * The servlet request this parser wraps; may be null.
     */
    public final TsiServletRequest getRequest()
    {
        return this.req;
    }

    public DataParser(TsiServletRequest req)
    {
        // req may be null; the header and cookie getters check for it, but getServletPath and
        // getPathInfo do not.
        this.req = req;
    }

    /**
     * Gets the value of the request parameter/property. Usually this will be the same as {@link #getValue(String)},
     * but implementation classes can choose to return something broader if so desired.
     */
    @Override
    public final String getProperty(String name)
    {
        return getValue(name);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.props.GetProperty#getPropertyNames()
     */
    @Override
    public final Set<String> getPropertyNames()
    {
        // Names come from rawData, so the "__escaped" companion names added by addValue appear
        // here too.
        return Collections.unmodifiableSet(rawData.keySet());
    }

    /**
     * Interprets the current request parameters to recreate a query string.
     *
     * @return A query string reconstructed from the request
     */
    public final String getCleanQueryString()
    {
        List<String> allParams = new ArrayList<>();
        for (String name : rawData.keySet()) {
            allParams.add(name + '=' + getValue(name));
        }
        return FormUtil.join(allParams, '&');
    }

    /**
     * Reconstructs the current request's query string parameters for the given
     * <tt>parameterNames</tt> which appear in the set.
     * <p>
     * See {@link #getCleanQueryStringForSpecificParameters(HttpServletRequest, Set)}.
     * </p>
     * @param parameterNames
     *            The <tt>Set</tt> of parameter names to include in reconstructing the query
     *            string
     * @return A query string reconstructed from the request
     */
    public final String getCleanQueryStringForSpecificParameters(Set<String> parameterNames)
    {
        List<String> allParams = new ArrayList<>();
        for (String name : parameterNames) {
            String value = getValue(name);
            if (value != null) {
                allParams.add(name + '=' + value);
            }
        }
        return FormUtil.join(allParams, '&');
    }

    /**
     * Add a parameter <code>name</code>-<code>value</code> pair.
     * <p>
     * If <code>name</code> is <code>null</code> do not add pair.
     * </p><p>
     * If <code>value</code> is <code>null</code> do not add pair.
     * </p><p>
     * If a pair with the same <code>name</code> already exists:
     * <ul>
     * <li>the previous pair will be replaced by a new pair whose <code>value</code>
     * is the string catenation of the values of the old pair and the new (using a
     * comma as the separator)</li>
     * <li>a new pair of <code>name</code> modified adding the "__escaped" suffix to
     * the given <code>name</code> is added.</li>
     * </ul>
     * </p>
     *
     * @param name The name of the parameter whose value one wishes to set.
     * @param value The value to be set to the given parameter name.
     */
    protected final void addValue(String name, String value)
    {
        if (name == null || value == null) {
            return;
        }
        // Repeated names build two entries. Adding a=x then a=y,z gives a="x,y,z" and a__escaped
        // with each value's commas escaped before joining, so the separate values can still be
        // told apart.
        String exist = rawData.get(name);
        if (exist != null) {
            String escaped_name = name + "__escaped";
            String escaped_value = FormUtil.escapeChars(value, ',');
            String escaped_exist = rawData.get(escaped_name);
            if (escaped_exist != null) {
                escaped_value = escaped_exist + "," + escaped_value;
            } else {
                escaped_value = FormUtil.escapeChars(exist, ',') + "," + escaped_value;
            }
            rawData.put(escaped_name, escaped_value);
            value = exist + "," + value;
        }
        // When cleanData already exists, it is updated with the same per-name strategy as
        // cleanse(), and the __escaped entry is not copied into it.
        rawData.put(name, value);
        // Also update the one we give to the world
        if (cleanData != null) {
            //only set if already computed
            cleanData.put(name, clean ? getCleanser().apply(name, value) : value);
        }
    }

    protected final void addValue(UrlUtil.KeyValuePair pair)
    {
        addValue(pair.getKey(), pair.getValue());
    }

    protected final void addValues(Map<String, String> values)
    {
        for (Map.Entry<String, String> value : values.entrySet()) {
            addValue(value.getKey(), value.getValue());
        }
    }

    /**
     * Adds each value in the list provided to the set of values for the
     * given parameter name. (Note that this method calls {@link #addValue}
     * <code>values.length</code> times.)
     * <code>null</code> reassurance for both <code>name</code> and
     * <code>values</code>.
     * <p>
     * See {@link #addValue(String, String)}.
     * </p>
     *
     * @param name The name of the parameter whose value one wishes to set.
     * @param values List of values to be added to the given parameter name.
     */
    protected final void addValues(String name, String[] values)
    {
        if (name == null || values == null) {
            return;
        }

        for (int i = 0; i < values.length; i++) {
            addValue(name, values[i]);
        }
    }

    /**
     * Sets a (parameter) name-value pair from the current set of request parameters.
     * <p>
     * If <code>name</code> is <code>null</code>, it is inappropriate to set a name-value pair, and so the pair won't be set.
     * If <code>value</code> is <code>null</code>, this is the same as removing the name-value pair, so {@link #removeValue(String)} will be invoked instead.
     * </p><p>
     * Setting an parameter's value will affect any future calls to {@link #getValue(String)} for the <code>name</code> parameter.
     * </p><p>
     * The same name-value pair will be reflected via {@link #getProperty(String)}.
     * </p>
     * @param name the name of the parameter
     * @param value the value to set for the parameter
     */
    @Override
    public final void setValue(String name, String value)
    {
        if (name != null) {
            if (value != null) {
                // cleanData is used without a null check, so this must only run after cleanse();
                // before that it throws NullPointerException.
                cleanData.put(name, clean ? getCleansingTransformer().transform(value) : value);
                rawData.put(name, value);
            } else {
                removeValue(name);
            }
        }
    }

    /**
     * Removes a parameter name and its associated value from the current list of request parameters.
     * <p>
     * If <code>name</code> is <code>null</code>, it is inappropriate to remove a null name from parameters, so nothing happens.
     * </p><p>
     * If <code>name</code> isn't an actual parameter name, nothing happens.
     * </p>
     * @param name
     */
    public final void removeValue(String name)
    {
        if (name != null) {
            // cleanData is used without a null check, so this must only run after cleanse().
            cleanData.remove(name);
            rawData.remove(name);
        }
    }

    /**
     * Get the (String) value of the desired data parameter.
     *
     * @param name The name of the parameter whose value is being sought.
     * @return The value of the given parameter.
     */
    @Override
    public final String getValue(String name)
    {
        if (name == null) {
            return null;
        }
        // Before cleanse() each read cleanses the raw value again, and always with the normal
        // transformer; after it, values reflect the per-name strategy.
        if (cleanData != null) {
            return cleanData.get(name);
        } else {
            String value = rawData.get(name);
            if (value == null) {
                return null;
            }
            return getCleansingTransformer().transform(value);
        }
    }

    /**
     * Get the <i>raw</i> (String) value of the desired data parameter <i>without</i> cleaning.
     * <p>
     * This method should be used with great caution.
     * </p>
     *
     * @param name The name of the parameter whose value is being sought.
     * @return The value of the given parameter.
     *
     * @see #getValue(String)
     * @see #getCleansingTransformer()
     * @see #defaultCleansingTransformer()
     * @see #defaultCleanser()
     */
    /** Both RequestData interfaces give the same default; the 7.1 one is used. */
    @Override
    public List<String> getValues(String name)
    {
        return com.bralatix.sdk.http.RequestData.super.getValues(name);
    }

    public final String getRawValue(String name)
    {
        if (name == null) {
            return null;
        }
        return rawData.get(name);
    }

    /**
     * Decodes and saves each parameter value found in rawData; the decoded
     * parameter values can be retreived via {@link #getValue(String)}.
     * Does nothing if this was already done.
     */
    /**
     * Fixes the values handed out from here on: cleansed as by cleanse() when clean is true, or
     * the raw values as given when false (for requests the server makes itself).
     */
    protected final void setCleanData(boolean clean)
    {
        this.clean = clean;
        cleanData = clean
                ? getCleanData(rawData, getCleanser())
                : new LinkedHashMap<>(rawData);
    }

    protected final void cleanse()
    {
        // Runs only once; values added later are kept in sync by addValue and setValue instead.
        if (cleanData == null) {
            cleanData = getCleanData(rawData, getCleanser());
        }
    }

    /**
     * Applies the description given with the request to the uploaded file.
     * <p>
     * This will save the file with the updated description if requested.
     * This is not critical to the uploading and could fail, we log an error if
     * we cannot finish, but we do not intervene or cancel the upload.
     * </p>
     *
     * @param singleFile
     */
    protected final void applyFileDescription(TempFile singleFile)
    {
        if (singleFile == null) {
            return; //avoid need for useless tests upstream.
        }

        //Only overwrite the description if one was typed in.
        String desc = getProperty(FILE_DESCRIPTION);
        // A blank description is ignored, so a file keeps whatever description it already had.
        if (StringUtils.isNotBlank(desc)) {
            singleFile.setDescription(desc);
            try {
                singleFile.save();
            } catch (IOException e) {
                // A failed save is only logged; the upload itself still goes ahead.
                Debug.logError(e, "Failed to apply description to uploaded file " + singleFile);
            }
        }
    }

    /**
     * The per-name cleanser built from this parser's normal and aggressive transformers; cleanse(),
     * setCleanData and addValue all use it.
     */
    private final BiFunction<String, String, String> getCleanser()
    {
        return normalCleanserStrategy(getCleansingTransformer(), getAggressiveCleansingTransformer());
    }

    /**
     * Gets the appropriate cleansing transformer to use. The default behavior is to use {@link #defaultCleansingTransformer()}.
     * <p>
     * Overriding this method allows you to customize the cleansing transformer used when sanitizing query string parameters.
     * </p>
     *
     * @see #defaultCleansingTransformer()
     * @see #defaultCleanser()
     */
    protected Transformer getCleansingTransformer()
    {
        return defaultCleansingTransformer();
    }

    /**
     * Gets the aggressive cleansing transformer to use. The default behavior is to use {@link #defaultAggressiveCleansingTransformer()}.
     * <p>
     * Overriding this method allows you to customize the aggressive cleansing transformer used when sanitizing query string parameters.
     * </p>
     *
     * @see #defaultAggressiveCleansingTransformer()
     * @see #defaultCleanser()
     */
    protected Transformer getAggressiveCleansingTransformer()
    {
        return defaultAggressiveCleansingTransformer();
    }

    /**
     * Gets an uploaded file by field name, if sent.
     */
    public TempFile getFile(String name)
    {
        return null;
    }

    /**
     * Gets all uploaded files regardless of name, if they exist.
     */
    public List<? extends AbstractTempFile> getFiles()
    {
        return Collections.emptyList();
    }

    /*
     ***********************************************************************************
     * Servlet request wrapper methods
     ***********************************************************************************
     */

    /**
     * All parameters in the order they were added, each name with its value as {@link #getValue(String)} gives it.
     */
    public final Map<String, String> asMap()
    {
        final Map<String, String> ret = new LinkedHashMap<>();
        for (String name : rawData.keySet()) {
            ret.put(name, getValue(name));
        }
        return ret;
    }

    /**
     * Gets all of the names of the parameters held by this parser.
     */
    @Override
    public final Iterator<String> getParameterNames()
    {
        // Needs cleanse() to have run first; cleanData is read without a null check.
        return Iterators.unmodifiableIterator(cleanData.keySet().iterator());
    }

    /**
     * Gets a header value from the requests headers, if one exists.
     *
     * @see TsiServletRequest#getHeader(String)
     */
    @Override
    public final String getHeaderValue(String name)
    {
        if (req == null) {
            return null;
        }
        return req.getHeader(name);
    }

    /**
     * Gets the value of the cookie with the specified name, if one exists.
     *
     * @see #getCookie(String)
     */
    @Override
    public final String getCookieValue(String cookieName)
    {
        Cookie cookie = getCookie(cookieName);
        if (cookie == null) {
            return null;
        }
        return cookie.getValue();
    }

    /**
     * Gets a cookie with the specified name, if one exists.
     *
     * @see TsiServletRequest#getCookie(String)
     */
    public final Cookie getCookie(String cookieName)
    {
        if (req == null) {
            return null;
        }
        return req.getCookie(cookieName);
    }

    /**
     * Creates a new <code>URLspec</code> with respect to this <code>DataParser</code>.
     *
     * @see URLspec
     * @return A new <code>URLspec</code> with respect to this <code>DataParser</code>
     */
    public URLspec createURL()
    {
        return new URLspec(this);
    }

    /**
     * Gets the trigger for this request. This is the action to perform for the action page.
     *
     * @return the trigger for this request
     * @see #findTrigger(Iterator, RequestData)
     */
    @Override
    public String findTrigger()
    {
        // The search is done only once; the result is remembered.
        if (!foundTrigger) {
            // The flag is set before the search, so the search is never repeated, even when it
            // finds null.
            foundTrigger = true;
            // The search runs over the cleansed names, and the fb_submit fallback reads the
            // cleansed value through getValue.
            trigger = findTrigger(cleanData.keySet().iterator(), this);
        }

        return trigger;
    }

    /**
     * Returns a string that lists all of this data-parser's parameter names and their values.
     */
    @Override
    public String toString()
    {
        StringBuilder ret = new StringBuilder();
        Iterator<String> e = getParameterNames();
        ret.append("====================\n");
        ret.append("Parameters:\n");
        while (e.hasNext()) {
            String name = e.next();
            ret.append(name + "=" + getValue(name) + "\n");
        }
        ret.append("====================\n");
        return ret.toString();
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.RequestData#getServletPath()
     */
    @Override
    public String getServletPath()
    {
        return req.getServletPath();
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.RequestData#getPathInfo()
     */
    @Override
    public String getPathInfo()
    {
        return req.getPathInfo();
    }
}
