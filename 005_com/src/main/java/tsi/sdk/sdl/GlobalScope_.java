package tsi.sdk.sdl;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Tag;

import java.util.HashMap;
import java.util.Map;

/**
 * The Global scope in SDL represents the scope that the template was evaluated with
 */
public class GlobalScope_
    extends
        Scope_
{
    // These maps the blocks to the files that they are defined in explicitly.
    protected HashMap<String, String> functionMapping = null;

    /**
     * Constructor for GlobalScope_
     */
    public GlobalScope_(CompiledTemplate template, Context context, Tag initialTag)
    {
        // The parent is null because this scope is the root of the scope hierarchy.
        super(context, initialTag, null);
        // The template is stored in the global and local variables under the same name; both calls
        // write the same locals map here.
        setGlobalVariable("current.CompiledTemplate",template);
        setVariable("current.CompiledTemplate",template);
    }

    /**
     * We don't need to get any mappings from the parent
     * since we are the global scope.
     */
    @Override
    protected boolean requiresParentScope()
    {
        return false;
    }

    /**
     * Retrieves a global variable from the global scope
     */
    @Override
    public Object getGlobalVariable(String name)
    {
        // Global variables are simply this scope's locals, since no scope is above this one.
        return getVariable(name);
    }

    /**
     * Allows clients to set global variables that can be referenced from other Templates
     */
    @Override
    public void setGlobalVariable(String name, Object value)
    {
        setVariable(name, value);
    }

    @Override
    public Map<String,String> getFunctionMapping()
    {
        // The map is created lazily and is never null once this has been called. It is shared
        // mutable state, not a copy.
        if (functionMapping == null) functionMapping = new HashMap<>();
        return functionMapping;
    }

    /**
     * Retrieves a variable from the GlobalScope
     */
    @Override
    public Object getVariable(String name)
    {
        // The lookup never reaches a parent scope, and it returns null for an unknown name.
        Object ret = locals.get(name);
        return ret;
    }

    /**
     * Retrieves a local property of this scope
     */
    @Override
    public String getProperty(String name)
    {
        return getLocalProperty(name);
    }

    /**
     * We never have any parents.
     */
    @Override
    protected boolean modifyVariableInParent(String name, Object value)
    {
        return false;
    }

    /**
     * Clears all global variables, which are the local variables of this scope.
     */
    @Override
    public void clearGlobalVariables()
    {
        clearLocalVariables();
    }
}
