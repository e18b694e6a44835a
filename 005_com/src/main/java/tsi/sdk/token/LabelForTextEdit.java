/*
 * Writes label tokens as "[[selector]]" text for an edit box, and hands every other token to
 * RSRenderer. A label is written only when the context has a nonzero item id. With
 * CheckLabelPermission set and a user context present, it is skipped unless the user can read the
 * label's project and can also author or reclassify in it.
 */
package tsi.sdk.token;

import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.token.LabelToken;
import com.bralatix.sdk.token.RSRenderer;
import com.bralatix.sdk.token.RenderOption;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.EnumSet;

public class LabelForTextEdit extends RSRenderer {

  @Override
  public void render(Token token, TokenContext tokenContext, PrintWriter out)
     throws IOException {
    if (! (token instanceof LabelToken))
      super.render(token, tokenContext, out);
    else if (tokenContext.getItemId() != 0) {
      EnumSet<RenderOption> options = tokenContext.getRenderOptions();

      LabelToken labelToken = (LabelToken)token;
      LabelName labelName = labelToken.getLabelName();
      TractionSecurityManager security = null;

      if (options.contains(RenderOption.CheckLabelPermission)) {
        UserContext context = tokenContext.getContext();
        if (context != null) {
          security = context.getSecurityManager();
          Project labelProj = labelName.getProject();

          // Read access alone is not enough; the label is dropped unless the user may also author
          // or reclassify.
          if ((! security.checkReadQ(labelProj)) || ((! security.checkAuthorQ(labelProj)) && (! security.checkReclassifyQ(labelProj))))
            return;
        }
      }

      String catstr = null;

      // Without FullyQualifyLabels, the selector is formatted relative to the current item's
      // project.
      if (options.contains(RenderOption.FullyQualifyLabels))
        catstr = labelName.getRapidSelectorFormat();
      else
        catstr = labelName.getRapidSelectorFormat(tokenContext.getTractionId().getProject());

      out.print("[[");
      out.print(catstr);
      out.print("]]");
    }
  }
}
