package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.SectionsUtil;
import com.bralatix.sdk.view.Section;
import com.tractionsoftware.commons.util.ArraysUtil;

import java.util.Iterator;

/**
 * Output an array of profile sections.
 * 
 * @see UserProfileTag
 * @see Section
 * 
 * <h2>Variables</h2>
 * <ul>
 * 
 * <li>current.PropertySet, The current PropertySet, set by
 * PropertySetTag.</li>
 * 
 * <li>current.Section, A com.bralatix.sdk.view.Section exposing a
 * profile "page" (a new activity, or some related information)</li>
 * 
 * <li>current.Journal, exposing the current journal.</li>
 * 
 * </ul>
 * 
 * <h2>Attributes</h2>
 * <ul>
 * <li>sections, an array of Section objects exported from
 * PropertySetTags. This attribute must match the PropertySetTag sec attribute for the
 * PropertySetTags for this method to find data. If sections is not set, the presumpation will be
 * that all sections are required.</li>
 */
public class UserProfileSections extends SectionsTag
{
    public UserProfileSections(Configuration config)
    {
        super(config);
    }

  /**
   * Get the list of profile sections for the current user.
   * 
   * @param scope The scope to use.
   * 
   * @return The array of Sections.
   */
  @Override
  protected final Iterator<? extends Section> getSections(Scope scope)
  {
    // Sections belong to the user from getUser, which subclasses can override to show another
    // user's profile.
    return ArraysUtil.iterator(SectionsUtil.getProfileSections(
        scope.getContext(), getUser(scope)));
  }

  /**
   * Get the user to check for the profile.
   * 
   * @param scope The scope to use.
   * 
   * @return The user.
   */
  protected User getUser(Scope scope)
  {
    // Defaults through the shared helper rather than always taking the current user.
    return getDefaultUser(this, scope);
  }
}
