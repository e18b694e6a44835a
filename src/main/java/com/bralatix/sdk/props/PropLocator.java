package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;
import com.tractionsoftware.commons.util.CollectionsUtil;

/**
 * PropLocator resolves a chain of two store objects. Properties are looked up
 * in the 'store' PropStore first and, if not found there, in the 'defer'
 * PropStore. Since either PropStore may itself be a PropLocator, you can have
 * several layers of Property resolution using just PropLocator objects.
 * 
 * <P>
 * The defaults of the 'store' PropStore are also chained to the 'defer'
 * PropStore.
 * 
 */
public class PropLocator extends AbstractPropStore implements com.bralatix.sdk.Configuration {

        /**
         * This is a convenience method that will either return a PropLocator
         * that joins both of the given PropStores or one of the PropStores if
         * the other is null. The result is that properties are looked up in
         * the first PropStore (store) and, if they could not be found there,
         * in "defer". Only if both PropStores are null will this function
         * return null.
         * 
         * @param store
         *                the source to look for properties first (it is "above"
         *                the 'defer' PropStore).
         * @param defer
         *                the bottom of the PropStore hierarchy. This object is
         *                considered to "extend" the object identified by
         *                'store'.
         * @return if only one of the field PropStores are non-null, then that
         *         PropStore, otherwise a PropLocator that locates properties
         *         from 'store' and delegates to 'defer' automatically.
         */
        public static PropStore locatorOrPropStore(PropStore store,
                PropStore defer) {
                // Skips the wrapper when only one store exists; both null gives null.
                if (store == null) {
                        return defer;
                } else if (defer == null) {
                        return store;
                } else {
                        return new PropLocator(store, defer);
                }
        }

        protected PropStore store_ = null;
        protected PropStore defer_ = null;

        /**
         * This constructor is how all instances of this class are built. If
         * either PropStore is null then the results are undefined.
         * 
         * @param store
         *                the source to look for properties first.
         * @param defer
         *                the bottom of the PropStore hierarchy. This object is
         *                considered to "extend" the object identified by
         *                'store'.
         */
        public PropLocator(PropStore store, PropStore defer) {
                store_ = store;
                defer_ = defer;
        }

        @Override
        public String getName() {
                return store_.getName();
        }

        @Override
        public final String fullyQualify(String name) {
                return store_.fullyQualify(name);
        }

        @Override
        public final PropStore getDefaults() {
                // Defaults are chained too, so a default missing from the store's defaults is
                // still looked up in defer_.
                PropStore ret = PropStore.fromGetProperty(store_.getDefaults());
                if (ret == null) {
                        ret = defer_;
                } else {
                        ret = new PropLocator(ret, defer_);
                }
                return ret;
        }

        @Override
        public final String getProperty(String name) {
                String ret = store_.getProperty(name);
                // A null from store_ means not found, so a property set to null in the store
                // cannot hide the deferred value.
                if (ret == null && defer_ != null) {
                        ret = defer_.getProperty(name);
                }
                return ret;
        }

        @Override
        public final String getLocalProperty(String name) {
                // Local lookup never consults defer_.
                return store_.getLocalProperty(name);
        }

        @Override
        public final void putProperty(String name, String value) {
                // Writes and commits go only to store_; defer_ is never changed through this
                // locator.
                store_.putProperty(name, value);
        }

        @Override
        public final int commitChanges(AdminRecord rec) {
                return store_.commitChanges(rec);
        }

        /** The names of both stores (the store's first). */
        @Override
        public java.util.Set<String> getPropertyNames() {
                final java.util.Set<String> ret = new java.util.LinkedHashSet<>();
                CollectionsUtil.addFromIterable(store_.getPropertyNames(), ret);
                if (defer_ != null) {
                        CollectionsUtil.addFromIterable(defer_.getPropertyNames(), ret);
                }
                return ret;
        }

        /** The path of the store when it is a configuration. */
        @Override
        public String getPath() {
                return (store_ instanceof com.bralatix.sdk.Configuration) ? ((com.bralatix.sdk.Configuration) store_).getPath() : null;
        }

        @Override
        public java.util.Map<String, String> getTemplateSettings() {
                return (store_ instanceof com.bralatix.sdk.Configuration) ? ((com.bralatix.sdk.Configuration) store_).getTemplateSettings() : null;
        }

        /** The namespace space of both stores, named name. */
        @Override
        public com.bralatix.sdk.Configuration getSubSpaceConfiguration(String space, String name) {
                return new ConfigurationLocator(name, store_.getSubSpace(space), (defer_ == null) ? null : defer_.getSubSpace(space));
        }

        @Override
        public final String toString() {
                return "[ loc (" + store_ + ") -> (" + defer_ + ") ]";
        }
}
