/*
 * Holds a split-XML project's id, name and UUID and reports every project as unmoderated, inactive
 * and without modifiable properties; getProperties returns null.
 */
package tsi.journal.splitxml.atom.data;

import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.atom.data.ProjectData;

import java.util.UUID;

public final class SplitXmlProjectData extends ProjectData {
    public SplitXmlProjectData(int id, final String name, final UUID uuid) {
        super(id, name, uuid);
    }

    @Override
    public boolean isModerated() {
        return false;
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
    public GetProperty getProperties() {
        return null;
    }
}
