/*
 * Builds an immutable Standard from an entry's CSV attachments: one CSV is chosen as the clause
 * table and, if found, another as the initiator-type tag table. Each table is read row by row
 * through ColumnMapCsvReader and fed to a stateful builder. Certain rows act as headers that start
 * a new group, and the rows after them become that group's members. build() must be called after
 * the last row so the final open group is flushed. The clause builder yields clause groups whose
 * clauses point back to their group, and the tag builder yields tag sets per initiator type.
 * createData puts both maps, the entry's fqid and the first spreadsheet's attachment number into a
 * SimpleStandard, which answers lookups and builds a display URL.
 */
package com.bralatix.tom.csvattachmentdata;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.csvattachmentdata.AbstractCsvAttachmentDataManager;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.ColumnMapCsvReader;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.LabelNameUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public final class SimpleStandardManager extends AbstractCsvAttachmentDataManager<Standard> {
    /**
     * Column names read from each clause CSV row. A true group column makes the row a clause group
     * header. The id and heading columns fill the group's or clause's own fields, and together
     * with group they are the names passed to copyTo when the row's other properties are gathered.
     */
    private final static String PROP_NAME_GROUP = "group";
    private final static String PROP_NAME_ID = "id";
    private final static String PROP_NAME_HEADING = "heading";

    /**
     * Column names read from each tag CSV row. A non-blank initiator_type starts a new initiator
     * type, and nc_template is read only on that starting row. The four tag columns are collected
     * from the starting row and from every row after it.
     */
    private final static String PROP_NAME_INITIATOR_TYPE = "initiator_type";
    private final static String PROP_NAME_NC_TEMPLATE = "nc_template";
    private final static String PROP_NAME_ISSUE_TYPE = "issue_type";
    private final static String PROP_NAME_CONTROL_TYPE = "control_type";
    private final static String PROP_NAME_CORRECTION_TYPE = "correction_type";
    private final static String PROP_NAME_CONSEQUENCE = "consequence";

    /**
     * Immutable result returned by createData; its lookups are plain reads of maps fixed at
     * construction.
     */
    private static final class SimpleStandard implements Standard {
        private final long entryFqid;
        private final ImmutableMap<String, ? extends StandardClauseGroup> id2group;
        private final ImmutableMap<String, ? extends StandardClause> id2clause;
        private final ImmutableMap<String, ? extends InitiatorTypeAssociatedTags> initType2tags;
        /**
         * Attachment number of the entry's first spreadsheet, or -1 when there is none;
         * getDisplayUrl treats any value of zero or below as no spreadsheet.
         */
        private final int spreadSheetAttachmentNumber;

        private SimpleStandard(long entryFqid, ImmutableMap<String, ? extends StandardClauseGroup> id2group,
            ImmutableMap<String, ? extends InitiatorTypeAssociatedTags> initType2tags, int spreadSheetAttachmentNumber) {
            this.entryFqid = entryFqid;
            this.id2group = id2group;
            // Flattens every group's clauses into one id index so getClause need not search the
            // groups. Guava's builder rejects a repeated key at build(), so a clause id used in
            // two groups makes construction throw IllegalArgumentException.
            final ImmutableMap.Builder<String, StandardClause> id2clauseBuilder = ImmutableMap.builder();
            for (StandardClauseGroup group : id2group.values()) {
                for (StandardClause clause : group.getClauses()) {
                    id2clauseBuilder.put(clause.getId(), clause);
                }
            }
            this.id2clause = id2clauseBuilder.build();
            this.initType2tags = initType2tags;
            this.spreadSheetAttachmentNumber = spreadSheetAttachmentNumber;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append("Standard from ");
            // Engine.atoms turns the stored fqid back into an entry id for the text, so no Context
            // is needed here.
            ret.append(Engine.atoms.getEntryId(entryFqid));
            ret.append(": {clause groups: ");
            ret.append(id2group.values());
            ret.append(", initiator type associated data: ");
            ret.append(initType2tags);
            ret.append("}");
            return ret.toString();
        }

        @Override
        public final String getDisplayUrl(final Context context, final TractionUrlGenerator urlgen) {
            // An invalid entry id yields null rather than a URL. Otherwise a positive spreadsheet
            // number links to that attachment under the same entry, and -1 (no spreadsheet) falls
            // back to the entry's own page.
            final TractionId entryId = getEntryId(context);
            if (!entryId.isValid()) {
                return null;
            }
            if (spreadSheetAttachmentNumber > 0) {
                final TractionId attachmentId = context.getSdkFactory().createTractionId(entryFqid,
                    spreadSheetAttachmentNumber, 2);
                return urlgen.attachment(attachmentId);
            } else {
                return urlgen.singleEntry(entryId);
            }
        }

        @Override
        public final Iterable<? extends StandardClauseGroup> getAllClauseGroups() {
            return id2group.values();
        }

        @Override
        public final StandardClauseGroup getClauseGroup(final String id) {
            // A null id returns null before it reaches the map lookup.
            if (id == null) {
                return null;
            }
            return id2group.get(id);
        }

        @Override
        public final StandardClause getClause(final String id) {
            if (id == null) {
                return null;
            }
            return id2clause.get(id);
        }

        @Override
        public final TractionId getEntryId(final Context context) {
            // Only the fqid is stored, so each call creates a fresh TractionId through the
            // caller's Context.
            return context.getSdkFactory().createTractionId(entryFqid);
        }

        @Override
        public final InitiatorTypeAssociatedTags getInitiatorTypeAssociatedTags(final String initiatorType) {
            if (initiatorType == null) {
                return null;
            }
            return initType2tags.get(initiatorType);
        }

        @Override
        public final Map<String, ? extends InitiatorTypeAssociatedTags> getAllInitiatorTypeAssociatedTags() {
            return initType2tags;
        }
    }

    /**
     * One clause group: a header row plus the clause rows that followed it, keyed by clause id in
     * CSV order.
     */
    private static final class SimpleStandardClauseGroup implements StandardClauseGroup {
        private final String id;
        private final String headingText;
        private final ImmutableMap<String, String> other;
        private final ImmutableMap<String, SimpleStandardClause> id2clause;

        private SimpleStandardClauseGroup(String id, String headingText, ImmutableMap<String, String> other,
            ImmutableMap<String, SimpleStandardClause> id2clause) {
            this.id = id;
            this.headingText = headingText;
            this.other = other;
            this.id2clause = id2clause;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(getDisplayText());
            ret.append(": {clauses: ");
            ret.append(id2clause.values());
            if (!other.isEmpty()) {
                ret.append(" ");
                ret.append(other);
            }
            ret.append("}");
            return ret.toString();
        }

        @Override
        public final String getId() {
            return id;
        }

        @Override
        public final String getHeadingText() {
            return headingText;
        }

        @Override
        public final ImmutableMap<String, String> getOtherProperties() {
            return other;
        }

        @Override
        public final Iterable<? extends StandardClause> getClauses() {
            return id2clause.values();
        }

        /**
         * Sets each clause's back-reference to this group. This must run after construction
         * because the group is built from the finished clause map; until it runs, getGroup on
         * those clauses returns null.
         */
        public final void applyGroupToClauses() {
            for (SimpleStandardClause clause : id2clause.values()) {
                clause.setGroup(this);
            }
        }
    }

    private static final class SimpleStandardClause implements StandardClause {
        /**
         * Volatile and settable so the owning group can be attached after both objects exist;
         * stays null until applyGroupToClauses runs.
         */
        private volatile StandardClauseGroup group = null;
        private final String id;
        private final String headingText;
        private final ImmutableMap<String, String> other;

        private SimpleStandardClause(String id, String headingText, ImmutableMap<String, String> other) {
            this.id = id;
            this.headingText = headingText;
            this.other = other;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(getDisplayText());
            if (!other.isEmpty()) {
                ret.append(" ");
                ret.append(other);
            }
            return ret.toString();
        }

        @Override
        public final StandardClauseGroup getGroup() {
            return group;
        }

        @Override
        public final String getId() {
            return id;
        }

        @Override
        public final String getHeadingText() {
            return headingText;
        }

        @Override
        public final ImmutableMap<String, String> getOtherProperties() {
            return other;
        }

        public final void setGroup(StandardClauseGroup group) {
            this.group = group;
        }
    }

    private static final class SimpleInitiatorTypeAssociatedTags implements InitiatorTypeAssociatedTags {
        private final String initiatorType;
        private final ImmutableSet<String> issueTypes;
        private final ImmutableSet<String> controlTypes;
        private final ImmutableSet<String> correctionTypes;
        private final ImmutableSet<String> consequences;
        /**
         * Fqid parsed from the nc_template column of the starting row, or -1 when that cell was
         * blank or did not parse to a valid id.
         */
        private final long ncTemplateFqid;

        private SimpleInitiatorTypeAssociatedTags(String initiatorType, ImmutableSet<String> issueTypes,
            ImmutableSet<String> controlTypes, ImmutableSet<String> correctionTypes,
            ImmutableSet<String> consequences, long ncTemplateFqid) {
            this.initiatorType = initiatorType;
            this.issueTypes = issueTypes;
            this.controlTypes = controlTypes;
            this.correctionTypes = correctionTypes;
            this.consequences = consequences;
            this.ncTemplateFqid = ncTemplateFqid;
        }

        @Override
        public final String toString() {
            final StringBuilder ret = new StringBuilder();
            ret.append(initiatorType);
            ret.append(":{");
            if (!issueTypes.isEmpty()) {
                ret.append("issue types: ");
                ret.append(issueTypes);
            }
            if (!controlTypes.isEmpty()) {
                ret.append("control types: ");
                ret.append(controlTypes);
            }
            if (!correctionTypes.isEmpty()) {
                ret.append("correction types: ");
                ret.append(correctionTypes);
            }
            if (!consequences.isEmpty()) {
                ret.append("consequences: ");
                ret.append(consequences);
            }
            ret.append("}");
            return ret.toString();
        }

        @Override
        public final String getInitiatorType() {
            return initiatorType;
        }

        @Override
        public final Set<String> getIssueTypes() {
            return issueTypes;
        }

        @Override
        public final Set<String> getControlTypes() {
            return controlTypes;
        }

        @Override
        public final Set<String> getCorrectionTypes() {
            return correctionTypes;
        }

        @Override
        public final Set<String> getConsequences() {
            return consequences;
        }

        @Override
        public final TractionId getNcTemplateId(Context context) {
            // The -1 sentinel means no template; an fqid that does not give a valid id also
            // becomes null through invalidToNull.
            if (ncTemplateFqid < 0) {
                return null;
            }
            return TractionId.invalidToNull(context.getSdkFactory().createTractionId(ncTemplateFqid));
        }
    }

    // Rows flagged as a group start a new clause group; the rows following it are that group's clauses.
    private static final class Id2SimpleStandardClauseGroupMapBuilder {
        /**
         * Groups are added in CSV order, and seenGroupIds catches a repeated group id before the
         * builder sees it.
         */
        private final ImmutableMap.Builder<String, SimpleStandardClauseGroup> id2groupBuilder = ImmutableMap.builder();
        private final Set<String> seenGroupIds = new HashSet<>();
        private final Set<String> seenClauseIds = new HashSet<>();

        /**
         * State of the group being collected: its header row (null before the first header) and
         * the clause rows seen since that header.
         */
        private GetProperty groupProps = null;
        private final List<GetProperty> clausePropsList = new ArrayList<>();

        /**
         * Call once per CSV row in file order, then call build(); a clause row that comes before
         * any header row throws IllegalArgumentException.
         */
        public final void add(GetProperty props) {
            if (isGroup(props)) {
                onAddGroup(props);
            } else {
                onAddNonGroup(props);
            }
        }

        private final void onAddGroup(GetProperty props) {
            // Closing the previous group first means its clauses are exactly the rows between the
            // two headers.
            endGroup();
            startGroup(props);
        }

        private final void onAddNonGroup(GetProperty props) {
            if (groupProps == null) {
                throw new IllegalArgumentException(
                    "Missing group container before " + props.getProperty(PROP_NAME_ID));
            }
            clausePropsList.add(props);
        }

        private final void startGroup(GetProperty newGroupProps) {
            // Clearing here keeps clause rows from carrying over into the next group; endGroup has
            // already used the list.
            clausePropsList.clear();
            this.groupProps = newGroupProps;
        }

        private final void endGroup() {
            if (groupProps == null) {
                return;
            }

            final SimpleStandardClauseGroup group = createGroup();

            final String id = group.getId();
            // A blank or repeated id throws. For example, with two header rows both given id 4,
            // the check fails when the second group is closed, at the next header or at build().
            // Only after the check passes are the clauses pointed back at the group.
            if (StringUtils.isBlank(id) || !seenGroupIds.add(id)) {
                throw new IllegalArgumentException("Illegal/duplicated group ID " + id);
            } else {
                group.applyGroupToClauses();
                id2groupBuilder.put(id, group);
                seenGroupIds.add(id);
            }
        }

        public final ImmutableMap<String, SimpleStandardClauseGroup> build() {
            // Flushes the last open group, which no later header row would close; with no header
            // rows at all, endGroup does nothing and the map is empty.
            endGroup();
            return id2groupBuilder.build();
        }

        private final SimpleStandardClauseGroup createGroup() {
            // The id and heading are whitespace-normalized here, so the duplicate check in
            // endGroup compares normalized ids.
            final String id = StringUtil.normalizeAlternativeWhitespace(groupProps.getProperty(PROP_NAME_ID));
            final String headingText = StringUtil.normalizeAlternativeWhitespace(groupProps.getProperty(PROP_NAME_HEADING));

            final Map<String, String> other = new LinkedHashMap<>();
            groupProps.copyTo(other, ImmutableSet.of(PROP_NAME_ID, PROP_NAME_HEADING, PROP_NAME_GROUP));

            final ImmutableMap<String, SimpleStandardClause> id2clause;
            // A header with no clause rows after it gives a group with an empty clause map.
            if (clausePropsList.isEmpty()) {
                id2clause = ImmutableMap.of();
            } else {
                final ImmutableMap.Builder<String, SimpleStandardClause> id2clauseBuilder = ImmutableMap.builder();
                for (GetProperty clauseProps : clausePropsList) {
                    final SimpleStandardClause clause = createClause(clauseProps);
                    final String clauseId = clause.getId();
                    // A blank clause id throws here; a clause id repeated within this group makes
                    // the builder's build() below throw IllegalArgumentException.
                    if (StringUtils.isBlank(clauseId) || seenClauseIds.contains(clauseId)) {
                        throw new IllegalArgumentException("Illegal/duplicated clause ID " + clauseId);
                    } else {
                        id2clauseBuilder.put(clauseId, clause);
                    }
                }
                id2clause = id2clauseBuilder.build();
            }

            return new SimpleStandardClauseGroup(id, headingText, ImmutableMap.copyOf(other), id2clause);
        }

        private final SimpleStandardClause createClause(GetProperty clauseProps) {
            final String id = StringUtil.normalizeAlternativeWhitespace(clauseProps.getProperty(PROP_NAME_ID));
            final String headingText = StringUtil.normalizeAlternativeWhitespace(clauseProps.getProperty(PROP_NAME_HEADING));

            final Map<String, String> other = new LinkedHashMap<>();
            clauseProps.copyTo(other, ImmutableSet.of(PROP_NAME_ID, PROP_NAME_HEADING, PROP_NAME_GROUP));
            // Unlike the group's extra properties, each clause property value is
            // whitespace-normalized. Null values are left as they are, and setValue on the
            // LinkedHashMap entry updates the map in place during iteration.
            for (Map.Entry<String, String> e : other.entrySet()) {
                final String value = e.getValue();
                if (value == null) {
                    continue;
                }
                final String normalizedValue = StringUtil.normalizeAlternativeWhitespace(value);
                if (!value.equals(normalizedValue)) {
                    e.setValue(normalizedValue);
                }
            }

            return new SimpleStandardClause(id, headingText, ImmutableMap.copyOf(other));
        }
    }

    // A row with a non-blank initiator type starts a new group; subsequent rows add tags to it.
    private static final class InitiatorType2AssociatedTagsMapBuilder {
        /**
         * The Context is used to parse nc_template specs into ids.
         */
        private final Context context;
        private final ImmutableMap.Builder<String, SimpleInitiatorTypeAssociatedTags> type2associatedBuilder = ImmutableMap
            .builder();
        /**
         * Holds lower-cased initiator types, so duplicates are detected regardless of case while
         * the map keys keep the text as written.
         */
        private final Set<String> seenInitiatorTypes = new HashSet<>();

        /**
         * State of the initiator type being collected: its cleaned name (null before the first
         * starting row), its template fqid, and its rows, including the starting row.
         */
        private String initiatorType = null;
        private long ncTemplateFqid = -1;
        private final List<GetProperty> rows = new ArrayList<>();

        private InitiatorType2AssociatedTagsMapBuilder(Context context) {
            this.context = context;
        }

        public final void add(GetProperty props) {
            // This normalized value decides whether the row starts a new type; startGroup then
            // also strips quotes and spacing before the name is checked.
            final String newInitiatorType = StringUtil.normalizeAlternativeWhitespace(
                props.getProperty(PROP_NAME_INITIATOR_TYPE));
            if (StringUtils.isNotBlank(newInitiatorType)) {
                onAddGroup(props, newInitiatorType, props.getProperty(PROP_NAME_NC_TEMPLATE));
            } else {
                onAddNonGroup(props);
            }
        }

        private final void onAddGroup(final GetProperty props, final String newInitiatorType,
            final String newNcTemplateIdSpec) {
            endGroup();
            startGroup(props, newInitiatorType, newNcTemplateIdSpec);
        }

        private final void onAddNonGroup(final GetProperty props) {
            // A row before the first initiator type has no group to join, so it throws
            // IllegalArgumentException.
            if (initiatorType == null) {
                throw new IllegalArgumentException(
                    "Missing group container before " + props.getProperty(PROP_NAME_ID));
            }
            rows.add(props);
        }

        private final void startGroup(final GetProperty props, String newInitiatorType, String newNcTemplateIdSpec) {
            // Example: the cell 'Audit' becomes Audit; if an earlier row gave audit, the
            // lower-cased test value audit is already in the set and this throws Duplicated
            // initiator type 'audit'.
            newInitiatorType = getCandidateLabelNameText(newInitiatorType);
            LabelNameUtil.checkLegalNameX(newInitiatorType);
            final String newInitiatorTypeTest = newInitiatorType.toLowerCase();
            if (!seenInitiatorTypes.add(newInitiatorTypeTest)) {
                throw new IllegalArgumentException("Duplicated initiator type '" + newInitiatorTypeTest + "'");
            }
            seenInitiatorTypes.add(newInitiatorTypeTest);
            this.initiatorType = newInitiatorType;

            this.ncTemplateFqid = getFqid(newNcTemplateIdSpec);

            // The starting row is kept as the first of its rows, so tag columns on the same line
            // as the initiator type are collected too.
            rows.clear();
            rows.add(props);
        }

        /**
         * A blank spec, or one the rapid selector parses to an invalid id, gives -1, the sentinel
         * that getNcTemplateId maps to null.
         */
        private final long getFqid(String newNcTemplateIdSpec) {
            if (StringUtils.isBlank(newNcTemplateIdSpec)) {
                return -1;
            }
            final TractionId id = TractionId.invalidToNull(context.getRapidSelector().parseTractionId(newNcTemplateIdSpec));
            return id == null ? -1 : id.getFqid();
        }

        private final void endGroup() {
            if (initiatorType == null) {
                return;
            }

            // No duplicate check is needed here because startGroup has already rejected repeated
            // names, ignoring case.
            this.type2associatedBuilder.put(initiatorType, createGroup());
        }

        public final ImmutableMap<String, SimpleInitiatorTypeAssociatedTags> build() {
            // Flushes the last initiator type; with no starting rows at all, the result is an
            // empty map.
            endGroup();
            return type2associatedBuilder.build();
        }

        private final SimpleInitiatorTypeAssociatedTags createGroup() {
            final ImmutableSet.Builder<String> issueTypes = ImmutableSet.builder();
            final ImmutableSet.Builder<String> controlTypes = ImmutableSet.builder();
            final ImmutableSet.Builder<String> correctionTypes = ImmutableSet.builder();
            final ImmutableSet.Builder<String> consequences = ImmutableSet.builder();

            // Each tag set keeps first-seen order, and ImmutableSet.Builder drops repeats, so a
            // tag listed on two rows appears once.
            for (final GetProperty props : rows) {
                addIfEligible(props, PROP_NAME_ISSUE_TYPE, issueTypes);
                addIfEligible(props, PROP_NAME_CONTROL_TYPE, controlTypes);
                addIfEligible(props, PROP_NAME_CORRECTION_TYPE, correctionTypes);
                addIfEligible(props, PROP_NAME_CONSEQUENCE, consequences);
            }

            return new SimpleInitiatorTypeAssociatedTags(initiatorType, issueTypes.build(), controlTypes.build(),
                correctionTypes.build(), consequences.build(), ncTemplateFqid);
        }
    }

    private static final boolean isGroup(GetProperty props) {
        // A missing group column defaults to false, so such a row is treated as a clause.
        return SimpleProperties.loadBoolean(props, PROP_NAME_GROUP, false);
    }

    // Strips quotes and normalizes whitespace so the text can be checked as a label name.
    private static final String getCandidateLabelNameText(String text) {
        if (text == null) {
            return null;
        }
        // Example with single spaces: the cell "Issue : Minor" loses its quotes, and its spaced
        // colon then becomes Issue:Minor.
        text = StringUtils.remove(text, '\'');
        text = StringUtils.remove(text, '\"');
        text = StringUtil.collapseAndNormalizeWhitespace(text, true).trim();
        text = Strings.CS.replace(text, " : ", ":");
        return text.trim();
    }

    private final static void addIfEligible(GetProperty props, String propName, ImmutableSet.Builder<String> builder) {
        // A missing column, or a value that cleans to blank, adds nothing; any other value is
        // passed to checkLegalNameX before it is added.
        String value = props.getProperty(propName);
        if (value == null) {
            return;
        }
        value = getCandidateLabelNameText(value);
        if (StringUtils.isBlank(value)) {
            return;
        }
        LabelNameUtil.checkLegalNameX(value);
        builder.add(value);
    }

    private final static Attachment findClausesCsv(List<Attachment> csvs) {
        // Case-insensitive filename match, so ISO_Clauses.csv is chosen over an earlier tags.csv.
        // Without a match the first CSV is used, and getFirst throws NoSuchElementException on an
        // empty list.
        for (Attachment csv : csvs) {
            if (Strings.CI.contains(csv.getFilename(), "clause")) {
                return csv;
            }
        }
        return csvs.getFirst();
    }

    private final static Attachment findInitiatorTypeAssociatedTagsCsv(List<Attachment> csvs, Attachment clauseCsv) {
        // The clause CSV is skipped so one file can't serve as both tables. For [standard.csv,
        // map.csv], the clause table falls back to standard.csv and map.csv is used here as the
        // second entry. For [a.csv, clauses.csv], the second entry is the clause table, so null is
        // returned and a.csv is ignored.
        for (Attachment csv : csvs) {
            if (csv.equals(clauseCsv)) {
                continue;
            }
            if (Strings.CI.containsAny(csv.getFilename(), "options", "tags", "initiator")) {
                return csv;
            }
        }
        if (csvs.size() > 1) {
            final Attachment second = csvs.get(1);
            if (!second.equals(clauseCsv)) {
                return second;
            }
        }
        return null;
    }

    protected final String getRequiredEntryClassName() {
        return "tom_standard";
    }

    @Override
    protected final Standard createData(Entry entry, List<Attachment> csvs, List<Attachment> spreadSheets)
        throws IOException {
        final ImmutableMap<String, SimpleStandardClauseGroup> id2group;
        // Clause data is built first so its attachment can be excluded when the tag CSV is chosen;
        // try-with-resources closes each reader even when a builder throws
        // IllegalArgumentException.
        final Attachment clauseCsv = findClausesCsv(csvs);
        try (Reader csvReader = clauseCsv.getReader()) {
            id2group = createClauseData(entry, clauseCsv, csvReader);
        }

        final ImmutableMap<String, SimpleInitiatorTypeAssociatedTags> initType2tags;
        final Attachment initiatorTypeAssociatedTagsCsv = findInitiatorTypeAssociatedTagsCsv(csvs, clauseCsv);
        // With no second CSV the standard simply has no initiator type tags.
        if (initiatorTypeAssociatedTagsCsv != null) {
            try (InputStream csvInputStream = initiatorTypeAssociatedTagsCsv.getInputStream()) {
                initType2tags = createInitiatorTypeAssociatedTagsData(entry, initiatorTypeAssociatedTagsCsv,
                    csvInputStream);
            }
        } else {
            initType2tags = ImmutableMap.of();
        }

        // The stored spreadsheet number is the id part of the first spreadsheet's TractionId, or
        // -1 when there are none.
        return new SimpleStandard(entry.getTractionId().getFqid(), id2group, initType2tags,
            spreadSheets.isEmpty() ? -1 : spreadSheets.getFirst().getTractionId().getId());
    }

    private final ImmutableMap<String, SimpleStandardClauseGroup> createClauseData(Entry entry, Attachment csv,
        Reader csvReader) throws IOException {
        // The clause CSV is decoded by the attachment's own reader, unlike the tag CSV below,
        // which is read from raw bytes as UTF-8.
        final Iterator<GetProperty> iter = ColumnMapCsvReader.createInstance(csvReader).asGetPropertyList().iterator();
        final Id2SimpleStandardClauseGroupMapBuilder builder = new Id2SimpleStandardClauseGroupMapBuilder();

        while (iter.hasNext()) {
            builder.add(iter.next());
        }

        // build() must follow the loop to close the last group.
        final ImmutableMap<String, SimpleStandardClauseGroup> id2group = builder.build();
        // An empty result is logged and returned as an empty map, so callers get an empty map
        // when no groups were defined.
        if (id2group.isEmpty()) {
            Debug.logWarning("SimpleStandardManager: " + entry + " CSV file " + csv.getFilename() + " ( " + csv.getTractionId()
                + ") did not seem to have any valid clause/group definitions.");
        }
        return id2group;
    }

    private final ImmutableMap<String, SimpleInitiatorTypeAssociatedTags> createInitiatorTypeAssociatedTagsData(
        Entry entry, Attachment csv, InputStream csvInputStream) throws IOException {
        // The raw stream is wrapped as a buffered UTF-8 reader, so the tag CSV is always decoded
        // as UTF-8.
        final Iterator<GetProperty> iter = ColumnMapCsvReader.createInstance(IOUtil.getBufferedUtf8Reader(csvInputStream)).asGetPropertyList().iterator();
        final InitiatorType2AssociatedTagsMapBuilder builder = new InitiatorType2AssociatedTagsMapBuilder(
            entry.getContext());

        while (iter.hasNext()) {
            builder.add(iter.next());
        }

        final ImmutableMap<String, SimpleInitiatorTypeAssociatedTags> data = builder.build();
        // As with clauses, an empty tag CSV gives an empty map here, like the one used when there
        // is no tag CSV at all.
        if (data.isEmpty()) {
            Debug.logWarning("SimpleStandardManager: " + entry + " CSV file " + csv.getFilename() + " ( " + csv.getTractionId()
                + ") did not seem to have any valid initiator type to associcated tag mappings.");
        }
        return data;

    }

}
