/*
 * Builds select options from a single setting value. getDataProvider checks that the field names a
 * setting store type and property, then hands both to a provider. On each getFieldData call, that
 * provider reads the property from the store for the current project and user and splits it into a
 * list. It then turns the list into an ordered value-to-text map and emits one option per entry.
 * Subclasses can tune the result through the getBlankOptionText and getOptionModifier hooks, which
 * are read once when the provider is built.
 */
package tsi.sdk.data.field.type;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;

/*
 * This SelectFieldType directly supports a modest set of configurable properties to expose:
 *  1) the Setting store type and property name to read the options from (PROP_NAME_STORE_TYPE & PROP_NAME_PROPERTY_NAME)
 *  2) a blank option 
 */
public class SettingValueListSelectFieldType extends SelectFieldType {
   
    private static final String PROP_NAME_STORE_TYPE =  "setting_store_type"; 
    private static final String PROP_NAME_PROPERTY_NAME =  "setting_property_name";
    
    protected static final String PROPERTY_BLANK_OPTION_TEXT = "blank_option_text";
    
	/**
	 * Holds the configuration read at field-add time; the setting itself is read fresh on every
	 * getFieldData call, so edits to the setting show up without re-adding the field.
	 */
	private final static class SettingValueListDataProvider extends AbstractDataProvider {
	    
	    private final String storeType;
	    private final String propertyName;
	    
	    private final String blankOptionText;
	    
	    private final Consumer< ViewData > optionModifier;
	    
	    private SettingValueListDataProvider( final Context context, final FormDefinition formDefinition, final Field field, final String storeType, final String propertyName, final String blankOptionText, final Consumer< ViewData > optionModifier ) {
	        super( context, formDefinition, field );
	        
	        this.storeType = storeType;
	        this.propertyName = propertyName;
	        
	        this.blankOptionText = blankOptionText;
	        
	        this.optionModifier = optionModifier; 
	    }

        @Override
        protected final ArrayList< ViewContent > getFieldData( final GetProperty formValues ) {
            
            final List< String > optionMapList = getOptionMapList( formValues );
            
            // No setting value or an empty list yields null rather than an empty option list.
            if( optionMapList == null ){
                return null;
            }else{
                
                final Map< String, String > value2text = new LinkedHashMap<>();
                
                NativeTypeConversion.list2map( optionMapList, value2text );

                final ArrayList< ViewContent > ret = new ArrayList<>();
                
                // Any non-null text, even an empty string, puts a blank option with an empty value
                // at the head of the list.
                if( blankOptionText != null  ){
                    ret.add( getStandardViewDataForSelectOption( "", blankOptionText ) );
                }
                
                for( final Map.Entry< String, String > e: value2text.entrySet() ){
                    ret.add( createOption( e.getKey(), e.getValue() ) );
                }
                
                return ret;
            }
        }
        
        private final List< String > getOptionMapList( final GetProperty formValues ){
          
            // The project comes from the submitted form values and the user from a read-only view
            // of the form properties.
            final GetProperty props = SimpleProperties.getRequestedObjectProperties( context, storeType, AbstractEntrySource.getStandardProjectSupplier( context, formValues ), AbstractEntrySource.getStandardUserSupplier( definition.getFormProperties().toReadOnly() ) );
            
            final String propValue = SimpleProperties.loadTrimmedOrNull( props, propertyName );
            if( propValue == null ){
                return null;
            }else{
                // A value holding line breaks is split into trimmed, non-empty lines, so lines a,
                // blank and ' b' give a and b; a single-line value is parsed by
                // NativeTypeConversion.string2list instead, and a false result from it yields
                // null.
                if( StringUtil.LINE_BREAK_MATCHER.matchesAnyOf( propValue ) ){
                    final List< String > list = StringUtil.getTrimmedNonEmptyLines( propValue ).toList();
                    if( list.isEmpty() ){
                        return null;
                    }else{
                        return list;
                    }
                }else{
                    final ArrayList< String > list = new ArrayList<>();
                    if( !NativeTypeConversion.string2list( propValue, list, true ) ){
                        return null;
                    }else{
                        return list;
                    }
                }
            }
        }
        
        private final ViewData createOption( String optionValue, String optionText ){
                
            final boolean selected;
            // A leading asterisk marks a preselected option and is stripped, so *red becomes value
            // red, selected; a lone * is kept as the value and not selected.
            if( optionValue.startsWith( "*" )&& optionValue.length() > 1 ){
                
                selected = true;
                optionValue = optionValue.substring( 1 );
                
            }else{
                selected = false;
            }
            
            // Blank text falls back to the value after the asterisk is removed, so *red with no
            // text shows red.
            if( StringUtils.isBlank( optionText ) ){
                optionText = optionValue;
            }

            final ViewData option = getStandardViewDataForSelectOption( optionValue, optionText );
            
            if( selected ){
                setSelected( option, true );
            }
            
            // The modifier runs last, so it sees and may override the value, text and selected
            // flag set above.
            if( optionModifier != null ){
                optionModifier.accept( option );
            }
            
            return option;
        }
	}
	
	@Override
	protected final DataProvider getDataProvider( final Context context, final FormDefinition formDefinition, final Field field ) {
		
		final String storeType = SimpleProperties.loadString( field.getConfiguration(), PROP_NAME_STORE_TYPE, null );
		// Missing or blank settings return null, which SelectFieldType accepts unless
		// requires_data_provider is set.
		if( StringUtils.isBlank( storeType ) ){
		    logWarning( formDefinition, field, "Missing/empty '" + PROP_NAME_STORE_TYPE + "' property." );
		    return null;
		}else{
	        final String propertyName = SimpleProperties.loadString( field.getConfiguration(), PROP_NAME_PROPERTY_NAME, null );
	        if( StringUtils.isBlank( propertyName ) ){
	            
	            logWarning( formDefinition, field, "Missing/empty '" + PROP_NAME_PROPERTY_NAME + "' property." );
	            return null;
	            
	        }else{
	            return 
	                    new SettingValueListDataProvider( context, formDefinition, field, storeType, propertyName,
	                                                      getBlankOptionText( context, field, formDefinition ),
	                                                      getOptionModifier( context, field, formDefinition ) );
	        }
		}

	}
	
	
	/**
	 * Hook whose default reads blank_option_text from the field configuration and returns null
	 * when it is absent, which means no blank option.
	 */
	protected String getBlankOptionText( final Context context, final Field field, final FormDefinition formDefinition ){
	    return SimpleProperties.loadString( field.getConfiguration(), PROPERTY_BLANK_OPTION_TEXT, null );
	}
	
	/*
	 * A hook method associated with the creation of the "generic" SettingValueList DataProvider
	 * ...on the off chance that additional tweaking of each ViewData element is required 
	 */
    protected Consumer< ViewData > getOptionModifier( final Context context, final Field field, final FormDefinition formDefinition ){
        // The default modifier leaves each option untouched.
        return ( vd ) -> {};
    }
}
