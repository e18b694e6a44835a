package com.bralatix.sdk.edit.tag;

import com.google.common.annotations.Beta;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.EntryClassFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewMailEntry;
import com.bralatix.sdk.edit.NewNormalContentEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.edit.PersonalDraft;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.form.EditFormParser;
import com.bralatix.sdk.form.RequestProperties;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.State;
import com.bralatix.sdk.live.Target;
import com.bralatix.sdk.props.ComplexPropertyList;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.SnippetUtil;
import com.bralatix.sdk.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract superclass of a family of tags that: (a) perform some action or
 * operation on an entry; and (b) return a boolean.
 *
 * @param <N> Class of newly created entry
 */
public abstract class EntryOperationTag<N extends NewNormalContentEntry> extends BooleanScopeTag {

  // Scope variable name constants
  /**
   * The {@value} variable, a reasonably human-readable representation of the
   * edit type, where type is "post", "attach", "edit", "comment", "submit" et
   * al.
   */
  public static final String VAR_EDIT_TYPE = "edit.type";
  /** The {@value} variable, flag whether a help URL is available. */
  public static final String VAR_EDIT_HELP = "edit.help";
  /** The {@value} variable, help URL. */
  public static final String VAR_EDIT_HELP_URL = "edit.help.url";
  /**
   * The {@value} variable, name of the entry's {@link EntryClass}.
   */
  public static final String VAR_EDIT_ENTRY_CLASS = "edit.entryclass";
  /** The {@value} variable, reports whether form data has been processed. */
  public static final String VAR_EDIT_PROCESSED = "edit.processed";
  /** The {@value} variable, edit mode. */
  public static final String VAR_EDIT_FORMAT = "edit.format";
  /** The {@value} variable, title. */
  public static final String VAR_EDIT_TITLE = "edit.title";
  /**
   * The {@value} variable, existing document-level labels per
   * {@link NewNormalContentEntry#getLabels()}.
   */
  public static final String VAR_EDIT_LABELS = "edit.labels";
  /** The {@value} variable, containing project's name. */
  public static final String VAR_EDIT_PROJECT_NAME = "edit.projectname";
  /**
   * The {@value} variable, relationships verbs, separated by whitespace.
   */
  public static final String VAR_EDIT_RELATIONSHIPS_VERBS = "edit.relationships.verbs";
  /**
   * The {@value} variable, relationships targets, separated by whitespace.
   */
  public static final String VAR_EDIT_RELATIONSHIPS_TARGETS = "edit.relationships.targets";
  /** The {@value} variable, count of relationships. */
  public static final String VAR_EDIT_RELATIONSHIPS_COUNT = "edit.relationships.count";
  /**
   * The {@value} variable to support updating a form's attachment list.
   * Contains {@link FileData} objects serialized using
   * {@link ComplexPropertyList#getSerializationFromList(Iterable)}.
   */
  public static final String VAR_EDIT_ATTACHMENTS_ENCODED = "edit.attachments.encoded";
  /**
   * The {@value} variable, next attachment number per
   * {@link NewNormalContentEntry#getNextAttachmentNumber()}.
   */
  public static final String VAR_EDIT_ATTACHMENTS_NEXT_NUMBER = "edit.attachments.nextnumber";
  /**
   * The {@value} variable, starting attachment number per
   * {@link NewNormalContentEntry#getStartAttachmentNumber()}.
   */
  public static final String VAR_EDIT_ATTACHMENTS_START_NUMBER = "edit.attachments.startnumber";
  /**
   * The {@value} variable, attachments count.
   */
  public static final String VAR_EDIT_ATTACHMENTS_COUNT = "edit.attachments.count";
  /**
   * The {@value} variable, encoded sections per
   * {@link NewNormalContentEntry#getSectionsEncoded()}.
   */
  public static final String VAR_EDIT_SECTIONS_ENCODED = "edit.sections.encoded";
  /** The {@value} variable containing sections count. */
  public static final String VAR_EDIT_SECTIONS_COUNT = "edit.sections.count";
  /**
   * The {@value} variable, encoded children per
   * {@link NewNormalContentEntry#getChildrenEncoded()}.
   */
  public static final String VAR_EDIT_CHILDREN_ENCODED = "edit.children.encoded";
  /**
   * The {@value} variable, count of the children in
   * {@link #VAR_EDIT_CHILDREN_ENCODED}.
   */
  public static final String VAR_EDIT_CHILDREN_COUNT = "edit.children.count";
  /**
   * The {@value} variable to support updating a form's page name list.
   * This variable contains encoded {@link PageNameState} data serialized using
   * {@link ComplexPropertyList#getSerializationFromList(Iterable)}.
   */
  public static final String VAR_EDIT_NAMES_ENCODED = "edit.names.encoded";
  /**
   * The {@value} variable, count of the page names that are not removed.
   */
  public static final String VAR_EDIT_NAMES_COUNT = "edit.names.count";
  /**
   * The {@value} variable indicating whether or not the new entry will be
   * linked by its page names.
   */
  public static final String VAR_EDIT_LINK_BY_NAMES = "edit.linkbynames";
  /**
   * The {@value} variable indicating whether or not link-by-names is locked.
   */
  public static final String VAR_EDIT_LINK_BY_NAMES_LOCKED = "edit.linkbynames.locked";
  /**
   * The {@value} variable indicating whether or not at least one of the page
   * names is claimed by an existing entry.
   */
  public static final String VAR_EDIT_LINK_BY_NAMES_CONFLICTS = "edit.linkbynames.conflicts";
  /**
   * The {@value} variable, name of the forward link.
   */
  public static final String VAR_EDIT_FORWARD_LINK_NAME = "edit.forwardlink.name";
  /** The {@value} variable, name of the forward-link project. */
  public static final String VAR_EDIT_FORWARD_LINK_PROJECT_NAME = "edit.forwardlink.projectname";
  /**
   * The {@value} variable indicating whether the new entry should be published
   * upon successful post.
   */
  public static final String VAR_EDIT_PUBLISH_ON_SUBMIT = "edit.publishonsubmit";
  /**
   * The {@value} variable indicating whether or not the publish-on-submit
   * option is locked.
   */
  public static final String VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED = "edit.publishonsubmit.locked";
  /** The {@value} variable, entry style. */
  public static final String VAR_EDIT_ENTRY_STYLE = "edit.entrystyle";
  /**
   * The {@value} variable, canonical custom-entry type name per
   * {@link EntryClass#getCustomEntryTypeName()}.
   */
  public static final String VAR_EDIT_CUSTOM_ENTRY_TYPE = "edit.customentrytype";
  /**
   * The {@value} variable, the ordinal of the new entry's header volume.
   */
  public static final String VAR_EDIT_EMAIL_HEADER_VOLUME = "edit.headervolume";
  /** The {@value} variable, flag if rich-text options are disabled. */
  public static final String VAR_EDIT_PLAINTEXT = "edit.plaintext";
  /** The {@value} variable containing the personal draft's ID. */
  public static final String VAR_EDIT_WORKING_DRAFT_ID = "edit.workingdraft.id";
  /** The {@value} variable that indicates whether personal draft is persisted. */
  public static final String VAR_EDIT_WORKING_DRAFT_PERSISTED = "edit.workingdraft.persisted";
  /**
   * The {@value} variable containing the working template's ID.
   */
  public static final String VAR_EDIT_WORKING_TEMPLATE_ID = "edit.workingtemplate.id";

