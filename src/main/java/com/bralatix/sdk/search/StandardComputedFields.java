package com.bralatix.sdk.search;

import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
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
 * A utility for calculating various standard fields that
 * we add to the search index document.
 *
 * These are computed fields that aren't used to display values directly,
 * but are used for searching and filtering results.
 *
 * These computed fields include:
 * - projread: An array of fields that control read access based on the space.
 *             This includes a special element granting the creator access
 *             to un-published entries and files.
 * - projid: The id of the space.
 * - labels: An array of unique numeric label ids placed on the entry, or on
 *           the owning entry of a file.
 * - tags: The local names of those labels.
 * - unique_id: A value that uniquely identifies every document type that
 *              we index. It is computed from the fqid, pdh and traction id.
 * - status: An array of single letter values for the published, draft or
 *           hidden status, the locked or unlocked status and the erased status.
 */
public final class StandardComputedFields {

    /**
     * Get an instance of the utility class for a Entry or File.
     *
     * If the parameter isn't recognized, then the standard computed fields are
     * still computed with default values and a warning is logged.
     *
     * @param document The document to get data from.
     * @return A utility class instance for computing/fetching the standard
     *         computed search fields.
     */
    public static final StandardComputedFields getInstance(Document document) {

        // Files are tested after entries; any other document type falls through to the default
        // values below.
        if (document instanceof Entry) {
            return BuilderForEntry.createInstance((Entry) document).build();
        } else if (document instanceof File) {
            return BuilderForFile.createInstance((File) document).build();
        }

        // The fallback still yields a document id and default statuses so indexing can go on, but
        // it has no read-access values, space id, labels or tags.
        Debug.logWarning("Unable to determine standard computed search indexing document fields for "+document+".");

        // The null lists and ids here are passed through to the getters unchanged, so callers of
        // this fallback receive null rather than empty lists.
        return new StandardComputedFields(
            document.getDocumentIdForSearchIndex(),
            Statuses.createDefault(),
            null, // unique id
            null, // project-read (aka search-auth)
            null, // project id
            null, // labels list
            null // tags (not "labels") for the label list ids
        );
    }

    /**
     * Helper record that groups the status flags of an entry or file so
     * that the different builder subclasses can both use the
     * same field names and logic.
     */
    private record Statuses(
        Status pdh, // draft, hidden or published
        boolean locked,
        boolean current,
        boolean erased
    ) {

        /**
         * Creates a default with published, unlocked, current and
         * not erased statuses.
         */
        static final Statuses createDefault() {
            // Published, unlocked, current and not erased, matching what pdh() returns when no P,
            // D or H status is present.
            return new Statuses(
                Status.PUBLISHED,
                false,
                true,
                false
            );
        }


        /**
         * Extract the standard statuses from an entry.
         */
        static final Statuses createInstance(Entry entry) {
            Set<Status> statuses = entry.getStatuses();
            return new Statuses(
                pdh(statuses),
                statuses.contains(Status.LOCKED),
                statuses.contains(Status.CURRENT),
                statuses.contains(Status.ERASED)
            );
        }

        /**
         * Extract the standard statuses from a file.
         */
        static final Statuses createInstance(File file) {
            Set<Status> statuses = file.getStatuses();
            return new Statuses(
                pdh(statuses),
                statuses.contains(Status.LOCKED),
                statuses.contains(Status.CURRENT),
                statuses.contains(Status.ERASED)
            );
        }

        /**
         * Returns the one P,D or H status value and falls back to
         * returning Status.PUBLISHED as the default status.
         */
        static final Status pdh(Set<Status> statuses) {
            // Hidden is checked before draft, so a set holding both is treated as hidden. A set
            // with neither counts as published.
            if (statuses.contains(Status.HIDDEN)) {
                return Status.HIDDEN;
            } else if (statuses.contains(Status.DRAFT)) {
                return Status.DRAFT;
            }
            return Status.PUBLISHED;
        }


        /**
         * @return True if the entry or file is only a draft
         *         or False if it's hidden or published.
         */
        public final boolean isDraft() {
            if (pdh == Status.DRAFT) {
                return true;
            }
            return false;
        }
    }


    /**
     * Common builder base class for entry and file.
     */
    private static abstract class Builder<T> {

        // the document being indexed
        final T document;

        // the statuses of the document
        final Statuses statuses;

        // list initialized by default
        final ArrayList<String> projread = new ArrayList<>();

