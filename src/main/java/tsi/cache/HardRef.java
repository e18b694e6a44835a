package tsi.cache;

import com.bralatix.sdk.util.cache.CacheableObject;

/** 
 * HardRef provides a pseudo-reference that never goes away by virtue of a real reference.
 */
class HardRef<C extends CacheableObject> implements IndirectRef
{

    /** A hard reference to our contents. */
    private C obj=null;

    /**
     * Keeps a strong reference, so unlike a soft reference the garbage collector never clears it.
     */
    public HardRef(C obj)
    {
	this.obj=obj;
    }

    @Override
    public C get()
    {
	return(obj);
    }
}
