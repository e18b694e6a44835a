/*
 * Builds map keys that pair the requesting user's name with a key string, so a key string only
 * matches lookups made under the same user name. Requests whose getUser throws AuthException all
 * share the name xxx.
 */
package tsi.http.data;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

public final class DataKey implements CacheKey {

    public static final DataKey generate(TsiServletRequest req) {
        return new DataKey(req, String.valueOf(keygen++));
    }

    public String getKey() {
        return key;
    }

    /**
     * Counter for generated key strings: each generate call uses the current value and then
     * increments it, for example 224652 and then 224653.
     */
    private static int keygen = 224652;
    private String key = null;
    private String fullkeystr = null;

    public DataKey(TsiServletRequest req,
                   String key) {
        this.key = key;
        String username;
        try {
            username = req.getUser().getName();
        } catch (AuthException ae) {
            username = "xxx";
        }
        fullkeystr = username + "-" + key;
        Debug.cache.println("[DataKey] fullkeystr=" + fullkeystr);
    }

    public int hashCode() {
        return fullkeystr.hashCode();
    }

    public boolean equals(Object other) {
        if (other instanceof DataKey)
            return fullkeystr.equals(((DataKey) other).fullkeystr);
        else
            return false;
    }	

}
