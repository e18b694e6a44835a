/*
 * Turns a submitted form into bulk edits that link entries to a standard entry. setValues loads
 * and checks the standard, parses the tags to remove, and reads a comma-separated list of entry
 * IDs. tryToSetUpChanges then builds, for each ID, an edit that adds a 'uses' relationship and, if
 * there are tags, a reclassify that removes them. tryToApplyChanges submits each pair and collects
 * per-entry errors under "_standard_migration". A finally block cancels every pair, and the flags
 * in ReclassifyAndEdit keep that from touching parts already submitted or cancelled.
 */
package com.bralatix.tom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.UnrecognizedLabelException;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.AlreadySubmittedException;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitCancelledException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractDataSource;
import tsi.sdk.data.entry.EntryFormUtil;

/**
 * Migrates entries to a standard by adding a 'uses' relationship to the
 * standard entry and removing any tags to be removed.
 */
public final class StandardMigrationSource
    extends AbstractDataSource
{
    /**
     * Called by the factory to create this source implementation.
     *
     *
     * @param context
     * @param sourceFactoryConfig
     * @param formSourceConfig
     * @param form
     */
    public StandardMigrationSource(Context context,
        Configuration sourceFactoryConfig,
        GetProperty formSourceConfig,
        FormDefinition form)
        throws AuthenticationException
    {
        super(context, sourceFactoryConfig, form);
        
        // Any AuthenticationException from this check propagates out of the constructor, so the
        // factory never returns a source for that context.
        context.getSecurityManager().checkServerAdminX();
    }
    
    
    /**
     * Tracks pending edits and reclassifications
     */
    private static final class ReclassifyAndEdit
    {
        /**
         * Never null, since every pair is built with an edit.
         */
        private final NewEdit edit;
        /**
         * Null when no tags are to be removed; both submit and cancel check for this.
         */
        private final NewSingleReclassify reclassify;
        
        /**
         * triedSubmit limits submit to one attempt; editUsed and reclassifyUsed mark parts already
         * submitted or cancelled, so cancel never acts on them twice.
         */
        private boolean triedSubmit = false, editUsed = false,
            reclassifyUsed = false;
        
        
        private ReclassifyAndEdit(NewEdit edit,
            NewSingleReclassify reclassify)
        {
            this.edit = edit;
            this.reclassify = reclassify;
        }
        
        public final void submit()
            throws AlreadySubmittedException, SubmitCancelledException,
                LicenseException, SubmitException
        {
            // A second call returns at once, even if the first attempt threw part way through.
            if (triedSubmit) {
                return;
            }
            
            triedSubmit = true;
            
            // The reclassify goes first; if it throws, the edit is never submitted and editUsed
            // stays false, so the later cancel discards it. A reclassify with no changes is left
            // unused, so cancel still cancels it.
            if (reclassify != null && reclassify.hasChangesToPerform()) {
                reclassifyUsed = true;
                reclassify.submit();
                Debug.logInfo("Successfully submitted " + reclassify + 
                    " received via forms interface (standard migration).");
            }
            
            if (!editUsed) {
                editUsed = true;
                edit.submit();
                Debug.logInfo("Successfully submitted " + edit + 
                    " received via forms interface (standard migration).");
            }
        }
        
        public final void cancel()
        {
            // After a full submit both parts are marked used, so calling this in the finally block
            // of setValues does nothing for submitted changes.
            if (reclassify != null && !reclassifyUsed) {
                reclassifyUsed = true;
                reclassify.cancel();
            }
            
            if (!editUsed) {
                editUsed = true;
                edit.cancel();
            }
        }
    }
    
    
    /**
     * Returns the 'fully qualified' relationship verb for the given project, which
     * Traction uses internally.
     * 
     * @param entryProject
     * @return
     */
    private static final String getFqVerb(Project entryProject)
    {
        return ReferenceType.getRelationshipRapidSelectorFormat(entryProject,
            "uses", true);
    }
    
    
    @Override
    public final void getValues(Map<String, String> m_queryParams, GetPutProperty values)
    {   
        // The form's "default" namespace wins; query parameters only fill keys it lacks.
        GetProperty allDefaults = getEffectiveDefaultValues(m_queryParams);
        applyDefaultValues(allDefaults, values);
        
        // The project is added only when neither the user values nor the applied defaults supplied
        // one, and it is stored as its numeric ID.
        if (!values.hasProperty("project")) {
            Project defaultProject = EntryFormUtil.getProject(allDefaults, null);
            
            if (defaultProject != null && defaultProject.isValid()) {
                SimpleProperties.saveInt(values, "project",
                    defaultProject.getId());
            }
        }
    }
    
    @Override
    public final void setValues(GetProperty formValues, GetPutProperty errors)
    {
        // A missing "entries" field stops the request before the standard is loaded.
        if (!formValues.hasProperty("entries")) {
            errors.putProperty("_standard_migration", "No entries?");
            return;
        }
        
        Entry standardEntry = 
            this.getStandardEntry(formValues.getProperty("tom_standard_target"),
                    errors);
        
        // getStandardEntry records its own error, except when the ID is blank or unparseable; then
        // it returns null and the form gets no message.
        if (standardEntry == null) {
            return;
        }
        
        Set<LabelName> removeTags;
        
        try {
            // The project may be null when none was given; the labels are then parsed with a null
            // project.
            removeTags = this.getRemoveTags(this.getProject(formValues), 
                formValues.getProperty("tags_remove"), 
                errors);
        }
        catch (UnrecognizedLabelException e) {
            errors.putProperty("_standard_migration", e.getMessage());
            return;
        }
        
        // The set drops repeated IDs and keeps first-seen order, so "a,b,a" gives a then b. Tokens
        // the rapid selector can't parse become the invalid ID -1 instead of null.
        Set<TractionId> entryIds = new LinkedHashSet<>();
        
        NativeTypeConversion.string2list(formValues.getProperty(
            "entries"), entryIds, false, 
                this::getTractionId, ",");
        
        List<ReclassifyAndEdit> changes = new ArrayList<>();
       
        try {
            // If setup stops part way on a permission error, the pairs built before it are still
            // submitted by the next call.
            this.tryToSetUpChanges(entryIds, removeTags, standardEntry, changes, errors);
            this.tryToApplyChanges(changes, errors);
        }
        finally {
            // cleanup, in case something went awry
            for (ReclassifyAndEdit change : changes) {
                change.cancel();
            }
        }

    }
    
    
    /**
     * Try to interpret the form input and convert it into a list of things to do.
     * 
     * @param entryIds
     * @param removeTags
     * @param standardEntry
     * @param changes
     * @param errors
     */
    private final void tryToSetUpChanges(Iterable<TractionId> entryIds,
        Set<LabelName> removeTags,
        Entry standardEntry,
        List<ReclassifyAndEdit> changes,
        GetPutProperty errors)
    {
        try {
            // An AuthenticationException or EntryOutOfRangeException on any ID ends the loop, so
            // later IDs get no change at all.
            for (TractionId id : entryIds) {
                NewEdit edit = ctx.getSdkFactory().createNewEntryEdit(id);
                
                // Template entries get no relationship, but they still get the reclassify and the
                // edit submit.
                if (!edit.isTemplate()) {
                    // The existing relationships are copied and the new one is appended, so
                    // nothing already present is lost; no check is made for an existing identical
                    // link.
                    List<NewRelationship> relationships = new ArrayList<>(edit.getRelationships());

                    // The verb is formatted for the project of the entry being edited, and the
                    // target is the standard's entry name.
                    relationships.add(ctx.getSdkFactory().createNewRelationship(
                        getFqVerb(edit.getTractionId().getProject()), standardEntry.
                            getTractionId().getName()));

                    edit.setRelationships(relationships);
                }

                NewSingleReclassify reclassify;

                // A null set (blank "tags_remove") or an empty one means the pair is built without
                // a reclassify.
                if (CollectionsUtil.isNullOrEmpty(removeTags)) {
                    reclassify = null;
                }
                else {
                    reclassify = ctx.getSdkFactory().createNewSingleReclassify(id);

                    for (LabelName removeTag : removeTags) {
                        reclassify.remove(0, removeTag);
                    }
                }

                changes.add(new ReclassifyAndEdit(edit, reclassify));
            }
        }
        catch (AuthenticationException | EntryOutOfRangeException e) {
            // Only the failure that stopped the loop is reported, as a single message.
            errors.putProperty("_standard_migration", 
                "Not allowed to edit this entry? ("
                    + e.getMessage()
                    + ")");
        }
    }
    
    /**
     * Go through and submit all the changes set up by
     * {@link #tryToSetUpChanges}.
     * 
     * @param changes
     * @param errors
     */
    private final void tryToApplyChanges(List<ReclassifyAndEdit> changes,
        GetPutProperty errors)
    {
        // Each pair is submitted on its own; a failure is appended as "<id>: <message>" and the
        // loop goes on, so one bad entry does not block the rest.
        for (ReclassifyAndEdit change : changes) {
            try {
                change.submit();
            }
            catch (Exception e) {
                errors.appendToListProperty(
                    "_standard_migration", change.edit.getTractionId() + ": " +
                        e.getMessage());
            }
        }
    }
   
    
    @Override
    public final Map<String, String> getUpdatedDependentValues(GetProperty values,
        String modifiedFieldName)
    {
        // Changing a field never updates other fields on this form.
        return Collections.emptyMap();
    }
    
    
    /**
     * Computes the default values to be used: the form's 'default' properties,
     * falling back to the given values.
     *
     * @param m_queryParams
     * @return
     */
    private final GetProperty getEffectiveDefaultValues(Map<String, String> m_queryParams)
    {
        // The read-only "default" namespace of the form properties is the primary source of
        // defaults.
        GetProperty defaults = getFormDefinition()
            .getFormProperties().toReadOnly().getNamespace("default");
        
        if (m_queryParams != null) {
            return defaults.withDefaults(SimpleProperties.asGetProperty(m_queryParams));
        }
        else {
            return defaults;
        }
    }
    
    
    /**
     * Decodes the standard ID and loads the entry.
     * 
     * @param standardEntryFqidSpec
     * @param errors
     * @return
     */
    private final Entry getStandardEntry(String standardEntryFqidSpec,
        GetPutProperty errors)
    {
        // A missing or non-numeric value becomes -1, which gives an invalid ID; getOriginal is
        // applied before the validity check.
        TractionId standardEntryId = ctx.getSdkFactory().createTractionId(
            NativeTypeConversion.stringToLong(standardEntryFqidSpec, -1)).getOriginal();
        
        if (!standardEntryId.isValid()) {
            return null;
        }
        
        Entry standardEntry;
        
        try {
            standardEntry = ctx.getJournal().getEntry(standardEntryId,
                ctx.createCleanJournalRequest());
        }
        catch (AuthenticationException | JournalException e) {
            // Only these two exception types are turned into a form error; any other exception
            // propagates to the caller.
            errors.putProperty("_standard_migration", "No standard entry specified?");
            Debug.logWarning(Debug.forms, e, "Failed to load standard entry " + standardEntryId);
            return null;
        }
        
        // The entry class name must equal "tom_standard" exactly; any other class is rejected with
        // an error naming the entry.
        if (!standardEntry.getEntryClass().getName().equals("tom_standard")) {
            errors.putProperty("_standard_migration", "The entry " + standardEntry.getTractionId() + 
                " does not appear to be a standard entry.");
            return null;
        }
        
        return standardEntry;
    }

    
    /**
     * Parse any tags the user indicated should be removed.
     * 
     * @param project
     * @param fieldValue
     * @param errors
     * @return
     * @throws UnrecognizedLabelException 
     */
    private final Set<LabelName> getRemoveTags(Project project, String fieldValue,
        GetPutProperty errors)
    throws UnrecognizedLabelException
    {
        // Null means nothing to remove, and tryToSetUpChanges checks for that case.
        if (StringUtils.isBlank(fieldValue)) {
            return null;
        }
        
        // Copying into an ImmutableSet removes repeated labels.
        return ImmutableSet.copyOf(
            ctx.getRapidSelector().parseLabelNames(fieldValue, project));
    }
    

    private final TractionId getTractionId(String tractionIdStr)
    {
        // An unparseable token is mapped to the invalid ID -1, so the list converter never
        // receives null.
        TractionId ret = ctx.getRapidSelector().parseTractionId(tractionIdStr);
        if (ret == null) {
            return ctx.getSdkFactory().createTractionId(-1L);
        }
        return ret;
    }
    
    
    /**
     * Loads and returns the target project.
     * 
     * @param formValues
     * @return
     */
    private final Project getProject(GetProperty formValues)
    {
        String projectIdOrNameSpec = SimpleProperties.loadString(
            formValues, "project");
        
        // Blank input and a spec that resolves to an invalid project both return null.
        if (StringUtils.isBlank(projectIdOrNameSpec)) {
            return null;
        }
        
        Project project = ctx.getSdkFactory()
            .createProjectFromIdOrName(projectIdOrNameSpec);
        
        if (project.isValid()) {
            return project;
        }
        
        return null;
    }
}
