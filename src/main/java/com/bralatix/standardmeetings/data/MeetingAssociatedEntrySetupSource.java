package com.bralatix.standardmeetings.data;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.standardmeetings.MeetingsUtil;

import core.traction.Engine;

import java.util.Map;

import tsi.sdk.data.AbstractDataSource;

/**
 * <P>This class handles tasks prior to creating a new item in the context of a meeting
 * (e.g., an agenda item, an action item, a document, or any other item type that can be
 * associated with a meeting).  It loads the target meeting from the {@code "sm_meeting"}
 * field and sets up the form, dialog type and defaults for the next form.</P>
 */
public final class MeetingAssociatedEntrySetupSource extends AbstractDataSource {

  /**
   * @param context_ this is the {@code com.bralatix.sdk.Context} object with which
   * this data source is associated
   * @param configuration_ this is the configuration from the {@code DataSourceFactory}
   * that generated this data source
   * @param formDefinition_ this is the {@link FormDefinition} for the form that this
   * data source supports
   */
  public MeetingAssociatedEntrySetupSource(Context context_, Configuration configuration_,
                                           FormDefinition formDefinition_) {
    // All state lives in the superclass; this class adds no fields.
    super(context_, configuration_, formDefinition_);
  }

  /**
   * Fills the form store from the form property defaults, the given default values,
   * cookie values and preference values.
   */
  public final void getValues(Map<String, String> cookie_,
                              GetPutProperty gpp_) {
    // Apply default values from form definition and map of values (import/restore)
    applyDefaultValues(formPropertyDefaults().toReadOnly(), gpp_);
    // Applied after the form property defaults, so values in this map win over them where both set
    // a field.
    applyDefaultValues(cookie_, gpp_);
    // Apply default values from cookie
    applyCookieValues(gpp_);
    // Apply default values from the back end data Preference
    this.applyPreferenceValues(gpp_, this.formProperties().toReadOnly());
  }

  /**
   * <P>This method is responsible for filling in the fields in the "next" namespace:
   * the next form and its dialog type from the form factory configuration, and the
   * {@code "sm_meeting"} and {@code "sm_profile"} defaults from the target meeting.</P>
   */
  public final void setValues(GetProperty gp, GetPutProperty gppErrors_) {
    // Get the target meeting
    Entry meeting = null;
    // A missing, invisible or wrong-class meeting is reported as a form error, and nothing in the
    // "next" namespace is written.
    try {
      meeting = this.getMeeting(gp);
    } catch (ConfigurationException ce) {
      // Only ConfigurationException is turned into a form error; a TractionRuntimeException from a
      // failed journal load still propagates to the caller.
      gppErrors_.putProperty("_sm_associated_entry_setup", ce.getMessage());
      return;
    }
    // Set the "next" namespace's form property to the appropriate key based on the configured next form
    Configuration formFactoryConfig = this.getFormDefinition().getFormFactory().getConfiguration()
        .getNamespace("next");
    String formFactoryId = SimpleProperties.loadString(formFactoryConfig, "form");
    // Without a configured next form, the meeting has been loaded but nothing is saved, so the
    // next form gets no defaults.
    if (formFactoryId == null) {
      ConfigurationException ce = new ConfigurationException("No next form");
      gppErrors_.putProperty("_sm_associated_entry_setup",
          ce.getMessage());
      Debug.logWarning(Debug.forms, ce, "This means that this DataSource can't find which form"
          + " should be set up for the next operation.");
      return;
    }
    GetPutProperty formProperties = this.formProperties().getNamespace("next");
    SimpleProperties.saveString(formProperties, "form", formFactoryId);
    // The dialog type may be null; it is saved as it is, with no check.
    String dialogType = SimpleProperties.loadString(formFactoryConfig, "dialogType");
    SimpleProperties.saveString(formProperties, "dialogType", dialogType);
    // get the default namespace in the "next" namespace
    formProperties = formProperties.getNamespace("default");
    // store the fqid of the meeting for which the form is being setup in the form data source
    SimpleProperties.saveLong(formProperties, "sm_meeting", meeting.getTractionId().getFqid());
    // store the the profile of the meeting as the other field in the form data source
    SimpleProperties.saveLong(formProperties, "sm_profile",
        (MeetingsUtil.getMeetingProfileId(meeting).getFqid()));
  }

  public final String getDraftDisplayTitle(GetProperty gp) {
    // This source keeps no drafts, so there is neither a title nor a draft type.
    return null; // no drafts
  }

  public final PersonalDraftType getDraftType(GetProperty gp) {
    return null; // no drafts
  }

  public final Map<String, String> getUpdatedDependentValues(GetProperty gp, String fieldName) {
    // No field depends on another here, so every change yields an empty, immutable map.
    return ImmutableMap.of(); // no dependent values
  }

  /**
   * Get the target meeting as an {@code Entry} from the {@code "sm_meeting"} field of
   * the given {@code GetProperty} object.
   */
  private final Entry getMeeting(GetProperty gp) {
    // get the fqid for the meeting expected to be specified
    long uuid = SimpleProperties.loadLong(gp, "sm_meeting", Long.MIN_VALUE);
    // Long.MIN_VALUE is the sentinel for a missing "sm_meeting" value, so that fqid can never name
    // a meeting.
    if (uuid == Long.MIN_VALUE) {
      throw new ConfigurationException("No target meeting.");
    }
    // Get the TractionId of the target entry and load it
    TractionId tid = Engine.atoms.getEntryId(uuid);
    Entry result;
    try {
      result = this.ctx.getJournal().getEntry(tid, this.ctx.createCleanJournalRequest());
    } catch (AuthenticationException | DraftNotVisibleException ae) {
      // The target entry doesn't exist or isn't visible.
      Debug.logWarning(Debug.forms, ae, "Can't load " + tid);
      // Both authentication and draft visibility failures give the same user message, so a user
      // cannot tell a hidden meeting from a missing one.
      throw new ConfigurationException(
          "The selected meeting was either invalid or is not visible.");
    } catch (JournalException je) {
      // log the messaage but throw a general runtime exception
      Debug.logError(je, "Can't load " + tid);
      // Other journal failures are not user errors; they escape setValues as a runtime exception
      // instead of a form error.
      throw new TractionRuntimeException("Unexpected error attempting to load the selected meeting.");
    }
    // The entry must be of class "sm_meeting"; any other loaded entry is rejected even though it
    // is visible.
    if (!SdkServiceUtil.checkRequiredEntryClass(result, "sm_meeting")) {
      throw new ConfigurationException(tid + " is not a meeting.");
    }
    return result;
  }

}
