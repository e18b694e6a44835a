/*
 * A label built from just a name and a journal request; its labeler, date, item and description
 * accessors all throw UnsupportedOperationException, so callers must check for this type first.
 */
package core.traction.sdk;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;

import core.traction.journal.atom.LabelName_;

import java.util.Date;

public final 
class VirtualLabel extends AbstractLabel {

    public
    VirtualLabel(LabelName_ labelName, CJournalRequest jrequest) {
        // The third argument is fixed at 0 for every virtual label.
        super(labelName,jrequest,0);
    }

    public final
    User getLabeler() {
        // No user is recorded for a virtual label, so this always fails.
        throw new UnsupportedOperationException();
    }

    public final
    Date getDateLabeled() {
        throw new UnsupportedOperationException();
    }

    /**
     * A virtual label doesn't reference any DB object.
     */
    public final
    Item getItem() {
        throw new UnsupportedOperationException();
    }

    /**
     * A virtual label doesn't have a description.
     */
    public final
    TractionId getDescription() {
        throw new UnsupportedOperationException();
    }

}
