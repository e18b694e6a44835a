/*
 * Evaluates child tags under a URL generator derived from a chosen starting URL, so URLs the
 * children build reflect this tag's attributes. eval picks the starting URL by "type", applies the
 * keep, stick and drop parameter lists, and optionally switches the fully-qualify mode. It then
 * builds the generator with permalink, encoding and skin settings and installs it in a child
 * scope. For context-overriding types the context URL is swapped in for the children and restored
 * afterwards, and the fully-qualify mode is restored the same way. Subclasses can change the
 * starting URL and each setting through the protected getters.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.UrlUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Computes a HTML-friendly URL.
 */
public class UrlUrlgen extends Tag
{
    public static final String ATTR_TYPE = "type";

    public static final String ATTR_FULLYQUALIFYLINKS = "fullyqualifylinks";

    public static final String ATTR_PERMALINKS = "permalinks";

    public static final String ATTR_SKIN = "skin";
    public static final String ATTR_NOSKIN = "noskin";

    /**
     * Each of keep, stick and drop takes a list of URL parameter names, parsed by
     * NativeTypeConversion.stringToList and applied to the starting URL.
     */
    public static final String ATTR_KEEP = "keep";
    public static final String ATTR_STICK = "stick";
    public static final String ATTR_DROP = "drop";

    /**
     * Consulted only for types other than normal and nosearch, which always override the context
     * URL.
     */
    public static final String ATTR_OVERRIDE_CONTEXT = "overridecontext";

    public static final String ATTR_URL_ENCODE_PERMALINKS = "encodepermalinks";

    // list of types
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_SIMPLE = "simple";
    public static final String TYPE_NOSEARCH = "nosearch";
    public static final String TYPE_EXTSEARCH = "extsearch";
    public static final String TYPE_EXTSEARCH_MORE = "extsearch_more";

    public UrlUrlgen(Configuration config)
    {
        super(config);
    }

    // implementation of Tag abstract methods
    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        // The URL is built first because the generator is taken from it. The fully-qualify mode is
        // also written onto the URL before getUrlGenerator reads it.
        TractionUrl url = getUrl(scope);
        boolean overrideContextUrl = getOverrideContextUrl(scope);

        UrlFqModeInfo fqModeInfo = getUrlFqModeInfo(scope);
        if (fqModeInfo != null)
            fqModeInfo.set(scope, url);

        TractionUrlGenerator urlgen = getUrlGenerator(scope, url);
        // The generator is set on a child scope created for this tag, not on the caller's scope,
        // so it applies to the children evaluated below.
        scope = scope.create(this);
        scope.setCurrentUrlGenerator(urlgen);

        if (overrideContextUrl)
        {
            Context context = scope.getContext();
            CTractionUrl originalUrl = context.getUrl();
            // Setting the global variable debug.nosearch wraps the children's output in a bordered
            // table so the overridden region is visible.
            boolean debugNoSearch = (scope.getGlobalVariable("debug.nosearch") != null);
            if (debugNoSearch)
                out.print("<table border=1><tr><td>");
            // The context is shared by later tags. Its URL is therefore replaced only while the
            // children run, and the original is put back once they finish.
            context.setUrl(url);
            evalChildren(scope, out);
            context.setUrl(originalUrl);
            if (debugNoSearch)
                out.print("</td></tr></table>");
        }
        else
            evalChildren(scope, out);

