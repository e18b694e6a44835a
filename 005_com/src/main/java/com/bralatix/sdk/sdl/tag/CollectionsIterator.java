/*
 * Supplies a Foreach loop with the current user's named CId collections, taken from the scope's
 * context, and returns "current.CIdCollection" as the default value for the loop's set attribute.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.sdl.Scope;

import java.util.Iterator;
import com.bralatix.sdk.sdl.tag.lang.Foreach;

/**
 * Iterates over the list of named container collections that are available to
 * the user.
 */
public class CollectionsIterator extends Foreach {
	public CollectionsIterator(Configuration config) {
		super(config);
	}

	public static final String VAR_CURRENT_COLLECTION = "current.CIdCollection";

	/**
	 * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getIterator(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public Iterator<CIdCollection> getIterator(Scope scope) {
		// The user's collection set is fetched for the same context the scope carries, and its
		// iterator is handed back to Foreach.
		return scope.getContext().getUser().getIdCollections(
				scope.getContext()).getIdCollections();
	}

	/**
	 * @see com.bralatix.sdk.sdl.tag.lang.Foreach#getDefaultSetAttribute(com.bralatix.sdk.sdl.Scope)
	 */
	@Override
	public String getDefaultSetAttribute(Scope scope) {
		return VAR_CURRENT_COLLECTION;
	}
}
