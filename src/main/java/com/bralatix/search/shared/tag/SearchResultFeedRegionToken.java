/*
 * Builds the GWT region token for the current search result, choosing between a proxy feed token
 * ('f') and a proxy item token ('i') from the mode attribute. Both kinds start from one attribute
 * map filled by applyCommon with the engine name, the document id, the internal document id for
 * results that are not external, the proxy id and the destination proxy's own region token
 * attributes. The item kind can also carry feed=1. The LinkedHashMap keeps the attributes in the
 * order they are added.
 */
package com.bralatix.search.shared.tag;

import com.bralatix.gwt.tag.GwtRegionTokenEncodingTag;
import com.bralatix.sdk.Configuration;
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
 * Generates feed region tokens for Search Result feeds.
 */
public final class SearchResultFeedRegionToken extends GwtRegionTokenEncodingTag {
    
    private enum Mode {
        NORMAL,
        ITEM,
        ;
    }
    
    private static final String ATTR_MODE = "mode";
    private static final String ATTR_FEED = "feed";

    /**
     * @param config The Traction configuration.
     */
    public SearchResultFeedRegionToken(Configuration config) {
        super(config);
    }

    @Override
    protected final GwtRegionToken getToken(Scope scope) {
        SearchResult<?> result = SearchEngineResultDocuments.getCurrentSearchResult(scope);
    
        if(result == null) {
            logMissingObjectWarning(scope, SearchResult.class);
            return null;
        }
    
        // getMode falls back to NORMAL when the mode attribute does not resolve to a Mode, so the
        // two arms cover every case.
        return switch(getMode(scope)) {
        case NORMAL -> getNormalFeedRegionToken(scope, result);
        case ITEM   -> getItemFeedRegionToken(scope, result);
        };
    }
    
    private final GwtRegionToken getNormalFeedRegionToken(Scope scope, SearchResult<?> result) {
        String proxyId = result.getProxyId();
        Map<String, String> attrs = new LinkedHashMap<>();
        
        applyCommon(scope, result, proxyId, attrs);
        
        // 'f' is the proxy feed token type
        return new SimpleGwtRegionToken('f', ProxyFeedRegionToken.getDefaultProxyKey(proxyId), attrs);
    }

    private final void applyCommon(Scope scope, SearchResult<?> result, String proxyId, Map<String, String> attrs) {
        attrs.put("engine", result.getEngine().getName());
        attrs.put("id", result.getDocumentId());
        
        if (! result.isExternal()) {
            // undefined for external documents
            attrs.put("docid", result.getTractionDocumentId());
        }
        
        // The proxy's attributes are added last, so putAll overwrites any of the keys above that
        // the proxy also supplies.
        attrs.put("proxyid", proxyId);
    
        // add the destination proxy information
        attrs.putAll(getProxy(scope, proxyId).getRegionTokenAttributes());
    }
    
    private final GwtRegionToken getItemFeedRegionToken(Scope scope, SearchResult<?> result) {
        String proxyId = result.getProxyId();
        Map<String, String> attrs = new LinkedHashMap<>();
        
        applyCommon(scope, result, proxyId, attrs);
        
        // enable the feed?
        if (NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_FEED, scope), false)) {
            // The feed attribute is read as a boolean defaulting to false; only a true value adds
            // feed=1, and false adds no key at all.
            attrs.put(ATTR_FEED, "1");
        }
        
        // 'i' is the proxy item token type
        return new SimpleGwtRegionToken('i', ProxyFeedRegionToken.getDefaultProxyKey(proxyId), attrs);
    }

    private final Mode getMode(Scope scope) {
        return ObjectsUtil.enumFromString(Mode.class, getAttributeValue(ATTR_MODE, scope), Mode.NORMAL);
    }

    private final Proxy getProxy(Scope scope, String proxyId) {
        // The proxy already current in scope is reused when its id matches; otherwise the proxy is
        // loaded by id through Proxy.fromProxyId.
        Proxy proxy = scope.getCurrent(Proxy.class);
        return proxyId.equals(proxy.getId()) ? proxy : Proxy.fromProxyId(scope.getContext(), proxyId);
    }
    
    
    
}
