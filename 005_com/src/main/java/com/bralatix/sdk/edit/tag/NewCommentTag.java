/*
 * Builds a new comment either on the item or entry already in scope or on a target named by the
 * request's comment id, chooses the project it is posted to, and reports the result through scope
 * variables and properties. tryToSetUpNewEntry drives getNewComment, whose two branches both ask
 * getPostProject for the project. On success the target's label is stored under
 * edit.comment.target; on failure that label is blanked and a flag matching the exception type is
 * set. getCustomRequestProperties exposes the scoped target as edit_comment_id, but only when the
 * scoped target is in use.
 */
package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.AuthenticationException;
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

/**
 * <p>Modifies the scope containing a batch of user-entered data with a request
 * to create a new comment on a specified target item or entry.</p>
 *  
 * <p><em>SDL/JSP Variables:</em></p>
 * <ul><li>edit.comment.target = target item/entry's label</li>
 * </ul>
 * 
 * <p><em>Properties:</em></p>
 * <ul><li>edit.notarget = true if missing target
 * <li>edit.invalidtarget = true if target nonexistant
 * <li>edit.erased = true if target erased
 * <li>edit.ineligibletarget = true if target not eligible to receive the comment
 * </ul>
 * 
 * <p><em>Request Parameters:</em></p>
 * 	<ul><li>edit_comment_id = target entry or comment id</li>
 *  </ul>
 */
public class NewCommentTag
	extends NewEntryTag<NewEntry>
{
	// ###################################################################################################################
	// Public Constants
	// ###################################################################################################################

	/** scope variable previously stored new comment's target */
	public static final String VAR_EDIT_COMMENT_TARGET = "edit.comment.target";
	
	// ###################################################################################################################
	// Public Interface
	// ###################################################################################################################

	@Override public final NewEntry getCurrent(Scope scope)
		{ return scope.getCurrent(NewEntry.class); }
	
	// ###################################################################################################################
	// Semi-public Interface
	// ###################################################################################################################

	@Override
	protected final EntryOperationTag<NewEntry>.NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData data)
	{
		// An AuthenticationException is passed to onDenied before being wrapped as a failed
		// attempt; any other RuntimeException is wrapped without that call.
		try
		{
			NewEntry entry = getNewComment(scope, data);
			modifyNewEntryCommon(scope, data, entry);
			return new SuccessfulNewEntryLoadAttempt(entry);
		}
		catch(AuthenticationException e)
		{
			onDenied(scope, e);
			return new FailedNewEntryLoadAttempt(e);
		}
		catch(RuntimeException e)
		{
			return new FailedNewEntryLoadAttempt(e);
		}	
	}
	
	@Override protected final void modifyScopeForSuccessCustom(Scope scope, EditFormData data, NewEntry entry)
	{
		scope.setVariable(VAR_EDIT_COMMENT_TARGET, entry.getCommentTargetId().getName());
	}
	
	// ###################################################################################################################
	// Protected/Private Interface
	// ###################################################################################################################

	 
	@Override protected void modifyScopeForFailure(Scope scope, EditFormData data, Exception e)
	{
		// Blanking the target first keeps a label from an earlier successful setup from lingering
		// after a failure.
		scope.setVariable(VAR_EDIT_COMMENT_TARGET,  "");
		
		// At most one flag is set; an exception of any other type sets none, leaving only the
		// blank target.
		if(e instanceof InvalidTargetMessageException)
			scope.putBooleanProperty("edit.invalidtarget", true);
		else if(e instanceof NoTargetMessageException)
			scope.putBooleanProperty("edit.notarget", true);
		else if(e instanceof TargetErasedMessageException)
			scope.putBooleanProperty("edit.erased", true);
		else if(e instanceof IneligibleTargetMessageException)
			scope.putBooleanProperty("edit.ineligibletarget", true);
	}
	
	/**
	 * A comment has exactly one target, so it is wrapped as a one-element list for the shared
	 * display formatting.
	 */
	@Override protected final String getDisplayTargetText(NewEntry entry)
		{ return getDefaultDisplayTargetText(ImmutableList.of(entry.getCommentTargetId())); }
	
	@Override protected final GetProperty getCustomRequestProperties(Scope scope)
	{
		// A null target means the scoped target is not in use or nothing is in scope, and no extra
		// request properties are supplied.
		TractionId target = getCustomCommentTarget(scope);

		if(target == null)
			return null;
		else
			return SimpleProperties.asGetProperty(
				ImmutableMap.of("edit_comment_id", target.getName()),
				"custom new comment properties");
	}

	@Override protected final void setCurrent(Scope scope, NewEntry comment)
		{ scope.setCurrent(NewEntry.class, comment); }
	

	private final Project getPostProject(Scope scope, EditFormData data, TractionId target)
	{
		Context context = scope.getContext();
		
		// The project picked in the form is used only if the user may comment on the target in it.
		// For example, if form project P is refused, the target project's default comment project
		// D is tried next: D is returned if commenting there is allowed, otherwise null.
		if(data.project != null && context.getSecurityManager().checkCommentQ(target, data.project))
			return data.project;
		else
		{
			if(target == null)
				return null; // Without a target there is no default project to fall back on
			else
			{
				Project target_project = target.getProject();
				Project moderation     = target_project.getDefaultProjectForComments(context);
				
				return moderation != null && context.getSecurityManager().checkCommentQ(target, moderation)
					? moderation
					: null;
			}
		}
	}
	
	private final NewEntry getNewComment(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		if(useCurrentlyScopedTarget(scope))
			return getNewCommentForCurrentItemOrEntry(scope, data);
		else
			return getNewCommentDefault(scope, data);
	}
	
	private final TractionId getCustomCommentTarget(Scope scope)
	{
		// The item is checked before the entry, in the same order as
		// getNewCommentForCurrentItemOrEntry, so the id sent in the request names the same target
		// the comment is built on. The original id is returned rather than the id of the version
		// in scope.
		if(useCurrentlyScopedTarget(scope))
		{
			Item item = scope.getCurrentItem();
			
			if(item != null)
				return item.getTractionId().getOriginal();
			else
			{
				Entry entry = scope.getCurrentEntry();
			
				if(entry != null)
					return entry.getOriginalId();
			}
		}
		
		return null;
	}

	private final NewEntry getNewCommentForCurrentItemOrEntry(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		// An item in scope takes precedence over the entry. If neither is present, the
		// MessageException is thrown and becomes a failed attempt.
		Item item = scope.getCurrentItem();

		if(item != null)
			return item.createNewComment(getPostProject(scope, data, item.getTractionId()));
		else
		{
			Entry entry = scope.getCurrentEntry();
			
			if(entry != null)
				return entry.createNewComment(getPostProject(scope, data, entry.getTractionId()));
			else
				throw new MessageException("No current item or entry.");
		}
	}

	private final NewEntry getNewCommentDefault(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		Context   context = scope.getContext();
		// Resolves the target from the comment id submitted with the form.
		TractionId target = getTarget(scope, data.commentId, true, true);
		NewEntry   entry = context.getSdkFactory().createNewComment(getPostProject(scope, data, target), target, context);
		Item      parent = entry.getCommentTarget();

		// The comment target's entry and item are put in scope only after the comment has been
		// created, so later tags on the page work against that target.
		scope.setCurrentEntry(parent.getEntry());
		scope.setCurrentItem(parent);
		
		return entry;
	}
}
