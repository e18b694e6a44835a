package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.common.SecurityTag;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.DateFormats;

/**
 * Populate the current {@link AuthenticationHistory} for the current {@link
 * User}, as determined via {@link Scope#getCurrentUser()}.
 *
 * <h3>Scope Modification</h3>
 * If there is a history, the following properties are set:
 *
 * <ul>
 * <li><code>mostRecentSuccessfulDate</code>, <code>mostRecentSuccessfulIpAddress</code>
 * &ndash; most recent successful authentication attempt (if any)</li>
 * <li><code>mostRecentFailedDate</code>, <code>mostRecentFailedIpAddress</code>
 * &ndash; most recent failed authentication attempt (if any)</li>
 * <li><code>failuresSinceMostRecentSuccessful</code> &ndash; number of failed
 * attempts since the most recent successful attempt</li>
 * <li><code>previousSuccessfulDate</code>, <code>previousSuccessfulIpAddress</code>
 * &ndash; previous successful authentication attempt (if any)</li>
 * <li><code>previousFailedDate</code>, <code>previousFailedIpAddress</code>
 * &ndash; previous failed authentication attempt (if any)</li>
 * <li><code>failuresBetweenSuccessfulAttempts</code> &ndash; number of failed
 * attempts between the successful attempts</li>
 * </ul>
 */
public final class UserAuthenticationHistoryTag extends BooleanScopeTag {
    private static final void setCurrentHistory(final Scope scope, final AuthenticationHistory history) {
        // Each attempt writes a Date and an IpAddress property; a missing attempt writes neither,
        // so an earlier value with the same name stays in place.
        setAttempt(scope, history.getMostRecentSuccessfulAttempt(), "mostRecentSuccessful");
        setAttempt(scope, history.getMostRecentFailedAttempt(), "mostRecentFailed");
        SimpleProperties.saveInt(scope, "failuresSinceMostRecentSuccessful",
                history.getFailedAttemptsSinceMostRecentSuccessfulAttempt());

        setAttempt(scope, history.getPreviousSuccessfulAttempt(), "previousSuccessful");
        setAttempt(scope, history.getPreviousFailedAttempt(), "previousFailed");
        SimpleProperties.saveInt(scope, "failuresBetweenSuccessfulAttempts",
                history.getFailedAttemptsBetweenSuccessfulAttempts());
    }

    private static final void setAttempt(final Scope scope, final AuthenticationAttempt attempt, final String name) {
        // A missing attempt is skipped rather than cleared.
        if (attempt == null) return;

        SimpleProperties.saveString(scope, name + "Date",
                DateFormats.getDateTimeInstance(1, 1).format(attempt.getDate()));
        SimpleProperties.saveString(scope, name + "IpAddress", attempt.getRemoteAddress());
    }

    @Override
    public final boolean isTrue(final Scope scope) {
        // Assumes a current user is bound; a null user throws NullPointerException here.
        final User user = scope.getCurrentUser();
        try {
            final AuthenticationHistory history = user.getRecentAuthenticationHistory(scope.getContext());
            if (history == null) {
                return false;
            } else {
                setCurrentHistory(scope, history);
                return true;
            }
        } catch (final AuthenticationException e) {
            // An authentication failure is handled by SecurityTag and the tag is treated as false,
            // so its body is not run.
            SecurityTag.onAuthenticationException(this, scope, e);
            return false;
        }
    }
}
