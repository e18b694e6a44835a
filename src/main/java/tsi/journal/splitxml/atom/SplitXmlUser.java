/*
 * Represents split-XML journal users as fixed identities (visitor, owner, superuser or invalid),
 * each wrapping a static unique user identifier. The profile picture, id collection and password
 * field accessors each throw NotQuiteImplementedException.
 */
package tsi.journal.splitxml.atom;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.NotQuiteImplementedException;

import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.atom.SimpleStaticUniqueUserIdentifier;
import core.traction.journal.atom.UniqueUserIdentifier;
import core.traction.journal.atom.User_;
import core.traction.journal.record.PasswordField;

public final class SplitXmlUser extends User_ {
    public static final SplitXmlUser visitor() {
        // The visitor, owner and superuser factories pass null to the identifier builders and
        // return a new object on every call, so two visitors are never the same reference.
        return new SplitXmlUser(SimpleStaticUniqueUserIdentifier.forVisitor(null));
    }

    public static final SplitXmlUser owner() {
        return new SplitXmlUser(SimpleStaticUniqueUserIdentifier.forOwner(null));
    }

    public static final SplitXmlUser superuser() {
        return new SplitXmlUser(SimpleStaticUniqueUserIdentifier.forSuper(null));
    }

    public static final SplitXmlUser newInvalid() {
        return new SplitXmlUser(SimpleStaticUniqueUserIdentifier.forInvalid());
    }

    protected SplitXmlUser(UniqueUserIdentifier id) {
        super(id);
    }

    @Override
    public EntityProfilePictureManager getProfilePictureManager() {
        throw new NotQuiteImplementedException();
    }

    @Override
    public IdCollectionSet getIdCollections(Context context) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public PasswordField getPasswordField() {
        throw new NotQuiteImplementedException();
    }
}
