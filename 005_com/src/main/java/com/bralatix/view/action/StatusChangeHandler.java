/*
 * Applies a status-change action such as publish, unpublish, hide or show to the entries named in
 * the current URL, then redirects. execute first resolves a lone target to its real target through
 * a NewStatusChange that is never submitted, then calls doStatusChanges to do the work, and
 * finally picks a redirect from getDestination and whether that target is historic.
 * doStatusChanges submits one change for a single target, or groups several targets into one
 * change per project. executeOnly runs the same changes without any redirect. Authentication
 * failures on a single target are handed to bail, and other failures are logged.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.edit.SubmitAuthenticationException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * ViewActionHandler subclass for status change actions.
 */
public class StatusChangeHandler extends ViewActionHandler
{
	/**
	 * Where the redirect after a status change goes; HERE is the fallback for any action that
	 * getDestination does not list.
	 */
	public static enum Destination {PUBLISHED, DRAFT, SPECIFIC, HERE};
	
	/**
	 * The one action applied to every target; it is also the only input getDestination uses.
	 */
	private final NewStatusChange.StatusChangeAction changeAction;
	
	/**
	 * Called after each successful submit with the id that submit returned.
	 */
	private static final void logStatusChangeRecord(TractionId result, Context context)
	{
		Debug.log.println("Successfully added status change entry " + result
						+ " received via web interface, as "
						+ context.getUser().getName() + ".");
	}

	/**
	 * The change action determines where the user should be taken at the end
	 * of this operation.  Currently this handler uses only this
	 * to make its decision.
	 * @param changeAction
	 */
    public StatusChangeHandler(NewStatusChange.StatusChangeAction changeAction)
    {
        this.changeAction = changeAction;
    }
    
