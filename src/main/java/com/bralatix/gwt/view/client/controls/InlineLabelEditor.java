package com.bralatix.gwt.view.client.controls;

import com.google.gwt.dom.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ui.ElementPanel;
import com.bralatix.gwt.traction.client.ui.ExtendedHTMLPanel;
import com.bralatix.gwt.traction.client.ui.Throbber;

import java.util.HashMap;

public class InlineLabelEditor extends InlineLabelControls implements LabelEditorView {
  
  /**
   * Open editors keyed by entry id; an entry is added in onLoad and removed in onUnload, so an id
   * is present only while its editor is attached.
   */
  private static final HashMap<String,InlineLabelEditor> registry = new HashMap<String,InlineLabelEditor>();

  
  private LabelEditorController controller;
  
  private com.google.gwt.dom.client.Element tagsElement;

  
  /**
   * Activate a tag editor. If there is already an editor active for this tag, it is left as is
   * and no new editor is created.
   * 
   * @param id The id of the item for which tags are being edited.
   * @param contextProject The project context in which tags are being edited. Required, can not
   *                       be null.
   * @param tagRegionElement The element that contains the tags.
   */
  public static final void edit(String id, Project contextProject, com.google.gwt.dom.client.Element tagRegionElement) {
    
    // See if we already have an editor for this tag
    InlineLabelEditor cur = registry.get(id);
    // The registry is filled only in onLoad, so a second call for the same id before the first
    // editor is attached would create a second editor.
    if (cur == null) {
      InlineLabelEditor newEditor = new InlineLabelEditor(id, contextProject);
      newEditor.insertAt(tagRegionElement);
    }
    
  }

  
  /**
   * Construct the editor for the specified entry.
   * 
   * @param id The id of the entry being edited. Required, can not be null.
   * @param contextProject The project in which the entry is being edited. Required, can not be null.
   */
  private InlineLabelEditor(String id, Project contextProject) {
    // The controller holds the id and drives this view; it is released in onUnload and is null
    // afterwards.
    controller = new LabelEditorController(id, contextProject, this);
  }
  
  
  /**
   * Append the label editor to the end of the specified tag region element.
   * 
   * @param tagRegionElement The tag region element to which the editor is appended.
   */
  private void insertAt(com.google.gwt.dom.client.Element tagRegionElement) {
    // Remember the tags element and append the editor to the tag region
    tagsElement = ElementPanel.findChildByClassName(tagRegionElement, "tags");
    // Must be in the DOM before manage and edit below, since onLoad registers the editor and edit
    // activates the displayed widgets.
    tagRegionElement.appendChild(getElement());

    // Add to the extended panel so widget events are dispatched
    ExtendedHTMLPanel.manage(this, tagRegionElement);
    
    // Activate the editor once it is in the DOM
    controller.edit();
  }
  
  
  // From LabelEditorView ///////////////////////////////////////////////////////////////////////
  
  public UIObject getEditorDisplay() {
    return editor;
  }

  public LabelNamePillBox getPillbox() {
    return pillbox;
  }
  
  public Anchor getDoneButton() {
    return done;
  }

  public Anchor getCancelButton() {
    return cancel;
  }

  public InlineLabel getStatusDisplay() {
    return status;
  }
  
  public Throbber getThrobber() {
    return throbber;
  }
  
  /**
   * This editor has no edit button; it opens already editing.
   */
  public Anchor getEditButton() {
    return null;
  }
  
  /**
   * The "tags" child found in insertAt, or whatever findChildByClassName gave if there was none.
   */
  public com.google.gwt.dom.client.Element getLabelDisplay() {
    return tagsElement;
  }
  
  public void onCancel() {
    destroy();
  }
  
  public void onSubmit() {
    destroy();
  }


  // Lifecycle //////////////////////////////////////////////////////////////////////////////////

  /**
   * Called when widget is placed in the dom. Adds this editor to the tag editor registry
   * for this entry ID.
   */
  @Override
  public void onLoad() {
    super.onLoad();
    // Registering here rather than in the constructor ties registry membership to DOM attachment.
    registry.put(controller.getId(), this);
  }

  
  /**
   * Called when the widget is removed from the dom. 
   * Removes this widget from the editor registry.
   */
  @Override
  public void onUnload() {
    super.onUnload();
    // Unregister before releasing the controller, because getId needs it; after this the editor
    // cannot be reused.
    registry.remove(controller.getId());
    controller.destroy();
    controller = null;
  }


  /**
   *  Delete the editor.
   */
  public void destroy() {
    // Removing the element from extended html panel causes it to be removed from the dom and
    // its onUnload() method will be called, making sure everything is cleaned up.
    ExtendedHTMLPanel.unmanage(this);
  }
  
}
