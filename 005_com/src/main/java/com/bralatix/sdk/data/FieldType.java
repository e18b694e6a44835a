package com.bralatix.sdk.data;

import com.bralatix.gwt.traction.client.ViewContent;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * <p>A FieldType is a distinct type of property on a form; it represents how the data will be
 * interacted with. A Field names its FieldType in its 'type' property.
 *
 * <p>The FieldType is not configured per field. Each type can support any number of (live)
 * instances by being stateless or managing state internally.
 */
public abstract class FieldType extends ConfiguredElement
{
    // some common type names
    public static final String STANDARD_FIELD_TYPE_NAME_TEXT = "text";

    /**
     * Configured client component type; when absent, the type's own name is used.
     */
    public static final String PROP_NAME_CLIENT_FIELD_TYPE = "gwt_type";

    /**
     * Called as a field of this type is added to a form definition.
     */
    public abstract boolean onFieldAdded(Context context, FormDefinition formDef, Field field);

    // -----------------------------------------------------
    // extensible API
    // -----------------------------------------------------

    @Override
    public boolean validateConfiguration(Configuration config, PrintWriter errorStream)
    {
        // No checks are made at this level, so nothing is reported.
        boolean issuesToReport = false;

        return issuesToReport;
    }

    /**
     * Some fields have types from the server end that are arbitrary and used to roll up whole sets
     * of types with more specific concerns to one kind of UI component. You can override this to
     * provide more specific GWT component based on the input, or just let it fall back to the
     * GWT type specified in configuration (or the name of this type).
     */
    public String getClientFieldType(Context context, FormDefinition formDef, Field field)
    {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_CLIENT_FIELD_TYPE, getName());
    }

    /**
     * This is meant for controlling client parsing of values requested by FieldType.DataProviders.
     * The default implementation returns an empty map.
     */
    public Map<String, String> getOtherClientFieldProperties(Context context, FormDefinition formDef, Field field)
    {
        return Collections.emptyMap();
    }

    // -----------------------------------------------------
    // nested classes / interfaces
    // -----------------------------------------------------

    /**
     * Provides field data requested by the client.
     */
    public interface DataProvider
    {
        /**
         *
         * @param clientProperties the data requested by the client
         * @param fieldLabelToViewContents view contents keyed by field label
         */
        void provideFieldData(GetProperty clientProperties, Map<String, ArrayList<ViewContent>> fieldLabelToViewContents);
    }


    // -----------------------------------------------------
    // internals
    // -----------------------------------------------------

    public static final void logWarning(FormDefinition formDef, Field field, String msg)
    {
        // Message format is "[type class] formFactoryName:fieldName: msg"; resolving the type
        // again may throw if the field's configuration is bad.
        Debug.logWarning("[" + field.getFieldType().getClass().getName() + "] "
                            + formDef.getFormFactory().getName() + ":" + field.getName() + ": " + msg);
    }
}
