package com.bralatix.sdk.tag;

import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractIdCollectionSetTag extends AbstractCIdCollectionsTag {
	/**
	 * Get a collection set.
	 * 
	 * @param scope the scope
	 * @return the collection set
	 */
	protected abstract IdCollectionSet getCollectionSet(Scope scope);
	
	/**
	 * Assumes getCollectionSet never returns null; a null set would throw here instead of yielding
	 * an empty loop.
	 */
	@Override
	protected final CIdCollectionIterator getCollections(Scope scope) {
		IdCollectionSet collectionSet = getCollectionSet(scope);
		return collectionSet.getIdCollections();
	}
}
