/*
 * Combo-box field for picking an entry, with suggestions drawn from an entry oracle configured by
 * the field's properties. The factory registers each instance with the form bindings, which can
 * later call setProjectField so the suggestions follow the chosen project. Each project change
 * sets the oracle's project and refreshes the widget. The handler registration is kept so it can
 * be replaced when the field is bound again and removed on unload.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.controls.AbstractContentSuggestionOracle;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.EntryOracle;
import com.bralatix.gwt.traction.client.controls.EntrySearch;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashSet;

public class EntryComboBoxField extends ComboBoxField<EntryDetails, EntryOracle, EntrySearch> implements EntryField<EntryDetails> {

    public static final class Factory implements FieldFactory<ComboBox<EntryDetails, EntryOracle, EntrySearch>> {
    	private static final ComboBox<EntryDetails, EntryOracle, EntrySearch> getComboBox(final FieldDefinition definition) {
    		return ComboBoxFactory.createForEntryDefault(definition.getProperties().getNamespace("suggestions"));
    	}
    	
        public final Field<ComboBox<EntryDetails, EntryOracle, EntrySearch>> createField(final FormContext formctx, final FieldDefinition definition) {
            EntryComboBoxField field = new EntryComboBoxField(definition.getName(), getComboBox(definition));
            formctx.getBindings().addEntryField(field);
            return field;
        }
    }
    
    /**
     * Handler on the current project field; replaced by each setProjectField call and removed in
     * onUnload.
     */
    private HandlerRegistration projectSelectionHandlerRegistration;

    public EntryComboBoxField(final String name, final ComboBox<EntryDetails, EntryOracle, EntrySearch> comboBox) {
        super(name, comboBox);
    }
 
    @Override
    public void onUnload() {
        super.onUnload();
        this.removeHandler(this.projectSelectionHandlerRegistration);
    }
    
    @Override
    public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        // index_entry_types takes precedence; entrytype is read only when that list is empty, and
        // when both are empty the oracle keeps its existing types.
        ArrayList<String> indexEntryTypes = ParseProperty.asList(get, "index_entry_types");
        if (indexEntryTypes.isEmpty()) {
        	indexEntryTypes = ParseProperty.asList(get, "entrytype");
        }
        if (!indexEntryTypes.isEmpty()) {
        	entryOracle().setIndexEntryTypes(new HashSet<String>(indexEntryTypes));
        }
        // Each flag is pushed only when its property is present, so absent properties leave the
        // oracle's current settings alone.
        if (get.getProperty("find_by_name") != null) {
        	entryOracle().setFindByPageName(ParseProperty.asBoolean(get, "find_by_name", false));
        }
        if (get.getProperty("include_templates") != null) {
        	entryOracle().setIncludeTemplateEntries(ParseProperty.asBoolean(get, "include_templates", false));
        }
    }
    
    public void setProjectField(final ProjectField field) {
    	// The oracle gets the project field's current project first, so suggestions match it
    	// before any selection event; the old registration is then removed so repeated binding
    	// doesn't stack handlers.
    	onProjectSelection(field.getProject());
        removeHandler(this.projectSelectionHandlerRegistration);
    	projectSelectionHandlerRegistration = field.addSelectionHandler(new ProjectSelectionHandler());    	
    }
	
	private final class ProjectSelectionHandler implements SelectionHandler<Project> {
		public final void onSelection(final SelectionEvent<Project> event) {
			onProjectSelection(event.getSelectedItem());
		}
	}
	
	protected void onProjectSelection(final Project project) {
        entryOracle().setProject(project);
        // The widget is refreshed after the oracle changes so it works from the new project.
        this.widget.refresh();
	}
	
	protected final AbstractContentSuggestionOracle<EntryDetails> entryOracle() {
		// The cast relies on the suggest box's oracle extending AbstractContentSuggestionOracle;
		// otherwise it throws ClassCastException.
		return ((AbstractContentSuggestionOracle<EntryDetails>)this.widget.getSuggestBox().oracle());
	}
}
