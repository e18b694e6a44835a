package tsi.sdk.data.field.type;

import com.bralatix.gwt.view.client.rpc.ViewData;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

/**
 * This class provides a baseline behavior for all {@link FieldType}s that the provide {@code select} list
 * data on the client.<br/>
 * <br/>
 * Subclasses should override their {@link #getDataProvider(Context, FormDefinition, Field)} to provide an
 * implemented {@link DataProvider}. Additional behavior is controlled via the
 * {@value tsi.sdk.data.field.type.SelectFieldType#PROP_NAME_REQUIRES_DATA_PROVIDER} propety.
 * 
 */
public class SelectFieldType extends FieldType {
    
    /**
     * Field property that, when set to {@code true}, makes {@link #onFieldAdded(Context, FormDefinition, Field)}
     * log a warning and report failure if no DataProvider could be identified for the field.  It defaults to
     * {@code false}.
     */
    private static final String PROP_NAME_REQUIRES_DATA_PROVIDER = "requires_data_provider";
    
    /**
     * This method provides a common means of creating a {@link ViewData} that conforms to the standard settings for
     * option elements in Traction select list fields.
     * 
     * @param value the value of the select option
     * @param text the visible text of the select option
     * 
     * @return a {@link ViewData} object with a {@code value} and {@code text} properties that match the
     *  specified values
     */
    public static final ViewData getStandardViewDataForSelectOption(final String value, final String text) {
        // Delegates with a null description, so no "desc" property is written.
        return getStandardViewDataForSelectOption(value, text, null);
    }
    
    /**
     * The "selected" property is always written, using the string form of the boolean, even when
     * the value is false.
     */
    public static final void setSelected(final ViewData option, final boolean selected) {
        option.putProperty("selected", NativeTypeConversion.booleanToString(selected));
    }
    
    /**
     * This method provides a common means of creating a {@link ViewData} that conforms to the standard settings for
     * option elements in Traction select list fields.
     * 
     * @param value the value of the select option
     * @param text the visible text of the select option
     * @param desc the description text for the select option (may be null)
     * 
     * @return a {@link ViewData} object with a {@code value}, {@code text}, and possibly a {@code desc} property
     *  that match the specified values
     */
    public static final ViewData getStandardViewDataForSelectOption(final String value, final String text,
            final String desc) {
        final ViewData option = new ViewData();
        
        option.putProperty("value", value);
        option.putProperty("text", text);
        
        if (desc != null) {
            option.putProperty("desc", desc);
        }
        
        return option;
    }
    
    /**
     * This method provides a common means of creating a {@link ViewData} that conforms to the standard settings for
     * option elements in Traction select list fields.
     * <p>
     * The purpose of this method over {@link #getStandardViewDataForSelectOption(String, String)} is that it presumes
     * that the select list is leveraging the select list option grouping mechanisms in the browser and thus it will
     * assemble the text that is displayed to the user from the parent grouping name ({@code groupLabel}) and the short
     * text that should be only be used in the context of that group ({@code text}).
     * 
     * @param value the value of the select option
     * @param groupLabel the text that summarizes the group adequately for the end users
     * @param text the visible text of the select option (only useful in context of the {@code groupLabel})
     * 
     * @return a {@link ViewData} object with a {@code value} and {@code text} property that hold the specific values
     *  for this select option and have an assembled {@code text} property that should be displayed to the user
     */
    public static final ViewData getStandardViewDataForGroupedSelectOption(final String value, final String groupLabel, final String text) {
        // For example, group "Sales" and text "East" give the displayed text "Sales | East". The
        // value stays unchanged.
        return getStandardViewDataForSelectOption(value, groupLabel + " | " + text);
    }
    
    
    
    public SelectFieldType(final Configuration config) {
        super(config);
    }
    
    @Override
    public final boolean onFieldAdded(final Context context, final FormDefinition definition, final Field field) {
        // A missing provider is a failure only when "requires_data_provider" is true. Otherwise
        // the field is accepted without one.
        final DataProvider dataProvider = getDataProvider(context, definition, field);
        if (dataProvider != null) {
            definition.addDataProvider(field, dataProvider);
            return true;
        }
        
        // There is no provider, but if the field is not configured to require one
        //  then we'll consider the state valid
        if (!SimpleProperties.loadBoolean(field.getConfiguration(), PROP_NAME_REQUIRES_DATA_PROVIDER, false)) {
            return true;
        }
        
        // This is reached only when a provider is required but none was found. Returning false
        // reports that the field could not be added.
        Debug.logWarning(this + " failed to identify a required DataProvider for the field " + field);
        return false;
    }
    
    /**
     * By default this method returns {@code null}
     * <p>
     * Subclasses should override this method to provide this field type's intended
     *  behavior in terms of select option population.
     * 
     * @param context the Context
     * @param definition the FormDefinition
     * @param field the Field
     * 
     * @return a DataProvider to handle the Field or {@code null} if none is applicable
     */
    protected DataProvider getDataProvider(final Context context, final FormDefinition definition, final Field field) {
        return null;
    }
 }
