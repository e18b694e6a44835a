package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.edit.NewMailOutEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Generate an object for emailing entries.
 *
 */
public final class NewMailOutEntryTag extends NewMailEntryTag<NewMailOutEntry> {
    public NewMailOutEntryTag(Configuration config) {
        super(config);
    }


  /**
   * Value directly available after {@link NewMailOutEntryTag} for the entry ids
   * to include in the email.
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_IDS = "edit.email.include.ids";

  public static final String VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS = "edit.email.excluderelated.ids";

  /**
   * Value directly available after {@link NewMailOutEntryTag} for the text of the
   * email that would be sent to a user, if the operation succeeds.
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_PREVIEW = "edit.email.include.preview";

  /**
   * A boolean indicating whether the email includes labels
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS = "edit.email.include.labels";

  /**
   * A boolean indicating whether to display the include-labels-with-email setting
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY = "edit.email.include.labels.display";

  /**
   * A boolean indicating whether the email includes related content
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED = "edit.email.include.related";

  /**
   * A boolean indicating whether to display the include-related-content setting
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY = "edit.email.include.related.display";

  /**
   * The volume of metadata header information to include with the email, as the ordinal of the volume.
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME = "edit.email.include.metadatavolume";

  /**
   * A boolean indicating whether to display the email option for setting the metadata volume.
   */
  public static final String VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY = "edit.email.include.metadatavolume.display";

  /**
   * A boolean indicating whether to log the email message.
   */
  public static final String VAR_EDIT_EMAIL_LOG_MESSAGE = "edit.email.logmessage";

  /**
   * A boolean whether the user can log messages on the emails
   */
  public static final String VAR_EDIT_EMAIL_CAN_LOG_MESSAGE = "edit.email.canlogmessage";

  /**
   * if true, allow the user to edit VAR_EDIT_EMAIL_LOG_MESSAGE
   */
  public static final String VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY = "edit.email.logmessage.display";

  /**
   * A boolean indicating whether the format of the email is to be displayed
   */
  public static final String VAR_EDIT_EMAIL_FORMAT_DISPLAY = "edit.email.format.display";

  /**
   * The preview is wrapped in a supplier so the content is only built when a template reads the
   * variable; toString gives a readable label without building it.
   */
  private static final VariableTag.ValueSupplier getEmailContentPreviewValue(final NewMailOutEntry mailOut) {
    return new VariableTag.ValueSupplier() {
      @Override
      public final String toString() {
        return "content preview for " + mailOut;
      }

      @Override
      public final String get() {
        return mailOut.getEmailContentPreview();
      }
    };
  }

  /**
   * Maps each target's project to its default project for comments, which may be null; the caller
   * filters those out.
   */
  private static final Function<Project, Project> project2moderation(final Context context) {
    return new Function<Project, Project>() {
      @Override
      public final String toString() {
        return "project-to-moderation-project";
      }

      @Override
      public final Project apply(final Project project) {
        return project.getDefaultProjectForComments(context);
      }
    };
  }

  @Override
  protected final NewEntryLoadAttempt tryToSetUpNewEntry(final Scope scope, final EditFormData formData) {
    // The third argument false is passed through to getTargets as given; the targets are resolved
    // outside the try, so a failure there is not turned into a failed attempt.
    final Set<TractionId> targetIds = getTargets(scope, formData.emailOutIncludeIds, false);
    final Context context = scope.getContext();
    try {
      final NewMailOutEntry mailOut =
          context.getSdkFactory().createNewMailOutEntry(targetIds,
            getPostProject(scope, formData, targetIds),
            context,
            shouldLogMessage(scope, formData),
            getOmitEntryIdsFromRelated(scope, formData)
          );
      // The common changes run before the mail-specific ones, so the form's addresses and settings
      // are applied last.
      modifyNewEntryCommon(scope, formData, mailOut);
      modifyNewEntry(scope, formData, mailOut);
      return new SuccessfulNewEntryLoadAttempt(mailOut);
    } catch (final AuthenticationException e) {
      onDenied(scope, e);
      return new FailedNewEntryLoadAttempt(e);
    } catch (final RuntimeException e) {
      return new FailedNewEntryLoadAttempt(e);
    }

  }

