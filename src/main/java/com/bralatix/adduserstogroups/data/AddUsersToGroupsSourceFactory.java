/*
 * Builds the data source for the add-users-to-groups form, checking server-admin rights before a
 * source is created.
 */
package com.bralatix.adduserstogroups.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;

public final class AddUsersToGroupsSourceFactory extends DataSourceFactory {

  public AddUsersToGroupsSourceFactory(Configuration config) {
    super(config);
  }

  @Override
  public AddUsersToGroupsSource createSource(Context context, GetProperty formSourceConfig, FormDefinition definition) throws AuthenticationException {
    // A caller without rights gets an AuthenticationException here, so no source is built;
    // setValues repeats the check at submit time.
    context.getSecurityManager().checkServerAdminX();
    return new AddUsersToGroupsSource(context, getConfiguration(), definition);
  }

}
