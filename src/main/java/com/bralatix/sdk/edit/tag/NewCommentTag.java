/*
 * Builds a new comment on an item or entry for the edit form and writes the result into scope
 * variables. setUpNewEntry takes the comment target from the scoped item or entry, or resolves it
 * from the form's commentTargetId and creates the comment through the SDK factory. It then applies
 * the common modifications. getPostProject prefers the requested project and falls back to the
 * default comment project of the target's own project. Both choices are gated by a comment
 * permission check. Success stores the target's name; failure clears it and flags the kind of
 * target error.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

public class NewCommentTag extends NewEntryTag<NewEntry> {
    /**
     * Holds the comment target's name after success and is set to an empty string on failure.
     */
    public static final String VAR_EDIT_COMMENT_TARGET = "edit.comment.target";

    public NewCommentTag(Configuration config) {
        super(config);
    }

    @Override
    public final NewEntry getCurrent(Scope scope) {
        return scope.getCurrent(NewEntry.class);
    }

    @Override
    protected final NewEntry setUpNewEntry(Scope scope, EditFormData formData)
            throws AuthenticationException {
        NewEntry newComment = getNewComment(scope, formData);
        // Only modifyNewEntryCommon is applied during this setup. NewEntryTag's modifyNewEntry
        // step is not called here.
        modifyNewEntryCommon(scope, formData, newComment);
        return newComment;
    }

    @Override
    protected final void modifyScopeForSuccessCustom(Scope scope,
            EditFormData formData, NewEntry newComment) {
        scope.setVariable(VAR_EDIT_COMMENT_TARGET,
                newComment.getCommentTargetId().getName());
    }

    @Override
    protected void modifyScopeForFailure(Scope scope,
            EditFormData formData, Exception e) {
        // Reset first so a failed attempt never shows an earlier target. After that, at most one
        // flag is set, by the first exception type that matches.
        scope.setVariable(VAR_EDIT_COMMENT_TARGET, "");
        if (e instanceof InvalidTargetMessageException) {
            scope.putBooleanProperty("edit.invalidtarget", true);
        } else if (e instanceof NoTargetMessageException) {
            scope.putBooleanProperty("edit.notarget", true);
        } else if (e instanceof TargetErasedMessageException) {
            scope.putBooleanProperty("edit.erased", true);
        } else if (e instanceof IneligibleTargetMessageException) {
            scope.putBooleanProperty("edit.ineligibletarget", true);
        }
    }

    @Override
    protected final String getDisplayTargetText(NewEntry newComment) {
        return getDefaultDisplayTargetText(
                ImmutableList.of(newComment.getCommentTargetId()));
    }
    
    @Override
    protected final GetProperty getCustomRequestProperties(Scope scope) {
        TractionId commentTarget = getCustomCommentTarget(scope);
        if (commentTarget == null) {
            return null;
        } else {
            return SimpleProperties.asGetProperty(
                    ImmutableMap.of("edit_comment_id", commentTarget.getName()),
                    "custom new comment properties");
        }
    }
    
    @Override
    protected final void setCurrent(Scope scope, NewEntry newComment) {
        scope.setCurrent(NewEntry.class, newComment);
    }

    private final Project getPostProject(Scope scope, EditFormData formData,
            TractionId commentTarget) {
        Context context = scope.getContext();
        // The requested project is used only if commenting on the target there is allowed. If the
        // check is refused, the code moves on to the default project instead of returning null.
        if (formData.project != null &&
                context.getSecurityManager().checkCommentQ(commentTarget,
                        formData.project)) {
            return formData.project;
        } else if (commentTarget != null) {
            // The default comes from the target's own project. If that default is null or the
            // permission check fails, the method returns null.
            Project project = commentTarget.getProject().
                    getDefaultProjectForComments(context);
            if (project != null &&
                    context.getSecurityManager().checkCommentQ(commentTarget,
                            project)) {
                return project;
            }
        }
        return null;
    }
    
    private final NewEntry getNewComment(Scope scope, EditFormData formData)
            throws AuthenticationException {
        // This branch matches getCustomCommentTarget, so the request properties and the created
        // comment refer to the same scoped object.
        if (useCurrentlyScopedTarget(scope)) {
            return getNewCommentForCurrentItemOrEntry(scope, formData);
        } else {
            return getNewCommentDefault(scope, formData);
        }
    }
    
    private final TractionId getCustomCommentTarget(Scope scope) {
        if (useCurrentlyScopedTarget(scope)) {
            // An item takes precedence over the entry: when both are in scope, the item's original
            // id is returned.
            Item currentItem = scope.getCurrentItem();
            if (currentItem != null) {
                return currentItem.getTractionId().getOriginal();
            } else {
                Entry currentEntry = scope.getCurrentEntry();
                if (currentEntry != null) {
                    return currentEntry.getOriginalId();
                }
            }
        }
        return null;
    }
    
    private final NewEntry getNewCommentForCurrentItemOrEntry(Scope scope,
            EditFormData formData) throws AuthenticationException {
        Item currentItem = scope.getCurrentItem();
        // The permission check here gets the item's own TractionId, while the request properties
        // use its original id.
        if (currentItem != null) {
            return currentItem.createNewComment(getPostProject(
                    scope, formData, currentItem.getTractionId()));
        } else {
            Entry currentEntry = scope.getCurrentEntry(); 
            if (currentEntry != null) {
                return currentEntry.createNewComment(getPostProject(
                        scope, formData, currentEntry.getTractionId()));
            } else {
                // Setup stops with a MessageException when neither an item nor an entry is in
                // scope.
                throw new MessageException("No current item or entry.");
            }
        }
    }
    
    private final NewEntry getNewCommentDefault(Scope scope,
            EditFormData formData) throws AuthenticationException {
        Context context = scope.getContext();
        // The resolved target is used both for choosing the project and for creating the comment.
        TractionId commentTarget = getTarget(scope,
                formData.commentTargetId, true, true);
        NewEntry newComment = context.getSdkFactory().createNewComment(
                getPostProject(scope, formData, commentTarget),
                commentTarget);
        // After creation, the comment's target item and that item's entry become current in scope.
        // The entry is set first, then the item.
        Item target = newComment.getCommentTarget();
        scope.setCurrentEntry(target.getEntry());
        scope.setCurrentItem(target);
        return newComment;
    }
}
