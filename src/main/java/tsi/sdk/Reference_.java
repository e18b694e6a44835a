/*
 * Adapts one XRef into an SDK Reference, pairing it with a reference type and with the request
 * used for context and descriptions. Direction is fixed at construction from the XRef's image
 * path. It decides which display name is shown and which end counts as subject or object. Text and
 * HTML descriptions are fetched once and then cached.
 */
package tsi.sdk;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.ReferenceTypeCode;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.util.TextFormat;

import core.traction.Engine;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import tsi.view.XRef;

public final class Reference_ implements Reference {
    // The direction is derived from the arrow image: a hollow circle is incoming (1), otherwise outgoing (2).
    private static final int getDirection(XRef xRef) {
        String img = xRef.getImage();
        // A null image also yields 2, because equals is called on the literal rather than on the
        // image.
        if ("/images/circlealpha.gif".equals(img)) {
            return 2;
        }
        if ("/images/circlealphahollow.gif".equals(img)) {
            return 1;
        }
        return 2;
    }

    private final XRef xRef;
    private final ReferenceType_ type;
    private final int direction;

    private final JournalRequest_ jreq;

    private String descriptionText;
    private String descriptionHtml;

    public Reference_(XRef ref, JournalRequest_ jreq) {
        // Here the type is looked up by the XRef's verb, while ReferenceGrid_ passes its row type
        // directly.
        this(ref, Engine.atoms.getReferenceType(ref.verb()), jreq);
    }

    public Reference_(XRef xRef, ReferenceType_ type, JournalRequest_ jreq) {
        this.xRef = xRef;
        this.type = type;
        this.jreq = jreq;
        this.direction = getDirection(xRef);
    }

    @Override
    public final String toString() {
        // Incoming references print the passive name and all others the active name, each followed
        // by the entry id.
        if (isIncoming()) {
            return getType().getPassiveName() + " " + getTractionId();
        }
        return getType().getActiveName() + " " + getTractionId();
    }

    @Override
    public final Context getContext() {
        return jreq.getContext();
    }

    @Override
    public final String getURL(TractionUrlGenerator urlgen) {
        return urlgen.singleEntry(getTractionId());
    }

    /**
     * Get the relationship name from the point of view of selected entry.
     */
    @Override
    public final String getTypeName() {
        // If incoming then get the inverse name
        if (direction == 1) {
            return getType().getPassiveName();
        }
        return getType().getActiveName();
    }

    @Override
    public final ReferenceType getType() {
        return type;
    }

    @Override
    public final ReferenceTypeCode getTypeCode() {
        return type.getCode();
    }

    @Override
    public final boolean isPositive() {
        return xRef.isPositive();
    }

    @Override
    public final Date getDate() {
        return xRef.dt;
    }

    @Override
    public final User getAuthor() {
        return xRef.getAuthor();
    }

    @Override
    public final String getDescription() {
        if (descriptionText == null) {
            // trimToEmpty never returns null, so the cache is filled after the first call even
            // when the description is blank or absent.
            descriptionText = StringUtils.trimToEmpty(getReferenceDescription(TextFormat.TEXT_ONLY));
        }
        return descriptionText;
    }

    @Override
    public final String getHtmlDescription() {
        if (descriptionHtml == null) {
            descriptionHtml = StringUtils.trimToEmpty(getReferenceDescription(TextFormat.HTML));
        }
        return descriptionHtml;
    }

    /**
     * Returns the entry that is the subject of the reference.
     */
    @Override
    public final TractionId getSubjectId() {
        // For an outgoing reference the subject is the target and the object is the XRef's own id;
        // an incoming reference swaps the two. getTractionId and getTargetId never swap.
        if (isOutgoing()) {
            return xRef.getTargetId();
        }
        return xRef.getTractionId();
    }

    /**
     * Returns the entry that is the object of the reference.
     */
    @Override
    public final TractionId getObjectId() {
        if (isOutgoing()) {
            return xRef.getTractionId();
        }
        return xRef.getTargetId();
    }

    @Override
    public final TractionId getTractionId() {
        return xRef.getTractionId();
    }

    @Override
    public final TractionId getTargetId() {
        return xRef.getTargetId();
    }

    @Override
    public final int getDirection() {
        return direction;
    }

    public final int getObjectItemId() {
        return xRef.getObjectItemId();
    }

    public final int assocItemId() {
        return xRef.objid();
    }

    public final XRef getXRef() {
        return xRef;
    }

    public final <T extends XRef> T getXRef(Class<T> asType) {
        // Class.cast throws ClassCastException when the wrapped XRef is not of the requested
        // class.
        return asType.cast(xRef);
    }

    private final String getReferenceDescription(TextFormat format) {
        return xRef.getDescription(jreq, format).getFull();
    }
}
