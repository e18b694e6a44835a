/*
 * A search box field whose widget offers suggestions from an oracle. When a "suggestions" template
 * is given, the oracle builds each query's variables by having the form submit into a fresh map,
 * and it tells the form whenever new suggestions arrive. With "submit-on-enter", picking a
 * suggestion or pressing Enter cancels any pending suggestion request and saves the form. A flag
 * makes sure those handlers are attached only once. The value is read and written under the
 * field's name, and the field always counts as specified.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.controls.GenericOracle;
import com.bralatix.gwt.traction.client.controls.GenericSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.event.KeyActionEvent;
import com.bralatix.gwt.traction.client.event.KeyActionHandler;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.props.PutProperty;

import java.util.ArrayList;
import java.util.HashMap;

public class SuggestField extends Field<GenericSearch> {

    private final class GetVariablesFromForm implements GenericOracle.GetVariables {
        private final Form form;

        public GetVariablesFromForm(Form form) {
            this.form = form;
        }

        @Override
        public final HashMap<String, String> getVariables(String query) {
            // A new map is built for each query, so suggestions reflect what the form submits at
            // that moment.
            HashMap<String, String> ret = new HashMap<String, String>();
            form.submit(ret);
            return ret;
        }

        @Override
        public final void gotNewSuggestions(String query, ArrayList<Options> results) {
            // Passes this field so the form knows which suggest box produced the results.
            form.onGotNewSuggestions(SuggestField.this);
        }
    }

    private final class SubmitOnSelectSelectionHandler implements SelectionHandler<Options> {
        private final Form form;

        private SubmitOnSelectSelectionHandler(Form form) {
            this.form = form;
        }

        @Override
        public void onSelection(SelectionEvent<Options> event) {
            submitForm(form);
        }
    }

    private final class SubmitOnEnterKeyActionHandler implements KeyActionHandler {
        private final Form form;

        private SubmitOnEnterKeyActionHandler(Form form) {
            this.form = form;
        }

        @Override
        public void onKeyAction(KeyActionEvent event) {
            // Only Enter triggers a save; other keys are ignored by this handler.
            if ( event.getNativeKeyCode() == KeyCodes.KEY_ENTER ) {
                submitForm(form);
            }
        }
    }

    /** This lets us set-up the submit-on-keypress and/or submit-on-select once only */
    private boolean didSetUpSubmitOnEnter = false;

    public SuggestField(String name, String suggestionTemplate) {
        super(name, SimpleSuggestBoxFactory.createForGenericSearch());
    }

    private final void submitForm(Form form) {
        // Cancelling first keeps suggestion results for an earlier query from arriving after the
        // form has been saved.
        widget.oracle.cancelCurrentRequest();
        form.save(null);
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        String suggestionsTemplate = ParseProperty.asString(get, "suggestions", null);
        // Without a suggestions template the oracle is never set up here.
        if ( isNotEmpty(suggestionsTemplate) ) {
            widget.oracle.setup(suggestionsTemplate, new GetVariablesFromForm(form));
        }

        String suggestionsClass = ParseProperty.asString(get, "suggestions-class", null);
        if ( isNotEmpty(suggestionsClass) ) {
            widget.setPopupStyleName(suggestionsClass);
        }

        if ( ParseProperty.asBoolean(get, "submit-on-enter", false) ) {
            setUpSubmitOnEnter(form);
        }
        // Set on every call, so auto-select is off unless "suggestions-auto-select" is true.
        boolean autoSelect = ParseProperty.asBoolean(get, "suggestions-auto-select", false);
        widget.getSuggestBox().setAutoSelectEnabled(autoSelect);
    }

    @Override
    public void render(FormData data) {
        set(data.values);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        set(updatedValues.values);
    }

    public void submitFirstSuggestion(PutProperty put) {
        // Writes the widget's selected suggestion value, unlike submit, which writes the box's
        // current value.
        put.putProperty(name, widget.getSelectedValue());
    }

    @Override
    public void submit(HashMap<String, String> values) {
        values.put(name, widget.getValue());
    }

    @Override
    public boolean isSpecified() {
        // Always submit this one.
        return true;
    }

    private final void set(HashMap<String, String> values) {
        widget.setValue(values.get(name));
    }

    private final void setUpSubmitOnEnter(Form form) {
        // Guards against repeated applyAttributes calls adding duplicate handlers, which would
        // save the form more than once for a single Enter or selection.
        if ( !didSetUpSubmitOnEnter ) {
            didSetUpSubmitOnEnter = true;

            widget.addSelectionHandler(new SubmitOnSelectSelectionHandler(form));
            widget.addKeyActionHandler(new SubmitOnEnterKeyActionHandler(form));
        }
    }

}
