/*
 * Decides which users an event listener notifies. For the "init" event it adds only the super
 * user. For every other event it first subscribes users mentioned in an entry source, then lets an
 * embedded SdlNotifyUsers evaluate the configured SDL to fill the recipients. Validation and
 * configuration are both passed on to that delegate, so its SDL property controls who is chosen.
 */
package core.traction.sdk.event;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.Set;

/**
 * Determines who to notify for built-in listeners.
 * <p>
 * For the "init" event only the super user is notified. For any other event, users
 * mentioned in the text of an entry source are first subscribed to it, and the users to
 * notify are then determined by the SDL configured for this listener.
 * 
 * @see SubscriptionManager
 * @see SdlNotifyUsers
 */
public final class NotifySubscribedUsers extends NotifyUsers
{
    /**
     * Delegate that does the SDL evaluation. It reads its SDL from the configuration handed over
     * in setConfiguration, so it only works once this listener has been configured.
     */
    private final SdlNotifyUsers sdlNotifyUsers = new SdlNotifyUsers();
    
    public NotifySubscribedUsers()
    {
        
    }

    @Override
    public final void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients)
    {
        // The constant is on the left, so a null event name goes to the else branch instead of
        // throwing.
        if("init".equals(eventContext.getEvent()))
        {
            // Only the super user is added here; no subscriptions are made and no SDL is run.
            recipients.add(Engine.atoms.getSuperUser());
        }
        else
        {
            // Mentioned users are subscribed before the SDL runs, so those subscriptions already
            // exist when the recipients are chosen.
            subscribeMentionedUsers(context, eventContext);
            sdlNotifyUsers.addUsersToNotify(context, eventContext, recipients);
        }    
    }
    
    private final void subscribeMentionedUsers(Context context, EventContext eventContext)
    {
        // Only entry sources can carry mentions; file and other source types skip the subscription
        // step.
        if(eventContext.getSourceType() == EventContext.SourceType.ENTRY)
            SubscriptionManager.updateForMentions(context, eventContext.getSource());
    }
    
    private final Entry getPreviousNonErasedVersion(TractionId sourceEditId, Entry currentVersion, CJournalRequest jrequest)
    {
        TractionId[] history = currentVersion.getHistoryIds().toArray(TractionId[]::new);
        final int len = history.length;
        int beforeCurrent = -1;
        for(int i = len - 1; i >= 0; i--)
        {
            if(sourceEditId.equals(history[i]))
            {
                beforeCurrent = i - 1;
                break;
            }  
        }
        if(beforeCurrent < 0)
            return null; // Edit not in history, or it is the first edit.
        for(int i = beforeCurrent; i >= 0; i--)
        {
            try
            {
                Entry version = jrequest.getContext().getJournal().getExactEntry(history[i], jrequest);
                if(version.wasErased())
                    continue;
                return version;
            }
            catch(AuthenticationException | DraftNotVisibleException e)
            {
                Debug.logWarning(Debug.event, e, "Failed to load exact version " + history[i] + " to find previous non-erased version of " + currentVersion);
            }
            catch(JournalException|RuntimeException e)
            {
                Debug.logError(e, "Failed to load exact version " + history[i] + " to find previous non-erased version of " + currentVersion);   
            }
        }
        return null; // found nothing.    
    }

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // Validation is left entirely to the delegate, which requires a non-empty "sdluser"
        // property.
        return sdlNotifyUsers.validateConfiguration(config, errorStream);
    }
    
    @Override
    public final void setConfiguration(Configuration config)
    {
        super.setConfiguration(config);
        this.sdlNotifyUsers.setConfiguration(config);
    }

    @Override
    public final String getUsersDisplay()
    {
        // Fixed text, whatever SDL is configured.
        return "Users who have matching subscriptions";
    }

}
