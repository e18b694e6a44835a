package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Label;
import com.bralatix.gwt.dialogs.client.ui.TractionMessageBox;
import com.bralatix.gwt.file.client.AbstractEntryFormFileDropUploaderHandler;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.traction.client.i18nMsg;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

/** link showing the attachment count; opens a dialog with the attachments list.
 * 
 * While the dialog is open the uploader's drop scope is pointed at the dialog and
 * image insertion is disabled; both are restored when the dialog is closed.
 */
public class AttachmentDialogLink extends Anchor {
  
  /**
   * Returning false leaves the box to this handler: only the Done button exists, and it hides the
   * dialog itself instead of destroying it, so the same box is reused on every open.
   */
  private final class AttachmentsDialogHandler implements TractionMessageBox.Handler {
    @Override
    // restores the uploader settings, hides the dialog
    public final boolean onClick(TractionMessageBox messageBox, int buttonIndex) {
      onMessageBoxButtonClick(messageBox,buttonIndex);
      return false;
    }
  }

  private TractionMessageBox dialog;
  private String editTargetName;
  private AbstractEntryFormFileDropUploaderHandler uploader;
  private Element formDropScope;
  private boolean isImageInsertionEnabled;
  private AttachmentsListField listField;
  private HandlerRegistration clickRegistration;
  
  public AttachmentDialogLink (Editor editor) {
    super();
    setStyleName("edit-attachments");
    if (editor.getEditTargetId()!=null) {
      editTargetName = editor.getEditTargetId().getName();
    }
  }

  /** set the uploader **/
  public final void setUploader(AbstractEntryFormFileDropUploaderHandler uploader) {
    this.uploader = uploader;
  }

  /** set the nested list field **/
  public final void registerAttachmentsListField(AttachmentsListField listField) {
    this.listField = listField;
    // The dialog embeds listField, so it can only be built once the list field is known; before
    // this call showAttachmentsDialog only logs.
    dialog = createDialog();
  }

  /** create a message box dialog */
  
  private TractionMessageBox createDialog() {
    String caption;
    if (editTargetName==null) { // new
      caption = i18n.core.editattachments_view_title_newentry();
    } else {
      caption = i18nMsg.core.editattachments_view_title_editentry(editTargetName);
    }
    
    FlowPanel panel = new FlowPanel();
    
    Label dropMessage = new Label(i18n.core.gwtrpc_filedrop_message());
    dropMessage.setStyleName("fielddesc");    
    panel.add(dropMessage);
    panel.add(listField);
    
    // Esc and Enter both map to button 0 (Done), so every way of closing the dialog runs the same
    // restore path.
    TractionMessageBox ret = TractionMessageBox.create(caption,true)
      .widget(panel)
      .glass()
      .button(i18n.core.Done()).esc(0).enter(0)
      .handler(new AttachmentsDialogHandler()).getBox();
    ret.addStyleName("attachments-dialog");
    ret.getWidget().addStyleName("filedrop-fm");
    // Shown while hidden so the box is attached once up front; later opens only toggle visibility
    // and recenter.
    ret.setVisible(false);
    ret.show();
    return ret;
  }
  
  // restores the uploader settings, hides the dialog
  private final void onMessageBoxButtonClick (TractionMessageBox messageBox,int buttonIndex) {
    if (uploader!=null) {
      // Puts back the values remembered when the dialog opened; if the uploader was set after the
      // dialog was opened, these may still be the initial null and false.
      uploader.setScope(formDropScope);
      uploader.setImageInsertionEnabled(isImageInsertionEnabled);
    }
    toggleBodyClass(false);
    messageBox.setVisible(false);
  }

  @Override
  public void onLoad() {
    // The click handler is added on the first load only, so a widget that is detached and attached
    // again keeps a single click handler.
    if (clickRegistration==null) clickRegistration = addClickHandler(new ClickHandler() {
      @Override 
      public void onClick(ClickEvent event) {
        showAttachmentsDialog();
      }
    });
    // Requires registerAttachmentsListField to have run, since listField is read without a null
    // check.
    updateCountDisplay();
  }

  /** toggles dialog open class on body
   * 
   * @param on
   */
  private final void toggleBodyClass(boolean on) {
    ElementPanel.toggleStyleName(Document.get().getBody(), "attachments-dialog-open", on);
  }

  /** shows dialog */
  private final void showAttachmentsDialog() {
    if (dialog!=null) {
      if (uploader!=null) {
        // setScope and setImageInsertionEnabled return the previous values; they are kept so
        // closing the dialog can restore them exactly.
        formDropScope = uploader.setScope(dialog.getWidget().getElement());
        isImageInsertionEnabled = uploader.setImageInsertionEnabled(false);
      }
      // Body class lets page styles react while the dialog is open; removed again in
      // onMessageBoxButtonClick.
      toggleBodyClass(true);
      dialog.center();
      dialog.setVisible(true);
    } else {
      GWT.log("registerAttachmentsListField must be called before show()!");
    }
  }

  /** shows the current number of attachments as the link text */
  public final void updateCountDisplay() {
    int count = listField.getAttachments().getCount();
    String display;
    // Example: count 3 uses the parameterised "n" message with "3"; 1 and 0 (or a negative count)
    // use fixed messages.
    if (count>1) {
      display = i18nMsg.core.gwtctrl_attachments_dialog_link_file_count_n(String.valueOf(count));
    } else if (count==1) {
      display = i18n.core.gwtctrl_attachments_dialog_link_file_count_1();
    } else {
      display = i18n.core.gwtctrl_attachments_dialog_link_file_count_0();
    }
    // Empty i element is kept in front of the text as an icon hook for styles.
    setHTML("<i></i>"+display);
  }
  
}
