/*
 * A multi-line text input field built on a GWT TextArea. Its width, visible lines and placeholder
 * come from definition attributes after the base attribute handling runs.
 */
package com.bralatix.gwt.forms.client.fields;

import com.google.gwt.user.client.ui.TextArea;
import com.bralatix.gwt.forms.client.Form;
import com.bralatix.gwt.traction.client.props.GetProperty;
import com.bralatix.gwt.traction.client.props.ParseProperty;

/**
 * A specialized Field subtype for displaying a multi-line (textarea element) text input.
 *
 */

public class TextAreaField extends HasValueField<TextArea>
{
    public TextAreaField( String name )
    {
        super( name, new TextArea() );

    }

    /**
     * The row count is set at construction, and a later "rows" attribute in applyAttributes
     * overrides it.
     */
    public TextAreaField( String name, int rows )
    {
        this(name);
        widget.setVisibleLines( rows );
    }

    @Override
    public void applyAttributes(Form form, GetProperty get, String defaultClass) {
        super.applyAttributes(form, get, defaultClass);

        // -1 marks an absent attribute, so the widget's current width is kept.
        int cols = ParseProperty.asInteger(get, "cols", -1);         // number of characters wide
        if ( cols != -1 ) widget.setCharacterWidth(cols);

        int rows = ParseProperty.asInteger(get, "rows", -1);         // number of visible lines
        if ( rows != -1 ) widget.setVisibleLines(rows);
        
        String placeholder = ParseProperty.asString(get, "placeholder_text", null);
        // The "placeholder_text" value goes straight into the element's HTML placeholder
        // attribute.
        if ( placeholder != null ) widget.getElement().setAttribute("placeholder", placeholder);
    }

}
