/*
 * Stands in for a principal type whose implementation is missing at runtime, so that principals
 * stored under that type can still be built and shown. createInstance wraps the
 * MissingPrincipalTypeException and attaches a configuration created for the missing type's name.
 * The type then refuses every configuration, finds nothing by lookup or email, and makes only
 * invalid placeholder users and groups. Those principals list the wrapped exception's message in
 * their details. The directory handed to init is kept in a volatile field and read back by
 * getUserDirectory.
 */
package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Special {@code PrincipalType} implementation that stands in for a {@link PrincipalType} which is missing at
 * runtime.
 */
public final class PlaceholderMissingPrincipalType extends PrincipalType
{
    /**
     * Kept for the whole life of the type; getDetails on each placeholder principal reads its
     * message through getType().
     */
    private final MissingPrincipalTypeException error;
    /**
     * Null until init runs, and getUserDirectory returns whatever is here; volatile so a directory
     * set by init on one thread is seen by readers on other threads.
     */
    private volatile UserDirectory directory;

    /**
     * Creates an instance of this type based on an instance of <code>MissingPrincipalTypeException</code>
     * indicating which {@code PrincipalType} is missing.
     *
     * @param ex
     *          a <code>MissingPrincipalTypeException</code> instance
     */
    public static final PlaceholderMissingPrincipalType createInstance(final MissingPrincipalTypeException ex)
    {
        // A null exception fails at once with a NullPointerException whose message names the
        // parameter, before any instance or configuration is created.
        Objects.requireNonNull(ex, "MissingPrincipalTypeException");

        final PlaceholderMissingPrincipalType type = new PlaceholderMissingPrincipalType(ex);
        // The configuration is created under the missing type's name with an empty settings map,
        // so the placeholder has a configuration without any real settings for that type.
        type.setConfiguration(ServerConfiguration.getInstance().createConfiguration(ex.getMissingTypeName(),
                                                                                    ImmutableMap.of()));

        return type;
    }

    private PlaceholderMissingPrincipalType(final MissingPrincipalTypeException ex)
    {
        this.error = ex;
    }

    @Override
    public final boolean validateConfiguration(final Configuration cfg,
                                               final PrintWriter errorStream)
    {
        // Fails for every configuration and writes nothing to errorStream, so a caller gets no
        // reason printed.
        return false;
    }

    @Override
    public final void init(final UserDirectory directory)
    {
        this.directory = directory;
    }

    @Override
    public final String getDisplayName()
    {
        // Appends a localized marker to the name; if getName() returned "ldap", the result would
        // be "ldap (" + the localized "Missing" + ")".
        return (new StringBuilder()).append(getName())
                                    .append(" (")
                                    .append(i18n.core("Missing"))
                                    .append(')')
                                    .toString();
    }

    @Override
    public final UserDirectory getUserDirectory()
    {
        return directory;
    }

    /**
     * Each call returns a new mutable set, whatever the lookup type, search terms or options.
     */
    @Override
    public Set<Principal> lookup(final Context context,
                                 final Project project,
                                 final LookupType type,
                                 final Set<String> searches,
                                 final LookupOptions options)
    {
        // The real type is unavailable, so nothing can be found - just return an empty set.
        return new HashSet<>();
    }

    @Override
    protected Principal createPrincipalForGroup(final Principal.ObjectType type,
                                                final String localId,
                                                final String encoding)
    {
        // The requested object type is ignored; any group request becomes a GroupForMissingType
        // with object type GROUP.
        return new GroupForMissingType(this, localId, encoding);
    }

    @Override
    protected Principal createPrincipalForUser(final Principal.ObjectType type,
                                               final String localId,
                                               final String encoding)
    {
        // Likewise any user request becomes a UserForMissingType with object type USER, keeping
        // the caller's localId and encoding.
        return new UserForMissingType(this, localId, encoding);
    }

    @Override
    protected Principal findByEmailAddress(final String emailAddress)
    {
        // No address can be matched, so the result is null for every input, including null.
        return null;
    }

