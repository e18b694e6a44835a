package tsi.license;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.token.SDLTokenRenderer;
import com.bralatix.sdk.token.Token;
import com.bralatix.sdk.token.TokenContext;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;

public class FreeLicense extends SDLTokenRenderer {
    
    /**
     * Every one of these must be non-blank for a license to be generated. Adding a name here makes
     * it mandatory for all users.
     */
    private static final List<String> REQUIRED_PROFILE_PROPERTY_NAMES = ImmutableList.of(
            "profile_firstname",
            "profile_lastname",
            "profile_phone",
            "profile_org_country",
            "profile_org_type",
            "emails"
            );
    
    /**
     * Exposes "license", "userid" and "cangenerate" to the template. "license" is an empty map
     * when the user has no license yet, so templates can still read keys from it. Nothing is set
     * without a request context, and true is always returned.
     */
    @Override
    public boolean modifyScope(Token self, TokenContext tContext, Scope scope) {
        Context context = tContext.getContext();
        
        if (context != null) {
            User user = LicenseHelper.getCurrentUser(context);
            
            CLicenseInfo li = LicenseHelper.getLatestLicense(context, user);
            
            if (li != null) {
                scope.setVariable("license", li.asMap());            
            } else {
                scope.setVariable("license", ImmutableMap.of());
            }
            
            scope.setVariable("userid", user.getId());            
            scope.setVariable("cangenerate", profileAllowsNewLicense(context, user));
        }
        
        return true;
    }
    
    /**
     * Determine whether a particular user's profile is sufficiently complete to 
     * allow a new license to be generated from it.  Checked properties are specified
     * in the constant REQUIRED_PROFILE_PROPERTY_NAMES; unless the organization type
     * is "home", job title and organization name are required as well.
     * 
     * @param context request context in which the check is to be performed
     * @param user user to check
     * @return true if all of the required properties are non-null and non-blank
     */
    public static final boolean profileAllowsNewLicense(Context context, User user) {
        GetProperty userProps = user.getUserPreferences(context).getProperties();
        
        for (String propName: REQUIRED_PROFILE_PROPERTY_NAMES) {
            if (StringUtils.isBlank(SimpleProperties.loadString(userProps, propName))) {
                return false;
            }
        }
                
        // The "business" default cannot be reached in practice, because profile_org_type was
        // already required to be non-blank by the loop above.
        String orgType = SimpleProperties.loadString(userProps, "profile_org_type", "business");
        
        // Any value other than exactly "home" also requires a job title and an organization name.
        // The comparison is case-sensitive, so "Home" counts as non-home.
        if (!"home".equals(orgType)) {
            String jobTitle = SimpleProperties.loadString(userProps, "profile_jobtitle", "");
            String orgName = SimpleProperties.loadString(userProps, "profile_org_name", "");
            
            if (StringUtils.isBlank(jobTitle) || StringUtils.isBlank(orgName)) {
                return false;
            }
        }
        
        return true;
    }
}
