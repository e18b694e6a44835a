/*
 * A text field with server-backed suggestions whose queries carry the current form values.
 * applyAttributes sets up the oracle from a "suggestions" template, the popup style, auto-select,
 * and optionally submit-on-enter. Submit-on-enter saves the form either when a suggestion is
 * selected or when Enter is pressed. Both paths go through submitForm, which cancels the oracle's
 * current request before saving.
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

  /**
   * Guards setUpSubmitOnEnter so that repeated applyAttributes calls add the selection and key
   * handlers only once; they are never removed.
   */
  private boolean didSetUpSubmitOnEnter = false;

  public SuggestField(String name, String suggestionTemplate) {
    super(name, SimpleSuggestBoxFactory.createForGenericSearch());
  }

  private final void submitForm(Form form) {
    // Cancels any suggestion request still running before the form is saved.
    widget.oracle.cancelCurrentRequest();
    form.save(false, null);
  }

  private final class GetVariablesFromForm implements GenericOracle.GetVariables {

    private final Form form;

    public GetVariablesFromForm(Form form) {
      this.form = form;
    }

    /**
     * For every suggestion query, the whole form writes its current values into the map that the
     * oracle receives as variables.
     */
    @Override
    public final HashMap<String, String> getVariables(String query) {
      final HashMap<String, String> ret = new HashMap<String, String>();
      form.submit(ret);
      return ret;
    }

    @Override
    public final void gotNewSuggestions(String query, ArrayList<Options> results) {
      // Tells the form that new suggestions for this field have arrived; the results themselves
      // are not forwarded.
      form.onGotNewSuggestions(SuggestField.this);
    }
  }

  @Override
  public void applyAttributes(Form form, GetProperty get, String defaultClass) {
    super.applyAttributes(form, get, defaultClass);

    String suggestionsTemplate = ParseProperty.asString(get, "suggestions", null);
    // The oracle is set up only when the template is present; the variables come from this apply
    // call's form.
    if (isNotEmpty(suggestionsTemplate)) {
      widget.oracle.setup(suggestionsTemplate, new GetVariablesFromForm(form));
    }

    String suggestionsClass = ParseProperty.asString(get, "suggestions-class", null);
    if (isNotEmpty(suggestionsClass)) {
      widget.setPopupStyleName(suggestionsClass);
    }

    if (ParseProperty.asBoolean(get, "submit-on-enter", false)) {
      setUpSubmitOnEnter(form);
    }

    // Applied on every call, so an apply without the attribute turns auto-select off again.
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

  /**
   * Writes the widget's selected value under this field's name, which may differ from the typed
   * text that submit sends.
   */
  public void submitFirstSuggestion(PutProperty put) {
    put.putProperty(this.name, widget.getSelectedValue());
  }

  @Override
  public void submit(HashMap<String, String> values) {
    values.put(name, widget.getValue());
  }

  @Override
  public boolean isSpecified() {
    // Reports the field as specified even when the box is empty.
    return true;
  }

  private final void set(HashMap<String, String> values) {
    widget.setValue(values.get(name));
  }

  private final void setUpSubmitOnEnter(Form form) {
    if (!didSetUpSubmitOnEnter) {
      didSetUpSubmitOnEnter = true;

      // Submit-on-enter saves on a suggestion selection as well as on the Enter key.
      widget.addSelectionHandler(new SubmitOnSelectSelectionHandler(form));
      widget.addKeyActionHandler(new SubmitOnEnterKeyActionHandler(form));
    }
  }

  private final class SubmitOnSelectSelectionHandler implements SelectionHandler<Options> {

    private final Form form;

    private SubmitOnSelectSelectionHandler(Form form) {
      this.form = form;
    }

    @Override
    public void onSelection(SelectionEvent<Options> event) {
      SuggestField.this.submitForm(form);
    }
  }

  private final class SubmitOnEnterKeyActionHandler implements KeyActionHandler {

    private final Form form;

    private SubmitOnEnterKeyActionHandler(Form form) {
      this.form = form;
    }

    @Override
    public void onKeyAction(KeyActionEvent event) {
      if (event.getNativeKeyCode() == KeyCodes.KEY_ENTER) {
        SuggestField.this.submitForm(form);
      }
    }
  }
}
