/*
 * Renders a user details page for the username URL parameter through the generated userDetails
 * template. Its write methods are called in a fixed order: open, stylesheets, after-stylesheets,
 * title, after-title, then the setup-link and email sections. An unknown name is shown as given,
 * with the inactive title and a no-user message. Full name, emails, the SDL profile block for
 * non-visitors and the description appear only when the viewer has address-book access.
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
import com.bralatix.sdk.view.ViewGenUtil;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.view.html.userDetails;

public class UserDetails extends TractionView {

   private static final String USERNAME = "username";

   /**
    * SDL spec evaluated with the target user's id in scope to render the profile block.
    */
   private static final String SDL_SPEC_USER_DETAILS_PROFILE_BLOCK = "com.bralatix.sdl.admin.userdetails#userprofile";

   @Override
public void generate() throws IOException {
      PrintWriter out = context.getWriter();
      ViewGenUtil util = context.getViewGenUtil();
      CTractionUrl url = context.getUrl();
      // A missing parameter yields an empty name, and invalidToNull turns an invalid user into
      // null, so null below means no such user.
      String targetUserName = SimpleProperties.loadString(url, USERNAME, "");
      User targetUser = HasBasicProperties.invalidToNull(context.getSdkFactory().createUser(targetUserName));
      userDetails ud = new userDetails();
      String showUserName;
      if (targetUser == null) {
         showUserName = StringUtils.defaultString(targetUserName);
      }
      else {
         showUserName = targetUser.getName();
      }
      ud.writeOpen(out, showUserName);
      util.writeDialogStylesheets(out);
      out.print(context.getUserAgent().getProperty("modern_dialog_styles"));
      util.writeOldStylesheetLinks(out);
      ud.writeAfterStylesheets(out);
      // The inactive title is used both for inactive users and when no user was found.
      if ((targetUser != null) && targetUser.isActive()) {
         ud.writeActivePageTitle(out, showUserName);
      }
      else {
         ud.writeInactivePageTitle(out, showUserName);
      }
      ud.writeAfterPageTitle(out);
      if (targetUser == null) {
         ud.writeAfterSetupLink(out, i18n.core("userdetails_no_user_specified_message"));
      }
      else {
         TractionSecurityManager security = context.getSecurityManager();
         // Only non-visitor users get a settings link, and only for user admins.
         if ((!targetUser.isVisitor()) && security.checkUserAdminQ(targetUser)) {
            // The settings link is generated from urlCopy with h_referer emptied.
            TractionUrl urlCopy = url.copy();
            // Clear the referer parameter on the settings link.
            urlCopy.setParameter("h_referer", "");
            ud.writeSetupLink(out, urlCopy.getUrlGenerator().userSettings(targetUser));
         }
         if (security.checkAccessAddressBookQ()) {
            ud.writeAfterSetupLink(out, targetUser.getFullName());
            for (String email: targetUser.getEmailAddresses(context)) {
               ud.writeEmail(out, email, "");
            }
            if (! targetUser.isVisitor()){
            	// The evaluator writes the profile block straight to out, between the emails and
            	// the description.
            	SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, SDL_SPEC_USER_DETAILS_PROFILE_BLOCK );
	            eval.getScope ().putIntProperty ("userid", targetUser.getId());
	            eval.eval (out);
            } 
            
            ud.writeAfterEmails(out, targetUser.getDescription());
         }
         else {
         // Empty strings keep the template's write sequence intact when the address book is
         // hidden.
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
