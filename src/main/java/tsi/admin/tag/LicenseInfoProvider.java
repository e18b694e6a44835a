package tsi.admin.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.tag.ConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

/**
 * Provides configuration for the current license.
 *
 */
public final class LicenseInfoProvider implements ConfigProvider {

    /**
     * Gets current license for administrators.
     * 
     * @param tag ignored
     * 
     * @param scope is used to identify the user
     * 
     * @return configuration for the license or null if the user is not an administrator
     */
    @Override public final GetProperty getConfig(Tag tag, Scope scope) {
        // Only server administrators may see license details.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) {
            return null;
        }
        CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
        // No loaded license yields null rather than empty configuration.
        if (licenseInfo == null) {
            return null;
        }
        return licenseInfo.forConfigProvider();
    }
 
}
