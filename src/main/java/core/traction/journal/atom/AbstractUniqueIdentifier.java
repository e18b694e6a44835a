/*
 * Gives identifiers shared rules for validity, display and equality: an identifier is valid only
 * when the subclass confirms both a name and a plausible id, and two identifiers are equal exactly
 * when their ids match.
 */
package core.traction.journal.atom;

import java.util.UUID;

public abstract
class
AbstractUniqueIdentifier
        implements UniqueIdentifier
{


    @Override
    public boolean isValid() {
        if (hasName()  &&  hasApparentlyValidId())
            return true;
        else
            return false;
    }

    @Override
    public String toString() {
        StringBuilder ret;

        // A valid identifier named Docs with id 5 prints as Docs (5), or as Docs (5 / uuid) when
        // it has a UUID; an invalid one prints <invalid>.
        if (isValid()) {
            ret = new StringBuilder();
            ret.append(getName());
            ret.append(" (");
            ret.append(getId());
            UUID uuid = getUuid();
            if (uuid != null) {
                ret.append(" / ");
                ret.append(uuid);
            }
            ret.append(")");
            return ret.toString();
        } else
            return "<invalid>";
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UniqueIdentifier))
            return false;

        // Only the ids are compared, so names, UUIDs and subclasses play no part; hashCode uses
        // the same id so the two stay consistent.
        if (getId() == ((UniqueIdentifier)other).getId())
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        return Integer.valueOf(getId()).hashCode();
    }


    protected abstract boolean hasName();
    protected abstract boolean hasApparentlyValidId();

}
