package tsi.sdk.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.LookupOptions;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The placeholder principal type when a principal type can't be found.
 */
public final class PlaceholderMissingPrincipalType extends PrincipalType
{
    /**
     * Base class for principals whose principal type could not be loaded. They are never valid,
     * never contain anyone and have no account name or email address, so ACL entries that refer to
     * them keep their encoding but grant nothing.
     */
    private abstract static class PrincipalForMissingType extends Principal_
    {
        /**
         * @param type
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param id
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param encoding
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         */
        public PrincipalForMissingType(final PlaceholderMissingPrincipalType type,
                                       final String id,
                                       final StandardObjectTypeImpl objectType,
                                       final String encoding)
        {
            super(type, id, objectType, encoding);
        }

        @Override
        public final boolean isValid()
        {
            return false;
        }

        /**
         * @return <code>encoding (Unknown)</code>
         */
        @Override
        public final String getName()
        {
            // For example, an encoding of "abc" gives "abc (Unknown)" in the current language.
            return this.encoding + " (" + i18n.core("Unknown") + ')';
        }

        /**
         * @return <code>false</code>
         */
        @Override
        public final boolean contains(final Principal other)
        {
            return false;
        }

        /**
         * Indicates whether or not this container contains the referenced
         * principal.
         *
         * @param other
         *        The principal in question.
         * @param traversedCollections
         *        An identifier collection which should be used to help prevent
         *        infinite recursion in processing collections.
         * @return <code>false</code>
         */
        @Override
        public final boolean contains(final Principal other,
                                      final Set<Object> traversedCollections)
        {
            return false;
        }

        @Override
        public final String getDefaultAccountName()
        {
            return null;
        }

        /**
         * Get the <code>null</code> email address.
         */
        @Override
        public final String getPrimaryEmailAddress(final Context aContext)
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
            // Reported as external because no loaded principal type backs this principal.
            return true;
        }

        @Override
        public final void getDetails(final Context context,
                                     final Map<String, String> details)
        {
            details.put(i18n.core("acladmin_display_principal_type_label"),
                        i18n.core(isGroup() ? "acladmin_display_principal_group_type"
                                            : "acladmin_display_principal_user_type",
                                  new String[] { getType().getDisplayName() }));
            // Shows the message of the load failure that made this type a placeholder.
            details.put(i18n.core("Error"),
                        getPlacholderType().error.getMessage());
        }

        public final PlaceholderMissingPrincipalType getPlacholderType()
        {
            // The cast holds because the only constructor accepts a
            // PlaceholderMissingPrincipalType.
            return (PlaceholderMissingPrincipalType) type;
        }
    }

    private static final class GroupForMissingType extends PrincipalForMissingType
    {
        /**
         * @param type
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param id
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param encoding
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         */
        public GroupForMissingType(final PlaceholderMissingPrincipalType type,
                                   final String id,
                                   final String encoding)
        {
            super(type, id, StandardObjectTypeImpl.GROUP, encoding);
        }

        @Override
        protected final void getMembersInternalImpl(final Context context,
                                                    final Collection<? super Principal> result,
                                                    final boolean visibleOnly)
        {
            // do nothing.
        }
    }

    private static final class UserForMissingType extends PrincipalForMissingType
    {
        /**
         * @param type
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param id
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         * @param encoding
         *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
         */
        public UserForMissingType(final PlaceholderMissingPrincipalType type,
                                  final String id,
                                  final String encoding)
        {
            super(type, id, StandardObjectTypeImpl.USER, encoding);
        }
    }

    /**
     * The exception is required because the display details read its message later. A null
     * directory is accepted and then returned by getUserDirectory.
     */
    public static final PlaceholderMissingPrincipalType
        createInstance(final UserDirectory directory,
                       final MissingPrincipalTypeException e)
    {
        Objects.requireNonNull(e, "MissingPrincipalTypeException");

        return new PlaceholderMissingPrincipalType(e, directory);
    }

    private final MissingPrincipalTypeException error;
    private final UserDirectory               directory;

    /**
     * Create a new instance for the missing principal type.
     *
     * @param e
     *     the error naming the missing type.
     * @param directory
     *     the user directory.
     */
    private PlaceholderMissingPrincipalType(final MissingPrincipalTypeException e,
                                            final UserDirectory directory)
    {
        // The placeholder is configured under the missing type's name, so getName returns that
        // name.
        super(SimpleProperties.getEmptyConfiguration(e.getMissingTypeName()));

        this.directory = directory;
        this.error     = e;
    }

    /**
     * Get a display name for this principal type - the name marked as missing.
     */
    @Override
    public final String getDisplayName()
    {
        return getName() + " (" + i18n.core("Missing") + ")";
    }

    @Override
    public final UserDirectory getUserDirectory()
    {
        return this.directory;
    }

    /**
     * Get an empty Set of Principals
     */
    @Override
    public Set<Principal> lookup(final Context aContext,
                                 final Project aProject,
                                 final LookupType aType,
                                 final Set<String> aSearches,
                                 final LookupOptions options)
    {
        // A new mutable set is returned on each call, so callers may add to it.
        return new HashSet<>();
    }

    /**
     * Create the placeholder group for missing type.
     */
    @Override
    protected Principal createPrincipalForGroup(final Principal.ObjectType objectType,
                                                final String id,
                                                final String encoding)
    {
        return new GroupForMissingType(this, id, encoding);
    }

    /**
     * Create the placeholder user for missing type.
     */
    @Override
    protected Principal createPrincipalForUser(final Principal.ObjectType objectType,
                                               final String id,
                                               final String encoding)
    {
        return new UserForMissingType(this, id, encoding);
    }

    /**
     * Find no users by email address.
     */
    @Override
    protected Principal findByEmailAddress(final String email)
    {
        return null;
    }

    /**
     * Do nothing and return no email address completions.
     */
    @Override
    protected Set<EmailCompletion> completeEmailAddressesImpl(final Context context,
                                                              final String emailToComplete,
                                                              final int max,
                                                              final boolean includeInactive)
    {
        // This returns null, not an empty set, so callers must check for null.
        return null;
    }
}
