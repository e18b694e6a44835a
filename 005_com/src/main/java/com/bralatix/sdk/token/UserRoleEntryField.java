/*
 * Exposes the users an entry holds in one user role as field values for display, difference
 * reporting and filtering. setConfiguration resolves the role once from the configuration into the
 * volatile role field, and getUsers, getValues and getSupportedDifferences read it afterwards, so
 * configuration must come first. Filter terms resolve to a user through the static helpers: an
 * exact id or name is tried first, then a prefix search that must match exactly one user, and
 * anything else falls back to a plain string search value. Subclasses can change how the role is
 * chosen by overriding getUserRole and onNoUserRole.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SimpleUserQuery;
import com.bralatix.sdk.search.TextSearchMatchType;
import com.bralatix.sdk.search.UserQuery;
import com.bralatix.sdk.search.UserQueryMatchField;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;

import java.io.PrintWriter;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class UserRoleEntryField extends EntryField
{
    /**
     * Configuration property naming the standard role; when it is absent the configuration's own
     * name is used instead.
     */
    private static final String PROP_NAME_STANDARD_ROLE = "standard_role";

    /**
     * Written by setConfiguration and read by getUsers, getRole and
     * getDefaultFormFieldConfigurationName; null until configured, or when no role resolves.
     */
    private volatile Entry.UserRole role;


    /**
     * Returns a user only when the search finds exactly one: zero matches give null, and a second
     * match also gives null, so an ambiguous term never picks a user. Fast mode is closed by
     * try-with-resources on every return path.
     */
    protected static final User getSingleUserSearchResult( Context context, String searchText )
    {
        try ( Resource fastMode = ThreadLocalData.startFastMode() ) {
            UserIterator users = context.getJournal().getUsers( context ).find( getQuery( context, searchText ) );

            if ( users.hasNext() ) {
                User user = users.next();
                if ( users.hasNext() ) {
                    return null;
                } else {
                    return user;
                }
            }

            return null;
        }
    }


    /**
     * Builds a prefix search over display name and any email address, accepting active and
     * inactive users alike.
     */
    private static final UserQuery getQuery( Context context, String searchText )
    {
        return SimpleUserQuery.createInstance( context, searchText, TextSearchMatchType.PREFIX,
                EnumSet.of( UserQueryMatchField.DISPLAY_NAME, UserQueryMatchField.EMAIL_ADDRESS_ANY ),
                2, SimpleProperties.emptyGetProperty(), false, ActiveStatusFilter.EITHER, false, null );
    }

    /**
     * Surrounding quotation is stripped first, so a quoted term is matched by its inner text; a
     * valid id or name wins over a search, and null means neither produced a unique user.
     */
    public static final User getFilterSearchTermUser( Context context, String filterSearchTermValue )
    {
        filterSearchTermValue = StringUtil.extractQuotation( filterSearchTermValue );

        User fromIdOrName = context.getSdkFactory().createUserFromIdOrName( filterSearchTermValue );
        if ( fromIdOrName.isValid() ) {
            return fromIdOrName;
        } else {
            User fromSearch = getSingleUserSearchResult( context, filterSearchTermValue );
            if ( fromSearch != null ) {
                return fromSearch;
            } else {
                return null;
            }
        }
    }

    /**
     * A blank spec matches only an entry with no users in the role; otherwise the entry's users
     * must be a superset of the listed ones. For example, entry users {a, b, c} with a spec naming
     * a and c gives true, while a spec naming a and d gives false. Both sides are copied into
     * sets, so duplicates do not matter.
     */
    public static final boolean matchesRequiredUsers( Context context, UserSet entryUsers, String usersSpec )
    {
        Set<User> actual = ImmutableSet.copyOf( entryUsers.getAll() );

        if ( StringUtils.isBlank( usersSpec ) ) {
            if ( actual.isEmpty() ) {
                return true;
            } else {
                return false;
            }
        } else {
            Set<User> required = ImmutableSet.copyOf( context.getSdkFactory().createUsersFromIds( usersSpec ) );
            if ( actual.containsAll( required ) ) {
                return true;
            } else {
                return false;
            }
        }
    }

    protected static final String getStandardRoleName( Configuration useConfig )
    {
        return SimpleProperties.loadString( useConfig, PROP_NAME_STANDARD_ROLE, useConfig.getName() );
    }


    /**
     * Value set whose elements come lazily from the user set's getAll, and which also exposes the
     * whole set to templates.
     */
    protected class SimpleUserValueSet extends SimplestObjectValueSet<User>
    {
        protected final UserSet users;

        public SimpleUserValueSet( UserSet users, Function<? super User, ? extends UserValue> toUserValue ) {
            super( users::getAll, toUserValue );
            this.users = users;
        }

        @Override
        public void modifyScope( Scope scope ) {
            super.modifyScope( scope );
            // Makes the underlying user set available to template code under the variable name
            // users, next to whatever the parent scope defines.
            scope.setVariable( "users", this.users );
        }

    } // end of SimpleUserValueSet class


    @Override
    public boolean validateConfiguration( Configuration config, PrintWriter errorStream ) {
        // Returns false when a role resolves; otherwise reports the problem through onNoUserRole
        // and returns true.
        if ( this.getUserRole( config ) != null ) {
            return false;
        } else {
            onNoUserRole( config, errorStream );
            return true;
        }
    }

    /**
     * Looks up a standard role by the configured name; subclasses replace this to resolve roles
     * differently.
     */
    protected Entry.UserRole getUserRole( Configuration config ) {
        return Entry.getUserRole( getStandardRoleName( config ) );
    }

    protected void onNoUserRole( Configuration config, PrintWriter errorStream ) {
        errorStream.println( "The " + PROP_NAME_STANDARD_ROLE + " property"
                + " (or this configuration name)"
                + " does not refer to a known standard user role." );
    }

    @Override
    public void setConfiguration( Configuration config ) {
        super.setConfiguration( config );
        // Runs after the parent is configured, so the role reflects the same configuration.
        this.role = getUserRole( config );
    }


    @Override
    public final SearchValue<?> getFilterSearchTermValue( Context context, String filterSearchTermValue ) {
        // A term that resolves to no unique user still filters, as a plain string value.
        User user = getFilterSearchTermUser( context, filterSearchTermValue );
        if ( user == null ) {
            return this.createSimpleStringSearchValue( filterSearchTermValue );
        } else {
            return new UserValue( user );
        }
    }

    @Override
    public final ValueSet<User> getValues( Entry entry ) {
        return createUserValueSet( getUsers( entry ) );
    }

    @Override
    protected ValueDifferences<User> getSupportedDifferences( Entry current, Entry previous ) {
        return getDefaultSupportedDifferences( getValues( current ), getValues( previous ) );
    }

    protected ValueSet<User> createUserValueSet( UserSet users ) {
        return new SimpleUserValueSet( users, user -> new UserValue( user ) );
    }


    @Override
    public final String getObjectTypeName() {
        return "user";
    }

    @Override
    protected final String getDefaultDiffFormatSdlTemplateSpecification() {
        return "com.bralatix.sdl.token.feedsummary#format-users";
    }

    @Override
    protected boolean supportsDifference() {
        return true;
    }

    public final Entry.UserRole getRole() {
        return this.role;
    }

    public final UserSet getUsers( Entry entry ) {
        // Depends on setConfiguration having set a role; the role itself decides which users
        // belong to the entry.
        return this.role.getUsersForEntry( entry );
    }

    @Override
    protected String getDefaultFormFieldConfigurationName() {
        // Property-based roles map to their own property name, and standard authored roles map to
        // fixed property names; INVITEE and ASSIGNEE share the assigned property.
        if (this.role instanceof Entry.EntryPropertyUserRole ) {
            return SimplePropertyNameMapper.ns( "property", ((Entry.EntryPropertyUserRole) this.role).getEntryPropertyName() );
        } else if ( this.role instanceof Entry.StandardAuthoredUserRole ) {
            Entry.StandardAuthoredUserRole sar = (Entry.StandardAuthoredUserRole) this.role;

            switch ( sar ) {
                case INVITEE:
                case ASSIGNEE:
                    return SimplePropertyNameMapper.ns( "property", "assigned" );
                case MEMBER:
                    return SimplePropertyNameMapper.ns( "property", "members" );
                case OWNER:
                    return SimplePropertyNameMapper.ns( "property", "owners" );
                case SUBSCRIBER:
                    return SimplePropertyNameMapper.ns( "property", "subscribed" );
            }
        }

        // Reached for any other role kind, including an unset role.
        return null;
    }

}
