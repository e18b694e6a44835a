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

import java.util.Set;

public final class NotifySubscribedUsers extends NotifyUsers {

  private final SdlNotifyUsers sdlNotifyUsers;

  public NotifySubscribedUsers(Configuration config) {
    super(config);
    this.sdlNotifyUsers = new SdlNotifyUsers(config);
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#addUsersToNotify(com.bralatix.sdk.Context, com.bralatix.sdk.event.EventContext, java.util.Set)
   */
  @Override
  public final void addUsersToNotify(Context context, EventContext eventContext, Set<User> recipients) {
    // just run the super user on init
    if ("init".equals(eventContext.getEvent())) {
      // Init events run only as the super user, and no mention subscription or SDL evaluation
      // happens.
      recipients.add(Engine.atoms.getSuperUser()); 
    } else {      
      // check for mentions at this point. this subscribes mentioned users to the entry
      subscribeMentionedUsers(context, eventContext);
      
      // punt to the SDL version to handle that
      this.sdlNotifyUsers.addUsersToNotify(context, eventContext, recipients);
    }
  }
  
  private final void subscribeMentionedUsers(Context context, EventContext eventContext) {
    if (eventContext.getSourceType() == EventContext.SourceType.ENTRY) {
      SubscriptionManager.updateForMentions(context, eventContext.getSource());
    }
  }

  /**
   * Finds the latest non-erased version of the entry that precedes the given edit in its history.
   * 
   * @return the version, or null if there is none
   */
  private final Entry getPreviousNonErasedVersion(TractionId sourceEditId, Entry currentVersion, CJournalRequest jrequest) {
    // The history is scanned from newest to oldest; the version just before the matching edit is
    // where the search starts.
    TractionId[] history = currentVersion.getHistoryIds().toArray(TractionId[]::new);
    int len = history.length;
    int beforeCurrent = -1;
    for (int i = len - 1; i >= 0; i--) {
      if (sourceEditId.equals(history[i])) {
        beforeCurrent = i - 1;
        break;
      }
    }
    // The edit was not found, or it is the oldest version, so there is nothing earlier.
    if (beforeCurrent < 0)
      return null;

    for (int i = beforeCurrent; i >= 0; i--) {
      try {
        Entry version = jrequest.getContext().getJournal().getExactEntry(history[i], jrequest);
        if (!version.wasErased())
          return version;
      } catch (AuthenticationException | DraftNotVisibleException ade) {
        Debug.logWarning(Debug.event, ade, "Failed to load exact version " + history[i] + " to find previous non-erased version of "
            + currentVersion);
      } catch (JournalException | RuntimeException e) {
        Debug.logError(e, "Failed to load exact version " + history[i] + " to find previous non-erased version of " + currentVersion);
      }
    }
    return null;
  }

  /* (non-Javadoc)
   * @see com.bralatix.sdk.event.NotifyUsers#getUsersDisplay()
   */
  @Override
  public final String getUsersDisplay() {
    return "Users who have matching subscriptions";
  }

}
