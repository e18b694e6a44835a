package com.bralatix.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;

/**
 * An indexing modifier alters the document at the last moment before it is stored on the search index.
 */
public abstract class IndexingModifier extends ConfiguredElement {
	
	
	/**
	 * Stores the users as a list of their integer ids in the named field; an empty set stores an
	 * empty list.
	 */
	protected static final void setUsersField(IndexingDocument<?> indexingDocument,String fieldName,UserSet users) throws IndexingModifierException {
		indexingDocument.setField(fieldName, users.getAll().stream().mapToInt(User::getId).boxed().toList());
	}
	
	
	/**
	 * Public Constructor
	 * Creates a new instance associated with the given configuration.
	 * 
	 * @param config SDL configuration this object was instantiated for
	 */
	public IndexingModifier(Configuration config) {
		super(config);
	}
	
	
	
	
	/**
	 * Applies this modifier to the given document before it is stored.
	 * 
	 * @param indexingDocument the document being indexed
	 */
	public abstract void apply(IndexingDocument<?> indexingDocument) throws IndexingModifierException;
}
