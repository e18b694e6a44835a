/*
 * Extends the profile titles with a page description for a user's notification watchlist.
 * getPageDescription tries three sources in order: the single target section's description, then
 * getNotificationPageDescription, then the parent's description. The notification text is one of
 * three localized strings: own, other-inactive, or other-active. For the "html" format, when the
 * current user passes checkUserAdminQ for the profile user, the own and other-active texts also
 * get a link sentence. That link's opening tag comes from
 * getAutomaticNotificationSubscriptionSettingsATag.
 */
package com.bralatix.view;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.PrintWriter;

public class UserNotificationsTitles extends UserProfileTitles {

    public UserNotificationsTitles(ViewAssembly view) {
        super(view);
    }

    /**
     * Use all the strings from subscription settings to show this.
     */
    @Override
    public String getPageDescription(String format) {

        Section s = HomeTitles.getSingleTargetSection(this.context);

        if (s != null) {
            return s.getDescription();
        }

        String desc = getNotificationPageDescription(format);

        if (desc == null) {
            desc = super.getPageDescription(format);
        }

        return desc;
    }

    protected final String getNotificationPageDescription(String format) {
        User user = this.getProfileUser();

        // A null, invalid or non-named user gives null, which makes getPageDescription fall back
        // to the parent description.
        if ((user == null) || !user.isValid() || !user.isNamedAccount()) {
            // not a valid user
            return null;
        }

        // The own-page check comes before the active check, so users viewing their own page never
        // get the inactive text, even if they are not active.
        if (user.equals(this.context.getUser())) {
            // the user is viewing their own notifications; user admins also get a settings link
            StringBuilder ret = new StringBuilder(i18n.core("gwtrpc_subtab_watchlist_description_own"));

            // Other formats get only the plain sentence, because the appended text carries HTML
            // anchor tags.
            if ("html".equals(format) && this.context.getSecurityManager().checkUserAdminQ(user)) {
                ret.append(" ");
                // The opening anchor and "</a>" are passed as the two arguments of the localized
                // link string.
                ret.append(i18n.core("gwtrpc_subtab_watchlist_description_own_automatic_notification_settings_link",
                                     new String[] {getAutomaticNotificationSubscriptionSettingsATag(user), "</a>"}));
            }

            return ret.toString();
        }

        else if (!user.isActive()) {
            return i18n.core("gwtrpc_subtab_watchlist_description_other_inactive");
        }

        ///////////////////////////////////////////////

        // Show the description for another active user, with a settings link for user admins.

        StringBuilder ret = new StringBuilder(i18n.core("gwtrpc_subtab_watchlist_description_other"));

        if ("html".equals(format) && this.context.getSecurityManager().checkUserAdminQ(user)) {
            ret.append(" ");
            ret.append(i18n.core("gwtrpc_subtab_watchlist_description_other_automatic_notification_settings_link",
                                 new String[] {getAutomaticNotificationSubscriptionSettingsATag(user), "</a>"}));
        }

        return ret.toString();
    }

    /**
     * Returns the opening link tag for navigating to the user's
     * subscription settings.
     */
    protected final String getAutomaticNotificationSubscriptionSettingsATag(User user) {

        // Parameters are set on a copy, so the request's own URL is left unchanged.
        TractionUrl url = this.context.getUrl().copy();
        url.setParameter("user_tab", "user_subscriptions_watchlist");
        url.stickParameter("user_tab");

        // Renders only the opening anchor tag, through a PrintWriter, into a string. Its target is
        // the user's "subscriptions" settings URL from the copied URL's generator, with no extra
        // attributes.
        return StringWriteUtil.getPrintedString((PrintWriter pr) -> HtmlUtil.printBeginLink(pr,
                                                                                            url.getUrlGenerator().userSettings(user,
                                                                                                                               "subscriptions"),
                                                                                            ImmutableMap.of()));
    }
}
