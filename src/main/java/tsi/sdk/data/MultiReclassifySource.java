/*
 * Applies one batch of label changes to many entries at once, with the targets read from the
 * "entries" form value. getValues fills defaults and, when the store has no project yet, proposes
 * the single project shared by all target entries, or else the form property "singleProj".
 * setValues builds a NewMultiReclassify scoped to the posted project, feeds it additions,
 * removals, from/to changes and the goal and milestone system labels, and submits it only when
 * there is some work and at least one target. The static helpers turn a form property into label
 * names through a LabelNameBucket_ and gather the existing system labels of the targets.
 */
package tsi.sdk.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.RapidSelector;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.NoLabelChangesException;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.SequencedSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;

public class MultiReclassifySource extends ClassicEntrySource {

    public MultiReclassifySource(Context parentContext,
            Configuration config,
            GetProperty formSourceConfig,
            String fqidKey,
            FormDefinition definition) throws AuthenticationException {
        // The fqidKey is passed through unchanged; MultiReclassifySourceFactory supplies "fqid".
        super(parentContext, config, formSourceConfig, fqidKey, definition);
    }

    @Override
    public void getValues(Map<String, String> defaultValues, GetPutProperty store) {
        applyDefaults(defaultValues, store);

        // A project already in the store, from defaults or earlier input, is never overwritten.
        if (!store.hasProperty("project")) {
            // The "entries" value may be null or blank here, and the helper then returns null so
            // the fallback below is used.
            Project singleProject = getSingleProjectForAllTargetEntries(
                    store.getProperty("entries"));
            if (singleProject != null) {
                store.putProperty("project", singleProject.getName());
            } else {
                // Allow for a persistent default project to be set in the form properties.
                final String singleProj = formProperties().getProperty("singleProj");
                // A blank or missing "singleProj" leaves the store without a project.
                if (StringUtils.isNotBlank(singleProj)) {
                    store.putProperty("project", singleProj);
                }
            }
        }
    }

    @Override
    public void setValues(GetProperty values, GetPutProperty errors) {
        setCookieValues(values);
        // This project scopes the reclassify request and is the context for resolving every label
        // name parsed below.
        Project project = getProject(values);
        try {
            NewMultiReclassify recat = ctx.getSdkFactory().createNewMultiReclassify(project);
            // Add label(s)
            Set<? extends LabelName> adds = parseTagValue(ctx, "tags_add", values, null, project);
            recat.addLabels(adds);
            // Remove label(s)
            Set<? extends LabelName> removes = parseTagValue(ctx, "tags_remove", values, null, project);
            recat.removeLabels(removes);
            // Change label
            Set<? extends LabelName> change_froms = parseTagValue(ctx, "tags_change_from", values, null, project);
            Set<? extends LabelName> change_tos = parseTagValue(ctx, "tags_change_to", values, null, project);
            // With no "from" labels the "to" labels are plain additions, with no "to" labels the
            // "from" labels are plain removals, and only with both does each from become a change;
            // e.g. from {a}, to {} removes a.
            if (change_froms.isEmpty()) {
                recat.addLabels(change_tos);
            } else if (change_tos.isEmpty()) {
                recat.removeLabels(change_froms);
            } else {
                changeLabels(recat, change_froms, change_tos);
            }

            String entries = values.getProperty("entries");
            if (entries != null) {
                RapidSelector rs = ctx.getRapidSelector();
                SequencedSet<? extends TractionId> ids = rs.parseTractionIds(entries);
                // Change fields count as operations even when only one side was filled.
                final boolean hasOperations = !adds.isEmpty() || !removes.isEmpty()
                        || !change_froms.isEmpty() || !change_tos.isEmpty();
                // Set/update the goal and milestone
                boolean haveNonEmpty = false;
                // The non-short-circuit |= makes sure the milestone is still processed after a
                // goal was set.
                haveNonEmpty |= setSystemLabel(ctx, recat, "goal", values, ids, project);
                haveNonEmpty |= setSystemLabel(ctx, recat, "milestone", values, ids, project);
                // With no operation, no goal or milestone, or an empty id list, nothing is
                // submitted and no error is recorded.
                if ((hasOperations | haveNonEmpty) && !ids.isEmpty()) {
                    recat.addTargets(ids);
                    recat.submit();
                }
            }
        } catch (NoLabelChangesException e) {
            // Only logged; the errors store is left untouched, so the form treats it as success.
            Debug.logWarning(Debug.forms, e, "No label changes to be performed.");
        } catch (AuthenticationException | SubmitException e) {
            // Other failures are logged and reported against "entries" in the errors store.
            Debug.logWarning(Debug.forms, e, "Multi-reclassify operation failed");
            // The exception message is reported if not blank, otherwise a fixed text.
            errors.putProperty("entries",
                    StringUtils.defaultIfBlank(e.getMessage(), "Multi-reclassify operation failed"));
        }
    }

