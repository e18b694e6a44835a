/*
 * Holds pending edits to one server's settings. The "bumpedversion" property is kept out of the
 * ordinary changes and tracked by the inner SpecialServerChanges, which reads the stored value
 * from the outer data. Ordinary callers change it only through bumpVersion or clearBumpedVersion.
 * Instances made for migrations may also set it by name. save packs the server uuid, admin user,
 * special change and local changes into one ServerSettingsChangeRecord and hands it to the
 * engine's processor.
 */
package tsi.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.data.ServerData;
import core.traction.journal.record.ServerSettingsChangeRecord;
import core.traction.journal.record.processor.SettingsChangeRecordProcessor;
import core.traction.sdk.UserContext;

import java.util.Objects;

import tsi.sdk.Context_;

public final class ServerPropChanges 
extends NamedAtomPropChanges<String, ServerData, ServerSettingsChangeRecord>
{
    public final class SpecialServerChanges
    {
        /**
         * -1 means nothing pending, 0 means remove the stored value, and a positive value replaces
         * it.
         */
        private int newBumpedVersion;

        private SpecialServerChanges()
        {
            this.newBumpedVersion = -1;
        }

        @Override
        public final boolean equals(Object other)
        {
            final SpecialServerChanges otherSpecialChanges;
            if (other instanceof SpecialServerChanges)
                otherSpecialChanges = (SpecialServerChanges) other;
            else
                return (false);  // punt

            return (this.newBumpedVersion == otherSpecialChanges.newBumpedVersion);
        }

        @Override
        public final int hashCode()
        {
            return (Objects.hash(this.newBumpedVersion));
        }

        @Override
        public final String toString()
        {
            return ("special server changes");
        }

        public final boolean hasChanges()
        {
            return (this.newBumpedVersion >= 0);
        }

        /**
         * A pending clear writes a null entry for the key. A positive value is saved as an int,
         * and -1 adds nothing.
         */
        private final void applyToRecord(ServerSettingsChangeRecord record)
        {
            if (this.newBumpedVersion == 0)
                record.getSettingsChangesForWrite().put("bumpedversion", null);
            else if (this.newBumpedVersion > 0)
                SimpleProperties.saveInt(record.getSettingsChangesForWriteAsGetPutProperty(), "bumpedversion", this.newBumpedVersion);

            return;
        }

        public final void clearBumpedVersion()
        {
            this.newBumpedVersion = 0;
            return;
        }

        /**
         * A negative value is logged but still stored, and it then counts as nothing pending.
         */
        public final void setBumpedVersion(int newBumpedVersion)
        {
            if (newBumpedVersion < 0)
                Debug.logWarning("Can't set bumped version to " + newBumpedVersion);

            this.newBumpedVersion = newBumpedVersion;
            return;
        }

        /**
         * Bumps only when nothing is pending: a stored 4 becomes 5, and no stored value becomes 1.
         * Repeated calls keep that first result.
         */
        public final void bumpVersion()
        {
            if (this.newBumpedVersion >= 0)
                return;  // punt

            this.newBumpedVersion = SimpleProperties.loadInt(data.getProperties(), "bumpedversion", 0) + 1;
            return;
        }

        public final int getEffectiveBumpedVersion()
        {
            // A pending clear reports 0. With nothing pending this returns the stored value.
            if (this.newBumpedVersion < 0)
                return (SimpleProperties.loadInt(data.getProperties(), "bumpedversion", 0));
            else
                return (this.newBumpedVersion);
        }
    }

    /**
     * Owned by this instance and reached by callers through getSpecialChanges.
     */
    private final SpecialServerChanges specialChanges = new SpecialServerChanges();
    private final boolean forMigration;

    public static final ServerPropChanges createReadWrite(ServerData serverData, UserContext adminUserContext)
    {
        return (new ServerPropChanges(serverData, adminUserContext, false));
    }

    public static final ServerPropChanges createReadWriteForMigrations(ServerData serverData, UserContext adminUserContext)
    {
        return (new ServerPropChanges(serverData, adminUserContext, true));
    }

    private ServerPropChanges(ServerData data, UserContext adminUserContext, boolean forMigration)
    {
        super(data, adminUserContext);
        this.forMigration = forMigration;
    }

    @Override
    protected final String getSpecialProperty(String name)
    {
        if ("bumpedversion".equals(name))
            return (NativeTypeConversion.intToString(this.specialChanges.getEffectiveBumpedVersion()));
        else
            return (null);
    }

    /**
     * In migration mode a null value clears the version. An unparsable string converts to -1,
     * which leaves nothing pending. Other instances reject any write to this name. Any other name
     * returns false.
     */
    @Override
    protected final boolean putSpecialProperty(String name, String value)
    {
        if ("bumpedversion".equals(name)) {
            if (this.forMigration) {
                if (value == null)
                    this.specialChanges.clearBumpedVersion();
                else
                    this.specialChanges.setBumpedVersion(NativeTypeConversion.stringToInt(value, -1));

                return (true);
            } else
                throw new UnsupportedOperationException("Setting bumpedversion property directly is not supported.");
        }

        return (false);
    }

    @Override
    protected final boolean isSpecialPropertyName(String name)
    {
        if ("bumpedversion".equals(name))
            return (true);
        else
            return (false);
    }

    @Override
    protected final boolean hasSpecialChanges()
    {
        return (this.specialChanges.hasChanges());
    }

    public final SpecialServerChanges getSpecialChanges()
    {
        return (this.specialChanges);
    }

    /**
     * The special change goes onto the record before the local changes are copied in.
     */
    @Override
    protected final void save(AdminRecord adminRec)
    throws SettingsChangeException
    {
        final ServerSettingsChangeRecord record;

        record = new ServerSettingsChangeRecord();
        
        // A null uuid stays null instead of becoming the text "null".
        record.serverUuid = Objects.toString(this.data.getUuid(), null);
        applyAdminUser(record);
        this.specialChanges.applyToRecord(record);
        this.changes.getLocals().copyTo(record.getSettingsChangesForWrite());
        final SettingsChangeRecordProcessor.Result result;
        result = Engine.processors.processServerSettingsChangeRecord(record);
        // A rejection from the processor comes back inside the result and is rethrown to the
        // caller.
        if (result.settingsChangeException() != null)
            throw (result.settingsChangeException());

        return;
    }

    @Override
    protected final String specialChangesToString()
    {
        return (this.specialChanges.toString());
    }

    /**
     * Server setting changes fire no events here.
     */
    @Override
    protected final void fireEvents(Context_ ctx)
    {
    }
}
