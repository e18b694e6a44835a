package com.bralatix.sdk.data;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.edit.PersonalDraftType;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A common API for all form data sources (and thus form fields). Sets or gets for
 * specific fields will always refer to names unique for that particular data source.
 */
public interface DataSource
{
    /*
     * Indicates this provides value for an existing Entry and is thus to be treated as read-only.
     */
    boolean isReadOnly();

    /**
     * Returns a set of the field names of everything that is set in setValues() or returned by getValues()
     */
    Set<String> getFieldNames();

    /**
     * Returns a configuration that provides schema properties that can be used to alter this data source. Whereas
     * the configuration passed in at creation time is the full form definition, this gives just the section for
     * this source. Returns null if no such thing exists.
     */
    Configuration getSourceFactoryConfiguration();

    /**
     * Gives the full form definition this source was created for, as opposed to the per-source
     * section returned by getSourceFactoryConfiguration.
     */
    FormDefinition getFormDefinition();

    /**
     * Adds values to the 'values' property from this data source. For datasources wrapping a single field, it will
     * populate a property named after that field with a single value of the string representation of the value
     *
     * @param values the property that will be populated with the current field values
     */
    void getValues(Map<String, String> outValues, GetPutProperty values);

    /**
     * Takes the field-value pairs from the 'values' property
     */
    void setValues(GetProperty values, GetPutProperty valuesVerbatim);

    /**
     * Called when editing is canceled so the source can release anything it set up for the given
     * properties.
     */
    void cleanupCanceled(GetProperty properties);

    /**
     * Title used when this source's values are shown as a draft; works from the verbatim
     * properties.
     */
    String getDraftDisplayTitle(GetProperty propertiesVerbatim);

    /**
     * Gets the draft type of this source. Returning null means no draft type, and the source will be excluded
     * from the draft. For NewEntry sources that are not compound field sources, this should usually just return
     * PersonalDraftType.FORM.
     */
    PersonalDraftType getDraftType(GetProperty propertiesVerbatim);

    /**
     * Paths of temporary files this source holds for the given draft properties, so they can be
     * tracked or removed with the draft.
     */
    List<String> getTempFilePaths(GetProperty propertiesVerbatim);

    /**
     * Called after values are loaded from the PersonalDraft and before they are passed to the FieldEditor. This
     * lets the data source perform any clean-up it needs so that they are in the right format. Control over what
     * fields get cleaned up how depends on the implementation thereof -- for example, a compound field source
     * may actually do different things for different types of fields it represents
     */
    @Beta
    void modifyLoadedPersonalDraftValues(GetPutProperty values);

    /**
     * Gets a map where the keys are the names of child fields that other fields (listed in the sets that are the
     * values of the map) depend on.
     *
     * <p>In other words, if fields X and Y depend on data from field A, A will have an entry with value {X,Y}.
     *
     * @return the map, possibly empty.
     */
    Map<String, Set<String>> getFieldValueDependencies();

    /**
     * Gets the up-to-date values for fields from this data source that depend on changes to a specified field.
     *
     * @return the map of dependant field names, up-to-date values of the specified draft properties, and for
     * each field, the up-to-date values of fields on which that field depends, possibly empty.
     */
    Map<String, String> getUpdatedDependentValues(GetProperty draftPropertiesVerbatim, String sourceField);

}
