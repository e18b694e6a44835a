/*
 * Form field that wraps a ProjectSelector so the user can pick a project. render builds the
 * options from the entries stored under the field's name: a Project becomes a real option, a
 * ViewData becomes one if it holds a Project in its "project" content, and anything else becomes a
 * dummy option. The selection comes from "project-current" for a field named "project", otherwise
 * from the option whose id equals the stored value. update only applies "project-current". submit
 * writes the selector's project id under the field name.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.ProjectSelector;
import com.bralatix.gwt.traction.client.i18n;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

public class ProjectSelectorField extends Field<ProjectSelector> implements ProjectField {

  public static final class Factory implements FieldFactory<ProjectSelector> {
    public final Field<ProjectSelector> createField(FormContext formctx, FieldDefinition definition) {
      ProjectSelectorField field=new ProjectSelectorField(definition.getName());
      // Registers the new field in the form bindings as the project field, which other fields can
      // then follow.
      formctx.getBindings().setProjectField(field);
      return field;
    }
  }
  
  public ProjectSelectorField(String name) {
    super(name, new ProjectSelector());
  }

  public final HandlerRegistration addSelectionHandler(SelectionHandler<Project> handler) {
    return widget.addSelectionHandler(handler);
  }
  
  @Override
  public void submit(HashMap<String, String> values) {
    values.put(name, widget.getProjectId());
  }

  
  public void update(UpdatedFormData updatedValues) {
    // Only the first "project-current" entry is applied; the option list and this field's own
    // stored value are left as they are.
    ArrayList<ViewContent> current = updatedValues.data.get("project-current");
    if (current != null && !current.isEmpty()) {
      Project selected=(Project)current.get(0);
      widget.setValue(selected);
      GWT.log("project selector found selection (project-current)="+selected);
    }

  }
  
  @Override
  public void render(FormData data) {

    Project selected=null;

    String value = data.values.get(name);
    GWT.log("set project (space) value="+value);
    
    // Only a field named exactly "project" honours "project-current". It wins over a value match,
    // because the loop below only sets selected while it is still null.
    if ("project".equals(name)) {
      ArrayList<ViewContent> current = data.data.get("project-current");
      if (current != null && !current.isEmpty()) {
        selected=(Project)current.get(0);
        GWT.log("project selector found selection (project-current)="+selected);
      }
    }
    
    ArrayList<ViewContent> list = data.data.get(name);
    if (list == null) {
      GWT.log("No data for the "+name+" ProjectSelectorField");
    } else {    
      // The old options are cleared before new ones are built, but only when data exists for this
      // name; with no data, the previous options stay.
      widget.reset(sticky);      
      
      int cnt=list.size();
      ArrayList<ProjectSelector.Option> options = new ArrayList<ProjectSelector.Option>();
      for (ViewContent cur : list) {

        ViewData optData;
        Project project;        
        if (cur instanceof Project) {
          optData=new ViewData();
          project=(Project)cur;          
        } else if (cur instanceof ViewData) {
          optData=(ViewData)cur;          
          project=getProjectFromOptionData(optData);
        } else {
          optData=new ViewData();
          project=null;
        }
          
        // A dummy option takes its value from the ViewData "value" property. For a bare Project
        // entry, optData is a new empty ViewData, so its label comes from that empty object's
        // output.
        if (project == null) {
          options.add(new ProjectSelector.DummyOption(optData.getProperty("value"), optData.getOutput()));
        } else {
          // Ids are compared as strings; for example, a stored value "42" matches a project whose
          // getId() is 42, giving String.valueOf(42) = "42".
          if (selected == null && value != null && value.equals(String.valueOf(project.getId()))) {
            selected=project;
            GWT.log("project selector found selection (project)="+selected);
          }
          options.add(new ProjectSelector.ActualProjectOption(project, optData.getOutput()));
        }
        
      }
      GWT.log("set projects="+list);
      widget.setOptions(options);
    }

    // If nothing matched, including when no option list existed, the raw value is shown as a
    // placeholder labelled "unknown (value)"; a null value produces "unknown (null)".
    if (selected!=null) {
      widget.setValue(selected, true);
    } else {
      // fall back to a dummy option
      widget.setProject(value, "unknown ("+value+")");
    }

  }


  /**
   * Returns the first "project" content entry only when it is a Project. Any other first entry is
   * logged by class name and yields null, so the caller makes a dummy option instead.
   */
  private final static Project getProjectFromOptionData(ViewData optData) {
    ArrayList<ViewContent> projContent = optData.getContent("project");
    if (projContent != null && !projContent.isEmpty()) {
      ViewContent proj = projContent.get(0);
      if (proj instanceof Project) {
        return (Project)proj;
      } else {
        GWT.log("getProjectFromOptionData could not find a Project in the first slot of the \"project\" ViewContent ArrayList ("+proj.getClass().getName()+").");
      }
    }
    
    return null;
  }

  @Override
  public Project getProject() {
    return widget.getValue();
  }

  @Override
  public String getValidationError(Form.Mode mode) {
    // A null result means the field is valid; the required-project message appears only when this
    // mode requires the field and the selector has no project id.
    return isSpecified()||!isRequired(mode)?null:i18n.core.form_error_message_project_required();
  }

  @Override
  public boolean isSpecified() {
    return widget.getProjectId()!=null;
  }

  @Override
  public void setTabIndex(int tabIndex) {
    widget.setTabIndex(tabIndex);
  }
  
  
}
