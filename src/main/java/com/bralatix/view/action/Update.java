/*
 * Launches editing of a single existing entry, either through a GWT form or through an editor
 * window. The display takes its labels, form factory, view type, window features and window name
 * from the entry's class. It prefers a publisher client URL over the normal edit view when the
 * user's settings carry a protocol. The handler redirects to the URL generator's update URL for
 * the entry. The action applies only when both the entry's permissions and its class allow
 * editing.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.edit.PublisherClientSettings;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

public class Update extends AbstractSingleExistingEntryFormLauncherViewAction
{

	// +-------------------------------+
	// | Constructor                   |
	// +-------------------------------+

	public Update(Configuration config)
	{
		super(config);
	}

	// +-------------------+
	// | Display class     |
	// +-------------------+

	protected class UpdateDisplay extends AbstractSingleExistingEntryFormLauncherDisplay
	{
		protected UpdateDisplay(Context context)
		{
			super(context);
		}

		@Override
		public String getItemDisplayName()
		{
			// Item, entry and view labels all come from getToolDisplayName, so all three are the
			// same and are null when there is no entry.
			return getToolDisplayName();
		}

		@Override
		public String getEntryDisplayName()
		{
			return getToolDisplayName();
		}

		@Override
		public String getViewDisplayName()
		{
			return getToolDisplayName();
		}

		@Override
		public String getToolDisplayName()
		{
			Entry entry = getEntry();
			if (entry == null)
				return null;
			else return getUpdateActionDisplayText(entry.getEntryClass());
		}

		protected final FormFactory getEditFormFactoryFromEntryClass()
		{
			// GWT editing needs both skin support and an edit form factory on the entry's class. A
			// null here makes getUseGwtAction return false.
			if ( ! skinSupportsGwtActions() )
				return null;
			else return getEditFormFactoryFromEntryClass(getEntry());
		}

		protected final FormFactory getEditFormFactoryFromEntryClass(Entry entry)
		{
			if (entry == null)
				return null;
			else return entry.getEntryClass().getEditEntryFormFactory();
		}

		// +----------------------------------+
		// |                                  |
		// | GWT action implementation        |
		// |                                  |
		// +----------------------------------+

		@Override
		public boolean getUseGwtAction()
		{
			if (getEditFormFactoryFromEntryClass() == null)
				return false;
			else return true;
		}

		@Override
		protected void setGwtActionProperties(GetPutProperty gwtActionProps)
		{
			// Writes nothing unless there is an entry with an edit form factory. It then sets form
			// and fqid, adds exact only for exact entries, copies the onsave URL parameter through
			// when present, and finally runs the hook.
			Entry entry = getEntry();
			if (entry == null)
				return;
			FormFactory editFormFactory = getEditFormFactoryFromEntryClass(entry);
			if (editFormFactory == null)
				return;
			SimpleProperties.saveString(gwtActionProps, "form", editFormFactory.getName());
			SimpleProperties.saveLong(gwtActionProps, "fqid", getEntry().getTractionId().getFqid());
			if (entry.isExact())
				SimpleProperties.saveBoolean(gwtActionProps, "exact", true);
			String onSave = context.getUrl().getParameter("onsave");
			if (onSave != null)
				SimpleProperties.saveString(gwtActionProps, "onsave", onSave);
			modifyNormalGwtActionProperties(gwtActionProps);
		}

		@Override
		public String getGwtActionKey()
		{ return "form"; }

		/**
		 * By default puts the entry class's edit-link text under html. Overrides replace this
		 * rather than add to it.
		 */
		protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
		{
			Entry entry = getEntry();
			if (entry != null)
				gwtActionProps.putProperty("html", entry.getEntryClass().getEditEntryLinkText());
		}

		// +-------------------------------+
		// | Connected window support      |
		// +-------------------------------+

		protected final String getEditViewFromEntryClass()
		{
			Entry entry = getEntry();
			if (entry == null)
				return null;
			else return entry.getEntryClass().getEditEntryViewType(context);
		}

		protected String getEditViewType()
		{
			// Falls back to the editentry view type when the entry class names none.
			String fromEntryClass = getEditViewFromEntryClass();
			if (fromEntryClass == null)
				return "editentry";
			else return fromEntryClass;
		}

		protected final String getTIPEditUrl()
		{
			PublisherClientSettings publisherSettings = context.getPersonal().getPublisherClientSettings();
			// A configured publisher protocol means editing goes to the publisher client's URL
			// for the entry instead of the normal edit view.
			if (publisherSettings.getProtocol() != null)
			{
				Entry entry = getEntry();
				// Without an entry, the publisher client's base edit URL is used instead of an
				// entry-specific one.
				return entry == null ? publisherSettings.getEditEntryBaseUrl() : publisherSettings.getEditEntryUrl(entry.getTractionId());
			}
			else return null;
		}

		@Override
		public String getWindowUrl()
		{
			// A publisher client URL, when there is one, always wins over the normal edit view.
			String tipEditUrl = getTIPEditUrl();
			if (tipEditUrl != null)
				return tipEditUrl;
			else return getNormalEditUrl();
		}

		protected final String getNormalEditUrl()
		{
			Entry entry = getEntry();
			if (entry == null)
				return null;
			// Records the current view type as origtype and switches to the edit view type. Exact
			// entries also get edit_exactentry set to true before subclasses adjust the URL.
			TractionUrl url = context.getUrl().copy();
			url.setParameter("origtype", context.getUrl().getType());
			url.setType(getEditViewType());
			if (entry.isExact())
				SimpleProperties.saveBoolean(url, "edit_exactentry", true);
			modifyNormalEditUrl(url);
			return url.toString();
		}

		protected void modifyNormalEditUrl(TractionUrl url)
		{}

		protected final String getWindowFeaturesFromEntryClass()
		{
			Entry entry = getEntry();
			if (entry == null)
				return null;
			EntryClass entryClass = entry.getEntryClass();
			// When the entry class names a features key, the user agent's value under that key is
			// used, defaulting to its new-entry specs. Otherwise the class's own features string
			// is returned.
			String key = entryClass.getEditorWindowFeaturesKey(context);
			if (key == null)
				return entryClass.getEditorWindowFeatures(context);
			else return SimpleProperties.loadString(context.getUserAgent(), key, context.getUserAgent().getNewEntrySpecs());
		}

		@Override
		public String getWindowFeatures()
		{
			return getWindowFeaturesFromEntryClass();
		}

		protected final String getWindowNameFromEntryClass()
		{
			Entry entry = getEntry();
			if (entry == null)
				return null;
			else return entry.getEntryClass().getEditorWindowName(context);
		}

		@Override
		public String getWindowName()
		{
			// The entry class's window name takes precedence, and the superclass supplies the name
			// only when the class gives none.
			String fromEntryClass = getWindowNameFromEntryClass();
			if (fromEntryClass != null)
				return fromEntryClass;
			else return super.getWindowName();
		}
	}

	// +--------------------+
	// | Handler class      |
	// +--------------------+

	protected class UpdateHandler extends AbstractSingleExistingEntryRedirectHandler
	{
		public UpdateHandler(Context context)
		{
			super(context);
		}

		@Override
		protected final String getRedirectUrl() throws AuthenticationException
		{
			Entry entry = null;
			try {
				// A failed document load is shown to the user as a MessageException with the same
				// message. A missing entry gets the localised no-edit-target message.
				entry = getEntry();
			} catch (DocumentLoadFailedException e)
			{
				throw new MessageException(e.getMessage());
			}
			if (entry == null)
				throw new MessageException(i18n.core("editentry_no_edit_target_message"));
			TractionUrl url = context.getUrl().copy();
			// Exact entries mark the copied URL with edit_exactentry, and that URL's generator
			// then builds the update URL for the entry's id.
			if (entry.isExact())
				SimpleProperties.saveBoolean(url, "edit_exactentry", true);
			return url.getUrlGenerator().update(entry.getTractionId());
		}
	}

	// +-------------------------------+
	// | Factory methods               |
	// +-------------------------------+

	@Override
	public ViewActionDisplay createActionDisplay(Context context)
	{ return new UpdateDisplay(context); }

	@Override
	public ViewActionHandler createActionHandler(Context context)
	{ return new UpdateHandler(context); }

	// +----------------------------------------------+
	// | Display calculation methods for subclasses   |
	// +----------------------------------------------+

	@Override
	protected final boolean isApplicable(Entry entry)
	{
		if (canEdit(entry))
			return true;
		else return false;
	}

	// +---------------------------+
	// | Implementation helper     |
	// +---------------------------+

	protected final boolean canEdit(Entry entry)
	{
		// Two gates must both pass: the entry's own permissions, then its class. Exact entries are
		// checked by their original id rather than their own id.
		if ( ! entry.getPermissions().canEdit() )
			return false;
		return entry.getEntryClass().canEdit(entry.getContext(), entry.isExact() ? entry.getOriginalId() : entry.getTractionId());
	}
}
