/*
 * Opens a "Templates" menu whose panel lists the templates returned by the edit service, with a
 * section below for saving and deleting. The panel holds five fixed items: the load separator, a
 * loading anchor, the manage separator, save and delete. Each open removes the old template items,
 * shows the loading state, requests the templates with the stored properties and inserts them
 * right after the load separator. The open, save and delete entries call the current Handler when
 * they run, and updateMenu decides whether delete is shown.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.ui.TractionMenuOpener;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;
import com.bralatix.gwt.view.client.rpc.EditServiceAsync;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class TemplatesMenu extends TractionMenuOpener{
	
	public interface Handler {
		public void onOpenTemplate(String fqid);
		public void onSaveTemplate();
		public void onDeleteTemplate();
	}

	private class TemplateMenuPanel extends TractionMenuPanel {
		private HTML openSeparator, manageSeparator;
		private Anchor loading;
		private Anchor save, delete;
		/**
		 * Counts template requests so that only the newest reply is applied.
		 */
		private int templatesRequest = 0;

		public TemplateMenuPanel() {
			super(true, false);
			addStyleName("menu-templates-panel");
			addDefaultItems();
		}

		private void addDefaultItems() {
			openSeparator = addSeparator(i18n.core.Load_Template());
			loading = new Anchor(i18n.core.contextmenu_loading_placholder_text());
			loading.addStyleName("menu-templates-loading");
			addItem(-1, loading);
			manageSeparator = addSeparator(i18n.core.Manage_Templates());
			save = addItem("save-template", i18n.core.Save_Template(), saveTemplate);
			delete = addItem("delete-template", i18n.core.Delete_Template(), deleteTemplate);
		}

		private void addTemplateItems(ArrayList<EntryDetails> templates) {
			hideLoadingIndicator();
			// The load separator is hidden when there are no templates.
			openSeparator.setVisible(!templates.isEmpty());
			setManageItems();
			// Insert the templates right after the load separator
			int j = 1;
			for (EntryDetails template : templates) {
				addItem(j++, null, template.getTitleText(), openTemplate(template.getId().getFqid()));
			}
		}

		private void removeTemplateItems() {
			// Remove the template items, keeping the five default items
			for (int count = getItemCount() - 5; count-- > 0;) {
				removeItem(1);
			}
		}
		
		public void setManageItems() {
			manageSeparator.setVisible(true);
			save.setVisible(true);
			// Reads the outer menu's flag, so delete stays hidden until updateMenu(true).
			delete.setVisible(isTemplateCanDelete);
		}

		private void hideDefaultItems() {
			openSeparator.setVisible(false);
			manageSeparator.setVisible(false);
			save.setVisible(false);
			delete.setVisible(false);
		}

		private void showLoadingIndicator() {
			hideDefaultItems();
			loading.setVisible(true);
		}

		private void hideLoadingIndicator() {
			loading.setVisible(false);
		}

		@Override
		public void onOpen() {
			// Templates are requested before the panel opens.
			loadTemplates();
			super.onOpen();
		}

		public void loadTemplates() {
			removeTemplateItems();
			showLoadingIndicator();
			
			// If the menu opens twice before the first reply, that reply carries 1 while the
			// counter is 2, and it is discarded.
			final int request = ++templatesRequest;
			EditServiceAsync edit = ViewServiceFactory.getEditService();
			edit.getTemplates(properties, new AsyncSuccessCallback<ArrayList<EntryDetails>>() {
				@Override
				public void onSuccess(ArrayList<EntryDetails> result) {
					if (request == templatesRequest) {
						addTemplateItems(result);
					}
				}
			});
		}
	}
	private Handler handler;
	private HashMap<String, String> properties;
	private TemplateMenuPanel panel;

	public TemplatesMenu(HashMap<String, String> properties, Handler handler) {
		super(i18n.core.Templates());
		addStyleName("menu-templates");
		setHandler(handler);
		this.properties = properties;
		// saveTemplate and deleteTemplate are field initializers that run before this body, so
		// they already exist when the panel adds its items.
		panel = new TemplateMenuPanel();
		setPanel(panel);
	}
	
	/**
	 * The commands read handler only when they run, so a later call here changes what every menu
	 * entry calls.
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	private boolean isTemplateCanDelete = false;
	public void updateMenu(boolean isTemplateCanDelete) {
		this.isTemplateCanDelete = isTemplateCanDelete;
		panel.setManageItems();
	}
	
	private Command openTemplate(final String fqid) {
		return new Command() {
			@Override
			public void execute() {
				handler.onOpenTemplate(fqid);
			}
		};
	}

	private Command saveTemplate = new Command() {
		
		@Override
		public void execute() {
			handler.onSaveTemplate();
		}
	};

	private Command deleteTemplate = new Command(){
		@Override
		public void execute() {
			handler.onDeleteTemplate();
		}
	};
}
