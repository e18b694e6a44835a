package com.bralatix.gwt.view.client.render;

import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.AuthoredLayoutForm;
import com.bralatix.gwt.forms.client.fields.NewField;
import com.bralatix.gwt.view.client.controls.EmbeddedHtmlFormEditor;
import com.bralatix.gwt.view.client.rpc.ViewData;

/**
 * Form renderer that reloads the share badge after each save.
 */
public final class ShareFormRenderer extends HtmlFormRenderer {

  /**
   * Save handler that keeps the default entry-form behaviour and reloads the badge afterwards.
   */
  public static final class ShareHandler extends HtmlFormRenderer.EntryFormHandler {
    /**
     * Reload the badge whenever the form saves.
     */
    @Override
    public void onAfterSave(EmbeddedHtmlFormEditor editor, AuthoredLayoutForm fm, NewField newField) {
      reloadBadge();
    }    
    
  };
  
  @Override
  public final Widget createFormEditor(ViewData view) {
    EmbeddedHtmlFormEditor fm = new EmbeddedHtmlFormEditor(new ShareHandler()); 
    fm.render(view);
    return fm;
  }

  /**
   * Reload the share bubble (badge) info.
   */
  public static native void reloadBadge() /*-{
    try { $wnd.showBadge(); } catch (ex) {}
  }-*/;

}
