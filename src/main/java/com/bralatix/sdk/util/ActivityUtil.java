package com.bralatix.sdk.util;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.live.Operation;
import com.bralatix.sdk.live.StandardOperation;
import com.bralatix.sdk.live.Target;
import com.tractionsoftware.commons.util.CollectionsUtil;

/**
 * utility methods for activity processing
 *
 */
public final class ActivityUtil
{
	/**
	 * constructor is private to block instantiation
	 */
	private ActivityUtil()
	{
		// nothing to do here
	}

	/**
	 * records the completion of an activity as obtained from new content data, if possible
	 *
	 * @param ctx an SDK operation context
	 * @param newContent new entry data
	 * @return <code>true</code> if the entry completed an activity
	 */
	public static final boolean completeActivity(final Context ctx, final NewContentEntry newContent)
	{
		// Both a target and an operation are required. If either is missing, nothing is recorded
		// and false is returned.
		final Target target = newContent.getActivityTarget();
		if (target == null)
		{
			return false;
		}

		final Operation op = newContent.getActivityOperation();
		if (op == null)
		{
			return false;
		}

		// Completion is recorded only after both values have been checked for null.
		ctx.getSdkFactory().getActivityRegistry().complete(ctx, target, op);

		return true;
	}

	/**
	 * indicates the start of an activity that may not yet be complete, to clean up any eventual non-completion of that activity
	 *
	 * @param ctx an SDK operation context
	 * @param newContent a newly-added entry or in-flight entry
	 * @return <code>true</code> if the cancellation was performed
	 */
	public static final boolean cancelActivity(final Context ctx, final NewContentEntry newContent)
	{
		// The same guards as for completion apply here. Without both a target and an operation
		// there is nothing to cancel.
		final Target target = newContent.getActivityTarget();
		if (target == null)
		{
			return false;
		}

		final Operation op = newContent.getActivityOperation();
		if (op == null)
		{
			return false;
		}


		ctx.getSdkFactory().getActivityRegistry().cancel(ctx, target, op);

		return true;
	}

	/**
	 * indicates the start of an activity that may not yet be complete, to clean up any eventual non-completion of that activity
	 *
	 * @param ctx an SDK operation context
	 * @param formdata A set of edit form data in progress
	 *
	 * @return <code>true</code> if the cancellation was performed
	 */
	public static final boolean cancelActivity(final Context ctx, final EditFormData formdata)
	{
		// The target and the operation are derived from the same priority order of form fields, so
		// they describe the same activity.
		final Target target = getActivityTarget(ctx, formdata);
		if (target == null)
		{
			return false;
		}

		final Operation op = getActivityOperation(formdata);
		if (op == null)
		{
			return false;
		}


		ctx.getSdkFactory().getActivityRegistry().cancel(ctx, target, op);

		return true;
	}

	/**
	 * @param ctx an SDK operation context
	 * @param formdata A set of edit form data
	 * @return the activity Target or <code>null</code> if it could not be determined
	 */
	public static final Target getActivityTarget(Context ctx, EditFormData formdata) {
		final Target target;
		// Priority order is an edit, then a comment reply, then an email reply, then outgoing
		// email. The first non-null field decides, and getActivityOperation must follow the same
		// order.
		if (formdata.editId != null)
		{
			target = ctx.getSdkFactory().getTargetFactory().fromTractionId(formdata.editId);
		}
		else if (formdata.commentTargetId != null)
		{
			target = ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(formdata.commentTargetId, formdata.project);
		}
		else if (formdata.emailReplyTargetId != null)
		{
			target = ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(formdata.emailReplyTargetId, formdata.project);
		}
		else if (!CollectionsUtil.isNullOrEmpty(formdata.emailOutIncludeIds))
		{
			// Only the first ID is used, and for an unordered collection that choice is not fixed.
			target = ctx.getSdkFactory().getTargetFactory().fromTractionIdAndReplyPostProject(formdata.emailOutIncludeIds.iterator().next(), formdata.project);
			// TODO support email of more than one
		}
		else
		{
			target = null;
		}
		return target;
	}

	/**
	 * @param formdata A set of edit form data
	 * @return the activity Operation or <code>null</code> if it could not be determined
	 */
	public static final Operation getActivityOperation(EditFormData formdata) {
		final Operation op;
		// This order must match getActivityTarget. Otherwise the operation would not fit the
		// chosen target.
		if (formdata.editId != null)
		{
			op = StandardOperation.ENTRY_EDIT;
		}
		else if (formdata.commentTargetId != null || formdata.emailReplyTargetId != null)
		{
			op = StandardOperation.ENTRY_REPLY;
		}
		else if (!CollectionsUtil.isNullOrEmpty(formdata.emailOutIncludeIds))
		{
			op = StandardOperation.ENTRY_EMAIL;
		}
		else
		{
			// With no recognized field, the result is null and cancelActivity does nothing.
			op = null;
		}
		return op;
	}
}
