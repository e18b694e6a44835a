/*
 * Prepares an edit of an existing entry for the edit form and exposes details of the edit target
 * as scope variables. setUpNewEntry gets a NewEdit either from the entry in scope or from the
 * form's editId through the SDK factory. The content format comes from a tag attribute together
 * with a form field, and the factory path also uses an exact-entry flag obtained the same way. It
 * then applies the common modifications and, in some cases, a default description. On success the
 * target, its original, the project, the record number, the lock state and the draft state are
 * stored. Overridable hooks run at the end of both the success and failure handlers.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InactiveProjectMessageException;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.PageNameState;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public class NewEditTag extends EntryOperationTag<NewEdit> {
    public static final String VAR_EDIT_TARGET = "edit.target";
    public static final String VAR_EDIT_TARGET_ORIGINAL = "edit.target.original";
    /**
     * Record number, taken from getEntry() of the target id.
     */
    public static final String VAR_EDIT_RECORD_NUMBER = "edit.rec";
    public static final String VAR_EDIT_EDIT_DESC = "edit.editdesc";
    /**
     * True when newEdit.isCurrent() is false.
     */
    public static final String VAR_EDIT_EXACT_ENTRY = "edit.exactentry";
    public static final String VAR_EDIT_TARGET_LOCKED = "edit.targetlocked";
    public static final String VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS =
        "edit.latestpublishedwithlaterinvisibledrafts";
    /**
     * True when any page name state has a number other than -1.
     */
    public static final String VAR_EDIT_LINK_BY_NAMES_INITIAL =
        "edit.linkbynames.initial";
    public static final String VAR_EDIT_INACTIVE_TARGET = "edit.inactivetarget";

    /**
     * Tag attributes read by getFormat and useExactEntry together with the form's format and
     * editExact fields.
     */
    public static final String ATTR_FORMAT = "format";
    public static final String ATTR_EXACT = "exact";

    public NewEditTag(Configuration config) {
        super(config);
    }

    @Override
    public final NewEdit getCurrent(Scope scope) {
        return scope.getCurrent(NewEdit.class);
    }

    @Override
    protected final NewEdit setUpNewEntry(Scope scope, EditFormData formData)
            throws AuthenticationException {
        NewEdit newEdit = getNewEdit(scope, formData);
        modifyNewEdit(scope, formData, newEdit);
        return newEdit;
    }
    
    private final void modifyNewEdit(Scope scope,
            EditFormData formData, NewEdit newEdit)
                throws AuthenticationException {
        modifyNewEntryCommon(scope, formData, newEdit);
        // A description from the form always wins. Otherwise a localized default naming the edited
        // id is set only when the form is unprocessed, the edit is not current and no description
        // exists yet.
        if (formData.editDesc != null) {
            newEdit.setDescription(formData.editDesc);
        } else if (!formData.processed && !newEdit.isCurrent() &&
                newEdit.getDescription() == null) {
            newEdit.setDescription(i18n.core(
                    "edit_default_edit_exact_entry_description",
                    new String[] { newEdit.getTractionId().getName() }));
        }
    }

    protected NewContentEntry.ContentFormat getFormat(Scope scope, EditFormData formData) {
        // The attribute value and the form's format are both passed to fromString, which decides
        // how they combine.
        return NewContentEntry.ContentFormat.fromString(
                getAttributeValue(ATTR_FORMAT, scope), formData.format);
    }

    protected boolean useExactEntry(Scope scope, EditFormData formData) {
        return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_EXACT, scope),
                formData.editExact);
    }

    @Override
    protected final void applyEntryClass(Scope scope,
            EditFormData formData, NewEdit newEdit) {
        // not applicable
    }

    @Override
    protected final void modifyScopeForSuccess(Scope scope,
            EditFormData formData, NewEdit newEdit) {
        // Clears the no-target flag that an earlier failure may have set.
        scope.putBooleanProperty("edit.notarget", false);
        TractionId targetId = newEdit.getTractionId();
        String projectid = newEdit.getProject().getName();
        // The record number comes from the target id, but the lock state is read from the original
        // id.
        int rec = targetId.getEntry();
        TractionId targetHead = targetId.getOriginal();
        scope.setVariable(VAR_EDIT_TARGET, targetId.getName());
        scope.setVariable(VAR_EDIT_TARGET_ORIGINAL, targetHead.getName());
        scope.setVariable("edit.projectname", projectid);
        scope.putIntProperty(VAR_EDIT_RECORD_NUMBER, rec);
        scope.putBooleanProperty(VAR_EDIT_TARGET_LOCKED, targetHead
                .isEntryLocked(scope.getContext()));
        // The exact-entry flag is the inverse of isCurrent.
        if (newEdit.isCurrent()) {
            scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY, false);
        } else {
            scope.putBooleanProperty(VAR_EDIT_EXACT_ENTRY, true);
        }
        scope.putBooleanProperty(VAR_EDIT_LATEST_PUBLISHED_WITH_LATER_INVISIBLE_DRAFTS,
                newEdit.isCurrentPublishedWithLaterInvisibleDrafts());
        scope.setVariable(VAR_EDIT_EDIT_DESC, newEdit.getDescription());
        // Stops at the first state whose number is not -1. For example, states numbered -1, -1, 3
        // give true at the third.
        boolean initialLinkNames = false;
        for (PageNameState state : newEdit.getPageNameStates()) {
            if (state.number != -1) {
                initialLinkNames = true;
                break;
            }
        }
        SimpleProperties.saveBoolean(scope,
                VAR_EDIT_LINK_BY_NAMES_INITIAL, initialLinkNames);
        modifyScopeForSuccessCustom(scope, formData, newEdit);
    }

    /**
     * Performs additional scope modifications when the edit operation is successful.
     * This method is invoked after the edit's variables have been stored in
     * scope. The default implementation does nothing. Subclasses may
     * override this method to make additional modifications.
     * 
     * @param scope the current scope
     * @param formData the form data
     * @param newEdit the new edit
     */
    protected void modifyScopeForSuccessCustom(Scope scope,
            EditFormData formData, NewEdit newEdit) {
        // $hook$ $override$
    }

    @Override
    protected final void modifyScopeForFailure(Scope scope,
            EditFormData formData, Exception e) {
        // Only one flag is set, for the first exception type that matches. The custom failure hook
        // runs in every case, including exceptions not listed here.
        if (e instanceof NoTargetMessageException) {
            scope.putBooleanProperty("edit.notarget", true);
        } else if (e instanceof InvalidTargetMessageException) {
            scope.putBooleanProperty("edit.invalidtarget", true);
        } else if (e instanceof IneligibleTargetMessageException) {
            scope.putBooleanProperty("edit.ineligibletarget", true);
        } else if (e instanceof InactiveProjectMessageException) {
            scope.putBooleanProperty(VAR_EDIT_INACTIVE_TARGET, true);
        }
        modifyScopeForFailureCustom(scope, formData, e);
    }

    /**
     * Performs additional scope modifications when the edit operation is
     * unsuccessful. The default implementation does nothing.
     * Subclasses may override this method to make additional modifications.
     * 
     * @param scope the current scope
     * @param formData the form data
     * @param e the error that caused the failure
     */
    protected void modifyScopeForFailureCustom(Scope scope, EditFormData formData,
            Exception e) {
        // $hook$ $override$
    }
    
    @Override
    protected final String getDisplayTargetText(NewEdit newEdit) {
        return getDefaultDisplayTargetText(ImmutableList.of(
                newEdit.getTractionId()));
    }
    
    @Override
    protected GetProperty getCustomRequestProperties(Scope scope) {
        // Properties appear only when editing the scoped entry, and they name its original id as
        // edit_edit_id. Edits driven by the form return null.
        TractionId editTargetId = getCustomEditTargetId(scope);
        if (editTargetId == null) {
            return null;
        } else {
            return SimpleProperties.asGetProperty(
                    ImmutableMap.of("edit_edit_id", editTargetId.getName()),
                    "custom edit properties");
        }
    }

    @Override
    protected final void setCurrent(Scope scope, NewEdit newEdit) {
        scope.setCurrent(NewEdit.class, newEdit);
    }

    private final TractionId getCustomEditTargetId(Scope scope) {
        if (useCurrentlyScopedTarget(scope)) {
            Entry currentEntry = scope.getCurrentEntry();
            if (currentEntry != null) {
                return currentEntry.getOriginalId();
            }
        }
        return null;
    }
    
    private final NewEdit getNewEdit(Scope scope, EditFormData formData)
            throws AuthenticationException {
        NewEdit newEdit;
        // Makes the same decision as getCustomEditTargetId, so the request properties match the
        // entry being edited.
        if (useCurrentlyScopedTarget(scope)) {
            newEdit = getNewEditForCurrentEntry(scope, formData);
        } else {
            newEdit = getNewEditDefault(scope, formData);
        }
        return newEdit;
    }
    
    private final NewEdit getNewEditForCurrentEntry(Scope scope,
            EditFormData formData) throws AuthenticationException {
        Entry currentEntry = scope.getCurrentEntry(); 
        if (currentEntry != null) {
            // Edits of the scoped entry use only the format; useExactEntry is not consulted on
            // this path.
            return currentEntry.createNewEdit(getFormat(scope, formData));
        } else {
            throw new MessageException("No current entry.");
        }
    }
    
    private final NewEdit getNewEditDefault(Scope scope,
            EditFormData formData) throws AuthenticationException {
        // sets the scope's current entry to the edit target
        TractionId target = getTarget(scope, formData.editId, false, false);
        Context context = scope.getContext();
        // The factory receives the target, the chosen format and the exact-entry choice.
        NewEdit entryEdit = context.getSdkFactory().createNewEntryEdit(
                target, getFormat(scope, formData),
                useExactEntry(scope, formData));
        // The edit's own target replaces whatever getTarget set as current, so the scope holds the
        // entry the edit uses.
        scope.setCurrentEntry(entryEdit.getTarget());
        return entryEdit;
    }
}
