/*
 * Adapts Foreach to a typed loop: each current value is cast to the class given at construction
 * and, by default, stored in the scope under that class.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.Foreach;

/**
 * Provides a little help when implementing a custom loop.
 */
public abstract class AbstractLoopTag<T> extends Foreach
{
    private final Class<T> typeOfEach;
    
    public AbstractLoopTag(Class<T> typeOfEach)
    {
        this.typeOfEach = typeOfEach;
    }
    
    /**
     * Class.cast throws ClassCastException for a value of another type, and the index is ignored.
     */
    public final void modifyScope(Scope s, Object current, int index)
    {
        modifyScope(s, typeOfEach.cast(current));
    }
    
    public void modifyScope(Scope scope, T current)
    {
        scope.setCurrent(typeOfEach, current);
    }
    
    public abstract Object getList(Scope s);
}
