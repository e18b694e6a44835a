package com.bralatix.tom;

import com.google.common.collect.ImmutableSet;
import com.bralatix.cisystem.IOIPUtil;
import com.bralatix.csvattachmentdata.CachingCsvAttachmentDataManager;
import com.bralatix.csvattachmentdata.CsvAttachmentDataManager;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.LabelNameBucket;
import com.bralatix.sdk.iter.CollectionEntryIterator;
import com.bralatix.sdk.iter.CollectionProjectIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.tom.csvattachmentdata.RiskMatrix;
import com.bralatix.tom.csvattachmentdata.SimpleRiskMatrixManager;
import com.bralatix.tom.csvattachmentdata.SimpleStandardManager;
import com.bralatix.tom.csvattachmentdata.Standard;
import com.bralatix.tom.csvattachmentdata.StandardClause;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import tsi.sdk.settings.GroupSelect;

/**
 * Static helpers and names shared by the Risks module for Processes, Risks, Risk Matrices and
 * Standards.
 */
public final class TomUtil {
    
    private TomUtil() {
    }
    
    /** The entry class name for an entry of class Process. */
    public static final String ENTRY_CLASS_NAME_PROCESS = "tom_process";
    
    /** The entry class name for an entry of class Threat. */
    public static final String ENTRY_CLASS_NAME_THREAT = "tom_threat";
    
    /** The entry class name for an entry of class Risk. */
    public static final String ENTRY_CLASS_NAME_RISK = "tom_risk";
    
    /** The entry class name for an entry of class RiskMatrix. */
    public static final String ENTRY_CLASS_NAME_RISK_MATRIX = "tom_risk_matrix";
    
    /** The entry class name for an entry of class Standard. */
    public static final String ENTRY_CLASS_NAME_STANDARD = "tom_standard";
    
    /** The entry class name for an entry of class RiskTask. */
    public static final String ENTRY_CLASS_NAME_RISK_TASK = "tom_risk_task";
    
    /** The entry type name for an entry of class Process. */
    public static final String INDEX_ENTRY_TYPE_NAME_PROCESS = "tom_process";
    
    /** The entry type name for an entry of class Threat. */
    public static final String INDEX_ENTRY_TYPE_NAME_THREAT = "tom_threat";
    
    /** The entry type name for an entry of class Risk. */
    public static final String INDEX_ENTRY_TYPE_NAME_RISK = "tom_risk";
    
    /** The entry type name for an entry of class RiskMatrix. */
    public static final String INDEX_ENTRY_TYPE_NAME_RISK_MATRIX = "tom_risk_matrix";
    
    /** The entry type name for an entry of class Standard. */
    public static final String INDEX_ENTRY_TYPE_NAME_STANDARD = "tom_standard";
    
    /** The entry type name for an entry of class RiskTask. */
    public static final String INDEX_ENTRY_TYPE_NAME_RISK_TASK = "tom_risk_task";
    
    /** The name of the label bucket that holds Process labels. */
    public static final String LABEL_NAME_BUCKET_NAME_PROCESS = "tom_process";
    
    /** The name of the label bucket that holds Process-to-Project labels. */
    public static final String LABEL_NAME_BUCKET_NAME_PROCESS_PROJECTS = "tom_process_projects";
    
    /** The name of the verb indicating that a Process uses a QM NC template. */
    public static final String VERB_NAME_USES_QM_NC_TEMPLATE = "uses_qm_nc_template";
    
    /** The name of the verb indicating that a Process uses a QM CA template. */
    public static final String VERB_NAME_USES_QM_CA_TEMPLATE = "uses_qm_ca_template";

    /** The name of the journal property that holds the group to which all super users belong. */
    private static final String JOURNAL_PROP_NAME_SUPER_USERS_GROUP = "tom_super_users_group";
    
    /** The name of the journal property that holds the default project for Processes. */
    private static final String JOURNAL_PROP_NAME_PROCESS_DEFAULT_PROJECT = "tom_process_default_project";
    
