/*
 * Answers whether the current.ListContext list context is read-only in the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.list.ListContext;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

// ReadOnly on ListContext(current)
public final class ListContext_ReadOnly extends BooleanTag
{
    public final boolean isTrue(Scope scope)
    {
        try	{
            return ((ListContext) scope.getVariable("current.ListContext", ListContext.class)).isReadOnly(scope.getContext());
        } catch (NullPointerException e) {
            logMissingObjectWarning(scope, e);
        } catch (RuntimeException e) {
            logWarning(scope, e, "Unexpected SDL tag evaluation error");
        }
        // Any logged failure, such as a missing list context, falls through to false and so reads
        // as not read-only.
        return false;
    }
}
