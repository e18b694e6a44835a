package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.logical.shared.HasValueChangeHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.user.client.Window;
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
 * A {@link Field} is part of a {@link Form} that captures and sets values
 * (submits data). One example of a Field implementation is the
 * {@link TextField} that displays a single-line text input and submits the
 * value.
 *
 */
public abstract class Field<T extends Widget> extends Composite 
            implements HasFieldValues, HasValueChangeHandlers<FieldChangeEventData> {
    /**
     * Logged only through GWT.log, and it names the field. The exception is kept for the log
     * output.
     */
    protected static final void logTypeWarning(Field<?> field, Exception e) {
        GWT.log("Unable to use the data element/elements for " + field.getName() +
                " field. This likely means that the server is using the incorrect " +
                "type of DataProvider.", e);
    }

    protected final String name;

    /** applyAttributes() can change this */
    protected boolean required;

    /** applyAttributes() can change this */
    protected boolean requiredForTemplate;

    /** applyAttributes() can change this */
    protected boolean sticky;

    // if this is disabled, the there's no 'real' value that can be set.
    protected boolean disabled = false;

    /**
     * Subclasses read and drive this control directly, and it is also the Composite's wrapped
     * widget.
     */
    public final T widget;

    /**
     * initWidget must come before the handler is added so the handler attaches to the wrapped
     * widget.
     */
    public Field(String name, T widget) {
        this.name = name;
        this.widget = widget;

        initWidget(widget);
        initEffectiveValueChangeHandler();
    }

    /**
     * Field currently piggy-backs on existing ValueChangeHandlers by
     * creating ValueChangeEvent of FieldChangeEventData type and 
     * firing. This mechanism enables automatic support for subclasses
     * that use ControlBases (which already delegate out to the underlying
     * CustomEvents) as well as explicit widgets too (as long as the
     * widgets are using ValueChangeEvents and the subclass overrides this
     * method
     */    
    protected void initEffectiveValueChangeHandler() {
        // Every ValueChangeEvent from the widget, whatever its value type, is re-fired from this
        // Field as FieldChangeEventData.
        widget.addHandler(getValueChangeHandlerForEffectiveValueChange(),
                ValueChangeEvent.getType());
    }

    /**
     * Fires a ValueChangeEvent carrying the field's effective submitted values.
     */
    protected final void fireEffectiveValueChangeEvent(GwtEvent<?> event) {
        // The event's payload is what submit() would send right now, not the value of the original
        // event.
        FieldChangeEventData eventData = new FieldChangeEventData(this, getEffectiveValue());
        ValueChangeEvent.fire(this, eventData);       
    }

    /**
     * A fresh map on every call, so the event data never shares state with a real submission.
     */
    private final HashMap<String, String> getEffectiveValue() {
        HashMap<String, String> values = new HashMap<String, String>();

        submit(values);

        return values;
    }

    protected final <V> ValueChangeHandler<V> getValueChangeHandlerForEffectiveValueChange() {
        return new ValueChange2EffectiveValueChangeHandler<V>();
    }

    private final class ValueChange2EffectiveValueChangeHandler<V> implements ValueChangeHandler<V> {
        @Override
        public final void onValueChange(ValueChangeEvent<V> event) {
            GwtUtil.consoleInfo("Received value change event for " + getName() + " field");
            GwtUtil.consoleInfo(event.toDebugString());

            // just translate the underlying event into an event containing this type of data
            // The underlying event should already be safe to pass along
            fireEffectiveValueChangeEvent(event);
        }
    }

    /**
     * Can be used to set properties specific to the Form.
     */
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        // if properties aren't set, we won't change the default values.
        this.required = ParseProperty.asBoolean(get, "required", this.required);
        this.sticky = ParseProperty.asBoolean(get, "sticky", this.sticky);
        this.disabled = ParseProperty.asBoolean(get, "disabled", this.disabled);
        this.requiredForTemplate = ParseProperty.asBoolean(get, "requiredForTemplate",
                this.requiredForTemplate);

        applyVisibleAttribute(get, widget);

        // Disabled is applied after visibility and before styling, and it always sets the enabled
        // state, even when the property is absent.
        GwtUtil.setEnabled(widget, !this.disabled);

        applyClassAttribute(get, defaultClass);
        applyPassThroughAttributes(get);
    }

    protected void applyClassAttribute(GetProperty get, String defaultClass) {
        applyClassAttribute(get, this, defaultClass);
    }

    protected void applyPassThroughAttributes(GetProperty get) {
        applyPassThroughAttributes(get, this);
    }

    public static final boolean isNotEmpty(String str) {
        return (str != null) && (str.length() > 0);
    }

    public static final boolean isNotWhitespace(String str) {
        return (str != null) && (str.trim().length() > 0);
    }

    // TODO: move attribute handling into separate utility classes
    public static final void applyVisibleAttribute(GetProperty get, Widget w) {
        // only call UIObject.setVisible() when visible attribute is specified
        // normally this won't be necessary, but note that DateTimeControl as a
        // number of widgets that are all initialized to visible (the composite
        // is not visible) - which means we don't want to call UIObject.setVisible()
        // on the *parent* widget (the composite) as that will set it's children to
        // visible too.  What we really want here are widget-specific defaults that
        // match how the widget is initialized.
        if (get.getProperty("visible") != null) {
            boolean visible = ParseProperty.asBoolean(get, "visible", true);
            UIObject.setVisible(w.getElement(), visible);
        }
    }

    public static final void applyClassAttribute(GetProperty get, Widget w, String defaultClass) {
        // An empty or missing class with no default adds no style name.
        String className = ParseProperty.asString(get, "class", defaultClass);
        if (isNotEmpty(className)) {
            w.addStyleName(className);
        }
    }

    /**
     * Only properties starting with "_" pass through. For example, "_title=x" becomes the DOM
     * attribute title="x". Other properties are ignored here.
     */
    public static final void applyPassThroughAttributes(GetProperty get, Widget w) {
        // call in parent to handle passthrough style properties
        for (String name : get.getPropertyNames()) {
            if (name.startsWith("_")) {
                // because you can't add attributes property with the KEY=VALUE syntax,
                // we instead use _KEY=VALUE and convert it to KEY="VALUE" here.
                w.getElement().setAttribute(name.substring(1), get.getProperty(name));
            }
        }
    }

    protected static final void removeHandler(HandlerRegistration reg) {
        if (reg != null) {
            reg.removeHandler();
        }
    }

    /**
     * A way for a subclass to annotate the root element, such as adding custom 
     * styles. We just return the name of the root widget.
     */
    public String getStyleName() {
        return getStyleName(getElement());
    }

    /**
     * The Field element may be handling properties to be displayed in the
     * label as well.
     */
    public String getLabel(GetProperty element) {
        return ParseProperty.asString(element, "label", null);
    }

    public String getDescription(GetProperty element) {
        return ParseProperty.asString(element, "description", null);
    }

    public void focus() {
        focus(false);
    }

    /**
     * A widget that is not Focusable only logs a warning. With preventScroll, the scroll position
     * is saved before focusing and restored if focusing moved it.
     */
    public void focus(boolean preventScroll) {
        if (!(widget instanceof Focusable)) {
            GwtUtil.consoleWarn(
                    "Focus invoked on Field " + getName() + " with non-Focusable widget");
            return;
        }

        // we can make this configurable if we ever need to later, but for
        // now, we've decided to make it so if the caller doesn't want any
        // scrolling change, then we won't do any
        if (preventScroll != true) {
            ((Focusable)widget).setFocus(true);
            return;
        }

        int left = Window.getScrollLeft();
        int top = Window.getScrollTop();
        ((Focusable)widget).setFocus(true);
        int newLeft = Window.getScrollLeft();
        int newTop = Window.getScrollTop();

        // if the position has changed, then we need to reset scrolling
        // to where it was prior to setting the focus;  now, if the focus
        // is moved very early (like before things come into view after
        // onAttach()), then why wouldn't we want to change the scrolling?
        if ((left != newLeft) || (top != newTop)) {
            Window.scrollTo(left, top);
        }
     }

    public String getName() {
        return name;
    }

    /**
     * @return the Widget used to create this field.
     */
    public T getWidget() {
        return widget;
    }

    /**
     * Treat the field as required in your template. Note: FieldGroup's still
     * take precedence. Ex: UserFields always provides a value, regardless of
     * where it's located in the template.
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @param mode
     * @return whether the field is required for a template in TEMPLATE mode,
     *         otherwise whether it is required
     */
    public boolean isRequired(Form.Mode mode) {
        // TEMPLATE mode checks requiredForTemplate alone. Every other mode checks required.
        switch (mode) {
        case TEMPLATE :
            return requiredForTemplate;
        default :
            return required;
        }
    }

    public void setTabIndex(int tabIndex) {
        widget.getElement().setTabIndex(tabIndex);
    }

    /**
     * Subclasses should override this if they need a non-zero value.
     *
     * @return the minimum width constraint.
     */
    public int getMinWidth() {
        return 0;
    }

    /** 
     * This method returns true if the field has a value.  It does not 
     * perform other validation checking, such as regex or other restrictions
     * on the value range.
     */
    public abstract boolean isSpecified();

    /**
     * Subclasses can override to return an error message as to why the field is not valid.
     */
    public String getValidationError(Form.Mode mode) {
        return null;
    }

    /**
     * Default validation is to make sure the required fields have a value and 
     * that the specified fields pass any regex or other custom constraint by
     * overriding getValidationError().  If this is true, nothing has happened,
     * if false, there was an error and appropriate action/feedback was shown
     * to the user.
     *
     * @return true if valid
     */
    public boolean isValid(Form.Mode mode, ArrayList<String> errors) {
        // Both checks always run, so a custom error is reported even when the field is also
        // required and empty. A missing required value adds no message to errors.
        boolean invalid = isRequired(mode) && !isSpecified();
        String error = getValidationError(mode);
        if (error != null) {
            errors.add(error);
        }

        invalid = (error != null) || invalid;
        // The "invalid" style is also cleared when the field passes validation.
        setInvalidStyle(invalid);

        return (invalid == false);
    }

    public void setInvalidStyle(boolean invalid) {
        setStyleName(getElement(), "invalid", invalid);
    }

    /**
     * convenience method to easily generate field specific names
     */
    protected String ns(String subname) {
        return name + "_" + subname;
    }

    @Override
    public void reset(FormData data, boolean clear) {
        // Sticky fields keep their current value on a reset unless clear is requested.
        if (clear || (sticky == false)) {
            render(data);
        }
    }

    public final HandlerRegistration addValueChangeHandler(
            ValueChangeHandler<FieldChangeEventData> handler) {
        return addHandler(handler, ValueChangeEvent.getType());
    }

    /**
     * A null value is sent as ENTRY_PROPERTY_NULL_VALUE, because an absent key does not clear the
     * stored property.
     */
    protected final void submitWidgetValueOrSpecialNullValue(Object value, HashMap<String,String> values) {
        // you have to explictly set a property to null if you want to deprovision
        if (value == null) {
            values.put(name, ENTRY_PROPERTY_NULL_VALUE);
            
        } else {        
            values.put(name, String.valueOf(value));
        }
    }
    
    private static final String ENTRY_PROPERTY_NULL_VALUE = "%NULL!";
    
    public static final String REQ = "<span class=\"req\">*</span>";    
    public static final String DEFAULT_XMLFORM_CLASS = "w75";
}
