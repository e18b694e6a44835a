/*
 * Label editing side-box view that exposes its widgets to a LabelEditorController and delegates
 * editing to it. render fills the labels element with the view's output and its "rg" attribute,
 * then creates or retargets the controller using the key parsed from "rg". The static current
 * field points to the attached instance between onLoad and onUnload. getCurrent returns it only
 * when the controller's id equals the one asked for.
 */
package com.bralatix.gwt.view.client.controls;

import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Panel;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.pillbox.client.LabelNamePillBox;
import com.bralatix.gwt.regions.client.RegionData;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.Throbber;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewRequest;

public class LabelSelector extends AbstractLabelSelector implements LabelEditorView {
	
	private static LabelSelector current;
	
	/**
	 * Returns null when no selector is attached or when the ids differ; id must be non-null.
	 */
	public static final LabelSelector getCurrent(String id) {
		return current != null && id.equals(current.controller.getId()) ? 
				current : null; 
	}
	
	
  /**
   * Created on the first render and reused afterwards through modifyTarget, so edit needs a prior
   * render.
   */
  private LabelEditorController controller = null;
	
	// Views

  @Override
  public UIObject getEditorDisplay() { return this.editor; }
  
  @Override
  public LabelNamePillBox getPillbox() { return this.pillbox; }
  
  @Override
  public Anchor getDoneButton() { return done; }
  
  @Override
  public Anchor getCancelButton() { return cancel; }
  
  @Override
  public InlineLabel getStatusDisplay() { return status; }
  
  @Override
  public Throbber getThrobber() { return throbber; }
  
  @Override
  public Anchor getEditButton() { return edit; }
  
  @Override
  public Element getLabelDisplay() { return this.labels.getElement(); }
  
  @Override
  public void destroy() { }
	
	/**
	 * Cancel and submit both end in destroy, which does nothing in this class.
	 */
	@Override
	public void onCancel() {
	  destroy();
	}
	
	@Override
	public void onSubmit() {
	  destroy();
	}
	
	public void render(
			SideBoxWidget<LabelSelector> box, LabelSelector selector, 
			ViewRequest request, ViewData view, Panel container) {
	  
    Element labelsElement = this.labels.getElement();
	  String rg = view.getProperty("rg");
		labelsElement.setAttribute("rg", rg);
		labelsElement.setInnerHTML(view.getOutput());
		// The edit button stays visible when the view has no "edit" property.
		this.edit.setVisible(ParseProperty.asBoolean(view, "edit", true));

		RegionData region = RegionData.parse(rg);
		
		String id = region.getKey();
		if (controller == null) {
		  controller = new LabelEditorController(id, ViewEngine.getSingleProject(), this);
		} else {
		  controller.modifyTarget(id, ViewEngine.getSingleProject(), this);
		}
	}
	
	public void edit() {
	  controller.edit();
	}

  @Override
  public void onLoad() {
    super.onLoad();
    
    current = this;
  }
  
  @Override
  public void onUnload() {
    super.onUnload();
    
    // Cleared only when this instance is still current, so unloading an older selector leaves a
    // newer one registered.
    if (current == this) {
      current = null;
    }
  }
}
