/*
 * Keeps a reader's resume state across runs: the journal id, the file position, which users,
 * projects and label names have already been met, and each project's draft-support flag. It is
 * saved and loaded as XML through JAXB field access, so the sets and maps are written along with
 * the plain fields. The seen methods both test and record, so each returns false the first time an
 * id is met and true afterwards.
 */
package core.traction.util.journal;

import com.bralatix.sdk.util.JAXBCodec;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

import tsi.admin.TsiDbAdminFactory;
import tsi.atom.TsiDbAtomFactory;
import tsi.atom.TsiDbAtomUtil;

/**
 * A container class that tracks data so that the TsiDbReader can be stopped and started.
 * 
 * This is controlled entirely by the caller using the API.
 * 
 * 
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public final class TsiDbReaderData {

    /**
     * Shared codec bound to this class alone.
     */
    public static final JAXBCodec<TsiDbReaderData> xml = JAXBCodec
            .forClassArray(new Class[]{TsiDbReaderData.class});

    private String journalUuid;
    /**
     * Holds one less than the position passed to recordSeekPosition.
     */
    private long seekPosition = 0;
    private HashSet<Integer> seenUserIds = new HashSet<Integer>();
    /**
     * Highest project id met so far; the constructor sets it to -1, so project 0 still counts as
     * new.
     */
    private int lastProjectCreated;
    private HashMap<Integer, Integer> projId2lastLabelNameId = new HashMap<Integer, Integer>();
    private HashMap<Integer, Boolean> projId2draftSupported = new HashMap<Integer, Boolean>();

    public static TsiDbReaderData loadFromFile(File readerDataFile, TsiDbReaderLog log)
            throws IOException {
        return xml.load(readerDataFile, null);
    }

    public final void saveToFile(File readerDataFile, TsiDbReaderLog log) throws IOException {
        xml.save(this, readerDataFile, log.err);
        log.status.println("Successfully wrote reader data to ", readerDataFile);
        log.status.println("Please use this file if you want to export later starting where this export finished.");
    }

    public TsiDbReaderData() {
        this.lastProjectCreated = -1;
    }

    public final String getJournalUuid() {
        return journalUuid;
    }

    public final void recordJournalUuid(String journalUuid) {
        this.journalUuid = journalUuid;
    }

    public final long getJournalFileSeekPosition() {
        return seekPosition;
    }

    /**
     * Example: recording 100 stores 99, and the getter then returns 99.
     */
    public final void recordSeekPosition(long seekPosition) {
        // stored as one before the given position
        this.seekPosition = (seekPosition - 1);
    }

    /**
     * Uses the set, so any id is reported new exactly once, whatever the order of ids.
     */
    public final boolean seenUser(int id) {
        if (!seenUserIds.contains(id)) {
            seenUserIds.add(id);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Only the highest id is kept, so after id 5 has been met, id 3 counts as seen even if it
     * never appeared.
     */
    public final boolean seenProject(int id) {
        if (id > this.lastProjectCreated) {
            this.lastProjectCreated = id;
            return false;
        } else {
            return true;
        }
    }

    /**
     * The label name id is split into its project and its per-project part; a label counts as new
     * only when that part is above the highest already recorded for its project.
     */
    public final boolean seenLabelName(int labelNameId) {
        final int labelNameProjectId = atoms().projectIdFromLabelNameId(labelNameId);
        final int labelNameIdPart = TsiDbAtomUtil.labelIdPartFromLabelId(labelNameId);
        Integer lastForProj = projId2lastLabelNameId.get(labelNameProjectId);
        if (lastForProj == null || lastForProj < labelNameIdPart) {
            projId2lastLabelNameId.put(labelNameProjectId, labelNameIdPart);
            return false;
        } else {
            return true;
        }
    }

    public final void setProjectDraftSupport(int projectId, long flags, TsiDbReaderLog log) {
        // Draft support counts as on when any bit of mask 0x38 is set in flags.
        boolean enabled = (flags & 0x38L) != 0;
        // Only changes are logged; a project not yet recorded counts as off, so a first on is
        // logged but a first off is not.
        if (enabled != draftSupported(projectId)) {
            log.info.println("Found draft-support switched ", (enabled ? "on" : "off"),
                    " for project ", atoms().getProject(projectId));
        }
        projId2draftSupported.put(projectId, enabled);
    }

    /**
     * Projects with no recorded flag report false.
     */
    public final boolean draftSupported(int projectId) {
        return (projId2draftSupported.containsKey(projectId) && projId2draftSupported
                .get(projectId));
    }

    private static final TsiDbAtomFactory atoms() {
        return TsiDbAdminFactory.getCurrentTsiDbJournalInfo().atoms();
    }

}
