/*
 * Form field for choosing referenced content items through a pill box with search suggestions. The
 * factory picks an item-level or entry-level pill box from "item_level", builds its search from
 * the "suggestions" namespace and registers the field in the form bindings. applyAttributes reads
 * a fixed project, entry types, a search template and extra search attributes. setProjectField
 * takes the project field's current project when none is set and forwards its selection events to
 * the pill box. setForm installs a template source once a template is known, and render and update
 * load the stored list into the pill box.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.AbstractContentPillBox;
import com.bralatix.gwt.pillbox.client.EntryPillBox;
import com.bralatix.gwt.pillbox.client.ItemDetailsPillBox;
import com.bralatix.gwt.traction.client.ContentDetails;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.AbstractContentSearch;
import com.bralatix.gwt.traction.client.controls.AbstractContentSuggestionOracle;
import com.bralatix.gwt.traction.client.controls.EntrySearch;
import com.bralatix.gwt.traction.client.controls.EntrySearchTemplateSource;
import com.bralatix.gwt.traction.client.controls.ItemSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class ReferenceField<T extends ContentDetails, S extends AbstractContentSuggestionOracle<T>, B extends AbstractContentSearch<T, S>, P extends AbstractContentPillBox<T,S,B>> extends PillBoxField<T, S, B, P> {

  public static final class Factory implements FieldFactory<AbstractContentPillBox<?, ?, ?>> {
    private final AbstractContentPillBox<?, ?, ?> getWidget(FieldDefinition definition) {
   
      AbstractContentPillBox<?, ?, ?> pillbox; 
      GetProperty suggestionProperties = definition.getProperties().getNamespace("suggestions");
      // "item_level" defaults to false, so a definition without it gets an entry pill box and
      // entry search.
      if (ParseProperty.asBoolean(definition.getProperties(), "item_level", false)) {
        DisplayValuePairProvider<? super ItemDetails> pair = ItemDetailsPillBox.getDefaultDisplayValueProvider();
        ItemSearch search=SimpleSuggestBoxFactory.createForItemReference(pair, suggestionProperties);
        pillbox=ItemDetailsPillBox.createInstance(search, pair);
      } else {
        DisplayValuePairProvider<? super EntryDetails> pair = EntryPillBox.getDefaultDisplayValueProvider();
        EntrySearch search=SimpleSuggestBoxFactory.createForEntryReference(pair, suggestionProperties);
        pillbox=EntryPillBox.createInstance(search, pair);
      }
      return pillbox;
    }
  
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public final Field<AbstractContentPillBox<?, ?, ?>> createField(FormContext formctx, FieldDefinition definition) {
      ReferenceField field=new ReferenceField(definition.getName(), getWidget(definition));
      formctx.getBindings().addReferenceField(field);
      return field;
    }

  }
  
  /**
   * Feeds the entry search the template, the shared extra attributes and the form's current
   * values. getValues submits the whole form into a fresh map on each call, so the values are the
   * ones present at search time.
   */
  private final class SimpleEntrySearchTemplateSource implements EntrySearchTemplateSource {
   
    private final Form form;
    
    private SimpleEntrySearchTemplateSource(Form form) {
      this.form=form;
    }

    @Override
    public HashMap<String,String> getValues() {
      HashMap<String,String> values=new HashMap<String, String>();
      form.submit(values);
      return values;
    }

    @Override
    public String getTemplate() {
      return template;
    }

    @Override
    public HashMap<String, String> getAttributes() {
      // Returns the field's own attribute map rather than a copy, so later applyAttributes calls
      // are visible to the search.
      return otherSearchAttributes;
    }
    
  }
  
  private HandlerRegistration projectSelectionHandlerRegistration;
  private Project project;
  private HashSet<String> entryTypes;
  private String template;
  private final HashMap<String,String> otherSearchAttributes=new HashMap<String, String>();
  
  public ReferenceField(String name, P ecp) {
    super(name, ecp);    
  }

  public void applyAttributes(Form form, GetProperty p, String defaultClass) {
    super.applyAttributes(form, p, defaultClass);
    
    B search = widget.getInput();

    String projectName = ParseProperty.asString(p, "project", null);
    if (projectName!=null) {
      setProject(new Project(projectName));
      // A configured project overrides any linked project field: if the selection link already
      // exists, it is removed so that selections no longer change this field's project.
      if (projectSelectionHandlerRegistration!=null) {
        projectSelectionHandlerRegistration.removeHandler();
        projectSelectionHandlerRegistration=null;
      }
    }
    
    // Entry types are only replaced when the property is present; otherwise the oracle keeps
    // whatever it had.
    ArrayList<String> entryTypesList = ParseProperty.asListOrNull(p, "entrytype");
    if (entryTypesList!=null) {
      entryTypes = new HashSet<String>(entryTypesList);
      search.oracle().setIndexEntryTypes(entryTypes); 
    }
    
    // When no "template" property is given, the previous template is kept.
    this.template = ParseProperty.asString(p, "template", this.template);
    
    // The same map filled here is the one the template source hands to the search as extra
    // attributes.
    ParseProperty.allProperties(p, otherSearchAttributes);
  }

  public boolean isMissingProject() {
    if (project==null) {
      return true;
    }
    return false;
  }
  
  private void setProject(Project project) {
    this.project=project;
    widget.setProject(project);
  }
  
  public void setProjectField(ProjectField field) {
    // An already set project, such as one from the "project" attribute, is kept; the project
    // field's current project only fills the gap.
    if (project==null) {
      setProject(field.getProject());      
    }
    projectSelectionHandlerRegistration=field.addSelectionHandler(widget.getProjectSelectionHandler());
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void setForm(Form form) {
    // setForm has an effect only after applyAttributes has set a template; called earlier, no
    // template source is installed.
    if (template!=null) {
      widget.getInput().setTemplateSource(new SimpleEntrySearchTemplateSource(form));     
    }    
  }
  
  @Override
  public void render(FormData data) {
    set(data.data);
  }

  public void update(UpdatedFormData updatedValues) {
    set(updatedValues.data);
  }

  private final void set(HashMap<String, ArrayList<ViewContent>> data) {
    ArrayList<? extends ViewContent> entries = data.get(name);
    // With no entries under this name, the pill box keeps its current values.
    if (entries!=null) {
      setPillboxValues(entries);
    }      
  }
  
  private final boolean setPillboxValues(ArrayList<? extends ViewContent> entries) {
    try {
      // The cast is unchecked, so a list of the wrong element type is not caught here but later
      // inside the pill box. Any exception raised by the set is logged as a type warning, and
      // false is returned.
      widget.set((ArrayList<T>) entries);
      return true;
    } catch (Exception e) {
      // could be class cast, could be something else
      logTypeWarning(this,e);
      return false;
    }
  }
  
  
  @Override
  public void onUnload() {
    super.onUnload();
    
    // The project selection handler is released on unload so the project field no longer drives
    // this pill box.
    removeHandler(projectSelectionHandlerRegistration);
  }
  
}
