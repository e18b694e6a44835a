/*
 * Inline attachments field whose widget is an AttachmentsView driven by an AttachmentsController.
 * The controller holds the attachment data, and the view holds the display flags. Both are set to
 * defaults in the constructor and may be overridden by form attributes. render loads data from the
 * form's view output, and drops update the same controller.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.AttachmentsEditData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.view.client.controls.AttachmentsController;
import com.bralatix.gwt.view.client.controls.AttachmentsView;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

public class AttachmentsListField extends AttachmentsField<AttachmentsView> {

  private AttachmentsController controller;
  private boolean isEdit = false;
 
  /** constructor
   * 
   * @param name
   * @param editor
   */
  public AttachmentsListField(String name, Editor editor) {
    super(name,new AttachmentsView());
    // An existing edit target means an existing entry is being edited; without one the field
    // treats the entry as new.
    isEdit = (editor.getEditTargetId()!=null);
    controller = new AttachmentsController(widget);
    widget.setPreviewImages(false);
    widget.setNumbers(true);
    // These defaults hold unless applyAttributes finds the matching property: no image previews,
    // numbered items and a visible chooser.
    widget.setChooserVisible(true);
  }
  
  @Override
  public void setTabIndex(int index) {
    // The tab index goes to the chooser control rather than the view's outer element, as in the
    // base class.
    widget.setChooserTabIndex(index);
  }
  
  @Override
  public void applyAttributes(Form form, GetProperty get,String defaultClass) {
    super.applyAttributes(form, get, defaultClass);
    
    String images = ParseProperty.asString(get, "images", null);
    // Each flag is changed only when its property is present, so an absent property keeps the
    // constructor default.
    if (images!=null) {
      boolean flag = NativeTypeConversion.string2boolean(images,false);
      widget.setPreviewImages(flag);
    }

    String numbers = ParseProperty.asString(get, "numbers", null);
    if (numbers!=null) {
      boolean flag = NativeTypeConversion.string2boolean(numbers,true);
      widget.setNumbers(flag);
    }
    
    String link = ParseProperty.asString(get, "link", null);
    if (link!=null) {
      boolean flag = NativeTypeConversion.string2boolean(link,false);
      // The "link" flag is inverted, so link="true" hides the chooser and link="false" shows it.
      widget.setChooserVisible(!flag);
    }

  }
  
  @Override
  public AttachmentsEditData getAttachments() {
    return controller.getAttachments();
  }

  @Override
  protected void updateAttachments(AttachmentsDropData dropdata) {
    controller.setAttachments(dropdata);
  }

  @Override
  protected boolean isEdit() {
    return isEdit;
  }

  @Override
  protected boolean getPreviewImages() {
    return widget.getPreviewImages();
  }

  @Override
  protected boolean getNumbers() {
    return widget.getNumbers();
  }

  @Override
  public void render(FormData data) {
    ArrayList<? extends ViewContent> list = data.data.get(name);
    // Only the first entry under the field name is used, and it is cast to ViewData; its output
    // text is parsed into drop data for the controller.
    if (list!=null && list.size()>0) {
      ViewData viewdata = (ViewData) list.get(0);
      String output = viewdata.getOutput();
      System.err.println("Set attachments based on output="+output);

      AttachmentsDropData dropdata = new AttachmentsDropData(output);
      controller.setAttachments(dropdata);

    } else {
      // A missing or empty entry clears the controller by passing null.
      controller.setAttachments(null);
    }
  }

  @Override
  protected void toggleAddAttachmentsPermissionWarning(boolean isAddingAllowed) {
  }

  
}
