package com.bralatix.sdk.props;

/**
 * Namespace which also implements ObjectStore.
 * 
 */
public final class ObjectStoreNamespace extends PropNamespace implements ObjectStore {

	private final ObjectStore store;

	/**
	 * Constructor
	 * 
	 * @param store The store to build a namespace around
	 */
	public ObjectStoreNamespace(ObjectStore store) {
		this(null, store);
	}

	/**
	 * Constructor
	 * 
	 * @param space The namespace to use for this store
	 * @param store The store to build a namespace around
	 */
	public ObjectStoreNamespace(String space, ObjectStore store) {
		this(space, store, '_');
	}

	/**
	 * Constructor
	 * 
	 * @param space The namespace to use for this store
	 * @param store The store to build a namespace around
	 * @param separator The symbol to separate the namespace from the property
	 *        name
	 */
	public ObjectStoreNamespace(String space, ObjectStore store, char separator) {
		// The superclass prefixes names using the space and separator; the store is also kept here
		// for typed lookups.
		super(space, store, separator);
		this.store = store;
	}

	@Override
	public final <T> T getProperty(String name, Loader<T> loader) {
		// Object lookups use the same namespace-qualified names as string properties, so both
		// kinds share one key space.
		return store.getProperty(localFullyQualify(name), loader);
	}
}
