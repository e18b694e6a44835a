/*
 * Contract for entry-selecting fields that report selections and can be tied to a project field.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.bralatix.gwt.traction.client.ContentDetails;

public interface EntryField<I extends ContentDetails> extends HasSelectionHandlers<I> {
	public void setProjectField(final ProjectField projectField);
}
