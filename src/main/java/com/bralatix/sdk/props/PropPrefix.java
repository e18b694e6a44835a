package com.bralatix.sdk.props;

import java.util.Set;

import java.util.LinkedHashSet;

import com.bralatix.sdk.admin.AdminRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple wrapper store which removes a string prefix from any property
 * names being looked up. This is used to create a prefix of characters
 * like "spacemgr_" by making it easier to treat a property space like
 * "spacemgr" as its own space while having it's properties still be
 * managed in the global property config section. This means that external
 * libraries don't have to know or worry about the spacemgr_* properties.
 *
 */
public class PropPrefix extends AbstractPropStore implements GetProperty2 {
    public static final char    KEY_SEP         = '_';

    private int prefixLength_         = 0;
    private String prefix_ = null;
    private PropStore store_ = null;
    private char		sep;
    
    //
    // CONSTRUCTOR
    //

    public PropPrefix(PropStore store) {
        this(null, store);
    }

    public PropPrefix (String prefix, PropStore store) {
        this(prefix, store, KEY_SEP);
    }

    /**
     * The extra 1 in prefixLength_ counts one separator character after the prefix; "spacemgr"
     * gives 9.
     */
    public PropPrefix (String prefix, PropStore store, char sep) {
        if (prefix != null) {
            this.prefix_ = prefix;
            this.prefixLength_ = prefix.length() + 1;
        }
        else {
            this.prefix_ = null;
            this.prefixLength_ = 0;
        }
        this.store_ = store;
        // sep follows the prefix in the names listed and in the names stripped.
        this.sep	= sep;
    }

    
    //
    // GetProperty / PutProperty functions (getName, getProperty, putProperty)
    //
    
    @Override
    public final String getName() {
        return store_.getName();
    }
    
    public final String getProperty(String name) {
        return store_.getProperty(localFullyQualify(name));
    }

    public final String getLocalProperty(String name) {
        return store_.getLocalProperty(localFullyQualify(name));
    }

    public final void putProperty(String name, String value) {
        store_.putProperty(localFullyQualify(name), value);
    }

    //
    // GetProperty2 functions (getPropertyNames)
    // IF THE STORE_ object doesn't support property names then
    // we won't support property names.. since it's all just a
    // wrapper around the top level PropStore object.
    //

    public Set<String> getPropertyNames() {
        // Names are given back with the prefix and sep added, the reverse of the stripping done on
        // lookups.
        if (store_ instanceof GetProperty2) {
            Set<String> allNames       = ((GetProperty2) store_).getPropertyNames();

            if (allNames != null) {
                String prepend	= prefix_;
                if (prepend != null) {
                    prepend		+= sep;
                }
                else {
                    // A null prefix adds nothing, so names pass through unchanged.
                    prepend		= "";
                }
                final Set<String> save = new LinkedHashSet<String>();
                for (String n : allNames) {
                    save.add(prepend + n);
                }

                return save;
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }

    //
    // PropStore functions (fullyQualify, commitChanges, getDefaults)
    //
    
    public final String fullyQualify(String name) {
        return store_.fullyQualify(localFullyQualify(name));
    }

    // remove the ns prefix, if present
    // if the prop doesn't include the prefix, no big deal
    public final String stripPrefix(String in) {
        if ( in == null ) {
            return null;
        }
        
        // A name that does not begin with the prefix and separator is passed on as it is.
        if (prefix_ != null && !in.startsWith(prefix_ + sep)) {
            return in;
        }

        // remove the ns prefix...
        return in.substring(prefixLength_);
    }

    public final String localFullyQualify(String in) {
        return stripPrefix(in);
    }

    public final int commitChanges(AdminRecord ar) {
        return store_.commitChanges(ar);
    }

    public final PropStore getDefaults() {
        PropStore   def =   PropStore.fromGetProperty(store_.getDefaults());

        // The defaults wrapper is built with the same separator as this instance.
        return (def == null) ? null : new PropPrefix(prefix_, def, sep);
    }

    //
    // Object functions (toString)
    //
    
    public final String toString() {
        String  ret =   "[prefix " + prefix_ + " " + store_ + "]";
        
        return ret;
    }
}
