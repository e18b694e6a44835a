/*
 * Creates an AddUsersToGroupsSource for the form only after the caller passes the server-admin
 * check. Otherwise the AuthenticationException propagates to the caller and no source is created.
 */
package com.bralatix.adduserstogroups.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class AddUsersToGroupsSourceFactory extends DataSourceFactory {

    @Override
    public AddUsersToGroupsSource createSource(final Context context, final GetProperty configValues, final FormDefinition forUpdate) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        return new AddUsersToGroupsSource(context, getConfiguration(), forUpdate);
    }

}
