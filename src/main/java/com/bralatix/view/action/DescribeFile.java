/*
 * Launches a form for creating or editing the description entry of the file in the current scope
 * or view. getState sorts the file into one of three states: unavailable, create a new
 * description, or edit the existing one. The Display caches that state and asks it for the tool
 * label, visibility and the GWT form properties. Configuration keys choose the description entry
 * class and can restrict the action to folders or to plain files. The action works only through
 * its GWT form; asking for a handler throws.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * Offers to create or modify a description entry for the currently selected file.
 */
public final class DescribeFile extends AbstractEntryFormLauncherViewAction
{
	public static final String FORM_PROP_NAMESPACE_FILE = "file";

	/**
	 * Key in the "file" namespace, built through the name mapper, under which the file's direct
	 * URL is stored in the action properties.
	 */
	public static final String FORM_PROP_NAME_FILE_URL = SimplePropertyNameMapper.ns(FORM_PROP_NAMESPACE_FILE, "url");

	/**
	 * Description status of one file; implementations decide whether the tool shows, its label,
	 * and which form properties it adds.
	 */
	private static interface State
	{
		public boolean shouldDisplay();

		public String getToolDisplayName(EntryClass entryClass);

		public void modifyGwtActionProperties(GetPutProperty gwtActionProps, EntryClass entryClass);
	}

	/**
	 * Shared state for every case in which the action is hidden; it has no label and adds no
	 * properties.
	 */
	private static final State STATE_UNAVAILABLE = new State()
	{
		@Override public final boolean shouldDisplay()
		{
			return false;
		}

		@Override public final String getToolDisplayName(EntryClass entryClass)
		{
			return null;
		}

		@Override public final void modifyGwtActionProperties(GetPutProperty gwtActionProps, EntryClass entryClass)
		{
		}
	};

	/**
	 * Common part of the two displayable states: both always show and both write the file URL and
	 * title, differing only in the label and whether an existing description id is present.
	 */
	private static abstract class AvailableState implements State
	{
		private final File file;

		protected AvailableState(File file)
		{
			this.file = file;
		}

		@Override public final boolean shouldDisplay()
		{
			return true;
		}

		@Override public final void modifyGwtActionProperties(GetPutProperty gwtActionProps, EntryClass entryClass)
		{
			SimpleProperties.saveString(gwtActionProps, FORM_PROP_NAME_FILE_URL, file.getDirectURL(null));
			SimpleProperties.saveString(gwtActionProps, "title", i18n.core("description_form_title", new String[] { file.getDisplayURL(null) }));
			final String formName;
			// A null id selects the new-entry form; a non-null id also stores its fqid and selects
			// the edit form.
			final TractionId descriptionEntryId = getCurrentDescriptionEntryId();
			if ( descriptionEntryId == null )
			{
				formName = entryClass.getNewEntryFormFactory().getName();
			}
			else
			{
				SimpleProperties.saveLong(gwtActionProps, "fqid", descriptionEntryId.getFqid());
				formName = entryClass.getEditEntryFormFactory().getName();
			}
			SimpleProperties.saveString(gwtActionProps, "form", formName);
		}

		protected abstract TractionId getCurrentDescriptionEntryId();
	}

	private static final class UpdateExistingDescriptionState extends AvailableState
	{
		/**
		 * Original id of the existing description entry, written as the fqid property.
		 */
		private final TractionId descriptionEntryId;

		private UpdateExistingDescriptionState(File file, TractionId descriptionEntryId)
		{
			super(file);
			this.descriptionEntryId = descriptionEntryId;
		}

		@Override public final String getToolDisplayName(EntryClass entryClass)
		{
			return entryClass.getEditEntryLinkText();
		}

		@Override protected final TractionId getCurrentDescriptionEntryId()
		{
			return this.descriptionEntryId;
		}
	}

	private static final class CreateNewDescriptionState extends AvailableState
	{
		private CreateNewDescriptionState(File file)
		{
			super(file);
		}

		@Override public final String getToolDisplayName(EntryClass entryClass)
		{
			return entryClass.getNewEntryLinkText();
		}

		@Override protected final TractionId getCurrentDescriptionEntryId()
		{
			return null;
		}
	}

	public DescribeFile(Configuration config)
	{
		super(config);
	}

	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
	{
		return false;
	}

