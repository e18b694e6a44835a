/*
 * Sets up a date-only field when it is added to a form and forces its all-day flag on save.
 * onFieldAdded derives an entry property name from a "property_" prefixed field name and asks the
 * datetime type's static helpers for the all-day field name and default. It creates the all-day
 * companion field if the form lacks it. It then registers one Modifier on the field and, if
 * configured, on a daterange field. On read the Modifier changes nothing; before a save it writes
 * the all-day flag.
 */
package tsi.sdk.data.field.type;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.StandardEntryDateEntryPropertyDefinition;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FieldValueModifier;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Map;

/**
 * Implements a 'date' field type that supports an allday property.
 */
public final class DateFieldType extends FieldType
{
    /**
     * Holds the all-day field name, which may be null, and the effective default; when the name is
     * null it writes nothing.
     */
    private static final class Modifier implements FieldValueModifier
    {
        private final String allday;
    	private final boolean alldayDefault;

        public Modifier(String allday, boolean alldayDefault) {
            this.allday = allday;
            this.alldayDefault = alldayDefault;
        }

        @Override
        public final void onAfterGetValues(Context context, FormDefinition parent, String fieldName, GetPutProperty values) {
            // NOOP, do nothing.
        }

        @Override
        public final void onBeforeSetValues(Context context, FormDefinition parent, String fieldName, Map<String, String> values) {
            if(allday!=null)
            {
                // With an all-day default of true the marker "%NULL!" is written into the flag
                // field; otherwise the boolean-true string is written.
                if(alldayDefault)
                    values.put(allday, "%NULL!");
                else
                    values.put(allday, NativeTypeConversion.booleanToString(true));
            }
        }
    }

    public DateFieldType(Configuration config) {
        super(config);
    }

	@Override
    public final boolean onFieldAdded(Context context, FormDefinition parent, Field field) {
	    final GetProperty config = field.getConfiguration();
	    final String fieldName = field.getName();
	    final String propName;
	    // "property_" has 9 characters, so "property_start" yields "start"; any other name yields
	    // null and thus no entry property definition.
	    if (fieldName.startsWith("property_"))
	        propName = fieldName.substring(9);
        else
            propName = null;

        final StandardEntryDateEntryPropertyDefinition entryPropDef = DateTimeFieldType.getEntryPropertyDefinition(propName, parent.getExpectedEntryClass(context));

		// A configured "allday" name wins over the derived one; if both are null no companion
		// field is created.
		final String allday = SimpleProperties.loadString(config, "allday", DateTimeFieldType.getAllDayFieldName(entryPropDef));
		final boolean allDayDefault = DateTimeFieldType.getAllDayDefault(entryPropDef);

		if(allday!=null)
		{
			//need to create the field if it doesn't exist yet
			if( parent.getField(allday)==null ) {
				parent.addField(context, allday, DateTimeFieldType.getAllDayFieldProperties(allday, field.getDeclaredDataSourceName(), allDayDefault));
			}
		}

		// "allday_default" overrides only the Modifier; the companion field created above is still
		// initialized with the definition's default.
		final boolean alldayDefault = SimpleProperties.loadBoolean(config, "allday_default", allDayDefault); 

		final Modifier mod = new Modifier(allday,alldayDefault);
		parent.setModifier(field.getName(),mod,false);

		final String daterange = config.getProperty("daterange");
		if(daterange!=null)
		{
			// The same Modifier instance is registered on the daterange field, with the flag set
			// to true instead of false.
			parent.setModifier(daterange,mod,true);
		}

		return true;
    }

}
