package com.bridabex.notifycommenters.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.view.TractionView;

/**
 * The event object representing an edited post event. A separate instance of the
 * <code>EditEvent</code> class represents each event that occurs.
 */
class EditEvent extends Event {

  /**
   * Creates a new <i>edited post</i> event object.
   * @param trigger  The entry modification that triggered the notification
   *                 listener.
   * @param view  The SDK view instance on which the event was triggered.
   */ 
  public EditEvent(Entry trigger, TractionView view) {
    super(trigger, view);
  }

  /**
   * Constructs a meaningful subject line for the notification.
   * In this case, it is the title of the edited entry with 're:' prepended (for
   * threading purposes), or, if the title cannot be read,
   * "<i>&lt;tract_id&gt;</i> Edited", where <i>&lt;tract_id&gt;</i> is the
   * Traction ID of the entry.
   * @return  The subject line for the notification.
   */
  public String makeSubject(Entry affected) {
    String subject;
    try {
      // A null title yields "re: null"; only an exception from getTitle falls back to the ID form.
      subject = "re: " + affected.getTitle();
    }
    catch (Exception e) {
      subject = "" + affected.getTractionId() + " Edited";
    }
    return subject;
  }

  /**
   * Determines which entries were affected by this modification, examining
   * the entry indicated by the <b>entry_updated</b> tag.
   * @return  The list of entries affected by this modification.
   */
  public Entry[] getAffectedEntries() {
    Entry original = null;
    try {
      // If the entry cannot be read, the array still holds one null element; generate() skips null
      // entries, so the edit then sends nothing.
      original = view.getContext().getJournal().getEntry(trigger.getOriginalId(), view.getMainJournalRequest());
    }
    catch (AuthenticationException xcp) {  }
    catch (JournalException xcp) {}
    return new Entry[]{ original };
  }

  /**
   * Customize the SDL variable scope prior to generation of an entry for an
   * affected user.
   * @param affected  The entry of the article to be generated
   */
  protected void  customizeScope(Entry affected) {
    super.customizeScope(affected);
    // Replaces the trigger that the base class set as current entry, so the template renders the
    // edited entry rather than the edit itself.
    scope.setCurrentEntry(affected);
  }
}
