/*
 * Provides a form field backed by a TinyMCE area, or a plain text area fallback when TinyMCE is
 * not supported or not requested. Both variants read width and height from the field attributes,
 * either as separate attributes or inside an "options" string. The rich variant passes the parsed
 * options to the widget. The fallback applies them as inline CSS size. The rich variant keeps the
 * last rendered value so that submit still has something to send if reading the editor fails.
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
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.HashMap;

public class RichTextField extends Field<TinyMCEArea> {

  public static final class Factory implements FieldFactory {

    @Override
    public final Field createField(FormContext formctx, FieldDefinition definition) {
      final String name = definition.getName();

      // Only the TinyMCE variant is registered with the form bindings through setRichtext; the
      // fallback is returned unregistered.
      if (TinyMCEArea.isSupportedAndRequested()) {
        RichTextField field = new RichTextField(name, formctx.getEditor());
        formctx.getBindings().setRichtext(field);
        return field;
      }

      return new FallbackRichTextField(name);
    }

  }

  public static final class FallbackRichTextField extends TextAreaField {

    public FallbackRichTextField(String name) {
      super(name);
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
      super.applyAttributes(form, get, defaultClass);

      // Size the plain text area from the width/height options
      Options options = RichTextField.parseOptions(get);
      // parseOptions returns null when there is no options, width or height attribute, so an empty
      // Options is used and both sizes fall to defaults.
      if (options == null) {
        options = new Options();
      }
      final Style style = getElement().getStyle();
      // For example, width="300px" sets width to 300px, while a missing height becomes 100% unless
      // the element's style already has a height.
      RichTextField.setStyleProperty(options, style, "height", "100%");
      RichTextField.setStyleProperty(options, style, "width", "100%");
    }
  }

  private static final boolean hasStyleProperty(Style style, String name) {
    // A blank property string counts as unset, so the default may replace it.
    if (GwtUtil.isBlank(style.getProperty(name))) {
      return false;
    }
    return true;
  }

  // Uses the option value if given, otherwise the default unless the style already sets one.
  private static final void setStyleProperty(Options options, Style style, String name, String defaultValue) {
    final String value = options.getString(name);
    if (value != null) {
      style.setProperty(name, value);
    } else if (!hasStyleProperty(style, name)) {
      style.setProperty(name, defaultValue);
    }
  }

  /**
   * Holds the value from the last render or update; submit falls back to it.
   */
  private String lastRenderValue;

  @Override
  public int getMinWidth() {
    return 520;
  }

  public RichTextField(String name, Editor editor) {
    super(name, TinyMCEArea.createNew(editor.getId()));
  }

  @Override
  public void applyAttributes(Form form, GetProperty get, String defaultClass) {
    super.applyAttributes(form, get, defaultClass);
    if (ParseProperty.asBoolean(get, "focus", false)) {
      widget.setFocus(true);
    }
    // Runs after the focus request and may pass null when no size or options attribute is present.
    widget.setOptions(parseOptions(get));
  }

  /**
   * The "options" string is parsed strictly first. Separate width and height attributes are then
   * written over it, so width="400px" beats a width inside options.
   */
  private static final Options parseOptions(GetProperty get) {
    Options options = null;
    String optionsAttribute = get.getProperty("options");
    if (isNotEmpty(optionsAttribute)) {
      options = Options.parseStrict(optionsAttribute);
    }

    options = copyAttribute(get, "width", options);
    options = copyAttribute(get, "height", options);

    return options;
  }

  /**
   * Creates the Options lazily, only when the attribute exists, so a null result means nothing was
   * given.
   */
  private static final Options copyAttribute(GetProperty get, String name, Options options) {
    final String value = get.getProperty(name);
    if (value != null) {
      if (options == null) {
        options = new Options();
      }
      options.setString(name, value);
    }

    return options;
  }

  @Override
  public void setTabIndex(int tabIndex) {
    widget.setTabIndex(tabIndex);
  }

  public boolean isValid() {
    return true;
  }

  @Override
  public boolean isSpecified() {
    String value = widget.getValue();
    // A value that is only whitespace counts as not specified.
    if (value == null || value.trim().isEmpty())
      return false;
    return true;
  }

  @Override
  public void submit(HashMap<String, String> values) {
    // If reading the editor throws, the last rendered value is sent, or "" when nothing was
    // rendered.
    try {
      values.put(name, widget.getValue());
    } catch (Exception e) {
      String v = lastRenderValue == null ? "" : lastRenderValue;
      values.put(name, v);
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

  /**
   * A missing key gives null to the widget and to lastRenderValue alike.
   */
  private final void set(HashMap<String, String> values) {
    final String value = values.get(name);
    widget.setValue(value);
    lastRenderValue = value;
  }
}
