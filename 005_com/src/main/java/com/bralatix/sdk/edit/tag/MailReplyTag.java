package com.bralatix.sdk.edit.tag;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.IneligibleTargetMessageException;
import com.bralatix.sdk.InvalidTargetMessageException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.NoTargetMessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TargetErasedMessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.edit.MailReply;
import com.bralatix.sdk.form.EditFormData;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>Modifies the scope containing a batch of user-entered data with a request
 * to create a mail reply to a specified target entry or comment.</p>
 * 
 * <p>Runtime information will be added as follows:</p> 
 * <p><em>Modifiable/Created Objects:</em></p>
 * <ul><li>PAGE = {@link MailReply}: the reply to edit/assemble</li>
 * </ul>
 * 
 * <p><em>SDL/JSP Variables:</em></p>
 * <ul><li>edit.emailreply.target = target entry label</li>
 * <li>edit.email.configurationerror = true if mail is not configured correctly</li>
 * </ul>
 * 
 * <p><em>Properties:</em></p>
 * <ul><li>edit.notarget = true if missing target
 * <li>edit.invalidtarget = true if target nonexistant
 * <li>edit.erased = true if target erased
 * <li>edit.ineligibletarget = true if target not eligible to receive the entry
 * </ul>
 * 
 * <p><em>Request Parameters:</em></p>
 * 	<ul><li>edit_emailreply_id = target entry or comment ID</li>
 *  </ul>
 */

