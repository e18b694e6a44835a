package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.HTMLPanel;
import com.bralatix.gwt.forms.client.FieldDefinition;
import com.bralatix.gwt.forms.client.FormContext;
import com.bralatix.gwt.forms.client.rpc.FormData;
import com.bralatix.gwt.forms.client.rpc.UpdatedFormData;
import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * field that shows the html output of its view data and hides itself
 * when there is no output.
 * 
 */
public final class HtmlField extends Field<HTMLPanel> {

    public final static class Factory implements FieldFactory<HTMLPanel> {

        @Override
        public Field<HTMLPanel> createField( FormContext formctx, FieldDefinition name ) {
            return new HtmlField( name.getName(), new HTMLPanel( "" ) );
        }
    }

    public HtmlField( String name, HTMLPanel widget ) {
        super( name, widget );
    }

    @Override
    public final void render( FormData data ) {
        // Missing or non-view data renders as empty and hides the field.
        apply( getViewData( data.data ) );
    }

    @Override
    public final void submit( HashMap<String, String> values ) {
        // we don't submit anything
    }

    @Override
    public final void update( UpdatedFormData updatedValues ) {
        apply( getViewData( updatedValues.data ) );
    }

    /**
     * Always reported as specified, so this field never makes a form incomplete.
     */
    @Override
    public final boolean isSpecified() {
        // we always have a value that is specified
        return true;
    }

    private final ViewData getViewData( HashMap<String, ArrayList<ViewContent>> allData ) {

        ArrayList<ViewContent> views = allData.get( getName() );
        if ( views == null || views.isEmpty() ) {
            return null;

        } else {
            // Only the first entry is looked at; further entries are ignored.
            ViewContent firstView = views.get( 0 );

            if ( firstView instanceof ViewData ) {
                return (ViewData)firstView;
            }
        }

        // anything else, we get back null
        return null;
    }

    private final void apply( ViewData view ) {

        // no view data for this field
        if ( view == null ) {

            apply( "" );

        } else {
            apply( view.getOutput() );
        }
    }

    private final void apply( String html ) {
        // hide the widget when there is no html
        if ( html == null || html.isEmpty() ) {

            widget.setVisible( false );
            // The content is cleared as well as hidden so that stale html does not linger.
            widget.getElement().setInnerHTML( "" );

        } else {

            widget.setVisible( true );
            // The output is inserted as raw html without escaping.
            widget.getElement().setInnerHTML( html );

        }

    }

}
