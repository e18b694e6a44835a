/*
 * Renders the link for the scope's current entry. It picks a URL generator from the tag's type
 * attribute and asks either the entry or that generator for the matching URL. The simple,
 * no-search and default generators are derived from the scope's current URL and kept as scope
 * global variables, keyed by generator kind plus that URL, so later tags on the same current URL
 * reuse them. The normal generator is kept under a fixed key instead. eval handles the
 * missing-entry case, getUrl does the type dispatch, and getRelatedType supplies the related kind.
 */
package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

public class EntryUrl extends Tag {

    public final static String ATTR_TYPE = "type";
    public final static String ATTR_RELATED = "related";

    public final static String TYPE_CURRENT = "current";
    public final static String TYPE_NORMAL  = "normal";
    public final static String TYPE_SIMPLE  = "simple";
    public final static String TYPE_HISTORY  = "history";
    public final static String TYPE_NOSEARCH  = "nosearch";
    public final static String TYPE_COMMENTS  = "comments";
    public final static String TYPE_PERMALINK  = "permalink";
    public final static String TYPE_EXACTENTRY  = "exactentry";
    public final static String TYPE_DRAFT       = "draft";
    public final static String TYPE_PUBLISHED    = "published";
    public final static String TYPE_ORIGINAL    = "original";
    public final static String TYPE_RELATED     = "related";

    /**
     * Each generator kind is also the prefix of its cache key.
     */
    private final static String KEY_ENTRYURL_URLGEN =             "entry.url.urlgen";
    private final static String KEY_ENTRYURL_URLGEN_SIMPLE =      "entry.url.urlgen.simple";
    private final static String KEY_ENTRYURL_URLGEN_NORMAL =      "entry.url.urlgen.normal";
    private final static String KEY_ENTRYURL_URLGEN_NOSEARCH =    "entry.url.urlgen.nosearch";

    
    // cache key combines the generator type with the current url
    private final static TractionUrlGenerator getCache(Scope scope, String urlGenType){
        // The key embeds the current URL, so a generator derived for one current URL is never
        // returned for another; kind entry.url.urlgen.simple with a current URL printing as /a
        // gives the key entry.url.urlgen.simple_/a.
        final String cacheKey = urlGenType + "_"+scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        // A null result means a miss, and the callers then build and store a generator.
        final TractionUrlGenerator t = scope.getGlobalVariable(cacheKey, TractionUrlGenerator.class);
        Debug.sdltag.println("EntryUrl.getCache found ", t);
        return t;
    }
    
    private final static void setCache(Scope scope, String urlGenType, TractionUrlGenerator save){
        // This must build exactly the same key as getCache, or stored generators would never be
        // found again.
        final String cacheKey = urlGenType + "_"+scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        Debug.sdltag.println("EntryUrl.setCache stored ", cacheKey, "=", save);
        scope.setGlobalVariable(cacheKey, save);
    }
    
