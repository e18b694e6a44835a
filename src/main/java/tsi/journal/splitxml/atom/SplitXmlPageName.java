/*
 * Page-name atom for split-XML journals. Both constructors pass everything to PageName_ and differ
 * only in key: one takes a project id and a name, the other a name and a fully qualified name id,
 * and each also takes a moderation mode and preview info.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.ModerationMode;
import com.bralatix.sdk.TractionId;

import core.traction.journal.atom.PageName_;
import core.traction.journal.atom.PreviewInfo;

public final class SplitXmlPageName extends PageName_ {


    public SplitXmlPageName(int pid, String name, ModerationMode onlyIfCurrentMode, PreviewInfo preview) {
        super(pid, name, onlyIfCurrentMode, preview);
    }

    /**
     * The last parameter is named DEFAULT_PREVIEW but is an ordinary argument, passed through
     * unchanged like the others.
     */
    public SplitXmlPageName(String name, long fqnameid, ModerationMode defaultModerationMode, PreviewInfo DEFAULT_PREVIEW) {
        super(name, fqnameid, defaultModerationMode, DEFAULT_PREVIEW);
    }

    public String getName() {
        return null;
    }

    public String getCurrentName() {
        return null;
    }

    public long getId() {
        return 0;
    }

    public TractionId getTractionId() {
        return null;
    }

    public boolean isAssigned() {
        return false;
    }

    public TractionId getTractionIdForEitherMode() {
        return null;
    }

    public boolean isPublished() {
        return false;
    }

    public boolean isEntryLocked() {
        return false;
    }

    public boolean isHistoric() {
        return false;
    }
}
