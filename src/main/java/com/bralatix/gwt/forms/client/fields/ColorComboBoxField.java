/*
 * Form field for choosing a color from a combo box of ColorOption entries. The factory builds the
 * combo box through ComboBoxFactory using the "suggestions" properties namespace. render first
 * copies the options in the form data into the widget's local oracle and then selects the option
 * matching the field's value. update only selects among the options already loaded, so it relies
 * on an earlier render having filled the oracle.
 */
package com.bralatix.gwt.forms.client.fields;

import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ObviousDisplayValuePairProvider;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.ColorOption;
import com.bralatix.gwt.traction.client.controls.ComboBox;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.LocalOracle;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.TractionSuggestOracle;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;

public class ColorComboBoxField<S extends TractionSuggestOracle<ColorOption>, B extends SimpleSuggestBox<ColorOption, S>> extends ComboBoxField<ColorOption, S, B> {
	
	public static final class Factory implements FieldFactory<ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>>> {
		private final ComboBox<ColorOption, TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>> getComboBox(FieldDefinition definition) {
			// Builds a color combo box using the default searchable strings, the default
			// display/value provider and the "suggestions" namespace of the field definition.
			return ComboBoxFactory.createForColor(ComboBoxFactory.COLOR_OPTIONS_DEFAULT_SEARCHABLE_STRINGS_PROVIDER, ObviousDisplayValuePairProvider.getDefaultInstance(), definition.getProperties().getNamespace("suggestions"));
		}
		@Override
		public final ColorComboBoxField<TractionSuggestOracle<ColorOption>, SimpleSuggestBox<ColorOption, TractionSuggestOracle<ColorOption>>> createField(FormContext formctx, FieldDefinition definition) {
			return new ColorComboBoxField<>(definition.getName(), getComboBox(definition));
		}
	}
	
	public ColorComboBoxField(String name, ComboBox<ColorOption,S,B> comboBox) {
		super(name, comboBox);
	}
	
	@Override
	public void update(UpdatedFormData updatedValues) {
		set(updatedValues.values.get(name));
	}
	
	@Override
	public void render(FormData data) {
		// Options must be added before set runs, because set can only select an option that is
		// already in the oracle.
		addOptionsFromData(data);
		set(data.values.get(name));
	}
	
	protected void set(String value) {
		// A linear scan in which the first option whose value matches wins; when nothing matches,
		// the widget keeps its previous selection.
		ArrayList<ColorOption> options = oracle().getOptions();
		for (ColorOption option : options) {
			if (option.isValueMatch(value)) {
				widget.setValue(option);
				break;
			}
		}
	}
	
	/**
	 * Returns true when the data held a non-empty list for this field, even if none of its items
	 * were ViewData options.
	 */
	private boolean addOptionsFromData(FormData data) {
		ArrayList<ViewContent> fieldData = data.data.get(name);
		if (fieldData != null && !fieldData.isEmpty()) {
			LocalOracle<ColorOption> oracle = oracle();
			for (ViewContent vc : fieldData) {
				if (vc instanceof ViewData) {
					ViewData option = (ViewData)vc;
					String value = SingleSelectField.getOptionValue(option);
					String text = SingleSelectField.getOptionText(option);
					
					oracle.addOption(new ColorOption(text, value));
				}
			}
			return true;
		}
		return false;
	}
	
	
	/**
	 * The cast relies on the combo box having been built with a LocalOracle.
	 */
	@SuppressWarnings("unchecked")
	private LocalOracle<ColorOption> oracle() {
		return (LocalOracle<ColorOption>)widget.oracle();
	}
}
