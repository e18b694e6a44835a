package com.bralatix.view;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;
import com.bralatix.sdk.view.ViewAssembly;

import java.text.MessageFormat;

/**
 *
 * Display the name of the target user as the title, optionally
 * formatted with a title pattern and followed by a view name.
 */
public class UserProfileTitles extends TitleProvider {

    public static final String TITLE_PATTERN = "titlepattern";

    public static final String VIEWNAME = "viewname";
    public static final String VIEWNAME_CURRENT_USER = "viewname_current_user";

    ////////////////////////////////////////////////////////////

    // this is a msg format string, for the name
    private final String titlePattern_;

    // optional view name to append
    private final String viewName;
    private final String viewNameCurrentUser;

    ////////////////////////////////////////////////////////////

    public UserProfileTitles(ViewAssembly view) {
        super(view);

        Configuration config = view.getConfiguration();

        titlePattern_ = config.getProperty(TITLE_PATTERN);
        viewName = config.getProperty(VIEWNAME);
        // The current-user view name defaults to the general view name when unset.
        viewNameCurrentUser = SimpleProperties.loadString(config, VIEWNAME_CURRENT_USER, viewName);

    }

    /**
     * Fetch the user for this profile
     */
    public User getProfileUser() {

        // if there is no target user, create a user with the ID -1

        User ret = this.context.getDefaultJournalRequest().getTargetUser();

        // A missing target user becomes user -1, so callers get a user object rather than null.
        // Validity checks decide the error text.
        if (ret == null) {
            ret = this.context.getSdkFactory().createUser(-1);
        }

        return ret;
    }

    /**
     * Get the user name.  This will include an error if the user
     * is not valid
     */
    public String getProfileUserName() {
        User user = getProfileUser();

        // Invalid users produce an error title naming the requested target user id from the form.
        if ((user == null) || !user.isValid()) {
            return i18n.core("Error") + ": "
                + i18n.core("userprofile_view_title_error_message_no_such_user_id",
                            new String[] { context.getFormParser().getTargetUser() });
        }

        String userName = user.getName();
        String dispName = user.getDisplayName();
        // Shows "Display (login)" only when the names differ, e.g. "Ann Lee (alee)".
        if (userName.equals(dispName)) {
            return dispName;
        }

        return dispName  + " (" + userName + ")";
    }

    ////////////////////////////////////////////////////////////
    // Get the HTML Title -- format the user name with the
    // configured patterns.

    /**
     * Use the user profile as the HTML title, plus the view name
     */
    @Override
    public String getHtmlTitle() {
        String profileName = getProfileUserName();
        StringBuilder ret;

        if (titlePattern_ == null) {
            ret = new StringBuilder(profileName);
        } else {
            ret = new StringBuilder(MessageFormat.format(titlePattern_, profileName));
        }

        // Picks the view name by whether the viewer is the profile user. The name is also a
        // MessageFormat pattern with {0} as the profile name.
        String name = context.getUser().equals(this.getProfileUser())
            ? viewNameCurrentUser
            : viewName;

        if (name != null) {
            ret.append(" > ");
            ret.append(MessageFormat.format(name, profileName));
        }

        // The single target section title always comes last.
        String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle(this.context);

        if (singleSectionTitle != null) {
            ret.append(" > ");
            ret.append(singleSectionTitle);
        }

        return ret.toString();
    }

    //////////////////////////////////////////////////
    // get the page-specific titles

    /**
     * The page title is the profile user name
     */
    @Override
    public String getPageTitle() {
        return getProfileUserName();
    }

    @Override
    public String getPageDescription(String format) {

        Section s = HomeTitles.getSingleTargetSection(this.context);

        if (s != null) {
            return s.getDescription();
        }

        return super.getPageDescription(format);
    }

}
