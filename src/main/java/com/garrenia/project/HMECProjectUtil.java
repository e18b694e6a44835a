/*
 * Reads HMEC settings from journal properties and follows "ischildjobof" references between
 * entries. One journal property is a comma-separated list of goal project ids: getProjects turns
 * it into Project objects and isHMECProject checks membership in it. Another property holds one
 * customer per line, which becomes sorted select options. Parent and child jobs are found through
 * the same relation in opposite directions. The next child job number is derived from the highest
 * suffix among the existing children's job numbers. Nothing is cached, so every call reads the
 * journal properties again.
 */
package com.garrenia.project;

import com.google.common.collect.Streams;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.html.SimplestSelectOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class HMECProjectUtil
{
    static private final String JOURNAL_PROP_NAME_HMEC_GOAL_PROJ_IDS = "hmec_goal_projects";
    static private final String JOURNAL_PROP_NAME_HMEC_GOAL_CUSTOMERS = "hmec_goal_customers";
    
    static private final String ENTRY_PROP_NAME_JOB_NUMBER = "hmec_project_number";
    /**
     * Matches a job number that ends in a dash and a positive number with at most one leading
     * zero, and group 1 is that number without the zero: "4711-012" gives 12 and "4711-3" gives 3,
     * while suffixes such as "0" or "001" do not match.
     */
    static private final Pattern CHILD_JOB_NUMBER = Pattern.compile(".+-0?([1-9][0-9]*)");

    // ------------------------------------------------------------------------
    
    static public final Set<Integer> getProjectIds(Context context)
    {
        // A LinkedHashSet keeps the order in which ids appear in the property and drops
        // duplicates, so "12,7,12" yields 12 then 7.
        Set<Integer> projIds = new LinkedHashSet<>();
        
        // A missing property loads as the default empty string, which leaves the set empty.
        String projIdsSpec = SimpleProperties.loadString(
                context.getJournal().getJournalProperties(),
                JOURNAL_PROP_NAME_HMEC_GOAL_PROJ_IDS, "");
        
        NativeTypeConversion.stringToList(projIdsSpec, projIds, false, NativeTypeConversion.STRING2INTEGER, ",");

        return projIds;
    }
    
    static public final Collection<Project> getProjects(Context context)
    {
        Collection<Project> projs = new ArrayList<>();
        Set<Integer> projIds = getProjectIds(context);
        for (int projId : projIds) {
            // Ids that do not resolve to a valid, active project are skipped, so the result can be
            // shorter than getProjectIds.
            Project proj = context.getSdkFactory().createProject(projId);
            if (proj.isValid() && proj.isActive()) {
                projs.add(proj);
            }
        }
        
        return projs;
    }
    
    static public final boolean isHMECProject(Context context, Project project)
    {
        // A null or invalid project is never an HMEC project; otherwise its id is checked against
        // a fresh read of the configured ids.
        if ((project != null) && project.isValid()) {
            return getProjectIds(context).contains(project.getId());
        }
        return false;
    }

    // ------------------------------------------------------------------------
    
    static public final Collection<SimplestSelectOption> getCustomerOptions(Context context)
    {
        // Each trimmed, non-empty line of the customers property becomes one option, and the list
        // is then sorted by the options' natural order.
        List<SimplestSelectOption> options = Streams.stream(StringUtil.getTrimmedNonEmptyLines(getRawCustomerOptionsSettingValue(context)))
            .map(HMECProjectUtil::createSelectOption)
            .collect(Collectors.toList());
        Collections.sort(options);

        return options;
    }

    static private final String getRawCustomerOptionsSettingValue(Context context)
    {
        return SimpleProperties.loadString(
                context.getJournal().getJournalProperties(),
                JOURNAL_PROP_NAME_HMEC_GOAL_CUSTOMERS);
    }

    static private final SimplestSelectOption createSelectOption(String raw)
    {
        // Text before the first dash, trimmed, becomes the option value and the whole line stays
        // the label, so "ACME - Acme Corp" gives value "ACME"; a line without a dash uses the
        // one-argument constructor instead.
        int dash = raw.indexOf('-');
        if (dash == -1) {
            return new SimplestSelectOption(raw);
        }
        String value = raw.substring(0, dash).trim();
        return new SimplestSelectOption(value, raw);
    }
    
    // ------------------------------------------------------------------------
    
    static public final boolean hasHMECProjectChildJobs(Context context, Entry hmecProject)
    {
        // True as soon as one entry points at this one through an incoming "ischildjobof"
        // reference.
        return getChildJobs(context, hmecProject).hasNext();
    }
    
    static public final boolean hasHMECProjectParentJob(Context context, Entry hmecProject)
    {
        return getParentJobs(context, hmecProject).hasNext();
    }
    
    /**
     * Returns an empty string if the specified HMEC project is not assigned a job number.
     */
    static public final String getNextAvailableChildJobNumber(Context context, Entry hmecProject)
    {
        // Child numbers are built from the project's own trimmed job number, so without one there
        // is nothing to extend.
        String baseJobNumberSpec = SimpleProperties.loadString(
                hmecProject.getProperties(), ENTRY_PROP_NAME_JOB_NUMBER, "")
                .trim();
        if (baseJobNumberSpec.length() == 0) {
            return "";
        }
        
        // Starting at 0 makes the first child of a project get suffix 1; children whose number
        // cannot be read also count as 0.
        int lastSubJob = 0;
        ReferenceIterator childJobs = getChildJobs(context, hmecProject);
        while (childJobs.hasNext()) {
            Reference reference = childJobs.nextReference();
            lastSubJob = Math.max(lastSubJob, getSubJobNumber(context, reference));
        }
        
        // Base "4711" with children up to 3 gives "4711-04"; at 9 it gives "4711-010", which
        // CHILD_JOB_NUMBER still reads back as 10.
        return baseJobNumberSpec + "-0" + (lastSubJob + 1);
    }
    
    static private final ReferenceIterator getChildJobs(Context context, Entry hmecProject)
    {
        // The incoming direction follows the "ischildjobof" relation toward children and the
        // outgoing one toward the parent, so both queries use the same relation name.
        return hmecProject.getReferences().getReferences("ischildjobof", Reference.DIRECTION_INCOMING);
    }

    static private final ReferenceIterator getParentJobs(Context context, Entry hmecProject)
    {
        return hmecProject.getReferences().getReferences("ischildjobof", Reference.DIRECTION_OUTGOING);
    }

    static private final int getSubJobNumber(Context context, Reference reference)
    {
        try {
            TractionId refId = reference.getTractionId();
            // Loads the referenced entry to read its job number; a value that does not match
            // CHILD_JOB_NUMBER counts as 0.
            String jobSpec = SimpleProperties.loadString(
                    context.getJournal().getEntry(refId, context.getDefaultJournalRequest()).getProperties(),
                    ENTRY_PROP_NAME_JOB_NUMBER, "")
                    .trim();
            Matcher matcher = CHILD_JOB_NUMBER.matcher(jobSpec);
            if (!matcher.matches()) {
                return 0;
            }
            return NativeTypeConversion.stringToInt(matcher.group(1), 0);
        } catch (JournalException | AuthenticationException e) {
            // A referenced entry that cannot be loaded counts as 0 instead of aborting the whole
            // calculation.
            return 0;
        }
    }
}
