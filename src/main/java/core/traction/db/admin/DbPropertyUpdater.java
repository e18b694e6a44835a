/*
 * Collects property edits made through this object's get/put interface and later writes the values
 * that differ onto a JPA entity inside a repository transaction. Puts go to a change tracker
 * placed in front of the entity. applyPropertyUpdates replays the tracker's local values onto the
 * entity, deleting the stored property row for null and setting the value otherwise, and reports
 * each change to an optional tracker. mergeUpdateNotify wraps that step in merge, update,
 * refresh-on-commit and a change notification.
 */
package core.traction.db.admin;

import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.ForwardingGetPutProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.GetPutPropertyChangeTracker;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaObjectProperty;
import core.traction.db.jpa.JpaTractionObject;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.PropertyChangeTracker;

import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Helper class for applying and updating properties in a database.
 */
public class DbPropertyUpdater<T extends JpaTractionObject,S> extends ForwardingGetPutProperty {
    
    /**
     * Not final, because mergeUpdateNotify replaces it with the instances returned by mergeObject
     * and updateObject.
     */
    private T obj;
    /**
     * May be null, as the one-argument constructor passes null; each use is null-checked, so
     * without it changes are applied but not recorded or announced.
     */
    private final PropertyChangeTracker<RepositoryManager,S> tracker;
    /**
     * The lambda reads the obj field each time it is called, so it yields whatever instance obj
     * holds then, not the one given to the constructor.
     */
    private final Supplier<GetProperty> objectSupplier = ()->obj;
    /**
     * Holds the values put through this updater; its locals are what applyPropertyUpdates writes.
     */
    private GetPutPropertyChangeTracker changes;
    
    
    public DbPropertyUpdater( T obj )
    {
        this(obj, null);
    }
    
    public DbPropertyUpdater( T obj, PropertyChangeTracker<RepositoryManager,S> tracker )
    {
        this.obj=obj;
        this.tracker=tracker;
        initChanges();
    }

    @Override
    protected final GetPutProperty delegate() {
        // Every get and put of the forwarding base class goes to the change tracker, not straight
        // to obj.
        return changes;
    }
    
    private final void initChanges()
    {
        changes = new GetPutPropertyChangeTracker(DynamicForwardingGetProperty.wrap(objectSupplier));
    }
    
    public boolean applyPropertyUpdates(RepositoryManager rm)
    {
        boolean hasChanges = false;
        
        // Used only to find the existing property row to delete when a value is cleared.
        Map<String, JpaObjectProperty> currentPropMap = obj.getPropertiesForReadWrite();
        
        Debug.setup.println("DbPropertyUpdater::applyPropertyUpdates");
        for (Map.Entry<String,String> e : changes.getLocals().getAllProperties().entrySet())
        {
            String propertyName = e.getKey();
            String newValue = e.getValue();
            // If a put set "red" and the entity already holds "red", the entry is skipped and does
            // not count as a change.
            String currentValue = obj.getProperty(propertyName);
            // don't update with the same value.
            if (Objects.equals(currentValue,newValue))
                continue;
            Debug.setup.println("Setting ",propertyName,"=",newValue," for ",obj);
            // Null means delete: the stored row is removed from the repository and from the
            // entity. When no row exists nothing is removed, but the change is still reported and
            // counted.
            if (newValue==null) {
                JpaObjectProperty exist = currentPropMap.get(propertyName);
                if (exist != null) {
                    rm.removeObject(exist);
                    obj.removeProperty(exist);
                }
            }
            else {
                obj.setProperty(propertyName, newValue);
            }
            if (tracker != null)
                tracker.storePropertyChange(propertyName, newValue);
            hasChanges = true;
        }
        // False when nothing was put or every put value equals the current one.
        return hasChanges;
    }
    
    public T mergeUpdateNotify( RepositoryManager rm, S source ) {
        // Merging first makes the property map and the edits below act on the instance rm manages.
        obj = rm.mergeObject(obj);
        // Update, refresh and notification run only when at least one value differed.
        if (applyPropertyUpdates(rm)) {
            obj = rm.updateObject(obj);
            rm.refreshObjectOnCommit(obj);
            if (tracker != null)
                tracker.notifyPropertiesChanged(source, new PropertyChangeTracker.NewPropertyChangeEvent(rm));
        }
        // The managed instance, which obj now also holds.
        return obj;
    }
}
