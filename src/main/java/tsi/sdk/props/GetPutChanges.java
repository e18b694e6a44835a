/*
 * Overlays pending property edits on a wrapped read source. Reads check the change map first and
 * fall back to the wrapped object, while puts only record into the map, which getUpdates hands out
 * as a copy. A null value put for a name drops that name from getPropertyNames, although
 * getProperty then returns the wrapped value.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.GetObject;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.GetPutProperty;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class GetPutChanges<G extends GetProperty2> implements GetObject, GetPutProperty {
    private final Map<String, String> changes = new HashMap<String, String>();
    private final G obj;

    public GetPutChanges(G obj) {
        this.obj = obj;
        assert this.obj != null;
    }

    public final String getProperty(String propName) {
        String update = changes.get(propName);
        if (update != null)
            return update;
        return obj.getProperty(propName);
    }

    public final Set<String> getPropertyNames() {
        final Set<String> names = new HashSet<String>();
        names.addAll(obj.getPropertyNames());

        // Example: wrapped names {a, b} with changes {b=null, c=x} give {a, c}.
        for (final Map.Entry<String, String> entry : changes.entrySet()) {
            if (entry.getValue() == null)
                names.remove(entry.getKey());
            else
                names.add(entry.getKey());
        }
        return names;
    }

    public final <T> T getProperty(String propName, Loader<T> loader) {
        String rawValue = changes.get(propName);
        // A recorded change is parsed by the loader directly. Otherwise a wrapped GetObject does
        // its own loading, and a plain source has its raw value loaded, with null when the value
        // is absent.
        if (rawValue != null)
            return loader.load(rawValue);
        if (obj instanceof GetObject)
            return ((GetObject) obj).getProperty(propName, loader);
        rawValue = obj.getProperty(propName);
        if (rawValue == null)
            return null;
        return loader.load(rawValue);
    }

    public final void putProperty(String propName, String propValue) {
        changes.put(propName, propValue);
    }

    public final HashMap<String, String> getUpdates() {
        return new HashMap<String, String>(changes);
    }

    public final boolean hasChanges() {
        return !changes.isEmpty();
    }
}
