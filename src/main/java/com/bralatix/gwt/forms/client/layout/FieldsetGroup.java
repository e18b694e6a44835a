/*
 * Renders a group as an HTML fieldset inside a FlowPanel styled "fieldset". A legend is added to
 * the fieldset first, so it precedes every field. Each added field passes through
 * getFieldOrFieldRow, which wraps visible fields in their own labelled FieldRow.
 */
package com.bralatix.gwt.forms.client.layout;

import com.google.gwt.user.client.ui.FlowPanel;
import com.bralatix.gwt.forms.client.FieldGroupDefinition;
import com.bralatix.gwt.forms.client.SchemaElement;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public final class FieldsetGroup extends Group<FlowPanel, ElementPanel> {

	public FieldsetGroup(FieldGroupDefinition definition) {
		super(definition.getName(), new FlowPanel(), new ElementPanel("FIELDSET"));
		widget.add(this.container);
		widget.addStyleName("fieldset");
		
		String label = getLabel(definition.getProperties());
		if (label != null) {
			ElementPanel legend = new ElementPanel("LEGEND");
			legend.getElement().setInnerHTML(label);
			container.add(legend);
		}
	}
	
	@Override
	public final void addField(Field<?> field, SchemaElement definition) {
		super.addField(this.getFieldOrFieldRow(field, definition), definition);
	}
}
