package com.bralatix.cisystem.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.sdk.CustomLabelActionExecuteException;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CompletionStatus;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.data.LabelGrouper;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.edit.NamingCollisionException;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewEntry;
import com.bralatix.sdk.edit.NewRelationship;
import com.bralatix.sdk.edit.NewSingleReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.SimplestUTCDisplayDate;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;
import com.tractionsoftware.commons.util.function.ConsumersUtil;

import core.traction.sdk.edit.AbstractRelatedEntryCopyOperation;
import core.traction.sdk.edit.CopyEntryModifiers;
import core.traction.sdk.edit.TemplateOptions;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.CopyGoalSource;
import tsi.sdk.data.LabelGrouper_;
import tsi.sdk.data.entry.EntryFormUtil;
import tsi.sdk.data.entry.EntrySourceOperation;
import tsi.sdk.data.entry.SimpleEntrySourceOperation;

/**
 * An entry source for IP entries. After a new IP entry is created, the
 * implemented IO is closed and, if requested, signature requirements are
 * created for its milestones.
 * 
 */
public final class IPEntrySource extends CopyGoalSource {
    /**
     * For each IM milestone in the given ip entry -- add the appropriate
     * signature requirement.
     * 
     * @param newIPEntry a non-null ip entry
     */
    public static final void createSignatureRequirementsForMilestones(Entry newIPEntry) {
        // Only index entries of type "im" are requested, so only IM milestones get signature
        // requirements.
        final JournalRequest jrequest = newIPEntry.getContext().createCleanJournalRequest();
        jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of("im"));

