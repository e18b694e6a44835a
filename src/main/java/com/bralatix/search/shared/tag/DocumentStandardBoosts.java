/*
 * Exposes how the search booster scored the current document as a loop over boost component names.
 * getSource takes the document from Entries and the booster from the current SearchEngine's search
 * config, and builds a Boosts snapshot; it returns null if either is missing or the document is
 * invalid. onBeforeLoop runs once before iterating and publishes that snapshot through
 * setCurrentBoosts, so getBoost can read any component from the scope while the loop body runs.
 * modifyScope leaves the scope untouched for each name.
 */
package com.bralatix.search.shared.tag;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.Configuration;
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

public final class DocumentStandardBoosts extends AbstractForeach<DocumentStandardBoosts.Boosts, String> {

	/**
	 * Snapshot of one document's boost: the booster, its components in insertion order, and the
	 * total. The iterator yields only component names and is read-only, so the map cannot be
	 * changed through it.
	 */
	public static final class Boosts implements Iterable<String> {
		private final DocumentBooster booster;
		private final Map<String,Double> raw;
		private final double total;

		private Boosts(final DocumentBooster booster, final Map<String,Double> raw, final double total) {
			this.booster = booster;
			this.raw   = raw;
			this.total = total;
		}

		@Override
		@Nonnull
		public final Iterator<String> iterator() {
			return Iterators.unmodifiableIterator(this.raw.keySet().iterator());
		}

		public final DocumentBooster getBooster() {
			return this.booster;
		}

		/**
		 * The name "total", in any letter case, returns the total, so a component of that name can
		 * never be read here; unknown names give 0.
		 */
		public final double getBoost(String name) {
			if ("total".equalsIgnoreCase(name)) {
				return this.total;
			}

			final Double ret = this.raw.get(name);

			if (ret == null) {
				return 0;
			}

			return ret.doubleValue();
		}

		public final double getTotal() {
			return this.total;
		}
	}

	
	/**
	 * Makes the Boosts current and saves the total relative to the booster's maximum, e.g. a total
	 * of 3.0 with a maximum of 4.0 gives effectiveBoost 0.75; a maximum of 0 yields Infinity or
	 * NaN under double division.
	 */
	public static final void setCurrentBoosts(final Scope scope, final Boosts boosts) {
		scope.setCurrent(Boosts.class, boosts);
		final double maximumBoost = boosts.getBooster().getMaximumBoostValue();
		final double effectiveBoost = boosts.getTotal() / maximumBoost;
		
		SimpleProperties.saveDouble(scope, "maximumBoost", maximumBoost);
		SimpleProperties.saveDouble(scope, "effectiveBoost", effectiveBoost);
	}
	
	/**
	 * Outside a boosts loop no Boosts is current, so every name reads as 0 instead of failing.
	 */
	public static final double getBoost(final Scope scope, final String name) {
		final Boosts boosts = scope.getCurrent(Boosts.class);

		if (boosts == null) {
			return 0;
		} else {
			return boosts.getBoost(name);
		}
	}

	public DocumentStandardBoosts(Configuration configuration) {
		super(configuration);
	}

	@Override
	public final Boosts getSource(final Scope scope) {
		final Document document = Entries.getCurrentDocument(scope);
		if (document == null || !document.isValid()) {
			return null;
		}
		final DocumentBooster booster = this.getBooster(scope);
		if (booster == null) {
			return null;
		}
		return this.getBoosts(scope.getContext(), document, booster);
	}


	@Override
	protected final void modifyScope(
		final Scope scope, final String current, final int index
	) {
		// nothing to set per iteration
	}

	@Override
	public final void onBeforeLoop(
		final Scope scope,
		final ForeachData<Boosts, String> data
	) {
		final Boosts boosts = data.getSource();
		setCurrentBoosts(scope,boosts);
	}

	/*
	 * INTERNAL LOGIC OF THIS TAG
	 */

	private final DocumentBooster getBooster(final Scope scope) {
		final SearchEngine engine = scope.getCurrent(SearchEngine.class);
		if (engine == null) {
			return null;
		}
		return engine.getSearchConfig().getBooster();
	}

	private final Boosts getBoosts(
		final Context context,
		final Document document,
		final DocumentBooster booster
	) {
		final Map<String,Double> boosts = new LinkedHashMap<>();
		final double total;
		// Only an AbstractDocumentBooster gives a per-component breakdown, with the total summed
		// against its maximum. For other boosters the map stays empty, so the loop runs zero times
		// but the total is still published.
		if (booster instanceof AbstractDocumentBooster) {
			final AbstractDocumentBooster adBooster = (AbstractDocumentBooster)booster;
			final Map<String,Double> boostComponents =  adBooster.getBoostComponents(document);
			boosts.putAll(boostComponents);
			total = AbstractDocumentBooster.getBoostComponentsSum(boostComponents,adBooster.getMaximumBoostValue());
		} else {
			total = booster.getBoostValue(document);
		}
		return new Boosts(booster, boosts, total);
	}
}
