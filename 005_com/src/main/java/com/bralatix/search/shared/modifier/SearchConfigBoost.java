/*
 * Sets each indexed document's boost from the search configuration's document booster, scaled by
 * that booster's maximum value so the highest configured boost maps to 1.0. The indexing context,
 * the engine's search config and the booster are looked up again for each document, and nothing is
 * stored between calls.
 */
package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.DocumentBooster;
import com.bralatix.sdk.search.IndexingContext;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;

import java.io.PrintWriter;

public final class SearchConfigBoost extends AbstractIndexingModifier {

	@Override
	public final boolean validateConfiguration(Configuration config,
			PrintWriter errorStream) {
		return false;
	}

	@Override
	protected final void applyToAny(IndexingDocument<?> indexingDocument)
			throws IndexingModifierException {
		double boost = getBoost(indexingDocument);
		indexingDocument.setBoost(boost);
	}

	// the configured boost, normalized by the maximum boost value
	private final double getBoost(IndexingDocument<?> indexingDocument) {
		IndexingContext<?> indexingContext = indexingDocument
				.getIndexingContext();
		DocumentBooster booster = indexingContext.getEngine().getSearchConfig()
				.getBooster();
		double rawBoost = booster.getBoostValue(indexingDocument
				.getSourceDocument());
		double maxBoost = booster.getMaximumBoostValue();
		// The raw value is scaled by the maximum, so a raw boost of 2.0 with a maximum of 4.0
		// yields 0.5.
		return rawBoost / maxBoost;
	}

}
