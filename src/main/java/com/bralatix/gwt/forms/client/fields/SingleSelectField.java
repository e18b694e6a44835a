package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.SingleSelect;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.tractionsoftware.gwt.user.client.ui.GroupedListBox;
import com.tractionsoftware.gwt.user.client.ui.SingleListBox;

import java.util.ArrayList;

/**
 * This class implements a select list box that supports single selections. Options can be generated from
 * a list (specified in the definition), or assembled from the fields in the response.
 *
 */
public class SingleSelectField extends HasValueField<SingleListBox> {
    /**
     * Default factory, which instantiates a field named "project" using our specialized
     * ProjectSelectField
     */
    public static final class Factory implements FieldFactory<SingleListBox> {
        @Override
        public final Field<SingleListBox> createField(FormContext formctx, FieldDefinition definition) {
            // see if this is the "project" field
            String name = definition.getProperties().getProperty("name");
            // The check reads the "name" property of the definition, so only a field named exactly
            // "project" becomes a ProjectSelectField and is registered.
            if ( "project".equals(name) ) {
                ProjectSelectField field = new ProjectSelectField(definition);
                formctx.getBindings().setProjectField(field);
                return field;
            } else {
                return new SingleSelectField(definition);
            }
        }
    }

    /**
     * Returns an instance of the widget to be used to implement the select box. If grouping is
     * requested, we'll return the GroupedListBox instance instead of the SingleListBox.
     */
    public static final SingleListBox createSingleListBox(FieldDefinition definition) {
        if ( definition.getProperties().getPropertyBoolean("grouped", false) ) {
            return new GroupedListBox();
        } else {
            return new SingleSelect();
        }
    }

    /**
     * Value of the last option marked selected, used when set is given a null value.
     */
    private String initiallySelectedValue;
    private Iterable<? extends GetProperty> optionsFromDefinition;

    /** Creates a new single select field */
    public SingleSelectField(FieldDefinition definition) {
        super(definition.getName(), createSingleListBox(definition));
        // Options from the definition are used at most once; see addOptionsFromDefinition.
        optionsFromDefinition = definition.getChildrenProperties("option");
    }

    public final static String getOptionValue(GetProperty option) {
        // Note: returning null means that there are not enough definitions to determine
        // the value.
        return ParseProperty.asString(option, "value", null);
    }

    public final static String getOptionText(GetProperty option) {
        String text = ParseProperty.asString(option, "text", null);
        if ( text == null ) {
            // It is legal to have a null text. For ViewData instances, we can get
            // the output instead.
            if ( option instanceof ViewData )
                text = ((ViewData) option).getOutput();

            if ( text == null )
                text = getOptionValue(option);
        }
        return text;
    }

    public final static boolean isOptionSelected(GetProperty option) {
        return ParseProperty.asBoolean(option, "selected", false);
    }

    /**
     * Adds options to the list box, using the provided list as the source for the options.
     *
     * @return whether any options were added
     */
    protected final boolean addOptions(Iterable<? extends GetProperty> options) {
        // Indexes continue from the current item count, so options appended to an existing list
        // get the right indexes.
        if ( options == null ) return false;

        int selectedIndex = -1; // this is what 'not selected' means
        boolean added = false;
        int i = widget.getItemCount();
        for (GetProperty cur : options) {
            String value = getOptionValue(cur);
            String text = getOptionText(cur);
            // When several options are marked selected, the last one wins for both the index and
            // the recorded value.
            if (isOptionSelected(cur)) {
                selectedIndex = i;
                recordInitialSelection(value);
            }

            widget.addItem(text, value);
            i++;
            added = true;
        }

        if ( selectedIndex != -1 ) {
            // Only an option from this batch is selected; if none is marked, the current selection
            // is left as is.
            widget.setSelectedIndex(selectedIndex);
        }

        return added;
    }

    /**
     * Renders the new list of options into the select list box, and then calls the
     * implementation in the superclass to select the proper one.
     */
    @Override
    public void render(FormData data) {
        addOptionsFromDataOrDefinition(data);
        super.render(data);
    }

    protected final boolean addOptionsFromDataOrDefinition(FormData data) {
        // Options from the response data take precedence; definition options are used only when
        // the data has none.
        if ( addOptionsFromData(data.data.get(name)) ) return true;
        return addOptionsFromDefinition();
    }

    protected final boolean addOptionsFromDefinition() {
        boolean ret = addOptions(optionsFromDefinition);

        // once used, discard the list
        optionsFromDefinition = null;
        return ret;
    }

    protected final boolean addOptionsFromData(ArrayList<ViewContent> dataForField) {
        // Returns false for an absent or empty list so the caller falls back to the definition
        // options.
        if ( dataForField == null || dataForField.isEmpty() ) return false;

        // See if what are in the field are ViewData instances, and if they are and
        // are missing text definitions, create them from the output.
        ArrayList<ViewData> options = new ArrayList<ViewData>();
        for (ViewContent vc : dataForField) {
            if ( vc instanceof ViewData ) {
                ViewData vd = (ViewData) vc;
                // Missing text is filled in from the output, which modifies the incoming ViewData
                // objects themselves.
                if ( ParseProperty.asString(vd, "text", null) == null ) {
                    vd.putProperty("text", vd.getOutput());
                }
                options.add(vd);
            }
        }
        return addOptions(options);
    }

    /**
     * Selects the specified value. If we're provided with a null value, we select the one
     * that we previously saw had the 'selected' property populated, or we just select the
     * first one.
     */
    @Override
    protected void set(String value, boolean firePossibleValueChange) {
        if ( value == null ) {
            selectInitiallySelectedValue(firePossibleValueChange);
        } else {
            widget.setValue(value, firePossibleValueChange);
        }
    }

    private final void selectInitiallySelectedValue(boolean firePossibleValueChange) {
        if ( initiallySelectedValue == null ) {
            // Default to the first option if none was selected before
            widget.setSelectedIndex(0);

            if ( firePossibleValueChange ) {
                // Setting an index does not fire an event on its own, so the change event is fired
                // here by hand.
                ValueChangeEvent.fire(widget, widget.getValue());
            }

        } else {
            widget.setValue(initiallySelectedValue, firePossibleValueChange);
        }
    }

    private final void recordInitialSelection(String value) {
        initiallySelectedValue = value;
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        ArrayList<ViewContent> dataForField = updatedValues.data.get(name);
        // An empty or absent list keeps the current options rather than clearing the box.
        if (dataForField != null && dataForField.size() > 0) {
            clearAndAddOptionsFromData(dataForField);
        }

        super.update(updatedValues);
    }

    private final void clearAndAddOptionsFromData(ArrayList<ViewContent> dataForField) {
        // Save the current selection
        int selectedIndex = widget.getSelectedIndex();

        // Reset, then apply the results from the update, restoring the original index.
        widget.clear();
        addOptionsFromData(dataForField);

        if (selectedIndex != -1) {
            widget.setSelectedIndex(selectedIndex);
        }

    }
}