    /**
     * Hide actions go to the exact entry, publish actions to the published view, unpublish and
     * show actions to the draft, and anything else stays on the current page. For example,
     * PUBLISH_DRAFT yields PUBLISHED and HIDE_EXACT yields SPECIFIC.
     */
    public Destination getDestination()
    {
    	final Destination destination;
    	switch (changeAction)
    	{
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

    /**
     * @see com.bralatix.sdk.view.ViewActionHandler#execute()
     */
    public void execute() throws IOException
    {
        TractionResponse res = context.getResponse();
        CTractionUrl url = context.getUrl();
        TractionUrlGenerator urlgen = url.getUrlGenerator();

		// Only a request with exactly one target gets an entry-specific redirect; with zero or
		// several targets, target stays null and the redirect depends on forTarget instead.
		final TractionId[] targets = url.getTargetIds();
		TractionId target;
        if (targets != null && targets.length == 1)
        {
        	target = targets[0];
        	// This change exists only so getRealTarget can report which entry the action really
        	// applies to; the submit happens separately in doStatusChanges.
        	final NewStatusChange change = context.getSdkFactory().createNewStatusChange(
	    			changeAction, target.getProject(), context);
    		final TractionId real = change.getRealTarget(target);
        	target = real;
        }
        else
        {
        	target = null;
        }
		// doStatusChanges throws MessageException when no targets are given, so an empty request
		// never reaches the redirect choice.
		final TractionId forTarget[] = doStatusChanges();
        
        // default 'where to go when we're done.' essentially, 'back where you came 
        // from, if there was an obvious 'there', or here, if not.'
        final String nextUrl;
        
        if (target != null)
        {
        	// For a historic target, both the PUBLISHED and the DRAFT destinations redirect to the
        	// exact entry instead of its current form.
        	final boolean isHistoric = target.isHistoric(context);
        	final Destination destination = getDestination();
        	if (destination == Destination.PUBLISHED)
        	{
            	if (isHistoric)
            	{
            		// we really want to go to the exact entry, not it's
            		// most recent incarnation:
            		nextUrl = urlgen.exactEntry(target);
            	}
            	else
            	{
            		// A current entry's published view is addressed through its original id, not
            		// the id of the target itself.
            		nextUrl = urlgen.published(target.getOriginal());
            	}
        	}
        	else if (destination == Destination.DRAFT)
        	{
        		if (isHistoric)
            	{
            		// there is no 'current draft' for a historic entry.
            		nextUrl = urlgen.exactEntry(target);
            	}
            	else
            	{
            		nextUrl = urlgen.draft(target);
            	}
        	}
        	else if (destination == Destination.SPECIFIC)
        	{
        		nextUrl = urlgen.exactEntry(target);
        	}
        	else if (destination == Destination.HERE)
        	{
        		nextUrl = urlgen.here();
        	}
        	else
        	{
        		// any other destination falls back to the current page
        		nextUrl = urlgen.here();
        	}
        }
        else if (forTarget == null )
        {
        	nextUrl = urlgen.here();
        }
        else
        {
        	// Several targets: the listing covers every target from the URL, including any whose
        	// change failed and was only logged.
        	nextUrl = urlgen.multipleEntries(forTarget);
        }        
        res.sendRedirect(nextUrl);
    }

	/**
	 * @see com.bralatix.sdk.view.ViewActionHandler#executeOnly()
	 */	
	public boolean executeOnly() throws IOException, UnsupportedOperationException
	{
		// Runs the same changes as execute but leaves the response alone; it returns true whenever
		// doStatusChanges returns normally.
		doStatusChanges();
		return true;
	}

	/**
	 * @see com.bralatix.sdk.view.ViewActionHandler#supportsExecuteOnly()
	 */
	public boolean supportsExecuteOnly()
	{
		return true;
	}

	protected TractionId[] doStatusChanges() throws IOException
	{
        CTractionUrl url = context.getUrl();
        SdkFactory sdk = context.getSdkFactory();

		final TractionId[] targets = url.getTargetIds();
		if (ArrayUtils.isEmpty(targets))
		{
			Debug.action.println("No targets specified for status change action.");
			throw new MessageException("No targets specified.");
		}
		// Single target: create, add and submit sit in one try, so any failure stops this one
		// change before it is logged as a success.
		if (targets.length == 1)
        {
			try
			{
				NewStatusChange change = sdk.createNewStatusChange(changeAction, 
				    targets[0].getProject(), context);
				change.addTarget(targets[0]);
				TractionId result = change.submit();
				logStatusChangeRecord(result, context);
			}
            catch (AuthenticationException e)
            {
				// Both authentication exception types get the same log line and are handed to bail
				// with the context.
				Debug.action.println("User not allowed to perform ", changeAction.getActionName(), 
						" status change operation on ", targets[0], ".");
                e.bail(context);
            }
            catch (SubmitAuthenticationException e)
            {
				Debug.action.println("User not allowed to perform ", changeAction.getActionName(), 
						" status change operation on ", targets[0], ".");
                e.bail(context);
            }
			catch (EntryOutOfRangeException e)
			{
				Debug.logWarning(Debug.action, "Unexpected error apply "
										+ changeAction.getActionName() 
										+ " status change operation on "
										+ targets[0] + ".");
			}
            catch (SubmitException e)
            {
				Debug.logWarning(Debug.action, "Unexpected error apply "
										+ changeAction.getActionName() 
										+ " status change operation on "
										+ targets[0] + ".");
            }
		}
		else
		{
			// One change per project collects all of that project's targets, so there is one
			// submit per project. For example, A1 and A2 from project A plus B1 from project B
			// give two changes, {A1, A2} and {B1}.
			final Map<Project, NewStatusChange> changesByProject = new HashMap<Project, NewStatusChange>();			
			for (TractionId target : targets)
			{
				final Project p = target.getProject();
				NewStatusChange change = changesByProject.get(p);
				try
				{
					// A change is stored only after its first addTarget succeeds; if creation or
					// that first add throws, the project stays absent and its next target creates
					// a fresh change.
					if (change == null)
					{
					   change = sdk.createNewStatusChange(changeAction, p, context);
					   change.addTarget(target);
					   changesByProject.put(p, change);
					}
					else
					{
						change.addTarget(target);			
					}
				}
				catch (AuthenticationException e)
				{
					// change is null in this message when creating the change itself failed.
					Debug.logWarning(Debug.action, e, "Status change " + change + " could not be applied to " + target);
				}
				catch (EntryOutOfRangeException e)
				{
					Debug.logWarning(Debug.action, e, "Status change " + change + " could not be applied to " + target);
				}
				catch (TractionRuntimeException e)
				{
					Debug.logWarning(Debug.action, e, "Status change " + change + " could not be applied to " + target);
				}
			}
			// A SubmitException for one project is logged and the remaining projects are still
			// submitted.
			for (NewStatusChange change : changesByProject.values())
			{
				try
				{
					TractionId result = change.submit();
					logStatusChangeRecord(result, context);
				}
				catch (SubmitException e)
				{
					Debug.logWarning(Debug.action, e, "Unexpected failure applying " + change);
				}
			}
		}
		// Returns the URL's targets as given, whether or not every change succeeded.
		return targets;
	}
}