  /** The {@value} variable containing the URL of this view's icon image. */
  public static final String VAR_EDIT_ICON = "edit.icon";
  /**
   * The {@value} variable containing the interpolated title of this view.
   */
  public static final String VAR_EDIT_VIEW_TITLE = "edit.viewtitle";

  /**
   * The {@value} variable containing the CSV list of labels to be set on the new
   * entry.
   */
  public static final String VAR_EDIT_ENTRY_LABELS = "edit.entrylabels";

  /**
   * The {@value} variable that indicates if the server is read-only.
   */
  public static final String VAR_EDIT_SERVER_READ_ONLY = "edit.serverreadonly";

  /**
   * The {@value} variable that gives the reason why the server is read-only.
   */
  public static final String VAR_EDIT_SERVER_READ_ONLY_REASON = "edit.serverreadonly.reason";

  /**
   * The {@value} variable that holds the error message if an entry has been
   * erased.
   */
  public static final String VAR_EDIT_ERASED = "edit.erased";

  /** The {@value} variable that holds the error message if the target is invalid. */
  public static final String VAR_EDIT_INVALID_TARGET = "edit.invalidtarget";

  /**
   * The {@value} variable that holds the error message if the current entry is
   * an invalid target for this operation.
   */
  public static final String VAR_EDIT_INELIGIBLE_TARGET = "edit.ineligibletarget";

  /**
   * The {@value} variable that indicates whether setting up the new entry
   * failed for lack of authentication.
   */
  public static final String VAR_EDIT_UNAUTHORIZED = "edit.unauthorized";

  /** The {@value} variable that indicates there is no edit target. */
  public static final String VAR_EDIT_NO_TARGET = "edit.notarget";

  /**
   * The {@value} variable containing a boolean that indicates whether any error
   * messages are available.
   */
  public static final String VAR_EDIT_ERROR = "edit.error";
  /** The {@value} variable holding user-readable error message. */
  public static final String VAR_EDIT_ERROR_MESSAGE = "edit.error.message";
  /**
   * The {@value} variable containing a boolean that indicates whether any
   * warning messages are available.
   */
  public static final String VAR_EDIT_WARNING = "edit.warning";
  /** The {@value} variable holding user-readable warning message. */
  public static final String VAR_EDIT_WARNING_MESSAGE = "edit.warning.message";
  /**
   * The {@value} variable containing a boolean that indicates whether any
   * confirmation messages are available.
   */
  public static final String VAR_EDIT_CONFIRMATION = "edit.confirmation";
  /** The {@value} variable holding user-readable confirmation message. */
  public static final String VAR_EDIT_CONFIRMATION_MESSAGE = "edit.confirmation.message";
  /**
   * The {@value} variable containing name-conflict validation messages.
   */
  public static final String VAR_EDIT_NAME_CONFLICT_ERRORS = "edit.nameconflict.errors";

  /**
   * The {@value} variable containing a Boolean indicating whether the new
   * entry's target supports activities.
   */
  public static final String VAR_EDIT_ACTIVITIES_SUPPORTED = "edit.activities.supported";

  /**
   * The {@value} variable containing a Boolean indicating whether personal
   * draft is supported in general (this does not indicate whether the browser
   * supports AJAX personal draft).
   */
  public static final String VAR_EDIT_PERSONAL_DRAFT_SUPPORTED = "edit.personaldraft.supported";

  /**
   * The {@value} variable containing a Boolean indicating whether personal
   * draft AJAX autosave is supported.
   */
  public static final String VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED = "edit.personaldraft.autosave.supported";

  /** The {@value} attribute denoting the entry's TractionId. */
  public static final String ATTR_TRACTIONID = "tractionid";
  /**
   * The {@value} attribute, possible value of which indicates usage of the
   * current target denoted by the locational scope.
   */
  public static final String ATTR_USE_CURRENT = "current";

