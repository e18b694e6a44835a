/*
 * Pill-box field for entry labels whose suggestions can be narrowed by project, entry type and a
 * search template. Properties may fix the project; otherwise setProjectField takes the bound
 * project field's current project and adds a handler for later selections. When a template is
 * configured, setForm gives the search a source that submits the whole form for current values and
 * returns the template and this field's attributes with them. render and update turn the entry
 * list stored under the field's name into label names for the pill box.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.pillbox.client.EntryLabelNamePillBox;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryLabelName;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.EntryLabelNameOracle;
import com.bralatix.gwt.traction.client.controls.EntryLabelNameSearch;
import com.bralatix.gwt.traction.client.controls.EntrySearchTemplateSource;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class EntryLabelField extends PillBoxField<EntryLabelName, EntryLabelNameOracle, EntryLabelNameSearch, EntryLabelNamePillBox> {

	public static final class Factory implements FieldFactory<EntryLabelNamePillBox> {
		public Field<EntryLabelNamePillBox> createField(final FormContext formctx, final FieldDefinition definition) {
			EntryLabelNameSearch search = SimpleSuggestBoxFactory.createForEntryLabelName(definition.getProperties().getNamespace("suggestions"));
			EntryLabelField field = new EntryLabelField(definition.getName(), EntryLabelNamePillBox.createInstanceWithDefaultPairProvider(search));
			formctx.getBindings().addEntryLabelField(field);
			return field;
		}
	}
	
	/**
	 * Project the pill box is set up for; null means none is set, which isMissingProject reports.
	 */
	private Project project;

	private String template;
	
	private String entrytype;
	
	/**
	 * Every property seen by applyAttributes, collected here and served to the search template
	 * source.
	 */
	private final HashMap<String, String> attributes = new HashMap<String, String>();
	
	private HandlerRegistration projectSelectionHandlerRegistation; 
	
	public EntryLabelField(final String name, final EntryLabelNamePillBox entryLabelNamePillbox) {
		super(name, entryLabelNamePillbox);
	}

	@Override
	public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
		super.applyAttributes(form, get, defaultClass);
		EntryLabelNameSearch search = this.widget.getInput();
		String projectName = ParseProperty.asString(get, "project", null);
		// A project named in the properties is fixed, so any handler registered by an earlier
		// project binding is removed.
		if (projectName != null) {
			setProject(new Project(projectName));
			if (projectSelectionHandlerRegistation != null) {
				projectSelectionHandlerRegistation.removeHandler();
				projectSelectionHandlerRegistation = null;
			}
		}
		// The current value is the default, so a later call without entrytype keeps the type set
		// before.
		entrytype = ParseProperty.asString(get, "entrytype", entrytype);
		if (entrytype != null) {
			search.setEntryType(entrytype);
		}
		template = ParseProperty.asString(get, "template", template);
		ParseProperty.allProperties(get, this.attributes);
	}

    public boolean isMissingProject() {
        return this.project == null;
    }
 
    private void setProject(final Project project) {
        this.project = project;
        this.widget.setup(project);        
    }
    
    public void setProjectField(final ProjectField field) {
    	// Only a missing project is filled in from the field, which keeps one fixed by properties,
    	// but the selection handler is added in either case.
    	if (this.project == null) {
    		setProject(field.getProject());
    	}
        this.projectSelectionHandlerRegistation = field.addSelectionHandler(this.widget.getProjectSelectionHandler());
    }
    
    private final class SimpleEntrySearchTemplateSource implements EntrySearchTemplateSource {
    	private final Form form;
    	
    	private SimpleEntrySearchTemplateSource(final Form form) {
    		this.form = form;
    	}
    	
    	/**
    	 * Each call submits the whole form into a fresh map, so the values reflect the form at the
    	 * moment of the search.
    	 */
    	public HashMap<String, String> getValues() {
    		HashMap<String, String> values = new HashMap<String, String>();
    		this.form.submit(values);
    		return values;
    	}

    	public String getTemplate() {
    		return template;
    	}

		public HashMap<String, String> getAttributes() {
			return attributes;
		}
    }
    
    public void setForm(final Form form) {
    	// applyAttributes has to run first because template is only set there; without a template
    	// no source is attached.
    	if (this.template != null) {
    		this.widget.getInput().setTemplateSource(new SimpleEntrySearchTemplateSource(form));
    	}
    }

	public void render(final FormData data) {
		set(data.data);
	}

	public void update(final UpdatedFormData updatedValues) {
		set(updatedValues.data);
	}
	
	private final void set(final HashMap<String, ArrayList<ViewContent>> data) {
		// The cast assumes every item stored under this key is an EntryDetails; an absent key
		// leaves the pills unchanged.
		ArrayList<? extends ViewContent> entries = data.get(this.name);
		if (entries != null) {
			ArrayList<EntryLabelName> names = new ArrayList<EntryLabelName>();
			for (EntryDetails d : (ArrayList<EntryDetails>)entries) {
				names.add(new EntryLabelName(d));
			}
			this.widget.set(names);
		}		
	}
	
    @Override
    public void onUnload() {
        super.onUnload();
        removeHandler(this.projectSelectionHandlerRegistation);
    }
}
