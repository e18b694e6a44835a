/*
 * Answers whether the current.ListContext list context is ordered in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// Ordered on ListContext(current)
public final class ListContext_Ordered extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try	{
            return ((ListContext) scope.getVariable("current.ListContext", ListContext.class)).isOrdered(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // This is reached only when a handler caught an exception, so a missing or mistyped list
        // context reads as not ordered.
        return false;
    }
}
