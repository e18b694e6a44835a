/*
 * Chooses between a TinyMCE-backed editor and a plain text-area fallback, depending on whether
 * TinyMCE is supported and requested. Both kinds build an Options object from the "options"
 * attribute, parsed strictly, and then copy any plain "width" and "height" attributes into it. The
 * TinyMCE field passes those options to its widget, while the fallback turns width and height into
 * inline CSS, defaulting to 100%. The value is read and written under the field's own name, and
 * the last rendered value is kept so submit still has something to send if reading the editor
 * throws.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.dom.client.Style;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.Editor;
import com.bralatix.gwt.traction.client.Options;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.ui.TinyMCEArea;

import java.util.HashMap;

public class RichTextField extends Field<TinyMCEArea> {

    /**
     * Declared with the raw FieldFactory type because it can return either a TinyMCE field or a
     * text-area field.
     */
    public static final class Factory implements FieldFactory {
        @Override
        public final Field createField(FormContext formctx, FieldDefinition definition) {
            String name = definition.getName();
            if ( TinyMCEArea.isSupportedAndRequested() ) {
                // create a real RichTextField if TinyMCE is requested and available
                RichTextField field = new RichTextField(name, formctx.getEditor());
                // Only the TinyMCE variant is registered in the bindings; the fallback is returned
                // unregistered.
                formctx.getBindings().setRichtext(field);
                return field;
            } else {
                // otherwise, fall back to a TextArea
                return new FallbackRichTextField(name);
            }
        }
    }

    public static final class FallbackRichTextField extends TextAreaField {
        public FallbackRichTextField(String name) {
            super(name);
        }

        @Override
        public void applyAttributes(Form form, GetProperty get, String defaultClass) {
            super.applyAttributes(form, get, defaultClass);

            Options options = parseOptions(get);
            // With no options, width or height attributes, an empty Options makes both dimensions
            // fall through to the 100% defaults.
            if ( options == null ) {
                // If we're falling back to a TextArea, provide a default style for height and width.
                options = new Options();
            }

            Style style = getElement().getStyle();
            // For example, a width attribute of "400px" and no height attribute gives width 400px,
            // and height 100% unless the element already had an inline height.
            setStyleProperty(options, style, "height", "100%");
            setStyleProperty(options, style, "width", "100%");
        }

    }
    
    /**
     * A property that is present but empty counts as not set.
     */
    private static final boolean hasStyleProperty(Style style, String key) {
        String value = style.getProperty(key);
        return value != null && value.length() > 0;
    }

    /**
     * Precedence is the options value first, then any inline style already on the element, then
     * the given default.
     */
    private static final void setStyleProperty(Options options, Style style, String key, String defaultValue) {
        String value = options.getString(key);
        if ( value != null ) {
            style.setProperty(key, value);
        } else {
            if ( !hasStyleProperty(style, key) ) {
                style.setProperty(key, defaultValue);
            }
        }
    }

    @Override
    public int getMinWidth() {
        // A fixed minimum width, independent of any width attribute or option.
        return 520;
    }

    public RichTextField(String name, Editor editor) {
        super(name, TinyMCEArea.createNew(editor.getId()));
    }

    /**
     * Set on every render or update and read only by submit when the editor cannot be read.
     */
    private String lastRenderValue;

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        if (ParseProperty.asBoolean(get, "focus", false)) {
            // default is not to set the focus
            widget.setFocus(true);
        }

        // Can be null when none of the "options", "width" or "height" attributes are given, and is
        // passed to the widget as-is.
        Options options = parseOptions(get);
        widget.setOptions(options);
    }

    private static final Options parseOptions(GetProperty get) {
        Options options = null;
        String optionsAttribute = get.getProperty("options");
        if (isNotEmpty(optionsAttribute)) {
            options = Options.parseStrict(optionsAttribute);
        }

        // Plain width and height attributes are copied into the options as well.
        options = copyAttribute(get, "width", options);
        options = copyAttribute(get, "height", options);
        return options;
    }

    private static final Options copyAttribute(GetProperty get, String key, Options options) {
        String value = get.getProperty(key);
        // An empty but present attribute is still copied.
        if ( value != null ) {
            // Options is created lazily, so a null result means no options at all were supplied.
            if ( options == null ) {
                options = new Options();
            }
            options.setString(key, value);
        }
        return options;
    }

    @Override
    public void setTabIndex(int index) {
        widget.setTabIndex(index);
    }

    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSpecified() {
        String value = widget.getValue();
        // Whitespace-only content counts as not specified.
        if (value != null && ! value.trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void submit(HashMap<String, String> values) {
        // If reading the editor throws, the last rendered value is sent instead, or an empty
        // string if nothing was ever rendered.
        try {
            // Try to get the value from the TinyMCE widget.
            values.put(name, widget.getValue());
        } catch (Exception e) {
            // retain the value that we had initially given it.
            String value = lastRenderValue == null ? "" : lastRenderValue;
            values.put(name, value);
        }
    }

    @Override
    public void render(FormData data) {
        set(data.values);
    }

    @Override
    public void update(UpdatedFormData updatedValues) {
        set(updatedValues.values);
    }

    private final void set(HashMap<String, String> values) {
        // Remember the value as a fallback for submit()
        String value = values.get(name);
        // A missing key sets the editor to null and stores null, which submit's fallback turns
        // into an empty string.
        widget.setValue(value);
        lastRenderValue = value;
    }
}