        // not final: starts null
        Integer projid;

        // not final: starts null
        List<Long> labellist;

        // not final: starts null
        List<String> taglist;

        // not final: starts null
        String uniqueId;

        Builder(T document, Statuses statuses) {
            this.document = document;
            this.statuses = statuses;
        }

        public final StandardComputedFields build() {

            // The lists are handed over as they are, so each result owns the lists its builder
            // filled. Fields that populate() never set stay null.
            return new StandardComputedFields(
                getDocumentIdForSearchIndex(),
                statuses,
                uniqueId,
                projread,
                projid,
                labellist,
                taglist
            );
        }

        /*
        * Create a composite string ID that includes Fqid, Pdh status and
        * Traction Id so that the search results for all object types are uniquely
        * identified.
        */
        final void applyUniqueId(Entry entry) {
            TractionId id = entry.getTractionId();
            // The result has the form "<fqid>-<pdh char>-<id>". It joins the fqid, the
            // single-letter P, D or H status and the Traction id with '-'.
            uniqueId = StringUtil.join(Arrays.asList(
                id.getFqid(),
                statuses.pdh().getChar(),
                id
            ), '-');
        }


        /**
         * Both lists are replaced rather than appended to, so each call starts fresh. labellist
         * and taglist stay index-aligned: a tag is added only together with its id.
         */
        final void applyLabels(Entry entry) {

            // NOTE: this is special-cased to ONLY list NORMAL labels
            this.labellist = new ArrayList<>();
            this.taglist = new ArrayList<>();

            LabelIterator labels = entry.getAllLabels().getNormal();
            while (labels.hasNext()) {
                Label label = labels.next();
                // the local name leaves out the project/space name
                Long id = label.getLabelName().getId();
                String proj = String.valueOf(label.getLabelName().getProject().getId());
                String tag = label.getLabelName().getLocalName();

                // An id seen before is skipped, so the same label reached twice yields one id and
                // one tag.
                if (!this.labellist.contains(id)) {
                    this.labellist.add(id);
                    this.taglist.add(tag);
                }

                // add the label's space to the read field if the entry/file is not a
                // draft (a hidden or published).
                if (!statuses.isDraft() && !this.projread.contains(proj)) {
                    // "<space>d" is added before "<space>" to keep the same order as
                    // applyReadPermissions().
                    this.projread.add(proj+"d");
                    this.projread.add(proj);
                }
            }
        }

        /**
         * This relies on projid having been set and on applyLabels() having already run. Otherwise
         * the check below cannot see label spaces and would add them a second time.
         */
        final void applyReadPermissions() {

            User creator = getCreator();
            if (creator != null) {
                // The creator value is "<projid>a<userId>". It is added whatever the status, so a
                // creator can still find a draft.
                this.projread.add(projid+"a"+creator.getId()+"");
            }


            /*
             * Unless the space was already added through the labels:
             *
             * 1. Add <spaceId>d to this field to show the entry only
             * to project members.
             * 2. If it's NOT a draft, add the <spaceId> to this field
             * to allow any user to see the entry.
             */
            if (!this.projread.contains(String.valueOf(projid))) {
                this.projread.add(projid+"d");
                if (!statuses.isDraft()) {
                    this.projread.add(projid.toString());
                }
            }
        }

        /**
         * @return An identifier, unique to this object for indexing.
         */
        abstract String getDocumentIdForSearchIndex();

        /**
         * Get the current, preferred "creator" of the object to grant read access,
         * even if the document is a draft.
         *
         * @return The user who is the "creator" for direct draft read access.
         */
        abstract User getCreator();

    }


    /**
     * Builder for extracting the computed fields from an entry.
     *
     */
    private static final class BuilderForEntry extends Builder<Entry> {

        public static final BuilderForEntry createInstance(Entry entry) {
            BuilderForEntry builder = new BuilderForEntry(
                entry,
                Statuses.createInstance(entry));
            builder.populate();
            return builder;
        }

        private BuilderForEntry(Entry entry, Statuses statuses) {
            super(entry, statuses);
        }

        private final void populate() {
            // projid must be set before the steps below, because applyReadPermissions() builds its
            // values from it.
            this.projid = document.getTractionId().getProject().getId();
            // labels have to be calculated before we grant direct
            // read access to the creator as a final step.
            applyUniqueId(document);
            // This must run before applyReadPermissions(). That method skips the document's own
            // space when the labels already added it.
            applyLabels(document);

            applyReadPermissions();
        }

