/*
 * Stores, loads, updates and removes principal metadata collections, handing all persistence to
 * the record manager that Engine.journal provides. Most public methods check their arguments
 * first, then convert between PrincipalMetadataCollection objects and
 * PrincipalMetadataCollectionRecord objects on the way in and out. Principals are named either by
 * a type name and ID or by PrincipalEncodingParts carrying both. The tracker holds no fields
 * beyond its shared instance, and loads return null when nothing is stored.
 */
package core.traction.sdk.admin;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.admin.PrincipalMetadataCollection;
import com.bralatix.sdk.admin.PrincipalMetadataCollectionType;
import com.bralatix.sdk.admin.PrincipalMetadataTracker;
import com.bralatix.sdk.util.StringUtil;

import core.traction.Engine;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

@Beta
public final class SimplePrincipalMetadataTracker implements PrincipalMetadataTracker {

    /**
     * Eagerly built single instance handed out by getInstance.
     */
    private static final SimplePrincipalMetadataTracker instance =
        new SimplePrincipalMetadataTracker();

    public static final SimplePrincipalMetadataTracker getInstance() {
        return instance;
    }

    /**
     * Looked up on each call rather than cached, so every operation uses whatever manager
     * Engine.journal holds at that moment.
     */
    private static final PrincipalMetadataRecordManager recordManager() {
        return Engine.journal.principalMetadataManager();
    }

    /**
     * Throws NullPointerException for null parts and IllegalArgumentException when isValid() is
     * false. Callers run it before reading the principal type name or ID from the parts.
     */
    private static final void checkEncodingPartsX(PrincipalEncodingParts encodingParts) {

        Objects.requireNonNull(encodingParts, "DefaultPrincipalEncodingParts");

        if(!encodingParts.isValid())
            throw new IllegalArgumentException("Invalid encoding parts " + encodingParts + '.');
    }

    @Override
    public final void save
        (PrincipalMetadataCollection data)
        throws IOException {
            Objects.requireNonNull(data, PrincipalMetadataCollection.class.getSimpleName());

            // The whole collection becomes one record; no encoding-parts check is made here, only
            // the null check above.
            recordManager().saveRecord(PrincipalMetadataCollectionRecord.createInstance(data));
    }

    @Override
    public final PrincipalMetadataCollection load
        (String principalTypeName, String id, PrincipalMetadataCollectionType type)
        throws IOException {

        // Both strings must be non-blank, while the collection type is passed through unchecked.
        StringUtil.checkNotBlankX(principalTypeName, "principal type name");
        StringUtil.checkNotBlankX(id, "principal ID");

        final PrincipalMetadataCollectionRecord record = recordManager().loadRecord(
            principalTypeName,
            id,
            type);

        // A missing record yields null rather than an exception, so callers must test the result.
        if(record == null)
            return null;

        return DefaultPrincipalMetadataCollection.createInstance(record);
    }

    @Override
    public final PrincipalMetadataCollection load
        (PrincipalEncodingParts encodingParts, PrincipalMetadataCollectionType type)
        throws IOException {

        // Same lookup as the string-based load, but the type name and ID come from validated
        // encoding parts.
        return getCollectionForRecord(encodingParts, type);
    }

    @Override
    public final void save
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            Map<? super String,?> properties,
            Date date
        ) throws IOException {

        checkEncodingPartsX(encodingParts);

        // The date is not checked and goes into the record exactly as given.
        Objects.requireNonNull(properties, "metadata collection properties");

        recordManager().saveRecord(
            PrincipalMetadataCollectionRecord.createInstance(
                encodingParts,
                type,
                properties,
                date));

    }

    @Override
    public final PrincipalMetadataCollection update
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            Map<? super String,?> changedDefinition
        ) throws IOException {

        // Unlike save, which takes a caller-supplied date, the update path stamps the record with
        // the current time.
        return updateCollection(encodingParts, type, changedDefinition);
    }

    @Override
    public final boolean clear
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type)
        throws IOException {

        checkEncodingPartsX(encodingParts);

        // Returns the manager's result, which tells whether a record of this type was removed.
        return recordManager().removeRecord(
            encodingParts.getPrincipalTypeName(),
            encodingParts.getId(),
            type);
    }

    @Override
    public final boolean clearAll
        (PrincipalEncodingParts encodingParts)
        throws IOException {

        checkEncodingPartsX(encodingParts);

        // Removes the records of every collection type for this one principal.
        return recordManager().removeRecords(
            encodingParts.getPrincipalTypeName(),
            encodingParts.getId());
    }

    @Override
    public final void clearAll() throws IOException {
        // Removes the records of all principals at once; there is nothing to validate.
        recordManager().removeAllRecords();
    }

    private final PrincipalMetadataCollection updateCollection
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            Map<? super String,?> changes
        ) throws IOException {

        return DefaultPrincipalMetadataCollection.createInstance(
            updateRecord(encodingParts, type, changes));
    }

    private final PrincipalMetadataCollectionRecord updateRecord
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type,
            Map<? super String,?> changes
        ) throws IOException {

        checkEncodingPartsX(encodingParts);

        // The manager returns the updated record, which updateCollection wraps into a collection
        // for the caller.
        Objects.requireNonNull(changes, "changed properties");

        return recordManager().updateRecord(
            PrincipalMetadataCollectionRecord.createInstance(
                encodingParts,
                type,
                changes,
                new Date()));
    }

    private final PrincipalMetadataCollection getCollectionForRecord
        (PrincipalEncodingParts encodingParts,
            PrincipalMetadataCollectionType type
        ) throws IOException {

        checkEncodingPartsX(encodingParts);

        final PrincipalMetadataCollectionRecord record = recordManager().loadRecord(
            encodingParts.getPrincipalTypeName(),
            encodingParts.getId(),
            type);

        if(record == null)
            return null;

        return DefaultPrincipalMetadataCollection.createInstance(record);
    }

}
