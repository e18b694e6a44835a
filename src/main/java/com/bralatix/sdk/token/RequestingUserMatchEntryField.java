package com.bralatix.sdk.token;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.TextSearchMatchType;

/**
 * represents a dynamically calculated value which resolves to true or false depending on whether the
 * <em>requesting</em> user of the entry field value is contained in the configured
 * <em>users entry field</em>.
 */
public final class RequestingUserMatchEntryField extends EntryField {

    /*
     * configuration property names
     */

    /**
     * name of the user role entry field name to use to get the user set.
     */
    private static final String PROP_NAME_USERS_ENTRY_FIELD_NAME = "users_entry_field";

    /**
     * <code>true</code> to require that the user must have a named user account in order to match any user; otherwise
     * <code>false</code> to match even non-named users, which by default is allowed.
     */
    private static final String PROP_NAME_REQUIRES_NAMED_USER_ACCOUNT = "requires_named_user_account";

    /*
     * more fields
     */

    /**
     * name of the user role entry field name to use to get the current matched users.
     */
    private final String usersEntryFieldName;

    /**
     * indicates whether the requesting user must have a <em>named</em> user account in order for the entry field value to match any user - <code>true</code> to
     * require a named user account, or <code>false</code> to allow even non-named user accounts to match particular users.
     */
    private final boolean requiresNamedUser;

    /**
     * create an entry field instance.
     * 
     * @param config configuration
     */
    public RequestingUserMatchEntryField(Configuration config) {
        super(config);
        this.usersEntryFieldName = getRequiredNonBlankProperty(config, PROP_NAME_USERS_ENTRY_FIELD_NAME);

        // Defaults to false, so without configuration any user, named or not, can match.
        this.requiresNamedUser = SimpleProperties.loadBoolean(config, PROP_NAME_REQUIRES_NAMED_USER_ACCOUNT, false);
    }

    @Override
    public final ValueSet<Boolean> getValues(Entry entry) {
        // getMatchValue can return null, so the value set may carry no boolean at all rather than
        // false.
        return createDefaultValueSetForBoolean(getMatchValue(entry));
    }

    @Override
    protected ValueDifferences<Boolean> getSupportedDifferences(Entry current, Entry previous) {
        return getDefaultSupportedDifferences(getValues(current), getValues(previous));
    }

    @Override
    public final SearchValue<?> getFilterSearchTermValue(Context context, String filterSearchTermValueText) {
        // When the requesting user fails the account requirement, the typed boolean value is
        // replaced by one that never matches, so filtering on this field returns no entries for
        // that user.
        if (!meetsNamedUserAccountRequirement(context)) {

            // if this is not a valid context, always return a static String value of the literal text the
            // caller passed; its match logic below never matches, so the value filters out every entry.
            return new SimpleStaticValue<String>(filterSearchTermValueText) {
                @Override
                public final boolean isFilterSearchTermMatch(Entry entry, TextSearchMatchType matchType, boolean caseSensitive) {

                    // should never match, so will be filtered out of a search result for this context.
                    return false;
                }
            };
        } else {

            // use a boolean value for this field.
            return new EntryField.BooleanValue(NativeTypeConversion.stringToBoolean(filterSearchTermValueText, false));
        }
    }

    @Override
    public final boolean isFilterSearchSelectable(Context context) {

        // if the base class vetoes, honor that.
        if (!super.isFilterSearchSelectable(context)) {
            return false;
        }

        // otherwise, only allow for valid search values
        return meetsNamedUserAccountRequirement(context);
    }

    /**
     * get the match value for this entry field
     * 
     * @param entry entry
     * @return match value, or <code>null</code> if the entry type or the account requirement doesn't apply
     */
    private final Boolean getMatchValue(Entry entry) {
        // Null, not false, when the entry type or account rule does not apply, so "no value" stays
        // distinct from "not a member".
        if (!matchesRequiredType(entry)) {
            return null;
        }
        if (!meetsNamedUserAccountRequirement(entry.getContext())) {
            return null;
        }
        return getMatchUserValue(entry);
    }

    /**
     * get the value without checking name user account status
     * 
     * @param entry entry
     * @return whether the context user is in the users entry field value
     */
    private final Boolean getMatchUserValue(Entry entry) {
        UserSet users = getUsersEntryFieldValue(entry);
        if (users == null) {
            // A misconfigured users field, one that is not a user role field, yields false rather
            // than null.
            return Boolean.FALSE;
        }
        return users.contains(entry.getContext().getUser());
    }

    /**
     * verify that context user has a named user account if configuration requires that
     * 
     * @param context calling context
     * 
     * @return <code>true</code> if have proper type of account for this field (default if account type doesn't matter); otherwise <code>false</code> if required
     *         account type doesn't match calling context user.
     */
    private final boolean meetsNamedUserAccountRequirement(Context context) {
        if (this.requiresNamedUser) {

            // need a named user account for valid match; see if this is such an account.
            if (context.getUser().isNamedAccount()) {
                return true;
            } else {
                return false;
            }
        } else {

            /*
             * configuration doesn't require a named user - everything's valid.
             */
            return true;
        }
    }

    /**
     * get the value to use to match the current user.
     * 
     * @param entry entry
     * 
     * @return users of the configured user role entry field, or <code>null</code> if that field isn't a user role entry field
     */
    private final UserSet getUsersEntryFieldValue(Entry entry) {
        // The field is looked up by name on every call, so a change to the named field takes
        // effect without rebuilding this one.
        EntryField usersEntryField = ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(this.usersEntryFieldName);
        if (usersEntryField instanceof UserRoleEntryField) {
            return ((UserRoleEntryField) usersEntryField).getUsers(entry);
        } else {
            return null;
        }
    }
}
