/*
 * Represents a directory user principal that is never a group and contains only a principal whose
 * encoding matches its own, ignoring case. Its profile details come from
 * ActiveDirectoryUserProfile, and getProfile chooses between locally cached details and details
 * that may be fetched from the directory, depending on useLocallyCachedDetailsOnly. getDetails and
 * addUserProfileDetailsImpl both read that profile's property set. The first relabels attribute
 * names with localized display keys for admin callers. The second renames them to user profile
 * property names through getUserProfileDetailsPropertyName.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;

import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * A user from an external identity service Active Directory implementation.
 */
public final class ActiveDirectoryUser extends ActiveDirectoryPrincipal
{
    /**
     * Turns a raw directory attribute name into a localized label for the details map. A name with
     * no case here is used as its own key, so an unknown attribute "foo" lands in the map under
     * "foo".
     */
    private static final String getDetailsDisplayKey(final String attrName)
    {
        switch (attrName)
        {
            case ActiveDirectoryUserProfile.ATTR_NAME_FIRST_NAME: return i18n.core("profile_firstname_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_LAST_NAME: return i18n.core("profile_lastname_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_DISPLAY_NAME: return i18n.core("longname_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_DESCRIPTION: return i18n.core("Description");
            case ActiveDirectoryUserProfile.ATTR_NAME_WEBSITE: return i18n.core("profile_webpage_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_PHONE: return i18n.core("profile_phone_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_MOBILE: return i18n.core("userprofile_mobile_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_FAX: return i18n.core("");
            case ActiveDirectoryUserProfile.ATTR_NAME_STREET_ADDRESS: return i18n.core("profile_org_address_textarea_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_PO_BOX: return i18n.core("P.O. Box");
            case ActiveDirectoryUserProfile.ATTR_NAME_CITY: return i18n.core("profile_org_city_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_STATE_OR_PROVINCE: return i18n.core("profile_org_state_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_POSTAL_CODE: return i18n.core("profile_org_postalcode_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_COUNTRY_OR_REGION: return i18n.core("profile_org_country_selector_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_JOB_TITLE: return i18n.core("profile_jobtitle_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_DEPARTMENT: return i18n.core("profile_department_textbox_label");
            case ActiveDirectoryUserProfile.ATTR_NAME_OFFICE: return i18n.core("Office");
            case ActiveDirectoryUserProfile.ATTR_NAME_COMPANY : return i18n.core("profile_org_name_textbox_label");
            default: return attrName;
        }
    }

    /**
     * Passes the USER object type up so the base principal is tagged as a user. The encoding given
     * here is what contains compares against.
     */
    public ActiveDirectoryUser(final ActiveDirectoryType type, final String id, final String encoding)
    {
        super(type, id, Principal_.ObjectTypeImpl.USER, encoding);
    }

    @Override
    public final boolean isGroup()
    {
        return false;
    }

    @Override
    public final boolean contains(final Principal principal, final Set<Object> seen)
    {
        // For a user, membership is identity: only a principal with the same encoding, compared
        // without case, is contained, and the seen set is not consulted.
        return this.getEncoding().equalsIgnoreCase(principal.getEncoding());
    }

    @Override
    public final boolean refreshProfileIfOutdated() throws IOException
    {
        // Passes forceRefresh as false, so this returns true only when stored details were missing
        // or expired and were fetched again. It always returns false for test directories.
        return ActiveDirectoryUserProfile.refresh(this, false);
    }

    @Override
    protected final void preloadForIndirectMemberOfGroupsSearch(final Date requestedFreshness)
    {
        // User details are never preloaded
    }

    @Override
    protected final void getDetails(final Context context, final Map<String, String> map, final ActiveDirectoryID adid)
    {
        // Base details are written first, so a profile attribute whose display label equals a base
        // key overwrites that entry.
        super.getDetails(context, map, adid);
        // A non-admin caller still receives the base details; only the profile attributes below
        // are withheld.
        if (!context.getSecurityManager().checkAdminQ(null)) { return; } // Ensure only admins can look up this information.
        // getProfile may query the directory unless only locally cached details are allowed. An
        // empty profile adds nothing to the map.
        final GetProperty userProfileDetails = getProfile().getAllDetails();
        for (final String attrName : userProfileDetails.getPropertyNames()) { map.put(getDetailsDisplayKey(attrName), userProfileDetails.getProperty(attrName)); }
    }

    @Override
    protected final void addUserProfileDetailsImpl(final Context context, final GetPutProperty existingDetails, final User_ user)
    {
        // Each attribute is renamed through getUserProfileDetailsPropertyName, which returns null
        // for a blank or unrecognised attribute name.
        addUserProfileProperties(context, existingDetails, user, getProfile().getAllDetails(), ActiveDirectoryUserProfile::getUserProfileDetailsPropertyName);
    }

    /**
     * In cached-only mode no directory call is made and the result may be an empty placeholder.
     * Otherwise missing or expired details are fetched and persisted.
     */
    public final ActiveDirectoryUserProfile getProfile() { return (useLocallyCachedDetailsOnly() ? getProfileIfPresent() : getOrLoadProfile()); }

    private final ActiveDirectoryUserProfile getProfileIfPresent() { return ActiveDirectoryUserProfile.getInstance(this); }

    private final ActiveDirectoryUserProfile getOrLoadProfile() { return ActiveDirectoryUserProfile.getOrLoadInstance(this); }
}
