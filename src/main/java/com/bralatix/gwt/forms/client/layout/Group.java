/*
 * A form field made of child fields, with an outer widget and a container that child widgets are
 * added to. Children kept in the fields list receive isValid, render, submit and update in
 * insertion order, so nested groups recurse. Required status and the required marker come from the
 * children through hasRequiredField. Subclasses may override addField to wrap children, as with
 * FieldRow, and onAfterAllFieldsAdded runs once children are in place.
 */
package com.bralatix.gwt.forms.client.layout;

import com.google.gwt.user.client.ui.HasWidgets;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.FieldGroupDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.HasFieldValues;
import com.bralatix.gwt.forms.client.HasFields;
import com.bralatix.gwt.forms.client.SchemaElement;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class Group<T extends Widget, C extends Widget & HasWidgets> extends Field<T> 
	implements HasFields, HasFieldValues {
	
	/**
	 * Only fields and groups go here; widgets from addWidget are displayed but never validated,
	 * rendered or submitted.
	 */
	protected final ArrayList<Field<?>> fields = new ArrayList<Field<?>>();
	
	protected C container;
	

    
    /**
     * One widget serves as both outer widget and container, cast unchecked from C to T.
     */
    public Group(final String name, final C widget) {
    	this(name, (T)widget, widget);
    }
    
	public Group(final String name, final T widget, final C container) {
		super(name, widget);
		this.setContainer(container);
	}
	
	private void setContainer(C container) {
		this.container = container;
	}
	
	public C getContainer() {
		return this.container;
	}


	@Override
	public boolean isRequired(final Form.Mode mode) {
		return super.isRequired(mode) || hasRequiredField(mode);
	}
	
	@Override
	public boolean isValid(final Form.Mode mode, final ArrayList<String> errors) {
		// There is no early return, so every child appends its errors even after the first
		// failure.
		boolean valid = true;
		for (Field<?> field : this.fields) {
			if (!field.isValid(mode, errors)) {
				valid = false;
			}
		}
		return valid;
	}
	
	public boolean hasRequiredField(final Form.Mode mode) {
		for (Field<?> field : this.fields) {
			if (field.isRequired(mode)) {
				return true;
			}
		}
		return false;
	}

	
	/**
	 * The "visible" property defaults to true. A visible field gets a new FieldRow that is
	 * completed right away, while an invisible one is returned unwrapped with no label or
	 * description.
	 */
	protected final Field<?> getFieldOrFieldRow(final Field<?> field, final SchemaElement definition) {
		
		if (ParseProperty.asBoolean(definition.getProperties(), "visible", true)) {
			
			FieldRow row = new FieldRow(definition);
			row.addField(field, definition);
			row.onAfterAllFieldsAdded();
			
			return row;
		}
		return field;
	}
	
	@Override
	public void addField(final Field<?> field, final SchemaElement definition) {
		this.fields.add(field);
		this.container.add(field);
	}
	

	@Override
	public void addGroup(final Group<?, ?> group, final FieldGroupDefinition definition) {
		// A nested group is added as an ordinary field, so the group-wide loops reach its
		// children.
		addField(group, definition);
	}
	
	@Override
	public void addWidget(final Widget widget, final SchemaElement definition) {
		container.add(widget);
	}
	

	@Override
	public void onAfterAllFieldsAdded() { }
	
	protected ArrayList<Field<?>> getFields() {
		return this.fields;
	}


	@Override
	public void render(final FormData data) {
		for (Field<?> field : this.fields) {
			field.render(data);
		}
	}

	@Override
	public void submit(final HashMap<String, String> values) {
		for (Field<?> field : this.fields) {
			field.submit(values);
		}
	}

	/**
	 * A group reports no error of its own; child errors come through isValid.
	 */
	@Override
	public String getValidationError(Form.Mode mode) {
		return null;
	}

	@Override
	public boolean isSpecified() {
		return true;
	}
	
	@Override
	public void update(final UpdatedFormData updatedValues) {
		for (Field<?> field : this.fields) {
			field.update(updatedValues);
		}
	}

}
