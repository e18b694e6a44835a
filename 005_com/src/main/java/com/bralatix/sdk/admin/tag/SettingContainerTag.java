package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanScopeTag;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.SettingManager;

/**
 * Modifies a scope for a {@link com.bralatix.sdk.settings.Container Container}
 * by binding the named container's {@link ContainerProcessor} to
 * {@value SettingContainerTag#VAR_CONTAINER_PROCESSOR}.
 *
 * <h3>{@value #ATTR_NAME} Attribute</h3>
 * <p>The {@value #ATTR_NAME} attribute specifies the name of the
 * container. The corresponding {@link ContainerProcessor} will be looked up
 * from the {@link SettingManager} stored in the {@link com.bralatix.sdk.Context}
 * bound to the {@link Scope} in which this tag is used.</p>
 *
 * @see ContainerProcessor
 * @see SettingManager
 */
public class SettingContainerTag extends BooleanScopeTag {
    /**
     * The container name.
     */
    public static final String ATTR_NAME = "name";

    /**
     * The scope variable name under which the {@link ContainerProcessor} is bound.
     * @see #getCurrentContainerProcessor(Scope)
     */
    public static final String VAR_CONTAINER_PROCESSOR = "current.ContainerProcessor";

    /**
     * Return the currently-configured {@link ContainerProcessor} bound to this
     * {@link Scope}.  Simple type-safe sugar, this method calls:</p>
     *
     * <code>scope.getVariable(<b>{@value #VAR_CONTAINER_PROCESSOR}</b>, ContainerProcessor.class)</code>
     *
     * @param scope the {@link Scope}
     * @return the current {@link ContainerProcessor}
     */
    public static final ContainerProcessor getCurrentContainerProcessor(final Scope scope) {
        // Returns null when no container tag encloses the caller.
        return scope.getVariable(VAR_CONTAINER_PROCESSOR, ContainerProcessor.class);
    }


    /**
     * Bind the specified {@link ContainerProcessor} to the {@link Scope} under
     * the variable {@value #VAR_CONTAINER_PROCESSOR}.
     *
     * @param scope the {@link Scope}
     * @param processor the {@link ContainerProcessor}
     */
    public static final void setCurrentContainerProcessor(final Scope scope, final ContainerProcessor processor) {
        // Binding null is allowed and is used to clear a processor left by an outer container.
        scope.setVariable(VAR_CONTAINER_PROCESSOR, processor);
    }


    /**
     * Returns {@code true} if this tag should execute (modify scope and
     * call all child tags). The looked-up {@link ContainerProcessor} is bound
     * to the scope in any case; the result is <code>false</code> if no
     * processor could be found, otherwise the container modifies the scope
     * and the result is <code>true</code>.
     *
     * @param scope the {@link Scope} in which to execute this tag
     * @return <code>true</code> to execute (modify {@link Scope} and process
     * child tags), <code>false</code> otherwise
     */
    @Override
    public final boolean isTrue(final Scope scope) {
        final ContainerProcessor processor = getProcessor(scope);
        // Binding happens before the null check, so a failed lookup hides any outer container's
        // processor for the nested content.
        setCurrentContainerProcessor(scope, processor);

        if (processor == null) {
            return false;
        } else {
            // finally, modify the scope for the container itself.
            processor.getContainer().modifyScope(scope);
            return true;
        }
    }

    /**
     * Lookup a processor in the current tag context with the following process:
     * <ol>
     * <li>get name from {@link SettingContainerTag#ATTR_NAME}</li>
     * <li>get {@link SettingManager} from Context bound to scope</li>
     * <li>locate named {@link ContainerProcessor}</li>
     * </ol>
     * <p>Can be overridden or used by subclasses.</p>
     *
     * @param scope the {@link Scope}
     * @return the identified {@link ContainerProcessor}
     */
    protected ContainerProcessor getProcessor(final Scope scope) {
        // get the name of the container
        final String name = getAttributeValue(ATTR_NAME, scope);
        // A missing name attribute is logged and reported as no processor.
        if (name == null) {
            logMissingObjectWarning(scope,
                    new MissingObjectException("No " + ATTR_NAME + "= attribute"));
            return null;
        }

        // get the setting manager
        final SettingManager manager = scope.getContext().getSettingManager();
        // A missing manager is logged; the tag is then treated as false.
        if (manager == null) {
            logMissingObjectWarning(scope, SettingManager.class);
            return null;
        }

        // grab it
        return manager.getProcessor(name);
    }
}
