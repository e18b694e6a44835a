/*
 * Holds an ACL entry's stored fields as plain strings and copies them to and from a property store
 * under the keys "v", "allow", "deny" and "principal", leaving the permission strings exactly as
 * stored.
 */
package tsi.sdk.props;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;

import org.apache.commons.lang3.StringUtils;

/*
 * Plain ACL entry data: the stored fields only, without upgrading or validation.
 */
public class AclEntryData implements ComplexProperty {
  public volatile int version;
  public volatile String principalEncoding;
  public volatile String allowstr;
  public volatile String denystr;

  /**
   * Print this to a nice human-readable string.
   */
  @Override
  public final String toString() {
    return principalEncoding
      + " " + allowstr
      + " " + denystr;
  }

  @Override
  public final boolean loadInstance(GetProperty store) {
    version = SimpleProperties.loadInt(store, "v", 1);
    allowstr = SimpleProperties.loadString(store, "allow", "");
    denystr = SimpleProperties.loadString(store, "deny", "");
    principalEncoding = SimpleProperties.loadString(store, "principal");

    // Every field is filled before this check, so a false return still leaves the loaded version
    // and permission strings in place.
    if (StringUtils.isBlank(principalEncoding))
      return false;

    return true;
  }

  @Override
  public final void saveInstance(GetPutProperty store) {
    SimpleProperties.saveString(store, "allow", allowstr);
    SimpleProperties.saveString(store, "deny", denystr);
    SimpleProperties.saveString(store, "principal", principalEncoding);

    // The version is written back as held, not raised to a newer format number.
    SimpleProperties.saveInt(store, "v", version);
  }
}
