package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.InactiveProjectMessageException;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

/**
 * Generate an object for editing a new entry.
 *
 */
public class NewEditTag extends EntryOperationTag<NewEdit> {
    public NewEditTag(Configuration config) {
        super(config);
    }


  public static final String VAR_EDIT_TARGET = "edit.target";

  public static final String VAR_EDIT_TARGET_ORIGINAL = "edit.target.original";

  public static final String VAR_EDIT_RECORD_NUMBER = "edit.rec";

  public static final String VAR_EDIT_EDIT_DESC = "edit.editdesc";

  /** true unless the edit is on the current version */
  public static final String VAR_EDIT_EXACT_ENTRY = "edit.exactentry";

  public static final String VAR_EDIT_TARGET_LOCKED = "edit.targetlocked";

  /** true if target is current head but has later invisible drafts */
  public static final String VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS =
      "edit.latestpublishedwithlaterinvisibledrafts";

  /** true if page names included on target at request time */
  public static final String VAR_EDIT_LINK_BY_NAMES_INITIAL = "edit.linkbynames.initial";

  /** true if edit is on an entry on an inactive project. */
  public static final String VAR_EDIT_INACTIVE_TARGET = "edit.inactivetarget";

  public static final String ATTR_FORMAT = "format";

  public static final String ATTR_EXACT = "exact";

  @Override
  protected final NewEntryLoadAttempt tryToSetUpNewEntry(final Scope scope, final EditFormData formData) {
    // The third argument false is passed through to getTarget as given; the target is resolved
    // before the try, so a failure there is not turned into a FailedNewEntryLoadAttempt.
    final TractionId targetId = getTarget(scope, formData.editId, false);
    final Context context = scope.getContext();
    // Any runtime failure while building the edit becomes a failed attempt instead of propagating,
    // so the caller can fill the scope through modifyScopeForFailure.
    try {
      final NewEdit newEdit = context.getSdkFactory().createNewEntryEdit(
        targetId,
        context,
        getFormat(scope, formData),
        useExactEntry(scope, formData)
      );
      // The edit is only wrapped as a success after the common and edit-specific changes are
      // applied, so a failure inside them also ends up as a failed attempt.
      modifyNewEdit(scope, formData, newEdit);
      return new SuccessfulNewEntryLoadAttempt(newEdit);
    } catch (final AuthenticationException e) {
      onDenied(scope, e);
      return new FailedNewEntryLoadAttempt(e);
    } catch (final RuntimeException e) {
      return new FailedNewEntryLoadAttempt(e);
    }
  }

  /**
   * Set additional alterations to the {@link NewEdit} that is ready to be sent to the
   * client to fill out.
   *
   * @param scope
   *          this tag's scope
   * @param formData
   *          {@link EditFormData} generated (potentially empty).
   * @param newEdit
   *          the new edit
   */
  private final void modifyNewEdit(final Scope scope, final EditFormData formData, final NewEdit newEdit) {
    // The common changes run first so that an explicit description from the form, applied next, is
    // not overwritten by them.
    modifyNewEntryCommon(scope, formData, newEdit);
    // A description sent with the form always wins; the default text is only added on the first,
    // unprocessed request for a non-current version that has no description yet, so a user who
    // clears it on a later request does not get it back.
    if (formData.editDesc != null) {
      newEdit.setDescription(formData.editDesc);
    } else if (!formData.processed // it is not in process on this request
        && !newEdit.isCurrent() // it is exact target
        && newEdit.getDescription() == null) { // not otherwise set
      newEdit.setDescription(
        i18n.core("edit_default_edit_exact_entry_description", new String[] {newEdit.getTractionId().getName()}) //$NON-NLS-1$
      );

    }
  }

  /**
   * Get the desired content format for the {@link NewEdit} to be loaded.
   *
   * @param scope
   *          this tag's scope
   * @param formData
   *          form data
   * @return the content format interpreted from the tag's {@value #ATTR_FORMAT} attribute
   *         and the provided {@link EditFormData#format}. Extending classes may provide
   *         their own behavior.
   */
  protected NewEntry.ContentFormat getFormat(final Scope scope, final EditFormData formData) {
    // The tag attribute and the form value are both handed to fromString, which decides between
    // them.
    return NewEntry.ContentFormat.fromString(getAttributeValue(ATTR_FORMAT, scope), formData.format);
  }

