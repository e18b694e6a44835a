package com.bralatix.sdk.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Set;

public class JournalRequestHasAuthorFilter
    extends
    BooleanTag {

  public static final String ATTR_USER_NAME_OR_ID = "user";

  /**
   * True only when the request has an author filter. With no user attribute, any author filter is
   * enough. Otherwise every named user must be among the requested authors.
   */
  @Override
  public boolean isTrue(final Scope scope) {
    final CJournalRequest jreq = scope.getCurrentJournalRequest();

    // first check - no use going any further if there is no author filter!
    if (!jreq.hasAuthorFilter()) {
      return false;
    }

    // optionally, check to see if there is an author matching what is asked for
    final String usersSpec = getAttributeValueTrimmedOrNull(ATTR_USER_NAME_OR_ID,
        scope);

    // no specific requirement so this is true
    if (usersSpec == null) {
      return true;
    }

    // does the set contain the requested user(s)
    final Set<User> check = ImmutableSet.copyOf(
        scope.getContext()
            .getSdkFactory()
            .createUsersFromIdsOrNames(usersSpec));

    // users do not exist?
    if (check.isEmpty()) {
      // A user spec that resolves to no users is treated as no requirement, so the tag stays true.
      return true;
    }

    // ok now we actually check for the requested users
    if (jreq.getRequestedAuthors().containsAll(check)) {
      return true;
    } else {
      return false;
    }
  }
}