    /** The name of the project property that holds the default Threat entry template. */
    private static final String PROJECT_PROP_NAME_THREAT_TEMPLATE = "tom_threat_template";
    
    /** The name of the project property that holds the default Risk entry template. */
    private static final String PROJECT_PROP_NAME_RISK_TEMPLATE = "tom_risk_template";
    
    /** The name of the project property that holds the default Innovation entry template. */
    private static final String PROJECT_PROP_NAME_INNOVATION_TASK_TEMPLATE = "tom_innovation_template";
    
    /** The name of the Form Factory to convert an Article to a Process. */
    public static final String FORM_FACTORY_NAME_CONVERT_ARTICLE_TO_PROCESS = "tom_convert_article_to_process"; 
    
    /** The name of the Form Factory to convert an Article to a RiskMatrix. */
    public static final String FORM_FACTORY_NAME_CONVERT_ARTICLE_TO_RISK_MATRIX = "tom_convert_article_to_risk_matrix"; 
    
    /** The name of the Form Factory for setting up a QM NC Workflow. */
    public static final String FORM_FACTORY_NAME_QM_NC_SETUP = "qm_nc_setup"; 
    
    /** The name of the Entry Field used to search Processes by associated projects. */
    private static final String ENTRY_FIELD_NAME_PROCESS_PROJECTS = "tom_process_projects";
    
    /** The name of the Entry Field used to search Risks by raw rating. */
    public static final String ENTRY_FIELD_NAME_RISK_RATING_RAW = "tom_risk_rating_raw";
    
    /** The name of the Entry Field used to search Risks by adjusted rating. */
    public static final String ENTRY_FIELD_NAME_RISK_RATING_ADJUSTED = "tom_risk_rating_adjusted";
    
    /** The name of the Entry Field used to search Risks by effective rating. */
    public static final String ENTRY_FIELD_NAME_RISK_RATING_EFFECTIVE = "tom_risk_rating_effective";
    
    /** The name of the Entry Field used to search Risks by raw outcome. */
    public static final String ENTRY_FIELD_NAME_RISK_OUTCOME_RAW = "tom_risk_outcome_raw";
    
    /** The name of the Entry Field used to search Risks by adjusted outcome. */
    public static final String ENTRY_FIELD_NAME_RISK_OUTCOME_ADJUSTED = "tom_risk_outcome_adjusted";
    
    /** The name of the Entry Field used to search Risks by outcome recurrence. */
    public static final String ENTRY_FIELD_NAME_RISK_OUTCOME_RECURRENCE = "tom_risk_outcome_recurrence";
    
    /** The name of the Entry Property that holds the Standard clause of an Entry. */
    public static final String ENTRY_PROP_NAME_STANDARD_CLAUSE = "tom_standard_clause";
    
    /** The name of the Reference Bucket for innovation targets. */
    public static final String REFERENCE_BUCKET_NAME_INNOVATION_TARGET = "tom_innovation_target";
    
    /** The name of the Reference Bucket for follow-up Risk targets. */
    public static final String REFERENCE_BUCKET_NAME_FOLLOWUP_RISK_TARGET = "tom_followup_target_risk";
    
    /** The name of the Reference Bucket for Standard targets. */
    public static final String REFERENCE_BUCKET_NAME_STANDARD_TARGET = "tom_standard_target";
    
    /** The name of the Reference Bucket for improvement targets. */
    public static final String REFERENCE_BUCKET_NAME_IMPROVEMENT_TARGET = "tom_improvement_target";
    
    /** The name of the Form property or field that holds the associated Process. */
    public static final String FORM_PROP_NAME_PROCESS = "tom_process";
	
    /** The name of the Form property that holds the fully-qualified ID of the source Risk. */
    public static final String FORM_PROP_NAME_RISK_FQID = "risk_fqid";
    
    /** The name of the Form field that holds the associated Process spaces. */
    public static final String FORM_PROP_NAME_PROCESS_PROJECTS = "tom_process_projects";
    
