/*
 * Abstract special field that shows a message in a SimplePanel, wrapped in before and after HTML
 * taken from the field's attributes. applyAttributes stores those wrappers and then hands the
 * remaining attributes to the subclass hook. Setting the message, directly or through setText,
 * escapes it, wraps it and shows the panel; a null message hides the panel instead. render applies
 * only a non-null message from the submitted values.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.ui.HasText;
import com.google.gwt.user.client.ui.SimplePanel;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

/**
 * field that shows a message wrapped in configurable "before" and "after" html,
 * and hides itself when there is no message.
 * 
 */
public abstract class MessageField extends SpecialField<SimplePanel> implements HasText {

    public MessageField( String name ) {
        super( name, new SimplePanel() );
    }

    private String before;
    private String after;

    @Override
    public final void applyAttributes( Form form, GetProperty get, String defaultClass ) {

        // get our pre- and post-amble
        this.before = ParseProperty.asString( get, "before", "" );
        // Both default to the empty string, so an unconfigured field shows only the escaped
        // message.
        this.after = ParseProperty.asString( get, "after", "" );

        applyOtherAttributes( form, get, defaultClass );
    }

    // subclasses apply their remaining attributes here
    protected abstract void applyOtherAttributes( Form form, GetProperty get, String defaultClass );

    public final void setMessage( String msg ) {
        if ( msg == null ) {
            widget.setVisible( false );
        } else {
            widget.getElement().setInnerHTML( before + SafeHtmlUtils.htmlEscape( msg ) + after );
            widget.setVisible( true );
        }
    }

    @Override
    public final String getText() {
        // Returns the whole inner HTML, with the wrappers and escaping included, and returns null
        // while the panel is hidden.
        return widget.isVisible() ? widget.getElement().getInnerHTML() : null;
    }

    @Override
    public final void setText( String text ) {
        setMessage( text );
    }

    @Override
    public void render( FormData data ) {
        String message = data.values.get( name );
        if ( message != null ) {
            setMessage( message );
        }
    }

}
