/*
 * Holds a split-XML user's id, fnln string and UUID, with no modifiable properties and a null
 * property set.
 */
package tsi.journal.splitxml.atom.data;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.PasswordField;

import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

public final class SplitXmlUserData extends UserData {
    protected SplitXmlUserData(int id, String fnln, UUID uuid) {
        super(id, fnln, uuid);
    }

    @Override
    public Iterator<PasswordField> getPasswordHistory(Date asOf, int howMany) throws UnsupportedOperationException {
        return null;
    }

    @Override
    public boolean hasModifiableProperties() {
        return false;
    }

    @Override
    public GetProperty getProperties() {
        return null;
    }

}
