/*
 * Provides a "filter" menu button whose popup is filled from the server the first time it opens.
 * Each listed filter becomes an entry that opens a search-filter dialog. Opening the popup calls
 * loadFilters, which evaluates an SDL template with the optional include and exclude group lists
 * and passes the JSON reply to a callback that inserts group separators and filter items. The
 * isLoaded and isLoading flags on the panel keep this to a single request per successful load.
 * Choosing an item runs a command that builds the dialog properties from that filter's options.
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

	private static final class OpenSearchFilterFormDialogCommand implements Command {

		private final Options filterOptions;

		private OpenSearchFilterFormDialogCommand(final Options filterOptions) {
			super();
			this.filterOptions = filterOptions;
		}

		public final void execute() {
			openSearchFilterFormDialog(filterOptions);
		}

	};

	/**
	 * A filter with a nested "form" option set opens with those options as its whole property map.
	 * Otherwise a search_filter form is built from the filter's own name and display name.
	 */
	public static final void openSearchFilterFormDialog(final Options filterOptions) {
		if (filterOptions.containsKey("form")) {
			openSearchFilterFormDialogCustom(filterOptions.getOptions("form"));
		} else {
			openSearchFilterFormDialogDefault(filterOptions);
		}
	}

	public static final void openSearchFilterFormDialogCustom(final Options customFormOptions) {
		openSearchFilterFormDialog(customFormOptions.toHashMap());
	}

	public static final void openSearchFilterFormDialogDefault(final Options filterOptions) {
		final HashMap<String, String> baseFormProperties = new HashMap<String, String>();

		baseFormProperties.put("form", "search_filter");
		baseFormProperties.put("fields", filterOptions.getString("name")); // filter.name;
		baseFormProperties.put("title", "Add " + filterOptions.getString("display_name") + " Filter"); // filter.display_name;
		
		openSearchFilterFormDialog(baseFormProperties);
	}

	/**
	 * Both public paths end here, and a NavigationFormDialog is used whatever the "form" value in
	 * the map.
	 */
	private static final void openSearchFilterFormDialog(final HashMap<String, String> baseFormProperties) {
		final NavigationFormDialog dialog = new NavigationFormDialog(baseFormProperties);
		
		dialog.render();
	}

	/**
	 * Read only when the request variables are built, so calling setGroups has no effect on a menu
	 * that has already loaded successfully.
	 */
	private String groupsInclude;
	private String groupsExclude;

	public FilterMenu() {
		super("<b></b>" + i18n.core.gwtctrl_bodctrls_filter_link_text());
		addStyleName("menu");
		addStyleName("menu-filter");

		final FilterMenuPanel panel = new FilterMenuPanel();
		panel.addStyleName("menu-popup-filter");
		panel.addStyleName("menu-popup-in-page");
		setPanel(panel);
	}

	private class FilterMenuPanel extends TractionMenuPanel {

		@SuppressWarnings("serial")
		private final class FilterMenuOptionsDisplayCallback extends AsyncSuccessCallback<String> {

			public final void onSuccess(final String result) {
				isLoading = false;

				final Options options = Options.parseStrict(result);
				final ArrayList<Options> filters = options.getOptionsList("filters");

				// A separator is emitted only when a non-null group differs from the previous one,
				// and positions count up from 1 across separators and items. For groups A, A, B,
				// null the result is separator A at 1, items at 2 and 3, separator B at 4, and
				// items at 5 and 6. The null-group filter gets no separator and stays under B.
				String group = null;
				int insertIndex = 1;

				for (final Options filter : filters) {
					final String filterGroup = filter.getString("group");
					if (filterGroup != null && !filterGroup.equals(group)) {
						addSeparator(insertIndex++, filterGroup);
						group = filterGroup;
					}

					addFilterItem(insertIndex++, filter);
				}

				showLoading(false);

				isLoaded = true;

				// The popup grew after it may already have been placed, so it is repositioned, but
				// only while visible.
				if (isShowing()) {
					updatePosition();
				}
			}

			@Override
			public final void onFailure(final Throwable t) {
				showLoading(false);
				
				// Clearing the flag without setting isLoaded lets the next open retry the request.
				isLoading = false;
				super.onFailure(t);
			}
			
		}

		private boolean isLoaded = false;
		private boolean isLoading = false;
		private Anchor loading;

		public FilterMenuPanel() {
			super(true, false);

			setPosition(Position.DOWN_RIGHT);

			addDefaultItems();
		}

		private void addDefaultItems() {
			loading = new Anchor(i18n.core.contextmenu_loading_placholder_text());
			loading.addStyleName("menu-item-loading");
			addItem(-1, loading);
		}

		private void showLoading(final boolean show) {
			loading.setVisible(show);
		}

		@Override
		public void onOpen() {
			loadFilters();

			super.onOpen();
		}

		private void loadFilters() {
			// Stops a second request while one is pending, and stops any reload after a successful
			// load.
			if (isLoaded || isLoading) {
				return;
			}
			isLoading = true;

			showLoading(true);

			final SdkServiceAsync sdk = ServiceFactory.getSdkService();
			sdk.evalSdlTemplate("com.bralatix.sdl.gwtrpc.data.filtermenu#json", getFiltersRequestVariables(),
					getFilterMenuRequestCallback());
		}

		private final HashMap<String, String> getFiltersRequestVariables() {
			final HashMap<String, String> vars = new HashMap<String, String>();

			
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

		private void addFilterItem(final int insertIndex, final Options filter) {
			// The label falls back to the filter's name when it has no display_name.
			addItem(insertIndex, filter.getString("className"),
					filter.getString("display_name", filter.getString("name")), onFilterSelect(filter));
		}

		private Command onFilterSelect(final Options filter) {
			return new OpenSearchFilterFormDialogCommand(filter);
		}

	}

	/**
	 * Sets the group's to be included and/or excluded by the filter menu.
	 * 
	 */
	public void setGroups(final String groupsInclude, final String groupsExclude) {
		this.groupsInclude = groupsInclude;
		this.groupsExclude = groupsExclude;
	}

}
