/*
 * Composite that stacks a project pill box over a hidden "empty" panel and passes focus, tab
 * index, access key and permission calls straight to the pill box. A value-change handler on the
 * pill box shows the empty panel whenever the pill box value is null or blank and hides it
 * otherwise. As a result, the message set through setEmptyMessage appears only while no projects
 * are chosen.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Focusable;
import com.bralatix.gwt.pillbox.client.ProjectPillBox;
import com.bralatix.gwt.traction.client.Permission;

/**
 * Wrapper for ProjectPillBox that directs keyboard input to the pillbox
 */
public class ProjectsControl extends Composite implements Focusable {

  /**
   * Whitespace counts as empty: a value of "  " trims to length 0, so the empty panel is shown.
   */
  private final ValueChangeHandler<String> pillBoxValueChangeHandler=new ValueChangeHandler<String>() {
    public void onValueChange(ValueChangeEvent<String> event) {
      String value=event.getValue();
      setEmptyVisible(value==null||value.trim().length()==0);
    }
  };
  
  protected FlowPanel div=new FlowPanel();
  protected ProjectPillBox pillbox;
  protected FlowPanel empty=new FlowPanel();
  
  public ProjectsControl(ProjectPillBox pillbox) {
    this.pillbox=pillbox;
    
    empty.addStyleName("space-scope");
    // The panel starts hidden, so the empty message stays hidden until the pill box fires its
    // first value change, even if it begins empty.
    empty.setVisible(false);
   
    this.pillbox.addValueChangeHandler(pillBoxValueChangeHandler);
    
    div.add(this.pillbox);
    div.add(empty);
    initWidget(div);
  }

  public void setEmptyMessage(String emptyMessage) {
    // The message is written as inner HTML, so any markup in it is rendered rather than shown as
    // text.
    empty.getElement().setInnerHTML(emptyMessage);
  }
  
  public void setEmptyVisible(boolean emptyVisible) {
    empty.setVisible(emptyVisible);
  }

  
  
  public final void setTabIndex(final int tabIndex) {
    pillbox.setTabIndex(tabIndex);
  }

  public int getTabIndex() {
    return pillbox.getTabIndex();
  }

  public void setAccessKey(char key) {
    pillbox.setAccessKey(key);
  }

  public void setFocus(boolean focused) {
    pillbox.setFocus(focused);
  }

  public void setPermission(Permission perm) {
    pillbox.setPermission(perm);
  }
  
}
