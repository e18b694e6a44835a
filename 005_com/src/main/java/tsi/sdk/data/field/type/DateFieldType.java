/*
 * Date field type that works out an all-day companion field when the field is added to a form. It
 * adds that field to the form if absent and attaches a value modifier to the date field and to any
 * configured daterange field. Before values are set, the modifier fills in the all-day value: the
 * fixed marker value when all-day is the default, otherwise true.
 */
package tsi.sdk.data.field.type;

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
* Adds an all-day field to the form when one is configured and not yet present.
*
* <p>
* Field type date.
*
*/
public final class DateFieldType extends FieldType
  {
  private static final class Modifier implements FieldValueModifier
    {
    private final String allday;
    private final boolean alldayDefault;

    public Modifier(String allday, boolean alldayDefault)
      {
      this.allday = allday;
      this.alldayDefault = alldayDefault;
      }

    @Override
    public final void onAfterGetValues(Context context, FormDefinition form, String name, GetPutProperty values)
      {
      // nothing to do
      }

    @Override
    public final void onBeforeSetValues(Context context, FormDefinition form, String entity, Map<String, String> newValues)
      {
      if (allday != null)
        {
        if (alldayDefault)
          {
          newValues.put(allday, "%NULL!");
          }
        else
          {
          newValues.put(allday, NativeTypeConversion.booleanToString(true));
          }
        }
      }
    }

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition form, Field f)
    {
    GetProperty config = f.getConfiguration();

    String propName;
    String fieldName = f.getName();
    if (fieldName.startsWith("property_"))
      {
      // Strips the nine-character prefix property_, so property_due gives due; any other name
      // leaves the entry property name null.
      propName = fieldName.substring(9);
      }
    else
      {
      propName = null;
      }

    StandardEntryDateEntryPropertyDefinition entryPropDef =
        DateTimeFieldType.getEntryPropertyDefinition(propName, form.getExpectedEntryClass(context));

    // The allday setting overrides the all-day field name derived from the entry property
    // definition.
    String allday = SimpleProperties.loadString(config, "allday", DateTimeFieldType.getAllDayFieldName(entryPropDef));
    boolean allDayDefault = DateTimeFieldType.getAllDayDefault(entryPropDef);

    if (allday != null && form.getField(allday) == null)
      {
      form.addField(context, allday, DateTimeFieldType.getAllDayFieldProperties(allday, f.getDeclaredDataSourceName(), allDayDefault));
      }

    // allday_default from the configuration can override the definition's default for the
    // modifier, but the companion field added above is built with the definition's default only.
    boolean alldayDefault = SimpleProperties.loadBoolean(config, "allday_default", allDayDefault);
    Modifier mod = new Modifier(allday, alldayDefault);
    form.setModifier(f.getName(), mod, false);
    String daterange = config.getProperty("daterange");
    if (daterange != null)
      {
      // The daterange field shares the same modifier instance, registered with true instead of
      // false.
      form.setModifier(daterange, mod, true);
      }

    return true;
    }
  }
