package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.iter.TractionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.TractionIteratorLoopTag;

/**
 * Abstract class for issuing a looping over a collection of {@code Reference}s.
 */
public abstract class AbstractReferencesTag
  extends TractionIteratorLoopTag<Reference, ReferenceIterator> {

  public AbstractReferencesTag(Configuration config) {
    super(config);
  }

  /**
   * Redeclared as abstract with the narrower ReferenceIterator type, so subclasses get the precise
   * return type without casting.
   */
  @Override
  // Have to leave this method here so that subclasses don't have to cast if they want to override.
  protected abstract ReferenceIterator getTractionIterator(Scope scope, Scope localScope);

  @Override
  protected void modifyScope(Scope scope,
      TractionIterator.Provider<Reference,ReferenceIterator> values, Reference reference,
      int loopCounter) {
    scope.setCurrentReference(reference);
  }
}
