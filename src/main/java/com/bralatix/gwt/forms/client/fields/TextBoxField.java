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

/**
 * A field type that displays an editable text entry. The default widget this uses is a TextBox,
 * and if the "rows" parameter is specified in the declaration it uses a TextArea holding the
 * specified number of rows.
 * 
 * @see TextAreaField
 */
public class TextBoxField extends HasValueField<TextBox> {
    public static final class Factory implements FieldFactory {

        @SuppressWarnings("synthetic-access")
        @Override
        public final Field createField(FormContext formctx, FieldDefinition definition) {
            final String name = definition.getName();
            final int rows = ParseProperty.asInteger(definition.getProperties(), "rows", 1);
            if (rows > 1) {
                return new TextAreaField(name, rows);
            }
            final String suggestionTemplate = ParseProperty.asString(definition.getProperties(),
                    "suggestions", null);
            if (suggestionTemplate != null) {
                return new SuggestField(name, suggestionTemplate);
            }
            return new TextBoxField(name);
        }
    }

    /**
     * A KeyPress and KeyDown handler that checks specifically for enter and escape keys, and calls
     * appropriate handlers if one is registered for this field's onenter and onesc properties.
     */
    private final class FormSubmitOrCancelKeyPressHandler implements KeyPressHandler, KeyDownHandler {

        private final Form form;

