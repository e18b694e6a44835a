/*
 * Lists the built-in operations, each named by its constant in lower case and shown through a
 * localized message.
 */
package com.bralatix.sdk.live;

import com.bralatix.sdk.i18n;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

import java.util.Locale;

public enum StandardOperation implements Operation {
  ENTRY_CREATE, ENTRY_EDIT, ENTRY_REPLY, ENTRY_EMAIL, ENTRY_LABEL, ATTACHMENT_EDIT;

  /**
   * Trims the name before matching and passes null as the fallback, so a name that does not match
   * gives null.
   */
  public static final StandardOperation getFromName(String name) {
    return ObjectsUtil.enumFromString(
        StandardOperation.class, StringUtils.trim(name), null);
  }

  @Override
  public final String getName() {
    // toLowerCase here uses the root locale.
    return this.name().toLowerCase(Locale.ROOT);
  }

  @Override
  public final String getDisplayName() {
    // For ENTRY_EDIT the looked-up key is "operation_displayname_entry_edit".
    return i18n.core("operation_displayname_" + this.getName());
  }

  @Override
  public final String toString() {
    return this.getDisplayName();
  }
}
