/*
 * Config provider that exposes the server's license information as properties, only to users who
 * pass the server-admin check.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.ConfigProvider;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;

public final class LicenseInfoProvider implements ConfigProvider {

    public final GetProperty getConfig(Tag tag, Scope scope) {
        // Non-admins, and servers with no license info, get null instead of properties.
        if (!scope.getContext().getSecurityManager().checkServerAdminQ()) return null;
        CLicenseInfo licenseInfo = ServerAdmin.getLicenseInfo();
        if (licenseInfo == null) return null;
    	return licenseInfo.forConfigProvider();
    }
}
