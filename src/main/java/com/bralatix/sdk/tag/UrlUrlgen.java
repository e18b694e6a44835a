package com.bralatix.sdk.tag;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.ResourceUtil;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This tag creates a url generator for a special style of URLs, and then
 * evaluates its children with that url generator as the current one.
 * 
 * The values for "type" are "normal", "simple", "nosearch", "extsearch" and
 * "extsearch_more". For the types "normal" and "nosearch", or when
 * "overridecontext" is true, the url of the context is changed to the url of
 * this tag while the children are evaluated.
 * 
 * @attr type "normal" for using the original request URL, "nosearch" to ignore
 *       any search arguments, "simple" to use a plain version of the current
 *       URL, "extsearch" / "extsearch_more" to keep / stick the url parameters
 *       of the current search engine
 * @attr fullyqualifylinks the fully qualify mode for links
 * @attr keep the names of url parameters to keep
 * @attr stick the names of url parameters to make "sticky"
 * @attr drop the names of url parameters to "drop"
 */
public class UrlUrlgen extends Tag {

    // (e.g., "normal"|"simple"|"nosearch"|"extsearch"|"extsearch_more")
    public static final String ATTR_TYPE = "type";

    public static final String ATTR_FULLYQUALIFYLINKS = "fullyqualifylinks";

    // (e.g., "true"|"false")
    public static final String ATTR_PERMALINKS = "permalinks";

    // (e.g., "skin-name")
    public static final String ATTR_SKIN = "skin";

    // (e.g., "true"|"false")
    public static final String ATTR_NOSKIN = "noskin";

    // (e.g., "url-parameter-name")
    public static final String ATTR_KEEP = "keep";

    // (e.g., "url-parameter-name")
    public static final String ATTR_STICK = "stick";

    // (e.g., "url-parameter-name")
    public static final String ATTR_DROP = "drop";

    // set current context url based on parameters
    // (e.g., "true"|"false")
    public static final String ATTR_OVERRIDE_CONTEXT = "overridecontext";

    //
    // If this is true, encode permalinks
    //
    public static final String ATTR_URL_ENCODE_PERMALINKS = "encodepermalinks";

    // Modes
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_SIMPLE = "simple";
    public static final String TYPE_NOSEARCH = "nosearch";
    public static final String TYPE_EXTSEARCH = "extsearch";
    public static final String TYPE_EXTSEARCH_MORE = "extsearch_more";

    public UrlUrlgen(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The url is computed before the new scope is created, so the type and attributes are read
        // against the outer url generator, not the one this tag installs.
        TractionUrl url = getUrl(scope);
        TractionUrlGenerator urlgen = getUrlGenerator(scope, url);
        // A child scope is used so the new url generator is visible only to the children and the
        // outer scope keeps its own.
        scope = scope.create(this);
        scope.setCurrentUrlGenerator(urlgen);
        // The try-with-resources restores the context url even if a child throws; when no override
        // is requested the no-op resource keeps the same shape.
        try (Resource changedMode = changeContextUrlIfRequested(scope, url)) {
            evalChildren(scope, out);
        }
    }

    protected final Resource changeContextUrlIfRequested(Scope scope, TractionUrl url) {
        if (getOverrideContextUrl(scope)) {
            return scope.getContext().changeUrlAndFullyQualifiedMode(url);
        } else {
            return ResourceUtil.NO_OP_RESOURCE;
        }
    }

    /**
     * Keep, stick and drop are applied in that order, so a name listed in both keep and drop ends
     * with the drop applied last.
     */
    protected final void keepStickAndDrop(Scope scope, TractionUrl url) {
        loadListFromAttrAndModify(scope, ATTR_KEEP, url, UrlUtil.URL_PARAMETER_NAMES_KEEP);
        loadListFromAttrAndModify(scope, ATTR_STICK, url, UrlUtil.URL_PARAMETER_NAMES_STICK);
        loadListFromAttrAndModify(scope, ATTR_DROP, url, UrlUtil.URL_PARAMETER_NAMES_DROP);
    }

    /**
     * A missing attribute, or one that cannot be converted to a list, leaves the url untouched;
     * each listed name is passed to the callback in list order.
     */
    protected final void loadListFromAttrAndModify(Scope scope, String attrName, TractionUrl url, UrlUtil.UrlModifierCallback<String> callback) {

        String attrVal = getAttributeValue(attrName, scope);
        if (attrVal == null) {
            return;
        }

        ArrayList<String> urlParameterNames = new ArrayList<>();
        if (!NativeTypeConversion.stringToList(attrVal, urlParameterNames)) {
            return;
        }

        for (String urlParameterName : urlParameterNames) {
            callback.modifyUrl(url, urlParameterName);
        }
    }

    /**
     * Compute the initial TractionUrl based on the type attribute, then apply
     * the keep, stick and drop attributes.
     */
    protected TractionUrl getUrl(Scope scope) {

        TractionUrl url = getUrlFromType(scope, getAttributeValue(ATTR_TYPE, scope, null));
        keepStickAndDrop(scope, url);
        return url;
    }

