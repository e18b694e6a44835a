/*
 * Completes or cancels a pending activity in the SDK factory's activity registry, identified by a
 * target and an operation. For a NewContentEntry both come straight from the entry. For
 * EditFormData both are derived from which id fields are set, checked in a fixed order: edit id,
 * comment id, email reply target, then the included email ids. Each complete or cancel method
 * returns false and leaves the registry untouched when the target or the operation is missing, and
 * returns true once the registry call has been made.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.tractionsoftware.commons.util.CollectionsUtil;

public final class ActivityUtil
{
    private ActivityUtil()
    {
        // not instantiable
    }
    
    
    /**
     * The target is fetched and checked first, so the operation is read only when a target exists.
     */
    public static final boolean completeActivity(Context context, NewContentEntry contentEntry)
    {
        Target target = contentEntry.getActivityTarget();
        if (target == null)
        {
            return false;
        }

        Operation operation = contentEntry.getActivityOperation();
        if (operation == null)
        {
            return false;
        }

        context.getSdkFactory().getActivityRegistry().complete(context, target, operation);
        return true;
    }

    
    public static final boolean cancelActivity(Context context, NewContentEntry contentEntry)
    {
        Target target = contentEntry.getActivityTarget();
        if (target == null)
        {
            return false;
        }

        Operation operation = contentEntry.getActivityOperation();
        if (operation == null)
        {
            return false;
        }

        context.getSdkFactory().getActivityRegistry().cancel(context, target, operation);
        return true;
    }
    
    
    /**
     * Target and operation follow the same precedence among the form's fields, so a form with both
     * editId and commentId set cancels an edit on the editId target.
     */
    public static final boolean cancelActivity(Context context, EditFormData contentEntry)
    {
        Target target = getActivityTarget(context, contentEntry);
        if (target == null)
        {
            return false;
        }

        Operation operation = getActivityOperation(contentEntry);
        if (operation == null)
        {
            return false;
        }

        context.getSdkFactory().getActivityRegistry().cancel(context, target, operation);
        return true;
    }
    
    
    /**
     * Returns null when none of the four sources is set. An edit resolves its id alone, while the
     * reply and email cases resolve the id together with the form's project.
     */
    public static final Target getActivityTarget(Context context, EditFormData data)
    {
        if (data.editId != null)
        {
            return context.getSdkFactory().getTargetFactory().fromTractionId(data.editId);
        }
        else if (data.commentId != null)
        {
            return context.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(data.commentId, data.project);
        }
        else if (data.emailReplyTargetId != null)
        {
            return context.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(data.emailReplyTargetId, data.project);
        }
        else if (!CollectionsUtil.isNullOrEmpty(data.emailOutIncludeIds))
        {
            // only one target is used: the first included email
            return context.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(data.emailOutIncludeIds.iterator().next(), data.project);
        }

        // just no target in this case...
        return null;
    }


    /**
     * Uses the same order as getActivityTarget, so target and operation describe the same case:
     * editId gives ENTRY_EDIT, commentId or emailReplyTargetId gives ENTRY_REPLY, and a non-empty
     * emailOutIncludeIds gives ENTRY_EMAIL.
     */
    public static final Operation getActivityOperation(EditFormData data)
    {
        Operation ret;
        if (data.editId != null)
        {
            // Edit ID takes precedence over a reply
            ret = StandardOperation.ENTRY_EDIT;
        }
        else if (data.commentId != null || data.emailReplyTargetId != null)
        {
            ret = StandardOperation.ENTRY_REPLY;
        }
        else if (!CollectionsUtil.isNullOrEmpty(data.emailOutIncludeIds))
        {
            //
            // there was at least one email included; note that this is separate
            // from an "email reply", which is handled above, and determined by the
            // existence of emailReplyTargetId on the data object
            //
            ret = StandardOperation.ENTRY_EMAIL;
        }
        else
        {
            // no operation in this case
            ret = null;
        }

        return ret;
    }
}
