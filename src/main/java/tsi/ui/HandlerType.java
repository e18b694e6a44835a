package tsi.ui;

import com.bralatix.sdk.i18n;

import java.util.function.UnaryOperator;

import tsi.ui.admin.AdminHandler;
import tsi.ui.serversetup.ServerSetup;
import tsi.ui.usersetup.UserSetup;

/**
 * Enumerates the different types of (admin) handlers. This class is
 * responsible for retrieving the information for each (admin) handler page
 * based on the handler type and page name being passed in.
 */
public enum HandlerType {

	/**
	 * Each constant has the handler ID used in URLs and configuration names, an i18n resource key
	 * for its display name, and a lookup from page name to display name.
	 */
	SERVER_SETUP("serversetup", "Server_Setup", ServerSetup.PAGE_NAME_2_DISPLAY_NAME),
	PROJECT_SETUP("admin", "Project_Setup", AdminHandler.PAGE_NAME_2_DISPLAY_NAME),
	USER_SETUP("personalsetup", "Personal_Setup", UserSetup.PAGE_NAME_2_DISPLAY_NAME);

	private final String id;
	private final String resourceName;
	private final UnaryOperator<String> pageDisplayNameProvider;

	private HandlerType(String id, String resourceName, UnaryOperator<String> pageDisplayNameProvider) {
		this.id = id;
		this.resourceName = resourceName;
		this.pageDisplayNameProvider = pageDisplayNameProvider;
	}

	/**
	 * Retrieves the {@code HandlerType} corresponding to a given ID.
	 * 
	 * @param id the given ID
	 * @return the {@code HandlerType} corresponding to a given ID
	 */
	public static final HandlerType fromId(String id) {
		if (id == null) {
			return null;
		}

		for (HandlerType t : values()) {
			// IDs match ignoring case, so "Admin" and "admin" both give PROJECT_SETUP.
			if (t.id.equalsIgnoreCase(id)) {
				return t;
			}
		}
		// Unknown IDs give null, which AdminHandlerPage treats as an invalid configuration.
		return null;
	}

	/**
	 * Retrieves the ID of this {@code HandlerType}.
	 * 
	 * @return the ID of this {@code HandlerType}
	 */
	public final String getId() {
		return this.id;
	}

	/**
	 * Retrieves the display name of this {@code HandlerType}.
	 * 
	 * @return the display name of this {@code HandlerType}
	 */
	public final String getDisplayName() {
		return i18n.core(this.resourceName);
	}

	/**
	 * Retrieves the display name for the given page name.
	 * 
	 * @param pageName the page name
	 * @return the display name for the given page name
	 */
	public final String getPageDisplayName(String pageName) {
		return this.pageDisplayNameProvider.apply(pageName);
	}
}
