/*
 * Composite attachments field that shows a count link in the form and keeps the real attachments
 * list in a nested AttachmentsListField inside the link's dialog. Every data query (edit state,
 * attachments, preview and number flags) and every update or render is forwarded to the nested
 * list field. After each change the link's count text is refreshed. The link gets the uploader
 * only after drop handling is set up, so it can move the drop scope onto the dialog while the
 * dialog is open.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.event.FieldChangeEventData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.AttachmentsEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;

public class AttachmentsDialogField extends AttachmentsField<AttachmentDialogLink> {

  /**
   * Fires whenever the nested list field reports a value change, so the link's count stays in step
   * with edits made inside the dialog.
   */
  private final ValueChangeHandler<FieldChangeEventData> valueChangeHandler = new ValueChangeHandler<FieldChangeEventData>() {
    @Override
    public final void onValueChange(ValueChangeEvent<FieldChangeEventData> event) {
      widget.updateCountDisplay();
    }
  };
  
  private final AttachmentsListField listField;

  
  public AttachmentsDialogField(String name, Editor editor) {
    super(name,new AttachmentDialogLink(editor));
    listField = new AttachmentsListField(name,editor);
    // Registering here, inside the constructor, means the link's dialog is built and its list
    // field is set before the link can be loaded, because the link's onLoad reads the count
    // through that list field.
    widget.registerAttachmentsListField(listField);
    listField.addValueChangeHandler(valueChangeHandler);
  }
  
  @Override
  public void applyAttributes(Form form, GetProperty get,String defaultClass) {
    super.applyAttributes(form, get, defaultClass);
    listField.applyAttributes(form, get, defaultClass); // apply the attributes to the nested list field too
  }  
  
  @Override
  public void setupDropHandling(Form form) {
    super.setupDropHandling(form);
    // The base class creates the uploader only when file drop is enabled, so otherwise the link
    // has no uploader and opens the dialog without moving the drop scope.
    if (uploader!=null) {
      widget.setUploader(uploader);
    }
  }

  
  // delegate stuff over to listField
  
  @Override
  protected boolean isEdit() {
    return listField.isEdit();
  }

  @Override
  public AttachmentsEditData getAttachments() {
    return listField.getAttachments();
  }

  @Override
  protected void updateAttachments(AttachmentsDropData data) {
    listField.updateAttachments(data);
    // The count is refreshed here as well as in the value-change handler, because this path goes
    // straight to the controller.
    widget.updateCountDisplay();
  }

  @Override
  protected boolean getPreviewImages() {
    return listField.getPreviewImages();
  }

  @Override
  protected boolean getNumbers() {
    return listField.getNumbers();
  }

  @Override
  public void render(FormData data) {
    listField.render(data);
    widget.updateCountDisplay();
  }

  @Override
  protected void toggleAddAttachmentsPermissionWarning(boolean isAddingAllowed) {
  }

  @Override
  public void setRichText(RichTextField richtext) {
    super.setRichText(richtext);
    listField.setRichText(richtext);
  }

}
