package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Focusable;
import com.google.gwt.user.client.ui.UIObject;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.HasFieldValues;
import com.bralatix.gwt.forms.client.event.FieldChangeEventData;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;
import com.bralatix.gwt.traction.client.util.GwtUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Base for form fields wrapping a single widget. Each value change on the widget is re-published
 * from this field as a ValueChangeEvent carrying the field's submitted values, so listeners see
 * the same map that submit produces.
 */
public abstract class Field<T extends Widget> extends Composite implements HasFieldValues, HasValueChangeHandlers<FieldChangeEventData> {

  /**
   * Marker placed in submitted values when the widget value is null, so a null entry differs from
   * an empty string and from a missing key.
   */
  private static final String ENTRY_PROPERTY_NULL_VALUE = "%NULL!";
  protected static final void logTypeWarning(Field<?> field, Exception e) {
    GWT.log("Unable to use the data element/elements for "+field.getName()+" field. This likely means that the server is using the incorrect type of DataProvider.", e);
  }

  public static final String REQ = "<span class=\"req\">*</span>";

  public static final String DEFAULT_XMLFORM_CLASS = "w75";

  protected final String name;
  protected boolean required;
  protected boolean requiredForTemplate;
  protected boolean sticky;
  protected boolean disabled = false;

  public final T widget;

  public Field(String name, T widget) {
    this.name = name;
    this.widget = widget;
    initWidget(widget);
    // Runs after initWidget so the overridable template method sees the widget attached; subclass
    // fields are not yet initialized at this point.
    initEffectiveValueChangeHandler();
  }

  /**
   * Template method used to add handlers on the internal widget. Call
   * {@link #getValueChangeHandlerForEffectiveValueChange()} to add in a standard
   * ValueChange handler. Base implementation adds a single handler.
   */
  protected void initEffectiveValueChangeHandler() {
    widget.addHandler(getValueChangeHandlerForEffectiveValueChange(), ValueChangeEvent.getType());
  }

  /**
   * Fires a ValueChangeEvent with this as the source, carrying the field's effective value
   * as {@link FieldChangeEventData}. This is invoked by ValueChangeEvents on the internal
   * {@link #widget}.
   *
   * @param originalEvent
   *          The source event. It is not used for the field value and may be null.
   */
  protected final void fireEffectiveValueChangeEvent(GwtEvent<?> originalEvent) {
    // The payload is rebuilt from submit on every event, so it reflects the field's current submit
    // output, not the value in the original event.
    ValueChangeEvent.fire(this, new FieldChangeEventData(this, getEffectiveValue()));
  }

  /**
   * Helper method that collects the submitted values of this field.
   */
  private final HashMap<String, String> getEffectiveValue() {
    // A fresh map per event, so listeners never share or see another event's values.
    final HashMap<String, String> effectiveValue = new HashMap<String, String>();
    submit(effectiveValue);
    return effectiveValue;
  }

  /**
   * Shortcut to getting a ValueChange handler that will publish
   * a {@link FieldChangeEventData} object for this field whenever a
   * {@link ValueChangeEvent} is received.
   *
   * @see {@link Field#fireEffectiveValueChangeEvent(GwtEvent)} to fire from your own handler
   */
  protected final <V> ValueChangeHandler<V> getValueChangeHandlerForEffectiveValueChange() {
    return new ValueChange2EffectiveValueChangeHandler<V>();
  }

  /**
   * Logs the event, then republishes it as this field's effective-value event; the widget's own
   * value type V is ignored.
   */
  private final class ValueChange2EffectiveValueChangeHandler<V> implements ValueChangeHandler<V> {
    @Override
    public final void onValueChange(ValueChangeEvent<V> event) {
      GwtUtil.consoleInfo("Received value change event for "+getName()+" field");
      GwtUtil.consoleInfo(event.toDebugString());
      fireEffectiveValueChangeEvent(event);
    }
  }

  /**
   * Attribute values not present keep the current field defaults. Enabling follows disabled after
   * it is parsed, and the class is applied before pass-through attributes.
   */
  public void applyAttributes(Form form, GetProperty get, String defaultClass) {
    this.required = ParseProperty.asBoolean(get, "required", required);
    this.sticky = ParseProperty.asBoolean(get, "sticky", sticky);
    this.disabled = ParseProperty.asBoolean(get, "disabled", disabled);
    this.requiredForTemplate = ParseProperty.asBoolean(get, "requiredForTemplate", requiredForTemplate);
    applyVisibleAttribute(get, widget);
    GwtUtil.setEnabled(widget, !disabled);
    applyClassAttribute(get, defaultClass);
    applyPassThroughAttributes(get);
  }

  protected void applyClassAttribute(GetProperty get, String defaultClass) {
    applyClassAttribute(get, this, defaultClass);
  }

  protected void applyPassThroughAttributes(GetProperty get) {
    applyPassThroughAttributes(get, this);
  }

