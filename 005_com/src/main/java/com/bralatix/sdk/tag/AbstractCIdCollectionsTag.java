/*
 * Base loop tag over CIdCollection objects: getValues wraps the outer scope in a provider, the
 * inherited loop takes its iterator from that provider, and modifyScope makes each collection
 * current before the body runs.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.IteratorLoopTag;

public abstract class AbstractCIdCollectionsTag extends IteratorLoopTag<CIdCollection, AbstractCIdCollectionsTag.CIdCollectionIteratorProvider> {

	public final class CIdCollectionIteratorProvider implements Iterable<CIdCollection> {
		private final Scope scope;

		private CIdCollectionIteratorProvider(Scope scope) {
			this.scope = scope;
		}

		@Override
		public final CIdCollectionIterator iterator() {
			// Each call asks the subclass hook again, so every pass over the provider gets a fresh
			// iterator built from the outer scope.
			return getCollections(scope);
		}

	}
	
	@Override
	protected final CIdCollectionIteratorProvider getValues(Scope scope, Scope loopScope) {
		return new CIdCollectionIteratorProvider(scope);
	}

	@Override
	protected void modifyScope(Scope scope, CIdCollectionIteratorProvider saveValues, CIdCollection collection, int loopIdx) {
		scope.setCurrent(CIdCollection.class, collection);
	}
	
	protected abstract CIdCollectionIterator getCollections(Scope scope);
}
