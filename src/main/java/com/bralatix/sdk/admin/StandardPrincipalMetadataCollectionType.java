/*
 * Names the fixed kinds of principal metadata collection, each exposing a lower-case name through
 * the PrincipalMetadataCollectionType interface.
 */
package com.bralatix.sdk.admin;

import com.google.common.annotations.Beta;
import java.util.Locale;

@Beta
public enum StandardPrincipalMetadataCollectionType //
    implements PrincipalMetadataCollectionType {
  
  /**
   * getName lower-cases the constant name. For example, MEMBER_OF_DIRECT becomes
   * "member_of_direct".
   */
  MEMBERS,
  MEMBER_OF,
  MEMBERSHIP,
  MEMBERS_DIRECT,
  MEMBER_OF_DIRECT,
  MEMBERSHIP_DIRECT,
  DETAILS,
  LDAP_ID,
  LDAP_ATTRIBUTES,
  PROFILE_PICTURE;

  @Override
  public final String getName() {
    // Locale.ROOT keeps the result the same under any default locale, so a Turkish locale cannot
    // turn "I" into a dotless i.
    return name().toLowerCase(Locale.ROOT);
  }
  
}
