/*
 * Ties an admin settings page to one handler page, named by a configuration name of the form
 * "<handler id>_<page name>". setConfiguration splits that name into the type and page fields that
 * every other method reads, so it must run first. The type picks the setting level, the URL
 * builder and the display names.
 */
package tsi.ui;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.SettingType;

import core.traction.Engine;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Objects;

/**
 * This class represents the way to navigate to a page in the admin handler.
 */
public final class AdminHandlerPage extends AdminPage {

	private volatile HandlerType type;
	private volatile String pageName;

	@Override
	public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		// For "admin_general" this gives ["admin", "general"], and fromId matches "admin"
		// case-insensitively to PROJECT_SETUP; "admin_a_b" has three parts and is rejected.
		String[] names = config.getName().split("_");

		if (names.length != 2 || HandlerType.fromId(names[0]) == null) {
			errorStream.println("No handler type from ID? " + Arrays.toString(names));
			// True goes with the printed message; a usable name returns false.
			return true;
		}
		return false;
	}

	@Override
	public final void setConfiguration(Configuration config) {
		super.setConfiguration(config);

		// Relies on the two-part form checked by validateConfiguration: a name with no '_' leaves
		// names[1] out of range, and an unknown id leaves type null.
		String[] names = config.getName().split("_");

		type = HandlerType.fromId(names[0]);
		pageName = names[1];
	}

	@Override
	public final String getDisplayName() {
		StringBuilder ret = new StringBuilder();

		// Reads as "<page display name> (<handler display name>)".
		ret.append(type.getPageDisplayName(pageName));
		ret.append(" (");
		ret.append(type.getDisplayName());
		ret.append(")");
		return ret.toString();
	}

	@Override
	public final SettingType getMasterSettingType() {
		switch (type) {
		case USER_SETUP:
			return SettingType.USER;
		case PROJECT_SETUP:
			return SettingType.PROJECT;
		default:
			return SettingType.SERVER;
		}
	}

	@Override
	public final String getUrl(Context context, TractionUrlGenerator urlgen, String key) {
		// The key is read per type: a user id, a project id or name, or not used for server setup.
		switch (type) {
		case USER_SETUP:
			return urlgen.userSettings(Engine.atoms.getUserFromId(key), pageName);
		case PROJECT_SETUP:
			return urlgen.projectSetup(Engine.atoms.getProjectFromIdOrName(key), pageName);
		case SERVER_SETUP:
			return urlgen.serverSetup(pageName);
		default:
			return null;
		}
	}

	@Override
	public final String getUrlForAdminObject(Context context, TractionUrlGenerator urlgen, String key,
			String containerAliasPrefix, AdminObject adminObject) {
		urlgen = getCleanHandlerUrlGenerator(context, urlgen, key);
		return urlgen.handlerAdminObject(context, key, type.getId(), pageName, containerAliasPrefix,
				adminObject.getName());
	}

	@Override
	public final String getUrlForAdminObjectCollection(Context context, TractionUrlGenerator urlgen, String key,
			String containerAliasPrefix, AdminObjectCollection collection) {

		urlgen = getCleanHandlerUrlGenerator(context, urlgen, key);

		return urlgen.handlerAdminObjectCollection(context, key, type.getId(), pageName, containerAliasPrefix,
				collection.getName());
	}

	private final TractionUrlGenerator getCleanHandlerUrlGenerator(Context context, TractionUrlGenerator urlgen,
			String key) {
		CTractionUrl url = urlgen.getUrl(context);

		// When the request already shows this same handler page, the generator is swapped for a
		// clean one before the link is built.
		if (isSameHandlerAndPage(url)) {
			urlgen = getCleanUrlGenerator(context, urlgen);
		}

		// For personal setup, a userid parameter equal to key is removed from a copy of the URL,
		// and links are built from that copy's generator; the comparison uses the original request
		// URL even if the generator was swapped above.
		if (type == HandlerType.USER_SETUP
				&& SimpleProperties.loadString(url, "userid", "").equals(key)) {
			TractionUrl noUserId = urlgen.getUrl(context).copy();

			noUserId.removeParameter("userid");
			urlgen = noUserId.getUrlGenerator();
		}
		return urlgen;
	}

	private final boolean isSameHandlerAndPage(CTractionUrl url) {
		// Both must match with case-sensitive equals, unlike fromId, which ignores case.
		if (type.getId().equals(url.getHandler())) {
			if (pageName.equals(url.getPage())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final String getLocationDisplayName() {
		return type.getDisplayName() + " > " + type.getPageDisplayName(pageName);
	}

	@Override
	public final String toString() {
		return getLocationDisplayName();
	}

	@Override
	public final boolean equals(Object other) {
		if (other == null || !(other instanceof AdminHandlerPage)) {
			return false;
		}

		AdminHandlerPage otherPage = (AdminHandlerPage) other;

		// Two pages are equal when type and page name match; hashCode hashes the same pair.
		return type.equals(otherPage.type) && pageName.equals(otherPage.pageName);
	}

	@Override
	public final int hashCode() {
		return Objects.hash(type, pageName);
	}

	public final String getHandlerName() {
		return type.getId();
	}

	public final String getPageName() {
		return pageName;
	}

}
