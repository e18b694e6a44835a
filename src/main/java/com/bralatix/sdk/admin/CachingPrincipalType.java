package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;

import java.util.Objects;

/**
 * Some natural &quot;sibling&quot; of {@link PrincipalType} for
 * cached principals.
 */
@Beta
public abstract class CachingPrincipalType extends PrincipalType {
    protected final UserDirectory directory;
    
    /** Constructor. */
    public CachingPrincipalType(Configuration config, UserDirectory directory) {
        super(config);
        
        // Fails at construction, so the create methods below can call directory.isForUse() without
        // a null check.
        Objects.requireNonNull(directory, "UserDirectory");
        
        this.directory = directory;
    }
    
    @Override public final UserDirectory getUserDirectory() {
        return this.directory;
    }
    
    /**
     * Each factory method checks isForUse() on every call, so switching the directory's use
     * changes which principal type is built from then on.
     */
    @Override protected final Principal createPrincipalForGroup(Principal.ObjectType type, String name, String ldapName) {
        if(this.directory.isForUse())
            return this.createCacheWrapperPrincipal(type, name, ldapName);
        else
            return this.createNormalPrincipalForGroup(type, name, ldapName);
    }
    
    @Override protected final Principal createPrincipalForRole(Principal.ObjectType type, String name, String ldapName) {
        if(this.directory.isForUse())
            return this.createCacheWrapperPrincipal(type, name, ldapName);
        else
            return this.createNormalPrincipalForRole(type, name, ldapName);
    }
    
    @Override protected final Principal createPrincipalForUser(Principal.ObjectType type, String name, String ldapName) {
        if(this.directory.isForUse())
            return this.createCacheWrapperPrincipal(type, name, ldapName);
        else
            return this.createNormalPrincipalForUser(type, name, ldapName);
    }
    
    
    
    /** Creates a principal wrapped for caching, used when the directory is in use. */
    protected abstract Principal createCacheWrapperPrincipal(Principal.ObjectType type, String name, String ldapName);
    
    /** Create a {@link Principal} for a group. */
    protected abstract Principal createNormalPrincipalForGroup(Principal.ObjectType type, String name, String ldapName);
    
    /** Create a {@link Principal} for a role; by default the same as for a group. */
    protected Principal createNormalPrincipalForRole(Principal.ObjectType type, String name, String ldapName) {
        // Subclasses that leave this alone get group principals for roles; override it when roles
        // need a distinct type.
        return this.createNormalPrincipalForGroup(type, name, ldapName);
    }
    
    /** Create a {@link Principal} for a user. */
    protected abstract Principal createNormalPrincipalForUser(Principal.ObjectType type, String name, String ldapName);
    
}
