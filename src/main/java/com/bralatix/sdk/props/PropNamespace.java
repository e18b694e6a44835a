package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

import java.util.LinkedHashSet;
import java.util.Set;

/** Like a PropPrefix() except that there's a default (underscore) separator
 * between the namespace string and the rest of the property name.
 */
public class PropNamespace extends AbstractPropStore implements PropStore2, com.bralatix.sdk.Configuration {
    public static final char    KEY_SEP         = '_';

    private final String        space;
    private final PropStore     store;
    private final char          sep;

    /** Construct property name, with namespace prefix, delimited with the default separator ('_').
     */
    public static final String ns(String space, String name) {
        // Every name built through this overload gets '_' between space and name, so "spacemgr"
        // and "port" become "spacemgr_port".
        return ns(space, name, KEY_SEP);
    }

    /** Construct property name, with namespace prefix, delimited with specified separator character.
     */
    public static final String ns(String space, String name, char sepChar) {
        // A null space leaves the name untouched, so a namespace built with a null space adds
        // nothing to keys.
        if (space == null) {
            return name;
        }
        // A null name yields the bare space string, never space + sep + "null".
        if (name == null) {
            return space;
        }

        // Example: space "mail", sep '.', name "host" gives "mail.host".
        return space + sepChar + name;
    }

    /** @param store    Must also implement GetProperty2 for this to work, otherwise null is returned.
     */
    public static final Set<String> getNamespacedPropertyNames(GetProperty store, String space, char sep) {
        // Only stores that can list their names are supported; all others yield null, not an empty
        // array.
        if (!(store instanceof GetProperty2)) {
            return null;
        }

        GetProperty2    get2    = (GetProperty2) store;

        if (space == null) {
            // KLUGE: simplifies code below
            space   = "";
        }
        // The separator is appended only to a non-empty space, so an empty or null space keeps
        // every name unfiltered.
        if (!space.equals("")) {
            space += sep;
        }
        int spcLen  = space.length();

        Set<String> allNames   = get2.getPropertyNames();
        // A store that cannot list names passes null through unchanged.
        if (allNames == null) {
            return null;
        }

        // LinkedHashSet keeps the store's order and drops duplicates that appear once the prefix
        // is stripped.
        final Set<String> save = new LinkedHashSet<String>();
        for (String n : allNames) {
            // KLUGE: in case some getPropertyNames() impls have allowed null's in there
            if (n == null) {
                n   = "";
            }

            // With space "mail_", the name "mail_host" is kept as "host" and "other_x" is skipped.
            if (n.startsWith(space)) {
                save.add(n.substring(spcLen));
            }
        }

        return save;
    }

    /** Default namespace separator is '_'. */
    public PropNamespace(String space, PropStore store) {
        this(space, store, KEY_SEP);
    }

    /** @param sep    Namespace added to user-specified property name by this:
     *  <pre>
     *      {@link #getProperty(String)}      key = space + sep + key
     *      {@link #putProperty(String, String)}
     *  </pre>
     *  The "opposite" behavior of removing a namespace prefix from a user-specified prop name
     *  is done by eg:
     *  <pre>
     *      getNamespacedPropertyNames()
     *  </pre>
     */
    public PropNamespace(String space, PropStore store, char sep) {
        this.space  = space;
        this.store  = store;
        this.sep    = sep;
    }

    public final String toString() {
        String  ret =   "[ns " + space + " " + store + "]";

        return ret;
    }

    // impl GetProperty
    // ==============================

    @Override
    public final String getName() {
        return store.getName();
    }

    /**
     * Defaults are wrapped with the same space and separator, so default lookups hit the same
     * prefixed keys.
     */
    @Override
    public final PropStore getDefaults() {
        PropStore   def =   PropStore.fromGetProperty(store.getDefaults());
        if (def == null) {
            return null;
        }

        return new PropNamespace(space, def, sep);
    }

    /** The path of the configuration this namespace is in, if it is in one. */
    @Override
    public final String getPath() {
        return (store instanceof com.bralatix.sdk.Configuration) ? ((com.bralatix.sdk.Configuration) store).getPath() : null;
    }

    @Override
    public final java.util.Map<String, String> getTemplateSettings() {
        return (store instanceof com.bralatix.sdk.Configuration) ? ((com.bralatix.sdk.Configuration) store).getTemplateSettings() : null;
    }

    /** The sub-configuration name within this namespace. */
    @Override
    public final com.bralatix.sdk.Configuration getSubSpaceConfiguration(String name, String filePath) {
        if (store instanceof com.bralatix.sdk.Configuration) {
            return ((com.bralatix.sdk.Configuration) store).getSubSpaceConfiguration(localFullyQualify(name), filePath);
        }
        return new PropNamespace(name, this, sep);
    }

    @Override
    public final String getProperty(String name) {
        return store.getProperty(localFullyQualify(name));
    }

    @Override
    public final String getLocalProperty(String name) {
        return store.getLocalProperty(localFullyQualify(name));
    }

    // impl PropStore
    // ==============================

    @Override
    public final void putProperty(String name, String value) {
        store.putProperty(localFullyQualify(name), value);
    }

    // impl GetProperty2, PropStore2
    // ==============================

    @Override
    public final Set<String> getPropertyNames() {
        // The listed names are stripped of the namespace, the reverse of localFullyQualify.
        return getNamespacedPropertyNames(store, space, sep);
    }


    /**
     * The namespace is added first, then the wrapped store adds its own qualification.
     */
    @Override
    public final String fullyQualify(String name) {
        return store.fullyQualify(localFullyQualify(name));
    }

    /**
     * This adds only this wrapper's prefix, without the wrapped store's qualification.
     */
    public final String localFullyQualify(String name) {
        return ns(space, name, sep);
    }

    /**
     * Commits go straight to the wrapped store, so they include changes made through other
     * wrappers of it.
     */
    @Override
    public final int commitChanges(AdminRecord rec) {
        return store.commitChanges(rec);
    }

}
