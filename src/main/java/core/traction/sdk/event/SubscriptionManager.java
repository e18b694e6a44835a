/*
 * Subscribes the users mentioned in an entry, other than its author, to that entry or, for a
 * comment, to its comment root. updateForMentions loads the entry, picks the target id and hands
 * each mentioned user to subscribeIfNotSubscribed. That method stores a subscription built by
 * getNewSubscription unless a matching type-1 subscription for the target's fqid is already
 * listed. Errors are logged rather than thrown.
 */
package core.traction.sdk.event;

import com.bralatix.gwt.traction.client.Subscription;
import com.bralatix.gwt.traction.server.SubscribeServiceImpl;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.UserIterator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;

/**
 * Subscribes users mentioned in an entry to that entry (or to the root of a comment).
 */
public final class SubscriptionManager
{
    public static final void updateForMentions(Context context, TractionId id)
    {
        // The id is replaced before the lookup, so the error log below reports this replaced id,
        // or the comment root once that is chosen.
        id = id.getOriginal();
        try
        {
            // The volume is set on a copy rather than on the context's default request itself.
            JournalRequest jrequest = context.getDefaultJournalRequest().copy();
            jrequest.setVolume('n');
            Entry entry = context.getJournal().getEntry(id, jrequest);
            
            final User author = entry.getAuthor();
            
            // If this is a comment, subscribe the mentioned users to the comment root.
            if(entry.isComment())
                id = entry.getCommentRoot().getEntry().getTractionId();	
            
            UserIterator mentioned = entry.getMentionedUsers().getAll();
            while(mentioned.hasNext())
            {
                final User user = mentioned.next();
                // Authors are never subscribed through their own mentions.
                if(author.equals(user))
                    continue;
                // The id here is the comment root's id when the entry is a comment.
                subscribeIfNotSubscribed(context, user, id);
            }
            
        }
        catch(JournalException|AuthenticationException e)
        {
            // Nothing is rethrown, so subscriptions already stored before the failure remain.
            Debug.logError(e, "Unexpected exception " + id + " to retrieve mentioned users");
        }
    }
    
    private final static void subscribeIfNotSubscribed(Context context, User user, TractionId id)
    {
        final String fqidStr = String.valueOf(id.getFqid());
        // The loop returns early without storing anything when any listed subscription has type 1
        // and a subject equal to the fqid string.
        for(Subscription s : SubscribeServiceImpl.getSubscriptions(context, 1, "fqid", String.valueOf(id.getFqid()), false))
        {
            if(s.getSubject().equals(fqidStr) && s.getType() == 1)
                return;
        }
        final Subscription forMention = getNewSubscription(user, id);
        try
        {
            // Only RuntimeException is caught here, so a failed store for one user does not stop
            // the caller's loop over the remaining users.
            SubscribeServiceImpl.setSubscriptionForUser(context, user, forMention);
        }
        catch(RuntimeException e)
        {
            Debug.logError(e, "Failed to store subscription " + forMention);
        }
    }
    
    private final static Subscription getNewSubscription(User user, TractionId id)
    {
        // The user must be a User_ because of the cast. Type 1 and the fqid-string subject match
        // the existing-subscription check in subscribeIfNotSubscribed.
        return new Subscription(1, null, String.valueOf(id.getFqid()), ((User_) user).getDefaultUserNotificationProfileName(), 3, null);
    }
}