  /**
   * Determine the project to post to.
   *
   * @param scope
   *          the operative scope
   * @param formData
   *          the edit form data
   * @return if the message is to be logged, the superclass choice; otherwise the project
   *         from the form data.
   *
   */
  @Override
  protected Project getPostProject(final Scope scope, final EditFormData formData) {
    // Only a logged message is posted as an entry, so only then is authoring checked; otherwise
    // the form's project is returned without a check.
    if (formData.emailLogMessage) {
      return super.getPostProject(scope, formData);
    } else {
      return formData.project;
    }
  }

  /**
   * The entry class is only applied when the message is logged.
   */
  @Override
  protected final void applyEntryClass(final Scope scope, final EditFormData formData, final NewMailOutEntry mailOut) {
    // An email that is not logged creates no entry, so it gets no entry class.
    if (mailOut.getLogMessage()) {
      super.applyEntryClass(scope, formData, mailOut);
    }
  }

  /**
   * Apply the label, metadata volume and related content settings from the form data.
   *
   * @param scope
   *          the operative scope
   * @param formData
   *          the edit form data
   */
  @Override
  protected final void modifyNewMailEntry(
    final Scope scope, final EditFormData formData, final NewMailOutEntry mailOut
  ) {
    // Each setting changes only when the form sends it; null keeps the entry's default.
    if (formData.emailIncludeLabels != null) {
      mailOut.setIncludeLabels(formData.emailIncludeLabels);
    }
    if (formData.emailedEntriesMetadataVolume != null) {
      mailOut.setIncludeMetadataHeaderVolume(formData.emailedEntriesMetadataVolume);
    }
    if (formData.emailIncludeRelated != null) {
      mailOut.setIncludeRelated(formData.emailIncludeRelated);
    }
  }

