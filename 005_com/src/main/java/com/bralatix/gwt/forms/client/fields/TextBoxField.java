/*
 * Builds a single-line text input for a form and wires optional keyboard behaviour onto it from
 * field attributes. The nested Factory picks a multi-row area, a suggestion field or this plain
 * box from the "rows" and "suggestions" properties. applyAttributes reads the attributes and
 * attaches handlers: Enter and Escape call the editor's save or cancel controls, Tab can expand an
 * enclosing collapsed region, and a key-up handler runs the current text through a server-side
 * template whose output fills a "similar" element beside the box. The key-press and key-down
 * registrations are stored so that repeated applyAttributes calls add no duplicates and onUnload
 * can remove them.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.dom.client.Element;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyDownEvent;
import com.google.gwt.event.dom.client.KeyDownHandler;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.TextBox;
import com.google.gwt.user.client.ui.UIObject;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.regions.client.ExpandRegion;
import com.bralatix.gwt.regions.client.Region;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.rpc.AsyncSuccessCallback;
import com.bralatix.gwt.traction.client.rpc.ServiceFactory;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;

public class TextBoxField extends HasValueField<TextBox> {

	public static final class Factory implements FieldFactory {
		@Override
		public final Field createField(FormContext formctx, FieldDefinition definition) {
			String name = definition.getName();
			// "rows" defaults to 1, so only an explicit value of 2 or more yields a TextAreaField,
			// and that choice wins even when "suggestions" is also set.
			int rows = ParseProperty.asInteger(definition.getProperties(), "rows", 1);
			if (rows > 1)
				return new TextAreaField(name, rows);

			String suggestionTemplate = ParseProperty.asString(definition.getProperties(), "suggestions", null);
			if (suggestionTemplate != null) {
				return new SuggestField(name, suggestionTemplate);
			} else {
				return new TextBoxField(name);
			}
		}
	}

	private final class FormSubmitOrCancelKeyPressHandler implements KeyPressHandler {
		private final Form form;

		private FormSubmitOrCancelKeyPressHandler(Form form) {
			this.form = form;
		}

		@Override
		public final void onKeyPress(KeyPressEvent event) {

			// The controls handler is fetched on each key press rather than at construction, so it
			// reflects the editor at the time of the key; when it is null, Enter and Escape do
			// nothing here.
			Editor.ControlsHandler formControlsHandler = form.getCommon().getEditor().getFormControlsHandler();

			if (null != formControlsHandler) {
				switch (event.getNativeEvent().getKeyCode()) {
				case KeyCodes.KEY_ENTER:
					// enterToSave and escToCancel are read from the enclosing field when the key
					// arrives, so a later applyAttributes call that turns one on takes effect
					// without a new handler.
					if (enterToSave)
						formControlsHandler.onSave();
					break;
				case KeyCodes.KEY_ESCAPE:
					if (escToCancel)
						formControlsHandler.onCancel();
					break;
				}
			}
		}
	}

	private final class TabKeyExpansionKeyDownHandler implements KeyDownHandler {
		@Override
		public void onKeyDown(KeyDownEvent event) {
			if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB) {
				Region region = ExpandRegion.findExpandableRegion(getWidget().getElement());
				// Only a Tab inside a collapsed region is consumed: it expands the region and
				// stops the browser moving focus, and once the region is expanded Tab moves focus
				// normally.
				if (region != null && !region.isExpanded()) {
					region.setExpanded(true);
					event.stopPropagation();
					event.preventDefault();
				}
			}
		}
	}

	private final class SimilarResultCallback extends AsyncSuccessCallback<String> {
		private final String text;

		private SimilarResultCallback(String text) {
			this.text = text;
		}

		@Override
		public final void onSuccess(String result) {
			// Ignore results for text that has since changed
			String newtext = getWidget().getValue();
			// Compares against the box's value when the reply arrives; a reply for earlier text is
			// dropped, so a slow response cannot overwrite the suggestion for newer text.
			if (text.equals(newtext))
				onSuggestion(result);
		}
	}

	private final class SimilarHandler implements KeyUpHandler {
		@Override
		public void onKeyUp(KeyUpEvent event) {

			String text = getWidget().getValue();

			// Length is measured after trimming, so with the default minimum of 3, "ab  " hides
			// the element while "abc" sends a request; the untrimmed text is what goes out as
			// "value".
			if (text.trim().length() >= similarMinLength) {

				// Context
				HashMap<String, String> variables = new HashMap<String, String>();
				variables.put("value", text);

				// Every qualifying key-up sends a new request, including keys that leave the text
				// unchanged; SimilarResultCallback discards replies that no longer match.
				ServiceFactory.getSdkService().evalSdlTemplate(
						similarTemplate,
						variables,
						new SimilarResultCallback(text));

			} else {

				// Hiding goes through getSimilarElement, which may create the element first.
				UIObject.setVisible(
						getSimilarElement(),
						false);
			}
		}
	}

	/** Holds key press handler registrations, so we can unsubscribe. */
	private HandlerRegistration onKeyPressRegistration = null;
	/**
	 * As with onKeyPressRegistration, a non-null value means the handler is already attached,
	 * which keeps applyAttributes from adding a second one.
	 */
	private HandlerRegistration onKeyDownRegistration = null;
	/**
	 * Both flags only go from false to true, because applyAttributes ORs each new attribute value
	 * into them.
	 */
	private boolean enterToSave = false, escToCancel = false;

	public TextBoxField(String name) {
		super(name, new TextBox());
	}

	public TextBoxField(String name, TextBox box) {
		super(name, box);
	}

	@Override
	protected void initEffectiveValueChangeHandler() {
		widget.addValueChangeHandler(getValueChangeHandlerForEffectiveValueChange());
	}

	@Override
	public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
		super.applyAttributes(form, get, defaultClass);

		/*
		 * Convert a "size" attribute to the corresponding "setVisibleLength"
		 * call on the TextBox.
		 */
		final int size = ParseProperty.asInteger(get, "size", -1);
		// -1 is the default for an absent "size", so a missing attribute leaves the browser's
		// default width.
		if (size != -1)
			widget.setVisibleLength(size);

		/*
		 * We're presented with a template that we evaluate on every keyup to
		 * populate a suggestion div.
		 */
		if (similarTemplate == null) {
			// Once a non-null template is stored, later calls skip this block, so the similar
			// settings and the key-up handler are set up at most once.
			similarTemplate = ParseProperty.asString(get, "similar_template", null);
			if (isNotEmpty(similarTemplate)) {
				// Defaults: the element id is the field name plus "_similar", the minimum length
				// is 3 and the CSS class is "similar".
				similarElementId = ParseProperty.asString(get, "similar_id", getName() + "_similar");
				similarMinLength = ParseProperty.asInteger(get, "similar_min_length", 3);
				similarClassName = ParseProperty.asString(get, "similar_class", "similar");
				getWidget().addKeyUpHandler(new SimilarHandler());
			}
		}

		/*
		 * Placeholder text -- only set when given; an absent attribute does
		 * not clear a previously set placeholder.
		 */
		String placeholder = ParseProperty.asString(get, "placeholder_text", null);
		if (null != placeholder) {
			getWidget().getElement().setAttribute("placeholder", placeholder);
		}

		/*
		 * Support onenter="save" and onesc="cancel"
		 */
		enterToSave = enterToSave || "save".equals(ParseProperty.asString(get, "onenter", null));
		escToCancel = escToCancel || "cancel".equals(ParseProperty.asString(get, "onesc", null));

		// The handler is registered once, the first time either flag becomes true.
		if ((enterToSave || escToCancel) && onKeyPressRegistration == null) {
			onKeyPressRegistration = getWidget().addKeyPressHandler(new FormSubmitOrCancelKeyPressHandler(form));
		}

		// Support tab triggering expansion
		boolean tabToExpand = "expand".equals(ParseProperty.asString(get, "ontab", null));

		if (tabToExpand && onKeyDownRegistration == null) {
			onKeyDownRegistration = getWidget().addKeyDownHandler(new TabKeyExpansionKeyDownHandler());
		}
	}

	/**
	 * Resolved lazily by getSimilarElement and then cached.
	 */
	private Element similarElement;
	private String similarTemplate;
	private String similarElementId;
	private int similarMinLength;
	private String similarClassName;

	private Element getSimilarElement() {
		if (similarElement == null) {
			// An element already in the page with the configured id is reused; otherwise a div
			// with similarClassName is created and inserted directly after the text box, which
			// needs the box to have a parent element.
			if ((similarElement = DOM.getElementById(similarElementId)) == null) {
				similarElement = DOM.createDiv();
				similarElement.addClassName(similarClassName);
				Element textBoxElement = getWidget().getElement();
				Element parent = textBoxElement.getParentElement();
				parent.insertAfter(similarElement, textBoxElement);
			}
		}
		return similarElement;
	}

	private final void onSuggestion(String result) {
		getSimilarElement().setInnerHTML(result);
		// The element is shown only when the result has non-whitespace content, so a blank
		// template output hides it.
		UIObject.setVisible(
				getSimilarElement(),
				result.trim().length() > 0);
	}

	@Override
	public void focus() {
		super.focus();

		// first try normal, then deferred selectall
		GwtUtil.deferSetFocus(widget, true);
	}

	@Override
	public void onUnload() {
		super.onUnload();
		// Only the key-press and key-down handlers are removed here.
		removeHandler(onKeyPressRegistration);
		removeHandler(onKeyDownRegistration);
	}
}