public class MailReplyTag
	extends NewMailEntryTag<MailReply>
{
	
	//---------------------
	// Public constants
	//---------------------
	
	/** scope variable previously stored email reply's target entry or comment */
	public static final String VAR_EDIT_EMAILREPLY_TARGET = "edit.emailreply.target";

	//---------------------
	// Public interface
	//---------------------

	@Override public final MailReply getCurrent(Scope scope)
		{ return scope.getCurrent(MailReply.class); }

	
	//---------------------
	// Semi-public interface
	//---------------------
	
	@Override
	protected final EntryOperationTag<MailReply>.NewEntryLoadAttempt tryToSetUpNewEntry(Scope scope, EditFormData data)
	{
		// Build the reply first, then apply the shared setup, then the subclass hook. An
		// authentication failure goes through onDenied before being returned as a failed attempt.
		// Any other runtime failure is returned as a failed attempt without onDenied.
		try
		{
			MailReply reply = getMailReply(scope, data);
			modifyNewEntryCommon(scope, data, reply);
			modifyNewEntry(scope, data, reply);
			return new SuccessfulNewEntryLoadAttempt(reply);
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
	
	/** Returns the project the reply message will be posted to */
	protected Project getPostProject(Scope scope, EditFormData data, Set<TractionId> targets)
	{
		// A project chosen on the form is used only if the user may author in it. Otherwise the
		// result is null, with no fallback to the target's default project.
		if(data.project != null)
			return scope.getContext().getSecurityManager().checkAuthorQ(data.project) ? data.project : null;
		else
		{
			// With no project on the form, fall back to the comment project of the targets'
			// project. If getOnlyProject yields null, the reply gets no project.
			Project target = TractionId.getOnlyProject(targets);
			if(target == null)
				return null;
			else
			{
				Context context = scope.getContext();
				Project moderation = target.getDefaultProjectForComments(context);
				
				// Comment permission is checked against the first target in the set's iteration
				// order only. The default project is returned only when that check passes;
				// otherwise null.
				return moderation != null && context.getSecurityManager().checkCommentQ(targets.iterator().next(), moderation)
					? moderation
					: null;
			}
		}
	}

	/**
	 * Mail replies need no extra mail-entry setup beyond what the superclass does.
	 */
	@Override protected final void modifyNewMailEntry(Scope scope, EditFormData data, MailReply entry)
		{ }
	
	
	//---------------------
	// Protected/private interface
	//---------------------

	@Override protected final void modifyScopeForFailure(Scope scope, EditFormData data, Exception e)
	{
		// On failure, clear all current emailreply information
			scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET,  "");
	
		// Activate failure variables and properties
			if(e instanceof MailConfigurationException)
				scope.setVariable("edit.email.configurationerror", true);
			else if(e instanceof InvalidTargetMessageException)
				scope.putBooleanProperty("edit.invalidtarget", true);
			else if(e instanceof NoTargetMessageException)
				scope.putBooleanProperty("edit.notarget", true);
			else if(e instanceof TargetErasedMessageException)
				scope.putBooleanProperty("edit.erased", true);
			else if(e instanceof IneligibleTargetMessageException)
				scope.putBooleanProperty("edit.ineligibletarget", true);
	}

	/** Store the email reply's target in scope
	 */ 
	@Override
	protected final void modifyScopeForSuccessfulNewMailEntry(Scope scope, EditFormData data, MailReply entry)
	{
		// This method implicitly assumes there's only one target
		
			TractionId target = entry.getTargetIds()[0];
			// The target is the first of the reply's target ids, so a reply with no targets fails
			// here.
			String projectname = target.getProject().getName();
			int rec = target.getEntry();
			
			// On success the scope variable holds the first target's name, replacing the empty
			// value set on failure.
			scope.setVariable(VAR_EDIT_EMAILREPLY_TARGET, target.getName());
	}
	
	@Override protected String getToAddresses(Scope scope, EditFormData data, MailReply entry)
	{				
		// Once the form has been processed, use the addresses it supplied
		if(data.processed)
			return super.getToAddresses(scope, data, entry);

		// Otherwise default to the reply address of the first target
			
			Context c = scope.getContext();
			
			try
			{
				// Before the form is processed, only the first target is consulted for the default
				// recipient.
				Entry target = c.getJournal().getEntry(entry.getTargetIds()[0], c.getDefaultJournalRequest());
				return target.getEmailReplyAddress().getAddressWithFriendlyName();
			}
			catch (AuthenticationException | JournalException e)
			{	
					// A target that cannot be loaded does not fail the setup. The warning is
					// logged and no default address is returned.
					Debug.logWarning(Debug.sdl, e, "Failed to load target " + entry.getTargetIds()[0]);
					
					return null;
			}
	}

	/**
	 * The method reference opens a fresh stream on each iterator() call, so the Iterable can be
	 * walked more than once.
	 */
	@Override protected final String getDisplayTargetText(MailReply entry)
		{ return getDefaultDisplayTargetText(Arrays.stream(entry.getTargetIds())::iterator); }
	
	@Override protected final GetProperty getCustomRequestProperties(Scope scope)
	{
		// A null target means no custom request properties are added.
		TractionId targetCommentOrEntry = getCustomReplyTarget(scope);

		if(targetCommentOrEntry == null)
			return null;
		else
			return SimpleProperties.asGetProperty(
				ImmutableMap.of("edit_emailreply_id", targetCommentOrEntry.getName()),
				"custom mail reply properties");
	}

	@Override public final void setCurrent(Scope scope, MailReply assembler)
		{ scope.setCurrent(MailReply.class, assembler); }
	
	private final MailReply getMailReply(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		// The same switch decides the reply target in getCustomReplyTarget, so the request
		// properties and the created reply agree.
		if(useCurrentlyScopedTarget(scope))
			return getMailReplyForCurrentEntry(scope, data);
		else
			return getMailReplyDefault(scope, data);
	}

	private final MailReply getMailReplyForCurrentEntry(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		Entry                     entry   = scope.getCurrentEntry();
		
		// Use the entry's original id so the reply and its permission check refer to the original,
		// not to this version.
		if(entry != null)
			return entry.createMailReply(getPostProject(scope, data, ImmutableSet.of(entry.getOriginalId())));
		else
			throw new MessageException("No current entry.");
	}

	private final MailReply getMailReplyDefault(Scope scope, EditFormData data)
		throws AuthenticationException
	{
		Set<TractionId>          targets = getTargets(scope, data.emailReplyTargetId, false);
		Context                 context = scope.getContext();    
		// The post project is resolved before creation and may be null.
		MailReply           	  reply = context.getSdkFactory().createMailReply(targets.toArray(new TractionId[targets.size()]), getPostProject(scope, data, targets), context);
		EntryIterator             iter  = reply.getTargets().getAllEntries();
		Entry                    entry;

		// If there's only one target, set the current entry to the target entry
			if(iter.hasNext())
			{
				// Make the target the current entry only when there is exactly one. With zero or
				// several targets the current entry is left as it was.
				entry = iter.nextEntry();
				if(!iter.hasNext())
					scope.setCurrentEntry(entry);
			}
			
		return reply;
	}
	
	/**
	 * Returns null when the scoped target is not in use or there is no current entry.
	 */
	private final TractionId getCustomReplyTarget(Scope scope)
	{
		if(useCurrentlyScopedTarget(scope))
		{
			Entry entry = scope.getCurrentEntry();
			
			if(entry != null)
				return entry.getOriginalId();
		}
		
		return null;
	}
}
