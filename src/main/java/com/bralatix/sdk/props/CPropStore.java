/*
 * Read-only adapter over a PropStore2 whose reads pass straight to the wrapped store, while
 * getEditable hands out a new PropChanges over that same store on each call.
 */
package com.bralatix.sdk.props;

import java.util.Set;

@Deprecated
public class CPropStore
    implements GetProperty2
{
    private PropStore2 store_ = null;

    public CPropStore(PropStore2 store)
    {
        store_ = store;
    }

    public final PropStore2 getEditable()
    {
        return new PropChanges(store_);
    }

    @Override
    public final String getProperty(String name)
    {
        return store_.getProperty(name);
    }

    @Override
    public final Set<String> getPropertyNames()
    {
        return store_.getPropertyNames();
    }

}
