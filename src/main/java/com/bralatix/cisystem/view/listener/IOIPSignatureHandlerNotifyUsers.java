package com.bralatix.cisystem.view.listener;

import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.event.EventContext;
import com.bralatix.sdk.event.NotifyUsers;
import com.bralatix.sdk.event.PostEvent;
import com.bralatix.sdk.iter.UserIterator;

import java.util.Set;

/**
 * This class adds the appropriate users to the event notification list for a posted
 * signature entry.
 * @see com.bralatix.cisystem.view.listener.IOIPSignatureHandler
 */
public final class IOIPSignatureHandlerNotifyUsers extends NotifyUsers {
  /**
   * @param base Current configuration
   */
  public IOIPSignatureHandlerNotifyUsers(Configuration base) {
    super(base);
  }

  /**
   * Add the appropriate users to the event notification list for a posted
   * signature entry.
   *
   * @param context Current context
   * @param event Current Event context
   * @param users Where to place the target users
   */
  @Override
  public final void addUsersToNotify(Context context, EventContext event, Set<User> users) {
    // Handle only post events
    if (!"post".equals(event.getEvent())) {
      return;
    }
    
    // The same close decision as the listener is rebuilt from the event context, so sponsors are
    // notified only for a post that will close an IM.
    Entry entryToClose = IOIPSignatureHandler.getIMEntryToClose(context, new PostEvent(context, event, event.getSource()));
    if(null == entryToClose) {
      return;
    }
    
    // Sponsors are stored on the owning goal rather than on the IM, so an IM without one notifies
    // nobody.
    final Entry ipEntry = entryToClose.getOwningGoal(context.createCleanJournalRequest());
    if (null == ipEntry) {
      return;
    }
    
    final User currentSigner = event.getAuthorUser();
    final UserSet signers = IOIPUtil.USER_ROLE_IP_SPONSORS.getUsersForEntry(ipEntry);
    // When the signer is a sponsor only they are added; otherwise at most one active sponsor is
    // added, whichever the iterator returns first, and none if there is no active sponsor.
    if(signers.contains(currentSigner)) {
        // Notify the signer if they are one of the sponsors
        users.add(currentSigner);
    } else {
        // Otherwise notify the first active sponsor
        UserIterator activeSigners = signers.getActive();
        if (activeSigners.hasNext()) {
            users.add(activeSigners.next());
        }
    }
  }
}
