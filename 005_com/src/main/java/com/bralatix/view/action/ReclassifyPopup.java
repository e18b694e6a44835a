/*
 * Reclassifies an entry through a popup dialog. The display offers, in order of preference, a GWT
 * form (when the entry's class has a reclassify form factory), an inline script panel, or a
 * separate window. The window's URL is the current URL with its base and type switched to the
 * "reclassifydialog" form and the original type kept under origtype. The handler goes the same way
 * on the server, forwarding the action to the "reclassifydialog" type and redirecting there. Menu
 * visibility follows the reclassify right, and entry menus also need an eligible target.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.HttpResponse;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.IOException;
import java.io.PrintWriter;

public class ReclassifyPopup extends AbstractEntryFormLauncherViewAction {

  protected static class ReclassifyPopupHandler extends ViewActionHandler {
    @Override
    public void execute() throws IOException {
      // The forwarded URL uses the same "reclassifydialog" type that getWindowUrl sets, so both
      // routes reach the same dialog.
      final TractionUrl add = forwardActionToTractionView("reclassifydialog");
      final HttpResponse res = context.getHttpResponse();
      res.sendRedirect(add.toString());
    }

  }

  protected class ReclassifyPopupDisplay extends AbstractEntryFormLauncherViewAction.AbstractEntryFormLauncherDisplay {
    protected ReclassifyPopupDisplay() {
    }

    private boolean canReclassify() {
      return context.getSecurityManager().checkReclassifyQ((Project) null);
    }

    @Override
    public boolean showForItems() {
      return canReclassify();
    }

    @Override
    public boolean showForEntries() {
      return canReclassify() && hasNormalActionEligibleTarget();
    }

    @Override
    public boolean showForView() {
      return canReclassify();
    }

    @Override
    public int showToolMode() {
      // Gives tool mode 1 with the reclassify right and 0 without it.
      return (canReclassify() ? 1 : 0);
    }

    @Override
    public String getItemDisplayName() {
      return i18n.core("action_Reclassify_item");
    }

    @Override
    public String getEntryDisplayName() {
      return i18n.core("action_Reclassify_entry");
    }

    @Override
    public String getViewDisplayName() {
      return i18n.core("action_Reclassify_view");
    }

    @Override
    public String getToolDisplayName() {
      return i18n.core("action_Reclassify_tool");
    }

    @Override
    public String getWindowUrl() {
      // Swaps the base for the read-write form action and the type for the dialog. It records the
      // page's type before the change in origtype, so the dialog knows where it was opened from.
      final TractionUrl base = context.getUrl().copy();
      base.setBase(TractionUrlGenerator.getReadWriteFormAction());
      base.setType("reclassifydialog");
      base.setParameter("origtype", context.getUrl().getType());
      return base.toString();
    }

    @Override
    public String getWindowFeatures() {
      // Window size and features come from the user agent's settings under these three property
      // names.
      return ViewActionDisplay.findWindowFeatures(context.getUserAgent(), "modern_insertlabel_window_features",
          "modern_insertlabel_window_width", "modern_insertlabel_window_height");
    }

    @Override
    public String getJavascript(final String opttype) {
      // Returns null in three cases: the GWT form is in use, the user agent does not report
      // supports_xmlhttp (a missing value counts as false), or the skin's labelchooser_style is
      // anything other than "autocomplete".
      if (getUseGwtAction()) {
        return null;
      }
      if ( !NativeTypeConversion.stringToBoolean(context.getUserAgent().getProperty("supports_xmlhttp"), false)) {
        return null;
      }
      // An unset labelchooser_style counts as "autocomplete", so only a skin that names another
      // style, such as "list", turns the script off.
      final String chooserStyle = SimpleProperties.loadString(context.getViewAssembly().getSkin().getConfiguration(),
          "labelchooser_style", "autocomplete");
      if (chooserStyle.equals("autocomplete")) {
        // Calls the ReclassifyPanel display function with curItem and opttype; opttype is placed
        // as given inside single quotes.
        return "YAHOO.traction.ReclassifyPanel.display(curItem,'" + opttype + "')";
      } else {
        return null;
      }
    }


    /**
     * Resolves the entry afresh on every call. It returns null when there is no entry or its class
     * has no reclassify form factory, which makes getUseGwtAction false and lets the script or
     * window route take over.
     */
    protected FormFactory getFormFactory() {
      Entry entry = getEntryFromScopeOrView();
      if (entry == null) {
        return null;
      }
      return entry.getEntryClass().getReclassifyFormFactory();
    }

    @Override
    public final boolean getUseGwtAction() {
      return getFormFactory() != null;
    }

    @Override
    protected void setGwtActionProperties(GetPutProperty gwtActionProps) {
      FormFactory newFormFactory = getFormFactory();
      // Both guards return early, so no properties are written unless the form factory and the
      // entry are both present.
      if (newFormFactory == null) {
        return;
      }
      Entry entry = getEntryFromScopeOrView();
      if (entry == null) {
        return;
      }
      SimpleProperties.saveString(gwtActionProps, "form", newFormFactory.getName());
      SimpleProperties.saveLong(gwtActionProps, "fqid", entry.getTractionId().getFqid());
      String onSave = context.getUrl().getParameter("onsave");
      if (onSave != null) {
        SimpleProperties.saveString(gwtActionProps, "onsave", onSave);
      }
    }

    @Override
    public String getGwtActionKey() {
      FormFactory newFormFactory = getFormFactory();
      // Without a form factory, the superclass key is kept, matching getUseGwtAction being false.
      if (newFormFactory == null) {
        return super.getGwtActionKey();
      }
      return "form";
    }
  }

  @Override
  public boolean validateConfiguration(final Configuration configuration, final PrintWriter errorStream) {
    return false;
  }

  @Override
  public ViewActionDisplay createActionDisplay() {
    return new ReclassifyPopupDisplay();
  }

  @Override
  public ViewActionHandler createActionHandler() {
    return new ReclassifyPopupHandler();
  }
}
