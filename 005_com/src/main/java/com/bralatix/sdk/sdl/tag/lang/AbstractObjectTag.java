/*
 * A condition that is true when the subclass supplies a non-null object. That object is then
 * stored in the scope as the current object of the declared type, for child tags to use.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.sdl.Scope;

public abstract class AbstractObjectTag<T> extends BooleanScopeTag {

    protected abstract Class<T> getType(Scope scope);

    protected abstract T getObject(Scope scope);

    @Override
    public final boolean isTrue(Scope scope) {
        final T that = getObject(scope);
        if (that == null) {
            return false;
        }
        // set the current object for our child tags
        scope.setCurrent(this.getType(scope), that);
        return true;
    }

}
