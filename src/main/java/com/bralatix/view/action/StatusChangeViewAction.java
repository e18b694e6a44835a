/*
 * Carries out one kind of status change, chosen by each subclass through getStatusChangeAction, on
 * one or more entries and then redirects. The display decides whether to show the action: it takes
 * the scoped entry, lets showForEntry filter it, builds a NewStatusChange for the entry's project
 * and checks permission on the resolved real target. The display also passes the entry's ids to
 * GWT actions. The handler reads target ids from the request URL and submits the change, grouping
 * targets into one NewStatusChange per project when there are several. execute then redirects
 * according to Destination, while executeOnly submits without redirecting.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.SequencedSet;

public abstract class StatusChangeViewAction extends ViewAction
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public StatusChangeViewAction(Configuration config)
	{
		super(config);
	}

	// +------------------------+
	// | Factory methods        |
	// +------------------------+

	public ViewActionDisplay createActionDisplay(Context context)
	{
		// Subclasses may replace the display to narrow visibility, but the handler factory is
		// final, so every subclass shares StatusChangeHandler.
		return new StatusChangeDisplay(context);
	}

	public final ViewActionHandler createActionHandler(Context context)
	{
		return new StatusChangeHandler(context);
	}

	// +-------------------------------+
	// | Abstract methods              |
	// +-------------------------------+

	protected abstract NewStatusChange.StatusChangeAction getStatusChangeAction();

	// +-------------------+
	// | Display class     |
	// +-------------------+

	protected class StatusChangeDisplay extends ViewAction.AbstractViewActionDisplay
	{
		protected StatusChangeDisplay(Context context)
		{
			super(context);
		}

		// +--------------------------------+
		// | Implementation helpers         |
		// +--------------------------------+

		public boolean showForEntry(Entry entry)
		{
			return true;
		}

		// +----------------------------+
		// | Determine acting entry     |
		// +----------------------------+

		protected Entry getEntry()
		{
			// Prefers the entry of the current scope and falls back to the view's main entry. The
			// result can still be null when neither exists.
			Entry scoped = context.getCurrentScope().getCurrentEntry();
			if (scoped == null)
				return context.getTractionView().getMainEntry();
			else
				return scoped;
		}

		// +----------------------------------------+
		// | Implementation                         |
		// +----------------------------------------+

		protected boolean show()
		{
			Entry entry = getEntry();
			if (entry == null)
				return false;
			if (!showForEntry(entry))
				return false;
			// This NewStatusChange is only used to resolve the real target and ask about
			// permission. Nothing is added or submitted here.
			NewStatusChange change = context.getSdkFactory().createNewStatusChange(
				getStatusChangeAction(),
				entry.getTractionId().getProject());
			// A null real target means the change has nothing to act on for this entry, so the
			// action is hidden.
			TractionId prepivotid = change.getRealTarget(entry.getTractionId());
			if (prepivotid == null)
				return false;
			else
			{
				boolean hasperm = change.hasPermissionQ(prepivotid);
				return hasperm;
			}
		}

		@Override
		public int showToolMode()
		{
			// Returns -1 when show() passes and 0 otherwise. showForEntries and showForView use
			// the same test, and showForItems is always false.
			return show() ? -1 : 0;
		}

		@Override
		public boolean showForEntries()
		{
			return show();
		}

		@Override
		public boolean showForItems() { return false; }

		@Override
		public boolean showForView()
		{
			return show();
		}

		// +-------------------------------------+
		// |                                     |
		// | Javascript implementation           |
		// |                                     |
		// +-------------------------------------+

		@Override
		public String getJavascript(String opttype)
		{
			// No Javascript is supplied for any opttype.
			return null;
		}

		// +-------------------------------------+
		// |                                     |
		// | GWT action implementation           |
		// |                                     |
		// +-------------------------------------+

		@Override
		public final boolean getUseGwtAction()
		{ return skinSupportsGwtActions(); }

		@Override
		protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
		{
			// With no entry, no properties are written.
			Entry target = getEntry();
			if (target == null)
				return;
			SimpleProperties.saveString(gwtActionProps, "curentry", target.getTractionId().toString());
			SimpleProperties.saveLong(gwtActionProps, "fqid", target.getTractionId().getFqid());
			// For a current draft, draftid holds the draft's own id; otherwise it repeats the
			// entry's id. So draftid is set whenever curentry is.
			if (target.isCurrentDraft())
				SimpleProperties.saveString(gwtActionProps, "draftid", target.getCurrentDraftId().toString());
			else
				SimpleProperties.saveString(gwtActionProps, "draftid", target.getTractionId().toString());
		}

		protected void modifyNormalGwtActionProperties(Map<String,String> props)
		{}
	}

	// +--------------------+
	// | Handler class      |
	// +--------------------+

	public final class StatusChangeHandler extends ViewAction.AbstractViewActionHandler
	{
		// +--------------------------+
		// | Static helpers           |
		// +--------------------------+

		private static final void logStatusChangeRecord(TractionId result, Context context)
		{
			// Writes the id returned by submit and the acting user's name to Debug.log after each
			// successful submit.
			Debug.log.println("Successfully added status change entry "
				+ result + " received via web interface, "
				+ "as "	+ context.getUser().getName()	+ ".");
		}

		// +---------------------------+
		// | Destination               |
		// +---------------------------+

		public static enum Destination {
			PUBLISHED, DRAFT, SPECIFIC, HERE
		}

		/**
		 * Maps the subclass's change kind to where execute redirects. For example, PUBLISH_DRAFT
		 * gives PUBLISHED, and UNLOCK matches no case, so it falls to HERE.
		 */
		public Destination getDestination()
		{
			Destination destination;
			switch (getStatusChangeAction()) {
			case HIDE_DRAFT:
			case HIDE_PUBLISHED:
			case HIDE_EXACT:
				destination = Destination.SPECIFIC;
				break;
			case PUBLISH_DRAFT:
			case PUBLISH_EXACT:
				destination = Destination.PUBLISHED;
				break;
			case UNPUBLISH_PUBLISHED:
			case UNPUBLISH_EXACT:
			case SHOW_EXACT:
				destination = Destination.DRAFT;
				break;
			default:
				destination = Destination.HERE;
				break;
			}
			return destination;
		}

		// +-----------------------------+
		// | Constructor                 |
		// +-----------------------------+

		public StatusChangeHandler(Context context)
		{
			super(context);
		}

		// +--------------------------+
		// | Redirect handling        |
		// +--------------------------+

		@Override
		public void execute() throws IOException
		{
			CTractionUrl url = context.getUrl();
			TractionUrlGenerator urlgen = url.getUrlGenerator();
			SequencedSet<? extends TractionId> targets = url.getTargetIds();
			TractionId prepivotid = null;
			// The pivot is only resolved for exactly one target, and it is resolved before the
			// change is submitted. With several targets, or when getRealTarget returns null, the
			// redirect uses the target set instead.
			if (targets.size() == 1)
			{
				prepivotid = targets.getFirst();
				NewStatusChange change = context.getSdkFactory().createNewStatusChange(
					getStatusChangeAction(),
					prepivotid.getProject());
				prepivotid = change.getRealTarget(prepivotid);
			}
			try {
				// targets is replaced with the set doStatusChanges returns, which is the URL's
				// target set. An authentication failure bails and ends the view rather than
				// redirecting.
				targets = doStatusChanges();
			}
			catch (AuthenticationException e)
			{
				e.bail(context);
				throw new ViewCompleteException();
			}

			String dest;
			if (prepivotid != null)
			{
				boolean isHistoric = prepivotid.isHistoric(context);
				Destination destination = getDestination();
				if (destination == Destination.PUBLISHED)
				{
					// A historic pivot always goes to its exact entry. Otherwise PUBLISHED opens
					// the published form of the original id, and DRAFT opens the draft of the
					// pivot.
					if (isHistoric)
						dest = urlgen.exactEntry(prepivotid);
					else dest = urlgen.published(prepivotid.getOriginal());
				} else if (destination == Destination.DRAFT)
				{
					if (isHistoric)
						dest = urlgen.exactEntry(prepivotid);
					else dest = urlgen.draft(prepivotid);
				} else if (destination == Destination.SPECIFIC)
				{
					dest = urlgen.exactEntry(prepivotid);
				} else if (destination == Destination.HERE)
				{
					dest = urlgen.here();
				} else dest = urlgen.here();
			}
			else if (targets == null)
				dest = urlgen.here();
			else dest = urlgen.multipleEntries(targets);
			// Redirecting also completes the view, so nothing should be written to the response
			// after this call.
			context.sendRedirectAndCompleteView(dest);
		}

		@Override
		public final boolean executeOnly() throws IOException
		{
			// Runs the same submission as execute but leaves the response alone and reports true.
			// Authentication failures still bail and end the view.
			try {
				doStatusChanges();
				return true;
			}
			catch (AuthenticationException e)
			{
				e.bail(context);
				throw new ViewCompleteException();
			}
		}

		@Override
		public boolean supportsExecuteOnly() { return true; }

		// +-----------------------------------------------+
		// | Actual status change implementation           |
		// +-----------------------------------------------+

		private final SequencedSet<? extends TractionId> doStatusChanges() throws AuthenticationException
		{
			CTractionUrl url = context.getUrl();
			SdkFactory sdk = context.getSdkFactory();
			SequencedSet<? extends TractionId> targets = url.getTargetIds();
			// An empty target set is reported to the user as a MessageException before any change
			// is built.
			if (targets.isEmpty())
			{
				Debug.action.println("No targets specified for status change action.");
				throw new MessageException("No targets specified.");
			}
			NewStatusChange.StatusChangeAction statusChangeAction = getStatusChangeAction();
			if (targets.size() == 1)
			{
				TractionId target = targets.getFirst();
				try {
					// A single target gets its own NewStatusChange, and failures are not
					// swallowed. Authentication errors propagate, with a
					// SubmitAuthenticationException unwrapped to its cause.
					// EntryOutOfRangeException and SubmitException are wrapped in a
					// TractionRuntimeException.
					NewStatusChange change = sdk.createNewStatusChange(statusChangeAction, target.getProject());
					change.addTarget(target);
					TractionId result = change.submit();
					logStatusChangeRecord(result, context);
					return targets;
				}
				catch (AuthenticationException e)
				{
					Debug.action.println("User not allowed to perform ",
						statusChangeAction.getActionName(), " status change operation on ",
						target, ".");
					throw e;
				}
				catch (SubmitAuthenticationException e)
				{
					Debug.action.println("User not allowed to perform ",
						statusChangeAction.getActionName(), " status change operation on ",
						target, ".");
					throw e.getCause();
				}
				catch (EntryOutOfRangeException | SubmitException e)
				{
					Debug.logWarning(Debug.action, "Unexpected error apply " +
						statusChangeAction.getActionName() + " status change operation on "
						+ target + ".");
					throw TractionRuntimeException.fromException(e);
				}
			}
			else {
				// Several targets are grouped by project, one NewStatusChange each. For example,
				// targets A1 and A2 in project P and B1 in project Q give two changes: P with A1
				// and A2, and Q with B1. Submission order follows the HashMap, not the URL order.
				Map<Project,NewStatusChange> changesByProject = new HashMap<Project,NewStatusChange>();
				for (TractionId target : targets)
				{
					Project project = target.getProject();
					NewStatusChange change = changesByProject.get(project);
					try {
						if (change == null)
						{
							change = sdk.createNewStatusChange(statusChangeAction, project);
							change.addTarget(target);
							changesByProject.put(project, change);
						} else change.addTarget(target);
					}
					catch (AuthenticationException | EntryOutOfRangeException | TractionRuntimeException e)
					{
						Debug.logWarning(Debug.action, e, "Status change " + change + " could not be applied to " + target);
					}
				}
				// Every project's change is attempted even after a failure. Only the first
				// SubmitException is kept and rethrown after the loop.
				SubmitException failure = null;
				for (NewStatusChange change : changesByProject.values())
				{
					try {
						TractionId result = change.submit();
						logStatusChangeRecord(result, context);
					} catch (SubmitException e)
					{
						Debug.logWarning(Debug.action, e, "Unexpected failure applying " + change);
						if (failure == null)
							failure = e;
					}
				}
				// An authentication failure in submission surfaces as its cause; any other kept
				// failure is wrapped in a TractionRuntimeException.
				if (failure instanceof SubmitAuthenticationException)
					throw ((SubmitAuthenticationException) failure).getCause();
				if (failure != null)
					throw TractionRuntimeException.fromException(failure);
			}
			return targets;
		}
	}
}
