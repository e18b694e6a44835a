/*
 * Wraps one XRef, its reference type and the journal request it was read under, and exposes them
 * through the SDK Reference interface. The direction is worked out once, in the constructor, from
 * the XRef's image. The type name and the subject and object ids then depend on that direction.
 * Descriptions are fetched through the journal request on first use and cached, one per format;
 * everything else is read straight from the XRef.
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

    // NOTE: These fields are initialized in the constructors.
    private final XRef xRef;
    private final ReferenceType_ type;
    private final int direction;
    private final JournalRequest_ jreq;

    /**
     * Both caches start as null and are filled on first use. trimToEmpty turns a null description
     * into "", so after one call a cache is never null and the description is not fetched again.
     */
    private String descriptionText, descriptionHtml; // reference descriptions

    private final static int getDirection(final XRef xRef) {
        // derive direction from the reference image: the hollow circle marks direction 1, the filled circle and anything else direction 2
        final String img = xRef.getImage();
        if ("/images/circlealpha.gif".equals(img)) return 2;
        if ("/images/circlealphahollow.gif".equals(img)) return 1;
        return 2; // default
    }

    public Reference_(final XRef ref, final JournalRequest_ jreq) {
        // Looks up the reference type by the XRef's verb in the engine's atoms, then uses the full
        // constructor, so both paths compute the direction the same way.
        this(ref, Engine.atoms.getReferenceType(ref.verb()), jreq);
    }

    public Reference_(final XRef xRef, final ReferenceType_ type, final JournalRequest_ jreq) {
        this.xRef = xRef;
        this.type = type;
        this.jreq = jreq;
        // The direction is fixed here, so a later change to the XRef's image does not change it.
        this.direction = getDirection(xRef);
    }

    @Override
    public final String toString() {
        // Gives, for example, the passive name followed by the id for an incoming reference, and
        // the active name followed by the id otherwise.
        if (isIncoming()) return getType().getPassiveName() + " " + getTractionId();
        return getType().getActiveName() + " " + getTractionId();
    }

    @Override
    public final Context getContext() {
        return this.jreq.getContext();
    }

    @Override
    public final String getURL(final TractionUrlGenerator urlgen) {
        return urlgen.singleEntry(getTractionId());
    }

    @Override
    public final String getTypeName() {
        // This reads the stored direction rather than isIncoming(): direction 1 (the hollow image)
        // gets the passive name, and anything else gets the active name.
        if (this.direction == 1) return getType().getPassiveName();
        return getType().getActiveName();
    }

    @Override
    public final ReferenceType getType() {
        return this.type;
    }

    @Override
    public final ReferenceTypeCode getTypeCode() {
        return this.type.getCode();
    }

    @Override
    public final boolean isPositive() {
        return this.xRef.isPositive();
    }

    @Override
    public final Date getDate() {
        return this.xRef.dt;
    }

    @Override
    public final User getAuthor() {
        return this.xRef.getAuthor();
    }

    @Override
    public final String getDescription() {
        // The plain-text description is built and trimmed only once; later calls return the cached
        // string.
        if (this.descriptionText == null) this.descriptionText = StringUtils.trimToEmpty(getReferenceDescription(TextFormat.TEXT_ONLY));
        return this.descriptionText;
    }

    @Override
    public final String getHtmlDescription() {
        if (this.descriptionHtml == null) this.descriptionHtml = StringUtils.trimToEmpty(getReferenceDescription(TextFormat.HTML));
        return this.descriptionHtml;
    }

    @Override
    public final TractionId getSubjectId() {
        // The two ids swap roles by direction: an outgoing reference has its target as subject and
        // its own id as object, and every other reference is the reverse, mirroring getObjectId.
        if (isOutgoing()) return this.xRef.getTargetId();
        return this.xRef.getTractionId();
    }

    @Override
    public final TractionId getObjectId() {
        if (isOutgoing()) return this.xRef.getTractionId();
        return this.xRef.getTargetId();
    }

    @Override
    public final TractionId getTractionId() {
        return this.xRef.getTractionId();
    }

    @Override
    public final TractionId getTargetId() {
        return this.xRef.getTargetId();
    }

    @Override
    public final int getDirection() {
        return this.direction;
    }

    public final int assocItemId() {
        return this.xRef.objid();
    }

    // ======= Additional ========================================================================================================================

    public final XRef getXRef() {
        return this.xRef;
    }

    public final <T extends XRef> T getXRef(final Class<T> asType) {
        // Throws ClassCastException when the wrapped XRef is not an instance of asType.
        return asType.cast(this.xRef);
    }

    private final String getReferenceDescription(final TextFormat format) {
        // Both description getters go through here, passing the journal request so the XRef can
        // render the text in the requested format.
        return this.xRef.getDescription(this.jreq, format).getFull();
    }
}
