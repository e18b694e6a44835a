/*
 * Renders a widget field's HTML from an SDL template named by the html_sdl property. onFieldAdded
 * rejects the field when the property is missing or blank. Otherwise it registers a provider that
 * evaluates the template anew on every getFieldData call and returns one ViewData whose text is
 * the rendered result.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public final class WidgetFieldType extends FieldType {

    @Override
    public final boolean onFieldAdded( final Context context, final FormDefinition formDefinition, final Field field ) {
        
        final String htmlSdlTemplate = SimpleProperties.loadString( field.getConfiguration(), "html_sdl", null );
        // A blank template is treated like a missing one, so whitespace alone also rejects the
        // field.
        if( !StringUtils.isBlank( htmlSdlTemplate ) ){

            formDefinition.addDataProvider( field, new WidgetDataProvider( context, formDefinition, field, htmlSdlTemplate ) );
            return true;
            
        }else{
            
            Debug.logWarning( this + " failed to identify a DataProvider for the field " + field + ": the configuration does not specify an html_sdl= property." );
            return false;
            
        }
    }
    
    private final static class WidgetDataProvider extends AbstractDataProvider  {
        
        /**
         * Checked as non-blank before construction.
         */
        private final String htmlSdlTemplate;
        
        private WidgetDataProvider( final Context context, final FormDefinition formDefinition, final Field field, final String htmlSdlTemplate ) {
            super( context, formDefinition, field );
            this.htmlSdlTemplate = htmlSdlTemplate;
        }
        
        @Override
        public final ArrayList< ViewContent > getFieldData( final GetProperty formValues ) {

            final ArrayList< ViewContent > ret = new ArrayList<>();
            
            // The form values are not used; the template is resolved only against the context.
            final SdlEvaluator sdlEval = context.getSdlFactory().createSdlEvaluator( context, htmlSdlTemplate );
            
            // An unresolvable template raises a ConfigurationException at render time rather than
            // returning null or an empty list.
            if( !sdlEval.isValid() ){
                
                throw new ConfigurationException("Unable to render the HTML for the " + field.getName() + " widget because the SDL template '" + htmlSdlTemplate + "' could not be resolved." );
            
            }else{
                
                // The result is a single-element list.
                final ViewData data = new ViewData();
                
                data.putProperty( "text", sdlEval.eval() );
                
                ret.add( data );
                
                return ret;
                
            }
        }
    }
}
