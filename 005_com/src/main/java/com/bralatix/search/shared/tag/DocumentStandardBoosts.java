/*
 * Computes the boost breakdown of the current document under the current engine's booster and
 * loops over the component names. getSource returns null unless there is a valid current document
 * and a current SearchEngine. getBoosts copies and sums the components of an
 * AbstractDocumentBooster; for any other booster it takes the single boost value and records no
 * components. Before the loop, the Boosts becomes the current scope object and maximumBoost and
 * effectiveBoost are saved, so DocumentStandardBoostValue can read individual values inside the
 * loop.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.tag.Entries;
import com.bralatix.sdk.sdl.ForeachData;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.AbstractForeach;
import com.bralatix.sdk.search.AbstractDocumentBooster;
import com.bralatix.sdk.search.Document;
import com.bralatix.sdk.search.DocumentBooster;
import com.bralatix.sdk.search.SearchEngine;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** Provides the standardized boosting sources description.
 * It returns a <tt>Boosts</tt> whose component names can be iterated via <tt>iterator()</tt> and whose values are
 * available through <tt>getBoost()</tt>; the maximum and effective boosts are exported as scope variables before the
 * loop starts.
 */

public final class DocumentStandardBoosts extends AbstractForeach<DocumentStandardBoosts.Boosts, String> {

    /**
     * Immutable snapshot of one document's boosts; iteration follows the component map's insertion
     * order, and the iterator cannot remove entries.
     */
    public static final class Boosts implements Iterable<String> {

        private final DocumentBooster booster;

        private final Map<String, Double> raw;

        private final double total;

        private Boosts(final DocumentBooster booster, final Map<String, Double> raw, final double total) {
            this.booster = booster;
            this.raw = raw;
            this.total = total;
        }

        @Nonnull
        @Override
        public final Iterator<String> iterator() {
            return Iterators.unmodifiableIterator(raw.keySet().iterator());
        }

        public final DocumentBooster getBooster() {
            return booster;
        }

        /**
         * A case-insensitive "total" returns the stored total even if a component has that name;
         * an unknown name returns 0 instead of failing.
         */
        public final double getBoost(final String name) {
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

        final double maximumBoost = boosts.booster.getMaximumBoostValue();

        // The total as a fraction of the booster's maximum; e.g. a total of 3 with a maximum of 12
        // gives 0.25.
        final double effectiveBoost = boosts.getTotal()/ maximumBoost;

        SimpleProperties.saveDouble(scope, "maximumBoost", maximumBoost);
        SimpleProperties.saveDouble(scope, "effectiveBoost", effectiveBoost);
    }

    public static final double getBoost(final Scope scope, final String name) {
        final Boosts boosts = scope.getCurrent(Boosts.class);

        if (boosts == null) {
            return 0.0D;
        }

        return boosts.getBoost(name);
    }

    @Override
    public final Boosts getSource(final Scope scope) {
        final Document document = Entries.getCurrentDocument(scope);

        // An absent or invalid document, or a missing booster, yields a null source.
        if (document == null || !document.isValid()) {
            return null;
        }

        final DocumentBooster booster = getBooster(scope);

        if (booster == null) {
            return null;
        }

        return getBoosts(scope.getContext(), document, booster);
    }

    @Override
    public final void onBeforeLoop(final Scope scope, final ForeachData<Boosts, String> data) {
        // Runs once before the iterations, so the scope variables are in place for every pass;
        // modifyScope sets nothing per item.
        final Boosts boosts = data.getSource();
        setCurrentBoosts(scope, boosts);
    }

    @Override
    protected final void modifyScope(final Scope scope, final String current, final int index) {
        // do nothing
    }

    private final DocumentBooster getBooster(final Scope scope) {
        final SearchEngine<?, ?> engine = scope.getCurrent(SearchEngine.class);

        if (engine == null) {
            return null;
        }

        return engine.getSearchConfig().getBooster();
    }

    private final Boosts getBoosts(final Context context, final Document document, final DocumentBooster booster) {
        final Map<String, Double> boosts = new LinkedHashMap<>();


        final int total;

        if (booster instanceof AbstractDocumentBooster) {

            final AbstractDocumentBooster abooster = (AbstractDocumentBooster) booster;

            final Map<String, Double> boostComponents = abooster.getBoostComponents(document);

            boosts.putAll(boostComponents);

            total = AbstractDocumentBooster.getBoostComponentsSum(
                boostComponents,
                abooster.getMaximumBoostValue());

        }
        else {

            // Other boosters give only a single value, so the component map stays empty and
            // iteration yields no names, while getBoost("total") still returns this value.
            total = booster.getBoostValue(document);

        }

        return new Boosts(booster, boosts, total);
    }

}
