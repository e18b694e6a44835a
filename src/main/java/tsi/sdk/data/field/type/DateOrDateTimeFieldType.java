/*
 * Acts as a delegating field type that picks, on every call, either a date-only or a date-time
 * field type and forwards onFieldAdded and the client-facing calls to it. The two type names come
 * from this type's configuration, defaulting to "dateonly" and "datetime". They are resolved
 * through the server configuration's data factory. The choice reads a boolean journal property
 * nested under "pm_form", the entry class's custom type name, the entry property name and
 * "showtime". Without an entry class, a custom type name or a "property_" field name, the
 * date-only type is used.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Custom field type (delegating field type) which allows switching between 'date' (time-less date) and 'datetime' (including time) behavior 
 * by looking at the journal's 'showtime' property under 'pm_form' for the custom entry type and entry property.  
 */
public final class DateOrDateTimeFieldType extends FieldType
{
	private static final String PROP_NAME_TYPE_NAME_DATE_ONLY = "type_date_only";
	private static final String PROP_NAME_TYPE_NAME_DATE_TIME = "type_date_time";
	
	private final String typeNameDateOnly;
	private final String typeNameDateTime; 
	
    public DateOrDateTimeFieldType(Configuration config) {
        super(config);
        // Both names are read once here; changing them later needs a new instance.
        typeNameDateOnly = SimpleProperties.loadString(config, PROP_NAME_TYPE_NAME_DATE_ONLY, "dateonly");
        typeNameDateTime = SimpleProperties.loadString(config, PROP_NAME_TYPE_NAME_DATE_TIME, "datetime");
    }

    @Override
    public final boolean onFieldAdded(Context context, FormDefinition parent, Field field) {
        return getEffectiveFieldType(context, field, parent.getExpectedEntryClass(context)).onFieldAdded(context, parent, field);
    }

    private final FieldType getEffectiveFieldType(Context context, Field field, EntryClass entryClass) {
        final String typeName = getEffectiveFieldTypeName(context, field, entryClass);
        // The lookup happens on every delegated call and is not cached; a name the factory cannot
        // resolve raises ConfigurationException rather than returning null.
        final FieldType type = ServerConfiguration.getInstance().getDataFactory().getFieldType(typeName);
        if (type == null) 
            throw new ConfigurationException("Unable to resolve FieldType '" + typeName + "'");
        return type;
    }

    private final String getEffectiveFieldTypeName(Context context, Field field, EntryClass entryClass) {
        if (entryClass == null) return typeNameDateOnly;   // fall back 
        final String customTypeName = entryClass.getCustomEntryTypeName();
        if (StringUtils.isBlank(customTypeName)) return typeNameDateOnly;  // fall back
        final String fieldName =  field.getName();
        if (!fieldName.startsWith("property_")) return typeNameDateOnly;  // fall back
        final String entryPropertyName = fieldName.substring(9);
        // For custom type "task" and field "property_due", the key nests "pm_form", "task", "due"
        // and "showtime" through SimplePropertyNameMapper.ns.
        final String dateTimeJournalPropName = SimplePropertyNameMapper.ns("pm_form", SimplePropertyNameMapper.ns(customTypeName, SimplePropertyNameMapper.ns(entryPropertyName, "showtime")));
        // A missing or false journal property selects the date-only type.
        return ( SimpleProperties.loadBoolean(context.getJournal().getJournalProperties(), dateTimeJournalPropName, false) ? typeNameDateTime : typeNameDateOnly );
    }

    // ------------------------------------------------------------

    /*
     * Simply delegating to the effective field type!
     */
    
    @Override
    public final String getClientFieldType(Context context, FormDefinition parent, Field field) {
        return getEffectiveFieldType(context, field, parent.getExpectedEntryClass(context)).getClientFieldType(context, parent, field);
    }

    /**
     * Public overload with the form and field arguments swapped; the override below forwards here,
     * and this calls the standard override of the effective type.
     */
    public final Map<String, String> getOtherClientFieldProperties(Context context, Field field, FormDefinition parent) {
        return getEffectiveFieldType(context, field, parent.getExpectedEntryClass(context)).getOtherClientFieldProperties(context, parent, field);
    }

    @Override
    public final Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition parent, Field field) {
        return getOtherClientFieldProperties(context, field, parent);
    }
    
}
