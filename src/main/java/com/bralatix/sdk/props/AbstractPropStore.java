/*
 * Gives PropStore implementations default views: a local store wrapping this one, and namespaced
 * sub-spaces built over it. A null space means no namespace, so this store itself is returned.
 */
package com.bralatix.sdk.props;

public abstract class AbstractPropStore
    implements PropStore
{

    @Override
    public PropStore getLocalStore()
    {
        return new LocalPropStore(this);
    }

    @Override
    public PropStore getSubSpace(String space)
    {
        if (space == null)
        {
            return this;
        }
        return new PropNamespace(space, this);
    }

    @Override
    public PropStore getSubSpace(String space, char separatorChar)
    {
        if (space == null)
        {
            return this;
        }
        return new PropNamespace(space, this, separatorChar);
    }

}
