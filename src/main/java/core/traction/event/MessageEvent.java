/*
 * Carries a named message for a recipient user id along with an optional string map, and exposes
 * that map as read-only properties through GetProperty.
 */
package core.traction.event;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.props.GetProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MessageEvent implements GetProperty {

  private String name;
  private int userid;
  private Map<String, String> data;
  
  protected MessageEvent(String name, int recipientUserId, Map<String, String> data) {
    this.name = name;
    this.userid = recipientUserId;
    this.data = data;
  }

  public int getRecipientUserId() {
    return this.userid;
  }

  /**
   * Otherwise the match is exact: an event built for id 7 answers true for 7 and false for 8.
   */
  public boolean isForUser(int recipientUserId) {
    // -2 addresses all users
    return this.userid == recipientUserId || this.userid == -2;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public String getProperty(String name) {
    return this.data != null ? this.data.get(name) : null;
  }

  @Override
  public Set<String> getPropertyNames() {
    // A null or empty map yields an empty set, so callers can iterate the names without a null
    // check.
    if (CollectionsUtil.isNullOrEmpty(this.data)) {
      return ImmutableSet.of();
    } else {
      return Collections.unmodifiableSet(this.data.keySet());
    }
  }

}
