/*
 * Backs an admin form whose submission adds a chosen set of users to a chosen set of groups, while
 * loading the form fills in nothing. On submit, setValues checks server-admin rights first, then
 * turns the "users" and "groups" fields into ordered, de-duplicated sets of valid users and
 * groups. It then adds all users to each group in turn. A missing list or a failed group stops the
 * work and records one error in the errors store.
 */
package com.bralatix.adduserstogroups.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.props.GroupsProperty;

public final class AddUsersToGroupsSource extends AbstractDataSource {

  public AddUsersToGroupsSource(Context ctx, Configuration sourceFactoryConfig,
                                FormDefinition definition) {
    super(ctx, sourceFactoryConfig, definition);
  }

  @Override
  public final void getValues(Map<String, String> query, GetPutProperty formStore) {
    // No-op
  }

  @Override
  public final void setValues(GetProperty formValues, GetPutProperty errors) {
    try {
      // The check runs before any form value is read; on failure the exception's bail handles the
      // response, and if that throws IOException it is only logged.
      ctx.getSecurityManager().checkServerAdminX();
    }
    catch (AuthenticationException e) {
      try {
        e.bail(ctx);
      }
      catch (IOException x) {
        Debug.logInfo(Debug.http, x, "Failed to redirect after AuthenticationException");
      }
      // Thrown even when bail fails, so a caller without rights never reaches the group updates.
      throw new ViewCompleteException();
    }

    // LinkedHashSet drops repeated ids and keeps submitted order; invalid ids and users that are
    // not User_ are dropped silently, so the set can end up empty.
    final Set<User_> users = ctx.getSdkFactory().createUsersFromIds(formValues.getProperty("users")).stream()
      .filter(User::isValid)
      .filter(User_.class::isInstance)
      .map(User_.class::cast)
      .collect(Collectors.toCollection(LinkedHashSet::new));

    if (users.isEmpty()) {
      saveError("No users specified.", errors);
      return;
    }

    // Only valid principals that are TractionGroup instances survive, so ids of other principal
    // types are ignored rather than reported.
    final Set<TractionGroup> groups = SimpleProperties.loadSet(formValues, "groups").stream()
      .map(Principal_::create)
      .filter(Principal::isValid)
      .filter(TractionGroup.class::isInstance)
      .map(TractionGroup.class::cast)
      .collect(Collectors.toCollection(LinkedHashSet::new));

    if (groups.isEmpty()) {
      saveError("No TeamPage-managed groups specified.", errors);
      return;
    }

    final UserContext userContext = ctx.getUserContext();
    // When one group fails, earlier groups keep their new members and later groups are never
    // tried.
    for (final TractionGroup group : groups) {
      try {
        final GroupsProperty.AddToGroupResult result = GroupsProperty.addUsersToGroup(userContext, group.getId(), users);
        if (!result.wasSuccessful()) {
          throw new TractionRuntimeException(
            "Failed to add these users to " + group.getDisplayName() + " (code + " + result.ordinal() + ")."
          );
        }
      }
      catch (Exception e) {
        Debug.logError(e, "Failed to add " + users + " to group " + group);
        saveError(e, errors);
        return;
      }
    }
  }

  /**
   * Changing a field never updates others, so an empty map is returned.
   */
  @Override
  public final Map<String, String> getUpdatedDependentValues(GetProperty formValues, String modifiedFieldName) {
    return Collections.emptyMap();
  }

}
