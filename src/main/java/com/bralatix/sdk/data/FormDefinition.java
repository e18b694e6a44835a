package com.bralatix.sdk.data;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>This is the main API for the FormDefinition data structure, which holds the fields, sources,
 * modifiers, buckets and data providers of a form.
 */
public interface FormDefinition
{
    /**
     * This always returns the configuration properties for this form.
     */
    GetPutProperty getFormProperties();

    /**
     * Should return the same instance used to create this.
     */
    FormFactory getFormFactory();

    /**
     * Adds a field built from name and raw config; throws if the configuration is invalid.
     */
    void addField(Context context, String name, Map<String, String> fieldConfig) throws ConfigurationException;
    void addField(Context context, Field field) throws ConfigurationException;

    /**
     * overwriteDefined decides whether an existing modifier for the field is replaced.
     */
    void setModifier(String fieldName, FieldValueModifier modifier, boolean overwriteDefined);
    Map<String, FieldValueModifier> getModifiers();

    /**
     * Names of the sources used; getFields gives each source's field names.
     */
    Set<String> getSourcesInDefinition();
    Set<String> getFields(String source);

    Field getField(String name);

    Map<String, String> getOverrideValues();
    Map<String, String> getDefaultValues();
    Map<String, String> getCookieNames();
    Map<String, String> getPreferenceNames();    

    /** support for setting label names */
    void addLabelNameBucket(Field field, LabelNameBucket labelNameBucket);
    /**
     * Buckets are kept with the field that added them, so getFieldForLabelNameBucket can map back.
     */
    List<LabelNameBucket> getLabelNameBuckets();
    LabelNameBucket getLabelNameBucketForField(String fieldName);

    void addReferenceBucket(Field field, ReferenceBucket refBucket);
    List<ReferenceBucket> getReferenceBuckets();

    /** support for bulk editing by knowing what fields each bucket wraps */
    Field getFieldForLabelNameBucket(LabelNameBucket bucket);
    Field getFieldForReferenceBucket(ReferenceBucket bucket);

    /**
     * Add a data provider from the argument field.
     */
    void addDataProvider(Field field, FieldType.DataProvider dataFunction);

    /**
     * @return The expected EntryClass based on inference or specification, or null if unknown.
     */
    EntryClass getExpectedEntryClass(Context context);

    /**
     * @return The expected parent or null if no expectations can be made.
     */
    TractionId getExpectedEditTarget(Context context);

    /**
     * All providers registered through addDataProvider.
     */
    List<FieldType.DataProvider> getFieldDataProviders();

    /**
     * Adds form-level variables to an SDL scope; Field.getDefaultValue calls this before the
     * field's own modifyScope.
     */
    void modifyScope(Scope scope);

}
