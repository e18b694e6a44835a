/*
 * Entry-field tag of type "filters" that limits the shown field groups to those in the
 * filter_groups_include attribute. For RFC tasks or responses it also drops named fields.
 * getEntryFieldFilter parses the attribute into an ordered set, maps rfc_task or rfc_response onto
 * the shared rfc group with a Mode, and combines the inherited group filter with that Mode.
 */
package com.valbetia.grsprfctracker.sdl.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.config.tag.ConfigEntryFields;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.EntryField;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * 
 * So this is a sledgehammer that deletes some sections based on a section Name,
 * when we need more granularity we need to better define a type and filter by
 * that instead
 * 
 */
public final class RFCTrackerFilterEntryFields extends ConfigEntryFields {

    /**
     * Each Mode rejects fields whose name is in its omit set. TASK hides the response fields, and
     * RESPONSE hides the task fields and the submission status.
     */
    private enum Mode implements Predicate<EntryField> {
        TASK(ImmutableSet.of("rfc_response_fields")),
        RESPONSE(ImmutableSet.of("rfc_task_fields", "rfc_submission_status"));

        private final ImmutableSet<String> omit;

        private Mode(final ImmutableSet<String> omit) {
            this.omit = omit;
        }

        @Override
        public final boolean test(final EntryField f) {
            if (omit.contains(f.getName())) {
                return false;
            }
            return true;
        }
    }

    public RFCTrackerFilterEntryFields(final Configuration config) {
        super(config);
    }

    @Override
    protected final String getEntryFieldsType(final Scope scope) {
        return "filters";
    }

    @Override
    protected final Predicate<EntryField> getEntryFieldFilter(final Scope scope) {
        /**
         * Without the filter_groups_include attribute the default filter is
         * used, otherwise the listed groups are kept
         */
        final String listSpec = getAttributeValue("filter_groups_include", scope);
        if (StringUtils.isBlank(listSpec)) {
            return super.getEntryFieldFilter(scope);
        } else {
            final Set<String> sectionsToKeep = new LinkedHashSet<>();
            NativeTypeConversion.stringToList(listSpec, sectionsToKeep);
            final Mode mode;

            // rfc_task is removed and replaced by rfc, while rfc_response stays and rfc is added
            // beside it. Given "rfc_task, rfc_response", only TASK applies because the first
            // branch wins.
            if (sectionsToKeep.remove("rfc_task")) {
                sectionsToKeep.add("rfc");
                mode = Mode.TASK;
            } else if (sectionsToKeep.contains("rfc_response")) {
                sectionsToKeep.add("rfc");
                mode = Mode.RESPONSE;
            } else {
                mode = null;
            }

            final Predicate<EntryField> groupFilter = getGroupFilter(sectionsToKeep);
            // Without a mode only the group filter applies; otherwise a field must pass both
            // filters.
            return mode == null ? groupFilter : groupFilter.and(mode);
        }
    }
}