  /** Name of view property "icon." */
  public static final String VIEW_PROPERTY_NAME_ICON = "icon";
  /** Name of view property "entryclass." */
  public static final String VIEW_PROPERTY_NAME_ENTRY_CLASS = "entryclass";
  /** Name of view property "title." */
  public static final String VIEW_PROPERTY_NAME_TITLE = "title";
  /** Name of view property "personal_draft_supported." */
  public static final String VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED = "personal_draft_supported";
  /** Default icon URL, /images/modern/icons/ic_newentry.gif. */
  public static final String DEFAULT_ICON = "/images/modern/icons/ic_newentry.gif";

  /** Convenience shortcut. */
  protected static final EntryClassFactory entryClassFactory() {
    return ServerConfiguration.getInstance().getEntryClassFactory();
  }

  /**
   * Constructs an EntryOperationTag with the specified configuration element
   * node.
   *
   * @param config Raw reference to the tag's configuration element node, i.e.
   *            evaluator.getConfiguration().
   */
  public EntryOperationTag(final Configuration config) {
    super(config);
  }

  /**
   * Normalizes a target ID: null when missing or invalid, reduced to mask level
   * unless item level is wanted, and reduced to its original if requested.
   */
  protected static final TractionId getTargetId(TractionId id, final boolean itemLevel,
      final boolean originalOnly) {
    // A missing or invalid ID yields null, never an exception. Callers treat null as "no target".
    if ((id == null) || !id.isValid()) {
      return null;
    } else if (!itemLevel) {
      // The item part is dropped before the original is taken. With itemLevel false and
      // originalOnly true, the result is the original of the mask-level ID.
      id = id.removeItem();
    }
    return (originalOnly ? id.getOriginal() : id);
  }

  /**
   * Sets the condition to whether <code>text</code> is non-null and, if it is,
   * sets the message variable to the text.
   *
   * @param scope Scope
   * @param text Message text
   * @param conditionVariableName Name of condition variable to be set.
   * @param messageVariableName To load the message, if any.
   */
  protected static final void setConditionWithMessage(final Scope scope, final String text,
      final String conditionVariableName, final String messageVariableName) {
    // Any non-null text counts as a message, including an empty string. When the text is null,
    // only the condition is cleared; a message variable from an earlier evaluation keeps its
    // value.
    if (text != null) {
      scope.putBooleanProperty(conditionVariableName, true);
      scope.setVariable(messageVariableName, text);
    } else {
      scope.putBooleanProperty(conditionVariableName, false);
    }
  }

  /**
   * Gets a comma-separated display text of the targets, truncated to 50
   * characters.
   */
  protected static final String getDefaultDisplayTargetText(final Iterable<? extends TractionId> targetIds) {
    // The targets are joined with ", " and cut to 50 characters with "..." appended. For example,
    // four IDs joining to 62 characters become at most 50 characters plus "...", cut on a token
    // boundary per truncateTokenized.
    return SnippetUtil.truncateTokenized(StringUtil.join(targetIds.iterator(), ", "), 50, "...");
  }

