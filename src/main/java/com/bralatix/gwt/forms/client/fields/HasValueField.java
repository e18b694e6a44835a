package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.HasName;
import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.Widget;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

import java.util.HashMap;

/**
 * Base for fields whose widget holds a single string value and submits it under the field name.
 */
public abstract class HasValueField<T extends Widget & HasName & HasValue<String>> extends Field<T> {

    public HasValueField( String name, T widget ) {
        super( name, widget );

        // use the field name as the widget name in the form
        if ( this.name != null ) {
            // A null field name leaves the widget's own name untouched.
            widget.setName( this.name );
        }
    }

    private String defaultText = null;
    protected boolean submitDefault = false;

    @Override
    public void applyAttributes( Form form, GetProperty props, String defaultClass ) {
        super.applyAttributes( form, props, defaultClass );
        // update the field name with an attribute, as well.
        if ( this.name != null && widget.getElement().hasAttribute( "name" ) ) {
            widget.setName( this.name );
        }

        // A missing "default" resets the default to null, so an earlier default is dropped on each
        // apply.
        this.defaultText = ParseProperty.asString( props, "default", null );
        this.submitDefault = ParseProperty.asBoolean( props, "submit_default", this.submitDefault );
    }

    /**
     * check if the field has a value that is "not trivial".
     * <ul>
     * <li>if the widget has a non-blank value, it is specified
     * <li>if a default is configured, it is specified
     * </ul>
     */
    @Override
    public boolean isSpecified() {

        // if the widget has a value set, then it counts
        String value = widget.getValue();
        // Whitespace-only values count as not specified.
        boolean isSpecified = ( value != null && value.trim().length() > 0 );

        // a configured default also counts
        return isSpecified || defaultText != null;

    }

    @Override
    public void render( FormData data ) {
        set( data.values.get( name ), false );
    }

    @Override
    public void update( UpdatedFormData updatedValues ) {
        set( updatedValues.values.get( name ), false );
    }

    protected void set( String value, boolean fireEvents ) {
        widget.setValue( value, fireEvents );
    }

    @Override
    public void submit( HashMap<String, String> values ) {
        String value = widget.getValue();
        // A null widget value submits nothing, not even an empty entry.
        if ( value == null ) {
            return;
        }

        // always submit the user changes
        // or if we're always submitting the default
        // or only submit the default if changed
        if ( submitDefault || !value.equals( defaultText ) ) {
            values.put( this.name, value );
        }
    }
}
