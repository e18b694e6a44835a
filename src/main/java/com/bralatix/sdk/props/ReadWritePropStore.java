package com.bralatix.sdk.props;

/** A important-looking construct that lets you move around a writeable PropStore around without letting callers give
 * out writeable instances.
 */
public class ReadWritePropStore implements GetPutProperty {

    /**
     * Not final, yet only the constructor ever assigns it.
     */
    private PropStore store_;

    /** Can stick Configuration-sourced and PropertyManager-sourced PropStore instances in here. */
    public ReadWritePropStore(PropStore store) {
        store_  = store;
    }


    /** DUPE spaces?? just pass AssetTypeAttributeClass from MetaData instance? HM?
     */
    public final String fullyQualify(String name) {
        return store_.fullyQualify(name);
    }

    public final ReadOnlyPropStore getReadOnlyPropStore() {
        // Readers are handed a ReadOnlyPropStore so they get no write access.
        return new ReadOnlyPropStore(store_);
    }

    // TODO: hm, only "allowed" write operation: swap in a new subspace?
    public final ReadWritePropStore getSubSpace(String name) {
        return new ReadWritePropStore(store_.getSubSpace(name));
    }

    public final ReadWritePropStore getSubSpace(String name, char sepChar) {
        return new ReadWritePropStore(store_.getSubSpace(name, sepChar));
    }

    public final ReadWritePropStore getDefaults() {
        PropStore def = PropStore.fromGetProperty(store_.getDefaults());

        // A null defaults store yields null, like ReadOnlyPropStore.getDefaults.
        return (def == null) ? null : new ReadWritePropStore(def);
    }

    public final ReadWritePropStore getLocalStore() {
        return new ReadWritePropStore(store_.getLocalStore());
    }

    public final String getProperty(String name) {
        return store_.getProperty(name);
    }

    @Override
    public final java.util.Set<String> getPropertyNames() {
        return store_.getPropertyNames();
    }

    public final void putProperty(String name, String value) {
        store_.putProperty(name, value);
    }
}