        @Override
        final String getDocumentIdForSearchIndex() {
            return document.getDocumentIdForSearchIndex();
        }


        /**
         * Gets the user that is loosely defined as the “creator” of the
         * entry. If the state is a draft, we use the update author
         * for direct draft document access.
         */
        @Override
        final User getCreator() {
            // For drafts the update author is treated as the creator; otherwise the original
            // author is used.
            if (statuses.isDraft()) {
                return document.getUpdateAuthor();
            }
            return document.getAuthor();
        }
    }


    /**
    * Builder for extracting the computed fields from a file.
    *
    * If the file has an owning entry, the labels of that entry are
    * tied to the file's search permissions.
    */
    private static final class BuilderForFile extends Builder<File> {

        public static final BuilderForFile createInstance(File file) {
            BuilderForFile builder = new BuilderForFile(
                file,
                Statuses.createInstance(file));
            builder.populate();
            return builder;
        }

        private BuilderForFile(File file, Statuses statuses) {
            super(file, statuses);
        }

        private final void populate() {

            // must happen first, all other calls will use
            // the project id.
            Project project = document.getProject();
            // Without a space nothing else can be computed. The result then has an empty projread
            // list and null space id, labels, tags and unique id.
            if (project == null) {
                Debug.logWarning("Unable to identify a space for "+document);
                return;
            }
            this.projid = project.getId();

            // labels have to be calculated before we grant direct
            // read access to the creator as a final step.
            if (document.hasEntry()) {
                // A failure loading the owning entry is only logged. The file is still indexed
                // with read access from its own space but without labels, and labellist/taglist
                // stay null.
                try {
                    applyLabels(document.getOwningEntry(document.getContext().getDefaultJournalRequest()));
                } catch (Exception e) {
                    Debug.logWarning(Debug.extsearch, e, "Failed to load entry associated with "+document);
                }
            }

            // Read permissions are applied even when there is no owning entry or it failed to
            // load.
            applyReadPermissions();
        }

        @Override
        final String getDocumentIdForSearchIndex() {
            return document.getDocumentIdForSearchIndex();
        }

        /**
         * Gets the user that is loosely defined as the “creator” of the
         * file: the creator, else the owner, else the last modifier.
         */
        @Override
        final User getCreator() {
            // The fallback order is creator, then owner, then last modifier. This can still return
            // null, in which case no creator value is added.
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
    }



    private final String docId;

    private final Statuses statuses;

    private final String uniqueId;
    private final List<String> projRead;
    private final Integer projId;
    private final List<Long> labelsList;
    private final List<String> tagsList;

    /**
     * Called by the builders and by the default fallback in
     * {@link #getInstance(Document)}.
     */
    private StandardComputedFields(
        String docId,
        Statuses statuses,

        String uniqueId,
        List<String> projRead,
        Integer projId,
        List<Long> labelsList,
        List<String> tagsList) {

        this.docId = docId;
        this.statuses = statuses;
        this.uniqueId = uniqueId;
        this.projRead = projRead;
        this.projId = projId;
        this.labelsList = labelsList;
        this.tagsList = tagsList;
    }

    @Override
    public final String toString() {
        return "StandardComputedFields for "+docId;
    }

    public final List<String> getStatusField() {
        // At most three values are added: the P/D/H letter, the locked or unlocked letter, and the
        // erased letter only when erased. Current is not reported.
        List<String> ret = new ArrayList<>(4);
        ret.add(statuses.pdh().getChar()+"");
        ret.add((statuses.locked() ? Status.LOCKED : Status.UNLOCKED).getChar() +"");
        if (statuses.erased()) {
            ret.add(Status.ERASED.getChar()+"");
        }
        return ret;
    }

    public final Status getPdhStatus() {
        return statuses.pdh();
    }

    public final String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return The space read-access values for the search auth check.
     */
    public final List<String> getProjReadField() {
        // The live builder list is returned, so any change by a caller alters this object's value.
        return projRead;
    }

    /**
     * @return The id of the space.
     */
    public final Integer getProjIdField() {
        return projId;
    }

    /**
     * @return List of unique label ids.
     */
    public final List<Long> getLabelsField() {
        return labelsList;
    }

    /**
     * @return List of unique label names.
     */
    public final List<String> getTagsField() {
        return tagsList;
    }

}
