/*
 * Renders an HTML page describing the user named by the "username" URL parameter, writing the
 * userDetails template in segments whose calls follow a fixed order from writeOpen through
 * writeAfterEmails. An unknown or invalid name becomes a null user, which still gets a complete
 * page with an inactive title and a no-user message. For a real user, a settings link appears only
 * for non-visitors the current user may administer. Full name, email addresses, the SDL profile
 * block and the description appear only with address book access.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.html.userDetails;

public class UserDetails extends TractionView {

	private static final String	USERNAME					= "username";
	private static final String	SDL_SPEC_USER_DETAILS_PROFILE_BLOCK	= "com.bralatix.sdl.admin.userdetails#userprofile";

	public UserDetails(ViewAssembly parent) {
		super(parent);
	}

	@Override
	public void generate() throws IOException {
		PrintWriter out = context.getWriter();
		ViewGenUtil util = context.getViewGenUtil();
		CTractionUrl url = context.getUrl();
		String targetUserName = SimpleProperties.loadString(url, USERNAME, "");
		// invalidToNull folds an invalid user into null, so every later branch tests only for
		// null.
		User targetUser = HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(targetUserName));
		userDetails ud = new userDetails();
		String showUserName;
		if (targetUser == null) {
			// With no user to ask, the requested name itself is shown; defaultString turns null
			// into an empty string.
			showUserName = StringUtils.defaultString(targetUserName);
		} else {
			showUserName = targetUser.getName();
		}
		ud.writeOpen(out, showUserName);
		util.writeDialogStylesheets(out);
		out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
		util.writeOldStylesheetLinks(out);
		ud.writeAfterStylesheets(out);
		// A missing user takes the same inactive title as a deactivated one.
		if (targetUser == null || !targetUser.isActive()) {
			ud.writeInactivePageTitle(out, showUserName);
		} else {
			ud.writeActivePageTitle(out, showUserName);
		}
		ud.writeAfterPageTitle(out);
		if (targetUser == null) {
			// The no-user message is passed where the full name goes, so the template still closes
			// its sections.
			ud.writeAfterSetupLink(out, i18n.core("userdetails_no_user_specified_message"));
		} else {
			TractionSecurityManager security = context.getSecurityManager();
			if (!targetUser.isVisitor() && security.checkUserAdminQ(targetUser)) {
				// The referer parameter is cleared on a copy, so the current request URL is not
				// changed by building the settings link.
				TractionUrl urlCopy = url.copy();
				urlCopy.setParameter("h_referer", "");
				ud.writeSetupLink(out, urlCopy.getUrlGenerator().userSettings(targetUser));
			}
			if (security.checkAccessAddressBookQ()) {
				ud.writeAfterSetupLink(out, targetUser.getFullName());
				for (String email : targetUser.getEmailAddresses(context)) {
					ud.writeEmail(out, email, "");
				}
				if (!targetUser.isVisitor()) {
					// The profile block is evaluated with the target's id in its scope and writes
					// straight into the page.
					SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, SDL_SPEC_USER_DETAILS_PROFILE_BLOCK);
					eval.getScope().putIntProperty("userid", targetUser.getId());
					eval.eval(out);
				}
				ud.writeAfterEmails(out, targetUser.getDescription());
			} else {
				// Both closing segments are still written, with empty text, so the page structure
				// stays complete.
				ud.writeAfterSetupLink(out, "");
				ud.writeAfterEmails(out, "");
			}
		}
	}

	@Override
	public int getVolumeIndex() {
		return 0;
	}

}
