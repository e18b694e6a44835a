/*
 * Iterates over the search engines from the server's search factory, filtered by a predicate built
 * from four boolean attributes, and sets each engine as the current one for the loop body through
 * SearchEngineTag, which also sets its name variable.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Iterator;
import java.util.function.Predicate;

public class SearchEnginesTag extends Foreach {
	public SearchEnginesTag(Configuration config) {
		super(config);
	}


	@Override
	public final Iterator<SearchEngine<?, ?>> getIterator(Scope scope) {
		return CollectionsUtil.filteringIterable(getAllSearchEngines(), getFilter(scope)).iterator();
	}

	@Override
	protected final void modifyScope(Scope scope, Object engine, int index) {
		// The loop passes an Object, so this cast depends on the iterator yielding only search
		// engines.
		SearchEngineTag.setCurrentSearchEngine(scope, (SearchEngine<?, ?>) engine);
	}

	private final Iterable<SearchEngine<?, ?>> getAllSearchEngines() {
		return ServerConfiguration.getInstance().getSearchFactory().getAllSearchEngines();
	}

	private static final String ATTR_REQUIRE_CONFIGURED = "configured";
	private static final String ATTR_REQUIRE_ENABLED = "enabled";
	private static final String ATTR_REQUIRE_LICENSED = "licensed";
	private static final String ATTR_REQUIRE_AVAILBLE = "available";

	/**
	 * Each attribute is converted with false passed as the fallback; the predicate returns true
	 * for an engine that fails any requested requirement and false for one that meets them all,
	 * and CollectionsUtil.filteringIterable applies it.
	 */
	protected Predicate<SearchEngine<?,?>> getFilter(Scope scope) {
		// True to skip providers not configured
		final boolean requireConfigured = NativeTypeConversion
				.stringToBoolean(getAttributeValue(ATTR_REQUIRE_CONFIGURED, scope, null), false);

		// True to skip providers not enabled
		final boolean requireEnabled = NativeTypeConversion
				.stringToBoolean(getAttributeValue(ATTR_REQUIRE_ENABLED, scope, null), false);

		// True to skip providers not licensed
		final boolean requireLicensed = NativeTypeConversion
				.stringToBoolean(getAttributeValue(ATTR_REQUIRE_LICENSED, scope, null), false);
		
		final boolean requireAvailable = NativeTypeConversion
				.stringToBoolean(getAttributeValue(ATTR_REQUIRE_AVAILBLE, scope, null), false);
		
		// The four flags are read once per getFilter call, so every engine in one iteration is
		// tested against the same settings.
		return new Predicate<SearchEngine<?, ?>>() {
			@Override
			public final boolean test(SearchEngine<?, ?> engine) {
				// Checks run in the order configured, enabled, licensed, available, and the first
				// failure returns true; for example, configured=true and enabled=true on an engine
				// that is configured but not enabled returns true at the enabled check.
				if (requireConfigured && !engine.checkConfiguredQ()) {
					return true;
				}

				if (requireEnabled && !engine.hasBeenMarkedEnabled()) {
					return true;
				}
				
				if (requireLicensed && !engine.isLicensed()) {
					return true;
				}
				
				if (requireAvailable && !engine.isAvailable()) {
					return true;
				}
				
				// Reached when no requested requirement fails, which includes the case where all
				// four attributes are false.
				return false;
			}
		};
	}
}
