/*
 * Offers an action that makes sure the share folder of a single existing entry exists, then
 * optionally sends the browser back to that entry. The display uses one localized label for every
 * placement and hides the action for items. When the skin supports GWT actions, it fills the
 * action properties with the entry's identifiers and redirect hints. The handler resolves the
 * target entry, loads its share and creates the folder tree, treating a failure as harmless when
 * the named folder already exists; authentication failures end the request through the exception's
 * bail step, and load failures become user-facing messages.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

public class CreateEntryShare extends AbstractSingleExistingEntryFormLauncherViewAction
{
	public CreateEntryShare(Configuration config)
	{
		super(config);
	}

	protected class CreateEntryShareDisplay extends AbstractSingleExistingEntryFormLauncherDisplay
	{
		protected CreateEntryShareDisplay(Context context)
		{
			super(context);
		}

		@Override protected Entry getCandidateEntry()
		{
			return getEntryFromScopeOrView();
		}

		@Override
		public boolean showForItems()
		{
			return false;
		}
		
		@Override public String getItemDisplayName()
		{
			return i18n.core("action_CreateEntryShare_proteus");
		}

		@Override public String getEntryDisplayName()
		{
			return i18n.core("action_CreateEntryShare_proteus");
		}

		@Override public String getViewDisplayName()
		{
			return i18n.core("action_CreateEntryShare_proteus");
		}

		@Override
		public String getToolDisplayName()
		{
			return i18n.core("action_CreateEntryShare_proteus");
		}

		/**
		 * GWT action mode is used only when the current skin supports it, and the method is final
		 * so subclasses cannot switch it.
		 */
		@Override
		public final boolean getUseGwtAction()
		{
			return skinSupportsGwtActions();
		}

		@Override
		protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
		{
			// Without an entry there is nothing to identify, so the property set is left
			// untouched.
			Entry entry = getEntry();
			if (entry == null)
			{
				return;
			}
			TractionId id = entry.getTractionId();

			// Both the whole id (lowercased) and its parts, the project key and the numeric entry
			// number, are written as separate properties.
			SimpleProperties.saveString(gwtActionProps, "curentry", id.toString().toLowerCase());
			// Stored as false here, while the handler reads the same "redirect" key from the
			// request URL with a default of true.
			SimpleProperties.saveBoolean(gwtActionProps, "redirect", false);
			SimpleProperties.saveString(gwtActionProps, "proj", id.getProject().getKey());
			SimpleProperties.saveInt(gwtActionProps, "rec", id.getEntry());
			SimpleProperties.saveString(gwtActionProps, "redirecttype", getSourceViewType());
		}
	}
	protected class CreateEntryShareHandler extends AbstractSingleExistingEntryFormLauncherViewAction.AbstractSingleExistingEntryHandler
	{
		protected CreateEntryShareHandler(Context context)
		{
			super(context);
		}

		/**
		 * Three phases run in order (resolve entry, load share, create folder), each needing the
		 * previous result; any failure stops before the redirect.
		 */
		@Override public final void execute() throws IOException
		{
			final Entry entry;
			try
			{
				entry = getTargetEntry();
			}
			catch (AuthenticationException ex)
			{
				// The exception's own bail step handles the context, then ViewCompleteException
				// ends the handler so nothing after it runs.
				ex.bail(context);
				throw new ViewCompleteException();
			}
			catch (DocumentLoadFailedException ex)
			{
				Debug.logWarning(Debug.action, ex, "Failed to load entry");
				// The failure is logged with its stack trace, then shown to the user as a message
				// with the original text.
				throw new MessageException(ex.getMessage());
			}
			
			File share = null;
			try
			{
				share = entry.getShare();
			}

			catch (AuthenticationException ex)
			{
				ex.bail(context);
				throw new ViewCompleteException();
			}
			catch (DocumentLoadFailedException ex)
			{
				Debug.logWarning(Debug.action, ex, "Failed to load entry share for " + entry);
				throw new MessageException(ex.getMessage());
			}			
			
			// Try-with-resources closes the FileRef whether mkdirs succeeds or throws.
			try ( FileRef shareRef = share.getFileRef() )
			{				
				shareRef.mkdirs();
			}
			catch (final FileException ex)
			{
				// an already existing share folder is not an error
				boolean ignoreException = false;
				// The file named by the exception is also a FileRef and is closed after the
				// existence check; an AuthenticationException during this check leaves the flag
				// false, so the original error is reported.
				try (
					FileRef file = ex.getFile();
				)
				{
					if ( file != null && file.exists() )
					{
						ignoreException = true;
					}
				}
				catch (AuthenticationException e)
				{
				}

				// Example: if mkdirs fails and the named folder exists, the action carries on to
				// the redirect; if the path still does not exist, the failure text goes to the
				// user.
				if ( !ignoreException )
					throw new MessageException(ex.getMessage());
			}
			catch (AuthenticationException ex)
			{
				ex.bail(context);
				throw new ViewCompleteException();
			}
			
			// Redirect defaults to on, so only an explicit false "redirect" parameter in the
			// request URL suppresses the jump to the entry's single-entry page, built from its
			// original id.
			if (SimpleProperties.loadBoolean(context.getUrl(), "redirect", true)) {
				context.getResponse().sendRedirect(context.getUrl().getUrlGenerator().singleEntry(entry.getOriginalId()));
			}
		}
	}
	
	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{
		return new CreateEntryShareDisplay(context);
	}
	
	@Override
	public ViewActionHandler createActionHandler(Context context)
	{
		return new CreateEntryShareHandler(context);
	}

	public boolean validateConfiguration(Configuration configuration, PrintWriter errorStream)
	{
		return false;
	}

	/**
	 * Applicability depends only on whether the user may create a share folder for the entry.
	 */
	@Override protected final boolean isApplicable(Entry entry)
	{
		if(entry.getPermissions().canCreateShareFolder())
			return true;
		return false;
	}

}
