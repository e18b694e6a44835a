package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.User;
import com.bralatix.sdk.data.DataSourceFactory;
import com.bralatix.sdk.data.Field;
import com.bralatix.sdk.data.FieldType;
import com.bralatix.sdk.data.FormFactory;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.schema.Schema;
import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

/**
 * A factory for returning the default form used for all data created
 * by this server.
 *
 */
public interface DataFactory
{
    /**
     * Return the form factory with the specified key
     *
     * @param key the key for the form factory to return
     *
     * @return the form factory with the specified key or null
     */
    FormFactory getFormFactory(String key);

    /**
     * Return the form factories that can be used when a new data entry
     * is created via the gui
     *
     * @return a list of the form factories that can be used to create
     *         a new data entry
     */
    List<FormFactory> getSelectableFormFactories();

    /**
     * Return the data source factory with the specified name
     *
     * @param name the name for the data source factory to return
     *
     * @return the data source factory with the specified name or null
     */
    DataSourceFactory getDataSourceFactory(String name);

    /**
     * Return a configuration object specifying the default properties for
     * the named field.
     *
     * @param inName  the name of the field to return default properties for
     *
     * @return        a configuration containing the default properties for
     *                the named field
     */
    Configuration getDefaultFieldProperties(String inName);

    /**
     * Return the schema to use for an entry.
     * 
     * @param context the context to use
     * @param formFactory the form factory
     * @param property a GetProperty to be used to retrieve dynamic property
     * values
     * @param user the user that is using this schema
     * 
     * @return the schema to use for an entry
     * 
     * @throws ConfigurationException if a schema cannot be parsed from the 
     *                      schema descriptions
     */
    Schema getSchema(Context context, FormFactory formFactory, GetProperty property, User user)
        throws ConfigurationException;

    /**
     * Return the field type with the specified name.  Returns null if
     * no field type is registered to that name.
     *
     * @param name the name of the field type to return
     *
     * @return the field type with the specified name of null if no field
     *         type is registered to that name
     */
    FieldType getFieldType(String name);

    /**
     * Return the label name bucket with the specified name.  Returns null
     * if no label name bucket has been registered to that name.
     *
     * @param name the name of the label name bucket to return
     *
     * @return the label name bucket with the specified name or null if
     *         no label name bucket has been registered to that name
     */
    LabelNameBucket getLabelNameBucket(String name);

    /**
     * Return the catch all label name bucket.
     *
     * @return the catch all label name bucket
     */
    LabelNameBucket getCatchAllLabelNameBucket();
    

    /**
     * Return the sentinel system catch all label name bucket.
     *
     * @return the sentinel system catch all label name bucket
     */
    LabelNameBucket getSystemCatchAllLabelNameBucket();
    

    /**
     * Create a new label name bucket
     *
     * @param bucketConfig the configuration for the new label name bucket
     *
     * @return a new label name bucket
     */
    LabelNameBucket createLabelNameBucket(Configuration bucketConfig);

    /**
     * Create a new label name bucket
     *
     * @param bucketConfiguration the configuration for the new label bucket
     * @param errorStream         a print writer for low-level error messages
     *
     * @return a new label name bucket
     */
    LabelNameBucket createLabelNameBucket(Configuration bucketConfiguration,
                                          PrintWriter errorStream);

    /**
     * Return the reference bucket with the specified name.  Returns null
     * if no reference bucket has been registered to that name.
     *
     * @param name the name of the reference bucket to return
     *
     * @return the reference bucket with the specified name or null if
     *         no reference bucket has been registered to that name
     */
    ReferenceBucket getReferenceBucket(String name);

    /**
     * Return the catch all reference bucket.
     *
     * @return the catch all reference bucket
     */
    ReferenceBucket getCatchAllReferenceBucket();

    /**
     * Create a new reference bucket
     *
     * @param bucketConfiguration the configuration for the new reference
     *                            bucket
     *
     * @return a new reference bucket
     */
    ReferenceBucket createReferenceBucket(Configuration bucketConfiguration);

    /**
     * Create a new reference bucket
     *
     * @param bucketConfiguration the configuration for the new reference
     *                            bucket
     * @param errorStream         a print writer for low-level error messages
     *
     * @return a new reference bucket
     */
    ReferenceBucket createReferenceBucket(Configuration bucketConfiguration,
                                          PrintWriter errorStream);

    /**
     * Determine the field to use when displaying an entry field in the
     * context of the specified entry class
     *
     * @param context                  the context which defines the context in
     *                                 which the entry's data form will be
     *                                 loaded
     * @param entryClass               the entry class that defines the entry
     *                                 field
     * @param entryFieldName           the name of the entry field to be
     *                                 displayed
     *
     * @return a field that describes the entry field
     *
     * @throws ConfigurationException if the field cannot be determined
     */
    Field getFieldForEntryField(Context context, EntryClass entryClass,
                                String entryFieldName)
        throws ConfigurationException;

    /**
     * Return whether the definition of the specified form has changed after
     * the specified date
     *
     * @param context     the context defining how the query will be performed
     * @param formFactory the form the check
     * @param date        the date to compare against
     *
     * @return whether the definition of the specified form has changed after
     *         the specified date
     */
    boolean definitionHasChangedSince(Context context, FormFactory formFactory,
                                      Date date);

    /**
     * Return whether the layout of the specified form has changed after
     * the specified date
     *
     * @param context     the context defining how the query will be performed
     * @param formFactory the form the check
     * @param date        the date to compare against
     *
     * @return whether the layout of the specified form has changed after
     *         the specified date
     */
    boolean layoutHasChangedSince(Context context, FormFactory formFactory,
                                  Date date);
}
