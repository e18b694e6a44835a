/*
 * Supplies runtime information to server administrators, loading it from the servlet request and
 * caching it in the scope; later lookups in that scope return the cached value.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.CRuntimeInfo;
import tsi.http.TsiServletRequest;

public final class RuntimeInfoProvider implements ConfigProvider {
    @Override public final GetProperty getConfig(Tag tag, Scope scope)  {
        // A value already cached in the scope is returned without repeating the admin check.
        CRuntimeInfo ri = scope.getCurrent(CRuntimeInfo.class);
        if (ri!=null) {
            return ri;
        }
        Context context = scope.getContext();
        if (context.getSecurityManager().checkServerAdminQ()) {
            ri = CRuntimeInfo.load(((TsiServletRequest)context.getRequest()), null);
            scope.setCurrent(CRuntimeInfo.class, ri);
            return ri;
        }
        return null;
    }
}
