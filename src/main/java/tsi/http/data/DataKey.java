/*
 * Cache key whose equality joins the user name and a key string, so a key string only finds
 * entries stored by the same user; generate makes fresh key strings from a counter plus a random
 * number.
 */
package tsi.http.data;

import java.security.SecureRandom;

import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;

public final class DataKey implements CacheKey {

    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the random digits never carry a minus
     * sign.
     */
    public static final synchronized DataKey generate(TsiServletRequest req) {
        // Synchronized, so two concurrent calls never get the same number; a random part follows it.
        return new DataKey(req, String.valueOf(keygen++) + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE));
    }

    public String getKey() {
        return key;
    }

    private static int keygen = 224652;
    private static final SecureRandom RANDOM = new SecureRandom();
    private String key = null;
    private String fullkeystr = null;

    public DataKey(TsiServletRequest req,
                   String key) {
        this.key = key;
        String username;
        try {
            username = req.getUser().getName();
        } catch (AuthException ae) {
            // Every request whose user lookup throws AuthException gets this same name, so their
            // keys can match one another.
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
