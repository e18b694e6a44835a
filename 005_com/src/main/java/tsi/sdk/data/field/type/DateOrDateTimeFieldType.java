/*
 * Acts as a field type that hands its add hook, client type and extra client properties to another
 * registered field type, chosen per field. Each call takes the form's expected entry class,
 * derives a type name from it and the field, and looks that name up in the server data factory.
 * The two candidate names come from setConfiguration, so it must run before any hook. The
 * time-capable name wins only when the journal enables showtime for that property of the entry
 * class's custom type; every other path yields the date-only name.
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
* This property type delegates its operations to different {@link FieldType}s depending on whether
*  a particular entry property of an EntryClass with a custom entry type is configured to show
*  just the date or also the time.
*/
public final class DateOrDateTimeFieldType extends FieldType
  {
  private static final String PROP_NAME_TYPE_NAME_DATE_ONLY = "type_date_only";
  private static final String PROP_NAME_TYPE_NAME_DATE_TIME = "type_date_time";

  /**
   * Written by setConfiguration and read by every hook; volatile makes the loaded names visible to
   * threads calling the hooks.
   */
  private volatile String typeNameDateOnly;
  private volatile String typeNameDateTime;

  @Override
  public final void setConfiguration(Configuration config)
    {
    super.setConfiguration(config);
    // Absent keys fall back to "dateonly" and "datetime".
    this.typeNameDateOnly = SimpleProperties.loadString(config, PROP_NAME_TYPE_NAME_DATE_ONLY, "dateonly");
    this.typeNameDateTime = SimpleProperties.loadString(config, PROP_NAME_TYPE_NAME_DATE_TIME, "datetime");
    }

  @Override
  public final boolean onFieldAdded(Context context, FormDefinition form, Field field)
    {
    return getEffectiveFieldType(context, field, form.getExpectedEntryClass(context)).onFieldAdded(context, form, field);
    }

  private final FieldType getEffectiveFieldType(Context context, Field field, EntryClass entryClass)
    {
    String typeName = getEffectiveFieldTypeName(context, field, entryClass);

    FieldType ret = ServerConfiguration.getInstance().getDataFactory().getFieldType(typeName);
    // An unknown name stops here with an exception rather than passing null into the delegated
    // call.
    if (ret == null)
      {
      throw new ConfigurationException("Unable to resolve FieldType '" + typeName + "'");
      }

    return ret;
    }

  private final String getEffectiveFieldTypeName(Context context, Field field, EntryClass entryClass)
    {
    if (entryClass == null)
      {
      return this.typeNameDateOnly;
      }

    String customTypeName = entryClass.getCustomEntryTypeName();
    if (StringUtils.isBlank(customTypeName))
      {
      return this.typeNameDateOnly;
      }

    String fieldName = field.getName();
    // Only fields named after an entry property can carry a per-property showtime flag.
    if (!fieldName.startsWith("property_"))
      {
      return this.typeNameDateOnly;
      }

    // Drops the nine-character "property_" prefix, so "property_due" yields "due".
    String entryPropertyName = fieldName.substring(9);

    // "pm_form.${customEntryTypeName}.${propertyName}.showtime"
    String dateTimeJournalPropName =
        SimplePropertyNameMapper.ns("pm_form",
            SimplePropertyNameMapper.ns(customTypeName,
                SimplePropertyNameMapper.ns(entryPropertyName, "showtime")
            )
        );

    // A missing or false journal flag keeps the date-only type.
    return SimpleProperties.loadBoolean(context.getJournal().getJournalProperties(), dateTimeJournalPropName, false) ?
        this.typeNameDateTime :
        this.typeNameDateOnly;
    }

  @Override
  public final String getClientFieldType(Context context, FormDefinition form, Field field)
    {
    return getEffectiveFieldType(context, field, form.getExpectedEntryClass(context)).getClientFieldType(context, form, field);
    }

  /**
   * Takes field and form in the other order, and passes them on to the chosen type's
   * form-then-field variant.
   */
  public final Map<String, String> getOtherClientFieldProperties(Context context, Field field, FormDefinition form)
    {
    return getEffectiveFieldType(context, field, form.getExpectedEntryClass(context)).getOtherClientFieldProperties(context, form, field);
    }

  @Override
  public final Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition form, Field field)
    {
    return getOtherClientFieldProperties(context, field, form);
    }
  }
