package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.live.Activity;
import com.bralatix.sdk.sdl.MissingObjectException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.VariableTag;

import java.util.Iterator;

/**
 * <ul>
 * <li>sets the ${current.Activity}.
 * </ul>
 *
 */
public final class ActivitiesVariableTag extends ActivitiesTag {

    /**
     * Reads the loop values from a named variable instead of a target, so none of the parent's
     * target or operation attributes apply here.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected final Iterable<Activity> getValues(Scope scope, Scope localScope)
    {
        final Iterable<Activity> values;

        Object activities = VariableTag.getVariableValue(this, scope);

        // Pattern switch needs an explicit null case; without it a null variable would throw
        // instead of logging.
        switch (activities) {
            case null:
                logMissingObjectWarning(scope, new MissingObjectException("Collection/Iterator of Activity"));
                values = null;
                break;

            case Iterable ia:
                values = (Iterable<Activity>) ia;
                break;

            // The lambda returns the same Iterator on every call, so the values can be walked only
            // once.
            case Iterator ia: {
                values = () -> ia;
                break;
            }

            // Any other type is logged and yields null, so the loop body does not run.
            default:
                logWarning(scope,
                        new ClassCastException(activities.getClass().getName()),
                        VariableTag.getVariableName(this) + " does not appear to be an Iterable/Iterator of Activity.");
                values = null;
        }

        return values;
    }
}
