/*
 * Base type for select fields. onFieldAdded asks the getDataProvider hook for a provider and
 * registers it when one is returned. Without a provider, the field is rejected only if its
 * configuration sets requires_data_provider to true, and is otherwise accepted with no provider.
 * The static helpers build the ViewData options that providers return.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

public class SelectFieldType extends FieldType{
    
    private static final String PROP_NAME_REQUIRES_DATA_PROVIDER = "requires_data_provider";
    
    public final static ViewData getStandardViewDataForSelectOption( final String value, final String text ){
        return getStandardViewDataForSelectOption( value, text, null );
    }
    
    /**
     * Stores the flag as text under the selected key, in the form produced by
     * NativeTypeConversion.booleanToString.
     */
    public final static void setSelected( final ViewData vd, final boolean value ){
        vd.putProperty( "selected", NativeTypeConversion.booleanToString( value ) );
    }
        
    /**
     * The desc key is added only when a description is given, while value and text are put
     * unconditionally.
     */
    public final static ViewData getStandardViewDataForSelectOption( final String value, final String text, final String desc ){
        final ViewData vd = new ViewData();
        vd.putProperty( "value", value );
        vd.putProperty( "text",  text );
        if( desc != null ){
            vd.putProperty( "desc",  desc );
        }
        return vd;
    }
    
    /**
     * Joins group and text with a pipe, so value x, group Fruit and text Apple give an option
     * whose text is Fruit | Apple.
     */
    public final static ViewData getStandardViewDataForGroupedSelectOption( final String value, final String groupLabel, final String text ){
        return getStandardViewDataForSelectOption( value, groupLabel + " | " + text );
    }
    
    @Override
    public final boolean onFieldAdded( final Context context, final FormDefinition formDefinition, final Field field ) {
        
        final DataProvider dataProvider = getDataProvider( context, formDefinition, field );

        if( dataProvider != null ){

            formDefinition.addDataProvider( field, dataProvider );
            return true;
            
        }else if( SimpleProperties.loadBoolean( field.getConfiguration(), PROP_NAME_REQUIRES_DATA_PROVIDER, false ) ){
            
            Debug.logWarning( this + " failed to identify a required DataProvider for the field " + field );
            return false;
            
        }
            
       return true;
    }
    
    /*
     * Subtypes can override this hook method to supply the DataProvider for the Field.
     * A null result leaves the Field without a DataProvider; onFieldAdded() then fails only when
     * the field configuration sets requires_data_provider.
     */
    protected DataProvider getDataProvider( final Context context, final FormDefinition formDefinition, final Field field ) {
        return null;
    }

}
