package tsi.http;

import java.util.function.Supplier;

/**
 * Allows for a servlet to temporarily or weakly bind state to a request.
 * This interface intentionally avoids exposing access to the enclosing
 * HttpServletRequest to force all access through this interface.
 * Optimally state stored in this class should not survive being forwarded, etc.
 * Use session/cache data if broader state access is required.
 */
public interface InternalRequestState {

    /**
     * Keys are plain strings shared by the strong and soft variants below; the class argument
     * fixes the type handed back.
     */
    public <T> T getValue(String key, Class<T> clazz);

    public <T> T getOrSetValue(String key, Class<T> clazz, Supplier<? extends T> builder);

    public void setValue(String key, Object value);

    public void remove(String key);

    /**
     * The Soft variants hold values that may be dropped at any time, so callers must be able to
     * rebuild them.
     */
    public <T> T getValueSoft(String key, Class<T> clazz);

    public <T> T getOrSetValueSoft(String key, Class<T> clazz, Supplier<? extends T> builder);

    public void setValueSoft(String key, Object value);

    public void removeWeak(String key);

}
