/*
 * Offers a new-article action tied to the purchase-request project named in the journal
 * properties. The inner display resolves that project, shows the tool only to users who pass the
 * author check on it, and writes its id into the form defaults as "projid". createActionDisplay
 * gives each context its own display.
 */
package com.bralatix.purchaserequest.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.view.action.NewArticle;

public class NewPurchaseRequest extends NewArticle {

  private final class Display extends NewArticleDisplay {

    private static final String JOURNAL_PROP_NAME_PURCHASE_REQUEST_PROJECT_ID =
      "purchaserequest_project";

    protected Display(Context context) {
      super(context);
    }

    private final Project getPurchaseRequestProject() {
      // A missing property yields -1, which is still passed to createProject; a null or invalid
      // project makes this method return null.
      int projId =
        SimpleProperties.loadInt(context.getJournal().getJournalProperties(),
            JOURNAL_PROP_NAME_PURCHASE_REQUEST_PROJECT_ID,
            -1);

      Project proj = context.getSdkFactory().createProject(projId);

      if ((proj == null) || (!proj.isValid())) {
        return null;
      }

      return proj;
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.view.ViewActionDisplay#showToolMode()
     */
    public int showToolMode() {
      Project purchaseRequestProject = getPurchaseRequestProject();

      if (purchaseRequestProject == null) {
        // The tool-mode value is 0 both when no project is configured and when the author check
        // fails.
        return 0;
      }

      if (context.getSecurityManager().checkAuthorQ(purchaseRequestProject)) {
        return super.showToolMode();
      }

      return 0;
    }

    protected void modifyNormalGwtActionProperties(GetPutProperty gwtActionProps) {
      Project proj = getPurchaseRequestProject();

      if (proj == null) {
        // Without a project even the inherited property changes are skipped, because the super
        // call comes after this check.
        return;
      }

      super.modifyNormalGwtActionProperties(gwtActionProps);

      SimpleProperties.saveInt(getGwtActionPropertiesFormDefaults(
            gwtActionProps), "projid", proj.getId());
    }
  }

  public NewPurchaseRequest(Configuration config) {
    super(config);
  }

  public ViewActionDisplay createActionDisplay(Context context) {
    return new Display(context);
  }
}
