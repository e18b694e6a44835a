package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.ContainerProcessor;

/**
 * Base class for tags which test whether the current container contains an
 * element with the specified name. If so, the element is stored in the current scope.
 */
public abstract class AdminObjectTag<T extends AdminObject> extends BooleanScopeTag {
    protected AdminObjectTag(Configuration config) {
        super(config);
    }


    public static final String  VAR_ADMIN_OBJECT = "current.AdminObject";
  
    public static final String  ATTR_NAME = "name";


    @Override
    public final boolean isTrue(final Scope scope) {
        try {
            String name = getAttributeValue(ATTR_NAME, scope, null);
            // Without a processor in scope, the one returned for a null argument is used.
            ContainerProcessor processor = SettingContainer.getCurrentContainerProcessor(scope);

            if (processor == null) {
                processor = scope.getContext().getSettingManager().getProcessor(null);
            }
            
            T adminObject = getAdminObject(scope, processor, name);
            // A missing object makes the test false before the scope is changed.
            if (adminObject == null) {
                return false;
            }
            // The subclass decides the final result and may still return false after a successful
            // lookup.
            return modifyScope(scope, processor, adminObject);
        } catch (AuthenticationException e) {
            // treated as a false test result
        }

        // Reached only when an AuthenticationException occurs, which is reported as a false test
        // instead of an error.
        return false;
    }
    
    /** 
     * Returns the {@link AdminObject}, if available. 
     * 
     * @param scope the scope to use to obtain configuration information.
     * @param processor the containers processor used to look up {@link AdminObject}s.
     * @param name the value to use for {@link #ATTR_NAME} for the tag being processed.
     * @return The {@link AdminObject} with the specified name.
     */
    protected abstract T getAdminObject(final Scope scope, final ContainerProcessor processor, final String name);

    /** 
     * Modifies the current scope with this tag being processed. 
     * 
     * @param scope the scope to use to obtain configuration information.
     * @param processor the containers processor.
     * @param setting the target object to modify the scope to include.
     * @throws AuthenticationException if authentication fails.
     * @return Whether we have a valid {@link AdminObject}.
     * */
    protected abstract boolean modifyScope(final Scope scope, final ContainerProcessor processor, final T setting)
                    throws AuthenticationException;
    
    /** Saves the given {@link AdminObject} in the provided scope. */
    public static final void setCurrentAdminObject(final Scope scope, final AdminObject adminObject) {
        scope.setVariable(VAR_ADMIN_OBJECT, adminObject);
    }
   
    /** Returns the current {@link AdminObject}. */
    public static final AdminObject getCurrentAdminObject(final Scope scope) {
        return (AdminObject) scope.getVariable(VAR_ADMIN_OBJECT);
    }
}
