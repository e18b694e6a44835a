package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Anchor;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;

import java.util.HashMap;

/**
 * A field that displays as a link (an anchor) and when clicked toggles a class on the form that
 * contains the link.
 */
public class ToggleClassField extends Field<Anchor> implements ToggleClassController.ToggleClassView {

    public static final class Factory implements FieldFactory<Anchor> {

        @SuppressWarnings("synthetic-access")
        @Override
        public Field<Anchor> createField(final FormContext formctx, final FieldDefinition definition) {
            return new ToggleClassField(definition.getName());
        }
    }

    /**
     * The request parameter to send the current state to on submission.
     */
    private String parameter = null;

    /**
     * The name of a field we compare to see if it has a value to determine if the toggle is on.
     */
    private String checkField = null;

    private final ToggleClassController toggleController = new ToggleClassController();

    /**
     * Construct a ToggleClassField with the supplied name.
     * 
     * @param name the name of the ToggleClassField.
     */
    public ToggleClassField(final String name) {
        super(name, new Anchor());
        widget.setHref("javascript:");
    }

    @Override
    public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);
        final String label = getLabel(get);
        if (label != null) {
            widget.setHTML(label);
        }

        final String parameter = get.getProperty("parameter");
        if (isNotEmpty(parameter)) {
            this.parameter = parameter;
        }

        final String checkFields = get.getProperty("checkfield");
        if (isNotEmpty(checkFields)) {
            checkField = checkFields;
        }

        final String toggleClass = get.getProperty("toggleclass");
        if (isNotEmpty(toggleClass)) {
            toggleController.setup(this, form, toggleClass);
        }
    }

    @Override
    public void render(final FormData data) {
        set(data.values);
    }

    @Override
    public void update(final UpdatedFormData updatedValues) {
        set(updatedValues.values);
    }

    @Override
    public void submit(final HashMap<String, String> values) {
        if (parameter != null) {
            values.put(parameter, toggleController.isToggleClassOn() ? "t" : "f");
        }
    }

    @Override
    public boolean isSpecified() {
        return true;
    }

    @Override
    public HandlerRegistration addClickHandler(ClickHandler handler) {
        return widget.addClickHandler(handler);
    }

    @Override
    public boolean isToggleOn() {
        return !toggleController.isToggleClassOn();
    }

    /**
     * Set the state of the toggle class from the value named by the checkfield or the parameter
     * property (if they are set), and otherwise, just leave it alone.
     * 
     * @param values the form values to use to set this widget (from render).
     */
    private final void set(final HashMap<String, String> values) {
        if (checkField != null) {
            final String value = values.get(checkField);
            toggleController.setToggleOn(isNotEmpty(value));
        } else if (parameter != null) {
            toggleController.setToggleOn(NativeTypeConversion.string2boolean(values.get(parameter), false));
        }
    }
}
