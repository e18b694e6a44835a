/*
 * Represents one label on an item: the item, its label name, a status code and an optional bucket
 * that changes how display names are produced. Equality and hashing depend only on the label name.
 * Ordering compares names case-insensitively and places names starting with ':' after the rest.
 * Names and project context come from the journal request of the item's entry.
 */
package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Label;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.data.LabelNameBucket;

import core.traction.journal.atom.LabelName_;

/**
 * A convience impl of the label interface that can be used for other
 * implementations.
 */
public class Label_ implements Label {

    public static final int DISPLAY_STATUS_CURRENT = 0;

    /**
     * Maps a status to an added display code: above 100 gives 101, otherwise 1. For example, 150
     * gives 101 and 5 gives 1.
     */
    public static final int DISPLAY_STATUS_ADDED(int status) {
        return (status > 100 ? 101 : 1);
    }

    /**
     * The same split for removed codes: above 100 gives 1001, otherwise 11.
     */
    public static final int DISPLAY_STATUS_REMOVED(int status) {
        return (status > 100 ? 1001 : 11);
    }

    private final AbstractItem<?> item;
    private final LabelName_ labelName;
    private final LabelNameBucket bucket;
    private final int status;

    /*
     * cache the renderedName
     */
    private String renderedName;

    public final static Label_ createInstance(LabelInstance data, LabelNameBucket bucket) {
        return new Label_(data.getItem(),
                data.getLabelName(),
                data.getStatus(),
                bucket);
    }

    private Label_(AbstractItem<?> item, LabelName_ labelName, int status, LabelNameBucket bucket) {
        this.item = item;
        this.labelName = labelName;
        this.status = status;
        this.bucket = bucket;
    }

    @Override
    public final String toString() {
        return labelName.getName() + " (status=" + Status.code2status(status) + ")";
    }

    @Override
    public final boolean equals(Object other) {
        // Item, status and bucket are ignored, so two labels with the same name on different items
        // are equal; hashCode uses the name to match.
        if (other instanceof Label) {
            // basic rule is that if the labelNames are the same, then the Labels
            // are the same.
            return ((Label) other).getLabelName().equals(labelName);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return getLabelName().hashCode();
    }

    @Override
    public final int compareTo(Label other) {
        String myname = getName();
        String othername = other.getName();
        // A name starting with ':' sorts after every name that does not, so "b" comes before ":a".
        // Two names of the same kind compare case-insensitively.
        if (otherProject(myname)) {
            if (otherProject(othername)) {
                return myname.compareToIgnoreCase(othername);
            } else {
                // we go second
                return 1;
            }
        } else if (otherProject(othername)) {
            return -1;
        } else {
            return myname.compareToIgnoreCase(othername);
        }
    }

    @Override
    public final String getDisplayName() {
        // A bucket, when set, supplies the display text in place of the label name's own.
        if (bucket != null) {
            return bucket.getLabelNameDisplayText(getLabelName(), getJournalRequest());
        }
        return getLabelName().getDisplayName(getJournalRequest());
    }

    @Override
    public final String getLocalDisplayName() {
        if (bucket != null) {
            return bucket.getLabelNameLocalDisplayText(getLabelName(), getJournalRequest());
        }
        return getLabelName().getLocalDisplayName(getJournalRequest());
    }

    @Override
    public final String getName() {
        // Computed once and cached. With more than one project in the request the global name is
        // used; otherwise the name is rendered relative to the request's project. Later changes to
        // the request are not picked up.
        if (renderedName == null) {
            if (getJournalRequest().getProjects().length > 1) {
                // give global names when we have multiple projects
                renderedName = labelName.getName();
            } else {
                renderedName = labelName.getName(getJournalRequest().getProject());
            }
        }
        return renderedName;
    }

    @Override
    public final LabelName getLabelName() {
        return labelName;
    }

    @Override
    public final int getStatus() {
        return status;
    }

    @Override
    public final Item getItem() {
        return item;
    }

    @Override
    public final String getUrl(TractionUrlGenerator urlgen) {
        return urlgen.label(this);
    }

    public final Label_ withOtherLabelNameBucket(LabelNameBucket otherBucket) {
        // The copy does not carry the cached name, so it is rendered again on first use.
        return new Label_(item, labelName, status, otherBucket);
    }

    private final boolean otherProject(String str) {
        // Null or empty names never count as starting with ':'.
        if (str == null || str.isEmpty()) {
            return false;
        }
        if (str.charAt(0) == ':') { // starting with a colon means we're not ours
            return true;
        } else {
            return false;
        }
    }

    private final CJournalRequest getJournalRequest() {
        // the journal request comes from the item's entry
        return item.getEntry().getJournalRequest();
    }

}
