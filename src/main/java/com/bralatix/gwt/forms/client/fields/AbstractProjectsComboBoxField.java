/*
 * Base class for a field backed by a project pillbox. Both render and update feed the project list
 * stored under the field's name into the pillbox, and show the empty state when that list is
 * missing or empty. submit always writes an entry for the field, falling back to getEmptyValue
 * when the pillbox value is blank.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class AbstractProjectsComboBoxField extends Field<ProjectsControl> {

    protected AbstractProjectsComboBoxField(final String name,final ProjectsControl control) {
		super(name,control);
	}

    @Override public boolean isSpecified() {
        return GwtUtil.isNotBlank(widget.pillbox.getValueData());
    }

    @Override public final void render(final FormData data) {
        set(data.data);
    }

    @Override public final void submit(final HashMap<String,String> values) {
        String value=widget.pillbox.getValueData();
        // Unlike a field that skips the key, this always submits something; subclasses change the
        // blank case by overriding getEmptyValue.
        if (GwtUtil.isBlank(value)) value=getEmptyValue();
        values.put(name,value);
    }

    @Override public final void update(final UpdatedFormData updatedValues) {
        set(updatedValues.data);
    }

    @Override public final void setTabIndex(final int tabIndex) {
        widget.setTabIndex(tabIndex);
    }

    /**
     * A missing list leaves the pillbox as it was but still shows the empty state; an empty list
     * is passed to the pillbox and shows the empty state as well.
     */
    private final void set(final HashMap<String,ArrayList<ViewContent>> data) {
        final ArrayList<? extends ViewContent> projects=data.get(name);
        if (projects!=null) setPillboxValues(projects);
        widget.setEmptyVisible(projects==null || projects.isEmpty());
    }

    /**
     * The cast is unchecked, so a list of another content type fails only inside pillbox.set; any
     * exception there is logged as a type warning and gives false, which set ignores.
     */
    private final boolean setPillboxValues(final ArrayList<? extends ViewContent> projects) {
        try {
            widget.pillbox.set((ArrayList<Project>)projects);
            return true;
        }
        catch (Exception e) {
            logTypeWarning(this,e);
            return false;
        }
    }

    protected String getEmptyValue() {
        return "";
    }
}
