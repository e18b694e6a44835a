/*
 * Wraps fields in a row panel. The outer panel holds an inner cell that receives the fields, and
 * onAfterAllFieldsAdded then adds the optional label in front and the description after them. The
 * label and description text come from the definition's properties.
 */
package com.bralatix.gwt.forms.client.layout;

import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTML;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.SchemaElement;
import com.bralatix.gwt.forms.client.fields.Field;
import com.bralatix.gwt.traction.client.ui.ElementPanel;

public final class FieldRow extends Group<FlowPanel, FlowPanel> {
	
	private final String label;
	private final String desc;
	private ElementPanel labelWidget;
	
	public FieldRow(final SchemaElement definition) {
		super(definition.getName(), new FlowPanel(), new FlowPanel());
		
		super.widget.addStyleName("fieldrow");
		super.container.addStyleName("fieldcell");
		super.widget.add(super.container);
		// A "divclass" property adds an extra CSS class to the row on top of "fieldrow".
		String className = definition.getProperties().getProperty("divclass");
		if (className != null) {
			this.addStyleName(className);
		}
		
		this.label = getLabel(definition.getProperties());
		this.desc = getDescription(definition.getProperties());
		
	}
	
	@Override
	public final void onAfterAllFieldsAdded() {
		
		int extra = 0;
		// This must run after fields are added, because the required marker depends on
		// hasRequiredField scanning this.fields.
		if (this.label != null) {
			
			this.labelWidget = new ElementPanel("LABEL");
	  		labelWidget.getElement().setInnerHTML(label + (hasRequiredField(Form.Mode.NORMAL) ? " <span class=\"req\">*</span>" : ""));
	  		widget.insert(labelWidget, 0);
	  		// The label's 130px enters the minimum width only when a label exists. For a widest
	  		// field of 200, that gives 200+130+90 = 420px, or 290px without a label.
	  		extra = 130;
		}
		if (this.desc != null) {
			HTML descWidget = new HTML(desc);
			descWidget.addStyleName("fielddesc");
			super.container.add(descWidget);
		}
			

		int minWidth = 0;
		for (final Field<?> f : this.fields) {
			if (minWidth < f.getMinWidth()) {
				minWidth = f.getMinWidth();
			}
		}
		
		// With no fields, or none reporting a positive minimum width, no style is set.
		if (minWidth > 0) {
			this.getWidget().getElement().getStyle().setProperty("minWidth", (minWidth + extra + 90) + "px");
		}
	}
	
}
