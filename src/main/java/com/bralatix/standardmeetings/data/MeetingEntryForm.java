package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.standardmeetings.MeetingsUtil;

import tsi.sdk.data.EntryForm;

public final class MeetingEntryForm extends EntryForm {

  /**
   * Constructor (used by factory class).
   */
  public MeetingEntryForm(Context context_, FormDefinition fd_) {
    super(context_, fd_);
  }

  @Override
  public final void onBeforeCreateSources(GetPutProperty gpp_) {
    // The superclass call must come first, because it is what makes the edit target check below
    // meaningful.
    super.onBeforeCreateSources(gpp_);
    // If we already have a valid edit target, then we can skip the additional
    // default assignment that happens below.
    if (this.hasValidAndSupportedEditTarget()) {
      return;
    }
    // Otherwise set the defaults from the meeting profile.
    setDefaultsForProfile(gpp_);
  }

  /**
   * Only the entry class of the edit target is checked; restore_ is ignored.
   */
  protected final void checkSupportedEditTargetX(TractionId tid_, boolean restore_) {
    checkEditTargetEntryClassX(tid_);
  }

  /**
   * Load the profile specified in the form properties, save it in the given values
   * and, unless content or attachments are already set, take them from the
   * profile's meeting content templates.
   */
  private final void setDefaultsForProfile(GetPutProperty gpp_) {
    // see if we can get a valid profile from the form's form properties
    TractionId tid = MeetingsUtil.getProfileIdFromMeetingFormProperties(context, this.formProperties().toReadOnly());
    // A null profile id stops form creation with an exception instead of leaving the defaults half
    // set.
    if (tid == null) {
      // Not having a profile available means that anything else we can do will fail
      throw new ConfigurationException("No meeting profile has been specified for this meeting.");
    }
    Entry profile;
    try {
      profile = context.getJournal().getEntry(tid, this.getDetailsJournalRequest());
    } catch (Exception e) {
      Debug.logWarning(Debug.forms, e, "Failed to load meeting profile entry " + tid);
      throw new ConfigurationException("Failed to load the required meeting profile entry ("+ e.getMessage() +")");
    }
    if (! "sm_profile".equals(profile.getEntryClass().getName())) {
      // The profile is not a profile (!)
      throw new ConfigurationException("The entry given as the meeting profile for this new meeting ("
          + profile.getTractionId() + ") is not a profile.");
    }
    // Save the profile in gpp_
    gpp_.putLongProperty("sm_profile", profile.getTractionId().getFqid());
    // If the gpp_ has any content or attachments explicitly set, we are done.  The user has taken
    // control of the content for this new MeetingEntry.
    if (hasContentOrAttachments(gpp_)) {
      return;
    }
    // Try to set the content and attachments from the profile's default template(s)
    setContentAndAttachmentsFromTemplate(gpp_, profile);
  }

  private final void setContentAndAttachmentsFromTemplate(GetPutProperty gpp_, Entry profile_) {
    // The templates are read with a clean request, but the chosen one is applied through the
    // form's own path.
    EntryIterator ei = MeetingsUtil.getProfileMeetingContentTemplates(profile_, context.createCleanJournalRequest());
    while (ei.hasNext()) {
      Entry e = ei.next();
      // Use the first template that sets content and attachments.
      if (setContentAndAttachmentsFromTemplate(gpp_, e.getTractionId())) {
        // Templates that cannot supply content are skipped; if none can, the content stays unset.
        break; // content and attachments are set, so we can quit (no matter how many more there may be)
      }
    }
  }

}
