/*
 * A drop-down filter menu that fetches its list of search filters from the server the first time
 * it is opened, lists them in response order with a separator at each change of group, and opens a
 * form dialog for the filter the user picks. The inner panel's isLoaded and isLoading flags ensure
 * that at most one request is pending and that a successful load is never repeated. The include
 * and exclude groups set on the outer menu are sent as request variables. Picking an item runs a
 * command that opens a dialog built either from the filter's own "form" options or from default
 * properties derived from the filter.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.SdkServiceAsync;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.ui.TractionMenuOpener;
import com.bralatix.gwt.traction.client.ui.TractionMenuPanel;

import java.util.ArrayList;
import java.util.HashMap;

public class FilterMenu extends TractionMenuOpener {
	
	/**
	 * Binds one filter's options to a menu command, so each menu item opens the dialog for its own
	 * filter.
	 */
	private static final class OpenSearchFilterFormDialogCommand implements Command {
		private final Options filterOptions;

		private OpenSearchFilterFormDialogCommand(Options filterOptions) {
			this.filterOptions = filterOptions;
		}

		public final void execute() {
			openSearchFilterFormDialog(this.filterOptions);
		}
	}
	
	/**
	 * Opens a search filter form dialog for the specified filter options
	 * @param filterOptions object containing the definition of the filter.
	 */
	public static final void openSearchFilterFormDialog(Options filterOptions) {
		// A filter that carries a "form" entry supplies its dialog properties directly. Any other
		// filter gets default properties built from its name and display_name.
		if (filterOptions.containsKey("form")) {
			openSearchFilterFormDialogCustom(filterOptions.getOptions("form"));
		} else {
			openSearchFilterFormDialogDefault(filterOptions);
		}
	}
	
	public static final void openSearchFilterFormDialogCustom(Options customFormOptions) {
		openSearchFilterFormDialog(customFormOptions.toHashMap());
	}
	
	/**
	 * Example: a filter with name "status" and display_name "Status" yields form=search_filter,
	 * fields=status and title "Add Status Filter".
	 */
	public static final void openSearchFilterFormDialogDefault(Options filterOptions) {
		HashMap<String, String> baseFormProperties = new HashMap<String, String>();
		baseFormProperties.put("form", "search_filter");
		baseFormProperties.put("fields", filterOptions.getString("name"));
		baseFormProperties.put("title", "Add " + filterOptions.getString("display_name") + " Filter");
		openSearchFilterFormDialog(baseFormProperties);
	}
	
	private static final void openSearchFilterFormDialog(HashMap<String, String> baseFormProperties) {
		NavigationFormDialog dialog = new NavigationFormDialog(baseFormProperties);
		dialog.render();
	}
	
	/**
	 * Sent with the filter request only when non-null. They are read only when a load starts, so a
	 * change made after a successful load has no effect.
	 */
	private String groupsInclude;
	private String groupsExclude;
	
	public FilterMenu() {
		super("<b></b>" + i18n.core.gwtctrl_bodctrls_filter_link_text());
		addStyleName("menu");
		addStyleName("menu-filter");
		FilterMenuPanel panel = new FilterMenuPanel();
		panel.addStyleName("menu-popup-filter");
		panel.addStyleName("menu-popup-in-page");
		setPanel(panel);
	}

	private class FilterMenuPanel extends TractionMenuPanel {
		
		private Anchor loading;
		/**
		 * isLoaded becomes true only after a successful response. A failure clears isLoading, so
		 * the next open retries the request.
		 */
		private boolean isLoaded = false;
		private boolean isLoading = false;
				
		public FilterMenuPanel() {
			super(true, false);
			setPosition(TractionMenuPanel.Position.DOWN_RIGHT);
			addDefaultItems();
		}
		
		private void addDefaultItems() {
			loading = new Anchor(i18n.core.contextmenu_loading_placholder_text());
			loading.addStyleName("menu-item-loading");
			addItem(-1, loading);
		}

		private void showLoading (boolean visible) {
			this.loading.setVisible(visible);
		}
		
		public void onOpen() {
			// Runs on every open, but returns at once after a successful load or while a request
			// is still pending.
			loadFilters();
			super.onOpen();
		}

		private void loadFilters() {
			if (this.isLoaded || this.isLoading) {
				return;
			}
			this.isLoading = true;
			showLoading(true);
			SdkServiceAsync sdk = ServiceFactory.getSdkService();
			sdk.evalSdlTemplate("com.bralatix.sdl.gwtrpc.data.filtermenu#json", getFiltersRequestVariables(), getFilterMenuRequestCallback());
		}
		
		private final HashMap<String,String> getFiltersRequestVariables() {
			HashMap<String,String> vars = new HashMap<String, String>(); 
			if (FilterMenu.this.groupsInclude != null) {
				vars.put("groupsInclude", FilterMenu.this.groupsInclude);
			}
			if (FilterMenu.this.groupsExclude != null) {
				vars.put("groupsExclude", FilterMenu.this.groupsExclude);
			}
			return vars;
		}
				
		private final AsyncSuccessCallback<String> getFilterMenuRequestCallback() {
			return new FilterMenuOptionsDisplayCallback();
		}
		
		private final class FilterMenuOptionsDisplayCallback extends AsyncSuccessCallback<String> {
			@Override public final void onSuccess(String filtersData) {
				isLoading = false;
				Options options = Options.parseStrict(filtersData);
				ArrayList<Options> filters = options.getOptionsList("filters");
				String group = null;
				// Starts at 1 and advances by one for each separator and item added, so entries
				// keep the order of the server's list.
				int insertIndex = 1;
				for (Options filter : filters) {
					String filterGroup = filter.getString("group");
					// A separator is added only when a non-null group differs from the previous
					// one. Example: groups A, A, B, null, B give separators A and B, and the
					// null-group filter sits under B. Groups A, B, A give three separators.
					if (filterGroup != null && !filterGroup.equals(group)) {
						addSeparator(insertIndex++, filterGroup);
						group = filterGroup;
					}
					addFilterItem(insertIndex++, filter);
				}
				showLoading(false);
				// Set last, after all items are inserted, so a later open returns early in
				// loadFilters.
				isLoaded = true;
			}
			
			@Override public final void onFailure(Throwable error) {
				// Clearing both the flag and the placeholder lets the next open start a fresh
				// request.
				isLoading = false;
				showLoading(false);
				super.onFailure(error);
			}
		}
		
		private void addFilterItem(int insertIndex, Options options) {
			// The label falls back to the filter's name when display_name is absent.
			addItem(insertIndex, 
					options.getString("className"), 
					options.getString("display_name", options.getString("name")),
					onFilterSelect(options));
		}

		private Command onFilterSelect(final Options filterOptions) {
			return new OpenSearchFilterFormDialogCommand(filterOptions);
		}
	}
	
	/**
	 * Must be called before the first successful load for the groups to reach the request.
	 */
	public void setGroups(String groupsInclude, String groupsExclude) {
		this.groupsInclude = groupsInclude;
		this.groupsExclude = groupsExclude;
	}
}
