/*
 * Sets each indexed document's boost from the engine's search configuration. The booster's raw
 * value for the source document is divided by the booster's maximum value, so the boost is scaled
 * relative to that maximum.
 */
package com.bralatix.search.shared.modifier;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.search.AbstractIndexingModifier;
import com.bralatix.sdk.search.DocumentBooster;
import com.bralatix.sdk.search.IndexingContext;
import com.bralatix.sdk.search.IndexingDocument;
import com.bralatix.sdk.search.IndexingModifierException;

public final class SearchConfigBoost extends AbstractIndexingModifier
{

  public SearchConfigBoost(Configuration config)
  {
    super(config);
  }

  @Override
  protected final void applyToAny(IndexingDocument<?> indexingDocument) throws IndexingModifierException
  {
      indexingDocument.setBoost(getBoost(indexingDocument));
  }

  private final double getBoost(IndexingDocument<?> indexingDocument)
  {
    final IndexingContext<?> indexingContext = indexingDocument.getIndexingContext();
    final DocumentBooster booster = indexingContext.getEngine().getSearchConfig().getBooster();
    final double rawBoost = booster.getBoostValue(indexingDocument.getSourceDocument());
    // For example, a raw value of 5 with a maximum of 10 gives a boost of 0.5, and a raw value
    // equal to the maximum gives 1.0.
    return rawBoost / booster.getMaximumBoostValue();
  }

}
