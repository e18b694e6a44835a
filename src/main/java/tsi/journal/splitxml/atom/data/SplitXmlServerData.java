/*
 * Holds a split-XML server's journal ID, name and UUID and reports it as inactive, without
 * modifiable properties and unable to write configuration; getProperties returns null.
 */
package tsi.journal.splitxml.atom.data;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.data.ServerData;

import java.util.UUID;

public final class SplitXmlServerData extends ServerData {

    public SplitXmlServerData(final String journalID, final String name, final UUID uuid) {
        super(journalID, name, uuid);
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean hasModifiableProperties() {
        return false;
    }

    @Override
    public boolean canWriteConfiguration() {
        return false;
    }

    @Override
    public GetProperty getProperties() {
        return null;
    }
}
