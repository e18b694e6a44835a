package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.sdl.BooleanScopeTag;
import com.bralatix.sdk.sdl.Scope;

/**
 * A simple tag for checking to see if the user has a valid profile. If so, the profile is
 * exposed as the current property provider.
 * 
 * <h2>Attributes</h2>
 * <ul>
 * <li>sources, the profile sources to use. If not specified or "*", all sources will be
 * used.</li>
 * </ul>
 */
public class UserProfileTag extends BooleanScopeTag
{
    public UserProfileTag(Configuration config)
    {
        super(config);
    }

  /** This is the attribute that can be used to set the sources. */
  public static final String ATTR_SOURCES = "sources";

  /**
   * Check for a valid profile.
   * 
   * @see com.bralatix.sdk.sdl.ScopeTag#isTrue(com.bralatix.sdk.sdl.Scope)
   */
  @Override
  public boolean isTrue(Scope scope)
  {
    String sources = getAttributeValue(ATTR_SOURCES, scope, null);

    // "*" is treated the same as a missing attribute: all sources.
    if ("*".equals(sources))
      sources = null;

    // Without a current user there is no profile to check.
    final User user = scope.getCurrentUser();
    if (user == null)
      return false;

    final GetProperty2 data = user.getProfile(scope.getContext(), sources);

    if (data != null) {
      // The profile becomes the scope's property source for nested tags only when found.
      PropertyProvider.setCurrentGetProperty(scope, data);
      return true;
    }

    return false;
  }

}
