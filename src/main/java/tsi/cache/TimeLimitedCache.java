package tsi.cache;

import java.util.HashMap;

/**
 * Cache implementation that sets a time interval during which objects are cached
 *
 */
public class TimeLimitedCache<K, V> {

    private HashMap<K, V> map1 = new HashMap<K, V>(); // all puts go here.
    private HashMap<K, V> map2 = new HashMap<K, V>();
    private long nextRotation;
    private long interval;

    
    /**
     * Keeps two generations: map1 takes new puts and map2 holds the previous interval's entries.
     */
    private synchronized void rotate(long time) {
        // More than two intervals have passed since the last rotation, so both generations are
        // stale and dropped.
        if (time > nextRotation + interval) {
            map1.clear();
            map2.clear();
            // Example: interval 1000, nextRotation 5000, call at 7200 clears both maps and sets
            // nextRotation to 8200.
            nextRotation = time + interval;
        } else if (time > nextRotation) {
            HashMap<K, V> tmp = map1;
            map1 = map2;
            map2 = tmp;
            map1.clear();
            nextRotation = time + interval;
        }
    }

    /**
  	 * Constructor
  	 * @param interval				Time in which object should be cached
  	 * @param time                  Current time in milliseconds, or -1 for the system time
     */
    public TimeLimitedCache(long interval, long time) {
        if (time == -1) {
            time = System.currentTimeMillis();
        }

        this.interval = interval;
        // The first rotation happens one interval after construction.
        this.nextRotation = time + this.interval;
    }

  	/**
  	 * Get the value of an object
  	 * @param key	    Used to identify the cached object 				
  	 * @param time	    Current time in milliseconds, or -1 for the system time
  	 * @return         Cached object V associated with a key K
  	 */
    public synchronized V get(K key, long time) {
        if (time == -1) {
            time = System.currentTimeMillis();
        }

        rotate(time);

        // Entries live between one and two intervals, depending on when in the cycle they were
        // put.
        V ret = map1.get(key);
        if (ret != null) {
            return ret;
        } else {
            return map2.get(key);
        }
    }

  	/**
  	 * Remove an object from the cache
  	 * @param key	    Used to identify the cached object 				
  	 * @param time	    Current time in milliseconds, or -1 for the system time
  	 * @return         Cached object V associated with a key K
  	 */
    public synchronized V remove(K key, long time) {
      if (time == -1) {
          time = System.currentTimeMillis();
      }

        rotate(time);

        // Both generations are cleared so an older value cannot reappear after the newer one is
        // removed.
        V ret = map1.remove(key);
        V ret2 = map2.remove(key);

        if (ret != null) {
            return ret;
        } else {
            return ret2;
        }
    }

  	/**
  	 * Put a key value pair into the cache
  	 * @param key	    Identifying a cacheable object of type V 
  	 * @param value	    A cacheable object identified by a key of type K				
  	 * @param time	    Current time in milliseconds, or -1 for the system time
  	 */
    public synchronized void put(K key, V value, long time) {
        if (time == -1) {
            time = System.currentTimeMillis();
        }

        rotate(time);

        // A re-put key may also linger in map2, but map1 is read first so the newer value wins.
        map1.put(key, value);
    }

    public static final void main(String[] args) {
        // Demo: puts 20 values 100 ms apart with a 1000 ms interval, so the earliest keys print
        // null.
        TimeLimitedCache<Integer, Integer> cache = new TimeLimitedCache<Integer, Integer>(1000, -1);
        for (int i = 0; i < 20; i++) {
            try { Thread.sleep(100);
            } catch (Exception e) {}

            cache.put(i, i + 10, -1);
        }

        System.err.println("--------------------------------------------------");
        for (int i = 0; i < 20; i++) {
            System.err.println(i + " -> " + cache.get(i, -1));
        }
    }
}