    /**
     * Compute the initial TractionUrl based on the type attribute.
     */
    protected final TractionUrl getUrlFromType(Scope scope, String type) {
        // A null type becomes the empty string so the switch never throws and falls through to the
        // default copy.
        type = ObjectUtils.getIfNull(type, "");

        switch (type) {
        case TYPE_NORMAL: {

            /*
             * Copy, so that the original request url isn't changed.
             */
            return scope.getContext().getOriginalUrl().copy();
        }
        case TYPE_NOSEARCH: {
            /*
             * Copy, so that the current url isn't changed.
             */
            TractionUrl noSearchUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();

            // remove any search that might be present.
            noSearchUrl.removeFind();

            // clear any date range as well.
            noSearchUrl.resumeNormalDateRange();

            return noSearchUrl;
        }
        case TYPE_SIMPLE: {

            Context context = scope.getContext();
            // Rebuilding from the fully qualified string gives a fresh url instead of a copy, and
            // only the sdate is then removed.
            TractionUrl simpleUrl = context.getSdkFactory().createUrl(scope.getCurrentUrlGenerator().getUrl(context).getFullyQualified());
            simpleUrl.removeSdate(true);
            return simpleUrl;
        }
        case TYPE_EXTSEARCH: {

            /*
             * the reason for this is to keep any parameters currently in the
             * url, like find,sdate, etc...
             */
            TractionUrl extSearchUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();

            /*
             * if there is a current search engine, keep the parameters that it
             * says to
             */
            SearchEngine engine = scope.getCurrent(SearchEngine.class);
            // Without a search engine in scope this is the same as the default case.
            if (engine != null) {
                for (String name : engine.getKeepUrlParameterNames()) {
                    extSearchUrl.keepParameter(name);
                }
            }
            return extSearchUrl;
        }
        case TYPE_EXTSEARCH_MORE: {

            /*
             * the reason for this is to keep any parameters currently in the
             * url, like find,sdate, etc...
             */
            TractionUrl extSearchMoreUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();

            /*
             * if there is a current search engine, make the parameters that it
             * names sticky
             */
            SearchEngine engine = scope.getCurrent(SearchEngine.class);
            if (engine != null) {
                // Unlike extsearch, these names are made sticky rather than just kept.
                for (String name : engine.getKeepUrlParameterNames()) {
                    extSearchMoreUrl.stickParameter(name);
                }
            }
            return extSearchMoreUrl;
        }
        // Unknown types, including an empty or missing type, use a copy of the current generator's
        // url.
        default: {
            /*
             * For all other types, use a copy of the url of the current url
             * generator, so that it isn't changed.
             */
            return scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        }
        }
    }

    /**
     * get the new "fully qualify links" setting for this url generator
     * 
     * @param scope
     * @return -1 for no change, otherwise the mode for the attribute value
     */
    private final int getNewFqMode(Scope scope) {

        // A missing attribute maps to -1, which getUrlGenerator treats as leaving the mode
        // unchanged.
        String fq = getAttributeValue(ATTR_FULLYQUALIFYLINKS, scope);

        if (fq == null) {
            return -1;
        }

        return UrlUtil.stringToFqMode(fq);
    }

    /**
     * normal and nosearch always override the context url; overridecontext is only consulted for
     * other types.
     */
    protected boolean getOverrideContextUrl(Scope scope) {
        String type = getAttributeValue(ATTR_TYPE, scope);
        if (TYPE_NORMAL.equals(type)) {
            return true;
        } else if (TYPE_NOSEARCH.equals(type)) {
            return true;
        } else {
            return getBooleanAttributeValue(ATTR_OVERRIDE_CONTEXT, scope);
        }
    }

    protected boolean getPermalinkMode(Scope scope) {
        return getBooleanAttributeValue(ATTR_PERMALINKS, scope);
    }

    protected boolean getEncodePermalinks(Scope scope) {
        return getBooleanAttributeValue(ATTR_URL_ENCODE_PERMALINKS, scope);
    }

    protected String getSkinName(Scope scope) {
        return getAttributeValue(ATTR_SKIN, scope);
    }

    protected boolean getRemoveSkin(Scope scope) {
        return getBooleanAttributeValue(ATTR_NOSKIN, scope);
    }

    /**
     * Each setter returns a generator that is reassigned, so every step builds on the previous
     * result; skin wins over noskin when both are given.
     */
    protected TractionUrlGenerator getUrlGenerator(Scope scope, CTractionUrl url) {
        TractionUrlGenerator urlgen = url.getUrlGenerator();

        urlgen = urlgen.setPermalinkMode(getPermalinkMode(scope));

        urlgen = urlgen.setEncodePermalinksMode(getEncodePermalinks(scope));

        String skinName = getSkinName(scope);
        if (skinName != null) {
            urlgen = urlgen.setSkin(url.getContext(), skinName);
        } else if (getRemoveSkin(scope)) {
            urlgen = urlgen.removeSkin(url.getContext());
        }

        int newFqMode = getNewFqMode(scope);
        if (newFqMode != -1) {
            urlgen = urlgen.setFullyQualifyMode(newFqMode);
        }

        return urlgen;
    }

}
