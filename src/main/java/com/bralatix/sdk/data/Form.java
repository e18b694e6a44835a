package com.bralatix.sdk.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.DataFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetPutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Per-request wrapper of a form definition and its context; its hooks do nothing by default so
 * subclasses override only what they need.
 */
public class Form
{
    protected final Context context;
    protected final FormDefinition definition;

    protected static final DataFactory getDataFactory()
    {
        return ServerConfiguration.getInstance().getDataFactory();
    }

    public Form(Context context, FormDefinition definition)
    {
        super();
        this.context = context;
        this.definition = definition;
    }

    /**
     * Called at the very beginning of processing before it is known if anything will be created; default
     * implementation does nothing.
     */
    public void onBeforeCreateSources(GetPutProperty formValues)
    {
        // no impl
    }

    /**
     * Hook for modifying intended form values before being passed to the DataSource. Form-specific
     * classes may, for example, perform work required to convert data from one view to another.
     * Default implementation does nothing.
     */
    public void onBeforeSetValues(DataSource defaultSource, GetPutProperty formValues, GetPutProperty errors)
    {
    }

    /**
     * Gets the id of which Entry is being edited by this form (if this form has such a target).
     * Returns null by default.
     */
    public TractionId getEditTargetId(){
        return null;
    }

    /**
     * Gets the ID of the single Entry being reclassified using this form. Returns null by default.
     */
    public TractionId getSingleReclassificationTargetId(){
        return null;
    }

    /**
     * Whether the values or the form's default properties contain the given field.
     */
    protected boolean hasValueOrDefault(GetPutProperty values, String field)
    {
        // A field counts as covered if it has a submitted value or a default under the 'default'
        // namespace of the form properties.
        if (values.hasProperty(field) || getFormPropertyDefaults().hasProperty(field))
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * This namespace property is where form factories can put smart default property values.
     */
    protected final GetPutProperty getFormPropertyDefaults()
    {
        return formProperties().getNamespace("default");
    }

    /**
     * Names of all fields in the definition that have neither a value nor a default.
     */
    protected final Set<String> getFieldNamesWithNoDefaultValue(GetPutProperty values)
    {
        // A LinkedHashSet keeps source-then-field order and drops a field listed under more than
        // one source.
        Set<String> fieldNames = new LinkedHashSet<String>();

        for (String sourceName : definition.getSourcesInDefinition())
        {
            Collection<String> fieldsForSource = definition.getFields(sourceName);
            //NOTE: nothing is added for a source without fields.
            if ( CollectionsUtil.isNullOrEmpty( fieldsForSource ) ) {
                continue;
            }
            
            for ( String fieldName : fieldsForSource ) {
                if ( !hasValueOrDefault(values, fieldName) ) {
                    fieldNames.add(fieldName);
                }
            }
        }

        return fieldNames;
    }

    protected final GetPutProperty formProperties()
    {
        return definition.getFormProperties();
    }

}
