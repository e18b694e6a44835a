package tsi.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.util.SequencedSetUtil;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.journal.atom.SimpleStaticUniqueProjectIdentifier;
import core.traction.journal.atom.UniqueProjectIdentifier;
import core.traction.sdk.LabelGroup_;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.SequencedSet;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.TsiDbLabelNameSet;
import tsi.tsiDb;
import tsi.view.XRefPanel;

/**
 * Concrete implementation of {@link Project} for tsiDb.
 *
 * @see Project
 */
public class TsiDbProject extends Project_ {
    /**
     * A 'global' project instance; for labels, etc., which aren't
     * project-specific.
     */
    private static final TsiDbProject GLOBAL = new TsiDbProject(SimpleStaticUniqueProjectIdentifier.forGlobal());
    /**
     * Invalid project instance.
     */
    private static final TsiDbProject INVALID = new TsiDbProject(SimpleStaticUniqueProjectIdentifier.forInvalid());

    /**
     * Get the singleton global project atom.
     * @return The global atom project
     */
    public static final TsiDbProject global() {
        return GLOBAL;
    }

    /**
     * Get the invalid project.
     *
     * @return The invalid instance
     */
    public static final TsiDbProject invalid() {
        return INVALID;
    }

    /**
     * Get the tsiDb project instance for the passed ID. This will lookup the
     * project from meta.
     *
     * @param id The project ID
     * @return The instance or {@link #invalid()}
     * @throws IllegalStateException If tsiDb is not ready
     */
    public static final TsiDbProject forProjectId(final int id) throws IllegalStateException {
        // This throws IllegalStateException before the lookup if Meta is not set yet.
        TsiDbAtomUtil.checkTsiDbMetaInitializedX();
        return tsiDb.Meta.getProjectForId(id);
    }

    /**
     * Get the tsiDb project instance for the passed name. This will lookup the
     * project from meta.
     *
     * @param name The project name
     * @return The instance or {@link #invalid()}
     * @throws IllegalStateException If tsiDb is not ready
     */
    public static final TsiDbProject forProjectName(final String name) throws IllegalStateException {
        // A null name returns invalid() before the Meta check, so it works even while tsiDb is
        // uninitialised.
        if (name == null) {
            return invalid();
        }

        TsiDbAtomUtil.checkTsiDbMetaInitializedX();
        return tsiDb.Meta.getProjectForName(name);
    }

    /**
     * Get the tsiDb project instance for the passed UUID. Not supported; always
     * returns {@link #invalid()}.
     *
     * @param uuid The project UUID
     * @return {@link #invalid()}
     */
    public static final TsiDbProject forProjectUuid(final UUID uuid) {
        return invalid();
    }

    /**
     * Get the tsiDb project instance for the passed ID without needing to check.
     *
     * @param id The project ID
     * @param name The project name
     * @return The instance
     */
    public static final TsiDbProject forProjInfo(final int id, final String name) {
        // This makes a new instance from the given values without checking that the project
        // exists.
        return new TsiDbProject(new SimpleStaticUniqueProjectIdentifier(id, name, null));
    }

    /**
     * Initialize with the ID.
     *
     * @param id The ID
     */
    protected TsiDbProject(final UniqueProjectIdentifier id) {
        super(id);
    }

    @Override
    public boolean isReadOnly() {
        // Invalid projects are read-only without consulting Meta, so this is safe for INVALID
        // before tsiDb is initialised.
        if (!id.isValid()) {
            return true;
        }
        // Meta takes a short, so the project ID is narrowed to 16 bits here.
        return tsiDb.Meta.isProjectReadOnly((short) id.getId());
    }

    @Override
    public final SequencedSet<? extends LabelGroup> getLabelGroups(final Context context) {
        // This reads the type names from Meta; a null or empty list gives an empty set rather than
        // null.
        final var typeNames = tsiDb.Meta.getList("", 0, false);

        if (CollectionsUtil.isNullOrEmpty(typeNames)) {
            return SequencedSetUtil.emptySequencedSet();
        } else {
            // The context must be a Context_; any other Context throws ClassCastException.
            final var ctx = (Context_) context;

            // LinkedHashSet keeps the order Meta returned and drops groups that compare equal.
            return typeNames.stream()
                    .map(typeName -> new LabelGroup_(typeName, this, ctx))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }
    }

    @Override
    public List<? extends ReferenceType> getReferenceTypes(final Context context) {
        return referenceTypes().collect(Collectors.toList());
    }

    @Override
    public List<? extends ReferenceType> getReferenceTypesForEdit(final Context context) {
        // Only types whose code allows manual editing are offered for editing. getReferenceTypes()
        // returns every type.
        return referenceTypes()
                .filter(type -> type.getCode().isManuallyEditableInPrinciple())
                .collect(Collectors.toList());
    }

    @Override
    public TsiDbTractionId getId(final int entry, final int id, final int type) {
        // All ID, label name and fqid helpers delegate to the current journal's factory, with this
        // project as the scope.
        return TsiDbAtomUtil.atoms().getId(this, entry, id, type);
    }

    @Override
    public TsiDbTractionId getEntryId(final int entryNumber) {
        return TsiDbAtomUtil.atoms().getEntryId(this, entryNumber);
    }

    @Override
    public TsiDbTractionId getItemId(final int entryNumber, final int itemId) {
        return TsiDbAtomUtil.atoms().getItemId(this, entryNumber, itemId);
    }

    @Override
    public TsiDbTractionId getItemNumberId(final int entryNumber, final int itemNumber) {
        return TsiDbAtomUtil.atoms().getItemNumberId(this, entryNumber, itemNumber);
    }

    @Override
    public TsiDbTractionId getAttachmentId(final int entryNumber, final int attachmentId) {
        return TsiDbAtomUtil.atoms().getAttachmentId(this, entryNumber, attachmentId);
    }

    @Override
    public TsiDbTractionId getSectionId(final int entry, final String sectionId) {
        return TsiDbAtomUtil.atoms().getSectionId(this, entry, sectionId);
    }

    @Override
    public TsiDbLabelName getLabelName(final String name) {
        return TsiDbAtomUtil.atoms().getLabelName(this, name);
    }

    @Override
    public TsiDbLabelName getLabelName(final RsProjectTypeValue value) {
        return TsiDbAtomUtil.atoms().getLabelName(this, value);
    }

    @Override
    public TsiDbLabelName getLabelName(final LabelType type, final String name) {
        return TsiDbAtomUtil.atoms().getLabelName(this, type, name);
    }

    @Override
    public long fqid(final int entryId) {
        return TsiDbAtomUtil.atoms().fqid(id.getId(), entryId);
    }

    @Override
    public LabelNameSet getLabelNameSet(final Context_ ctx, final String groupName) {
        return new TsiDbLabelNameSet(ctx, this, groupName);
    }

    @Override
    public int getLastEntryId() {
        // Invalid projects answer -1 without touching Meta.
        if (isValid()) {
            return tsiDb.Meta.getLastIndex(getId());
        }

        return -1;
    }

    /**
     * Get reference types for this project.
     *
     * @return The reference types
     */
    protected Stream<TsiDbReferenceType> referenceTypes() {
        // A new stream is built from the XRef verbs on every call, so callers may consume it once
        // each.
        return Arrays.stream(XRefPanel.getAllVerbs(getId()))
                .map(TsiDbReferenceType::fromXRefVerb);
    }
}
