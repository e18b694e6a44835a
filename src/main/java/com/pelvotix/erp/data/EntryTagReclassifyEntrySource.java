/*
 * Keeps a form's "requirement" field in step with the requirement entries that carry the edited
 * entry's own label. When the values source is asked for that field, it fills it with the fqids of
 * requirement entries now holding the edit target's label, or with the valid fqids from the base
 * values when there is no edit target. On submit, setValues stores the space-separated fqids from
 * the form. After a successful save, onSuccessfulSubmission compares them with the current set and
 * submits one multi-reclassify that adds the label and one that removes it.
 */
package com.pelvotix.erp.data;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.data.FormDefinition;
import com.bralatix.sdk.edit.NewContentEntry;
import com.bralatix.sdk.edit.NewEdit;
import com.bralatix.sdk.edit.NewMultiReclassify;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.data.AbstractEntrySource;
import tsi.sdk.data.EntrySource;
import tsi.sdk.data.ValuesSource;

/**
 * Source which reads fqid's from a custom entry (eg, a scenario), and captures targets, and retags them when the
 * form is submitted.
 */
public final class EntryTagReclassifyEntrySource extends EntrySource {

    /**
     * Values source that handles the "requirement" field itself and leaves every other field to
     * the superclass.
     */
    private class EntryTagReclassifyEntrySourceValuesSource extends EntrySourceNewEntryValuesSource {

        private EntryTagReclassifyEntrySourceValuesSource(NewContentEntry entry, GetProperty formValues,
                GetProperty baseValues) {
            super(entry, formValues, baseValues);
        }

        @Override
        protected boolean applyOtherField(String fieldName, GetPutProperty store) {
            // defaultString turns a null field name into an empty string, so the switch cannot
            // throw and the null case falls to the superclass.
            return switch (StringUtils.defaultString(fieldName)) {
                case "requirement" -> applyRequirement(store);
                default -> super.applyOtherField(fieldName, store);
            };
        }

        private final boolean applyRequirement(GetPutProperty store) {
            Set<Long> useRequirementIds = getRequirementIds();
            // Stores the ids joined by single spaces, the same format that setValues later splits
            // on " ".
            SimpleProperties.saveString(store, "requirement", StringUtil.join(useRequirementIds, ' '));
            return true;
        }

        /**
         * When an edit target exists (the inherited edit is non-null), the current label holders
         * win over any default. Otherwise the space-separated base value is parsed, and null is
         * returned when it is blank.
         */
        private final Set<Long> getRequirementIds() {
            if (edit != null) {
                return getTaggedFqids(edit.getTractionId());
            }
            String defaultRequirementIdsSpec = SimpleProperties.loadString(baseValues, "requirement");
            if (StringUtils.isBlank(defaultRequirementIdsSpec)) {
                return null;
            }
            Set<Long> defaultRequirementIds = new LinkedHashSet<>();
            NativeTypeConversion.stringToList(defaultRequirementIdsSpec, defaultRequirementIds, false,
                    NativeTypeConversion.STRING2LONG, " ");
            // Drops fqids that do not form a valid TractionId. For example, a base value "12 abc
            // 15" becomes {12, 15} if both ids are valid.
            defaultRequirementIds.removeIf(fqid -> !ctx.getSdkFactory().createTractionId(fqid).isValid());
            return defaultRequirementIds;
        }

    }

    /**
     * Filled by setValues and iterated by onSuccessfulSubmission, so setValues must run first.
     * Insertion order is kept and duplicates are collapsed.
     */
    private Set<Long> newTaggedFqidsFromForm;

    public EntryTagReclassifyEntrySource(Context context, Configuration sourceFactoryConfig,
            FormDefinition definition, GetProperty formSourceConfig, AbstractEntrySource.Parameters params) {
        super(context, sourceFactoryConfig, definition, formSourceConfig, params);
    }

    @Override
    protected ValuesSource getValuesSource(NewContentEntry entry, GetProperty formValues, GetProperty baseValues) {
        return new EntryTagReclassifyEntrySourceValuesSource(entry, formValues, baseValues);
    }

