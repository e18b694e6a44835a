package com.bralatix.gwt.traction.client.ui;

import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.HasName;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.js.Dialogs;
import com.bralatix.gwt.traction.client.js.NamesEditData;

/**
 * Anchor that opens the names dialog and shows the number of names as its text.
 */
public class NamesDialogLink extends Anchor implements HasName {

  private String name;
  
  private final String editorId;
  private final NamesEditData data;

  private boolean clickHandlerAdded;
  
  /**
   * The dialog JavaScript is set up before any click can open the dialog.
   */
  public NamesDialogLink(String editorId, NamesEditData data) {
    
    Dialogs.setupJavascript();

    this.data = data;
    this.editorId = editorId;

    this.setStyleName("edit-names");
  }

  /**
   * The click handler is added on the first attach only, so a widget that is detached and attached
   * again still opens the dialog once per click.
   */
  @Override
  public void onLoad() {
    if (clickHandlerAdded) {
      return;
    }
    clickHandlerAdded = true;
    this.addClickHandler(new ClickHandler() {
      public void onClick(ClickEvent event) {
        openNamesDialog();
      }
    });
  }

  /**
   * Open the names dialog
   */
  public final void openNamesDialog() {
    Dialogs.openNamesDialog(data, getEditorId(), "");
  }
  
  public final String getEditorId() {
    return editorId;
  }

  /**
   * Update the display to show the current number of names
   * 
   * @param namesCount the number of names to show
   */
  public final void updateCountDisplay(int namesCount) {

    String namesHtml;
    
    // Zero and negative counts both use the "0" text; for example 3 gives the n-form with "3", and
    // 1 gives the singular text.
    if (namesCount > 1) {
      namesHtml = i18nMsg.core.gwtctrl_names_dialog_link_name_count_n(String.valueOf(
        namesCount));
    } else if(namesCount == 1) {
      namesHtml = i18n.core.gwtctrl_names_dialog_link_name_count_1();
    } else {
      namesHtml = i18n.core.gwtctrl_names_dialog_link_name_count_0();
    }
    
    this.setHTML(namesHtml);
  }

  public void setName(String nameAttributeValue) {
    this.name = nameAttributeValue;
  }

  public String getName() {
    return this.name;
  }
}
