package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.LabelIterator;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The standard computed search indexing fields of a document.
 * <p>
 * The class is constructed for a {@link Document} instance, indicating to how the document should
 * be recorded in the index.
 */
public final class StandardComputedFields {

    /**
     * Builds a {@code StandardComputedFields} instance for the given document.
     *
     * @param   document
     *          The document for which a {@code StandardComputedFields} instance is
     *          to be built.
     *
     * @return  A reference to the built instance.
     */
    public static final StandardComputedFields getInstance(final Document document) {

        // Entries and files get dedicated builders; any other document gets default statuses and
        // no labels or permissions.
        if (document instanceof Entry) {
            return BuilderForEntry.createInstance((Entry) document).build();
        }
        if (document instanceof com.bralatix.sdk.File) {
            return BuilderForFile.createInstance((com.bralatix.sdk.File) document).build();
        }

        Debug.logWarning("Unable to determine standard computed search indexing document fields for " +
                document + ".");

        // The fallback keeps the document's id but leaves unique id, permissions, project and
        // labels all null.
        return new StandardComputedFields(document.getDocumentIdForSearchIndex(),
                Statuses.createDefault(), null, null, null, null, null);
    }

    /**
     * The search index document identifier of the document for which this instance was created.
     */
    private final String docId;

    /**
     * The union of relevant status bits of interest for a {@link Document}.
     *
     * @param   pdh
     *          Document's PDH status; always non-<code>null</code>.
     *
     * @param   locked
     *          Whether the document is locked; a derived bit.
     *
     * @param   current
     *          Whether the document is current flagged; a derived bit.
     *
     * @param   erased
     *          Whether the document is erased; a derived bit.
     */
    private record Statuses(Status pdh, boolean locked, boolean current, boolean erased) {

        /**
         * The default value: published, unlocked, current and not erased.
         *
         * @return  A non-<code>null</code> value representing document status.
         */
        static final Statuses createDefault() {
            return new Statuses(Status.PUBLISHED, false, true, false);
        }

        /**
         * Creates and returns the bookkeeping description for the {@link Status} of the given
         * entry.
         *
         * @param   entry
         *          The entry to get the status of.
         *
         * @return  A new instance.
         */
        static final Statuses createInstance(final Entry entry) {

            final Set<Status> statuses = entry.getStatuses();
            return new Statuses(
                    pdh(statuses), statuses.contains(Status.LOCKED), statuses.contains(Status.CURRENT),
                    statuses.contains(Status.ERASED));
        }

        /**
         * Creates and returns the bookkeeping description for the {@link Status} of the given
         * file.
         *
         * @param   file
         *          The file to get the status of.
         *
         * @return  A new instance.
         */
        static final Statuses createInstance(final com.bralatix.sdk.File file) {

            final Set<Status> statuses = file.getStatuses();
            return new Statuses(pdh(statuses), statuses.contains(Status.LOCKED), statuses.contains(
                    Status.CURRENT), statuses.contains(Status.ERASED));
        }

        static final Status pdh(final Set<Status> statuses) {

            // Hidden wins over draft, and draft over published, when a status set holds more than
            // one.
            if (statuses.contains(Status.HIDDEN)) {
                return Status.HIDDEN;
            }
            if (statuses.contains(Status.DRAFT)) {
                return Status.DRAFT;
            }
            return Status.PUBLISHED;
        }

        public final boolean isDraft() { return this.pdh == Status.DRAFT; }
    }

    /**
     * Builds an instance of the standard fields.
     *
     * @param   <T>
     *          The document concrete subtype.
     */
    private static abstract class Builder<T> {

        final T document;

        final Statuses statuses;

        final ArrayList<String> projread = new ArrayList<>();

        Integer projid;

        /*
         * These are always the same length and corresponding.
         */
        List<Long> labellist;

        List<String> taglist;

        String uniqueId;

        Builder(final T document, final Statuses statuses) {

            this.document = document;
            this.statuses = statuses;
        }

        public final StandardComputedFields build() {

            return new StandardComputedFields(getDocumentIdForSearchIndex(),
                    statuses, uniqueId, projread, projid, labellist, taglist);
        }

        final void applyUniqueId(final Entry entry) {

            final TractionId id = entry.getTractionId();

            // The unique id joins fqid, status character and id with '-', so the same entry yields
            // different ids in each publication state.
            uniqueId = StringUtil
                    .join(Arrays.<Object>asList(id.getFqid(), statuses.pdh().getChar(), id), '-');
        }

        final void applyLabels(final Entry entry) {

            labellist = new ArrayList<>();
            taglist = new ArrayList<>();

            final LabelIterator labels = entry.getAllLabels().getNormal();
            while (labels.hasNext()) {

                final Label label = labels.nextLabel();
                final Long id = label.getLabelName().getId();
                final String proj = String.valueOf(label.getLabelName().getProject().getId());
                final String tag = label.getLabelName().getLocalName();

                // Label ids are deduplicated, and a tag is added only with its id, keeping both
                // lists the same length and in step.
                if (!labellist.contains(id)) {
                    labellist.add(id);
                    taglist.add(tag);
                }

                // Draft documents get no readable project entries from labels. Because only the
                // plain id is checked, a project already added contributes its "d" and plain
                // entries once.
                if (!statuses.isDraft() && !projread.contains(proj)) {
                    projread.add(proj + "d");
                    projread.add(proj);
                }
            }
        }

