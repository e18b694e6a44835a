/*
 * Titles a user profile view for the target user of the default journal request. init reads an
 * optional title pattern, a view name, and a current-user view name that falls back to the view
 * name. getHtmlTitle joins these parts with " > ": the profile user's name (placed into the
 * pattern when one is set), the view name formatted with that name, and any single target section
 * title. The page title is the user's name alone.
 */
package com.bralatix.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.Section;
import com.bralatix.sdk.view.TitleProvider;

import java.io.IOException;
import java.text.MessageFormat;

public class UserProfileTitles extends TitleProvider
{
   public final static String TITLE_PATTERN   = "titlepattern";
   public final static String VIEWNAME        = "viewname";
   public final static String VIEWNAME_CURRENT_USER = "viewname_current_user";


   private String titlePattern_    = null;
   private String viewName         = null;

   /** View name used when the profile belongs to the current user. */
   private String viewNameCurrentUser = null;


   @Override
   public void init(Context context)
   {
      super.init(context);

      titlePattern_ = context.getViewAssembly().getConfiguration().getProperty(TITLE_PATTERN);
      viewName      = context.getViewAssembly().getConfiguration().getProperty(VIEWNAME);
      // Without viewname_current_user, the own profile and other profiles use the same view name.
      viewNameCurrentUser = SimpleProperties.loadString(context.getViewAssembly().getConfiguration(),
                                                        VIEWNAME_CURRENT_USER,
                                                        viewName);
   } // end init


   public User getProfileUser()
   {
      User user = context.getDefaultJournalRequest().getTargetUser();
      // With no target user, the SDK factory's user for id -1 is returned instead, and callers
      // check isValid themselves.
      if (user == null)
         return context.getSdkFactory().createUser(-1);
      return user;
   } // end getProfileUser


   public String getProfileUserName()
   {
      User user = getProfileUser();
      String ret;
      if (user == null || !user.isValid())
         ret = (i18n.core("Error")
                + ": "
                + i18n.core("userprofile_view_title_error_message_no_such_user_id",
                            new String[]{context.getFormParser().getTargetUser(context)}));
      else
      {
         String userName = user.getName();
         String dispName = user.getDisplayName();
         // The display name alone is shown when it equals the account name; display name "Site
         // Admin" with name "admin2" becomes "Site Admin (admin2)".
         ret = userName.equals(dispName) ? dispName : (dispName + " (" + userName + ")");
      }
      return ret;
   } // end getProfileUserName


   /** Get the HTML title */
   @Override
   public String getHtmlTitle()
   {
      String profileName = getProfileUserName();
      StringBuilder ret = titlePattern_ == null
                          ? new StringBuilder(profileName)
                          : new StringBuilder(MessageFormat.format(titlePattern_, profileName));

      String name = (context.getUser().equals(getProfileUser())
                     ? viewNameCurrentUser
                     : viewName);
      if (name != null)
      {
         ret.append(" > ");
         // The view name is itself a pattern with the profile name as {0}, so "{0} activity"
         // yields "... > Site Admin (admin2) activity".
         ret.append(MessageFormat.format(name, profileName));
      }

      String singleSectionTitle = HomeTitles.getSingleTargetSectionTitle(context);
      if (singleSectionTitle != null)
      {
         ret.append(" > ");
         ret.append(singleSectionTitle);
      }

      return ret.toString();
   } // end getHtmlTitle


   @Override
   public String getPageTitle()
   {
      return getProfileUserName();
   } // end getPageTitle


   @Override
   public String getPageDescription(String format)
   throws IOException
   {
      String ret;

      Section s = HomeTitles.getSingleTargetSection(context);
      if (s != null)
         ret = s.getDescription();
      else
         ret = super.getPageDescription(format);

      return ret;
   } // end getPageDescription
} // end class UserProfileTitles