    protected final static TractionUrlGenerator getSimpleUrlgen(Scope scope){
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE);
        if(ret == null){
            final Context context = scope.getContext();
            final TractionUrl simple =
                    context.getSdkFactory().createUrl(scope.getCurrentUrlGenerator().getUrl(context).getFullyQualified());
            simple.removeSdate(true);
            ret = simple.getUrlGenerator();
            setCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE, ret);
        }
        return ret;
    }
    
    private final static TractionUrlGenerator getNormalUrlgen(Scope scope){
        // The key does not include the current URL, so once set this generator is reused for every
        // current URL. It comes from the context's URL, not from the current generator.
        TractionUrlGenerator ret = scope.getGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL, TractionUrlGenerator.class);
        if(ret == null){
            ret = scope.getContext().getUrl().getUrlGenerator();
            scope.setGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL, ret);
        }
        return ret;
    }
    
    private final static TractionUrlGenerator getNoSearchUrlgen(Scope scope){
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH);
        if(ret == null){
            // Takes the current URL's copy(), drops its find part and resumes the normal date
            // range before taking its generator.
            final TractionUrl nosearch = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
            nosearch.removeFind();
            nosearch.resumeNormalDateRange();
            ret = nosearch.getUrlGenerator();
            setCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH, ret);
        }
        return ret;
    }
    
    protected final static TractionUrlGenerator getCurrentUrlgen(Scope scope){
        return scope.getCurrentUrlGenerator();
    }
    
    protected final static TractionUrlGenerator getDefaultUrlgen(Scope scope){
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN);
        if(ret == null){
            final Configuration config = scope.getContext().getViewAssembly().getConfiguration();
            // The simpleentrylinks setting, false when absent, chooses between the simple
            // generator and the current one. Once the choice is cached for a current URL, the
            // setting is not read again for that URL.
            if(SimpleProperties.loadBoolean(config, "simpleentrylinks", /*default*/ false)){
                ret = getSimpleUrlgen(scope);
            }else{
                ret = getCurrentUrlgen(scope);
            }
            setCache(scope, KEY_ENTRYURL_URLGEN, ret);
        }
        return ret;
    }
    public EntryUrl(Configuration config) {
        super(config);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        final Entry entry = scope.getCurrentEntry();
        // Without an entry, a warning is logged and '#' is printed in place of a URL.
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            out.print('#');
            return;
        }
        out.print(getUrl(scope, entry));
    }
    
    protected String getUrl(Scope scope, Entry entry){
        final TractionId show = entry.getTractionId();
        final String type = getAttributeValue(ATTR_TYPE, scope);
        // With no type attribute, the default generator is used, which the simpleentrylinks
        // setting chooses.
        if (type == null) {
            return entry.getTitleURL(getDefaultUrlgen(scope));
        }
        switch (type) {
            case TYPE_CURRENT: {
                return entry.getTitleURL(getCurrentUrlgen(scope));
            }
            case TYPE_RELATED:{
                // A blank or missing related attribute falls back to the default title URL.
                // Otherwise the link targets the entry's original id with that related kind.
                final String relatedType = getRelatedType(scope, entry);
                if(StringUtils.isBlank( relatedType )){
                    return entry.getTitleURL(getDefaultUrlgen(scope));
                }
                return getCurrentUrlgen(scope).singleEntryRelated(show.getOriginal(), relatedType);
            }
            case TYPE_SIMPLE: {
                return entry.getTitleURL(getSimpleUrlgen(scope));
            }
            // The history, comments and original links pass show.getOriginal(), while exactentry,
            // draft and published pass the full id.
            case TYPE_HISTORY: {
                return getDefaultUrlgen(scope).history(null, show.getOriginal());
            }
            case TYPE_EXACTENTRY:{
                return getDefaultUrlgen(scope).exactEntry( show );
            }
            case TYPE_NOSEARCH: {
                return entry.getTitleURL(getNoSearchUrlgen(scope));
            }
            case TYPE_COMMENTS: {
                return getDefaultUrlgen(scope).comment(show.getOriginal());
            }
            case TYPE_PERMALINK: {
                return entry.getPermalink(getDefaultUrlgen(scope));
            }
            case TYPE_DRAFT:{
                return getDefaultUrlgen(scope).draft(show);
            }
            case TYPE_PUBLISHED:{
                return getDefaultUrlgen(scope).published(show);
            }
            case TYPE_ORIGINAL:{
                return getNormalUrlgen(scope).singleEntry(show.getOriginal());
            }
            // normal has an empty body and falls through to default, which also handles any
            // unrecognised type value.
            case TYPE_NORMAL:{
            }
            default: {
                return entry.getTitleURL(getNormalUrlgen(scope));
            }
        }
    }

    /**
     * Reads the related attribute. The method is protected so a subclass can supply the related
     * kind another way.
     */
    protected String getRelatedType(Scope scope, Entry entry){
        return getAttributeValue(ATTR_RELATED, scope);
    }
    
}
