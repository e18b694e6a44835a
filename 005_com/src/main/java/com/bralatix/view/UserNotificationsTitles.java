/*
 * Describes a user's notifications page. A single target section's description comes first, then a
 * text chosen by whether the profile user is the current user and active, then the
 * UserProfileTitles description. For html output, when the security manager's checkUserAdminQ
 * accepts the profile user, the text gains a link whose opening a tag points at that user's
 * subscription settings.
 */
package com.bralatix.view;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.StringWriteUtil;
import com.bralatix.sdk.view.Section;

import java.io.IOException;

public class UserNotificationsTitles
   extends UserProfileTitles
{

   @Override
   public String getPageDescription(String format) throws IOException
   {
      String ret;

      Section s = HomeTitles.getSingleTargetSection(context);
      if (s != null)
         ret = s.getDescription();
      else
      {
         ret = getNotificationPageDescription(format);
         if (ret == null)
            ret = super.getPageDescription(format);
      }

      return ret;
   } // end getPageDescription


   protected final String getNotificationPageDescription(String format)
   {
      User user = getProfileUser();
      User currentUser = context.getUser();
      String ret;
      // Invalid or non-named users give null, which sends getPageDescription on to the parent
      // description.
      if (user == null || !user.isValid() || !user.isNamedAccount())
         ret = null;
      else if (user.equals(currentUser))
      {
         ret = i18n.core("gwtrpc_subtab_watchlist_description_own");

         if ("html".equals(format) && context.getSecurityManager().checkUserAdminQ(user))
            ret += " " + i18n.core("gwtrpc_subtab_watchlist_description_own_automatic_notification_settings_link", new String[]{getAutomaticNotificationSubscriptionSettingsATag(user), "</a>"});
      }
      else
      {
         if (!user.isActive())
            ret = i18n.core("gwtrpc_subtab_watchlist_description_other_inactive");
         else
         {
            ret = i18n.core("gwtrpc_subtab_watchlist_description_other");

            if ("html".equals(format) && context.getSecurityManager().checkUserAdminQ(user))
               ret += " " + i18n.core("gwtrpc_subtab_watchlist_description_other_automatic_notification_settings_link", new String[]{getAutomaticNotificationSubscriptionSettingsATag(user), "</a>"});
         }
      }
      return ret;
   } // end getNotificationPageDescription


   protected final String getAutomaticNotificationSubscriptionSettingsATag(final User user)
   {
      TractionUrl url = context.getUrl().copy();
      url.setParameter("user_tab", "user_subscriptions_watchlist");
      url.stickParameter("user_tab");
      // user_tab is set and made sticky on the URL returned by copy() before its generator builds
      // the subscriptions settings address; the opening tag is printed with no extra attributes.
      return StringWriteUtil.getPrintedString(out->
                                                 HtmlUtil.printBeginLink(out,
                                                                         url.getUrlGenerator().userSettings(user, "subscriptions"),
                                                                         ImmutableMap.of()));
   } // end getAutomaticNotificationSubscriptionSettingsATag
} // end class UserNotificationsTitles
