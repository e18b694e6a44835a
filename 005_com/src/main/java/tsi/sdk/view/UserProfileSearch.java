/*
 * Resolves a user from the request URL and redirects the browser; nothing is written directly. The
 * "user" parameter is tried first, then the numeric "userid", then "rec". A valid user leads to
 * the profile page, or to the view named by "nexttype" with the user's id as its record. Otherwise
 * the request goes to the "userprofileresults" view.
 */
package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

/**
 * Allows the user to enter any of several user identifiers and shows the selected user's profile.
 */
public class UserProfileSearch extends TractionView {
	public static final String PARAM_USERID = "userid";
	public static final String PARAM_USER = "user";
	public static final String PARAM_REC = "rec";

	public void generate() throws IOException {
		CTractionUrl url = context.getUrl();
		SdkFactory sdk = context.getSdkFactory();

		// Stays null when none of the three parameters is present, which sends control to the
		// results-page branch below.
		User uniquelyIdentified = null;

		String user = url.getParameter(PARAM_USER);
		if (user != null)
			uniquelyIdentified = sdk.createUser(user);
		else {
			// -101 is the value returned when the parameter is absent, so a request carrying
			// userid=-101 literally is handled as if userid were missing and falls through to
			// "rec".
			int userid = SimpleProperties.loadInt(url, PARAM_USERID, -101);
			if (userid != -101)
				uniquelyIdentified = sdk.createUser(userid);
			else {
				userid = SimpleProperties.loadInt(url, PARAM_REC, -101);
				if (userid != -101)
					uniquelyIdentified = sdk.createUser(userid);
			}
		}

		// An invalid user also takes the results branch, so a name or id that matches nobody ends
		// on the search results rather than an error.
		if (uniquelyIdentified != null && uniquelyIdentified.isValid()) {

			// if a specific nexttype has been requested, navigate to it, otherwise use the
			// default view (which is a user profile)

			String nexttype = url.getParameter("nexttype");
			// nexttype=userprofile is handled exactly like no nexttype at all.
			if (nexttype != null && !nexttype.equals("userprofile")) {
				TractionUrl mod = url.copy();
				mod.setType(nexttype);
				// The target view gets the resolved user's numeric id as its record, whichever of
				// the three parameters identified the user.
				mod.setRec(String.valueOf(uniquelyIdentified.getId()));
				context.getResponse().sendRedirect(mod.toString(), false);
			} else {
				String profile = url.getUrlGenerator().userDetails(uniquelyIdentified);
				context.getResponse().sendRedirect(profile, false);
			}
		} else {
			TractionUrl mod = url.copy();
			// user is null here when the lookup came from "userid" or "rec".
			mod.setParameter("user", user);
			mod.setType("userprofileresults");
			mod.stickParameter("nexttype");
			String results = mod.toString();
			context.getResponse().sendRedirect(results, false);
		}
	}

	public int getVolumeIndex() {
		return 0;
	}

}
