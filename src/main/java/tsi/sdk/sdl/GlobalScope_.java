package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;

import java.util.HashMap;
import java.util.Map;

/**
 * The global scope, which has no parent scope.
 *
 */
public class GlobalScope_ extends Scope_ {

    /**
     * A mapping of keys to function names, created on first use.
     */
    protected HashMap<String, String> functionMapping = null;

    /**
     * Constructor.
     *
     * @param template the template.
     * @param context  the request context.
     * @param tag      the tag.
     */
    public GlobalScope_(CompiledTemplate template, Context context, Tag tag) {
        // A null parent makes this the top of the scope chain.
        super(context, tag, null);
        // The template is made current so tags evaluated in this scope can find it.
        setCurrent(CompiledTemplate.class, template);
    }

    /**
     * Returns false to indicate that there is no need to find the parent scope.
     *
     * @return false to indicate that there is no need to find the parent scope.
     */
    @Override
    protected boolean requiresParentScope() {
        return false;
    }

    /**
     * Returns the global variable with the specified name.
     *
     * @param name the global variable name.
     * @return the global variable with the specified name.
     */
    @Override
    public Object getGlobalVariable(String name) {
        // Global and ordinary variables share the same local map here, since there is no higher
        // scope.
        return getVariable(name);
    }

    /**
     * Sets the value of the specified global variable.
     *
     * @param name  the global variable name.
     * @param value the new value to set the global variable.
     */
    @Override
    public void setGlobalVariable(String name, Object value) {
        setVariable(name, value);
    }

    /**
     * Returns the function mapping, creating it if it does not exist yet.
     *
     * @return The function mapping.
     */
    @Override
    public Map<String, String> getFunctionMapping() {
        // Created lazily and without locking, so first use is not safe across threads sharing this
        // scope.
        if (functionMapping == null) {
            functionMapping = new HashMap<String, String>();
        }
        return functionMapping;
    }

    /**
     * Returns the variable with the specified name.
     *
     * @param name the variable name.
     * @return the variable with the specified name.
     */
    @Override
    public Object getVariable(String name) {
        // Reads only the local map; a missing name yields whatever the map returns for absent
        // keys, with no parent lookup.
        return locals.get(name);
    }

    /**
     * Returns the property with the specified name.
     *
     * @param name the property name.
     * @return the property with the specified name.
     */
    @Override
    public String getProperty(String name) {
        return getLocalProperty(name);
    }

    /**
     * Never modifies anything, since the global scope has no parent scope.
     *
     * @param name  the variable name.
     * @param value the new variable value.
     * @return always false.
     */
    @Override
    protected boolean modifyVariableInParent(String name, Object value) {
        return false;
    }

    /**
     * Clears all the local variables.
     *
     */
    @Override
    public void clearGlobalVariables() {
        // Clears the locals, which here are the globals.
        clearLocalVariables();
    }
}
