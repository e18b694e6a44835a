package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AuthenticationAttempt;
import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

/**
 * An sdl tag that exposes a user's authentication history
 */
public final class UserAuthenticationHistoryTag extends BooleanScopeTag
{
    public UserAuthenticationHistoryTag(Configuration config)
    {
        super(config);
    }


    /**
     * Save all the information about the AuthenticationHistory into the the properties tag
     * 
     * @param scope
     *            The current processing scope
     * @param history
     *            The AuthenticationHistory to read values from
     */
    private static final void setCurrentHistory(final Scope scope,
            final AuthenticationHistory history)
    {

        // Each attempt is written only when present, so missing attempts leave their properties
        // unset rather than blank.
        setAttempt(scope, history.getMostRecentSuccessfulAttempt(), "mostRecentSuccessful");
        setAttempt(scope, history.getMostRecentFailedAttempt(), "mostRecentFailed");
        // The count is saved even when no successful attempt exists.
        SimpleProperties.saveInt(scope, "failuresSinceMostRecentSuccessful",
                history.getFailedAttemptsSinceMostRecentSuccessfulAttempt());

        setAttempt(scope, history.getPreviousSuccessfulAttempt(), "previousSuccessful");
        setAttempt(scope, history.getPreviousFailedAttempt(), "previousFailed");
        SimpleProperties.saveInt(scope, "failuresBetweenSuccessfulAttempts",
                history.getFailedAttemptsBetweenSuccessfulAttempts());

    }

    /**
     * Save all the relevant information about an AuthenticationAttempt into the the
     * properties tag.
     * 
     * @param scope
     *            The current processing scope
     * @param attempt
     *            the AuthenticationAttempt to save
     * @param baseName
     *            The basename of the properties to write (i.e. "{@value}+Date,"
     *            "{@value}+IpAddress", etc.)
     */
    private static final void setAttempt(final Scope scope, final AuthenticationAttempt attempt,
            final String baseName)
    {
        // A missing attempt writes nothing, so earlier values under the same names stay as they
        // were.
        if (attempt == null)
        {
            return;
        }

        // Long date and long time styles, for example a full month name with a time zone.
        SimpleProperties.saveString(scope, baseName + "Date", DateFormats.getDateTimeInstance(
                java.text.DateFormat.LONG, java.text.DateFormat.LONG).format(attempt.getDate()));

        SimpleProperties.saveString(scope, baseName + "IpAddress", attempt.getRemoteAddress());
    }

    /**
     * Get the user's authentication history and populate the properties tags with the data.
     * 
     * @param scope
     *            The current scope.
     * 
     * @return true if the user's authentication history could be found, false otherwise.
     */
    @Override
    public final boolean isTrue(final Scope scope)
    {
        // No null check on the user, so a missing current user fails with an exception here.
        final User user = scope.getCurrentUser();

        try
        {
            final AuthenticationHistory history = user.getRecentAuthenticationHistory(
                    scope.getContext());
            // No history counts as false, with no properties written.
            if (history == null)
                return false;

            setCurrentHistory(scope, history);
        }
        catch (AuthenticationException e)
        {
            // The "denied" attribute chooses the reaction: "login" redirects, "error" raises,
            // anything else just yields false.
            String denied = getAttributeValue("denied", scope, null);
            if ("login".equals(denied))
            {
                try
                {
                    // If the redirect cannot be written it is only logged and the tag still
                    // returns false.
                    e.bail(scope.getContext());
                }
                catch (IOException failed)
                {
                    Debug.logWarning(failed, "Unable to redirect to login.");
                }
                return false;
            }
            else if ("error".equals(denied))
                throw new MessageException(e.getMessage());

            return false;
        }

        return true;
    }
}
