package com.bralatix.tom.data;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collections;
import java.util.Map;

import tsi.sdk.data.AbstractDataSource;

/**
 * A common wrapper for 'Standard'-associated entry setup form
 * sources.
 */
public abstract class StandardAssociatedEntrySetupSource
    extends AbstractDataSource
{

    /**
     * Field in which the ID of the standard is stored.
     */
    private static final String FIELD_NAME_STANDARD = "tom_standard_target";
    
    
    /**
     * The property names that will be copied from the 'form' received
     * from users to the 'next' set of form properties, so that the
     * edit form will, by default, set them on the new entry as well.
     */
    private static final ImmutableList<String> FORM_PROPERTY_NAMES_COPY_TO_NEXT =
        ImmutableList.of("goal", "milestone", "project", "projid");

    
        
    
    /**
     * Called by the factory to create this source implementation.
     * 
     * @param context
     * @param sourceFactoryConfig
     * @param form
     */
    public StandardAssociatedEntrySetupSource(Context context,
        Configuration sourceFactoryConfig,
        FormDefinition form)
    {
        super(context, sourceFactoryConfig, form);
    }

    @Override
    public final void getValues(Map<String, String> m_queryParams, 
        GetPutProperty values)
    {  
        // Form-property defaults are applied before the query parameters, so where both supply a
        // key the query parameter wins if applyDefaultValues lets a later call override an earlier
        // one.
        applyDefaultValues(formPropertyDefaults(), values);
        applyDefaultValues(m_queryParams, values);
    }
    
    @Override
    public final void setValues(GetProperty values, GetPutProperty errors)
    {
        // A missing or unparsable field loads as -1, which gives an ID that fails isValid and is
        // reported as an unselected Standard.
        TractionId standardId = ctx.getSdkFactory().createTractionId(
            SimpleProperties.loadLong(values, FIELD_NAME_STANDARD, -1));
        
        if (!standardId.isValid()) {
            // The error is keyed by "_" plus this source's configured name, so it shows against
            // this source and not a form field.
            errors.putProperty("_" + sourceFactoryConfig.getName(),
                "Please select a Standard.");
            return;
        }
 
        Entry standardEntry;
        
        // NOTE: this must not be a "dirty work-space" request since it
        // will want to use the clean version here...
        
        standardId = standardId.getOriginal();

        // Any failure to load the standard, including lookup and permission errors, is reported
        // the same way as an unselected Standard.
        try {
            standardEntry = ctx.getJournal().getEntry(standardId,
                ctx.createCleanJournalRequest());
        }
        catch (Exception e) {
            errors.putProperty("_" + sourceFactoryConfig.getName(),
                "Please select a Standard.");
            return;
        }
        
        // Everything written below goes into the "next" namespace, which seeds the form shown
        // after this one rather than the entry being submitted.
        GetPutProperty formProperties = formProperties();
        GetPutProperty nextFormProperties = formProperties.getNamespace("next");
        
        // copy over any defaults, these get carried forward to future forms
        nextFormProperties.getNamespace("default")
            .putAllProperties(formProperties.getNamespace("default"));
        
        // these get 'immediately' copied over...
        {
            // Only goal, milestone, project and projid are carried over; null values are dropped
            // next so they do not overwrite anything in "next".
            Map<String, String> copyToNextProps = new java.util.HashMap<>();
            for (String name : FORM_PROPERTY_NAMES_COPY_TO_NEXT) {
                copyToNextProps.put(name, formProperties.getProperty(name));
            }
            
            // remove any nulls
            copyToNextProps.entrySet().removeIf(e -> e.getValue() == null);
            
            // copy them over
            nextFormProperties.copyFrom(copyToNextProps);
        }
        // remember which form we're using, on the 'next' node
        SimpleProperties.saveString(nextFormProperties, "form", this.getFormFactoryName());
        
        // store the selected standard as a default for the next form
        SimpleProperties.saveLong(nextFormProperties.getNamespace("default"),
            FIELD_NAME_STANDARD, standardEntry.getTractionId().getFqid());

        
        // set up the follow-up target as well. may be null
        Entry followUpTargetEntry = 
            this.applyFollowUpEntry(nextFormProperties);
        
        // This runs after applyFollowUpEntry, so getTemplateId receives the follow-up target
        // already resolved, which may be null.
        this.applyTemplate(values, standardEntry, nextFormProperties, followUpTargetEntry);
        
        // The subclass hook runs last and sees "next" fully populated with defaults, form name,
        // title and template.
        this.onSetValues(values, standardEntry, followUpTargetEntry, nextFormProperties);
    }

    
    /**
     * No field depends on another here, so a field change never updates any other value.
     */
    @Override
    public Map<String, String> getUpdatedDependentValues(GetProperty values,
        String modifiedFieldName)
    {
        return Collections.emptyMap();
    }
    
    
    /**
     * Returns the name the form factory uses, which we remember in the form
     * properties.
     * 
     * @return
     */
    protected abstract String getFormFactoryName();
    
    /**
     * Return the ID of the template to apply. May be null.
     * 
     * @param formValues
     * @param followUpTargetEntry
     * @param standardEntry
     * @return
     */
    protected abstract TractionId getTemplateId(GetProperty formValues,
        Entry followUpTargetEntry,
        Entry standardEntry);
 
    
    /**
     * Returns the entry to attach the form to. May be null. This will only
     * be called after we have verified that a valid Standard was selected.
     * 
     * @return
     */
    protected abstract Entry getFollowUpTargetEntry();
    
    
    /**
     * Returns the name of the form property to use for storing the 
     * target entry's FQID. Return 'null' for none.
     * 
     * @param followUpTargetEntry
     * @return
     */
    protected abstract String getFollowUpTargetEntryFormPropertyName(Entry followUpTargetEntry);
    
    
    /**
     * Returns the default form title to use. This is used if no target entry
     * is provided.
     *
     * @return
     */
    protected abstract String getDefaultFormTitle();
    

    /**
     * Returns the form title to use. This will only be called if a target
     * entry exists.
     *
     * @param followUpTargetEntry
     * @return
     */
    protected abstract String getDefaultFormTitle(Entry followUpTargetEntry);
    
    
    /**
     * Called at the end of setValues, only after a valid Standard was loaded; followUpTargetEntry
     * may be null.
     */
    protected abstract void onSetValues(GetProperty formValues,
        Entry standardEntry,
        Entry followUpTargetEntry,
        GetPutProperty nextFormProperties);


    
    
    /**
     * Returns the entry for the given entry ID, or null if it can't be loaded
     * or is not of the required entry class.
     * 
     * @param entryId
     * @param requiredEntryClassName
     * @return
     */
    protected final Entry getFollowUpTargetEntry(TractionId entryId, String requiredEntryClassName)
    {
        // A null or invalid ID returns null quietly, with no warning logged.
        if (entryId == null || !entryId.isValid()) {
            return null;
        }
        
        try {
            // This uses a clean journal request, so it reads the saved state of the entry.
            Entry entry = ctx.getJournal().getEntry(entryId,
                ctx.createCleanJournalRequest());
            if (requiredEntryClassName != null) {
                // The class name must match exactly; a mismatch is thrown only to reach the shared
                // catch below, which logs it and returns null.
                if (!requiredEntryClassName.equals(entry.getEntryClass().getName())) {
                    throw new IllegalArgumentException(entry + " is not a feedback entry");
                }
            }
            
            return entry;
        }
        catch (Exception e) {
            Debug.logWarning(Debug.forms, e, "Failed to load target entry ID " + entryId +
                " of required entry class " + requiredEntryClassName);
            return null;
        }
    }
    
    
    
    /**
     * Loads the appropriate entry to use as a target or parent
     * and sets the titles appropriately.
     * 
     * @param nextFormProperties
     * @return
     */
    private final Entry applyFollowUpEntry(GetPutProperty nextFormProperties)
    {
        Entry followUpTargetEntry = this.getFollowUpTargetEntry();
        
        // Without a target the generic title is used; with a target the title comes from the
        // target-specific overload.
        if (followUpTargetEntry == null) {
            SimpleProperties.saveString(nextFormProperties,
                "title", this.getDefaultFormTitle());   
        }
        else {
            String followUpTargetEntryFormPropertyName = 
                this.getFollowUpTargetEntryFormPropertyName(followUpTargetEntry);
            
            // The target's FQID is stored only when the subclass names a property for it.
            if (followUpTargetEntryFormPropertyName != null) {
                SimpleProperties.saveLong(nextFormProperties, followUpTargetEntryFormPropertyName,
                    followUpTargetEntry.getTractionId().getFqid());
            }
            
            SimpleProperties.saveString(nextFormProperties,
                "title", 
                    this.getDefaultFormTitle(followUpTargetEntry));   
        }
        
        return followUpTargetEntry;
    }
 
    
    /**
     * Stores the template to use in the next form's properties, if none is
     * set yet, and enables superimposing the edit on it.
     * 
     * @param values
     * @param standardEntry
     * @param nextFormProperties
     * @param followUpTargetEntry
     */
    private final void applyTemplate(GetProperty values, 
        Entry standardEntry,
        GetPutProperty nextFormProperties,
        Entry followUpTargetEntry)
    {
        boolean hasTemplate;
        GetPutProperty nextFormTemplateProps =
             nextFormProperties.getNamespace("template");
        
        // An existing template FQID in "next" is left unchanged, but hasTemplate stays false, so
        // superimpose is not enabled on this path.
        if (nextFormTemplateProps.hasProperty("fqid"))
        {
            hasTemplate = false;
        }
        else {
            TractionId templateId = this.getTemplateId(values, followUpTargetEntry, standardEntry);
            
            if (templateId == null) {
                hasTemplate = false;
            }
            else  {
                // if a template is specified, copy it over
                SimpleProperties.saveLong(nextFormTemplateProps,
                    "fqid",
                    templateId.getFqid());
                
                hasTemplate = true;
            }
        }
        
        // if we have a template, apply superimpose
        if (hasTemplate) {
            // The flag goes under the "edit" prefix of "next", not into the template namespace.
            SimpleProperties.saveBoolean(nextFormProperties.getPrefix("edit"),
                "edit_superimpose_on_template", true);   
        }
    }
}
