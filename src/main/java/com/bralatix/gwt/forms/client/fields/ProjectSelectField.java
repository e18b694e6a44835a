/*
 * Fills a single-select list box with projects from the form data and exposes the chosen project
 * to other fields. The wrapper maps each list item to a Project, using the project id as the
 * option value. Both getProject and the selection handlers read through the wrapper. render first
 * loads the options, then picks the stored value, otherwise the first item, otherwise it logs a
 * warning.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.ListBoxWrapper;
import com.bralatix.gwt.traction.client.controls.MultiSelector;

import java.util.ArrayList;

public final class ProjectSelectField extends SingleSelectField implements ProjectField {

  private ListBoxWrapper<Project> wrapper=new ListBoxWrapper<Project>(widget, Project.getIdAsValue());
  
  public ProjectSelectField(FieldDefinition d) {
    super (d);
  }

  public ListBoxWrapper<Project> getProjectListBox() {
    return wrapper;
  }

  public final HandlerRegistration addSelectionHandler(SelectionHandler<Project> handler) {
    return wrapper.addSelectionHandler(handler);
  }

  public final void render(FormData data) {
  
    
    // Options are loaded only while the list is empty, so a later render keeps the first set of
    // options and ignores any new entries under this name.
    if (widget.getItemCount()==0) {
      
      ArrayList<ViewContent> list = data.data.get(name);
      if (list != null) {
        for (ViewContent vc : list) {
          // Every entry stored under this field's name must be a Project; any other ViewContent
          // type throws a ClassCastException here.
          Project p = (Project)vc;
          wrapper.add(p);
        }
      }

    }

    // now see if we have a selection specified
    String value = data.values.get(name);
    if (value != null) {
      MultiSelector<Project> selector = new MultiSelector<Project>(wrapper);
      selector.selectByValue(value);
    } else if (widget.getItemCount()>0) {
      wrapper.setSelected(0,true);
    } else {
        GWT.log("WARNING: This project selector control has no options!");
    }
    
  }

  public final Project getProject() {
    return wrapper.getObject(wrapper.getSelectedIndex());
    
  }

}
