package com.bralatix.view.action;

import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.view.ViewActionDisplay;

/** Display class to customize the Reclassify Action as a popup */
class ReclassifyPopupDisplay
  extends ViewActionDisplay
{
/**
 * A null project asks whether the user may reclassify in any project.
 */
private boolean canReclassify() 
  { Project project = (Project)null;
    TractionSecurityManager security = context.getSecurityManager();
    return security.checkReclassifyQ(project); }   // any Project will work

public boolean showForItems()
  { return canReclassify(); }

public boolean showForEntries()
  { return canReclassify() && hasNormalActionEligibleTarget(); }

public boolean showForView()
  { return canReclassify(); }

/**
 * 1 shows the tool to users who may reclassify; everyone else gets 0.
 */
public int showToolMode()
  { return (canReclassify() ? 1 : 0); }

public String getItemDisplayName()
  { return i18n.core("action_Reclassify_item"); }

public String getEntryDisplayName()
  { return i18n.core("action_Reclassify_entry"); }

public String getViewDisplayName()
  { return i18n.core("action_Reclassify_view"); }

public String getToolDisplayName()
  { return i18n.core("action_Reclassify_tool"); }

/** Method which returns a URL to display in the popup window.
    The URL is to the Form handler servlet but requests the
    output be a DynamicPage (reclassifydialog). */
public String getWindowUrl()
{ TractionUrl base = context.getUrl().copy();
  // A copy of the current URL is edited, so the view's own URL object stays unchanged.
  base.setBase(FormUtil.getReadWriteFormAction());
  base.setType("reclassifydialog");
  // The current view type is passed along as "origtype" so the dialog page can get back to it.
  base.setParameter("origtype",context.getUrl().getType());
  return base.toString(); }

/** Method returns the window features for the Popped-up window. */
public String getWindowFeatures()
{ return FormUtil.findWindowFeatures(context.getUserAgent(),
                                     "modern_insertlabel_window_features",
                                     "modern_insertlabel_window_width","modern_insertlabel_window_height"); }

public String getJavascript(String opttype)
{// The popup relies on XMLHttpRequest
 // Returns null when the agent does not support XMLHttpRequest, and also when the skin's chooser
 // style is not autocomplete.
 if(!NativeTypeConversion.stringToBoolean(context.getUserAgent().getProperty("supports_xmlhttp"),false)) return null;
 
 // Only the autocomplete style chooser is supported for this ViewAction
 String chooserStyle = SimpleProperties.loadString(context.getViewAssembly().getSkin().getConfiguration(),
                                                   "labelchooser_style","autocomplete");
 // opttype is inserted into a quoted JavaScript string as given, so it must not contain a single
 // quote.
 if(chooserStyle.equals("autocomplete"))
 { return "YAHOO.traction.ReclassifyPanel.display(curItem,'" + opttype + "')"; }
 else return null;
}

}
