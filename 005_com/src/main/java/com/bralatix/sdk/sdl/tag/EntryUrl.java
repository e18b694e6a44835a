/*
 * Prints a URL for the current entry, or "#" when there is none, choosing the generator and the
 * kind of link from the type attribute. Three generators derived from the current one (simple, no
 * search, and default) are built once and cached in global scope variables. Each cache key joins
 * the kind with the current generator's URL, so each current URL gets its own entries. The normal
 * generator comes from the context URL and is cached under one fixed key. Type values not matched
 * by any branch fall back to a title URL from the normal generator.
 */
package com.bralatix.sdk.sdl.tag;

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
    public EntryUrl(Configuration config) {
        super(config);
    }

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
    
    private static final String KEY_ENTRYURL_URLGEN = "entry.url.urlgen";
    private static final String KEY_ENTRYURL_URLGEN_SIMPLE = "entry.url.urlgen.simple";
    private static final String KEY_ENTRYURL_URLGEN_NORMAL = "entry.url.urlgen.normal";
    private static final String KEY_ENTRYURL_URLGEN_NOSEARCH = "entry.url.urlgen.nosearch";
    
    /**
     * Copies the normalsdate and normaledate parameters back into the URL's sdate and edate. A
     * parameter that is missing leaves that value unchanged.
     */
    public static final void resumeNormalSliceAndProj(TractionUrl url) {
        String normalsdate = url.getParameter("normalsdate");
        if (normalsdate != null) {
            url.setSdate(normalsdate);
        }
        String normaledate = url.getParameter("normaledate");
        if (normaledate != null) {
            url.setEdate(normaledate);
        }
    }
    
    private static final TractionUrlGenerator getCache(Scope scope, String urlGenType) {
        // Example: the simple kind for a current URL U is stored under "entry.url.urlgen.simple_"
        // followed by U. A different current URL therefore never reuses that entry.
        String cacheKey = urlGenType+"_" + scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        TractionUrlGenerator t = (TractionUrlGenerator) scope.getGlobalVariable(cacheKey);
        Debug.sdltag.println("EntryUrl.getCache found ", t);
        return t;
    }
    private static final void setCache(Scope scope, String urlGenType, TractionUrlGenerator save) {
        String cacheKey = urlGenType+"_" + scope.getCurrentUrlGenerator().getUrl(scope.getContext()).toString();
        Debug.sdltag.println("EntryUrl.setCache stored ", cacheKey, "=", save);
        scope.setGlobalVariable(cacheKey, save);
    }
    
    protected static final TractionUrlGenerator getSimpleUrlgen(Scope scope) {
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE);
        if (ret == null) {
            Context context = scope.getContext();
            // The simple generator starts from the fully qualified current URL, with its sdate
            // removed.
            TractionUrl simple = context.getSdkFactory().createUrl(scope.getCurrentUrlGenerator().getUrl(context).getFullyQualified(), context);
            simple.removeSdate(true);
            ret = simple.getUrlGenerator();
            setCache(scope, KEY_ENTRYURL_URLGEN_SIMPLE, ret);
        }
        return ret;
    }
    private static final TractionUrlGenerator getNormalUrlgen(Scope scope) {
        // Cached under a fixed key that does not include the current URL, since it is built only
        // from the context URL.
        TractionUrlGenerator ret = (TractionUrlGenerator) scope.getGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL);
        if (ret == null) {
            ret = scope.getContext().getUrl().getUrlGenerator();
            scope.setGlobalVariable(KEY_ENTRYURL_URLGEN_NORMAL, ret);
        }
        return ret;
    }
    private static final TractionUrlGenerator getNoSearchUrlgen(Scope scope) {
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH);
        if (ret == null) {
            // Starts from copy() of the current URL. The find part is removed and the saved normal
            // dates are restored before the generator is taken.
            TractionUrl nosearch = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
            nosearch.removeFind();
            resumeNormalSliceAndProj(nosearch);
            ret = nosearch.getUrlGenerator();
            setCache(scope, KEY_ENTRYURL_URLGEN_NOSEARCH, ret);
        }
        return ret;
    }
    protected static final TractionUrlGenerator getCurrentUrlgen(Scope scope) {
        return scope.getCurrentUrlGenerator();
    }
    protected static final TractionUrlGenerator getDefaultUrlgen(Scope scope) {
        TractionUrlGenerator ret = getCache(scope, KEY_ENTRYURL_URLGEN);
        if (ret == null) {
            Configuration config = scope.getContext().getViewAssembly().getConfiguration();
            // The simpleentrylinks view property, false by default, picks the simple generator
            // over the current one. The result is cached for each current URL, like the others.
            if (SimpleProperties.loadBoolean(config, "simpleentrylinks", false)) {
                ret = getSimpleUrlgen(scope);
            } else {
                ret = getCurrentUrlgen(scope);
            }
            setCache(scope, KEY_ENTRYURL_URLGEN, ret);
        }
        return ret;
    }

    public void eval(Scope scope, PrintWriter out) throws IOException {
        Entry cur = scope.getCurrentEntry();
        if (cur != null) {
            TractionId show = cur.getTractionId();
            String type = getAttributeValue(ATTR_TYPE, scope, null);
            String related = null;
            // A related type whose related attribute is blank falls back to the default title URL,
            // because type is reset to null.
            if ("related".equals(type)) {
                related = getAttributeValue(ATTR_RELATED, scope, null);
                if (StringUtils.isBlank(related)) {
                    type = null;
                }
            }
            
            if (type == null) {
                // With no type, the title URL comes from the default generator.
                out.print(cur.getTitleURL(getDefaultUrlgen(scope)));
            }
            else if (TYPE_CURRENT.equals(type)) {
                out.print(cur.getTitleURL(getCurrentUrlgen(scope)));
            }
            else if (TYPE_RELATED.equals(type)) {
                // Related links use the current generator, the entry's original id and the related
                // attribute value.
                out.print(getCurrentUrlgen(scope).singleEntryRelated(show.getOriginal(), related));
            }
            else if (TYPE_SIMPLE.equals(type)) {
                out.print(cur.getTitleURL(getSimpleUrlgen(scope)));
            }
            else if (TYPE_HISTORY.equals(type)) {
                // The history and comments links use the entry's original id. The exactentry,
                // draft and published links use the entry's own id.
                show = show.getOriginal();
                out.print(getDefaultUrlgen(scope).history(null, show));
            }
            else if (TYPE_EXACTENTRY.equals(type)) {
                out.print(getDefaultUrlgen(scope).exactEntry(show));
            }
            else if (TYPE_NOSEARCH.equals(type)) {
                out.print(cur.getTitleURL(getNoSearchUrlgen(scope)));
            }
            else if (TYPE_COMMENTS.equals(type)) {
                out.print(getDefaultUrlgen(scope).comment(show.getOriginal()));
            }
            else if (TYPE_PERMALINK.equals(type)) {
                out.print(cur.getPermalink(getDefaultUrlgen(scope)));
            }
            else if (TYPE_DRAFT.equals(type)) {
                out.print(getDefaultUrlgen(scope).draft(show));
            }
            else if (TYPE_PUBLISHED.equals(type)) {
                out.print(getDefaultUrlgen(scope).published(show));
            }
            else if (TYPE_ORIGINAL.equals(type)) {
                // The original type builds a single-entry URL for the original id through the
                // normal generator.
                out.print(getNormalUrlgen(scope).singleEntry(show.getOriginal()));
            }
            else {
                // Any other value, including "normal", which has no branch of its own, gives the
                // title URL from the normal generator.
                out.print(cur.getTitleURL(getNormalUrlgen(scope)));
            }
        } else {
            // Without a current entry, a bare "#" is printed.
            out.print('#');
        }
    }
}
