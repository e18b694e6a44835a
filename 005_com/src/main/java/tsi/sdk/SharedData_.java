/*
 * Keeps shared data in two parts: an untyped key-value map and an ordered list of registered ids,
 * with no synchronization on either.
 */
package tsi.sdk;

import com.bralatix.sdk.SharedData;
import com.bralatix.sdk.TractionId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SharedData_ implements SharedData {

    private final HashMap<Object,Object> map = new HashMap<Object, Object>();
    /**
     * register appends without checking, so the same id can appear more than once and is counted
     * each time.
     */
    private final ArrayList<TractionId> list = new ArrayList<TractionId>();

    @Override
    public final Object get( Object key ) {
        return map.get( key );
    }

    @Override
    public final void put( Object key, Object value ) {
        map.put( key, value );        
    }

    @Override
    public final Object remove( Object key ) {
        return map.remove( key );
    }
    
    @Override
    public Map<Object,Object> getMap(){
        // Returns the live map itself, so changes made through it show up in get and remove.
        return map;
    }
    
    @Override
    public final void register( TractionId tid ) {
        list.add( tid );        
    }

    @Override
    public final boolean isRegistered( TractionId tid ) {
        return list.contains( tid );
    }

    @Override
    public final TractionId[] getRegistered() {
        // Copies into a new array; changing it does not affect the list.
        return list.toArray( new TractionId[0]);
    }

    @Override
    public final int getNumRegistered() {
        return list.size();
    }
}
