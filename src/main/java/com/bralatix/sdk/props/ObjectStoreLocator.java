package com.bralatix.sdk.props;

/**
 * Prop locator which also implements ObjectStore.
 * 
 */
public final class ObjectStoreLocator extends PropLocator2 implements ObjectStore {

	private final ObjectStore store;
	private final ObjectStore backup;

	/**
	 * Create a locator with both a store and backup.
	 * 
	 * @param store The store to use.
	 * @param backup The backup store to use.
	 */
	public ObjectStoreLocator(ObjectStore store, ObjectStore backup) {
		super(store, backup);
		this.store = store;
		this.backup = backup;
	}

	@Override
	public final <T> T getProperty(String name, Loader<T> loader) {
		// A null from the primary store, whether the name is absent or the loader gave null, falls
		// through to the backup.
		T ret = store.getProperty(name, loader);
		if (ret == null) {
			ret = backup.getProperty(name, loader);
		}
		return ret;
	}
}
