package com.bralatix.standardmeetings.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.standardmeetings.MeetingsUtil;

import tsi.sdk.data.EntryForm;

public final class MeetingProfileEntryForm extends EntryForm {

  public MeetingProfileEntryForm(Context context_, FormDefinition fd_) {
    super(context_, fd_);
  }

  @Override
  public final void onBeforeCreateSources(GetPutProperty gpp_) {
    super.onBeforeCreateSources(gpp_);
    // If we already have a valid edit target, then we can skip the additional
    // default assignment that happens below.
    if (this.hasValidAndSupportedEditTarget()) {
      return;
    }
    // If the gpp_ has any content or attachments explicitly set, we have nothing
    // further to do.  The user has taken control of the content for this new
    // MeetingProfile.
    if (hasContentOrAttachments(gpp_)) {
      return;
    }
    // Try to set the content and attachments from the project's default template.
    boolean template = setContentAndAttachmentsFromTemplate(gpp_,
        MeetingsUtil.getProfileTemplateId(context, getProject(gpp_)));
    // Use built-in default if no template could be used
    if (!template) {
      gpp_.putProperty("content", i18n.msg("@standardmeetings",
          "form_sm_profile_content_default_value_html"));
    }
  }

  protected final void checkSupportedEditTargetX(TractionId tid_, boolean restore_) {
    checkEditTargetEntryClassX(tid_);
  }

}
