package com.bralatix.sdk.tag;

import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;

public abstract class AbstractCIdCollectionTag extends BooleanScopeTag {
	/**
	 * Get a collection.
	 * 
	 * @param scope the scope
	 * @return the collection or <code>null</code> if not found.
	 */
	protected abstract CIdCollection getCollection(Scope scope);

	/**
	 * A null collection makes the tag false and leaves the scope untouched; only a found
	 * collection becomes the current one.
	 */
	@Override
	public final boolean isTrue(Scope scope) {
		CIdCollection result = getCollection(scope);
		if (result != null) {
			scope.setCurrent(CIdCollection.class, result);
			return true;
		} else {
			return false;
		}
	}
}
