/*
 * Keeps entries for one to two rotation intervals using two generations of maps. put adds to the
 * current map, and get removes from current or previous, so an entry is returned at most once.
 * Both call rotate with the caller's time, which moves current to previous or, after a long gap,
 * drops both.
 */
package tsi.http.data;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.util.HashMap;

import tsi.admin.ServerAdmin;

public class PerishableHashMap {

    private HashMap<Object,Object> current = new HashMap<Object,Object>();
    private HashMap<Object,Object> previous = new HashMap<Object,Object>();
    private long rotateInterval = 0;
    private long lastRotate = 0;

    public PerishableHashMap() {
        rotateInterval = SimpleProperties.loadInt(
                ServerAdmin.getServerDataInterpreter()
                .getPropertiesWithDefaults(), "datacacherotatesecs", 120)*1000;
    }

    public PerishableHashMap(int rotateInterval) {
        this.rotateInterval = rotateInterval;
    }

    public final synchronized void rotate(long curtime) {
        if (Debug.cache.enabled())
            Debug.cache.println(
                    "[PerishableHashMap] before rotate: 1-"+current.size()+" 2-"+previous.size());
        // With an interval of 120000 and lastRotate 0, a call at 130000 swaps, moving an entry put
        // at 100000 to previous. A call at 260000 swaps again and clears that entry. Had no call
        // come before 260000, the doubled check would clear both maps at once.
        if ( curtime > lastRotate+rotateInterval) {
            if ( curtime > lastRotate+2*rotateInterval) {
                lastRotate = curtime;
                previous.clear();
                current.clear();
            } else {
                lastRotate = curtime;
                HashMap<Object,Object> tmp = previous;
                previous = current;
                current = tmp;
                current.clear();
            }
        }
        if (Debug.cache.enabled())
            Debug.cache.println(
                    "[PerishableHashMap] after rotate: 1-"+current.size()+" 2-"+previous.size());
    }

    public void clear() {
        rotate(System.currentTimeMillis());
    }

    /**
     * get and put are synchronized, since they touch the maps that rotate swaps.
     */
    public synchronized Object get(Object key, long curtime) {
        Object val = current.remove(key);
        if ( val == null )
            val = previous.remove(key);
        rotate(curtime);
        return val;
    }

    public synchronized void put(Object key, Object val, long curtime) {
        rotate(curtime);
        current.put(key,val);
    }

    
}
