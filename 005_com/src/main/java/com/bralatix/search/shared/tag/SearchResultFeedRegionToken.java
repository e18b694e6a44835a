package com.bralatix.search.shared.tag;

import com.bralatix.gwt.tag.GwtRegionTokenEncodingTag;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.ProxyFeedRegionToken;
import com.bralatix.sdk.search.SearchResult;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Token encoding tag that encodes region keys which identify either a normal
 * feed view of the document of the current search result or one of its items.
 *
 */
public final class SearchResultFeedRegionToken extends GwtRegionTokenEncodingTag
{
    /**
     * Selected by the "mode" attribute; unknown or missing values fall back to NORMAL.
     */
    private enum Mode {NORMAL, ITEM}

    private static final String ATTR_MODE = "mode";

    private static final String ATTR_FEED = "feed";

    @Override
    protected final GwtRegionToken getToken(Scope scope)
    {
        SearchResult<?> result = SearchEngineResultDocuments.getCurrentSearchResult(scope);
        if (result == null)
        {
            logMissingObjectWarning(scope, SearchResult.class);
            return null;
        }
        // NORMAL tokens use type 'f' and ITEM tokens use type 'i'; both share the same key and
        // common attributes.
        return switch (getMode(scope))
        {
            case NORMAL -> getNormalFeedRegionToken(scope, result);
            case ITEM -> getItemFeedRegionToken(scope, result);
        };
    }

    private final GwtRegionToken getNormalFeedRegionToken(Scope scope, SearchResult<?> result)
    {
        String proxyId = result.getProxyId();
        // A LinkedHashMap keeps the attributes in insertion order, so the token encoding is
        // stable.
        Map<String,String> attrs = new LinkedHashMap<String,String>();
        applyCommon(scope, result, proxyId, attrs);
        return new SimpleGwtRegionToken('f', ProxyFeedRegionToken.getDefaultProxyKey(proxyId), attrs);
    }

    private final void applyCommon(Scope scope, SearchResult<?> result, String proxyId,
            Map<String, String> attrs)
    {
        attrs.put("engine", result.getEngine().getName());
        attrs.put("id", result.getDocumentId());
        // Internal results also carry the document id so the document can be restored, while
        // external ones carry only the engine-level id.
        if (!result.isExternal())
            //if the search result references a traction document then we want to specify the document id
            attrs.put("docid", result.getTractionDocumentId());

        /*
         * In case the proxy id specified by a search result document is different from the
         * proxy container, we need to ensure that we attempt to restore to the original proxy id
         */
        attrs.put("proxyid", proxyId);

        Proxy proxy = getProxy(scope, proxyId);
        // Proxy attributes are added last, so they override any of the keys set above with the
        // same name.
        attrs.putAll(proxy.getRegionTokenAttributes());
    }

    private final GwtRegionToken getItemFeedRegionToken(Scope scope, SearchResult<?> result)
    {
        String proxyId = result.getProxyId();
        Map<String,String> attrs = new LinkedHashMap<String,String>();
        applyCommon(scope, result, proxyId, attrs);
        // "feed" is written as "1" only when the attribute is true; false or absent leaves it out
        // of the token.
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FEED, scope), false))
            attrs.put(ATTR_FEED, "1"); //if the attribute is captured in the token, we want to also restore it
        return new SimpleGwtRegionToken('i', ProxyFeedRegionToken.getDefaultProxyKey(proxyId), attrs);
    }

    private final Mode getMode(Scope scope)
    {
        return (Mode) ObjectsUtil.enumFromString(Mode.class,
                getAttributeValue(ATTR_MODE, scope), Mode.NORMAL);
    }

    private final Proxy getProxy(Scope scope, String proxyId)
    {
        // Reuses the current proxy when its id matches, avoiding a lookup by id; this assumes a
        // current proxy is present in the scope.
        Proxy proxy = scope.getCurrent(Proxy.class); //see if the current proxy works...
        if (proxyId.equals(proxy.getId()))
            return proxy;
        return Proxy.fromProxyId(scope.getContext(), proxyId);
    }
}
