/*
 * Plain-text diagnostic for user agent detection. With a ua parameter, it resolves that string
 * through the user agent manager and prints its name and display name. Otherwise the manager
 * writes the current request's detection to the writer.
 */
package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

public final class UserAgentInfo
   extends TractionView
{

   /**
    * Generate UA dump.
    */
   @Override
public final void generate () throws IOException  {
      // The content type is set before the writer is obtained.
      context.getResponse().setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());
      PrintWriter out = context.getWriter();
      String userAgentString = context.getUrl().getParameter("ua");
      if (userAgentString != null) {
         UserAgent ua = ConfigurationManager.getUserAgentManager().getUserAgentFromUserAgentHeader(userAgentString);
         out.print("The requested UA string '");
         out.print(userAgentString);
         out.print("' -> ");
         out.print(ua.getName());
         out.print(" (");
         out.print(ua.getDisplayName());
         out.print(")");
      } else {
         ConfigurationManager.getUserAgentManager().getUserAgent(context.getRequest(), out);
      }
   }


   @Override
   public final int getVolumeIndex() {
      return 0;
   }

}