        final void applyReadPermissions() {

            final User creator = getCreator();
            if (creator != null) {
                // The creator entry has the form project id, "a", user id; for example 12a345.
                projread.add(projid + "a" + creator.getId());
            }

            // The owning project's "d" entry is added only if its plain id is not already present;
            // drafts never get the plain id.
            if (!projread.contains(String.valueOf(projid))) {
                projread.add(projid + "d");
                if (!statuses.isDraft()) {
                    projread.add(projid.toString());
                }
            }
        }

        abstract User getCreator();

        abstract String getDocumentIdForSearchIndex();
    }

    private static final class BuilderForEntry extends Builder<Entry> {

        public static final BuilderForEntry createInstance(final Entry entry) {

            final BuilderForEntry builder = new BuilderForEntry(
                    entry, Statuses.createInstance(entry));
            // populate must run before build, since build reads the fields it fills.
            builder.populate();

            return builder;
        }

        private BuilderForEntry(final Entry entry, final Statuses statuses) {
            super(entry, statuses);
        }

        private final void populate() {

            // projid is set before applyReadPermissions, which concatenates and dereferences it.
            projid = document.getTractionId().getProject().getId();

            applyUniqueId(document);
            applyLabels(document);
            applyReadPermissions();
        }

        @Override
        final User getCreator() {

            // For drafts the latest update author counts as creator, not the original author.
            if (statuses.isDraft()) {
                return document.getUpdateAuthor();
            }
            return document.getAuthor();
        }

        @Override
        final String getDocumentIdForSearchIndex() { return document.getDocumentIdForSearchIndex(); }
    }

    private static final class BuilderForFile extends Builder<com.bralatix.sdk.File> {

        public static final BuilderForFile createInstance(final com.bralatix.sdk.File file) {

            final BuilderForFile builder = new BuilderForFile(file,
                    Statuses.createInstance(file));
            builder.populate();

            return builder;
        }

        private BuilderForFile(final com.bralatix.sdk.File file, final Statuses statuses) {
            super(file, statuses);
        }

        private final void populate() {

            final Project project = document.getProject();
            if (project == null) {

                Debug.logWarning("Unable to identify a space for " + String.valueOf(document));
                // Without a project the builder stops early, leaving projid, labels and read
                // permissions empty or null.
                return;
            }

            projid = project.getId();

            if (document.hasEntry()) {
                try {
                    // A failure loading the owning entry only drops label data; read permissions
                    // are still applied.
                    applyLabels(document.getOwningEntry(document.getContext()
                            .getDefaultJournalRequest()));
                } catch (final Exception e) {
                    Debug.logWarning(Debug.extsearch, e,
                            "Failed to load entry associated with " + String.valueOf(document));
                }
            }

            applyReadPermissions();
        }

        @Override
        final User getCreator() {

            // The creator falls back from created-by to owner to last modifier, and may still be
            // null.
            User creator = document.getCreatedBy();
            if (creator != null) {
                return creator;
            }

            creator = document.getOwner();
            if (creator != null) {
                return creator;
            }

            return document.getLastModifiedBy();
        }

        @Override
        final String getDocumentIdForSearchIndex() { return document.getDocumentIdForSearchIndex(); }
    }

    /** The document's status bits. */
    private final Statuses statuses;

    private final String uniqueId;

    private final List<String> projRead;

    private final Integer projId;

    /**
     * The document's label ids, parallel to {@link #tagsList}.
     */
    private final List<Long> labelsList;

    private final List<String> tagsList;

    private StandardComputedFields(final String docId, final Statuses statuses,
            final String uniqueId, final List<String> projRead, final Integer projId,
            final List<Long> labelsList, final List<String> tagsList) {

        this.docId = docId;
        this.statuses = statuses;
        this.uniqueId = uniqueId;
        this.projRead = projRead;
        this.projId = projId;
        this.labelsList = labelsList;
        this.tagsList = tagsList;
    }

    @Override
    public final String toString() { return "StandardComputedFields for " + this.docId; }

    public final List<String> getStatusField() {

        final List<String> ret = new ArrayList<>(4);

        // There is always a value to record here.
        ret.add(String.valueOf(statuses.pdh().getChar()));
        // A lock character is always recorded, either locked or unlocked, so the list holds two or
        // three values.
        ret.add(String.valueOf(statuses.locked() ? Status.LOCKED.getChar() : Status.UNLOCKED.getChar()));
        if (statuses.erased()) {
            ret.add(String.valueOf(Status.ERASED.getChar()));
        }

        return ret;
    }

    public final Status getPdhStatus() { return this.statuses.pdh(); }

    public final String getUniqueId() { return this.uniqueId; }

    public final List<String> getProjReadField() { return this.projRead; }

    public final Integer getProjIdField() { return this.projId; }

    public final List<Long> getLabelsField() { return this.labelsList; }

    public final List<String> getTagsField() { return this.tagsList; }
}
