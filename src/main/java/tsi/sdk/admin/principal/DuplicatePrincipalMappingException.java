/*
 * Reports a principal that is already owned by one user when it is being mapped to another, and
 * carries the requesting user, the principal and its current owner. Instances come only from the
 * static factory, which rejects null arguments and builds a localized message. Serialization is
 * handled by hand. writeObject stores the two user ids and the principal's encoding. readObject
 * rebuilds the objects from them through Engine.atoms and Principal_.create, so both methods must
 * handle the same three values in the same order.
 */
package tsi.sdk.admin.principal;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Objects;

@Beta
public final class DuplicatePrincipalMappingException extends TractionRuntimeException {

    private static final long serialVersionUID = -807113484709743765L;

    public static final DuplicatePrincipalMappingException createInstance(User_ user, Principal duplicated, User_ currentOwningUser) {
        Objects.requireNonNull(user, "User");
        Objects.requireNonNull(duplicated, "duplicated Principal");
        Objects.requireNonNull(currentOwningUser, "current owning User");

        return new DuplicatePrincipalMappingException(createMessage(user, duplicated, currentOwningUser), user, duplicated, currentOwningUser);
    }

    private static final String createMessage(User_ user, Principal duplicated, User_ currentOwningUser) {
        // Arguments are positional in the order user, principal, current owner; reordering them
        // changes which value lands in each slot of the localized text.
        return i18n.core("principal_error_message_duplicate_user_mapping", new String[] { user.toString(), duplicated.toString(), currentOwningUser.toString() });
    }

    /**
     * Not final, because readObject reassigns these fields when the exception is deserialized.
     */
    private User_ user;
    private Principal duplicated;
    private User_ currentOwningUser;

    private DuplicatePrincipalMappingException(String message, User_ user, Principal duplicated, User_ currentOwningUser) {
        super(message);

        this.user = user;
        this.duplicated = duplicated;
        this.currentOwningUser = currentOwningUser;
    }

    public final User_ getUser() {
        return user;
    }

    public final Principal getDuplicated() {
        return duplicated;
    }

    public final User_ getCurrentOwningUser() {
        return currentOwningUser;
    }

    private final void writeObject(ObjectOutputStream output) throws IOException {
        // The user and current owner are written as ids and the principal as its encoding;
        // readObject relies on this int, UTF, int sequence.
        output.writeInt(user.getId());
        output.writeUTF(duplicated.getEncoding());
        output.writeInt(currentOwningUser.getId());
    }

    private final void readObject(ObjectInputStream  input) throws IOException {
        user = Engine.atoms.getUser(input.readInt());
        duplicated = Principal_.create(input.readUTF());
        currentOwningUser = Engine.atoms.getUser(input.readInt());
    }

}
