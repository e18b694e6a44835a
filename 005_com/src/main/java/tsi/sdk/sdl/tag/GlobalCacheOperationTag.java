/*
 * Shares Map values between template evaluations through one static, process-wide cache keyed by
 * variable name. Each tag is configured with a single operation (PUT, GET or REMOVE), which is
 * checked by validateConfiguration, resolved once in setConfiguration, and then dispatched by eval
 * on every evaluation. PUT copies a scope variable into the cache, GET exposes a cached entry to
 * the tag's children, and REMOVE drops an entry.
 */
package tsi.sdk.sdl.tag;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Places objects in a global cache.
 */
public final class GlobalCacheOperationTag extends Tag {

    private static final String PROP_NAME_OPERATION = "operation";

    private enum Operation {
        PUT,
        GET,
        REMOVE
    }

    /**
     * Static, so every tag instance reads and writes the same entries; soft values let the garbage
     * collector reclaim entries under memory pressure, so a GET after a PUT can still miss.
     */
    private static final Cache<String, Map<?, ?>> cache = CacheBuilder.newBuilder().softValues().build();

    private volatile Operation operation;

    @Override
    public final boolean validateConfiguration(Configuration config, PrintWriter errors) {

        boolean result = super.validateConfiguration(config, errors);

        String operationName = config.getProperty(PROP_NAME_OPERATION);
        if (StringUtils.isBlank(operationName)) {
            printRequiredPropertyMissingOrEmpty(errors, PROP_NAME_OPERATION);
            // A missing or unknown operation is reported on errors and fails validation.
            return false;
        }

        // A null result here, with null passed as the default, marks a name that matched no
        // Operation constant.
        if (ObjectsUtil.enumFromString(Operation.class, operationName, null) == null) {
            errors.println("Unknown operation value '" + operationName + "'.");
            return false;
        }

        return result;
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // The operation is resolved only here, so eval depends on setConfiguration having run
        // first.
        operation = (Operation) ObjectsUtil.enumFromString(Operation.class, config.getProperty(PROP_NAME_OPERATION), null);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        switch (operation) {
            case PUT:
                put(scope, out);
                break;
            case GET:
                get(scope, out);
                break;
            case REMOVE:
                remove(scope, out);
                break;
            default:
        }
    }

    private final void put(Scope scope, PrintWriter out) {
        // The "name" attribute is both the scope variable to read and the cache key; for example,
        // name="prefs" stores the scope variable prefs under the key "prefs".
        var variable = getAttributeValue("name", scope);
        if (null == variable) {
            return;
        }
        var object = scope.getVariable(variable);
        if (null == object) {
            return;
        }
        // Only Map values are cached; anything else is logged to Debug.sdl and not stored.
        if (object instanceof Map) {
            cache.put(variable, (Map<?, ?>) object);
        } else {
            Debug.sdl.println("Cannot add non-hashmap object of type ", object.getClass().getName(), " to cache ");
        }
    }

    private final void get(Scope scope, PrintWriter out) throws IOException {
        var variable = getAttributeValue("name", scope);
        // The child scope limits the cached map to this tag's children; the children are evaluated
        // even on a miss or a missing name, just without the variable set.
        var s = scope.create(this);
        var v = null == variable ? null : cache.getIfPresent(variable);
        if (null != v) {
            s.setVariable(variable, v);
        }
        evalChildren(s, out);
    }

    private final void remove(Scope scope, PrintWriter out) {
        var variable = getAttributeValue("name", scope);
        if (null == variable) {
            return;
        }
        cache.invalidate(variable);
    }
}
