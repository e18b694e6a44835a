/*
 * Offers a "Task for Meeting" form launcher on items and entries, shown only when an item can be
 * found in the current scope or through an entry's title item. The display labels the dialog with
 * that item's name and nests the superclass's action properties under a "next" namespace. It also
 * stores the item's fqid and id so a handler can find the item. The setup form comes from the
 * entry class property named by the constant, and only when the authoring checks pass.
 */
package com.bralatix.standardmeetings.view.action;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.view.action.AbstractFormLauncherViewAction;
import com.bralatix.view.action.NewArticle;

public final class NewItemMeetingAssociatedEntrySetupFormLauncher extends NewArticle
{

	public NewItemMeetingAssociatedEntrySetupFormLauncher(Configuration config) {
		super(config);
	}
	private static final String ENTRY_CLASS_PROP_NAME_ITEM_SETUP_FORM_FACTORY_NAME = "item_setup_form";

	public final ViewActionDisplay createActionDisplay(final com.bralatix.sdk.Context context)
	{
		return new Display(context);
	}

	@Override
	public ViewActionHandler createActionHandler(final com.bralatix.sdk.Context context)
	{
		throw new UnsupportedOperationException();
	}

	protected class Display extends NewArticle.NewArticleDisplay
	{
		protected Display(final com.bralatix.sdk.Context context)
		{
			super(context);
		}

		@Override
		public final boolean showForItems()
		{
			if (getItem() == null) {
				return false;
			}
			else {
				return true;
			}
		}

		@Override
		public final boolean showForEntries()
		{
			if (getItem() == null) {
				return false;
			}
			else {
				return true;
			}
		}

		@Override
		public final String getItemDisplayName()
		{
			Item item = getItem();
			if (item == null) {
				return null;
			}
			else {
				return "Task for Meeting";
			}
		}

		@Override
		public final String getEntryDisplayName()
		{
			return getItemDisplayName();
		}

		@Override
		public final int showToolMode()
		{
			return 0;
		}

		@Override
		protected final FormFactory getFormFactory()
		{
			if (canUse()) {
				// Looks up the form factory named by the entry class configuration's
				// "item_setup_form" property; when canUse fails, null is returned instead.
				return EntryClass.getFormFactoryFromProperty(getEntryClass().getConfiguration(), ENTRY_CLASS_PROP_NAME_ITEM_SETUP_FORM_FACTORY_NAME);
			}
			else {
				return null;
			}
		}

		@Override
		protected final void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps)
		{
			// at a minimum, the item id will be in this URL properties object for use by a handler mechanism...
			Item item = getItem();
			if (item == null) {
				return;
			}

			TractionId itemId = item.getTractionId().getOriginal();

			// For a title item, the label uses the name of the id with its item part removed; any
			// other item is labelled with its own id's name.
			if (item.isTitle()) {
				gwtActionProps.putProperty("html", "Meeting Task for " + itemId.removeItem().getName());
			}
			else {
				gwtActionProps.putProperty("html", "Meeting Task for " + itemId.getName());
			}

			GetPutProperty nextNs = gwtActionProps.getNamespace("next");
			// The superclass's properties go into the nested "next" namespace, not the top level,
			// and the request URL's topLevel flag (false when absent) is copied beside them.
			super.modifyNormalGwtActionProperties(nextNs);

			boolean topLevel = context.getUrl().getBooleanProperty("topLevel", false);
			nextNs.putBooleanProperty("topLevel", topLevel);

			// stash the item id in the URL properties...
			gwtActionProps.putLongProperty("fqid", itemId.getFqid());
			gwtActionProps.putIntProperty("iid", itemId.getId());
		}

		@Override
		protected final AbstractFormLauncherViewAction.FormDialogType getFormDialogType()
		{
			return AbstractFormLauncherViewAction.FormDialogType.FORM_SETUP;
		}

		private final Item getItem()
		{
			// The scope's current item comes first; otherwise the title item of the entry from the
			// scope or view is used, and a null result keeps both show methods false.
			Item item = context.getCurrentScope().getCurrentItem();
			if (item != null) {
				return item;
			}

			Entry entry = getEntryFromScopeOrView();
			if (entry != null) {
				return entry.getTitleItem();
			}

			return null;
		}

		private final boolean canUse()
		{
			// All three must hold: the skin supports GWT actions, the user passes the author
			// check, and the entry class allows authoring in this context.
			if (skinSupportsGwtActions() && context.getSecurityManager().checkAuthorQ(null) && getEntryClass().canAuthor(context, null)) {
				return true;
			}
			return false;
		}
	}
}
