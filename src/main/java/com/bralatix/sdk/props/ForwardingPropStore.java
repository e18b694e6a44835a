/*
 * Base for PropStores that pass every call to another PropStore: subclasses supply delegate(),
 * narrowed to PropStore so that commitChanges can be forwarded as well.
 */
package com.bralatix.sdk.props;

import com.bralatix.sdk.admin.AdminRecord;

public abstract class ForwardingPropStore extends ForwardingGetPutProperty implements PropStore {
    @Override
    protected abstract PropStore delegate();
    
    @Override
    public String toString() { return "PropStore fwd {"+delegate()+"}"; }

    @Override
    public int commitChanges(AdminRecord rec) { return delegate().commitChanges(rec); }
}
