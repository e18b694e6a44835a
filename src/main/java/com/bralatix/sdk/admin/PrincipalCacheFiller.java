/*
 * Declares the contract for filling a principal cache: an implementation is started with init and
 * refreshed with update, each receiving a Parameters object. Parameters supplies the user
 * directory, the cache-clearing actions, streams of ACL-entry and user principals, a date and a
 * Tracker. The Tracker records which principals one run has already handled, so a principal that
 * shows up in both streams can be skipped. The forwarding classes pass every call to a delegate,
 * so a wrapper can override just the calls it needs to change.
 */
package com.bralatix.sdk.admin;

import com.google.common.collect.ForwardingObject;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

public interface PrincipalCacheFiller
{
    /**
     * Every method forwards unchanged to delegate(); a subclass overrides only the calls it wants
     * to alter, for example to substitute a different Tracker.
     */
    abstract class ForwardingParameters
     extends ForwardingObject
     implements Parameters
    {
        protected abstract Parameters delegate();

        @Override
        public UserDirectory getUserDirectory()
        {
            return delegate().getUserDirectory();
        }

        @Override
        public void clearPrincipalCache()
        {
            delegate().clearPrincipalCache();
        }

        @Override
        public void clearPermissionsCache()
        {
            delegate().clearPermissionsCache();
        }

        @Override
        public boolean includeAllUsers()
        {
            return delegate().includeAllUsers();
        }

        @Override
        public Stream<? extends Principal> getAclEntryPrincipals()
        {
            return delegate().getAclEntryPrincipals();
        }

        @Override
        public Stream<? extends Principal> getUserPrincipals()
        {
            return delegate().getUserPrincipals();
        }

        @Override
        public Date getDate()
        {
            return delegate().getDate();
        }

        @Override
        public Tracker getTracker()
        {
            return delegate().getTracker();
        }
    }

    interface Parameters
    {
        UserDirectory getUserDirectory();

        void clearPrincipalCache();

        void clearPermissionsCache();

        boolean includeAllUsers();

        Stream<? extends Principal> getAclEntryPrincipals();

        Stream<? extends Principal> getUserPrincipals();

        Date getDate();

        Tracker getTracker();
    }

    /**
     * Forwards every Tracker call to delegate(), so a subclass can intercept one of them, such as
     * onProcessPrincipal, without reimplementing the rest.
     */
    abstract class ForwardingTracker
     extends ForwardingObject
     implements Tracker
    {
        protected abstract Tracker delegate();

        @Override
        public boolean onProcessPrincipal(Principal p)
        {
            return delegate().onProcessPrincipal(p);
        }

        @Override
        public boolean hasBeenProcessed(Principal p)
        {
            return delegate().hasBeenProcessed(p);
        }

        @Override
        public Date getRequestedFreshness()
        {
            return delegate().getRequestedFreshness();
        }

        @Override
        public Set<Principal> getProcessedPrincipals()
        {
            return delegate().getProcessedPrincipals();
        }
    }

    interface Tracker
    {
        /**
         * Add the processed principal to the list of principals processed by
         * this PrincipalCacheFiller.
         * @param p The processed principal.
         * @return true if the processed principal was added to the list of
         *  processed principals, or false if the processed principal was
         *  already in the list of processed principals.
         */
        boolean onProcessPrincipal(Principal p);

        boolean hasBeenProcessed(Principal p);

        Date getRequestedFreshness();

        Set<Principal> getProcessedPrincipals();
    }

    /**
     * Both methods may be interrupted, and they report this with InterruptedException rather than
     * returning normally.
     */
    void init(Parameters params)
     throws InterruptedException;

    void update(Parameters params)
     throws InterruptedException;

    /**
     * Records processed principals in a LinkedHashSet, so duplicates are rejected by the
     * principals' own equals and hashCode, and iteration follows the order in which principals
     * were first processed.
     */
    final class DefaultTracker
     implements Tracker
    {
        private final Set<Principal> processed = new LinkedHashSet<>();
        private final Date requestedFreshness;

        public DefaultTracker(Date requestedFreshness)
        {
            this.requestedFreshness = requestedFreshness;
        }

        @Override
        public final boolean onProcessPrincipal(final Principal p)
        {
            // Set.add returns false for a principal already present, which is how a second visit
            // to the same principal is detected.
            if ( processed.add(p) )
                return true;
            else
                return false;
        }

        @Override
        public final boolean hasBeenProcessed(final Principal p)
        {
            if ( processed.contains(p) )
                return true;
            else
                return false;
        }

        @Override
        public final Date getRequestedFreshness()
        {
            return requestedFreshness;
        }

        @Override
        public final Set<Principal> getProcessedPrincipals()
        {
            // Returns a read-only live view: later calls to onProcessPrincipal show up in it, but
            // callers cannot modify it.
            return Collections.unmodifiableSet(this.processed);
        }
    }
}
