package tsi.sdk.props;

import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropEditingErrors;
import com.bralatix.sdk.props.SimpleProperties;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.admin.acl.AclEntry_;
import tsi.sdk.admin.principal.Principal_;

/**
 * One ACL entry: the allowed and denied permissions of a single principal,
 * kept both as permission-char strings and as bit masks.
 */
public final class AclEntryProperty
implements ComplexProperty, Comparable<AclEntryProperty> {

  /**
   * This is the format version always written on save. Loading upgrades strings from any lower
   * version up to it.
   */
  public static final int VERSION = 15;
  /**
   * This is 62 chars long. It can be a string of length 64 but not 65.
   */
  public static final String MASK_CHARS =
          "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
  public static final String PROP_NAME_PRINCIPAL = "principal";
  public static final String PROP_NAME_DISPLAY = "display";
  public static final String PROP_NAME_ALLOW = "allow";
  public static final String PROP_NAME_DENY = "deny";
  public static final String PROP_NAME_VERSION = "v";

  /**
   * Create an entry from permission strings of the oldest format version;
   * both strings are upgraded to the current version first.
   */
  public static AclEntryProperty createForMigration(String principalEncoding, String allowstr, String denystr) {
    // Version 0 runs every upgrade step, and 'a' is added to the allow string only.
    allowstr = upgrade(allowstr, 0, true);
    denystr = upgrade(denystr, 0, false);
    return new AclEntryProperty(principalEncoding, allowstr, denystr);
  }

  ////////////////////////////////////////////////////////// mask/perm interconversion

  /**
   * Convert a Permission enum as used by the Traction sdk to the bit-mask from
   * ACL implementation.
   */
  public static final long perm2mask(Permission perm) {
    return perm != null ? AclEntryProperty.char2mask(perm.getChar()) : 0L;
  }

  /**
   * Convert a bunch of Permission Enums to the bit-mask from the ACL
   * implementation.
   */
  public static final long perms2mask(Collection<Permission> perms) {
    long ret = 0L;
    for (final Permission perm : perms)
      ret |= AclEntryProperty.perm2mask(perm);

    return ret;
  }

  /**
   * Convert the bit-mask from the ACL implementation back into the Permission
   * enums from the Traction sdk.
   */
  public static final Set<Permission> mask2perms(long mask) {
    return Permission.getPermissions(AclEntryProperty.mask2string(mask));
  }

  /**
   * Convert the bit-mask from the ACL implementation back into the string
   * representation as used in the properties file.
   */
  public static final String mask2string(long mask) {
    // Bit i maps to MASK_CHARS.charAt(i), so the output always follows the order of MASK_CHARS.
    // For example, bits 0 and 10 give "0a".
    final StringBuilder ret = new StringBuilder(32);
    final int len = MASK_CHARS.length();

    for (int i = 0; i < len; i++)
      if ((mask & (1L << i)) != 0L)
        ret.append(MASK_CHARS.charAt(i));

    return ret.toString();
  }

  /**
   * Output keeps the order of the chars in from. Chars not in MASK_CHARS are skipped, and so are
   * chars whose bit is clear in mask.
   */
  public static final String mask2string(long mask, String from) {
    final StringBuilder ret = new StringBuilder(32);
    final int len = from.length();

    for (int i = 0; i < len; i++) {
      char c = from.charAt(i);
      int bit = MASK_CHARS.indexOf(c);

      if (bit != -1 && (mask & (1L << bit)) != 0L)
        ret.append(c);
    }

    return ret.toString();
  }

  ////////////////////////////////////////////////////////// Merging code

  public static final AclEntryProperty mergeEntries(AclEntryProperty prop1, AclEntryProperty prop2) {
    // A null on either side returns the other argument itself, so no copy is made.
    if (prop1 == null)
      return prop2;
    else if (prop2 == null)
      return prop1;
    else
      return prop1.mergeWith(prop2);
  }

  ////////////////////////////////////////////////////////// fixups/upgrades

  private static final int getVersion(int loadedVersion) {
    // A stored version of 0 is read as the current version, so no upgrade steps run for it.
    return loadedVersion == 0 ? VERSION : loadedVersion;
  }

  /**
   * Bring a permission string saved with an older format version up to date by
   * adding the permissions that later versions derive from existing ones.
   */
  private static final String upgrade(String perms, int version, boolean allow) {
    // The steps run in ascending order, and later steps test chars added by earlier ones. For
    // example, 'w' adds 'C' (v3) and 'e' (v5), which then add 'd' (v11) and 'B' (v12). Do not
    // reorder the steps.
    if (version < 2) {
      if (perms.indexOf('r') != -1)
        perms = include(perms, 'F');

      if (perms.indexOf('w') != -1)
        perms = include(perms, 'W');

      if (perms.indexOf('c') != -1)
        perms = include(perms, 'M');

      if (perms.indexOf('S') != -1) {
        perms = include(perms, 'p');
        perms = include(perms, 's');
      }
    }

    if (version < 3) {
      if (perms.indexOf('w') != -1)
        perms = include(perms, 'C');
    }

    if (version < 4) {
      if (perms.indexOf('S') != -1)
        perms = include(perms, 'U');
    }

    if (version < 5) {
      if (perms.indexOf('w') != -1)
        perms = include(perms, 'e');
    }

    if (version < 6) {
      if (perms.indexOf('l') != -1) {
        perms = include(perms, 'u');
        perms = include(perms, 'v');
        perms = include(perms, 'f');
      }
    }

    if (version < 7) {
      if (perms.indexOf('r') != -1)
        perms = include(perms, 'o');

      if (perms.indexOf('c') != -1)
        perms = include(perms, 'O');

      if (perms.indexOf('X') != -1)
        perms = include(perms, '0');
    }

    if (version < 8) {
      // 'a' is added to allow strings only
      if (allow)
        perms = include(perms, 'a');
    }

    if (version < 10) {
      if (perms.indexOf('l') != -1) {
        perms = include(perms, 'E');
        perms = include(perms, 'P');
      }
    }

    if (version < 11) {
      if (perms.indexOf('C') != -1 || perms.indexOf('w') != -1 || perms.indexOf('e') != -1)
        perms = include(perms, 'd');
    }

    if (version < 12) {
      if (perms.indexOf('r') != -1) {
        perms = include(perms, 'D');
      }

      if ((perms.indexOf('C') != -1)
        || (perms.indexOf('w') != -1)
        || (perms.indexOf('e') != -1)
        || (perms.indexOf('O') != -1)
        || (perms.indexOf('c') != -1)) {
        perms = include(perms, 'B');
      }

      if ((perms.indexOf('c') != -1)
        && (perms.indexOf('r') != -1)) {
        perms = include(perms, 'b');
      }
    }

    if (version < 13) {
      if (perms.indexOf('O') != -1 || perms.indexOf('c') != -1) {
        perms = include(perms, 'h');
      }
    }

    if (version < 14) {
      if (perms.indexOf('S') != -1 || perms.indexOf('v') != -1) {
        perms = include(perms, 'I');
      }
    }

    // Only the first 't' is removed. include never adds a duplicate, so there is normally just
    // one.
    if (version < 15) {
      // 't' is no longer stored
      int idx = perms.indexOf('t');
      if (idx != -1)
        perms = perms.substring(0, idx) + perms.substring(idx + 1);
    }

    return perms;
  }

  /**
   * The perm is appended only when missing. Calling this again with the same char changes nothing.
   */
  public static final String include(String perms, char perm) {
    return (perms.indexOf(perm) == -1) ? (perms + perm) : perms;
  }

  ////////////////////////////////////////////////////////// char/mask interconversion

  /**
   * Convert a character-based permission into a bit-wise mask, following the
   * order of MASK_CHARS.
   */
  public static final long char2mask(char c) {
    // Bit positions match the indexes of MASK_CHARS: '0' is bit 0, 'a' is bit 10, 'A' is bit 36,
    // and 'Z' is bit 61.
    if ('0' <= c && c <= '9')
      return 1L << (c - '0');
    if ('a' <= c && c <= 'z')
      return 1L << (10 + c - 'a'); // after the 10 digits
    if ('A' <= c && c <= 'Z')
      return 1L << (36 + c - 'A'); // after the 10 digits and 26 lower-case letters

    // Any char outside [0-9a-zA-Z] throws, so one bad char in a stored string fails the whole
    // conversion.
    throw new IllegalArgumentException("There is no permission where getChar() == '" + c + "'");
  }

  /**
   * Convert the string of permissions into a bit-wise mask.
   */
  public static final long string2mask(String s) {
    long ret = 0L;

    // An empty string gives mask 0. Repeated chars set the same bit only once.
    for (int i = 0, len = s.length(); i < len; i++) {
      ret |= char2mask(s.charAt(i));
    }

    return ret;
  }

  /**
   * Mask of the permissions 'o', 'O', '0', 'I' and 'u'.
   */
  public static final long getDenyForVisitorMask() {
    return char2mask('o')
      | char2mask('O')
      | char2mask('0')
      | char2mask('I')
      | char2mask('u');
  }

  private static final long getOkWithoutAccessMask() {
    return char2mask('e')
      | char2mask('R')
      | char2mask('d');
  }

  ////////////////////////////////////////////////////////// instance data

  /**
   * The encoded principal this entry is about.
   */
  private volatile String principalEncoding = null;

  private volatile long allow = 0L;
  private volatile long deny = 0L;
  private volatile String allowstr = null;
  private volatile String denystr = null;

  ////////////////////////////////////////////////////////// constructors

  /**
   * A default constructor is required.
   */
  public AclEntryProperty() {
    this.principalEncoding = null;
  }

  /**
   * Both strings must be non-null and contain only MASK_CHARS chars, or string2mask fails. The
   * masks are kept in step with the strings.
   */
  public AclEntryProperty(String principalEncoding, String allowstr, String denystr) {
    this.principalEncoding = principalEncoding;
    this.allowstr = allowstr;
    this.denystr = denystr;
    this.allow = string2mask(allowstr);
    this.deny = string2mask(denystr);
  }

  ////////////////////////////////////////////////////////// interface to the whole project

  @Override
  public final String toString() {
    return principalEncoding
      + " " + allowstr
      + " " + denystr;
  }

  @Override
  public final int compareTo(AclEntryProperty other) {
    // This orders entries by Principal, which is rebuilt from the encoding on every call.
    return getPrincipal().compareTo(other.getPrincipal());
  }

  private volatile int version;

  @Override
  public final boolean loadInstance(GetProperty store) {
    // A missing version defaults to 1, so every upgrade step from version 2 onwards runs.
    version = getVersion(SimpleProperties.loadInt(store, PROP_NAME_VERSION, 1));
    allowstr = upgrade(SimpleProperties.loadString(store, PROP_NAME_ALLOW, ""), version, true);
    denystr = upgrade(SimpleProperties.loadString(store, PROP_NAME_DENY, ""), version, false);
    principalEncoding = SimpleProperties.loadString(store, PROP_NAME_PRINCIPAL);

    // The masks are left unchanged when the principal is blank, so they may not match the strings
    // just loaded.
    if (StringUtils.isBlank(principalEncoding))
      return false;

    allow = AclEntryProperty.string2mask(allowstr);
    deny = AclEntryProperty.string2mask(denystr);
    return true;
  }

  @Override
  public final void saveInstance(GetPutProperty store) {
    SimpleProperties.saveString(store, PROP_NAME_ALLOW, allowstr);
    SimpleProperties.saveString(store, PROP_NAME_DENY, denystr);
    SimpleProperties.saveString(store, PROP_NAME_PRINCIPAL, principalEncoding);

    // VERSION is always written, because loading has already upgraded the strings.
    SimpleProperties.saveInt(store, PROP_NAME_VERSION, VERSION);
  }

  //////////////////////////////////////////////////////////

  /**
   * Produce an Acl Entry object from the properties.
   */
  public final AclEntry_ toAclEntry() {
    return new AclEntry_(this);
  }

  /**
   * Get the encoded form of the principal that these permissions are
   * intended for.
   */
  public final String getPrincipalEncoding() {
    return principalEncoding;
  }

  /**
   * Convert the permission entry principal into a complete principal.
   */
  public final synchronized Principal getPrincipal() {
    return Principal_.create(principalEncoding);
  }

  /**
   * Get the permissions that are granted by this entry.
   */
  public final Set<Permission> getAllow() {
    return Permission.getPermissions(allowstr);
  }

  /**
   * Get the permissions that are denied by this entry.
   */
  public final Set<Permission> getDeny() {
    return Permission.getPermissions(denystr);
  }

  /**
   * Make the allow/deny masks consistent: denials spread to dependent
   * permissions, allowed permissions pull in their prerequisites, and the
   * 'a' permission restricts the rest when it is among the source permissions.
   */
  public final void validate(String sourcePermissionsStr) {
    // The order of steps matters. First, denials spread one way (o→r→D, O→c→K, 0→X). Then allow is
    // reduced by deny. Finally, each allowed permission pulls in its prerequisite and removes that
    // prerequisite from deny.
    long setMask = AclEntryProperty.string2mask(sourcePermissionsStr);

    long updatedAllow = allow;
    long updatedDeny = deny;

    if ((updatedDeny & char2mask('o')) != 0L) {
      updatedDeny |= char2mask('r');
    }

    if ((updatedDeny & char2mask('r')) != 0L) {
      updatedDeny |= char2mask('D');
    }

    if ((updatedDeny & char2mask('O')) != 0L) {
      updatedDeny |= char2mask('c');
    }

    if ((updatedDeny & char2mask('c')) != 0L) {
      updatedDeny |= char2mask('K');
    }

    if ((updatedDeny & char2mask('0')) != 0L) {
      updatedDeny |= char2mask('X');
    }

    // Allow and deny are disjoint from here on. Clearing deny for prerequisites below keeps them
    // disjoint.
    updatedAllow &= ~updatedDeny; // denied permissions are never allowed

    // The D→r check runs before r→o, so an allowed 'D' also reaches 'o'.
    if ((updatedAllow & char2mask('D')) != 0L) {
      updatedAllow |= char2mask('r');
      updatedDeny &= ~char2mask('r');
    }

    if ((updatedAllow & char2mask('r')) != 0L) {
      updatedAllow |= char2mask('o');
      updatedDeny &= ~char2mask('o');
    }

    // The K→c check runs before c→O, so an allowed 'K' also reaches 'O'.
    if ((updatedAllow & char2mask('K')) != 0L) {
      updatedAllow |= char2mask('c');
      updatedDeny &= ~char2mask('c');
    }

    if ((updatedAllow & char2mask('c')) != 0L) {
      updatedAllow |= char2mask('O');
      updatedDeny &= ~char2mask('O');
    }

    if ((updatedAllow & char2mask('X')) != 0L) {
      updatedAllow |= char2mask('0');
      updatedDeny &= ~char2mask('0');
    }

    // a denied 'a' also denies every source permission outside the ok-without-access set
    if ((updatedDeny & char2mask('a')) != 0L) {
      // Only permissions in setMask are denied, and 'e', 'R' and 'd' stay untouched. These bits
      // may overlap allow until the next step narrows it.
      if (sourcePermissionsStr.indexOf('a') != -1)
        updatedDeny |= ~getOkWithoutAccessMask() & setMask;
    }

    // without 'a' only the ok-without-access permissions stay allowed
    if ((updatedAllow & char2mask('a')) == 0L) {
      if (sourcePermissionsStr.indexOf('a') != -1)
        updatedAllow &= getOkWithoutAccessMask();
    }

    allow = updatedAllow;
    deny = updatedDeny;

    // The strings are rebuilt from the masks in MASK_CHARS order, so any original char order is
    // lost.
    allowstr = AclEntryProperty.mask2string(updatedAllow);
    denystr = AclEntryProperty.mask2string(updatedDeny);
  }

  /**
   * Give the allowed mask as a long from the implementation.
   */
  public final long getAllowMask() {
    return allow;
  }

  public final long getDenyMask() {
    return deny;
  }

  /**
   * Return true if any of the permissions allowed is also in the mask parameter.
   */
  public final boolean allowOR(long mask) {
    return (allow & mask) != 0L;
  }

  /**
   * Exactly the same as the other but with deny
   */
  public final boolean denyOR(long mask) {
    return (deny & mask) != 0L;
  }

  /**
   * Give the allowed permission chars as a plain string.
   */
  public final String getAllowString() {
    return allowstr;
  }

  public final String getDenyString() {
    return denystr;
  }

  public final boolean isValid() {
    return isValid(null);
  }

  public final boolean isValid(PropEditingErrors errors) {
    // This always returns true, and errors is not used.
    return true; // always valid for now
  }

  /**
   * Create an identical entry, but using the given principal.
   */
  public final AclEntryProperty withDifferentPrincipal(Principal np) {
    // The masks are recomputed from the strings in the new instance.
    return new AclEntryProperty(np.getEncoding(), this.getAllowString(), this.getDenyString());
  }

  public final AclEntryProperty mergeWith(AclEntryProperty other) {
    Objects.requireNonNull(other, "other AclEntryProperty");

    // EnumSet.copyOf of a Collection throws on an empty collection that is not an EnumSet, which
    // can happen when an entry has no permissions.
    Set<Permission> combinedAllow = EnumSet.copyOf(getAllow());
    combinedAllow.addAll(other.getAllow());
    Set<Permission> combinedDeny = EnumSet.copyOf(getDeny());
    combinedDeny.addAll(other.getDeny());

    // The result keeps this entry's principal and the union of both allows and both denies. It is
    // not validated, so a permission can be in both.
    return new AclEntryProperty(principalEncoding,
      AclEntryProperty.mask2string(perms2mask(combinedAllow)),
      AclEntryProperty.mask2string(perms2mask(combinedDeny)));
  }

}
