/*
 * Represents one project and resolves projects by id or name through tsiDb.Meta, keeping a global
 * and an invalid singleton. Name and id lookups first confirm Meta is initialized; a null name or
 * any UUID skips Meta and yields the invalid project. The id-building and label-name methods pass
 * this project to the shared atom factory from TsiDbAtomUtil.atoms(). Label groups come from a
 * list of type names in Meta, and reference types come from this project's XRefPanel verbs
 * converted through TsiDbReferenceType.fromXRefVerb. Read-only state and the last entry index are
 * read from Meta using the project id.
 */
package tsi.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.SimpleStaticUniqueProjectIdentifier;
import core.traction.journal.atom.UniqueProjectIdentifier;
import core.traction.sdk.LabelGroup_;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.LabelNameSet_;
import tsi.tsiDb;
import tsi.view.XRefPanel;
import tsi.view.XRefVerb;

public class TsiDbProject extends Project_ {

    // caches of the singletons that always exist
    private static final TsiDbProject GLOBAL = new TsiDbProject(
            SimpleStaticUniqueProjectIdentifier.forGlobal()),
            INVALID = new TsiDbProject(SimpleStaticUniqueProjectIdentifier.forInvalid());

    public static final TsiDbProject global() {
        return GLOBAL;
    }

    public static final TsiDbProject invalid() {
        return INVALID;
    }

    /**
     * The Meta initialization check runs before the lookup; the method is declared to throw
     * IllegalStateException.
     */
    public static final TsiDbProject forProjectId(int id)
            throws IllegalStateException {
        TsiDbAtomUtil.checkTsiDbMetaInitializedX();
        return tsiDb.Meta.getProjectForId(id);
    }

    public static final TsiDbProject forProjectName(String name)
            throws IllegalStateException {
        // Returning here avoids the Meta check, so a null name works even before Meta is
        // initialized.
        if (name == null) {
            return invalid();
        }

        TsiDbAtomUtil.checkTsiDbMetaInitializedX();
        return tsiDb.Meta.getProjectForName(name);
    }

    /**
     * Every UUID, including null, maps to the invalid project.
     */
    public static final TsiDbProject forProjectUuid(UUID uuid) {
        return invalid();
    }

    /**
     * Builds a fresh instance on each call from the given id and name without consulting Meta or
     * the singletons.
     */
    public static final TsiDbProject forProjInfo(int id, String name) {
        return new TsiDbProject(new SimpleStaticUniqueProjectIdentifier(id, name, null));
    }


    protected TsiDbProject(UniqueProjectIdentifier id) {
        super(id);
    }

    @Override
    public boolean isReadOnly() {
        // if the current project is read-only - nobody can modify anything
        if (!id.isValid()) {
            return true;
        }

        return tsiDb.Meta.isProjectReadOnly((short) id.getId());
    }
    @Override
    public LabelGroup[] getLabelGroups(Context context) {
        
        Vector<String> types = tsiDb.Meta.getList("", 0, false);
        int sz = CollectionsUtil.size(types);
        LabelGroup_[] ret = new LabelGroup_[sz];
        
        for (int i = 0; i < sz; i++) {
            String curtype = types.elementAt(i);
            // The context is cast to Context_, so any other Context implementation throws
            // ClassCastException here; one group is created per type name, in list order.
            ret[i] = new LabelGroup_(
                    curtype,
                    this,
                    (Context_)context
                    );
        }
        
        return ret;
    }

    @Override
    public ReferenceType[] getReferenceTypes(Context context) {
        // One reference type per verb, in verb order.
        XRefVerb[] verbs = XRefPanel.getAllVerbs(getId());
        ReferenceType[] ret = new ReferenceType[verbs.length];
        for (int i = 0; i < verbs.length; i++) {
            ret[i] = TsiDbReferenceType.fromXRefVerb(verbs[i]);
        }
        return ret;
    }
    
    @Override
    public ReferenceType[] getReferenceTypesForEdit(Context context) {
        XRefVerb[] verbs = XRefPanel.getAllVerbs(getId());
        List<TsiDbReferenceType> ret = new ArrayList<TsiDbReferenceType>();
        // Only verbs whose code is editable in principle are kept, in their original order.
        for (XRefVerb v : verbs) {
            TsiDbReferenceType ref = TsiDbReferenceType.fromXRefVerb(v);
            if (ref.getCode().isManuallyEditableInPrinciple()) {
                ret.add(ref);
            }
        }
        return ret.toArray(new TsiDbReferenceType[ret.size()]);
    }

    @Override
    public TsiDbTractionId getId(int entry, int id, int type) {
        return TsiDbAtomUtil.atoms().getId(this, entry, id, type);
    }

    @Override
    public TsiDbTractionId getEntryId(int entryNumber) {
        return TsiDbAtomUtil.atoms().getEntryId(this, entryNumber);
    }

    @Override
    public TsiDbTractionId getItemId(int entryNumber, int itemId) {
        return TsiDbAtomUtil.atoms().getItemId(this, entryNumber, itemId);
    }

    @Override
    public TsiDbTractionId getItemNumberId(int entryNumber, int itemNumber) {
        return TsiDbAtomUtil.atoms().getItemNumberId(this, entryNumber, itemNumber);
    }

    @Override
    public TsiDbTractionId getAttachmentId(int entryNumber, int attachmentId) {
        return TsiDbAtomUtil.atoms().getAttachmentId(this, entryNumber, attachmentId);
    }

    @Override
    public TsiDbTractionId getSectionId(int entry, String sectionId) {
        return TsiDbAtomUtil.atoms().getSectionId(this, entry, sectionId);
    }

    @Override
    public TsiDbLabelName getLabelName(String name) {
        return TsiDbAtomUtil.atoms().getLabelName(this, name);
    }

    @Override
    public TsiDbLabelName getLabelName(RsProjectTypeValue value) {
        return TsiDbAtomUtil.atoms().getLabelName(this, value);
    }

    @Override
    public TsiDbLabelName getLabelName(LabelType type, String name) {
        return TsiDbAtomUtil.atoms().getLabelName(this, type, name);
    }

    /**
     * Uses the raw numeric id from the identifier rather than passing this project object.
     */
    @Override
    public long fqid(int entryId) {
        return TsiDbAtomUtil.atoms().fqid(id.getId(), entryId);
    }

    @Override
    public final LabelNameSet getLabelNameSet(Context_ ctx, String groupName) {
        return new LabelNameSet_(ctx, this, groupName);
    }
    

    @Override
    public final int getLastEntryId() {
        // An invalid project reports -1 without querying Meta.
        if (isValid()) {
            return tsiDb.Meta.getLastIndex(getId());
        } else {
            return -1;
        }
    }

}