        // Puts the context's previous fully-qualify mode back after the children, pairing with the
        // set call above.
        if (fqModeInfo != null)
            fqModeInfo.unset(scope);
    }

    /**
     * Runs keep, then stick, then drop on the same URL, so a later list acts on the result of the
     * earlier ones.
     */
    protected final void keepStickAndDrop(Scope scope, TractionUrl url)
    {
        loadListFromAttrAndModify(scope, ATTR_KEEP, url, UrlUtil.URL_PARAMETER_NAMES_KEEP); 
        loadListFromAttrAndModify(scope, ATTR_STICK, url, UrlUtil.URL_PARAMETER_NAMES_STICK); 
        loadListFromAttrAndModify(scope, ATTR_DROP, url, UrlUtil.URL_PARAMETER_NAMES_DROP); 
    }

    protected final void loadListFromAttrAndModify(Scope scope, String attrName,
                                    TractionUrl url, UrlUtil.UrlModifierCallback<String> callback)
    {
        // An absent attribute, or a value that stringToList reports as not parsed, leaves the URL
        // unchanged. Otherwise each name is handed to the callback in list order.
        String attrVal = getAttributeValue(attrName, scope, null);
        if (attrVal == null)
            return;

        ArrayList<String> urlParameterNames = new ArrayList<>();

        if (! NativeTypeConversion.stringToList(attrVal, urlParameterNames))
            return;

        for (String urlParameterName : urlParameterNames)
            callback.modifyUrl(url, urlParameterName);
    }

    /**
     * Override this in a subclass if you want to change the path that we
     * go to to get the initial url that we start from before modifying it
     * with the provided attributes.
     */
    protected TractionUrl getUrl(Scope scope)
    {
        // The same "type" attribute is read again in getOverrideContextUrl to decide whether the
        // context URL is swapped.
        String type = getAttributeValue(ATTR_TYPE, scope, null);
        TractionUrl url = getUrlFromType(scope, type);

        keepStickAndDrop(scope, url);
        return url;
    }

    protected final TractionUrl getUrlFromType(Scope scope, String type)
    {
        // A Java switch on a null String throws NullPointerException, so a missing type becomes ""
        // and falls through to the default case.
        switch (ObjectUtils.defaultIfNull(type, ""))
        {
            // "normal" starts from a copy of the context's original URL rather than the
            // generator's URL.
            case TYPE_NORMAL:
                return scope.getContext().getOriginalUrl().copy();

            case TYPE_NOSEARCH:
            {
                // "nosearch" copies the generator's URL, removes the find part and passes it to
                // EntryUrl.resumeNormalSliceAndProj.
                TractionUrl noSearchUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
                noSearchUrl.removeFind();
                EntryUrl.resumeNormalSliceAndProj(noSearchUrl);
                return noSearchUrl;
            }

            case TYPE_SIMPLE:
            {
                Context context = scope.getContext();
                // "simple" rebuilds the URL through the SDK factory from the fully-qualified
                // string of the generator's URL, then calls removeSdate(true) on it.
                TractionUrl simpleUrl = context.getSdkFactory().createUrl(
                    scope.getCurrentUrlGenerator().getUrl(context).getFullyQualified(), context
                );

                simpleUrl.removeSdate(true);
                return simpleUrl;
            }

            // "extsearch" keeps each parameter the current engine lists as a keep parameter.
            // Without a current engine it is a plain copy of the generator's URL.
            case TYPE_EXTSEARCH:
            {
                TractionUrl extSearchUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
                SearchEngine<?, ?> engine = SearchEngineTag.getCurrentSearchEngine(scope);
                if (null != engine)
                {
                    for (String name : engine.getKeepUrlParameterNames())
                    {
                        extSearchUrl.keepParameter(name);
                    }
                }
                return extSearchUrl;
            }

            // The same as "extsearch", except that the engine's parameter names are stuck instead
            // of kept.
            case TYPE_EXTSEARCH_MORE:
            {
                TractionUrl extSearchMoreUrl = scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
                SearchEngine<?, ?> engine = SearchEngineTag.getCurrentSearchEngine(scope);
                if (null != engine)
                {
                    for (String name : engine.getKeepUrlParameterNames())
                    {
                        extSearchMoreUrl.stickParameter(name);
                    }
                }
                return extSearchMoreUrl;
            }

            default:
                // Any other or missing type uses a copy of the current generator's URL, so the
                // starting URL itself is never modified.
                return scope.getCurrentUrlGenerator().getUrl(scope.getContext()).copy();
        }
    }

    /**
     * Returns null when "fullyqualifylinks" is absent, so eval skips both set and unset and leaves
     * the context mode alone.
     */
    private UrlFqModeInfo getUrlFqModeInfo(Scope scope)
    {
        String fq = getAttributeValue(ATTR_FULLYQUALIFYLINKS, scope, null);
        if (fq == null)
            return null;

        return new UrlFqModeInfo(scope.getContext().getFullyQualifyMode(), UrlUtil.stringToFqMode(fq));
    }

    /**
     * Holds the context's fully-qualify mode from before the tag alongside the requested mode. set
     * and unset must bracket the children's evaluation.
     */
    private final class UrlFqModeInfo
    {
        private final int oldFqMode;
        private final int newFqMode;

        private UrlFqModeInfo(int oldFqMode, int newFqMode)
        {
            this.oldFqMode = oldFqMode;
            this.newFqMode = newFqMode;
        }
        
        /**
         * The URL always receives the new mode. The context is changed only when the two modes
         * differ, and unset mirrors that test, so an equal mode is never written back.
         */
        public void set(Scope scope, TractionUrl url)
        {
            url.setFullyQualifyMode(newFqMode);
            if (newFqMode != oldFqMode)
                scope.getContext().setFullyQualifyMode(newFqMode); 
        }

        public void unset(Scope scope)
        {
            if (newFqMode != oldFqMode)
                scope.getContext().setFullyQualifyMode(oldFqMode); 
        }
    }

    /**
     * Whether the context URL is replaced while the children are evaluated;
     * always for the "normal" and "nosearch" types, otherwise per the
     * "overridecontext" attribute.
     *
     * @param scope
     * @return
     */
    protected boolean getOverrideContextUrl(Scope scope)
    {
        // "normal" and "nosearch" override the context regardless of the overridecontext
        // attribute. Other types default to false when the attribute is absent.
        String type = getAttributeValue(ATTR_TYPE, scope, null);
        if (TYPE_NORMAL.equals(type))
            return true;
        if (TYPE_NOSEARCH.equals(type))
            return true;

        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_OVERRIDE_CONTEXT, scope, null),
                false);
    }

    /**
     * Uses "permalinks" attribute
     *
     * @param scope
     * @return
     */
    protected boolean getPermalinkMode(Scope scope)
    {
        // Defaults to false when "permalinks" is absent.
        return NativeTypeConversion.string2boolean(
            getAttributeValue(UrlUrlgen.ATTR_PERMALINKS, scope, null), false
        );
    }

    protected boolean getEncodePermalinks(Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(UrlUrlgen.ATTR_URL_ENCODE_PERMALINKS, scope, null), false);
    }

    /**
     * Uses "skin" attribute
     *
     * @param scope
     * @return
     */
    protected String getSkinName(Scope scope)
    {
        return getAttributeValue(UrlUrlgen.ATTR_SKIN, scope, null);
    }

    protected boolean getRemoveSkin(Scope scope)
    {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NOSKIN, scope, null), false);
    }

    protected TractionUrlGenerator getUrlGenerator(Scope scope, CTractionUrl url)
    {

        // Each set call's return value is kept and used for the next step, so the final generator
        // carries all three settings.
        TractionUrlGenerator urlgen = url.getUrlGenerator();
        urlgen = urlgen.setPermalinkMode(
                            getPermalinkMode(scope));
        urlgen = urlgen.setEncodePermalinksMode(getEncodePermalinks(scope));

        String skinName = getSkinName(scope);

        // skin takes precedence. For example, skin="print" with noskin="true" sets the skin to
        // print, and noskin is read only when no skin is given, clearing it with null.
        if (skinName != null)
            urlgen = urlgen.setSkin(skinName);
        else if (getRemoveSkin(scope))
            urlgen = urlgen.setSkin(null);
        return urlgen;
    }
}