  /**
   * Learns whether the edit operation should proceed and, if so, puts its data
   * into scope.
   */
  @Override
  public final boolean isTrue(final Scope scope) {
    // The form data is read before the entry is set up, so it is still available to the failure
    // path when set-up throws. Every exception handler below produces a failed attempt rather than
    // rethrowing. Each branch decides only how the error is reported: the denial handler, a
    // missing-object warning, the configured failure mode, or a generic warning.
    final EditFormData formData = getEditFormData(scope);

    NewEntryLoadAttempt loaded;
    try {
      final N newEntry = setUpNewEntry(scope, formData);
      loaded = new SuccessfulNewEntryLoadAttempt(newEntry);
    } catch (final AuthenticationException e) {
      onDenied(scope, e);
      loaded = new FailedNewEntryLoadAttempt(e);
    } catch (final NullPointerException e) {
      logMissingObjectWarning(scope, e);
      loaded = new FailedNewEntryLoadAttempt(e);
    }
    catch (NamingCollisionException | MessageException e) {
      // Target errors are expected behaviors, and can be handled cleanly
      onFailed(scope, e, getFailureMode(scope), getName() + " tag eval");
      loaded = new FailedNewEntryLoadAttempt(e);
    } catch (final RuntimeException e) {
      // Unexpected runtime error. Log it and carry on.
      logWarning(scope, e, "Unexpected SDL tag evaluation error");
      loaded = new FailedNewEntryLoadAttempt(e);
    }

    final OperationData data = new OperationData(formData, loaded);
    final Context context = scope.getContext();
    // The read-only flag and its reason are set whether or not set-up succeeded, so templates can
    // show the server state on both paths. A null reason clears the flag and leaves the reason
    // variable untouched.
    setConditionWithMessage(scope, context.getServer().getReadOnlyReason(context),
        VAR_EDIT_SERVER_READ_ONLY, VAR_EDIT_SERVER_READ_ONLY_REASON);

    // Now modify scope.
    if (data.modifyScope(scope)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gets the new entry of this tag's type that is current in the given scope.
   *
   * @param scope Raw scope.
   */
  public abstract N getCurrent(Scope scope);

  /**
   * Gets edit form data. This is that which is in the current scope if
   * {@linkplain #canUseCurrentEditFormData available}, or data loaded from
   * request parameters.
   *
   * @param scope Scope.
   * @return Form data.
   * @see #canUseCurrentEditFormData(Scope)
   */
  protected EditFormData getEditFormData(final Scope scope) {
    // Form data already in scope wins over the request. The request is parsed only when none is
    // present or its use is disabled by the tag.
    final EditFormData current = getCurrentEditFormData(scope);
    if (current != null) {
      return current;
    } else {
      final Context context = scope.getContext();
      GetProperty requestProps = new RequestProperties(context);
      final GetProperty customRequestProps = getCustomRequestProperties(scope);
      // Custom properties take precedence. The plain request parameters only fill in keys the
      // custom set lacks.
      if (customRequestProps != null) {
        requestProps = customRequestProps.withDefaults(requestProps);
      }
      return new EditFormData(context, requestProps);
    }
  }

  /**
   * Gets the edit form object from scope, when its use is allowed.
   *
   * @param scope Scope.
   * @return Form data, or null.
   * @see #canUseCurrentEditFormData(Scope)
   */
  protected EditFormData getCurrentEditFormData(final Scope scope) {
    if (canUseCurrentEditFormData(scope)) {
      return scope.getCurrent(EditFormData.class);
    } else {
      return null;
    }
  }

  /**
   * Learns whether this edit operation can use edit form data objects available
   * in scope. This is not allowed when the tag's "ignore_current_data"
   * attribute is true.
   *
   * @param scope Scope.
   * @return {@code true} when allowed to use data.
   */
  @Beta
  protected boolean canUseCurrentEditFormData(final Scope scope) {
    // The attribute defaults to false, so current data is used unless the tag explicitly asks to
    // ignore it. A value that does not parse as a boolean also falls back to false.
    if (NativeTypeConversion.stringToBoolean(getAttributeValue("ignore_current_data", scope), false)) {
      return false;
    }

    return true;
  }

  /**
   * Sets up a new entry.
   *
   * @param scope Scope.
   * @param formData Form data.
   * @return A new entry of {@code N} class.
   * @throws AuthenticationException Insufficient authentication for operation.
   * @throws NamingCollisionException The new entry's name conflict prevented
   *             load.
   */
  protected abstract N setUpNewEntry(Scope scope, final EditFormData formData)
      throws AuthenticationException, NamingCollisionException;

  /**
   * Handles a denied exception in setting up a new entry for editing. By
   * default this applies the default denial handling.
   *
   * @param scope Scope.
   * @param e Exception.
   */
  protected void onDenied(final Scope scope, final AuthenticationException e) {
    defaultOnDenied(scope, e);
  }

  /**
   * Modifies a new entry with respect to the elements held in common with all
   * subclass tags.
   */
  protected final void modifyNewEntryCommon(final Scope scope, final EditFormData formData, final N newEntry)
      throws AuthenticationException {
    // Line wrapping is decided first, from the URL flag, the processed state, or the user
    // preference; see getTextOnly.
    newEntry.setAutomaticLineWrappingActive(getTextOnly(scope, formData));

    // The entry class is applied before any other field. The generic property copy below skips
    // "_class", so the class is set only here.
    applyEntryClass(scope, formData, newEntry);

    if (formData.title != null) {
      // A mail's title is posted as text, and taken as the edit form takes it (EditFormParser.applyFormData).
      newEntry.setTitle(newEntry instanceof NewMailEntry ? HtmlUtil.getLiteralText(formData.title) : formData.title);
    }
    if (formData.content != null) {
      newEntry.setContent(formData.content);
    }
    if (formData.labels != null) {
      newEntry.setLabels(formData.labels);
    }
    // Verbs cannot be saved to a template.
    if ((!newEntry.isTemplate()) && (formData.relationships != null)) {
      newEntry.setRelationships(formData.relationships);
    }
    if (formData.headerVolume != null) {
      newEntry.setHeaderVolume(formData.headerVolume);
    }
    // The attachments are replaced wholesale by the deserialized list. A null serialization leaves
    // the entry's existing attachments as they are.
    if (formData.attachmentsSerialization != null) {
      final List<FileData> attachments = ComplexPropertyList
          .getListFromSerialization(formData.attachmentsSerialization,
          FileData.class);
      newEntry.setAttachments(attachments);
    }
    if (formData.sectionsEncoded != null) {
      newEntry.setSectionsEncoded(formData.sectionsEncoded);
    }
    if (formData.childrenEncoded != null) {
      newEntry.setChildrenEncoded(formData.childrenEncoded);
    }
    if (formData.entryStyle != null) {
      newEntry.setEntryStyle(formData.entryStyle);
    }
    if (formData.format != null) {
      newEntry.setContentFormat(formData.format);
    }
    // A blank draft ID is treated like a missing one and does not overwrite the entry's draft ID.
    if (StringUtils.isNotBlank(formData.workingDraftId)) {
      newEntry.setPersonalDraftId(formData.workingDraftId);
    }
    // Copy over any fields from the request data, except the entry class.
    final GetPutProperty auxstore = newEntry.getProperties();
    // Every request-supplied entry property except "_class" is copied onto the entry's property
    // store. "_class" is excluded because applyEntryClass has already resolved it, possibly
    // through a custom entry type.
    auxstore.copyFrom(formData.entryProperties, ImmutableSet.of("_class"));

    // Set name link data.
    if (formData.linkByNames != null) {
      // With an explicit link-by-names choice, the form's name list replaces the entry's names. If
      // the form carries no name list, the entry's current names are reused with the new choice.
      if (formData.nameStates != null) { // Take the new page name data as-is.
        newEntry.setNameLinkData(formData.linkByNames, formData.nameStates,
            formData.forwardLinkNameState);
      } else { // Keep the entry's existing page names.
        newEntry.setNameLinkData(formData.linkByNames, newEntry.getPageNameStates(),
            formData.forwardLinkNameState);
      }
    } else { // The link-by-names option wasn't set. Try to do something sensible with the data available.
      // Without an explicit choice, link-by-names is inferred from the name list. An empty list
      // switches linking off and drops the forward link; a non-empty list switches it on. With no
      // list either, the entry's name data is left unchanged.
      if (formData.nameStates != null) {
        if (formData.nameStates.isEmpty()) { // Assume this implies there is no link-by-names data.
          newEntry.setNameLinkData(false, formData.nameStates, null);
        } else { // There are page names.
          newEntry.setNameLinkData(true, formData.nameStates, formData.forwardLinkNameState);
        }
      }
    }

    // Publish-on-submit is always overwritten from the form. Unlike the fields above, there is no
    // null check here.
    newEntry.setPublishOnSubmit(formData.publishOnSubmit);

    if (formData.entryLabels != null) {
      newEntry.setEntryLabels(formData.entryLabels);
    }
  }

  /**
   * Applies an entry class to the new entry. With a custom entry type in the
   * form data, the effective entry class for that type is applied; otherwise
   * the entry class named in the form data is applied, if any.
   *
   * @param scope Scope.
   * @param formData Form data.
   * @param newEntry New entry.
   */
  protected void applyEntryClass(final Scope scope, final EditFormData formData, final N newEntry) {
    // The class name may be null or blank. In that case, without a custom type, the entry keeps
    // its existing class.
    final String entryClassName = formData.entryProperties.get("_class");

    if (formData.customEntryType == null) {
      if (StringUtils.isNotBlank(entryClassName)) {
        newEntry.setEntryClass(entryClassFactory().getEntryClass(entryClassName));
      }
    } else {
      // A custom entry type always sets the class. The named class, which may be null, is passed
      // along so the factory can resolve the effective class.
      newEntry.setEntryClass(
          entryClassFactory().getEffectiveEntryClass(formData.customEntryType, entryClassName));
    }
  }

  private final boolean getTextOnly(final Scope scope, final EditFormData formData) {
    // Precedence runs in this order. First, the URL flag makes the form's plain-text choice
    // authoritative. Second, processed form data without the flag means rich text. Third, the
    // user's "plaintextpost" preference applies, defaulting to false.
    if (scope.getContext().getUrl().hasProperty("edit_textonly")) { // Plain text editing is in effect.
      return formData.plainTextContent;
    } else if (formData.processed) { // The form data has been processed.
      return false;
    } else { // Load the user preference.
      return SimpleProperties.loadBoolean(scope.getContext().getPersonal().getPreferences().getProperties(),
          "plaintextpost", false);
    }
  }

  /**
   * Gets textual notation of an edit target.
   *
   * @param newEntry New entry.
   * @return Text.
   */
  protected abstract String getDisplayTargetText(N newEntry);

  /**
   * Gets the name of this view's entry class.
   *
   * @param scope Scope.
   * @return Entry class name.
   */
  protected String getEntryClassName(final Scope scope) {
    // Returns null when the view configuration has no "entryclass" property.
    return SimpleProperties
        .loadString(scope.getContext().getViewAssembly().getConfiguration(), VIEW_PROPERTY_NAME_ENTRY_CLASS);
  }

  /**
   * @return the mask or item that is the target of the edit operation.
   *
   *         This method just gets the target; it does not check to see whether
   *         or not the operation behind the view is valid on the target.
   */
  protected TractionId getTarget(final Scope scope, final TractionId fromFormData,
      final boolean itemLevel, final boolean originalOnly) {
    final Context context = scope.getContext();
    // A declared "tractionid" attribute is final. If it parses to no IDs, the result is null and
    // neither the form data nor the URL is consulted.
    final String id = getAttributeValue("tractionid", scope);
    if (id != null) { // Module declares a TID. Return only it.
      final SequencedSet<? extends TractionId> targets = context.getRapidSelector().parseTractionIds(id);
      if (targets.isEmpty()) {
        return null;
      } else {
        // Only the first parsed ID is used; any further IDs in the attribute are ignored.
        return getTargetId(targets.getFirst(), itemLevel, originalOnly);
      }
    } else if (fromFormData != null) { // The caller knows its data well, and can supply an accurate target.
      return getTargetId(fromFormData, itemLevel, originalOnly);
    } else { // Use whatever is in the URL.
      final CTractionUrl url = context.getUrl();
      // URL sources are tried in fixed order: "curentry", then "curitem", then the URL's entries.
      // The first non-empty source supplies the target.
      SequencedSet<? extends TractionId> targets = context.getRapidSelector().parseTractionIds(url.getParameter("curentry"));
      if (!targets.isEmpty()) {
        return getTargetId(targets.getFirst(), itemLevel, originalOnly);
      }
      targets = context.getRapidSelector().parseTractionIds(url.getParameter("curitem"));
      if (!targets.isEmpty()) {
        return getTargetId(targets.getFirst(), itemLevel, originalOnly);
      }
      targets = url.getEntries();
      if (!targets.isEmpty()) {
        return getTargetId(targets.getFirst(), itemLevel, originalOnly);
      }
      return null;
    }
  }

  /**
   * Gets targets for this operation.
   *
   * @param scope Scope.
   * @param fromFormData Target from the form data, if available.
   * @param itemLevel Indicates whether URL-derived targets should be reduced
   *            with {@link TractionId#removeItem()}.
   * @return Set of targets, or null if none.
   */
  protected Set<? extends TractionId> getTargets(final Scope scope,
      final TractionId fromFormData, final boolean itemLevel) {
    // A single form-data target is wrapped as a one-element set. Null stays null so the set-based
    // lookup can fall back to the URL.
    return getTargets(scope, fromFormData == null ? null : ImmutableSet.of(fromFormData), itemLevel);
  }

  protected static final Stream<Supplier<? extends Set<? extends TractionId>>> defaultTargetsSuppliers(final Context context) {
    final CTractionUrl url = context.getUrl();
    // The sources are suppliers, so a later source is parsed only when every earlier one yields an
    // empty set. The order defines priority, and the displayed entries are the last resort.
    return Stream.of(
      () -> context.getRapidSelector().parseTractionIds(url.getParameter("curentry")),
      () -> context.getRapidSelector().parseTractionIds(url.getParameter("curitem")),
      url::getEntries,
      url::getEntriesDisplayed);
  }

  /**
   * Gets targets for this operation: those declared by the tag's attribute,
   * else those from the form data, else the first non-empty set from the URL.
   *
   * @param scope Scope.
   * @param fromFormData Targets from the form data, if available.
   * @param itemLevel Indicates whether URL-derived targets should be reduced
   *            with {@link TractionId#removeItem()}.
   * @return Set of targets, or null if none.
   */
  protected Set<? extends TractionId> getTargets(final Scope scope,
      final Set<? extends TractionId> fromFormData, final boolean itemLevel) {
    final Context context = scope.getContext();
    final String id = getAttributeValue("tractionid", scope);
    // As in the single-target lookup, an attribute that parses to nothing yields null rather than
    // falling back. Attribute IDs are returned without reduction.
    if (id != null) { // Module declares at least one TID. Return only these, without resorting to the URL.
      final Set<? extends TractionId> targets = context.getRapidSelector().parseTractionIds(id);
      if (targets.isEmpty()) {
        return null;
      } else {
        return targets;
      }
    } else if (fromFormData != null) { // The caller knows its data well, and can supply an accurate target.
      // Form-data targets are returned as given, without the item-level reduction applied to URL
      // targets.
      return fromFormData;
    } else { // Use whatever is in the URL.
      // Only the URL-derived set is passed through the item-level reduction. If every source is
      // empty, the result is null.
      return defaultTargetsSuppliers(context)
          .map(Supplier::get)
          .filter(s -> !s.isEmpty())
          .findFirst()
          .map(s -> getTargets(s, itemLevel))
          .orElse(null);
    }
  }

  protected final Set<? extends TractionId> getTargets(final Set<? extends TractionId> targets, final boolean itemLevel) {
    // When itemLevel is true, removeItem is applied to every ID. Duplicates produced by the
    // reduction collapse, with the first occurrence's position kept. Otherwise the set is returned
    // as is.
    if (itemLevel) {
      return ImmutableSet.copyOf(targets.stream().map(TractionId::removeItem).iterator());
    } else {
      return targets;
    }
  }

  /**
   * Learns whether this tag should use the current target.
   *
   * @param scope Scope.
   * @return Use the current target.
   */
  protected boolean useCurrentlyScopedTarget(final Scope scope) {
    // Reads the "current" attribute as a boolean.
    return getBooleanAttributeValue(ATTR_USE_CURRENT, scope);
  }

  /**
   * Learns whether preconditions for personal draft support are met. This does
   * <em>not</em> indicate whether the client supports AJAX requests; for that,
   * use {@link UserAgent#supportsXmlHttpRequest()}.
   */
  private final boolean isPersonalDraftSupported(final Scope scope, final EditFormData formData, final N newEntry) {
    final Context context = scope.getContext();
    // The security check comes first. Without permission, the view setting is never consulted.
    if (!context.getSecurityManager().checkPersonalDraftQ()) {
      return false;
    }

    final Configuration viewConfig = context.getViewAssembly().getConfiguration();
    // The view property defaults to true, so drafts are supported unless the view turns them off.
    if (viewConfig.getBooleanProperty(VIEW_PROPERTY_NAME_PERSONAL_DRAFT_SUPPORTED, true)) {
      return true;
    } else {
      return false;
    }
  }

  protected abstract GetProperty getCustomRequestProperties(Scope scope);

  protected abstract void setCurrent(Scope scope, N newEntry);

  /**
   * Holds the outcome of entry set-up. Exactly one of getNewEntry and getError is meant to be
   * non-null.
   */
  private abstract class NewEntryLoadAttempt {

    public abstract N getNewEntry();

    public abstract Exception getError();
  }

  private final class SuccessfulNewEntryLoadAttempt extends NewEntryLoadAttempt {

    private final N newEntry;

    public SuccessfulNewEntryLoadAttempt(final N newEntry) {
      super();
      this.newEntry = newEntry;
    }

    @Override
    public final N getNewEntry() {
      return this.newEntry;
    }

    @Override
    public final Exception getError() {
      return null;
    }
  }

  private final class FailedNewEntryLoadAttempt extends NewEntryLoadAttempt {

    private final Exception error;

    public FailedNewEntryLoadAttempt(final Exception error) {
      super();
      this.error = error;
    }

    @Override
    public final N getNewEntry() {
      return null;
    }

    @Override
    public final Exception getError() {
      return this.error;
    }
  }

  protected abstract void modifyScopeForSuccess(Scope scope, EditFormData formData, N newEntry);

  protected abstract void modifyScopeForFailure(Scope scope, EditFormData formData, Exception error);

  private final class OperationData {

    private final EditFormData formData;
    private final NewEntryLoadAttempt newEntryLoad;

    public OperationData(final EditFormData formData, final NewEntryLoadAttempt newEntryLoad) {
      this.formData = formData;
      this.newEntryLoad = newEntryLoad;
    }

    public final boolean modifyScope(final Scope scope) {
      // The form data is put into scope on both paths so templates can redisplay submitted values
      // after a failure.
      scope.setCurrent(EditFormData.class, this.formData);

      final N newEntry = this.newEntryLoad.getNewEntry();
      // The current entry is set even when loading failed, in which case it is null.
      scope.setCurrent(NewNormalContentEntry.class, newEntry);
      // The subclass receives the same value, including null on failure.
      EntryOperationTag.this.setCurrent(scope, newEntry);
      final boolean success = newEntry != null;
      final Configuration tagConfig = getConfiguration();
      // The edit type falls back to the tag's configuration name when "edit.type" is not
      // configured.
      scope.setVariable(VAR_EDIT_TYPE, SimpleProperties.loadString(tagConfig, VAR_EDIT_TYPE, tagConfig.getName()));
      final Configuration viewConfig = scope.getContext().getViewAssembly().getConfiguration();
      String helpUrl = viewConfig.getProperty("help");
      // An explicit "help" view property wins. Otherwise the view-specific help message is used,
      // then the generic new-entry one; an empty or blank result becomes null and clears the help
      // flag.
      if (helpUrl == null) {
        helpUrl = StringUtils.trimToNull(i18n.msg("@helplinks", "help_view_" + viewConfig.getName(),
            i18n.msg("@helplinks", "help_view_newentry", "")));
      }
      setConditionWithMessage(scope, helpUrl, VAR_EDIT_HELP, VAR_EDIT_HELP_URL);
      scope.setVariable(VAR_EDIT_ICON, SimpleProperties.loadString(viewConfig, VIEW_PROPERTY_NAME_ICON, DEFAULT_ICON));
      scope.putBooleanProperty(VAR_EDIT_PROCESSED, this.formData.processed);
      if (success) {
        this.modifyScopeForSuccess(scope);
        return true;
      } else {
        // The error message is written before the subclass failure hook, so the hook may read or
        // overwrite it.
        scope.setVariable(VAR_EDIT_ERROR_MESSAGE, this.newEntryLoad.getError().getMessage());
        this.modifyScopeForFailure(scope);
        return false;
      }
    }

    private final void modifyScopeForFailure(final Scope scope) {
      // Flags authentication failures separately.
      scope.putBooleanProperty(VAR_EDIT_UNAUTHORIZED, this.newEntryLoad.getError() instanceof AuthenticationException);
      EntryOperationTag.this.modifyScopeForFailure(scope, this.formData, this.newEntryLoad.getError());
    }

    private final void modifyScopeForSuccess(final Scope scope) {
      final N newEntry = this.newEntryLoad.getNewEntry();

      final Configuration viewConfig = scope.getContext().getViewAssembly().getConfiguration();
      // The configured title wins. Otherwise a localized "<view>_view_title" message is used,
      // filled with the target display text.
      scope.setVariable(VAR_EDIT_VIEW_TITLE, SimpleProperties.loadString(viewConfig, VIEW_PROPERTY_NAME_TITLE,
          i18n.core(viewConfig.getName() + "_view_title", new String[] { EntryOperationTag.this.getDisplayTargetText(newEntry) })));

      if (newEntry.getProject() != null) {
        scope.setVariable(VAR_EDIT_PROJECT_NAME, newEntry.getProject().getName());
      } else {
        // An entry without a project yields an empty name rather than leaving the variable unset.
        scope.setVariable(VAR_EDIT_PROJECT_NAME, "");
      }

      final String title = newEntry.getTitle();
      scope.setVariable(VAR_EDIT_TITLE, StringUtils.trimToEmpty(title));
      scope.setVariable(VAR_EDIT_LABELS, StringUtil.join(newEntry.getLabels(), ' '));

      scope.setVariable(VAR_EDIT_FORMAT, EditFormParser.getEditMode(newEntry.getContentFormat()));

      final PersonalDraft draft = newEntry.getPersonalDraft();
      // Without a draft, the ID is set to empty and the persisted flag to false. No PersonalDraft
      // is made current in that case.
      if (draft == null) {
        scope.setVariable(VAR_EDIT_WORKING_DRAFT_ID, "");
        scope.putBooleanProperty(VAR_EDIT_WORKING_DRAFT_PERSISTED, false);
      } else {
        scope.setCurrent(PersonalDraft.class, draft);
        scope.setVariable(VAR_EDIT_WORKING_DRAFT_ID, draft.getId());
        scope.putBooleanProperty(VAR_EDIT_WORKING_DRAFT_PERSISTED, draft.isPersisted());
      }
      scope.setVariable(VAR_EDIT_WORKING_TEMPLATE_ID, Objects.toString(this.formData.workingTemplateId, ""));

      final List<String> verbs = newEntry.getVerbs();
      scope.setVariable(VAR_EDIT_RELATIONSHIPS_VERBS, StringUtil.join(verbs, ' '));
      scope.setVariable(VAR_EDIT_RELATIONSHIPS_TARGETS, StringUtil.join(newEntry.getObjects(), ' '));
      // The count is taken from the verbs list alone. It assumes verbs and targets line up one to
      // one.
      scope.setVariable(VAR_EDIT_RELATIONSHIPS_COUNT, String.valueOf(verbs.size()));

      // Set up contents of sequential lists.
      scope.setVariable(VAR_EDIT_SECTIONS_ENCODED, StringUtils.defaultString(newEntry.getSectionsEncoded()));
      scope.setVariable(VAR_EDIT_SECTIONS_COUNT, newEntry.getSectionsCount());
      scope.setVariable(VAR_EDIT_CHILDREN_ENCODED, StringUtils.defaultString(newEntry.getChildrenEncoded()));
      scope.setVariable(VAR_EDIT_CHILDREN_COUNT, newEntry.getChildrenCount());
      scope.setVariable(VAR_EDIT_ENTRY_STYLE, newEntry.getEntryStyle());
      scope.setVariable(VAR_EDIT_CUSTOM_ENTRY_TYPE, newEntry.getEntryClass().getCustomEntryTypeName());
      final List<FileData> attachments = newEntry.getAttachments();
      scope.setVariable(VAR_EDIT_ATTACHMENTS_ENCODED, ComplexPropertyList.getSerializationFromList(attachments));
      scope.putIntProperty(VAR_EDIT_ATTACHMENTS_COUNT, attachments.size());
      scope.putIntProperty(VAR_EDIT_ATTACHMENTS_NEXT_NUMBER, newEntry.getNextAttachmentNumber());
      scope.putIntProperty(VAR_EDIT_ATTACHMENTS_START_NUMBER, newEntry.getStartAttachmentNumber());
      // The header volume is exposed by ordinal, so reordering its enum constants changes the
      // values templates see.
      scope.putIntProperty(VAR_EDIT_EMAIL_HEADER_VOLUME, newEntry.getHeaderVolume()
          .ordinal());
      scope.putBooleanProperty(VAR_EDIT_PLAINTEXT, newEntry.hasAutomaticLineWrapping());

      // Set up validation messages.
      setConditionWithMessage(scope, this.formData.error, VAR_EDIT_ERROR, VAR_EDIT_ERROR_MESSAGE);
      setConditionWithMessage(scope, this.formData.warning, VAR_EDIT_WARNING, VAR_EDIT_WARNING_MESSAGE);
      setConditionWithMessage(scope, this.formData.confirmation, VAR_EDIT_CONFIRMATION, VAR_EDIT_CONFIRMATION_MESSAGE);

      // Set up entry class-related variables.
      final EntryClass entryClass = newEntry.getEntryClass();
      scope.setCurrent(EntryClass.class, entryClass);
      scope.setVariable(VAR_EDIT_ENTRY_CLASS, entryClass.getName());

      // Set up the name data.
      final boolean linkByNames = newEntry.getLinkByNames();
      final boolean linkByNamesLocked = newEntry.getLinkByNamesLocked();
      final List<PageNameState> nameStates = newEntry.getPageNameStates();
      int keptAndNewNameCount = 0;
      boolean hasConflicts = false;
      // Names are counted, and conflicts detected, only when linking by names; otherwise the count
      // is 0 and conflicts false. Removed names are skipped for both. For example, three names
      // with one removed and one already used give a count of 2 and conflicts true.
      if (linkByNames) {
        for (final PageNameState ns : nameStates) {
          if (!ns.removed) { // Removed names are not counted.
            // Once a conflict is found, the flag stays true for the remaining names.
            if (!hasConflicts) {
              hasConflicts = ns.alreadyUsed;
            }
            ++keptAndNewNameCount;
          }
        }
      }
      scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_CONFLICTS, hasConflicts);
      scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES, linkByNames);
      scope.putBooleanProperty(VAR_EDIT_LINK_BY_NAMES_LOCKED, linkByNamesLocked);
      // The encoded list includes removed names, so the form can carry them forward, while the
      // count excludes them.
      scope.setVariable(VAR_EDIT_NAMES_ENCODED, ComplexPropertyList.getSerializationFromList(nameStates));
      scope.putIntProperty(VAR_EDIT_NAMES_COUNT, keptAndNewNameCount);

      // Set up forward-link data.
      final PageNameState fwdLinkPNS = newEntry.getForwardLinkNameState();
      // Without a forward link, both forward-link variables are left unset rather than cleared.
      if (fwdLinkPNS != null) {
        scope.setVariable(VAR_EDIT_FORWARD_LINK_NAME, fwdLinkPNS.curname);
        scope.setVariable(VAR_EDIT_FORWARD_LINK_PROJECT_NAME, fwdLinkPNS.projectName);
      }

      scope.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT, newEntry.getPublishOnSubmit());
      scope.putBooleanProperty(VAR_EDIT_PUBLISH_ON_SUBMIT_LOCKED, newEntry.getPublishOnSubmitLocked());

      scope.setVariable(VAR_EDIT_NAME_CONFLICT_ERRORS, newEntry.getNameConflictErrorMessages());

      final Collection<TractionId> entryLabels = newEntry.getEntryLabels();
      // A null label collection leaves the variable unset. An empty one sets it to an empty
      // string.
      if (entryLabels != null) {
        scope.setVariable(VAR_EDIT_ENTRY_LABELS, StringUtil.join(entryLabels, ','));
      }

      final Target target = newEntry.getActivityTarget();
      if (target == null) {
        scope.putBooleanProperty(VAR_EDIT_ACTIVITIES_SUPPORTED, false);
      } else {
        scope.putBooleanProperty(VAR_EDIT_ACTIVITIES_SUPPORTED, true);

        final Operation operation = newEntry.getActivityOperation();
        // An ongoing activity is made current only when the entry has both a target and an
        // operation. A target alone only sets the supported flag.
        if (operation != null) {
          scope.setCurrent(Activity.class, Activity.createInstance(scope.getContext().getUser(), target, operation, State.ONGOING));
        }
      }

      if (isPersonalDraftSupported(scope, this.formData, newEntry)) {
        scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, true);
        // Autosave additionally requires a user agent that supports XMLHttpRequest. When drafts
        // are unsupported, both flags are false.
        scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, scope.getContext().getUserAgent()
            .supportsXmlHttpRequest());
      } else {
        scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_SUPPORTED, false);
        scope.putBooleanProperty(VAR_EDIT_PERSONAL_DRAFT_AUTOSAVE_SUPPORTED, false);
      }
      // The subclass hook runs last, so it can read or override any variable set above.
      EntryOperationTag.this.modifyScopeForSuccess(scope, this.formData, newEntry);
    }
  }
}
