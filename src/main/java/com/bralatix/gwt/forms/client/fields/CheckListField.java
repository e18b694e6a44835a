/*
 * Builds a check-list form field whose options come from the form data, and optionally lets the
 * user add new options through a suggestion box. The factory reads the "newoption_suggestions"
 * properties to pick an entry, item or generic search box, or none, and reads "newoption_sdl" as
 * the template for creating an option. When the user picks a suggestion, the matching selection
 * handler resets the box, turns the pick into a map of variables and sends it with the template to
 * the view service. The callback takes the "Option" child of the reply and adds it to the list.
 * render appends options from the data, while update replaces them whenever the field has data.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.event.logical.shared.SelectionEvent;
import com.google.gwt.event.logical.shared.SelectionHandler;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.DisplayValuePairProvider;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.traction.client.controls.CheckList;
import com.bralatix.gwt.traction.client.controls.ClassicItemOracle;
import com.bralatix.gwt.traction.client.controls.ComboBoxFactory;
import com.bralatix.gwt.traction.client.controls.DefaultEntryOracle;
import com.bralatix.gwt.traction.client.controls.DefaultEntrySearch;
import com.bralatix.gwt.traction.client.controls.EntrySearch;
import com.bralatix.gwt.traction.client.controls.GenericSearch;
import com.bralatix.gwt.traction.client.controls.ItemSearch;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBox;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxFactory;
import com.bralatix.gwt.traction.client.controls.SimpleSuggestBoxOptions;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.NativeTypeConversion;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.view.client.ViewEngine;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.gwt.view.client.rpc.ViewServiceFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class CheckListField extends HasValueField<CheckList> {
	
	public static final class Factory implements FieldFactory<CheckList> {
		@Override
		public final Field<CheckList> createField(FormContext formctx, FieldDefinition definition) {
			definition.getProperties();

			// When the suggestion type is missing or unknown the box is null, which gives a plain
			// check list with no way to add options.
			CheckListField field = new CheckListField(definition.getName(), 
					createSuggestBoxForNewOptions(definition),
					definition.getProperties().getProperty("newoption_sdl"));

			definition.getChildrenProperties("option");
			return field;
		}
	}

	/**
	 * Option value and text are read the same way a single-select field reads them; the "checkbox"
	 * flag defaults to true, so an option shows a checkbox unless its data sets the flag
	 * otherwise.
	 */
	private static final CheckList.Option createOption(ViewData option) {
		return CheckList.getOption(
				SingleSelectField.getOptionValue(option),
				SingleSelectField.getOptionText(option),
				ParseProperty.asBoolean(option, "checkbox", true)
		);
	}
	
	/**
	 * Entry search starts from the combo-box defaults stored under "search-popup-entries", while
	 * item and generic search build their options from the "suggestion_options" namespace.
	 */
	private static final SimpleSuggestBoxOptions getEntrySuggestionOptions(FieldDefinition definition) {
		SimpleSuggestBoxOptions entrySuggestionOptions = ComboBoxFactory.getDefaultOptions("search-popup-entries");
		applyPlaceholderText(definition, entrySuggestionOptions);
		return entrySuggestionOptions;
	}
	
	private static final SimpleSuggestBoxOptions getItemSuggestionOptions(FieldDefinition definition) {
		SimpleSuggestBoxOptions entrySuggestionOptions = SimpleSuggestBoxFactory.getOptionsForItemSearch(definition.getProperties().getNamespace("suggestion_options"));
		applyPlaceholderText(definition, entrySuggestionOptions);
		return entrySuggestionOptions;
	}
	
	private static final SimpleSuggestBoxOptions getGenericSuggestionOptions(FieldDefinition definition) {
		SimpleSuggestBoxOptions genericOptions = SimpleSuggestBoxFactory.getOptionsForGenericSearch(definition.getProperties().getNamespace("suggestion_options"));
		applyPlaceholderText(definition, genericOptions);
		return genericOptions;
	}
	
	/**
	 * A placeholder that is null, empty or only whitespace is ignored, so the suggestion options
	 * keep their own default.
	 */
	private static final void applyPlaceholderText(FieldDefinition definition, SimpleSuggestBoxOptions suggestionOptions) {
		String placeholderText = definition.getProperties().getProperty("newoption_suggestions_placeholder_text");
		if(placeholderText != null && !placeholderText.trim().isEmpty())
			suggestionOptions.setPlaceholderText(placeholderText);
	}
	
	/**
	 * Returns null when "type" is absent or is not "entry", "item" or "generic"; in that case the
	 * constructor creates no callback and registers no handler.
	 */
	private static final SimpleSuggestBox<?, ?> createSuggestBoxForNewOptions(FieldDefinition definition) {
		GetProperty newOptionSuggestionProps = definition.getProperties().getNamespace("newoption_suggestions");
		String type = newOptionSuggestionProps.getProperty("type");
		if(type == null)
			return null;
		switch(type) {
		case "entry":
			DisplayValuePairProvider<? super EntryDetails> entryDisplayValue = ComboBoxFactory.getEntrySuggestionOracleDisplayValuePairProvider(newOptionSuggestionProps);
			return DefaultEntrySearch.createInstance(new DefaultEntryOracle(entryDisplayValue), getEntrySuggestionOptions(definition));
		case "item":
			DisplayValuePairProvider<? super ItemDetails> itemDisplayValue = ComboBoxFactory.getItemSuggestionOracleDisplayValuePairProvider(newOptionSuggestionProps);
			return ItemSearch.createInstance(new ClassicItemOracle(itemDisplayValue), getItemSuggestionOptions(definition));
		case "generic":
			return GenericSearch.createInstance(null, null, getGenericSuggestionOptions(definition));
		default:
			return null;
		}
	}
	
	/**
	 * Template for the three selection handlers: onSelection fixes the order (reset the box, build
	 * the variables, send the request), and each subclass only decides which variables the picked
	 * value contributes.
	 */
	private abstract class AddOptionSelectionHandler<T> implements SelectionHandler<T> {
		@Override
		public final void onSelection(SelectionEvent<T> event) {
			newOptionSuggestions.clear();
			requestNewOption(event.getSelectedItem());
		}
		private final void requestNewOption(T selected) {
			requestOptionFromSuggestion(getVariables(selected));
		}
		private final HashMap<String, String> getVariables(T selected) {
			HashMap<String, String> variables = new HashMap<>();
			modifyVariables(selected, variables);
			return variables;
		}
		protected abstract void modifyVariables(T selected, HashMap<String, String> variables);
	}
	
	/**
	 * An entry contributes only its fully qualified id, as "fqid".
	 */
	private final class AddEntryOptionSelectionHandler extends AddOptionSelectionHandler<EntryDetails> {
		@Override
		protected final void modifyVariables(EntryDetails selected, HashMap<String, String> variables) {
			variables.put("fqid", selected.getId().getFqid());
		};
	}
	
	/**
	 * An item contributes its fqid and, as "iid", its numeric id turned into a string.
	 */
	private final class AddItemOptionSelectionHandler extends AddOptionSelectionHandler<ItemDetails> {
		@Override
		protected final void modifyVariables(ItemDetails selected, HashMap<String, String> variables) {
			variables.put("fqid", selected.getId().getFqid());
			variables.put("iid", NativeTypeConversion.int2string(selected.getId().getId()));
		}
	}

	/**
	 * A generic pick contributes every key and value of its options map unchanged.
	 */
	private final class AddGenericOptionSelectionHandler extends AddOptionSelectionHandler<Options> {
		@Override
		protected final void modifyVariables(Options selected, HashMap<String, String> variables) {
			variables.putAll(selected.toHashMap());
		}
	}
	
	/**
	 * A reply without an "Option" child is routed to onFailure, so a malformed reply is reported
	 * rather than added as an empty option.
	 */
	private final class NewOptionCallback extends AsyncSuccessCallback<ViewData> {
		@Override
		public final void onSuccess(ViewData data) {
			ViewData optionData = data.getChildByName("Option");
			if(optionData == null)
				onFailure(new GwtTractionException("There was an unexpected response from the server."));
			else
				addNewOptionFromSuggestion(optionData);
		}
	}
	
	/**
	 * Null when the field was built without suggestions; newOptionCallback is null in exactly that
	 * case.
	 */
	private final SimpleSuggestBox<?, ?> newOptionSuggestions;
	private final String newOptionSdl;
	private final NewOptionCallback newOptionCallback;

	/**
	 * The same box is handed to the CheckList widget and kept here for the handlers. A handler is
	 * chosen by the box's runtime type, so a box that is none of the three search types gets no
	 * handler and selecting in it sends no request.
	 */
	public CheckListField(String name, SimpleSuggestBox<?, ?> newOptionSuggestions, String newOptionSdl) {
		super(name, new CheckList(newOptionSuggestions));
		this.newOptionSuggestions = newOptionSuggestions;
		this.newOptionSdl = newOptionSdl;
		if(newOptionSuggestions == null) {
			newOptionCallback = null;
		} else {
			newOptionCallback = new NewOptionCallback();
			newOptionSuggestions.applyFocusStyles(true);
			if(newOptionSuggestions instanceof EntrySearch) {
				((EntrySearch)newOptionSuggestions).addSelectionHandler(new AddEntryOptionSelectionHandler());
			} else if(newOptionSuggestions instanceof ItemSearch) {
				((ItemSearch)newOptionSuggestions).addSelectionHandler(new AddItemOptionSelectionHandler());
			} else if(newOptionSuggestions instanceof GenericSearch) {
				((GenericSearch)newOptionSuggestions).addSelectionHandler(new AddGenericOptionSelectionHandler());
			}
		}
	}

	@Override
	public void applyAttributes(Form form, GetProperty get, String defaultClass) {
		// The title is set only when the property is present, so an absent "title" leaves any
		// existing tooltip in place.
		String title = ParseProperty.asString(get, "title", null);
		if (title != null) {
			getWidget().setTitle(title);
		}
		super.applyAttributes(form, get, defaultClass);
	}

	@Override
	public void render(FormData data) {
		// render adds options without clearing first, whereas update clears the widget before
		// adding.
		ArrayList<ViewContent> fieldData = data.data.get(name);
		if (fieldData != null) {
			for (ViewContent vc : fieldData) {
				if (vc instanceof ViewData) {
					widget.addOption(createOption((ViewData)vc));
				}
			}
		}

		super.render(data);
	}

	@Override
	public final void update(UpdatedFormData updatedValues) {
		ArrayList<ViewContent> fieldData = updatedValues.data.get(name);
		if (fieldData != null) {
			// The list is cleared only when the update carries data for this field; with no entry
			// for the name, the current options stay.
			widget.clear();
			for (ViewContent vc : fieldData) {
				if (vc instanceof ViewData) {
					CheckList.Option option = createOption((ViewData) vc);
					widget.addOption(option);

				}
			}
		}
		super.update(updatedValues);
	}
	
	private final void requestOptionFromSuggestion(HashMap<String, String> variables) {
		// Sends the template, the variables, a copy of the engine's current state and the skin
		// name; the reply reaches addNewOptionFromSuggestion through NewOptionCallback.
		ViewServiceFactory.getViewService().evalSdlTemplate(newOptionSdl, variables, ViewEngine.state.copy(), ViewEngine.skinName, newOptionCallback);
	}

	private final void addNewOptionFromSuggestion(ViewData optionData) {
		// Uses addNewOption rather than addOption, which render and update use for options from
		// the form data.
		getWidget().addNewOption(createOption(optionData));
	}
}
