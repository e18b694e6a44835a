/*
 * Base label built from a label name, a journal request and a status code, with display name,
 * local display name and icon taken from the label name with the request as context. The plain
 * name is computed on first use and cached. Equality and hashing use only the label name, and
 * ordering puts names starting with ':' after all others.
 */
package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionUrlGenerator;

import core.traction.journal.atom.LabelName_;

public abstract class AbstractLabel implements Label {
    public static final int DISPLAY_STATUS_CURRENT = 0;

    /**
     * Maps a status above 100 to 101 and any other status to 1, e.g. 150 gives 101 and 50 gives 1.
     */
    public static final int DISPLAY_STATUS_ADDED(int status) {
        return (status > 100 ? 100 + 1 : 1);
    }

    /**
     * Status 150 gives 1001 and status 50 gives 11.
     */
    public static final int DISPLAY_STATUS_REMOVED(int status) {
        return (status > 100 ? 1000 + 1 : 10 + 1);
    }


    private final LabelName_ labelname_;
    private final CJournalRequest jreq_;

    /**
     * Stays null until the first getName call fills it.
     */
    private String name_ = null;

    private final int status_;

    protected AbstractLabel(LabelName_ labelname, CJournalRequest jreq, int status) {
        labelname_ = labelname;
        jreq_ = jreq;
        status_ = status;
    }

    @Override
    public final String getName() {
        if (name_ == null) {
            // With more than one project in the request the unqualified name is used; otherwise
            // the name is taken relative to the request's project.
            if (jreq_.getProjects().size() > 1)
                name_ = labelname_.getName();
            else
                name_ = labelname_.getName(jreq_.getProject());
        }
        return name_;
    }

    @Override
    public final LabelName getLabelName() {
        return labelname_;
    }

    @Override
    public final String getDisplayName() {
        return labelname_.getDisplayName(jreq_);
    }

    @Override
    public final String getLocalDisplayName() {
        return labelname_.getLocalDisplayName(jreq_);
    }

    public final Icon getIcon() {
        return labelname_.getIcon(jreq_);
    }

    @Override
    public final Label.Status getStatus() {
        return Label.Status.code2status(status_);
    }

    @Override
    public final String getUrl(TractionUrlGenerator urlgen) {
        return urlgen.label(this);
    }

    @Override
    public final boolean equals(Object other) {
        // Any Label with an equal label name is equal, matching hashCode below.
        if (other instanceof Label)
            return ((Label) other).getLabelName().equals(labelname_);
        return false;
    }

    @Override
    public final int hashCode() {
        return getLabelName().hashCode();
    }


    @Override
    public final int compareTo(Label other) {
        String myname = getName();
        String othername = other.getName();

        // Comparing ":x" with "b" returns 1, so ":x" sorts after "b"; two names of the same kind
        // compare case-insensitively.
        if (otherProject(myname)) {
            if (otherProject(othername))
                return myname.compareToIgnoreCase(othername);

            return 1;
        } else if (otherProject(othername))
            return -1;

        return myname.compareToIgnoreCase(othername);
    }

    private final boolean otherProject(String str) {
        // Null or empty names count as having no ':' prefix.
        if (str == null || str.isEmpty())
            return false;

        if (str.charAt(0) == ':')
            return true;
        return false;
    }
}