        final EntryIterator ims = newIPEntry.getOwnedMilestones(jrequest).getAllEntries();
        while (ims.hasNext()) {
            IOIPUtil.createSignatureRequirementForIM(newIPEntry, ims.next(), true);
        }
    }

    /**
     * After we're done creating the implementation, we need to "close" the
     * original IO. This does this by reclassifying the IO so it's in the DONE
     * state. This may fail under some circumstances and it will log those
     * warnings, but idea here is to always do our best to complete.
     * 
     * @param newIPEntry a non-null new IP entry
     */
    public static final void closeIo(final Entry newIPEntry) {
        closeIo(newIPEntry, IOIPUtil.getImplementedEntryId(newIPEntry));
    }

    /**
     * After we're done creating the implementation, we need to "close" the
     * original IO. This does this by reclassifying the IO so it's in the
     * completed state (per the journal properties). This may fail under some
     * circumstances and it will log those warnings, but idea here is to always
     * do our best to complete.
     * 
     * @param newIPEntry a non-null ip entry
     * @param ioId <code>null</code> if the IO can't be determined, or else
     *            it'll be closed
     */
    public static final void closeIo(final Entry newIPEntry, TractionId ioId) {
        // A null IO id is a silent no-op.
        if (null == ioId) {
            return;
        }

        final Context context = newIPEntry.getContext();

        try {
            final Entry io = context.getJournal().getEntry(ioId, context.createCleanJournalRequest());

            // if it's already done -- then just return...
            final CompletionStatus stat = CompletionStatus.getLabeledStatus(io);
            // An IO that is already closed is left alone, so calling this more than once does not
            // reclassify twice.
            if (stat == CompletionStatus.CLOSED) {
                Debug.forms.println("The IO ", ioId, " for the new implementing entry ", newIPEntry,
                        " already appears to be in the closed state.");
                return;
            }

            // reclassify...
            final NewSingleReclassify reclassify = context.getJournal().getJournalProperties()
                    .getCustomLabelActionSet(context).getDoneAction().getReclassification(io, io.getTitleItem());

            // The IO is moved through the journal's configured done action. Any failure is only
            // logged, so closing the IO never blocks creation of the IP.
            reclassify.submit();
        } catch (AuthenticationException | JournalException | SubmitException | CustomLabelActionExecuteException e) {
            // just log the exception, this is "best effort" processing.
            Debug.logWarning(Debug.forms, e, "Failed to close the IO entry " + ioId);
        }
    }

    /**
     * Create a new source class.
     * 
     * @param context a non-null context
     * @param sourceFactoryConfig the configuration of the source factory
     * @param formDefinition a non-null form for this source
     * @param formSourceConfig the source configuration of the form
     * @param params the source parameters
     */
    public IPEntrySource(Context context, Configuration sourceFactoryConfig, FormDefinition formDefinition,
            GetProperty formSourceConfig, AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, formDefinition, formSourceConfig, params);
    }

    @Override
    protected final NewContentEntry getNewEntryForGetValues(GetProperty baseValues)
            throws NamingCollisionException, AuthenticationException, JournalException {
        // The custom label and relationship handling below runs only when the entry is built from
        // a template.
        if (operation.getTemplate() == null) {
            // no template -- just accept the default behavior
            return super.getNewEntryForGetValues(baseValues);
        }

        // load any related entries
        TemplateOptions options = operation.getTemplateOptions();
        EntrySourceOperation useOperation;
        // Relationships must be loaded so the IO and innovation trigger links can be found and
        // removed further down. The options are copied first so the shared operation's options are
        // not changed.
        if (!options.loadRelationships) {
            options = options.copy();
            options.loadRelationships = true;
            useOperation = new SimpleEntrySourceOperation(operation.getType(), operation.getTarget(),
                    operation.getTemplate(), operation.getForwardLinkName(), options);
        } else {
            useOperation = operation;
        }

        final NewContentEntry entry = EntryFormUtil.createNewEntry(getContext(), useOperation,
                getPostProjectForGetValues(baseValues));
        // set the form's expected entry class
        final EntryClass entryClass = getFormDefinition().getExpectedEntryClass(ctx);
        entry.setEntryClass(entryClass);

        // add the due date -- since that will be used to generate the labels
        // we first apply this everywhere -- sort of a hack -- would be nice
        // to perhaps generate the date property instead of just applying
        // it here and then generating the label.
        entryClass.setCustomStandardDate(entry, new SimplestUTCDisplayDate(Entry.STANDARD_DATE_DUE, null, true));

        // Set labels for the new entry using the source configuration...
        Project grouperProject = entry.getProject();
        // Without a project on the entry, label names are resolved against the backup label-name
        // project.
        if (grouperProject == null) {
            grouperProject = EntryFormUtil.getBackupLabelNameProject(ctx);
        }
        final LabelGrouper labelGrouper = new LabelGrouper_(ctx, entryClass.getLabelNameBuckets(), grouperProject);

        // base labels can be empty if the source configuration does not
        // inherit fields!
        final Map<LabelNameBucket, ? extends Collection<LabelName>> baseLabelNames = labelGrouper.separateLabelNames(
                labelGrouper.getLabelsFromValues(baseValues,
                        labelNameBucket -> getFormFieldNamespaceForLabelNameBucket(labelNameBucket), null));

        // template labels can be null/empty if entry cannot be loaded
        final Map<LabelNameBucket, ? extends Collection<LabelName>> templateLabelNames = labelGrouper
                .separateLabelNames(entry.getLabelNames());

        // Every IP entry class is expected to define a type bucket, so a missing bucket is treated
        // as a configuration error.
        final LabelNameBucket typeBucket = IOIPUtil.getIPTypeLabelNameBucket(ctx, effectiveEntryClass);
        if (typeBucket == null) {
            throw new ConfigurationException(
                    "No type bucket for this source's form -- wrong type of entry class (" + effectiveEntryClass + ")?");
        }
        Set<String> normalLabelNameRsFormats = new LinkedHashSet<>();
        Set<TractionId> entryLabelNameIds = new LinkedHashSet<>();

        // ensure we have a type label?
        for (Map.Entry<LabelNameBucket, ? extends Collection<LabelName>> e : baseLabelNames.entrySet()) {
            final LabelNameBucket bucket = e.getKey();
            final Collection<LabelName> labelNames = e.getValue();

            // A type label is used only when exactly one is given. A submitted single value wins
            // over the template's single value. Zero or several candidates leave the entry without
            // a type label.
            if (typeBucket.equals(bucket)) {
                LabelName typeLabelName = null;
                if (labelNames.size() == 1) {
                    typeLabelName = labelNames.iterator().next();
                } else {
                    Collection<LabelName> templateLabels = templateLabelNames.get(typeBucket);
                    if (CollectionsUtil.size(templateLabels) == 1) {
                        typeLabelName = templateLabels.iterator().next();
                    }
                }

                if (typeLabelName != null) {
                    normalLabelNameRsFormats.add(typeLabelName.getRapidSelectorFormat(typeLabelName.getProject()));
                }

                continue;
            }

            if (labelNames.isEmpty()) {
                if ("todo".equals(bucket.getName())) {
                    normalLabelNameRsFormats.add(
                            LabelNameUtil.getViewFormattedLabelName(null, LabelType.TOPIC, "\"to do\"", true));
                }
                continue;
            }
            // System buckets are set by entry-label id and other buckets by rapid-selector text.
            // Null ids are skipped.
            if (bucket.isSystem()) {
                for (LabelName labelName : labelNames) {
                    CollectionsUtil.addIfNotNull(labelName.getTractionId(), entryLabelNameIds);
                }
            } else {
                for (LabelName labelName : labelNames) {
                    normalLabelNameRsFormats.add(labelName.getRapidSelectorFormat(entry.getProject()));
                }
            }
        }

        // add the labels...
        entry.setLabels(normalLabelNameRsFormats);
        entry.setEntryLabels(entryLabelNameIds);

        entry.getProperties();

        final List<ReferenceBucket> refBuckets = getFormDefinition().getReferenceBuckets();

        // drop the relationships to the implemented IO and the innovation
        // trigger
        ReferenceBucket ioBucket = null;
        ReferenceBucket mgrBucket = null;
        for (ReferenceBucket b : refBuckets) {
            if ("ci_ip_implement_io".equals(b.getName())) {
                ioBucket = b;
                continue;
            }
            if ("ci_innovation_trigger".equals(b.getName())) {
                mgrBucket = b;
                continue;
            }
        }

        // The relationships are copied, so the removals do not touch the entry's own list until it
        // is set below.
        final List<NewRelationship> newRels = CollectionsUtil.arrayList(entry.getRelationships());
        if (null != ioBucket) {
            newRels.removeIf(ioBucket.getNewRelationshipMatcher(getContext(), grouperProject));
        }
        if (null != mgrBucket) {
            newRels.removeIf(mgrBucket.getNewRelationshipMatcher(getContext(), grouperProject));
        }

        // WE either have an ip template or an edit -- either way if we set
        // the relationships for an edit -- the edit will either try to add the
        // relationship again or delete the old one
        if (!entry.isTemplate()) {
            entry.setRelationships(newRels);
        }

        // clear the project unless the form requires one
        if (!formProperties().hasProperty("project_required")) {
            entry.setProject(null);
        }

        return entry;
    }

    @Override
    protected void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
        super.onSuccessfulSubmission(values, entry, errors);

        // edits don't create a new IP entry
        if (entry instanceof NewEdit) {
            return;
        }

        // Any failure, including one while adding signatures or closing the IO, is logged with
        // its cause and does not undo the submission.
        try {
            final Entry newIPEntry = AbstractRelatedEntryCopyOperation.tryToLoadEntry(ctx, entry.getNewRecordId());

            // do we need to add the signatures?
            if (shouldCreateSignatureRequirementsForMilestones(newIPEntry)) {
                createSignatureRequirementsForMilestones(newIPEntry);
            }

            // close up the io
            closeIo(newIPEntry);
        } catch (Exception e) {
            // loading, adding signatures or closing the IO failed -- warning
            Debug.logWarning(Debug.forms, e, "[IPEntrySource] Failed to finish processing the new IP "
                    + entry.getNewRecordId()
                    + " (loading the entry, adding signature requirements or closing the IO).");
        }
    }

    /**
     * Returns a modifier to apply to certain entries.
     * 
     * @param templateEntry the base template
     * @param newEntry the entry to be modified
     * @param values the submitted values, passed on to the inherited modifier
     * @return a modifier for the new entry
     */
    @Override
    protected Consumer<NewEntry> getNewEntryModifier(Entry templateEntry, Entry newEntry, GetProperty values) {
        // Modifiers are combined in order: the IM class update runs first, then the project-lead
        // assignee default, then the inherited modifier. Either local modifier may be null.
        return ConsumersUtil.combine(

                // 1st priority -- IM modifications
                ConsumersUtil.combine(
                
                        getMilestoneImEntryClassUpdater(),
                        
                        // 2nd priority -- if the task assignee is blank -- use the project lead
                        getIPTaskProjectLeadDefaultAssigner(newEntry)),

                // and delegate
                super.getNewEntryModifier(templateEntry, newEntry, values));
    }

    /**
     * Returns <code>true</code> if we should automatically create signature
     * requirements for the milestones for the new IP entry
     * 
     * @param newIPEntry the new entry -- not-null
     * @return <code>true</code> if we should automatically create signature
     * requirements for the milestones for the new IP entry
     */
    private final boolean shouldCreateSignatureRequirementsForMilestones(Entry newIPEntry) {
        // FIXME: this should be a configurable property name
        if (newIPEntry.getProperties().getBooleanProperty("ci_ip_require_signatures", false)) {
            return true;
        }

        return false;
    }

    /**
     * Sets the entry class of copied "milestone" entries to the entry class
     * with the key "im".
     * 
     * @return the consumer, or <code>null</code> if the IM entry class can't be
     * found
     */
    private final Consumer<NewEntry> getMilestoneImEntryClassUpdater() {
        final EntryClass newClass = ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass("im");
        if (null == newClass) {
            Debug.logWarning("Failed to locate IM entry class.");
            return null;
        }

        // Only copied entries whose class is "milestone" are switched to the "im" class.
        return CopyEntryModifiers.getEntryClassSetter(Collections.singleton("milestone"), newClass);
    }

    /**
     * If a task is applied to the new entry and it does not have an assignee
     * then, by default, we use the project lead as the task assignee.
     * 
     * @param newEntry the new IP entry, not <code>null</code>
     * @return the consumer, or <code>null</code> if there's no project lead
     */
    /* default */final Consumer<NewEntry> getIPTaskProjectLeadDefaultAssigner(final Entry newEntry) {
        // A blank "leader" property means there is no default assignee, and the method returns
        // null.
        final String projLead = newEntry.getProperties().getProperty("leader");
        if (StringUtils.isBlank(projLead)) {
            return null;
        }

        return CopyEntryModifiers.getEntryPropertyModifier(ImmutableSet.of("task"), "assigned",
                (props -> {
                    // An empty result leaves an existing assignee in place. The lead is used only
                    // when "assigned" is blank.
                    final String value = props.getProperty(null);
                    if (StringUtils.isBlank(value)) {
                        // may have to escape?
                        final Map<String, String> map = new HashMap<>();
                        map.put(null, projLead);
                        return SimpleProperties.asGetProperty(map);
                    }
                    return SimpleProperties.emptyGetProperty();
                }));
    }
}
