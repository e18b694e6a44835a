package tsi.cache;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.sdk.util.UserLookup;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.principal.DuplicatePrincipalMappingException;
import tsi.sdk.admin.principal.Owner;
import tsi.sdk.admin.principal.Superuser;
import tsi.sdk.admin.principal.TractionType;
import tsi.sdk.admin.principal.Visitor;

public abstract class AbstractPermissionsCache implements PermissionsCache 
{
    //
    // We are never going to achieve atomicity between a mapping principal to user and
    // vice versa so we might as well not fret about it too much. This just needs to still be threadsafe.
    //
    
    /**
     * @see PermissionsCache
     *
     */
    private final class Principal2UserBiMap
    {
        public final int size()
        {
            return map.size();
        }

        public final void clear()
        {
            synchronized (map)
            {
                map.clear();
            }
        }
        
        public final User_ getOrLoad(Principal principal)
        {
            Integer alreadyStored;
            
            synchronized (map)
            {
                // The lock covers only the lookup. Loading is done outside it, so two threads may
                // both load the same principal, and load() settles the race.
                alreadyStored = map.inverse().get(principal);
            }
            
            if (alreadyStored == null)
            {
                return load(principal);
            }
            else
            {
                return atoms().getUser(alreadyStored);
            }
        }

        /**
         * @param principal
         * @return the principal's user, or null if it couldn't be found
         */
        private final User_ load(Principal principal)
        {
            final User_ loaded = loadUserForPrincipal(principal);
        
            if (loaded == null)
            {
                // There was no suitable AD entry found, probably
                Debug.auth.println("The principal ", principal, " could not be mapped to a user.");
                                
                return null;
            }
            else
            {
                //
                // The lookup has found a valid user. Enter the binding in the cache, if it hasn't already been
                // added through a concurrent call on another thread
                //
                
                Integer alreadyStored;
                
                synchronized (map)
                {
                    // Checked again under the lock because another thread may have stored this
                    // principal while the load ran unlocked.
                    alreadyStored = map.inverse().get(principal);
                    
                    if (alreadyStored == null)
                    {
                        // put throws IllegalArgumentException if this principal's value is already
                        // bound to another ID; that case is ruled out by the check just above, in
                        // the same lock.
                        map.put(loaded.getId(), principal);
                    }
                }
                
                if (alreadyStored != null)
                {
                    // Another thread stored a user for this principal first; use that one for consistency
                    return atoms().getUser(alreadyStored);
                }
                else
                {
                    return loaded;
                }
            }
        }
        
        /**
         * @param user
         * @return the Principal for the given user, or null if none could be produced
         * @throws DuplicatePrincipalMappingException if the principal is already mapped to a different user
         */
        public final Principal getOrLoad(User_ user) throws DuplicatePrincipalMappingException
        {
            final Principal alreadyStored;
            
            synchronized (map)
            {
                alreadyStored = map.get(user.getId());
            }
            
            if (alreadyStored == null)
            {
                return load(user);
            }
            else
            {
                return alreadyStored;
            }
        }
        
        private final Principal load(User_ user) throws DuplicatePrincipalMappingException
        {
            final Principal loaded = loadPrincipalForUser(user);
        
            if (loaded == null)
            {
                // The user is invalid or corrupt
                Debug.auth.println("The user ", user.toDebugString(), " could not be mapped to a principal.");
                                
                return null;
            }
            else if (TractionType.isInvalidTractionUserPrincipalForUser(loaded, user))
            {
                // There is a data corruption that probably will not pose real problems if it recurs so
                // we will just be loud about it instead of obscure
                Debug.logSevere(new IllegalArgumentException(), 
                        "The named user " + user.toDebugString() + " was mapped to the wrong built-in security principal " + loaded);
                
                // Passed back to the caller but never cached, so the severe message comes out
                // again on every lookup of this user.
                return loaded;
            }
            else
            {
                //
                // Enter the binding in the cache, if it hasn't already been
                // added through a concurrent call on another thread
                //
                
                final int userId = user.getId();
                final Integer key = userId;
                final Principal alreadyStored;
                
                synchronized (map)
                {
                    alreadyStored = map.get(key);
                    
                    if (alreadyStored == null)
                    {
                        try 
                        {
                            // A HashBiMap put fails when the principal is already the value for a
                            // different user ID; that is reported as a duplicate mapping rather
                            // than being overwritten.
                            map.put(key, loaded);
                        }
                        catch (IllegalArgumentException e) 
                        {
                            // The principal is already bound to a different user
                            final Integer otherUserId = map.inverse().get(loaded);
                            
                            throw DuplicatePrincipalMappingException.createInstance(user, loaded, atoms().getUser(otherUserId));
                        }
                    }
                }
                
                if (alreadyStored != null)
                {
                    // A concurrent thread added a mapping for this user first; keep it
                    return alreadyStored;
                }
                else
                {
                    return loaded;
                }
            }
        }
        
        public final void set(User_ user, Principal principal)
        {
            final int userId = user.getId();            

            synchronized (map)
            {
                // forcePut removes any earlier binding of this principal to another user, so an
                // explicit set always wins over a loaded one.
                map.forcePut(userId, principal);
            }
        }
        