    @Override
    protected Set<EmailCompletion> completeEmailAddressesImpl(final Context context,
                                                              final String emailPrefix,
                                                              final int limit,
                                                              final boolean activeOnly)
    {
        // The real type is unavailable, so no completions can be offered - just return null.
        return null;
    }

    /**
     * Shared behaviour of both placeholder principals: never valid, containing no one, with no
     * account name or email address, unable to check credentials, and reported as external.
     */
    private abstract static class PrincipalForMissingType extends Principal_
    {
        public PrincipalForMissingType(final PlaceholderMissingPrincipalType thisType,
                                       final String localId,
                                       final ObjectTypeImpl type,
                                       final String encoding)
        {
            super(thisType, localId, type, encoding);
        }

        @Override
        public final boolean isValid()
        {
            return false;
        }

        @Override
        public final PlaceholderMissingPrincipalType getType()
        {
            // Both constructors pass a PlaceholderMissingPrincipalType as the containing type,
            // which this narrowing cast relies on.
            return (PlaceholderMissingPrincipalType) super.getType();
        }

        @Override
        public final String getName()
        {
            // With no real data, the stored encoding is the only name available; an encoding
            // "x:g:7" gives "x:g:7 (" + the localized "Unknown" + ")".
            return (new StringBuilder()).append(this.encoding)
                                        .append(" (")
                                        .append(i18n.core("Unknown"))
                                        .append(")")
                                        .toString();
        }

        @Override
        public final boolean contains(final Principal obj)
        {
            // Membership is false for every argument, including this principal itself.
            return false;
        }

        @Override
        public final boolean contains(final Principal obj,
                                      final Set<Object> mongoIdsSynchronized)
        {
            // Same answer as the one-argument form; the set of synchronized ids is neither read
            // nor changed.
            return false;
        }

        @Override
        public final String getDefaultAccountName()
        {
            return null;
        }

        @Override
        public final String getPrimaryEmailAddress(final Context context)
        {
            return null;
        }

        @Override
        public final boolean canCheckUserSuppliedCredentials()
        {
            return false;
        }

        @Override
        public final boolean isExternal()
        {
            // Reported as external even though no directory can be reached for it.
            return true;
        }

        @Override
        public final void getDetails(final Context context,
                                     final Map<String, String> details)
        {
            // The type label's value depends on isGroup: the group or user message, each filled
            // with the placeholder type's display name. Keys are localized strings, and put
            // replaces any value already under them.
            details.put(i18n.core("acladmin_display_principal_type_label"),
                        (this.isGroup())
                                ? i18n.core("acladmin_display_principal_group_type",
                                            new String[]{getType().getDisplayName()})
                                : i18n.core("acladmin_display_principal_user_type",
                                            new String[]{getType().getDisplayName()}));
            // Shows why the principal is unusable by copying the wrapped exception's message,
            // which may be null.
            details.put(i18n.core("Error"), this.getType().error.getMessage());
        }
    }

    private static final class GroupForMissingType extends PrincipalForMissingType
    {
        public GroupForMissingType(final PlaceholderMissingPrincipalType thisType,
                                   final String localId,
                                   final String encoding)
        {
            // Fixes the object type to GROUP, so the caller never chooses it.
            super(thisType, localId, ObjectTypeImpl.GROUP, encoding);
        }

        @Override
        public final boolean isGroup()
        {
            return true;
        }

        @Override
        protected final void getMembersInternalImpl(final Context context,
                                                    final Collection<? super Principal> membersList,
                                                    final boolean filterByVisibility)
        {
            // Members of a group of a missing type cannot be resolved, so the group is treated as empty.
            return;
        }
    }

    private static final class UserForMissingType extends PrincipalForMissingType
    {
        public UserForMissingType(final PlaceholderMissingPrincipalType thisType,
                                  final String localId,
                                  final String encoding)
        {
            // Fixes the object type to USER to match isGroup returning false.
            super(thisType, localId, ObjectTypeImpl.USER, encoding);
        }

        @Override
        public final boolean isGroup()
        {
            return false;
        }
    }
}
