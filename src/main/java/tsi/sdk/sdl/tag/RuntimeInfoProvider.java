package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;

import tsi.admin.CRuntimeInfo;
import tsi.http.TsiServletRequest;

/**
 * Provides process (runtime) information to server administrators.
 */
public final class RuntimeInfoProvider implements ConfigProvider {

    /**
     * Scope variable used to store reference to loaded cruntimeinfo in the current scope.
     */
    private static final String VAR_CURRENT_CRUNTIMEINFO = "current.CRuntimeInfo";

    /**
     * Stores the CRuntimeInfo object in the given scope.
     */
    public static final void setCurrentCRuntimeInfo(Scope scope, CRuntimeInfo crInfo) {
        scope.setVariable(VAR_CURRENT_CRUNTIMEINFO, crInfo);
    }

    /**
     * Gets the CRuntimeInfo object stored in the given scope, if any.
     */
    public static final CRuntimeInfo getCurrentCRuntimeInfo(Scope scope) {
        return scope.getVariable(VAR_CURRENT_CRUNTIMEINFO, CRuntimeInfo.class);
    }

    /**
     * @see ConfigProvider#getConfig(Tag, Scope)
     */
    @Override
    public final GetProperty getConfig(Tag tag, Scope scope) {

        // The runtime info is cached in the scope after the first load, and later calls return it
        // without checking admin permission again.
        CRuntimeInfo crInfo = getCurrentCRuntimeInfo(scope);
        if (crInfo != null)
            return crInfo;

        Context context = scope.getContext();
        // Users who are not server administrators get null, meaning no configuration, rather than
        // an error.
        if (context.getSecurityManager().checkServerAdminQ()) {
            crInfo = CRuntimeInfo.load((TsiServletRequest) context.getRequest(), null);
            setCurrentCRuntimeInfo(scope, crInfo);
            return crInfo;
        }
        return null;

    }

}