        /** Maps user IDs to principals and back. */
        private final BiMap<Integer, Principal> map = HashBiMap.create();
    }
    
    /** For mapping to and from principals. */
    private final Principal2UserBiMap principalMappings;
    
    /** <b><i>not final</i></b>. Can be changed at any time. */
    protected volatile PermissionsProvider provider;
   
    /**
     * @param journalInfo
     * @param provider
     */
    protected AbstractPermissionsCache(JournalInfo<?> journalInfo, PermissionsProvider provider)
    {
        this.journalInfo = journalInfo;
        this.principalMappings = new Principal2UserBiMap();
        this.provider = provider;
    }
    
    /**
     * Sets a new permissions provider and expires all the cached data in the process.
     * 
     * @param provider
     */
    public final void setPermissionsProvider(PermissionsProvider provider)
    {
        // The provider is replaced before expireAll so that data reloaded after the expiry comes
        // from the new provider.
        this.provider = provider;
        
        expireAll();
    }
    
    protected final AtomFactory<?, ?, ?, ?, ?, ?> atoms()
    {
        return journalInfo.atoms();
    }
    
    protected final AdminFactory<?, ?, ?, ?, ?> admin()
    {
        return journalInfo.admin();
    }
    
    @Override
    public final PermissionsCacheStats getStats()
    {
        final PermissionsCacheStats stats = new PermissionsCacheStats();
        
        populateStats(stats);
        
        stats.numPrincipals = principalMappings.size();
        
        return stats;
    }
    
    /**
     * @param stats
     */
    protected abstract void populateStats(PermissionsCacheStats stats);
    
    @Override
    public final User_ getUserFromPrincipal(Principal principal)
    {
        final User_ ret = principalMappings.getOrLoad(principal);
        
        // Logged only when logging is set up and a journal is current, which keeps lookups made
        // outside a journal from producing info messages.
        if (ret == null && Debug.log != null && ServerAdmin.hasCurrentJournal())
        {
            Debug.logInfo(Debug.auth, "No user could be found for the principal " + principal + ".");
        }
        
        if (Debug.auth.enabled())
        {
            if (ret != null)
            {
                // When auth debugging is on, only mappings that involve the visitor are printed,
                // to keep the log small.
                if (ret.isVisitor() || principal instanceof Visitor)
                {
                    Debug.auth.println("PermissionsCache.getUserFromPrincipal: " + principal + " -> ", ret);
                }
            }
        }

        return ret;
    }

    @Override
    public final Principal getPrincipalFromUser(User_ user) throws DuplicatePrincipalMappingException
    {
        final Principal ret = principalMappings.getOrLoad(user);
        
        if (ret == null && Debug.log != null)
        {
            Debug.logWarning("No principal could be found for the user " + user.toDebugString() + ".");
        }
        
        if (Debug.auth.enabled())
        {
            if (ret != null)
            {
                if (user.isVisitor() || (ret instanceof Visitor))
                {
                    Debug.auth.println("PermissionsCache.getPrincipalFromUser: " + user.toDebugString() + " -> " + ret);
                }
            }
        }
        
        return ret;
    }
    
    @Override
    public final void setPrincipalForUser(User_ user, Principal principal)
    {
        principalMappings.set(user, principal);
    }
    
    @Override
    public final void expirePrincipalMappings()
    {
        principalMappings.clear();
    }
    
    private final Principal loadPrincipalForUser(User_ user)
    {
        if (!user.isValid())
        {
            Debug.logWarning("Cannot produce Principals for invalid user accounts (" + user.toDebugString() + ").");
            
            return null;
        }
        else
        {
            return user.getUserDataInterpreter().createPrincipal();
        }
    }

    /**
     * @param principal
     * @return A user if your principal can be found in the database, at least
     */
    private final User_ loadUserForPrincipal(Principal principal)
    {
        if (principal == null)
        {
            Debug.logWarning("Cannot load a user for a null principal.");
                
            return null;
        }
        else if (principal instanceof Visitor)
        {
            // Built-in users are returned directly
            
            return atoms().getVisitorUser();           
        }
        else if (principal instanceof Owner)
        {
            return atoms().getOwnerUser();
        }
        else if (principal instanceof Superuser)
        {
            return atoms().getSuperUser();
        }
        else if (principal.isValid() == false)
        {
            Debug.logWarning("Cannot look up a user for an invalid principal (" + principal + ").");
            
            return null;
        }
        else
        {
            // Any lookup failure is logged and turned into null, so callers see the same result as
            // when no user was found.
            try
            {
                return UserLookup.findUserByPrincipalInternal(principal.getEncoding(), atoms());
            }
            catch (Exception e)
            {
                Debug.logError(e, "Unexpected error trying to find the user bound to the security principal " + principal.getEncoding());
                
                return null;
            }
        }
    }

    /**
     * The journal this cache has been associated with (constant, determined at construction)
     */
    protected final JournalInfo<?> journalInfo;
}
