/*
 * Project atom for split-XML journals, identified by the UniqueProjectIdentifier handed to
 * Project_. Its methods take the same keys as DirectSplitXmlAtomFactory's methods that accept a
 * SplitXmlProject, with this project implied. There are three kinds: per-context label-group and
 * reference-type views, traction-id builders keyed by entry number, and label-name lookups. It
 * also converts a local entry id to the fully qualified form.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.ReferenceType;

import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.UniqueProjectIdentifier;

import java.util.List;
import java.util.SequencedSet;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;

public final class SplitXmlProject extends Project_ {


    public SplitXmlProject(UniqueProjectIdentifier id) {
        super(id);
    }

    public boolean isReadOnly() {
        return false;
    }


    /**
     * Returned as a SequencedSet, so callers get the groups in a defined order and without
     * duplicates.
     */
    public final SequencedSet<? extends LabelGroup> getLabelGroups(Context context) {
        throw new NotQuiteImplementedException();
    }

    public final List<? extends ReferenceType> getReferenceTypes(Context context) {
        throw new NotQuiteImplementedException();
    }

    public final List<? extends ReferenceType> getReferenceTypesForEdit(Context context) {
        throw new NotQuiteImplementedException();
    }

    public final LabelNameSet getLabelNameSet(Context_ ctx, String groupName) {
        throw new NotQuiteImplementedException();
    }


    /**
     * Generic form behind the specific builders below: entry number, sub-id and id type, matching
     * the factory's getId(project, entryNumber, subId, idType).
     */
    public final TractionId_ getId(int entry, int id, int type) {
        throw new NotQuiteImplementedException();
    }

    public final TractionId_ getEntryId(int entryNumber) {
        throw new NotQuiteImplementedException();
    }

    public final TractionId_ getItemId(int entryNumber, int itemId) {
        throw new NotQuiteImplementedException();
    }

    public final TractionId_ getItemNumberId(int entryNumber, int itemNumber) {
        throw new NotQuiteImplementedException();
    }

    public final TractionId_ getAttachmentId(int entryNumber, int attachmentId) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Unlike the other builders, a section is keyed by a String id rather than an int.
     */
    public final TractionId_ getSectionId(int entry, String sectionId) {
        throw new NotQuiteImplementedException();
    }


    public final LabelName_ getLabelName(String name) {
        throw new NotQuiteImplementedException();
    }

    public final LabelName_ getLabelName(RsProjectTypeValue value) {
        throw new NotQuiteImplementedException();
    }

    public final LabelName_ getLabelName(LabelType topic, String name) {
        throw new NotQuiteImplementedException();
    }

    /**
     * Project-scoped counterpart of the factory's fqid(projectId, entryId).
     */
    public final long fqid(int entryId) {
        throw new NotQuiteImplementedException();
    }

    public final int getLastEntryId() {
        throw new NotQuiteImplementedException();
    }
}
