/*
 * Prints a URL for the current entry, chosen by the type attribute, or '#' when no entry is in
 * scope. Each kind of URL comes from a URL generator derived from the scope's current generator.
 * The derived generators are stored as global scope variables, so later evaluations reuse them
 * instead of rebuilding them. getUrl maps each type to a generator and to the generator method
 * that builds the link, and falls back to the normal generator for unknown types.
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

    public static final String ATTR_TYPE = "type";
    public static final String ATTR_RELATED = "related";

    public static final String TYPE_CURRENT = "current";
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_SIMPLE = "simple";
    public static final String TYPE_HISTORY = "history";
    public static final String TYPE_NOSEARCH = "nosearch";
    public static final String TYPE_COMMENTS = "comments";
    public static final String TYPE_PERMALINK = "permalink";
    public static final String TYPE_EXACTENTRY = "exactentry";
    public static final String TYPE_DRAFT = "draft";
    public static final String TYPE_PUBLISHED = "published";
    public static final String TYPE_ORIGINAL = "original";
    public static final String TYPE_RELATED = "related";

    /**
     * The base key stores the default generator, and the suffixed keys store the simple, normal
     * and no-search variants.
     */
    private static final String KEY_ENTRYURL_URLGEN            = "entry.url.urlgen";
    private static final String KEY_ENTRYURL_URLGEN_SIMPLE     = KEY_ENTRYURL_URLGEN + ".simple";
    private static final String KEY_ENTRYURL_URLGEN_NORMAL     = KEY_ENTRYURL_URLGEN + ".normal";
    private static final String KEY_ENTRYURL_URLGEN_NOSEARCH   = KEY_ENTRYURL_URLGEN + ".nosearch";

    /*
     * This looks for a cached URL generator in the global scope, keyed by the type
     * and the current URL.
     */
    private static final TractionUrlGenerator getCache(Scope scope, String urlGenType) {
        // The key joins the generator kind and the current URL, e.g. "entry.url.urlgen.simple_"
        // followed by that URL, so a different current URL misses the cache and a new generator is
        // built.
        String cacheKey = urlGenType + "_" + scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        TractionUrlGenerator cached = scope.getGlobalVariable(cacheKey, TractionUrlGenerator.class);
        Debug.sdltag.println("EntryUrl.getCache found ", cached);
        return cached;
    }
    
    private static final void setCache(Scope scope, String urlGenType, TractionUrlGenerator save) {
        // Must build exactly the same key as getCache, or stored generators would never be found
        // again.
        String cacheKey = urlGenType + "_" + scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        Debug.sdltag.println("EntryUrl.setCache stored ", cacheKey, "=", save);
        scope.setGlobalVariable(cacheKey, save);
    }

    protected static final TractionUrlGenerator getSimpleUrlgen(Scope scope) {
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE);
        if (ret == null) {
            Context context = scope.getContext();
            // Rebuilds the current URL from its fully qualified form through the SDK factory, then
            // strips its sdate part before taking its generator.
            TractionUrl simple = context.getSdkFactory().createUrl(
                    scope.getCurrentUrlGenerator().getUrl(context).getFullyQualified(), context);
            simple.removeSdate(true);
            ret = simple.getUrlGenerator();
            
            setCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE, ret);
        }
        return ret;
    }

    private static final TractionUrlGenerator getNormalUrlgen(Scope scope) {
        // Uses the URL from the context directly, cached in the global scope.
        TractionUrlGenerator ret = scope.getGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL, 
                TractionUrlGenerator.class);
        // Unlike the getCache keys, this key carries no current URL.
        if (ret == null) {
            ret = scope.getContext().getUrl().getUrlGenerator();
            scope.setGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL, ret);
        }
        return ret;
    }

    private static final TractionUrlGenerator getNoSearchUrlgen(Scope scope) {
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH);
        if (ret == null) {
            TractionUrl nosearch = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
            // The find part is removed and the date range returned to normal before the generator
            // is taken.
            nosearch.removeFind();
            nosearch.resumeNormalDateRange();
            ret = nosearch.getUrlGenerator();

            setCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH, ret);
        }
        return ret;
    }

    protected static final TractionUrlGenerator getCurrentUrlgen(Scope scope) {
        return scope.getCurrentUrlGenerator();
    }

    /*
     * calculates the default url generator for the entry.  returns the
     * simple url generator if simple entry links are enabled in the view
     * configuration, the current url generator otherwise.  does a cache
     * check to keep from repeatedly hitting the same redundant url
     * calculations.
     */
    protected static final TractionUrlGenerator getDefaultUrlgen(Scope scope) {
        // The chosen generator is cached under the base key, so the view's simpleentrylinks
        // setting is read only on a cache miss for the current URL.
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN);
        if (ret == null) {
            Configuration config = scope.getContext().getViewAssembly().getConfiguration();
            // With simpleentrylinks true, the sdate-free simple generator is used; any other
            // value, including absence, gives the current generator.
            if (SimpleProperties.loadBoolean(config, "simpleentrylinks", false) == true) {
                ret = getSimpleUrlgen(scope);
            } else {
                // in all other cases use the current one.
                ret = getCurrentUrlgen(scope);
            }
            
            setCache(scope, KEY_ENTRYURL_URLGEN, ret);
        }
        return ret;
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        Entry entry = scope.getCurrentEntry();
        if (entry == null) {
            logMissingObjectWarning(scope, Entry.class);
            // A lone '#' keeps the output usable as an href when there is no entry.
            out.print('#');
            return;
        }
        out.print(getUrl(scope, entry));
    }

    protected String getUrl(Scope scope, Entry entry) {
        TractionId show = entry.getTractionId();

        String type = getAttributeValue(ATTR_TYPE, scope);

        // sometimes used as default, but not always.
        if (type == null) {
            // The type is checked for null before the switch, because switching on a null String
            // throws NullPointerException.
            return entry.getTitleURL(getDefaultUrlgen(scope));
        }

        // Each type maps either to a title URL from a chosen generator or to a specific generator
        // method. History, comments, original and related pass the entry's original id rather than
        // its own id; e.g. type="comments" returns the default generator's comment link for the
        // original id.
        switch (type) {
        case TYPE_CURRENT:
            return entry.getTitleURL(getCurrentUrlgen(scope));
        case TYPE_SIMPLE:
            return entry.getTitleURL(getSimpleUrlgen(scope));
        case TYPE_NORMAL:
            return entry.getTitleURL(getNormalUrlgen(scope));
        case TYPE_HISTORY:
            return getDefaultUrlgen(scope).history(null, show.getOriginal());
        case TYPE_EXACTENTRY:
            return getDefaultUrlgen(scope).exactEntry(show);
        case TYPE_NOSEARCH:
            return entry.getTitleURL(getNoSearchUrlgen(scope));
        case TYPE_COMMENTS:
            return getDefaultUrlgen(scope).comment(show.getOriginal());
        case TYPE_PERMALINK:
            return entry.getPermalink(getDefaultUrlgen(scope));
        case TYPE_DRAFT:
            return getDefaultUrlgen(scope).draft(show);
        case TYPE_PUBLISHED:
            return getDefaultUrlgen(scope).published(show);
        case TYPE_ORIGINAL:
            // The only case that pairs the normal generator with something other than a title URL:
            // a single-entry link to the original id.
            return getNormalUrlgen(scope).singleEntry(show.getOriginal());
        case TYPE_RELATED:
            String relatedType = getRelatedType(scope, entry);
            // A blank related attribute falls back to the default title URL. Otherwise the current
            // generator builds a single-entry link to the original id with that related type.
            if (StringUtils.isBlank(relatedType)) {
                return entry.getTitleURL(getDefaultUrlgen(scope));
            } else {
                return getCurrentUrlgen(scope).singleEntryRelated(show.getOriginal(), relatedType);
            }
        default:
            // Unknown types, such as "foo", get the normal generator's title URL.
            return entry.getTitleURL(getNormalUrlgen(scope));
        }
    }

    /**
     * Overridable hook; the default reads the related attribute.
     */
    protected String getRelatedType(Scope scope, Entry entry) {
        return getAttributeValue(ATTR_RELATED, scope);
    }

}
