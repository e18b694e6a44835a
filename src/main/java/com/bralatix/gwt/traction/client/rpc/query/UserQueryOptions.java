package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.rpc.TemplateEvaluationParameters;

/**
 * Options for user queries, adding directory, e-mail and other-address switches.
 */
@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public class UserQueryOptions extends AtomQueryOptions<User> {

    // Set to true if directory users should be included in the results.
    public boolean includeDirectoryUsers;

    // Set to true if only users with an e-mail address should be used.
    public boolean requireEmailAddress;

    // Set to true if other e-mail addresses besides the user's primary
    // should also be searched.
    public boolean searchOtherEmailAddresses;

    // Defaults to 25 results.
    public static UserQueryOptions createDefaultInstance() {
        return createDefaultInstance( 25 );
    }

    // Leaves out inactive and directory users, does not require an e-mail address, and searches
    // other e-mail addresses as well.
    public static UserQueryOptions createDefaultInstance( int maxResults ) {
        return new UserQueryOptions( maxResults, null, null, false, false, false, true );
    }

    public UserQueryOptions() {
    }

    public UserQueryOptions(
            int maxResults,
            TemplateEvaluationParameters customSdlQuery,
            String customResultDisplaySdlTemplate,
            boolean includeInactive,
            boolean includeDirectoryUsers,
            boolean requireEmailAddress,
            boolean searchOtherEmailAddresses
    ) {
        super( maxResults, customSdlQuery, customResultDisplaySdlTemplate, includeInactive );
        this.includeDirectoryUsers = includeDirectoryUsers;
        this.requireEmailAddress = requireEmailAddress;
        this.searchOtherEmailAddresses = searchOtherEmailAddresses;
    }

}
