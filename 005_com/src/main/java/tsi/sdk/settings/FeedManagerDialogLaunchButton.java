package tsi.sdk.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

/**
 *  Widget button allowing the invocation of the feed manager dialog in the user setup.
 **/
public class FeedManagerDialogLaunchButton extends Button {

   /**
    * Return whether this button is appropriate to show in the current context,
    * server configuration, or user.
    **/
   public boolean modifyScope(Scope scope) {
      if (!super.modifyScope(scope)) {
         return false;
      }

      // Only shown if the license allows feeds.
      return ServerAdmin.getLicenseInfo().allowFeeds();
   }
}
