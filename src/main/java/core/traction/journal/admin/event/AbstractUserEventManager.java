package core.traction.journal.admin.event;

import java.util.Set;

import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.FailedAuthenticationAttemptEvent;
import core.traction.event.UserActivityEvent;
import core.traction.journal.atom.User_;
import core.traction.sdk.OtherUserContext;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.ConsecutiveFailedAuthenticationAttemptPolicy;
import tsi.sdk.props.UserPropChanges;

/**
 * An abstract user implementation of an {@link AdminEventManager}. Includes handling of notifying
 * listeners when users change state like created, renamed, principal changed, or marked active or
 * inactive.
 *
 * <p>NOTE: Also subscribes to server events to update user account activity and to apply the
 * server's failed authentication attempt policy.
 *
 * @param <D> the engine's currently configured database storage type
 * @param <U> the type of User_ for this manager
 */
public class AbstractUserEventManager<D, U extends User_>
        extends AbstractAdminEventManager<D, U, UserChangeListener<D, U>>
        implements UserEventManager<D, U> {
    /**
     * Default constructor to register with the engine's event service for user-centric events.
     */
    public AbstractUserEventManager() {
        // Registers this manager with the server event bus so the @Subscribe methods below receive
        // events.
        Engine.events.register(this);
    }

    @Override
    public void addUserChangeListener(Set<String> propertyNames, UserChangeListener<D, U> listener) {
        addChangeListener(propertyNames, listener);
    }

    @Override
    public void notifyUserRename(U source, UserRenameEvent<D> e) {
        for(UserChangeListener<D, U> listener : getChangeListeners()) {
            listener.nameChanged(source, e);
        }
    }

    @Override
    public void notifyUserActiveChange(U source, UserActiveChangeEvent<D> e) {
        for(UserChangeListener<D, U> listener : getChangeListeners()) {
            listener.activeChanged(source, e);
        }
    }

    @Override
    public void notifyUserPasswordChange(U source, UserPasswordChangeEvent<D> e) {
        for(UserChangeListener<D, U> listener : getChangeListeners()) {
            listener.passwordChanged(source, e);
        }
    }

    @Override
    public void notifyUserPrincipalChange(U source, UserPrincipalChangeEvent<D> e) {
        // principal changes are not passed on during principal migration
        if (Engine.journal.isInPrincipalMigration()) {
            // Unlike the other user events, principal changes are dropped entirely during
            // migration.
            return;
        }

        for(UserChangeListener<D, U> listener : getChangeListeners()) {
            listener.principalChanged(source, e);
        }
    }

    @Override
    public void notifyUserCreate(U source, UserCreateEvent<D> e) {
        for(UserChangeListener<D, U> listener : getChangeListeners()) {
            listener.created(source, e);
        }
    }

    @Subscribe
    public final void onUserActive(final UserActivityEvent event) {
        if (ServerAdmin.getServerDataInterpreter().trackUserAccountActivity()) {
            // Only records the time when the server has account activity tracking turned on.
            ServerAdmin.getJournalInfo().accountActivityTracker().updateLastActive(event.getUser(),
                    event.getDate());
        }
    }

    @Subscribe
    public final void onFailedAuthenticationAttemptEvent(final FailedAuthenticationAttemptEvent event) {
        final ConsecutiveFailedAuthenticationAttemptPolicy policy =
                ServerAdmin.getServerDataInterpreter().getConsecutiveFailedAuthenticationAttemptPolicy();

        //check if server policy is enabled
        if (policy == null || !policy.isEnabled()) {
            // With no policy or a disabled policy, failed attempts have no effect here.
            return;
        }

        final int attemptNumber = event.getAttemptCount();
        final int maximumAllowed = policy.getConsecutiveFailedAuthenticationAttemptTriggerNumber();
        // Fires on every attempt at or past the trigger; with a trigger of 5, attempts 5, 6 and 7
        // each apply the action again.
        if (attemptNumber >= maximumAllowed) {
            onMaxedAllowableFailedAuthenticationAttempts(attemptNumber, maximumAllowed,
                    event.getUser(), policy.getAction());
        }
    }

    /**
     * Handles the event when the number of failed authentication attempts reaches the
     * maximum allowable number configured on this server.
     *
     * @param attemptNumber number of consecutive failed authentication attempts,
     *                       including this attempt.
     * @param maximumAllowed number of consecutive failed authentication attempts
     *                           allowable on this server.
     * @param user the user that just made this failed attempt.
     * @param action the action to take on this user.
     */
    private final void onMaxedAllowableFailedAuthenticationAttempts(final int attemptNumber,
                                                                     final int maximumAllowed,
                                                                     final User_ user,
                                                                     final ConsecutiveFailedAuthenticationAttemptPolicy.Action action) {
        Debug.logWarning(
                "There have been " + attemptNumber
                        + " failed authentication attempts for the user account " + user.getName()
                        + " (" + user.getId() + "). The trigger number for this server's policy is "
                        + maximumAllowed + "; executing policy action '" + action + "'.");

        // The changes are made under the super user's context, not the locked-out user's own.
        final UserPropChanges changes = user.getUserDataInterpreter()
                .getUserPropChanges(OtherUserContext.forUser(Engine.atoms.getSuperUser()));

        switch (action) {
            case PREVENT_FURTHER_ATTEMPTS:
                SimpleProperties.saveBoolean(changes, "authentication_enabled",
                        false);
                break;

            case DEACTIVATE_ACCOUNT:
                SimpleProperties.saveBoolean(changes, "active", false);
                break;

            // Any other action only logs the warning, but an empty change set is still committed.
            default:
                break;
        }

        // Committing happens after the switch for every action, including the no-op default.
        changes.commitChanges(AdminRecord_.createInstance());
    }
}
