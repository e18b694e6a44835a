package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.traction.client.Goal;

/**
 * Marker type for an entry field whose value is a Goal.
 */
public interface GoalField extends EntryField<Goal> { }
