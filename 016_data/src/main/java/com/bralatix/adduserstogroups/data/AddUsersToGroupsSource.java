/*
 * Adds a chosen set of users to a chosen set of groups when the form is submitted, but only for a
 * caller who passes the server-admin check. setValues runs that check first. It then turns the
 * "users" and "groups" form values into ordered sets with no duplicates, holding valid User_ and
 * TractionGroup objects. It adds the whole user set to each group in turn through GroupsProperty.
 * Problems are recorded with saveError into the errors property instead of being thrown, and the
 * other overrides return null or do nothing.
 */
package com.bralatix.adduserstogroups.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.journal.atom.User_;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.props.GroupsProperty;

public final class AddUsersToGroupsSource extends AbstractDataSource {

    public AddUsersToGroupsSource(Context context, Configuration sf, FormDefinition form) {
        super(context, sf, form);
    }


    @Override
    public final String getDraftDisplayTitle(final GetProperty formValues) {
        return null;
    }

    @Override
    public final PersonalDraftType getDraftType(final GetProperty formValues) {
        return null;
    }

    @Override
    public final void setValues(final GetProperty formValues, final GetPutProperty errors) {
        try {
            // The factory makes the same check, so repeating it here makes the check hold at
            // submit time as well as when the source is created.
            context.getSecurityManager().checkServerAdminX();
        }
        catch (AuthenticationException ax) {
            try {
                ax.bail(context);
            }
            catch (IOException iox) {
                Debug.logInfo(Debug.http, iox, "Failed to redirect after AuthenticationException");
            }
            // The view is ended after bail whether or not bail threw IOException, so an
            // unauthorised caller never reaches the user or group work below.
            throw new ViewCompleteException();
        }

        // load users
        final Set<User_> users = Arrays.stream(context.getSdkFactory().createUsersFromIds(formValues.getProperty("users")))
            .map(u -> u.isValid() && u instanceof User_ ? (User_) u : null)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Invalid ids and objects that are not User_ are dropped, so two ids with one invalid give
        // a one-user set. An empty set stops here, before any group is touched.
        if (users.isEmpty()) {
            saveError("No users specified.", errors);
            return;
        }

        // load groups
        final Set<TractionGroup> groups = SimpleProperties.loadSet(formValues, "groups").stream()
            .map(Principal_::create)
            .filter(Principal::isValid)
            .map((p) -> p instanceof TractionGroup ? (TractionGroup) p : null)
            .filter(Objects::nonNull)
            .collect(Collectors.toCollection(LinkedHashSet::new));
        // Only valid principals that are TractionGroup instances are kept. If none are left, an
        // error is recorded and no change is made.
        if (groups.isEmpty()) {
            saveError("No TeamPage-managed groups specified.", errors);
            return;
        }

        final UserContext userContext = context.getUserContext();
        // add to groups
        for (TractionGroup tg : groups) {
            try {
                final GroupsProperty.AddToGroupResult result = GroupsProperty.addUsersToGroup(userContext, tg.getId(), users);
                // SUCCESS and SUCCESS_NO_OP move on to the next group. Any other result records an
                // error and returns, and groups already processed keep the users added to them,
                // since nothing is rolled back.
                switch (result) {
                    case SUCCESS:
                    case SUCCESS_NO_OP: break;
                    default:
                        saveError("There was an unexpected error adding these users to " + tg.getDisplayName() + " (code + " + result.ordinal() + ").", errors);
                        return;
                }
            }
            catch (Exception x) {
                Debug.logError(x, "Failed to add " + users + " to group " + tg);
                saveError(x, errors);
                // An exception also ends the loop, so later groups are skipped while earlier ones
                // keep their added users.
                break;
            }
        }
    }

    /**
     * Loads nothing into formValues.
     */
    @Override
    public final void getValues(final Map<String, String> extraCols, final GetPutProperty formValues) {
    }

    @Override
    public final Map<String, String> getUpdatedDependentValues(final GetProperty formValues,
            final String modifiedTagName) {
        return null;
    }
}
