package tsi.sdk.view;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

/**
 * {@code tractionapp/type/userprofilesearch}.
 * <p>
 * Supports redirection to a search based on other view types anticipating
 * results of a single person or to an alternate search page.
 */
public class UserProfileSearch extends TractionView {

	/**
	 * parameter that passes the user id
	 * <p>
	 * <i>{@value}</i>
	 */
	public static final String	PARAM_USERID	= "userid";

	/**
	 * parameter that passes the search term
	 * <p>
	 * <i>{@value}</i>
	 */
	public static final String	PARAM_USER		= "user";

	/**
	 * parameter that passes the Rec
	 * <p>
	 * <i>{@value}</i>
	 */
	public static final String	PARAM_REC		= "rec";

	public UserProfileSearch(ViewAssembly viewParent) {
		super(viewParent);
	}

	@Override
	public void generate() throws IOException {
		CTractionUrl url = context.getUrl();
		SdkFactory sdk = context.getSdkFactory();
		User uniquelyIdentified = null;
		// Precedence: the "user" search term, then "userid", then "rec". Only the first one
		// present is used.
		String user = url.getParameter(PARAM_USER);
		if (user != null) {
			/*
			 * highest precedence anything that's left means the server was
			 * unable to uniquely ID; go do a search by that string
			 */
			uniquelyIdentified = sdk.createUser(user);
		} else {
			// -101 marks an absent userid so that it is told apart from real ids.
			int userid = SimpleProperties.loadInt(url, PARAM_USERID, -101);
			if (userid != -101) {
				/* next precedence */
				uniquelyIdentified = sdk.createUser(userid);
			} else {
				userid = SimpleProperties.loadInt(url, PARAM_REC, -101);
				if (userid != -101) {
					uniquelyIdentified = sdk.createUser(userid);
				}
			}
		}
		String destinationUrl;
		// With no valid unique match, the request goes to the results search with the same term,
		// which may be null when only an id was given.
		if ((uniquelyIdentified == null) || !uniquelyIdentified.isValid()) {
			/*
			 * mod the current request url to make the search
			 */
			TractionUrl mod = url.copy();
			mod.setParameter(PARAM_USER, user);
			mod.setType("userprofileresults");
			// Keeps nexttype so the results page can still go on to the requested view.
			mod.stickParameter("nexttype");
			destinationUrl = mod.toString();
		} else {
			String nexttype = url.getParameter("nexttype");
			// With no nexttype, or with "userprofile", the request goes to the standard user
			// details page. Otherwise the chosen view is opened with the user id as rec.
			if ((nexttype == null) || nexttype.equals("userprofile")) {
				destinationUrl = url.getUrlGenerator().userDetails(uniquelyIdentified);
			} else {
				TractionUrl mod = url.copy();
				mod.setType(nexttype);
				mod.setRec(String.valueOf(uniquelyIdentified.getId()));
				destinationUrl = mod.toString();
			}
		}
		context.sendRedirectAndCompleteView(destinationUrl);
	}

	@Override
	public int getVolumeIndex() {
		return 0;
	}

}
