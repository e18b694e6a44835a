/*
 * Contract for milestone entry fields that can be narrowed by a source of goal selection events.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.HasSelectionHandlers;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.Milestone;

public interface MilestoneField extends EntryField<Milestone> {

    public void setGoalField( HasSelectionHandlers<Goal> field );
}
