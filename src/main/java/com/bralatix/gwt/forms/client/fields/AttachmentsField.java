/*
 * Shared base for attachment fields that wires file drops into the form and submits the attachment
 * list. The Factory picks the list or dialog variant from the "view" property and registers it
 * with the form bindings. setupDropHandling creates a FileDropUploader, subscribes it to the
 * global file-drop events and scopes it to the form element. The uploader reads and writes
 * attachment state only through this class's abstract methods, which subclasses implement. submit
 * sends the serialized list under the field name, and update reads a per-field permission flag.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.file.client.AbstractEntryFormFileDropUploaderHandler;
import com.bralatix.gwt.file.client.FileDrop;
import com.bralatix.gwt.file.client.FileDropEnabler;
import com.bralatix.gwt.file.client.FileDropEvent;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.Global;
import com.bralatix.gwt.traction.client.js.AttachmentsDropData;
import com.bralatix.gwt.traction.client.js.AttachmentsEditData;
import com.bralatix.gwt.traction.client.js.TinyMCEEditor;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

/** baseclass for attachment fields
 * 
 * @param <T>
 */
public abstract class AttachmentsField<T extends Widget> extends Field<T>{
  
  /** attachments factory */
  public final static class Factory implements FieldFactory<AttachmentDialogLink> {

    @Override
    public Field<AttachmentDialogLink> createField(FormContext formctx, FieldDefinition definition) {
      Editor editor = formctx.getEditor();
      String name = definition.getName();
      AttachmentsField field;
      
      // Only the exact value "list" selects the inline list; a missing or any other "view" value
      // gives the dialog variant.
      if ("list".equals(ParseProperty.asString(definition.getProperties(), "view", null))) {
        field = new AttachmentsListField(name,editor);
      } else {
        field = new AttachmentsDialogField(name,editor);   
      }

      formctx.getBindings().setAttachmentsField(field);
      return field;
    }
  }

  /**
   * Bridges the generic uploader to this field, since each callback forwards to the outer field's
   * abstract methods, so subclasses decide where attachment data lives.
   */
  public final class FileDropUploader extends AbstractEntryFormFileDropUploaderHandler {

    public FileDropUploader() {
      // The field's own element is only the first scope; setupDropHandling replaces it with the
      // form element right after construction.
      super(AttachmentsField.this.getElement());
    }

    @Override
    protected FileDrop getFileDrop() {
      // Reads the field at call time, so it sees the FileDrop assigned in setupDropHandling, even
      // though the uploader is constructed before that assignment.
      return filedrop;
    }

    @Override
    protected final String getAttachmentsListSerialization() {
      return getAttachments().getAttachmentsListSerialization();
    }

    @Override
    protected final int getNextAvailableAttachmentNumber() {
      return getAttachments().getNextAvailableAttachmentNumber();
    }

    @Override
    protected final boolean isEdit() {
      return AttachmentsField.this.isEdit();
    }

    @Override
    protected final boolean getNumbers() {
      return AttachmentsField.this.getNumbers();
    }

    @Override
    protected final boolean getPreviewImages() {
      return AttachmentsField.this.getPreviewImages();
    }

    @Override
    protected final void setUpdatedAttachmentData(AttachmentsDropData dropdata) {
      updateAttachments(dropdata);
    }

    @Override
    protected final TinyMCEEditor getTinyMCEEditor() {
      // With no rich text field linked there is no editor to insert into, so null is returned.
      if (richtext==null) return null;
      return richtext.getWidget().tinyMCEInstance();
    }
  }

  /**
   * Stays null unless setupDropHandling ran while file drop was enabled.
   */
  protected AttachmentsField<T>.FileDropUploader uploader;

  private HandlerRegistration dropRegistration;

  private FileDrop filedrop;

  private RichTextField richtext;

  public AttachmentsField(String name, T widget) {
    super(name, widget);
  }

  /** is in editcontext 
   * 
   * @return true iff an existing entry is being edited
   */
  protected abstract boolean isEdit();

  /** get current attachments status
   * 
   * @return the attachments
   */
  public abstract AttachmentsEditData getAttachments();

  /** called by the uploader with updated attachment data 
   * @param dropdata **/
  protected abstract void updateAttachments(AttachmentsDropData dropdata);

  /** get the preview images flag
   * 
   * @return
   */
  protected abstract boolean getPreviewImages();

  /** get the numbers flag
   * 
   * @return
   */
  protected abstract boolean getNumbers();
    
  @Override
  public void applyAttributes(Form form, GetProperty get,String defaultClass) {
    super.applyAttributes(form, get, defaultClass);
  }
    
@Override
  public boolean isSpecified() {
    // The field counts as filled only when at least one attachment is present.
    return getAttachments().getCount()>0;
  }

  /**
   * @param richtext
   */
  public void setRichText(RichTextField richtext) {
    this.richtext = richtext;
  }

  /** override point for all fileddrop setup
   * 
   */
    public void setupDropHandling(Form form) {
      // When file drop is disabled, no uploader is created or registered and the form gets no drop
      // styling.
      if (FileDropEnabler.getInstance().isEnabled()) {    
        uploader = new FileDropUploader();
        // removed again in onUnload
        dropRegistration = Global.events.addHandler(FileDropEvent.getType(),uploader);
        Widget formWidget = form.getFormWidget();
        Element element = formWidget.getElement();
        // The class marks the whole form as a drop area, and the scope below makes the uploader
        // accept drops anywhere on the form, not just on this field.
        element.addClassName("filedrop-fm");
        filedrop = form.getCommon().getFileDrop();
        uploader.setScope(element);
      }      
    }

  // submits the serialized attachments list as this field's value
   @Override
   public void submit(HashMap<String, String> values) {
     AttachmentsEditData attachments = getAttachments();
     // A null attachments object submits null under the field name rather than omitting the key.
     String value = (attachments!=null) ? attachments.getAttachmentsListSerialization(): null;
     values.put(name, value);
   }

   @Override
   public void onUnload() {
     super.onUnload();
     // Unsubscribes the uploader from the global event bus, so a detached field no longer receives
     // drop events.
     removeHandler(dropRegistration);
   }

   @Override
   public void setTabIndex(int index) {
     widget.getElement().setTabIndex(index);
   }

   @Override
   public void update(UpdatedFormData updatedValues) {
     boolean allowed = addAttachmentsAllowed(updatedValues);
     toggleAddAttachmentsPermissionWarning(allowed);
   }

   private final boolean addAttachmentsAllowed(UpdatedFormData updatedValues) {
     // The flag comes from the key made of the field name plus "_allowed", so a field named
     // "files" reads "files_allowed"; true is passed as the fallback.
     return NativeTypeConversion.string2boolean(updatedValues.values.get(name+"_allowed"), true);
   }

   /** hook for warning
    * 
    * @param isAddingAllowed
    */
   protected abstract void toggleAddAttachmentsPermissionWarning(boolean isAddingAllowed);
}
