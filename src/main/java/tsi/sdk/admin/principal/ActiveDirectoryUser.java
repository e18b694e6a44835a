/*
 * Models a directory user as a principal that contains only itself and needs nothing preloaded for
 * group searches. Its profile attributes flow out two ways: getDetails puts them into a details
 * map under localized labels, and addUserProfileDetailsImpl feeds them into the user profile
 * entity. Both read through getProfile. getProfile either returns the already cached profile
 * instance or loads one on demand, depending on useLocallyCachedDetailsOnly.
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

public final class ActiveDirectoryUser
  extends ActiveDirectoryPrincipal
{
  /**
   * Maps a directory attribute name to a localized label; for example ATTR_NAME_JOB_TITLE yields
   * the text for "profile_jobtitle_textbox_label". Names without a case are returned unchanged, so
   * a new attribute still shows up in the details under its raw name.
   */
  private static final String getDetailsDisplayKey(final String nameAtDirectory)
  {
    switch (nameAtDirectory)
    {
      case ActiveDirectoryUserProfile.ATTR_NAME_COMPANY:
        return i18n.core("profile_org_name_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_COUNTRY_OR_REGION:
        return i18n.core("profile_org_country_selector_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_CITY:
        return i18n.core("profile_org_city_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_DEPARTMENT:
        return i18n.core("profile_department_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_DESCRIPTION:
        return i18n.core("Description");
      case ActiveDirectoryUserProfile.ATTR_NAME_DISPLAY_NAME:
        return i18n.core("longname_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_FAX:
        return i18n.core("");
      case ActiveDirectoryUserProfile.ATTR_NAME_FIRST_NAME:
        return i18n.core("profile_firstname_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_LAST_NAME:
        return i18n.core("profile_lastname_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_PO_BOX:
        return i18n.core("P.O. Box");
      case ActiveDirectoryUserProfile.ATTR_NAME_MOBILE:
        return i18n.core("userprofile_mobile_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_PHONE:
        return i18n.core("profile_phone_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_POSTAL_CODE:
        return i18n.core("profile_org_postalcode_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_OFFICE:
        return i18n.core("Office");
      case ActiveDirectoryUserProfile.ATTR_NAME_STATE_OR_PROVINCE:
        return i18n.core("profile_org_state_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_STREET_ADDRESS:
        return i18n.core("profile_org_address_textarea_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_JOB_TITLE:
        return i18n.core("profile_jobtitle_textbox_label");
      case ActiveDirectoryUserProfile.ATTR_NAME_WEBSITE:
        return i18n.core("profile_webpage_textbox_label");
      default:
        return nameAtDirectory;
    }
  }
  
  public ActiveDirectoryUser(final ActiveDirectoryType activeDirectoryType, final String localID, final String cnCache)
  {
    // Passing USER as the object type fixes this principal's kind in the superclass.
    super(activeDirectoryType, localID, Principal_.StandardObjectTypeImpl.USER, cnCache);
  }

  @Override
  public final boolean contains(Principal other, final Set<Object> iterationPrevention)
  {
    /*
     * A user only contains itself.
     */
    return this.equals(other);
  }

  @Override
  public final boolean refreshProfileIfOutdated()
    throws IOException
  {
    // Delegates to the profile's refresh with false as the second argument and returns its boolean
    // result.
    return ActiveDirectoryUserProfile.refresh(this, false);
  }

  @Override
  protected final void preloadForIndirectMemberOfGroupsSearch(final Date requestedFreshness)
  {
    /*
     * Nothing to preload for a user.
     */
  }

  @Override
  protected final void getDetails(final Context context, final Map<String, String> details,
    final ActiveDirectoryID activeDirectoryID)
  {
    // Base details go in first, so non-admin callers still receive them; only the profile
    // attributes below are restricted.
    super.getDetails(context, details, activeDirectoryID);

    // Callers failing the admin check return here with only the base details.
    if (!context.getSecurityManager().checkAdminQ(null))
    {
      return;
    }

    final GetProperty detailsRaw = this.getProfile().getAllDetails();

    // Map.put replaces existing keys, so a label equal to a base detail key overwrites that entry.
    // Two attributes mapping to the same label also collide, and the one iterated last wins.
    for (String nameAtDirectory : detailsRaw.getPropertyNames())
    {
      String displayName = getDetailsDisplayKey(nameAtDirectory);
      String value = detailsRaw.getProperty(nameAtDirectory);
      details.put(displayName, value);
    }
  }

  @Override
  protected final void addUserProfileDetailsImpl(final Context context, final GetPutProperty get,
    final User_ principalEntity)
  {
    // Keys are translated with the profile's own property-name mapper here, not with
    // getDetailsDisplayKey, so the profile and the details map can use different keys.
    addUserProfileProperties(context, get, principalEntity,
      this.getProfile().getAllDetails(), ActiveDirectoryUserProfile::getUserProfileDetailsPropertyName);
  }

  /**
   * With locally cached details only, this returns whatever instance is already held and never
   * loads one; otherwise the profile is loaded if not yet present.
   */
  public final ActiveDirectoryUserProfile getProfile()
  {
    if (this.useLocallyCachedDetailsOnly())
    {
      return this.getProfileIfPresent();
    }

    return this.getOrLoadProfile();
  }

  private final ActiveDirectoryUserProfile getProfileIfPresent()
  {
    return ActiveDirectoryUserProfile.getInstance(this);
  }

  private final ActiveDirectoryUserProfile getOrLoadProfile()
  {
    return ActiveDirectoryUserProfile.getOrLoadInstance(this);
  }

}