  public static final boolean isNotEmpty(String value) {
    return value != null && value.length() > 0;
  }

  public static final boolean isNotWhitespace(String value) {
    return value != null && value.trim().length() > 0;
  }

  public static final void applyVisibleAttribute(GetProperty get, Widget widget) {
    // Visibility is only touched when "visible" is present, so a widget hidden elsewhere stays
    // hidden when the attribute is absent.
    if (get.getProperty("visible") != null) {
      UIObject.setVisible( widget.getElement(), ParseProperty.asBoolean(get, "visible", true) );
    }
  }
  public static final void applyClassAttribute(GetProperty get, Widget widget, String defaultClass) {
    String className = ParseProperty.asString(get, "class", defaultClass);
    // A null or empty class, from the property or the default, adds no style.
    if (className != null && className.length() > 0) {
      widget.addStyleName(className);
    }
  }

  public static final void applyPassThroughAttributes(GetProperty get, Widget widget) {
    // Properties prefixed with "_" become DOM attributes without the prefix; for example "_data-x"
    // sets attribute "data-x".
    for (String name : get.getPropertyNames()) {
      if (name.startsWith("_")) {
        widget.getElement().setAttribute(name.substring(1), get.getProperty(name));
      }
    }
  }

  /**
   * Null-tolerant, so callers may pass a registration that was never made.
   */
  protected static final void removeHandler(HandlerRegistration reg) {
    if (reg != null) {
      reg.removeHandler();
    }
  }

  @Override
  public String getStyleName() {
    return getStyleName(getElement());
  }

  public String getLabel(GetProperty element) {
    return ParseProperty.asString(element, "label", null);
  }

  public String getDescription(GetProperty element) {
    return ParseProperty.asString(element, "description", null);
  }

  /**
   * Use this method on the Field to focus on the entire Field, i.e. when switching tabs.
   */
  public void focus() {
    if (widget instanceof Focusable) {
      ((Focusable) widget).setFocus(true);
    }
    else {
      GwtUtil.consoleWarn("Focus invoked on Field "+getName()+" with non-Focusable widget");
    }
  }

  public String getName() {
    return name;
  }

  @Override
  public T getWidget() {
    return widget;
  }

  public void setRequired(boolean required) {
    this.required = required;
  }

  /**
   * Template mode uses requiredForTemplate; every other mode uses required.
   */
  public boolean isRequired(Form.Mode mode) {
    // By default, a field can set required and requiredForTemplate
    switch (mode) {
      case TEMPLATE:
        return requiredForTemplate;
      default:
        return required;
    }
  }

  public void setTabIndex(int tabIndex) {
    widget.getElement().setTabIndex( tabIndex );
  }

  public int getMinWidth() {
    return 0;
  }

  /**
   * Determin whether or not this field will be valid and submitted.
   *
   * Should return true when required fields are specified and the field has a value specified. This
   * method should return true if required is false, unless of course a value is specified and it does
   * not pass validation.
   *
   */
  public abstract boolean isSpecified();

  public String getValidationError(Form.Mode mode) {
    return null;
  }

  /**
   * The validation error is recorded even for a field that is not required, and the invalid style
   * is set or cleared on every call.
   */
  public boolean isValid(Form.Mode mode, ArrayList<String> errors) {
    boolean isRequiredAndNotSpecified = isRequired(mode) && !isSpecified();
    String error = getValidationError(mode);
    if (error != null) { errors.add(error); }
    boolean invalid = error != null || isRequiredAndNotSpecified;
    setInvalidStyle(invalid);
    return !invalid;
  }

  public void setInvalidStyle(boolean invalid) {
    setStyleName(getElement(), "invalid", invalid);
  }

  protected String ns(String subname) {
    // Sub-element name, for example name "due" and subname "time" gives "due_time".
    return name +"_"+ subname;
  }

  /**
   * Re-renders the field from the form data, unless the field is sticky and clear is false.
   *
   * <p>@Override must call super in order to render data.
   *
   * @param data The form data to render.
   * @param clear True if the field should be rendered even when it is sticky.
   */
  @Override
  public void reset(FormData data, boolean clear) {
    // Sticky fields keep their value across resets unless clear is true.
    if (clear || !sticky) {
      render(data);
    }
  }

  /**
   * Helper method that simply adds a {@link ValueChangeHandler} using {@link ValueChangeEvent#getType()}.
   */
  @Override
  public final HandlerRegistration addValueChangeHandler(ValueChangeHandler<FieldChangeEventData> handler) {
    return addHandler(handler, ValueChangeEvent.getType());
  }

  /**
   * Null is written as the special marker; any other value as its String.valueOf text.
   */
  protected final void submitWidgetValueOrSpecialNullValue(Object value, HashMap<String, String> values) {
    if (value == null) {
      values.put(name, Field.ENTRY_PROPERTY_NULL_VALUE);
    } else {
      values.put(name, String.valueOf(value));
    }
  }

}
