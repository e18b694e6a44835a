/*
 * Represents one role's users on an entry as a field. It reads the role from configuration and
 * offers the role's users as a value set for templates and diffs. It also resolves filter search
 * terms to users. A term is first tried as a user ID or name, then as a prefix search over display
 * names and email addresses that must yield exactly one user; otherwise it stays a plain string
 * value. The role is fixed at construction, and every per-entry read asks it for the users, so
 * getValues, difference computation and getUsers all see the same set.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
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

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents some user role.
 */
public class UserRoleEntryField extends EntryField {
    /**
     * Builds a prefix match on display name or any email address that accepts both active and
     * inactive users; the other arguments are passed to SimpleUserQuery unchanged.
     */
    private final static UserQuery getQuery(Context context, String searchText) {
        return SimpleUserQuery.createInstance(
                context,
                searchText,
                TextSearchMatchType.PREFIX,
                EnumSet.of(
                        UserQueryMatchField.DISPLAY_NAME,
                        UserQueryMatchField.EMAIL_ADDRESS_ANY),
                2,
                SimpleProperties.emptyGetProperty(),
                false,
                ActiveStatusFilter.EITHER,
                false,
                null);
    }

    protected static final User getSingleUserSearchResult(Context context, String searchText) {
        // The search runs inside a fast-mode resource that try-with-resources closes on every
        // return path, including the early null returns.
        try(Resource fastMode = ThreadLocalData.startFastMode()) {
            UserIterator users = context.getJournal().getUsers().find(getQuery(context, searchText));
            // At most two results are pulled from the iterator: none, or more than one, gives
            // null, so a prefix shared by two users never selects either of them.
            if(users.hasNext()) {
                User user = users.next();
                if(users.hasNext()) { // make sure that there was exactly one result to search
                    return null;
                }
                else {
                    return user;
                }
            }
            else {
                return null;
            }
        }
    }

    /**
     * Gets a user matching the given filter search term value, if any.
     *
     * <p>
     * This will first try to get a user for the given value as if it is a
     * user ID or username.
     * If there is no such user, this will try to find any user matching
     * the given search term, which must uniquely identify a user.
     * </p>
     */
    public static final User getFilterSearchTermUser(Context context, String filterSearchTermValue) {
        final User foundUser;
        {
            // The quotation-extracted value, not the raw term, is used for both the ID-or-name
            // lookup and the search fallback.
            filterSearchTermValue = StringUtil.extractQuotation(filterSearchTermValue);
            User idOrUsernameUser = context.getSdkFactory().createUserFromIdOrName(filterSearchTermValue);
            // The direct lookup result is tested with isValid rather than for null, and only an
            // invalid result falls through to the unique-match search.
            if(idOrUsernameUser.isValid()) {
                foundUser = idOrUsernameUser;
            }
            else {
                User searchUser = getSingleUserSearchResult(context, filterSearchTermValue);
                if(searchUser != null) {
                    foundUser = searchUser;
                }
                else {
                    foundUser = null;
                }
            }
        }
        return foundUser;
    }