    /** The name of the Form field whose options list the Standard to connect to a Risk Task. */
    public static final String FORM_FIELD_NAME_STANDARD_TARGET = "tom_standard_target";
    
    /** The name of the Form field whose options list the Entries that a Risk Task will help to improve. */
    public static final String FORM_FIELD_NAME_IMPROVEMENT_TARGET = "tom_improvement_target";
    
    /** The label name for Processes. */
    public static final String LABEL_NAME_PROCESS = "process";
    
    /** Gets the Label Name Bucket that holds Process-to-Project associated labels. */
    private static final LabelNameBucket getProcessProjectsLabelNameBucket() {
        // May return null when the bucket is not configured; callers must handle that.
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(LABEL_NAME_BUCKET_NAME_PROCESS_PROJECTS);
    }
    
    /** Gets the Label Name Bucket that holds Process labels. */
    private static final LabelNameBucket getProcessLabelNameBucket() {
        return ServerConfiguration.getInstance().getDataFactory().getLabelNameBucket(LABEL_NAME_BUCKET_NAME_PROCESS);
    }
    
    /** Gets the Entry Class for Entries of class Process, if any. */
    public static final EntryClass getProcessEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(ENTRY_CLASS_NAME_PROCESS);
    }
    
    /** Gets the Entry Class for Entries of class Threat, if any. */
    public static final EntryClass getThreatEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(ENTRY_CLASS_NAME_THREAT);
    }
    
    /** Gets the Entry Class for Entries of class Risk, if any. */
    public static final EntryClass getRiskEntryClass() {
        return ServerConfiguration.getInstance().getEntryClassFactory().getEntryClass(ENTRY_CLASS_NAME_RISK);
    }
    
    /** Gets the Entry Field for the raw Risk Rating, if any. */
    public static final EntryField getRawRiskRatingEntryField() {
        return ServerConfiguration.getInstance().getEntryFieldFactory().getEntryField(ENTRY_FIELD_NAME_RISK_RATING_RAW);
    }
	
    /** Manager for Risk Matrix data. */
    private static volatile CsvAttachmentDataManager<RiskMatrix> riskMatrixManager;
	
    /** Manager for Standard data. */
    private static volatile CsvAttachmentDataManager<Standard> standardManager;

    /**
     * Creates all CSV Attachment Data Managers for the Risks module.
     * @throws IllegalStateException if the managers have already been initialized.
     */
    public static final synchronized void createCsvAttachmentDataManagers() {
        // Each manager may be set only once, so a second call fails instead of replacing managers
        // that readers already hold.
        if(riskMatrixManager != null) {
            throw new IllegalStateException("The RiskMatrix manager has already been initialized.");
        }
        if(standardManager != null) {
            throw new IllegalStateException("The Standard manager has already been initialized.");
        }
        
        // A failure here is only logged, so one or both managers can stay null and the getters
        // then throw IllegalStateException.
        try {
            riskMatrixManager = CachingCsvAttachmentDataManager.wrap(new SimpleRiskMatrixManager());
            standardManager = CachingCsvAttachmentDataManager.wrap(new SimpleStandardManager());
        } catch(Exception e) {
            Debug.logSevere(e, "Failed to initialize one or more CSV attachment data managers for the Risks module");
        }
    }
    
    public static final CsvAttachmentDataManager<RiskMatrix> getRiskMatrixManager() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        final CsvAttachmentDataManager<RiskMatrix> useRiskMatrixManager = riskMatrixManager;
        if(useRiskMatrixManager == null) {
            throw new IllegalStateException("No RiskMatrix manager has been initialized.");
        } else {
            return useRiskMatrixManager;
        }
    }
    
    public static final CsvAttachmentDataManager<Standard> getStandardManager() {
        final CsvAttachmentDataManager<Standard> useStandardManager = standardManager;
        if(useStandardManager == null) {
            throw new IllegalStateException("No Standard manager has been initialized.");
        } else {
            return useStandardManager;
        }
    }
    
    /**
     * Gets the Projects to which the provided Process has been associated.
     * @param process The Process Entry.
     * @return The Processes associated Projects (may be empty; never {@code null}).
     */
    public static final ProjectIterator getProcessAssociatedProjects(Entry process) {
        // Check entry type
        if(!SdkServiceUtil.checkRequiredEntryClass(process, ENTRY_CLASS_NAME_PROCESS)) {
            return ProjectIterator.EMPTY_PROJECT_ITERATOR;
        }
        
        // Get projects
        final LabelNameBucket bucket = getProcessProjectsLabelNameBucket();
        // A missing bucket is logged but the method carries on, so getMatching receives null from
        // here.
        if(bucket == null) {
            Debug.logError(new ConfigurationException("Failed to identify process spaces label name bucket."), "Unable to retrieve process associated spaces.");
        }
        
        final Project entryProject = process.getTractionId().getProject();
        final List<Project> projects = new ArrayList<>();
        // The Process's own project is dropped, so a Process labelled only with its home project
        // yields an empty iterator.
        process.getTitleItem().getLabels().getMatching(bucket).stream().map(l -> l.getLabelName().getProject()).filter(p -> !p.equals(entryProject)).forEach(projects::add);
        return new CollectionProjectIterator(projects);
    }
    
    public static final Project getFirstAuthorProcessAssociatedProject(Entry process) {
        if(process == null) {
            return null;
        }
        
        final TractionSecurityManager security = process.getContext().getSecurityManager();
        final ProjectIterator processProjects = getProcessAssociatedProjects(process);
        // Returns the first associated project, in label order, where the current user may author,
        // or null if there is none.
        while(processProjects.hasNext()) {
            final Project project = processProjects.next();
            if(security.checkAuthorQ(project)) {
                return project;
            }
        }
        
        return null;
    }
    
    /**
     * Gets a Process's associated Project iff the Process is associated with
     * exactly one Project.
     * @param process The Process Entry.
     * @return The only Project with which the Process is associated (may be {@code null}).
     */
    public static final Project getProcessAssociatedOnlyProject(Entry process) {
        final ProjectIterator allAssociatedProjects = getProcessAssociatedProjects(process);
        // Returns null both when there are no projects and when there are two or more.
        if(allAssociatedProjects.hasNext()) {
            final Project first = allAssociatedProjects.next();
            if(!allAssociatedProjects.hasNext()) {
                return first;
            }
        }
        return null;
    }
    
    /**
     * Gets the RiskMatrix reference of the specified Risk Entry, if any.
     * @param riskEntry the Risk Entry.
     * @return the RiskMatrix, if any, of the specified Risk Entry; otherwise {@code null}.
     */
    public static final RiskMatrix getRiskMatrix(Entry riskEntry) {
        final JournalRequest jrequest = riskEntry.getContext().createCleanJournalRequest();
        // Only the first matching Risk Matrix reference is used; any others are ignored.
        jrequest.setMaxResults(1);
        final EntryIterator matrices = SdkServiceUtil.getReferenceEntries(riskEntry, jrequest, "uses", 2, ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_RISK_MATRIX));
        // Throws IllegalStateException if the RiskMatrix manager was never initialized.
        return matrices.hasNext() ? getRiskMatrixManager().getData(matrices.next()) : null;
    }
    
    /**
     * Gets the Standard reference of the specified Entry, if any.
     * @param entry the specified Entry.
     * @return the Standard, if any, of the specified Entry; otherwise {@code null}.
     */
    public static final Standard getStandard(Entry entry) {
        final JournalRequest jrequest = entry.getContext().createCleanJournalRequest();
        // Only the first Standard reference counts.
        jrequest.setMaxResults(1);
        final Entry standardEntry = getStandardEntry(entry, jrequest);
        if(standardEntry == null) {
            return null;
        } else {
            return getStandardManager().getData(standardEntry);
        }
    }
    
    /**
     * Gets the Standard Entry reference of the specified Entry, if any.
     * @param entry the specified Entry.
     * @param jrequest the journal request to use.
     * @return the Standard Entry, if any, of the specified Entry; otherwise {@code null}.
     */
    public static final Entry getStandardEntry(Entry entry, CJournalRequest jrequest) {
        final EntryIterator standards = SdkServiceUtil.getReferenceEntries(entry, jrequest, "uses", 2, ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_STANDARD));
        return standards.hasNext() ? standards.next() : null;
    }
    
    /**
     * Gets the Standard Clause reference of the specified Entry, if any.
     * @param entry the specified Entry.
     * @return the Standard Clause, if any, of the specified Entry; otherwise {@code null}.
     */
    public static final StandardClause getStandardClause(Entry entry) {
        final Standard standard = getStandard(entry);
        if(standard == null) {
            return null;
        } else {
            // The clause key is read from the entry's own property, and the lookup is left to the
            // Standard.
            return standard.getClause(SimpleProperties.loadString(entry.getProperties(), ENTRY_PROP_NAME_STANDARD_CLAUSE));
        }
    }
    
    /**
     * Gets a Search Token to filter by Process Projects.
     * @return the Search Token Value, or {@code null} if no projects are given.
     */
    public static final String getProcessAssociatedProjectSearch(Context context, Set<Project> projects) {
        // A null or empty set means no filter, not a filter that matches nothing.
        if(CollectionsUtil.isNullOrEmpty(projects)) {
            return null;
        }
        // Projects are matched by display name, so a Process matches when any one of the given
        // projects is found.
        return SearchFilter.createAnyEncoding(ENTRY_FIELD_NAME_PROCESS_PROJECTS, () -> projects.stream().map(Project::getDisplayName).iterator());
    }

    /**
     * Gets the default Process project configured in the journal properties, or
     * {@code null} if it is invalid.
     */
    public static final Project getDefaultProcessProject(Context context) {
        final int projId = SimpleProperties.loadInt(context.getJournal().getJournalProperties(), JOURNAL_PROP_NAME_PROCESS_DEFAULT_PROJECT);
        final Project project = context.getSdkFactory().createProject(projId);
        // An unset or unknown project ID yields null, not an invalid Project.
        return HasBasicProperties.invalidToNull(project);
    }
    
    /**
     * Checks whether the user is a member of the super users group named in
     * the journal settings.
     * @return {@code true} iff the user is a member of that group.
     */
    public static final boolean isSuperUser(final Context context) {
        return GroupSelect.userIsMemberOfJournalSettingValueGroup(context.getUser(), JOURNAL_PROP_NAME_SUPER_USERS_GROUP);
    }
    
    /**
     * Gets the Process associated with {@code entry}, if any.
     * @param entry the Entry for which to retrieve an associated Process.
     * @return the Process, if any; otherwise {@code null}.
     */
    public static final Entry getProcess(Entry entry) {
        if(entry == null) {
            return null;
        } else if(ENTRY_CLASS_NAME_PROCESS.equals(entry.getEntryClass().getName())) {
            return entry;
        } else if(entry.getEntryClass().hasLabelNameBucket(LABEL_NAME_BUCKET_NAME_PROCESS)) {
            // Only entry classes that carry the Process label bucket are searched; all other
            // classes return null.
            return SdkServiceUtil.getEntryFromEntryTags(entry, entry.getContext().createCleanJournalRequest(), ImmutableSet.of(LABEL_NAME_BUCKET_NAME_PROCESS), ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_PROCESS));
        } else {
            return null;
        }
    }
	
    public static final TractionId getThreatTemplateId(Context context, Project project) {
        return getPerProjectTemplateId(context, project, PROJECT_PROP_NAME_THREAT_TEMPLATE);
    }
	
    public static final TractionId getRiskTemplateId(Context context, Project project) {
        return getPerProjectTemplateId(context, project, PROJECT_PROP_NAME_RISK_TEMPLATE);
    }
	
    public static final TractionId getInnovationTemplateId(Context context, Project project) {
        return getPerProjectTemplateId(context, project, PROJECT_PROP_NAME_INNOVATION_TASK_TEMPLATE);
    }
	
    public static final TractionId getPerProjectTemplateId(Context context, Project project, String projectPropName) {
        // With no project, the journal's default project settings supply the template.
        final ProjectSettings projectProps = project == null ? context.getJournal().getJournalProperties().getDefaultProjectSettings() : project.getSettings(); 
        final TractionId id = Engine.atoms.loadId(((GetProperty) projectProps).getNamespace(projectPropName));
        // The template ID is returned only if the current user can read it; otherwise null, so
        // callers never get an unreadable template.
        if(context.getSecurityManager().checkReadInModeQ(id)) {
            return id;
        } else {
            return null;
        }
    }

    /**
     * Gets all available Risk Matrices.
     * @param context the Context to use.
     * @return an iterator over all available Risk Matrices.
     */
    public static final EntryIterator getAvailableRiskMatrices(Context context) {
        final JournalRequest jrequest = context.createCleanJournalRequest();
        jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of(INDEX_ENTRY_TYPE_NAME_RISK_MATRIX));
        return context.getJournal().getEntries(jrequest);
    }

    /**
     * Gets the value of a Risk's raw rating.
     * @param risk the Risk whose raw rating value to get.
     * @return the value of the Risk's raw rating, 0 if it has no numeric value,
     *         or -1 if the raw rating Entry Field is not configured.
     */
    public static final int getRawRiskRating(Entry risk) {
        // Returns -1 when the field is not configured and 0 when the value is not numeric, so
        // unrated Risks sort after all rated ones.
        final EntryField field = getRawRiskRatingEntryField();
        if (field == null) {
            return -1;
        } else {
            return NativeTypeConversion.stringToInt(risk.getValues(field).getFullRawValue(), 0);
        }
    }

    /**
     * Orders Entries by decreasing raw risk rating, then by title ignoring case,
     * with {@code null} first.
     */
    public static final Comparator<Entry> RAW_RISK_RATING_ORDER_DESCENDING = Comparator.nullsFirst(Comparator.<Entry> comparingInt(TomUtil::getRawRiskRating).reversed().thenComparing(Entry::getTitleText, String.CASE_INSENSITIVE_ORDER));

    /**
     * Gets the ID of the associated Process.
     * @param entry The Entry for which to get the associated Process.
     * @return the associated Process ID; or {@code null} if none is found.
     */
    public static final TractionId getProcessId(Entry entry) {
        // Only the first Process label is used when there are several.
        final LabelIterator sysLabels = entry.getTitleItem().getLabels().getMatching(getProcessLabelNameBucket());
        return sysLabels.hasNext() ? sysLabels.next().getLabelName().getTractionId() : null;
    }

    /**
     * Gets an iterator over the IPs implementing the IOs that target the provided Process.
     * @param entry The Process Entry.
     * @param jrequest The JournalRequest used to load Entries.
     * @return An iterator over all IPs found, or an empty iterator if none.
     */
    public static final EntryIterator getProcessIPs(Entry entry, CJournalRequest jrequest) {
    	// Check entry type
    	if(!SdkServiceUtil.checkRequiredEntryClass(entry, TomUtil.ENTRY_CLASS_NAME_PROCESS)) {
    	    return EntryIterator.EMPTY_ENTRY_ITERATOR;
    	}
    	
    	// Find IOs on Process
    	final List<Entry> processIps = new ArrayList<>();
    	// IOs are looked up with a clean request, while IPs are loaded through the caller's
    	// request.
    	final EntryIterator ios = SdkServiceUtil.getReferenceEntries(entry, jrequest.getContext().createCleanJournalRequest(), "targets", 1, ImmutableSet.of("io"));
    	while(ios.hasNext()) {
    	    final IOIPUtil.IOImplementorWithStatus ioImplementor = IOIPUtil.getImplementorWithStatus(ios.next());
    	    // IOs without an implementing IP are skipped.
    	    if(ioImplementor.status != IOIPUtil.EntryIOImplementedStatus.HAS_IP) {
    	        continue;
    	    }
    	    
    	    // Collect IP
            try {
                processIps.add(jrequest.getContext().getJournal().getEntry(ioImplementor.implementingId, jrequest));
            } catch (AuthenticationException | JournalException e) {
                // An IP that cannot be loaded is logged and left out, so the result can be shorter
                // than the number of implemented IOs.
                Debug.logWarning(e, "Failed to load " + ioImplementor.implementingId + ".");
            }
    	}
    	
    	// The gathered IPs are wrapped with the caller's request so the result follows its
    	// settings.
    	return jrequest.getContext().getJournal().wrapEntryIterator(new CollectionEntryIterator(processIps, 0), jrequest);
    }
    
    /**
     * Gets an iterator over all the Improvement Targets for which the provided Entry has been marked as an improvement.
     * @param ioOrInnovationEntry The Entry for which to get improvement targets. The Entry need not be an IO or Innovation.
     * @param jrequest The JournalRequest used to load Entries.
     * @return An iterator over all targets improved by ioOrInnovationEntry, or an empty iterator if none.
     */
    public static final EntryIterator getImprovementTargets(Entry ioOrInnovationEntry, CJournalRequest jrequest) {
    	return ioOrInnovationEntry.getReferences().getReferences("targets", Reference.DIRECTION_OUTGOING).toEntryIterator(jrequest);
    }
    
    /** Gets an iterator over all follow-up entries for a Risk. */
    public static final EntryIterator getRiskFollowUpEntries(Entry riskEntry) {
        return getRiskFollowUpEntries(riskEntry, riskEntry.getContext().createCleanJournalRequest());
    }
    
    /** Gets an iterator over all follow-up entries for a Risk. */
    public static final EntryIterator getRiskFollowUpEntries(Entry riskEntry, CJournalRequest jrequest) {
        final EntryIterator directlyConnected = SdkServiceUtil.getReferenceEntries(riskEntry, jrequest, "targets", 1, ImmutableSet.of(TomUtil.INDEX_ENTRY_TYPE_NAME_RISK_TASK, "ci_innovation", "io"));
        // A LinkedHashSet keeps discovery order and drops an IP reached through more than one
        // connected entry.
        final Set<Entry> all = new LinkedHashSet<>();
        
        while(directlyConnected.hasNext()) {
            final Entry entry = directlyConnected.next();
            all.add(entry);
            
            final IOIPUtil.IOImplementorWithStatus ioImplementor = IOIPUtil.getImplementorWithStatus(entry);
            if(ioImplementor.status != IOIPUtil.EntryIOImplementedStatus.HAS_IP) {
                continue;
            }
            
            try {
                // The IP of an implemented IO is added straight after that IO; a load failure is
                // logged and only the IP is dropped.
                final Entry ipEntry = jrequest.getContext().getJournal().getEntry(ioImplementor.implementingId, jrequest);
                all.add(ipEntry);
            } catch (AuthenticationException | JournalException e) {
                Debug.logWarning(e, "Failed to load " + ioImplementor.implementingId + ".");
            }
        }
        
        return new CollectionEntryIterator(all, 0);
    }
    
    /**
     * Gets the target Risk ID from the form properties.
     * @param formProps the Form Properties.
     * @param context the Context to use.
     * @return the TractionId built from the Risk FQID form property; it may be invalid if there is no Risk.
     */
    public static final TractionId getTargetRiskFromCAFormPropertiesQ(GetProperty formProps, Context context) {
        // A missing property becomes -1, which should give an invalid TractionId that is returned
        // as it is.
        final long fqid = SimpleProperties.loadLong(formProps, FORM_PROP_NAME_RISK_FQID, -1L);
        TractionId id = context.getSdkFactory().createTractionId(fqid);
        if(id.isValid()) {
            // A valid ID is normalized to its original, so every version of a Risk resolves to the
            // same ID.
            id = id.getOriginal();
        }
        Debug.forms.print("Received Risk ID ", id, " from FQID = ", fqid);
        return id;
    }

}
