/*
 * Computes the current document's boost components from the search engine in scope and loops over
 * their names. Before the loop, onBeforeLoop publishes the Boosts object on the scope with
 * setCurrentBoosts, which also saves "maximumBoost" and "effectiveBoost".
 * DocumentStandardBoostValue reads single values through getBoost, so inside the loop it can print
 * the value for each name. getSource returns null when there is no valid document or no booster.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.AbstractForeach;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.search.shared.tag.SearchEngineTag;
import com.bralatix.sdk.search.AbstractDocumentBooster;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentBooster;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This tag extracts the internal boost map from the current document
 * and sets it on the scope.  It also sets "maximumBoost" and
 * "effectiveBoost" as properties on the scope, where "maximumBoost"
 * is the maximum possible boost for this search engine and "effectiveBoost"
 * is the total boost divided by maximumBoost.
 */
public final class DocumentStandardBoosts extends AbstractForeach<DocumentStandardBoosts.Boosts, String> {

    /**
     * Holds the booster, the per-component scores in the order the booster returned them, and
     * their total.
     */
    public static final class Boosts implements Iterable<String> {

        /*
         * booster and existing scores are coupled, it's a throw away object
         */

        private final DocumentBooster booster;

        private final Map<String, Double> raw;

        private final double total;

        private Boosts(final DocumentBooster booster,
                       final Map<String, Double> raw,
                       final double total) {
            this.booster = booster;
            this.raw = raw;
            this.total = total;
        }

        @Override
        public final Iterator<String> iterator() {
            // Returns the component names through an unmodifiable view, so they cannot be removed
            // through the iterator.
            return Collections.unmodifiableMap(raw).keySet().iterator();
        }

        public final DocumentBooster getBooster() {
            return booster;
        }

        public final double getBoost(final String name) {
            // "total" in any letter case returns the total, which hides any component with that
            // name. Unknown names return 0.
            if ("total".equalsIgnoreCase(name)) {
                return total;
            }
            final Double ret = raw.get(name);
            if (ret == null) {
                return 0;
            }
            return ret;
        }

        public final double getTotal() {
            return total;
        }

    }

    public static final void setCurrentBoosts(final Scope scope, final Boosts boosts) {
        scope.setCurrent(Boosts.class, boosts);
        final double maximumBoost = boosts.getBooster().getMaximumBoostValue();
        // Example: a total of 3 with a maximum of 10 gives an effectiveBoost of 0.3.
        final double effectiveBoost = boosts.getTotal() / maximumBoost;
        SimpleProperties.saveDouble(scope, "maximumBoost", maximumBoost);
        SimpleProperties.saveDouble(scope, "effectiveBoost", effectiveBoost);
    }

    public static final double getBoost(final Scope scope, final String name) {
        // Returns 0 when no Boosts object is current, for example when the tag is used outside
        // this loop.
        final Boosts boosts = scope.getCurrent(Boosts.class);
        if (boosts == null) {
            return 0;
        }
        return boosts.getBoost(name);
    }

    @Override
    public final Boosts getSource(final Scope scope) {
        final Document document = Entries.getCurrentDocument(scope);
        if (document == null
            || ! document.isValid()) {
            return null;
        }

        final DocumentBooster boosts = getBooster(scope);
        if (boosts == null) {
            // we know we can't produce results
            return null;
        }

        // The context is passed so the booster can score the document for the current request.
        return getBoosts(scope.getContext(), document, boosts);
    }

    @Override
    public final void onBeforeLoop(final Scope scope, final ForeachData<Boosts, String> data) {
        setCurrentBoosts(scope, data.getSource());
    }

    @Override
    protected final void modifyScope(final Scope scope, final String current, final int index) {
    }

    private final DocumentBooster getBooster(final Scope scope) {
        final SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);
        if (engine == null) {
            return null;
        }
        return engine.getSearchConfig().getBooster();
    }

    private final Boosts getBoosts(final Context context, final Document document, DocumentBooster booster) {
        final Map<String, Double> boosts = new LinkedHashMap<>();
        final int total;
        // Only an AbstractDocumentBooster exposes per-component scores; its total is their sum,
        // computed with the booster's maximum. For any other booster the map stays empty, so the
        // loop runs zero times while the total is still set.
        if (booster instanceof AbstractDocumentBooster) {
            final AbstractDocumentBooster adBooster = (AbstractDocumentBooster)booster;
            final Map<String, Double> boostComponents = adBooster.getBoostComponents(context, document);
            boosts.putAll(boostComponents);
            total = AbstractDocumentBooster.getBoostComponentsSum(boostComponents, adBooster.getMaximumBoostValue());
        }
        else {
            total = booster.getBoostValue(context, document);
        }

        return new Boosts(booster, boosts, total);
    }

}
