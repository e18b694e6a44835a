/*
 * Contract for fields that report a selected Project and accept handlers for project selection
 * events.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.bralatix.gwt.traction.client.Project;

public interface ProjectField extends HasSelectionHandlers<Project>
{
	Project getProject();
}