	@Override public final ViewActionDisplay createActionDisplay(Context context)
	{
		return new Display(context);
	}

	@Override public final ViewActionHandler createActionHandler(Context context)
	{
		throw new UnsupportedOperationException();
	}

	/** Computes the state for the given file and description entry class. */
	private final State getState(File file, EntryClass entryClass)
	{
		// Checks run in order: missing file, no describe permission, folder or file restriction,
		// then lookup of an existing description.
		if ( file == null )
		{
			return STATE_UNAVAILABLE;
		}
		else if ( !file.getPermissions().canDescribe() )
		{
			return STATE_UNAVAILABLE;
		}
		else
		{
			// require_folder takes precedence: when both keys are true only the folder check
			// applies, because the file check sits in the else branch.
			if ( SimpleProperties.loadBoolean(getConfiguration(), "require_folder", false) )
			{
				if ( !file.isDirectory() )
				{
					return STATE_UNAVAILABLE;
				}
			}
			else if ( SimpleProperties.loadBoolean(getConfiguration(), "require_file", false) )
			{
				if ( file.isDirectory() )
				{
					return STATE_UNAVAILABLE;
				}
			}

			final Context context = file.getContext();
			try
			{
				// The lookup uses the file's own context; an existing description that the entry
				// class cannot edit hides the action instead of offering a new one.
				final Entry descriptionEntry = file.getDescriptionEntry(context.getDefaultJournalRequest());
				if ( descriptionEntry != null )
				{
					if ( entryClass.canEdit(context, descriptionEntry.getOriginalId()) )
					{
						return new UpdateExistingDescriptionState(file, descriptionEntry.getOriginalId());
					}
					else
					{
						return STATE_UNAVAILABLE;
					}
				}
			}
			catch (AuthenticationException | JournalException ex)
			{
				// A failed lookup is logged and hides the action rather than falling through to
				// the create state.
				Debug.logWarning(Debug.action, ex, "Failed to load file description entry for " + file);
				return STATE_UNAVAILABLE;
			}
			// Reached only when no description exists, so the tool offers a new entry.
			return new CreateNewDescriptionState(file);
		}
	}

	protected final class Display extends AbstractEntryFormLauncherViewAction.AbstractEntryFormLauncherDisplay
	{
		/**
		 * Computed on the first request from this display and reused for label, visibility and
		 * properties.
		 */
		private State state = null;

		protected Display(Context context)
		{
			super(context);
		}

		private final State getState()
		{
			if ( state == null )
			{
				// Example: a folder with require_folder set, describe permission and no
				// description yields CreateNewDescriptionState, so the label is the entry class's
				// new-entry link text.
				state = DescribeFile.this.getState(getFileFromScopeOrView(), getEntryClass());
			}
			return state;
		}

		@Override public final boolean showForItems()
		{
			return false;
		}

		@Override public final boolean showForEntries()
		{
			return false;
		}

		@Override public final boolean showForView()
		{
			return false;
		}

		@Override public final String getToolDisplayName()
		{
			return getState().getToolDisplayName(getEntryClass());
		}

		@Override public final int showToolMode()
		{
			if ( getState().shouldDisplay() )
			{
				return -1;
			}
			else
			{
				return 0;
			}
		}

		@Override public final boolean getUseGwtAction()
		{
			return true;
		}

		@Override public final String getGwtActionKey()
		{
			return "form";
		}

		@Override
		protected final void setGwtActionProperties(GetPutProperty gwtActionProps)
		{
			final State state = getState();
			// Hidden states add no properties, not even onsave.
			if ( !state.shouldDisplay() )
			{
				return;
			}
			state.modifyGwtActionProperties(gwtActionProps, getEntryClass());
			// The onsave value is passed through from the request URL, defaulting to "rv" when
			// absent.
			SimpleProperties.saveString(gwtActionProps, "onsave", SimpleProperties.loadString(context.getUrl(), "onsave", "rv"));
		}

		private final EntryClass getEntryClass()
		{
			return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(getEntryClassName());
		}

		private final String getEntryClassName()
		{
			// The description entry class comes from the "entryclass" configuration key,
			// defaulting to "file_description".
			return SimpleProperties.loadString(getAction().getConfiguration(), "entryclass", "file_description");
		}
	}
}