    /**
     * Returns true if the given entry users contain all of the required
     * users, or, when no users are specified, if there are no entry users.
     */
    public static final boolean matchesRequiredUsers(Context context, UserSet entryUsers, String requiredUsersSpec) {
        final Set<User> entryUserSet = ImmutableSet.copyOf(entryUsers.getAll());
        // A blank spec only matches an entry with no users at all: an entry holding {A} with spec
        // "" gives false.
        if(StringUtils.isBlank(requiredUsersSpec)) {
            if(entryUserSet.isEmpty()) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            Set<User> requiredUsersSet = ImmutableSet.copyOf(
                    context.getSdkFactory().createUsersFromIds(requiredUsersSpec));
            // Otherwise the entry must hold every listed user but may hold more: entry {A, B}
            // against a spec resolving to {A} gives true, and {A} against {A, B} gives false.
            if(entryUserSet.containsAll(requiredUsersSet)) {
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Value set over the users of a user set.
     */
    protected class SimpleUserValueSet extends EntryField.SimplestObjectValueSet<User> {
        protected final UserSet users;

        /**
         * The superclass gets a method reference to users.getAll and the UserValue converter,
         * while the UserSet itself is kept for the scope.
         */
        public SimpleUserValueSet(UserSet users, Function<? super User, ? extends UserValue> toUserValue) {
            super(
                users::getAll,
                toUserValue);
            this.users = users;
        }

        @Override
        public void modifyScope(Scope scope) {
            super.modifyScope(scope);
            // Runs after the superclass has changed the scope and exposes the whole UserSet to
            // templates as the variable users.
            scope.setVariable("users", this.users);
        }
    }

    private static final String PROP_NAME_STANDARD_ROLE = "standard_role";

    /**
     * @throws ConfigurationException if the standard role is blank or not a recognized role
     */
    protected static final Entry.UserRole loadUserRoleFromConfiguration(Configuration config) {
        // The role name comes from standard_role and falls back to the configuration's own name,
        // so a configuration without that property uses its name as the role name.
        String nameFromConfigplateName = SimpleProperties.loadString(
                config,
                PROP_NAME_STANDARD_ROLE,
                config.getName());
        // Blank and unrecognized names both throw ConfigurationException; only a name that
        // Entry.getUserRole resolves is returned.
        if (nameFromConfigplateName.isBlank()) {
            throw new ConfigurationException(missingOrBlankRequiredPropertyException(config, PROP_NAME_STANDARD_ROLE));
        }
        else {
            Entry.UserRole loadedRole = Entry.getUserRole(nameFromConfigplateName);
            if (loadedRole == null) {
                throw new ConfigurationException("The standard_role property (or this configuration name) does not refer to a known standard user role.");
            }
            else {
                return loadedRole;
            }
        }
    }

    public UserRoleEntryField(Configuration config) {
        // The role is resolved in the argument expression, before the superclass constructor runs,
        // so a bad configuration fails before any field is set.
        this(config, loadUserRoleFromConfiguration(config));
    }

    protected final Entry.UserRole role;

    protected UserRoleEntryField(Configuration config, Entry.UserRole role) {
        super(config);
        this.role = role;
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValue) {
        User user = getFilterSearchTermUser(context, filterSearchTermValue);
        if(user == null) {
            // The fallback wraps the term as the caller passed it, because the quotation
            // extraction in getFilterSearchTermUser only reassigns that method's own parameter.
            return createSimpleStringSearchValue(filterSearchTermValue);
        }
        else {
            return new UserValue(user);
        }
    }
    @Override
    public final ValueSet<User> getValues(Entry entry) {
        // Each call asks the role for the entry's users again and wraps them through
        // createUserValueSet, which subclasses can override.
        return createUserValueSet(getUsers(entry));
    }

    @Override
    protected ValueDifferences<User> getSupportedDifferences(Entry currentVersionState, Entry previousVersionState) {
        // we won't bother with immutable differences or previous version token values
        return getDefaultSupportedDifferences(getValues(currentVersionState), getValues(previousVersionState));
    }

    protected ValueSet<User> createUserValueSet(UserSet users) {
        return new SimpleUserValueSet(users, UserValue::new);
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

    public final UserSet getUsers(Entry entry) {
        return this.role.getUsersForEntry(entry);
    }

    @Override
    protected String getDefaultFormFieldConfigurationName() {
        // default form field types for entry property roles and common standard user roles
        if(role instanceof Entry.EntryPropertyUserRole) {
            // Entry-property roles map to the entry property's own name in the property namespace.
            return SimplePropertyNameMapper.ns("property", ((Entry.EntryPropertyUserRole) role).getEntryPropertyName());
        }
        else if(role instanceof Entry.StandardAuthoredUserRole) {
            switch((Entry.StandardAuthoredUserRole) role) {
                // ASSIGNEE and INVITEE share the assigned form field; any other standard role
                // breaks out and, like roles of other kinds, yields null.
                case ASSIGNEE:
                case INVITEE:
                    return SimplePropertyNameMapper.ns("property", "assigned");
                case MEMBER:
                    return SimplePropertyNameMapper.ns("property", "members");
                case OWNER:
                    return SimplePropertyNameMapper.ns("property", "owners");
                case SUBSCRIBER:
                    return SimplePropertyNameMapper.ns("property", "subscribed");
                default:
                    break;
            }
        }
        return null;
    }
}