    /**
     * The label searched for is the edit target's own label, not a label chosen in the form. Only
     * entries whose custom entry type is "requirement" are kept, in the order the iterator returns
     * them.
     */
    private final Set<Long> getTaggedFqids(TractionId editTargetId) {
        LabelName scenarioEntryTag = editTargetId.getLabelName();
        // Works on a copy so that switching off search-active does not change the context's
        // default request.
        JournalRequest jrequest = ctx.getDefaultJournalRequest().copy();
        jrequest.setSearchActive(false);
        Set<Long> taggedFqids = new LinkedHashSet<>();
        EntryIterator taggedEntries = ctx.getJournal().getLabeledEntries(scenarioEntryTag, jrequest);
        while (taggedEntries.hasNext()) {
            Entry e = taggedEntries.next();
            if ("requirement".equals(e.getCustomEntryType())) {
                taggedFqids.add(e.getTractionId().getFqid());
            }
        }
        return taggedFqids;
    }

    @Override
    public void setValues(GetProperty values, GetPutProperty errors) {
        String newTaggedFqidsSpec = SimpleProperties.loadTrimmedOrEmpty(values, "requirement");
        // Rebuilt on every call. A blank field therefore yields an empty set, which after
        // submission removes the label from every requirement that has it now.
        newTaggedFqidsFromForm = new LinkedHashSet<>();
        if (!newTaggedFqidsSpec.isEmpty()) {
            NativeTypeConversion.stringToList(newTaggedFqidsSpec, newTaggedFqidsFromForm, false,
                    NativeTypeConversion.STRING2LONG, " ");
        }
        super.setValues(values, errors);
    }

    @Override
    protected void onSuccessfulSubmission(GetProperty values, NewContentEntry entry, GetPutProperty errors) {
        super.onSuccessfulSubmission(values, entry, errors);
        TractionId editOrNewId;
        Set<Long> currentlyTaggedFqids;
        // An edited entry compares against its current label holders. A new entry has no holders
        // yet, so it can only gain adds, and its id comes from the newly created record.
        if (entry instanceof NewEdit) {
            editOrNewId = ((NewEdit) entry).getTractionId();
            currentlyTaggedFqids = getTaggedFqids(editOrNewId);
        } else {
            editOrNewId = entry.getNewRecordId();
            currentlyTaggedFqids = Collections.emptySet();
        }

        List<TractionId> adds = new ArrayList<>();
        List<TractionId> removes = new ArrayList<>();

        // Two-way difference. With current {10, 11} and form {11, 12}, adds holds 12 and removes
        // holds 10, while 11 is left alone. Invalid ids are skipped on both sides.
        for (Long fqid : newTaggedFqidsFromForm) {
            if (!currentlyTaggedFqids.contains(fqid)) {
                TractionId id = ctx.getSdkFactory().createTractionId(fqid);
                if (id.isValid()) {
                    adds.add(id);
                }
            }
        }
        for (Long fqid : currentlyTaggedFqids) {
            if (!newTaggedFqidsFromForm.contains(fqid)) {
                TractionId id = ctx.getSdkFactory().createTractionId(fqid);
                if (id.isValid()) {
                    removes.add(id);
                }
            }
        }

        LabelName scenarioLabelName = editOrNewId.getLabelName();
        // Both reclassifies are in one try, so if submitting the adds fails, the removes are not
        // attempted. The error message is stored under "_entry".
        try {
            if (!adds.isEmpty()) {
                NewMultiReclassify recat = ctx.getSdkFactory().createNewMultiReclassify(editOrNewId.getProject());
                recat.addTargets(adds);
                recat.addLabel(scenarioLabelName);
                submitAndLog(recat);
            }
            if (!removes.isEmpty()) {
                NewMultiReclassify recat = ctx.getSdkFactory().createNewMultiReclassify(editOrNewId.getProject());
                recat.addTargets(removes);
                recat.removeLabel(scenarioLabelName);
                submitAndLog(recat);
            }
        } catch (AuthenticationException | SubmitException e) {
            errors.putProperty("_entry", e.getMessage());
        }
    }

    /**
     * The finally block logs even when submit throws, but only if a new record id exists. The
     * exception still propagates to the caller.
     */
    private final void submitAndLog(NewMultiReclassify recat) throws SubmitException {
        try {
            recat.submit();
        } finally {
            TractionId id = recat.getNewRecordId();
            if (id != null) {
                Debug.log.println("Successfully added multi tag change  (" + id + ") received via forms interface as "
                        + ctx.getUser().getName() + ".");
            }
        }
    }
}
