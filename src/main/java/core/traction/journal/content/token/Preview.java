/*
 * Holds the preview data of an entry as a target entry number and a custom entry type, and
 * converts between that form and PreviewInfo. A negative number marks a preview for a new entry,
 * and any other number marks an update of that entry. The factories build instances from a
 * TractionId or an explicit type, and toPreviewInfo maps back by sign.
 */
package core.traction.journal.content.token;

import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.PreviewInfo;
import core.traction.journal.atom.TractionId_;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Any entry may have a preview XML block that we need to get data into
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class Preview {

    /**
     * Set to -1 for a new entry; the no-arg constructor leaves 0, which toPreviewInfo treats as an
     * update of entry 0.
     */
    protected int updateTargetEntryNumber;
    protected String customEntryType;
    
    public static final Preview createInstance(
            TractionId updateTargetId, String customEntryType) {
        // A null target means the preview is for a new entry.
        if (updateTargetId == null) {
            return createInstanceForNewEntry(customEntryType);
        }
        return new Preview(updateTargetId.getEntry(), customEntryType);
    }

    public static final Preview createInstanceForNewEntry(String customEntryType) {
        return new Preview(-1, customEntryType);
    }

    public Preview() {
    }

    public Preview(int updateTargetEntryNumber, String customEntryType) {
        this.updateTargetEntryNumber = updateTargetEntryNumber;
        this.customEntryType = customEntryType;
    }

    public static final Preview fromTractionId(TractionId id) {
        // The cast throws ClassCastException for a TractionId that is not a TractionId_; a null
        // result means the id carries no preview.
        PreviewInfo preview = ((TractionId_)id).getPreviewInfo();
        if (preview == null) {
            return null;
        }
        return new Preview(
                preview.updateEntryNumber(),
                preview.getCustomEntryType());
    }

    public final PreviewInfo toPreviewInfo() {
        // For example 42 maps to forUpdate(42, type) and -1 maps to forNewEntry(type).
        if (updateTargetEntryNumber < 0) {
            return PreviewInfo.forNewEntry(customEntryType);
        }
        return PreviewInfo.forUpdate(updateTargetEntryNumber, customEntryType);
    }
}
