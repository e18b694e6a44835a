/*
 * Boolean tag that is true when the current journal request filters by author and, if the user
 * attribute is given, the requested authors include every user it names.
 */
package com.bralatix.sdk.tag;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.User;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import java.util.Set;

public class JournalRequestHasAuthorFilter extends BooleanTag {

  static public final String ATTR_USER_NAME_OR_ID = "user";

  public JournalRequestHasAuthorFilter(Configuration config) {
    super(config);
  }

  @Override
  public boolean isTrue(Scope scope) {
    CJournalRequest jreq = scope.getCurrentJournalRequest();
    if (!jreq.hasAuthorFilter()) return false;
    String usersSpec = getAttributeValueTrimmedOrNull(ATTR_USER_NAME_OR_ID,scope);
    if (usersSpec == null) return true;
    // The attribute is resolved to users by id or name, and copying them into a set drops
    // duplicates before the containment test.
    Set<User> check = ImmutableSet.copyOf(scope.getContext().getSdkFactory().createUsersFromIdsOrNames(usersSpec));
    // If no users resolve, the plain author-filter result stands.
    if (check.isEmpty()) return true;
    if (jreq.getRequestedAuthors().containsAll(check)) return true;
    return false;
  }

}