    @Override
    public final boolean supportsPersonalDraft() {
        // Personal drafts are refused for this source, and the method is final so subclasses
        // cannot enable them.
        return false;
    }

    private final Project getSingleProjectForAllTargetEntries(String entryIdSpecs) {

        // Blank input and an id list that parses to nothing both yield null, which sends getValues
        // to its fallback.
        if (StringUtils.isBlank(entryIdSpecs)) {
            return null;
        }

        final SequencedSet<? extends TractionId> entryIds = ctx.getRapidSelector().parseTractionIds(entryIdSpecs);
        if (entryIds.isEmpty()) {
            return null;
        }

        return TractionId.getOnlyProject(entryIds);
    }

    /**
     * Reads at most one label for the given system type from the form property of the same name;
     * if one is present, every label of that type currently carried by any target entry is removed
     * and the new one added, so it replaces rather than adds. Returns true only when a label was
     * given.
     */
    protected static final boolean setSystemLabel(final Context_ context, final NewMultiReclassify recat, final String systemType, GetProperty values, final SequencedSet<? extends TractionId> ids, final Project contextProject) throws AuthenticationException {
        final LabelName label = parseSingleTagValue(
                context,
                systemType,
                values,
                systemType,
                contextProject
        );
        final boolean hasNonEmpty;
        if (label != null) {
            final CJournalRequest jreq = context.getDefaultJournalRequest();
            // Loads all target entries with the context's default journal request to find their
            // current labels.
            final EntryIterator entries = context.getJournal().getEntries(ids, jreq);
            final Set<? extends LabelName> existingLabels = findAllLabelsByType(
                    entries,
                    systemType
            );
            recat.removeLabels(existingLabels);
            recat.addLabel(label);
            hasNonEmpty = true;
        } else {
            hasNonEmpty = false;
        }
        return hasNonEmpty;
    }

    private static final void changeLabels(NewMultiReclassify recat,
            Collection<? extends LabelName> changeFroms,
            Collection<? extends LabelName> changeTos
    ) throws AuthenticationException {
        // Each "from" label is changed into the whole set of "to" labels, so from {a, b} to {c}
        // issues two changes.
        for (LabelName from : changeFroms) {
            recat.changeLabel(from, changeTos);
        }
    }

    /**
     * Collects the system labels of the given type from each entry's title item; the HashSet
     * merges labels shared by several entries.
     */
    protected static final Set<? extends LabelName> findAllLabelsByType(final EntryIterator entries, final String systemType) {
        return entries.stream().flatMap(
                (Entry entry) -> entry.getTitleItem().getLabels().getSystem(ImmutableSet.of(systemType)).stream()
        )
                .map(Label::getLabelName)
                .collect(Collectors.toCollection(HashSet::new));
    }

    protected static final LabelName parseSingleTagValue(
            Context_ context,
            String name,
            GetProperty values,
            String systemType,
            Project contextProject
    ) {
        // When the property resolves to several labels, only the first in parse order is used.
        final SequencedSet<? extends LabelName> labelNames = parseTagValue(context, name, values, systemType, contextProject);
        if (labelNames.isEmpty()) {
            return null;
        }
        return labelNames.getFirst();
    }

    protected static final SequencedSet<? extends LabelName> parseTagValue(
            Context_ context,
            String name,
            GetProperty values,
            String systemType,
            Project contextProject
    ) {
        String property = values.getProperty(name);
        if (property == null) {
            return SequencedSetUtil.emptySequencedSet();
        }
        // The LinkedHashSet keeps first-seen order, which parseSingleTagValue relies on, and drops
        // duplicates across parts.
        LinkedHashSet<LabelName> ret = new LinkedHashSet<>();

        ArrayList<String> parts = new ArrayList<>();

        NativeTypeConversion.string2list(property, parts);

        final LabelNameBucket_ bucket;
        // A system type selects a bucket restricted to that type; without one an "other" bucket is
        // used. Both are named after the property.
        if (systemType != null) {
            bucket = LabelNameBucket_.createSystemTypeInstance(name, null, systemType);
        } else {
            bucket = LabelNameBucket_.createOtherInstance(name, null);
        }
        for (String part : parts) {
            // Each part may resolve to several label names, looked up relative to the context
            // project.
            ret.addAll(bucket.getLabelNames(context, part, contextProject));
        }
        return ret;
    }

}
