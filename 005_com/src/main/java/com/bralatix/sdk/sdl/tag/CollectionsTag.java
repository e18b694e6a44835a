package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.tag.lang.AbstractForeach;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.sdl.Scope;

/**
 * Loops over the id collections of the current user
 * ({@link Scope#getContext()}.getUser().getIdCollections(Context)).
 */
public class CollectionsTag
	extends AbstractForeach<IdCollectionSet, CIdCollection>
{
	/**
	 * Variable producer for the current {@link CIdCollection} iterated in this tag.
	 */
	public static final String VAR_CURRENT_COLLECTION = "current.CIdCollection";

	/**
	 * Returns the {@link IdCollectionSet} this tag iterates through. In this
	 * case, it's the id collections of the current user.
	 * 
	 * @param scope The current <code>Scope</code>.
	 * @return The id collections of the current user.
	 */
	@Override
	public IdCollectionSet getSource(Scope scope)
	{
		// The context is passed along with the user, so the collections depend on the current
		// request's context.
		return scope.getContext().getUser().getIdCollections(scope.getContext());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDefaultSetAttribute(Scope scope)
	{
		// Without a "set" attribute, each collection is exposed as "current.CIdCollection".
		return VAR_CURRENT_COLLECTION;
	}
}
