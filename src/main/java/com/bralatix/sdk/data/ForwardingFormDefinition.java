/*
 * Implements every FormDefinition operation by passing the arguments unchanged to delegate() and
 * returning its result, in the style of Guava's ForwardingObject. A subclass supplies delegate()
 * and overrides only the methods whose behaviour it wants to change. Every call invokes delegate()
 * again, so a subclass that returns a different instance over time changes where later calls go.
 */
package com.bralatix.sdk.data;

import com.google.common.collect.ForwardingObject;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.sdl.Scope;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** Just boilerplate to expose an underlying FormDefinition */
public abstract class ForwardingFormDefinition extends ForwardingObject implements FormDefinition {

    /**
     * Narrows ForwardingObject's delegate() to return a FormDefinition. It must not return null,
     * or every forwarded call below throws a NullPointerException.
     */
    @Override
    protected abstract FormDefinition delegate();

    @Override
    public GetPutProperty getFormProperties() {
        // Nothing is cached here; each call asks the current delegate.
        return delegate().getFormProperties();
    }

    @Override
    public FormFactory getFormFactory() {
        return delegate().getFormFactory();
    }

    @Override
    public void addField(Context context, String name,Map<String, String> fieldConfig)
            throws ConfigurationException {
        // A ConfigurationException thrown by the delegate reaches the caller unchanged.
        delegate().addField(context, name, fieldConfig);
    }

    @Override
    public void addField(Context context, Field field)
            throws ConfigurationException {
        // A ConfigurationException thrown by the delegate reaches the caller unchanged.
        delegate().addField(context, field);
    }

    @Override
    public void setModifier(String fieldName, FieldValueModifier modifier,
            boolean overwriteDefined) {
        // The overwriteDefined flag is passed through as given; the delegate decides what happens
        // when a modifier already exists for the field.
        delegate().setModifier(fieldName, modifier, overwriteDefined);
    }

    @Override
    public Map<String, FieldValueModifier> getModifiers() {
        // Returns whatever map the delegate returns, without wrapping it here.
        return delegate().getModifiers();
    }

    @Override
    public Set<String> getSourcesInDefinition() {
        return delegate().getSourcesInDefinition();
    }

    @Override
    public Set<String> getFields(String source) {
        return delegate().getFields(source);
    }

    @Override
    public Field getField(String name) {
        return delegate().getField(name);
    }

    @Override
    public Map<String, String> getOverrideValues() {
        return delegate().getOverrideValues();
    }

    @Override
    public Map<String, String> getDefaultValues() {
        return delegate().getDefaultValues();
    }

    @Override
    public Map<String, String> getCookieNames() {
        return delegate().getCookieNames();
    }

    @Override
    public Map<String, String> getPreferenceNames() {
        return delegate().getPreferenceNames();
    }

    @Override
    public void addLabelNameBucket(Field field, LabelNameBucket labelNameBucket) {
        delegate().addLabelNameBucket(field, labelNameBucket);
    }

    @Override
    public List<LabelNameBucket> getLabelNameBuckets() {
        return delegate().getLabelNameBuckets();
    }

    @Override
    public LabelNameBucket getLabelNameBucketForField(String fieldName) {
        // A field with no bucket yields whatever the delegate returns for it.
        return delegate().getLabelNameBucketForField(fieldName);
    }

    @Override
    public void addReferenceBucket(Field field, ReferenceBucket refBucket) {
        delegate().addReferenceBucket(field, refBucket);
    }

    @Override
    public List<ReferenceBucket> getReferenceBuckets() {
        return delegate().getReferenceBuckets();
    }

    @Override
    public Field getFieldForLabelNameBucket(LabelNameBucket labelNameBucket) {
        return delegate().getFieldForLabelNameBucket(labelNameBucket);
    }

    @Override
    public Field getFieldForReferenceBucket(ReferenceBucket referenceBucket) {
        return delegate().getFieldForReferenceBucket(referenceBucket);
    }

    @Override
    public void addDataProvider(Field field, FieldType.DataProvider dataFunction) {
        delegate().addDataProvider(field, dataFunction);
    }

    @Override
    public EntryClass getExpectedEntryClass(Context context) {
        // Passes the caller's context through; a null result, meaning the class is unknown, is
        // returned as is.
        return delegate().getExpectedEntryClass(context);
    }

    @Override
    public TractionId getExpectedEditTarget(Context context) {
        // A null result, meaning no expected target, is passed on as is.
        return delegate().getExpectedEditTarget(context);
    }

    @Override
    public List<FieldType.DataProvider> getFieldDataProviders() {
        return delegate().getFieldDataProviders();
    }

    @Override
    public void modifyScope(Scope scope) {
        // The delegate changes the scope argument in place; nothing is returned.
        delegate().modifyScope(scope);
    }
}
