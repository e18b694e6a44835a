/*
 * Holds strings briefly under generated keys scoped to the requesting user, through one static
 * PerishableHashMap shared by all requests, and uses each request's date as the expiry clock.
 */
package tsi.http.data;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.log.Debug;

import tsi.http.TsiServletRequest;
import tsi.sdk.Context_;

public class DataCache {

    private static PerishableHashMap map = new PerishableHashMap();

    public static final String setData(Context context, String data) {
        // The cast sits outside the try, so a Context that is not a Context_ throws instead of
        // returning null.
        return setData(((Context_) context).req, data);
    }

    public static final String setData(TsiServletRequest req,
                                       String data) {
        try {
            DataKey datakey = DataKey.generate(req);
            map.put(datakey, data, req.getTodaysDate().getTime());
            return datakey.getKey();
        } catch (Exception e) {
            Debug.cache.printStackTrace(e);
            return null;
        }
    }

    public static final String getData(Context context, String key) {
        return getData(((Context_) context).req, key);
    }

    public static final void clear() {
        map.clear();
    }

    public static final String getData(TsiServletRequest req,
                                       String key) {
        try {
            // Null means either a miss or an error, and the read removes the entry, so a second
            // read of one key returns null.
            return (String) map.get(new DataKey(req,key), req.getTodaysDate().getTime());
        } catch (Exception e) {
            Debug.cache.printStackTrace(e);
            return null;
        }
    }

}