        private FormSubmitOrCancelKeyPressHandler(final Form form) {
            this.form = form;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onKeyPress(final KeyPressEvent event) {
            final Editor.ControlsHandler formControlsHandler = form.getCommon().getEditor()
                    .getFormControlsHandler();
            if (formControlsHandler != null) {
                switch (event.getNativeEvent().getKeyCode()) {
                    case KeyCodes.KEY_ENTER:
                        if (enterToSave) {
                            formControlsHandler.onSave();
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void onKeyDown(final KeyDownEvent event) {
            final Editor.ControlsHandler formControlsHandler = form.getCommon().getEditor()
                    .getFormControlsHandler();
            if (formControlsHandler != null && escToCancel
                    && event.getNativeEvent().getKeyCode() == KeyCodes.KEY_ESCAPE) {
                formControlsHandler.onCancel();
            }
        }
    }

    private final class TabKeyExpansionKeyDownHandler implements KeyDownHandler {
        @SuppressWarnings("synthetic-access")
        @Override
        public void onKeyDown(final KeyDownEvent event) {
            if (event.getNativeEvent().getKeyCode() == KeyCodes.KEY_TAB) {
                final Region region = ExpandRegion.findExpandableRegion(getWidget().getElement());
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

        private SimilarResultCallback(final String text) {
            this.text = text;
        }

        @Override
        public final void onSuccess(final String result) {
            final String newtext = getWidget().getValue();
            // only show the results if the result matches the current text.
            if (text.equals(newtext)) {
                onSuggestion(result);
            }
        }
    }

    private final class SimilarHandler implements KeyUpHandler {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onKeyUp(final KeyUpEvent event) {
            final String text = getWidget().getValue();
            if (text.trim().length() >= similarMinLength) {
                final HashMap<String, String> variables = new HashMap<String, String>();
                variables.put("value", text);
                ServiceFactory.getSdkService().evalSdlTemplate(similarTemplate, variables,
                        new SimilarResultCallback(text));
            } else {
                UIObject.setVisible(getSimilarElement(), false);
            }
        }
    }

    private String similarTemplate;
    private Element similarElement;
    private String similarElementId;
    private int similarMinLength;
    private String similarClassName;
    private HandlerRegistration onKeyPressRegistration = null;
    private HandlerRegistration onKeyDownRegistration = null;
    private HandlerRegistration onEscKeyDownRegistration = null;
    private boolean enterToSave = false;
    private boolean escToCancel = false;

    /**
     * Construct a TextBox field with the supplied name.
     * 
     * @param name the name of the field.
     */
    public TextBoxField(final String name) {
        super(name, new TextBox());
    }

    /**
     * Construct a TextBox field with the supplied name and the supplied TextBox.
     * 
     * @param name the name of the field.
     * @param box the TextBox to use.
     */
    public TextBoxField(final String name, final TextBox box) {
        super(name, box);
    }

    @Override
    protected void initEffectiveValueChangeHandler() {
        widget.addValueChangeHandler(getValueChangeHandlerForEffectiveValueChange());
    }

    @SuppressWarnings("synthetic-access")
    @Override
    public void applyAttributes(final Form form, final GetProperty get, final String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        // see if a size is set and use it.
        final int size = ParseProperty.asInteger(get, "size", -1);
        if (size != -1) {
            widget.setVisibleLength(size);
        }

        // set up similar field if configured.
        if (similarTemplate == null) {
            similarTemplate = ParseProperty.asString(get, "similar_template", null);
            if (isNotEmpty(similarTemplate)) {
                similarElementId = ParseProperty.asString(get, "similar_id", getName() + "_similar");
                similarMinLength = ParseProperty.asInteger(get, "similar_min_length", 3);
                similarClassName = ParseProperty.asString(get, "similar_class", "similar");
                getWidget().addKeyUpHandler(new SimilarHandler());
            }
        }

        // set up placeholder text.
        final String placeholder = ParseProperty.asString(get, "placeholder_text", null);
        if (placeholder != null) {
            getWidget().getElement().setAttribute("placeholder", placeholder);
        }

        // see if the enter key or esc key was set to save or cancel.
        enterToSave = enterToSave || "save".equals(ParseProperty.asString(get, "onenter", null));
        escToCancel = escToCancel || "cancel".equals(ParseProperty.asString(get, "onesc", null));
        if ((enterToSave || escToCancel) && onKeyPressRegistration == null) {
            // only add the KeyPressHandler once
            final FormSubmitOrCancelKeyPressHandler keyHandler = new FormSubmitOrCancelKeyPressHandler(form);
            onKeyPressRegistration = getWidget().addKeyPressHandler(keyHandler);
            onEscKeyDownRegistration = getWidget().addKeyDownHandler(keyHandler);
        }

        // see if the tab key was set to expand.
        final boolean tabToExpand = "expand".equals(ParseProperty.asString(get, "ontab", null));
        if (tabToExpand && onKeyDownRegistration == null) {
            // only add the KeyDown handler once
            onKeyDownRegistration = getWidget().addKeyDownHandler(new TabKeyExpansionKeyDownHandler());
        }
    }

    /**
     * Finds or creates the element to hold similar results.
     */
    private Element getSimilarElement() {
        if (similarElement == null) {
            // try to find the element in the document.
            similarElement = DOM.getElementById(similarElementId);
            if (similarElement == null) {
                // if we didn't find one, create one and insert it after our field.
                similarElement = DOM.createDiv();
                similarElement.addClassName(similarClassName);
                // insert the new element right after the text box widget.
                final Element textBoxElement = getWidget().getElement();
                final Element parent = textBoxElement.getParentElement();
                parent.insertAfter(similarElement, textBoxElement);
            }
        }
        return similarElement;
    }

    @Override
    public void focus(final boolean preventScroll) {
        super.focus(preventScroll);
        GwtUtil.deferSetFocus(widget, true, preventScroll);
    }

    @Override
    public void onUnload() {
        super.onUnload();
        removeHandler(onKeyPressRegistration);
        removeHandler(onKeyDownRegistration);
        removeHandler(onEscKeyDownRegistration);
        // reset, so a later applyAttributes adds the handlers again
        onKeyPressRegistration = null;
        onKeyDownRegistration = null;
        onEscKeyDownRegistration = null;
    }

    /**
     * Handles results from getting what the similar field should display in response to changes in
     * this field's value.
     * 
     * @param result the result string to display in the similar field (it can be empty).
     */
    private final void onSuggestion(final String result) {
        getSimilarElement().setInnerHTML(result);
        UIObject.setVisible(getSimilarElement(), result.trim().length() > 0);
    }
}
