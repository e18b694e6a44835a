/*
 * Builds the admin feedback-details page after a server-admin check. Runtime information is
 * formatted into a text buffer, and in full mode the current database and license information are
 * appended. The text reaches the SDL template as the "details" variable.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;

import tsi.admin.CRuntimeInfo;
import tsi.admin.ServerAdmin;
import tsi.config.NormalSkinFactory;
import tsi.sdk.Context_;

public class FeedbackDetails extends TractionView {

   public static final String PARAM_DETAIL = "detail";
   public static final String DETAIL_FULL = "full";
   
   private static final String FEEDBACK_DETAILS_SDL_TEMPLATE_SPEC =
           "com.bralatix.sdl.admin.feedbackdetails";

   
   protected void init(Context context) {
      super.init(context);
   }

   public void generate() throws IOException {
      try {
         // Only server admins may see these details; on failure, bail lets the exception handle
         // the response for this context.
         context.getSecurityManager().checkServerAdminX();   
      } catch (AuthenticationException e) {
         e.bail(context);
      }

      TractionOutputStream out = context.getOutputStream();
      SdlEvaluator sdl = context.getSdlFactory().createSdlEvaluator(context, FEEDBACK_DETAILS_SDL_TEMPLATE_SPEC);

      String detail = context.getUrl().getParameter(PARAM_DETAIL);
      // Any value other than exactly "full" gives the brief form: "?detail=full" is full, while a
      // missing parameter or "FULL" is brief, since equals is case-sensitive.
      boolean brief = !DETAIL_FULL.equals(detail);
            
      // The cast requires the context to be a Context_, because its raw request is needed to load
      // the runtime info.
      Context_ ctx = (Context_)context;
      
      StringBuilder feedback = new StringBuilder();
      CRuntimeInfo.load(ctx.req, NormalSkinFactory.getSkin(
            "feedbackdetails", ctx)).formatForFeedback(feedback, brief, "\n");
      if (!brief) {
         // The database section is added only when a current database is set, so a server without
         // one still renders.
         if(ServerAdmin.getDbList().hasCurrent()) {
            ServerAdmin.getDbList().getCurrent().formatForFeedback(feedback,"\n");
         }
         ServerAdmin.getLicenseInfo().formatForFeedback(feedback, "\n");
      }
      sdl.setVariable("details", feedback.toString());
      sdl.eval(out);
      
      out.flush();
   }
   
   public int getVolumeIndex() {
      return 0;
   }

}
