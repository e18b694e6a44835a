/*
 * Describes one search result: its object, source and score, how it is linked to and opened, and
 * how it is rendered as HTML or JSON. The window and GWT action methods default to no value, so
 * implementations override only the ones they use. The GWT token encoding is derived from the
 * action key and action properties.
 */
package com.bralatix.sdk.search.unified;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.gwt.GwtRegionToken;
import com.bralatix.sdk.gwt.SimpleGwtRegionToken;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public interface UnifiedSearchResult<T> {

    /**
     * Uses ScoredHit's natural ordering with no reversal, so the order comes entirely from
     * ScoredHit's compareTo.
     */
    public static final Comparator<UnifiedSearchResult<?>> DESCENDING_SCORE_ORDER = Comparator.comparing(UnifiedSearchResult::getScoredHit);

    String getName();

    String getDisplayName();

    UnifiedSearchSource<?> getSource();

    T getObject();

    ScoredHit getScoredHit();

    String getUrl(Context context, TractionUrlGenerator urlGenerator);

    default String getWindowName(Context context) {
        return null;
    }

    default String getWindowFeatures(Context context) {
        return null;
    }

    default int getWindowWidth(Context context) {
        return 0;
    }

    default int getWindowHeight(Context context) {
        return 0;
    }

    /**
     * Returns null when there is no action key. Null properties give an empty attribute map;
     * otherwise they are copied into a LinkedHashMap, which keeps the order in which copyTo writes
     * them. The token is then built with the type character 'a'.
     */
    default String getGwtActionRegionTokenEncoding() {
        String actionKey = getGwtActionKey();
        if (actionKey == null) {
            return null;
        }
        GetProperty properties = getGwtActionProperties();
        Map<String, String> attributes;
        if (properties == null) {
            attributes = ImmutableMap.of();
        } else {
            attributes = new LinkedHashMap<>();
            properties.copyTo(attributes);
        }
        GwtRegionToken token = new SimpleGwtRegionToken('a', actionKey, attributes);
        return token.getEncoding();
    }

    default String getGwtActionKey() {
        return null;
    }

    default GetProperty getGwtActionProperties() {
        return null;
    }

    void modifyScope(Scope scope);

    void evalJSONData(Scope scope, PrintWriter out) throws IOException;

    String getResultJSONData(Context context);

    void evalHTML(Scope scope, PrintWriter out) throws IOException;

    String getResultHTML(Context context);
}