  /**
   * Get whether to edit the exact entry as opposed to the newest version which the
   * user has permission to edit.
   *
   * @param scope
   *          this tag's scope
   * @param formData
   *          form data
   * @return whether to edit the exact entry as opposed to the newest version.
   *         Default implementation returns a boolean interpreted from the tag {@value #ATTR_EXACT}
   *         attribute, falling back to {@link EditFormData#editExact}.
   */
  protected boolean useExactEntry(final Scope scope, final EditFormData formData) {
    // The tag's exact attribute is parsed as a boolean, and the form's editExact value is used
    // when the attribute gives none.
    return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EXACT, scope), formData.editExact);
  }

  /**
   * Edits keep the entry class of their target, so nothing is applied here; the method is final so
   * subclasses cannot change that.
   */
  @Override
  protected final void applyEntryClass(final Scope scope, final EditFormData formData, final NewEdit edit) {
    // do nothing for edits
  }

  /**
   * Modify the scope with the information from the created {@link NewEdit} (when
   * {@link #tryToSetUpNewEntry(Scope, EditFormData)} is successful).
   *
   * <p>
   * <DL>
   * <DT>{@link #VAR_EDIT_TARGET}
   * <DD>target entry name
   * <DT>{@link #VAR_EDIT_TARGET_ORIGINAL}
   * <DD>name of the original of the target entry
   * <DT>{@link #VAR_EDIT_RECORD_NUMBER}
   * <DD>entry number of the target
   * <DT>{@value #VAR_EDIT_EDIT_DESC}
   * <DD>edit description for edit
   * <DT>{@link #VAR_EDIT_EXACT_ENTRY}
   * <DD>true unless the edit is on the current version
   * <DT>{@link #VAR_EDIT_TARGET_LOCKED}
   * <DD>true if the original of the target is locked
   * <DT>{@link #VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS}
   * <DD>true if target is latest published but has later invisible drafts
   * <DT>{@link #VAR_EDIT_LINK_BY_NAMES_INITIAL}
   * <DD>true if page names included on target at request time
   * </DL>
   */
  @Override
  protected final void modifyScopeForSuccess(final Scope scope, final EditFormData formData, final NewEdit newEdit) {
    // Clears any no-target flag, since the failure path sets edit.notarget to true and both paths
    // write the same scope.
    scope.putBooleanProperty("edit.notarget", false);
    final TractionId targetId = newEdit.getTractionId();
    final String projectname = newEdit.getProject().getName();
    final int rec = targetId.getEntry();
    // The original of the target gives the head entry; its name and its lock state are what the
    // scope reports, not those of the exact version being edited.
    final TractionId targetHead = targetId.getOriginal();
    scope.setVariable(VAR_EDIT_TARGET, targetId.getName());
    scope.setVariable(VAR_EDIT_TARGET_ORIGINAL, targetHead.getName());
    scope.setVariable("edit.projectname", projectname);
    scope.putIntProperty(VAR_EDIT_RECORD_NUMBER, rec);
    scope.putBooleanProperty(VAR_EDIT_TARGET_LOCKED, targetHead.isEntryLocked(scope.getContext()));
    // The exact-entry flag is the inverse of isCurrent: editing an older version reports true.
    if (newEdit.isCurrent()) {
      scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY, false);
    } else {
      scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY, true);
    }
    scope.putBooleanProperty(
      VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS,
      newEdit.isCurrentPublishedWithLaterInvisibleDrafts()
    );
    // Read after modifyNewEdit has run, so the default description for an exact entry, when one
    // was added, is what templates see.
    scope.setVariable(VAR_EDIT_EDIT_DESC, newEdit.getDescription());
    boolean hasInitialNames = false;
    // A page name state with number -1 is treated as not present on the target at request time;
    // one real number is enough, so the loop stops at the first.
    for (final PageNameState name : newEdit.getPageNameStates()) {
      if (name.number != -1) {
        hasInitialNames = true;
        break;
      }
    }
    // Extension point runs last so subclasses can read or override every value set above.
    SimpleProperties.saveBoolean(scope, VAR_EDIT_LINK_BY_NAMES_INITIAL, hasInitialNames);
    modifyScopeForSuccessCustom(scope, formData, newEdit);
  }

  /**
   * A custom alternative to {@link #modifyScopeForSuccess(Scope, EditFormData, NewEdit)}
   * for classes that extend this class
   */
  protected void modifyScopeForSuccessCustom(final Scope scope, final EditFormData formData, final NewEdit newEdit) {
    // nothing in base implementation
  }

  /**
   * Modify the scope with the information from the failed attempt to create the
   * {@link NewEdit} (when {@link #tryToSetUpNewEntry(Scope, EditFormData)}
   * fails)
   *
   * <p>
   * <DL>
   * <DT><TT>edit.notarget</TT>
   * <DD>true if the load threw {@link NoTargetMessageException}
   * <DT><TT>edit.invalidtarget</TT>
   * <DD>true if the load threw {@link InvalidTargetMessageException}
   * <DT><TT>edit.ineligibletarget</TT>
   * <DD>true if the load threw {@link IneligibleTargetMessageException}
   * <DT>{@link #VAR_EDIT_INACTIVE_TARGET}
   * <DD>true if the load threw {@link InactiveProjectMessageException}
   * </DL>
   */
  @Override
  protected final void modifyScopeForFailure(final Scope scope, final EditFormData formData, final Exception loadError) {
    // Only the first matching exception type sets a flag; other errors leave all four flags unset.
    if (loadError instanceof NoTargetMessageException) {
      scope.putBooleanProperty("edit.notarget", true);
    } else if (loadError instanceof InvalidTargetMessageException) {
      scope.putBooleanProperty("edit.invalidtarget", true);
    } else if (loadError instanceof IneligibleTargetMessageException) {
      scope.putBooleanProperty("edit.ineligibletarget", true);
    } else if (loadError instanceof InactiveProjectMessageException) {
      scope.putBooleanProperty(VAR_EDIT_INACTIVE_TARGET, true);
    }
    modifyScopeForFailureCustom(scope, formData, loadError);
  }

  /**
   * Called from modifyScopeForFailure for every failure; does nothing by default.
   */
  protected void modifyScopeForFailureCustom(
    final Scope scope, final EditFormData formData, final Exception loadError
  ) {
  }

  /**
   * Get the headline to describe the target to display
   *
   * @param edit
   *          an {@link NewEdit}
   * @return a display headline for the target. Default implementation uses {@link #getDefaultDisplayTargetText(Iterable)}
   *         supplying the target ID
   */
  @Override
  protected final String getDisplayTargetText(final NewEdit edit) {
    // A single edit has exactly one target, so the default headline is built from a one-element
    // list.
    return getDefaultDisplayTargetText(ImmutableList.of(edit.getTractionId()));
  }

}