  @Override
  protected void modifyScopeForSuccessfulNewMailEntry(
    final Scope scope, final EditFormData formData, final NewMailOutEntry mailOut
  ) {
    final GetProperty userProps = scope.getContext().getPersonal().getPreferences().getProperties();
    scope.putBooleanProperty(VAR_EDIT_EMAIL_FORMAT_DISPLAY, userProps.getBooleanProperty("emailarticles_format_display"));
    scope.setVariable(VAR_EDIT_EMAIL_INCLUDE_IDS, FormUtil.join(mailOut.getEntriesToSend(), ','));
    scope.setVariable(VAR_EDIT_EMAIL_EXCLUDE_RELATED_IDS, FormUtil.join(mailOut.getEntriesToExcludeFromRelatedContent(), ','));
    scope.setVariable(VAR_EDIT_EMAIL_INCLUDE_PREVIEW, getEmailContentPreviewValue(mailOut));
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LABELS, mailOut.getIncludeLabels());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_LABELS_DISPLAY, userProps.getBooleanProperty("emailarticles_includelabels_display"));
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_RELATED, mailOut.getIncludeRelated());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_RELATED_DISPLAY, userProps.getBooleanProperty("emailarticles_includerelated_display"));
    // The metadata volume is stored as its enum ordinal, so reordering the enum changes the values
    // templates see.
    scope.putIntProperty(VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME, mailOut.getIncludeMetadataHeaderVolume().ordinal());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_INCLUDE_METADATA_VOLUME_DISPLAY, userProps.getBooleanProperty("emailarticles_includeheaders_display"));
    // The logging permission is checked with a null project, so it reflects general authoring
    // rights rather than rights in a particular project.
    scope.putBooleanProperty(VAR_EDIT_EMAIL_CAN_LOG_MESSAGE, scope.getContext().getSecurityManager().checkAuthorQ(null));
    scope.putBooleanProperty(VAR_EDIT_EMAIL_LOG_MESSAGE, mailOut.getLogMessage());
    scope.putBooleanProperty(VAR_EDIT_EMAIL_LOG_MESSAGE_DISPLAY, userProps.getBooleanProperty("emailarticles_logcontent_display"));
  }

  /**
   * Modify the scope with the information from the failed attempt to create the e-mail (when
   * {@link #tryToSetUpNewEntry(Scope, EditFormData)} fails).
   * <p>
   * <DL>
   * <DT>{@link #VAR_EDIT_EMAIL_INCLUDE_IDS}
   * <DD>applied to <TT>""</TT>
   * <DT><TT>edit.invalidtarget</TT>
   * <DD>true if the load threw {@link InvalidTargetMessageException}
   * <DT><TT>edit.notarget</TT>
   * <DD>true if the load threw {@link NoTargetMessageException}
   * <DT><TT>edit.erased</TT>
   * <DD>true if the load threw {@link TargetErasedMessageException} or {@link IneligibleTargetMessageException}
   * </DL>
   */
  @Override
  protected final void modifyScopeForFailure(final Scope scope, final EditFormData formData, final Exception loadError) {
    // The include-ids variable is reset to the empty string on every failure so templates never
    // see ids from an earlier state.
    scope.setVariable(VAR_EDIT_EMAIL_INCLUDE_IDS, ""); //$NON-NLS-1$
    if (loadError instanceof InvalidTargetMessageException) {
      scope.putBooleanProperty("edit.invalidtarget", true);
    } else if (loadError instanceof NoTargetMessageException) {
      scope.putBooleanProperty("edit.notarget", true);
    } else if (loadError instanceof TargetErasedMessageException) {
      // Erased and ineligible targets both set the same edit.erased flag.
      scope.putBooleanProperty("edit.erased", true);
    } else if (loadError instanceof IneligibleTargetMessageException) {
      scope.putBooleanProperty("edit.erased", true);
    }
  }

  @Override
  protected final String getDisplayTargetText(final NewMailOutEntry mailOut) {
    return getDefaultDisplayTargetText(mailOut.getEntriesToSend());
  }

  /**
   * Get whether to display the option allowing the user to choose whether to allow traction links from the email, from the
   * user's preferences.
   */
  @Override
  protected final boolean includeLinksDislpay(
    final Scope scope, final EditFormData formData, final NewMailOutEntry newMail
  ) {
    return scope.getContext().getPersonal().getPreferences().getProperties().getBooleanProperty("emailarticles_includelinks_display");
  }

  /**
   * Get the project to post to: the one chosen by {@link #getPostProject(Scope, EditFormData)} if any; otherwise, if the form
   * is not yet processed, the first moderation project of the targets' projects that the user may author in; otherwise <TT>null</TT>.
   */
  private final Project getPostProject(
    final Scope scope, final EditFormData formData, final Set<TractionId> targetIds
  ) {
    // A project already chosen takes priority, and once the form is processed a missing choice
    // stays null, so the user's clearing of the field is kept.
    final Project selected = getPostProject(scope, formData);
    if (selected != null) {
      return selected;
    } else if (formData.processed) {
      // form already processed on this request
      return null;
    } else {
      final Context context = scope.getContext();
      final TractionSecurityManager security = context.getSecurityManager();
      // The first target project whose moderation project exists and allows the user to author
      // wins; the result depends on the iteration order of getProjects.
      return TractionId.getProjects(targetIds).stream().map(project2moderation(context)).filter(Objects::nonNull).filter(security::checkAuthorQ).findFirst().orElse(null);
    }
  }

  /**
   * Get entries that the message should omit as specifically identified by ID
   */
  private final Set<TractionId> getOmitEntryIdsFromRelated(final Scope scope, final EditFormData formData) {
    if (formData.emailOutExcludeIds == null) {
      // Null from the form becomes an empty set so the factory always receives a set.
      return ImmutableSet.of();
    } else {
      return formData.emailOutExcludeIds;
    }
  }

  /**
   * Get whether the email should be logged: the form asks for it and the user may author.
   */
  private final boolean shouldLogMessage(final Scope scope, final EditFormData formData) {
    // A request to log is dropped when the user may not author, so the message is then sent
    // without being logged.
    if (formData.emailLogMessage) {
      return scope.getContext().getSecurityManager().checkAuthorQ(null);
    } else {
      return false;
    }
  }

  /**
   * Get the default subject: the title of the single entry to send, or a general title
   * for multiple entries or when the entry cannot be loaded.
   */
  private final String getDefaultSubject(
    final Scope scope, final EditFormData formData, final NewMailOutEntry mailOut
  ) {
    final Set<TractionId> sendIds = mailOut.getEntriesToSend();
    // Only a single entry gives its own title; zero or several entries, or a failed load, fall
    // through to the general title.
    if (sendIds.size() == 1) {
      final TractionId id = sendIds.iterator().next();
      try {
        final JournalRequest jrequest = scope.getContext().createCleanJournalRequest();
        // Volume 't' is the volume requested just to read the entry's title.
        jrequest.setVolume('t');
        return scope.getContext().getJournal().getEntry(id, jrequest).getTitleText();
      } catch (final Exception e) {
        Debug.logWarning(
          Debug.sendmail,
          e,
          "Failed to load entry " //$NON-NLS-1$
              + id + " to get title for subject"
        ); //$NON-NLS-1$
        // carry on and use the general default subject
      }
    }
    return i18n.core("mailhandler_mulitple_entries_message_title");
  }

}
