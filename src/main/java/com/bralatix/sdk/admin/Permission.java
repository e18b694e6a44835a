package com.bralatix.sdk.admin;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.OneTimePublishedAccessProvider;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

/**
 * These are the standard permissions recognized by Traction which manage access to specific objects.
 */
public enum Permission implements Comparable<Permission>
{
//@formatter:off
  /** Gives access to view a project. */
  ACCESS('a', true),
  /** Gives read permission. */
  READ('r', true),
  /** Gives comment permission. */
  COMMENT('C', true),
  /** Gives author permission on a project. */
  AUTHOR('w', true),
  /** Gives permission to view author emails with project. */
  AUTHOR_EMAIL('e', true),
  /** Gives edit permission on a project. */
  EDIT('c', true),
  /** Gives permission to move articles across spaces. */
  RECLASSIFY('R', true),
  /** Gives administer permission on a project. */
  ADMINISTER('A', true),
  /** Gives permission to delete an article permanently. */
  ERASE('X', true),
  /** Permission to create labels on a project. */
  CREATELABEL('L', true),
  /** Permission to share articles with people. */
  SHARE_READ('F', true),
  /** Permission to share articles, allowing the recipient to write to them. */
  SHARE_WRITE('W', true),
  /** Permission to share articles, allowing the recipient to edit or delete them. */
  SHARE_MODIFY('M', true),
  /** Gives the permission to add attachments to articles. */
  ADD_ATTACHMENTS('d', true),
  /** Gives permission to publish an article. */
  PUBLISH('b', true),
  /** Limits {@link Permission#PUBLISH publish} permission to articles you authored. */
  PUBLISH_OWN('B', true),
  /** Allows you to read all draft articles in a space. */
  READ_DRAFTS('D', true),
  /** Allows you to read the history of articles in a space. */
  READ_HISTORY('h', true),
  /** Give permission to lock an article. */
  LOCK('k', true),
  /** Give permission to edit locked articles. */
  EDIT_LOCKED('K', true),
  /** Give permission to read only articles you authored. */
  READ_OWN('o', true),
  /** Limits {@link Permission#EDIT edit} permission to articles you authored. */
  EDIT_OWN('O', true),
  /** Limits {@link Permission#ERASE erase} permission to articles you authored. */
  ERASE_OWN('0', true),
  /** Gives the permission to log into the server. */
  LOGIN('l', false),
  /** Gives all permissions of serveradmin group. */
  SERVERADMIN('S', false),
  /** Gives permission to edit the stylesheet. */
  EDIT_STYLESHEET('U', false),
  /** Gives permission to manage system-wide properties. */
  SYS_MODIFY('s', false),
  /** Gives permission to change administrator details. */
  PUB_MODIFY('p', false),
  /** Allows user to import details and create a fully featured user. */
  USER_SETUP('u', false),
  /** Allows user to make their user resource visible to all other users when viewing list of
   * all persons. */
  VISIBILITY('v', false),
  /** Allows user to see additional details when using the feedback link. */
  FEEDBACK_DETAILS('f', false),
  /** Allow the user to send emails out without having to go via an email template. */
  EMAIL_OUT('E', false),
  /** Server admin permission allows system export to XML. */
  EXPORT('P', false),
  /** Gives permission to send invitation emails. */
  INVITE('I', false),
  ;
  //@formatter:on

  private static final String PROP_NAME_CHAR = "char";

  private static final String PROP_NAME_DEPENDENCIES = "dependencies";

  /**
   * Checks that a configuration really belongs to the permission before attaching it: the names
   * must match ignoring case and the first character of the "char" property must equal the
   * permission's code. Any mismatch throws and leaves the old configuration in place.
   */
  private static final BiConsumer<Permission,Configuration> CONFIGURATION_SETTER = new BiConsumer<Permission,Configuration>()
  {
    @Override
    public final String toString() {
      return "Permission configuration setter";
    }

    @Override
    public final void accept(Permission perm,Configuration config) {
      Objects.requireNonNull(config,"Permission configuration");
      // A config named "Access" is accepted for ACCESS because the comparison ignores case.
      if (!perm.name().equalsIgnoreCase(config.getName())) throw new IllegalArgumentException("No permission corresponding to " + config);

      String charProp = config.getProperty(PROP_NAME_CHAR);
      // Guards charAt(0) below; an empty or absent "char" property would otherwise throw
      // StringIndexOutOfBoundsException instead of a descriptive error.
      if (StringUtils.isEmpty(charProp)) throw new IllegalArgumentException("Missing/empty char in " + config);

      // Only the first character counts, so a value such as "ax" is accepted for ACCESS.
      char charCode = charProp.charAt(0);
      if (perm.charCode != charCode) throw new IllegalArgumentException("Mismatched char (" + charCode + ") in " + config);

      perm.setConfiguration(config);
    }
  };

  /**
   * Wraps the setter so it is handed out through the one-time publishing provider rather than
   * exposed as a public field, since it can replace the configuration of any permission.
   */
  private static final OneTimePublishedAccessProvider<BiConsumer<Permission,Configuration>> PUBLISHED_CONFIGURATION_SETTER = new OneTimePublishedAccessProvider<BiConsumer<Permission,Configuration>>()
  {
    @Override
    protected final BiConsumer<Permission,Configuration> getPublishedObject() {
      return CONFIGURATION_SETTER;
    }
  };

  /**
   * @return
   *   The one-time published setter for the configuration of each permission.
   */
  public static final BiConsumer<Permission,Configuration> getPermissionConfigurationSetter() {
    // Handed out by the one-time provider, so this setter cannot be fetched freely a second time.
    return PUBLISHED_CONFIGURATION_SETTER.publish();
  }

  /**
   * @param name
   *          permission's <tt>name</tt>, e.g. access.
   * @return
   *   The corresponding permission, if any
   */
  public static final Permission getPermission(String name) {
    // Lower-cases first, so "READ" and "Read" both map to READ; a null name stays null and is
    // caught by the null case, giving null instead of an exception.
    name = StringUtils.lowerCase(name);
    switch (name) {
    case "access":
      return ACCESS;
    case "read":
      return READ;
    case "comment":
      return COMMENT;
    case "author":
      return AUTHOR;
    case "author_email":
      return AUTHOR_EMAIL;
    case "edit":
      return EDIT;
    case "reclassify":
      return RECLASSIFY;
    case "administer":
      return ADMINISTER;
    case "erase":
      return ERASE;
    case "createlabel":
      return CREATELABEL;
    case "share_read":
      return SHARE_READ;
    case "share_write":
      return SHARE_WRITE;
    case "share_modify":
      return SHARE_MODIFY;
    case "add_attachments":
      return ADD_ATTACHMENTS;
    case "publish":
      return PUBLISH;
    case "publish_own":
      return PUBLISH_OWN;
    case "read_drafts":
      return READ_DRAFTS;
    case "read_history":
      return READ_HISTORY;
    case "lock":
      return LOCK;
    case "edit_locked":
      return EDIT_LOCKED;
    case "read_own":
      return READ_OWN;
    case "edit_own":
      return EDIT_OWN;
    case "erase_own":
      return ERASE_OWN;
    case "login":
      return LOGIN;
    case "serveradmin":
      return SERVERADMIN;
    case "edit_stylesheet":
      return EDIT_STYLESHEET;
    case "sys_modify":
      return SYS_MODIFY;
    case "pub_modify":
      return PUB_MODIFY;
    case "user_setup":
      return USER_SETUP;
    case "visibility":
      return VISIBILITY;
    case "feedback_details":
      return FEEDBACK_DETAILS;
    case "email_out":
      return EMAIL_OUT;
    case "export":
      return EXPORT;
    case "invite":
      return INVITE;
    // The null label needs a pattern-matching switch; without it switching on a null string would
    // throw NullPointerException.
    case null, default:
      return null;
    }
  }

  /**
   * @param c
   *          permission's <tt>char</tt> code, e.g. a.
   * @return
   *   The corresponding permission, if any
   */
  public static final Permission getPermission(char c) {
    Permission permission;
    // Case matters: 'c' is EDIT while 'C' is COMMENT, and '0' (zero) is ERASE_OWN while 'O' is
    // EDIT_OWN. Unknown characters give null.
    switch (c) {
    case 'a':
      permission = ACCESS;
      break;
    case 'r':
      permission = READ;
      break;
    case 'C':
      permission = COMMENT;
      break;
    case 'w':
      permission = AUTHOR;
      break;
    case 'e':
      permission = AUTHOR_EMAIL;
      break;
    case 'c':
      permission = EDIT;
      break;
    case 'R':
      permission = RECLASSIFY;
      break;
    case 'A':
      permission = ADMINISTER;
      break;
    case 'X':
      permission = ERASE;
      break;
    case 'L':
      permission = CREATELABEL;
      break;
    case 'F':
      permission = SHARE_READ;
      break;
    case 'W':
      permission = SHARE_WRITE;
      break;
    case 'M':
      permission = SHARE_MODIFY;
      break;
    case 'd':
      permission = ADD_ATTACHMENTS;
      break;
    case 'b':
      permission = PUBLISH;
      break;
    case 'B':
      permission = PUBLISH_OWN;
      break;
    case 'D':
      permission = READ_DRAFTS;
      break;
    case 'h':
      permission = READ_HISTORY;
      break;
    case 'k':
      permission = LOCK;
      break;
    case 'K':
      permission = EDIT_LOCKED;
      break;
    case 'o':
      permission = READ_OWN;
      break;
    case 'O':
      permission = EDIT_OWN;
      break;
    case '0':
      permission = ERASE_OWN;
      break;
    case 'l':
      permission = LOGIN;
      break;
    case 'S':
      permission = SERVERADMIN;
      break;
    case 'U':
      permission = EDIT_STYLESHEET;
      break;
    case 's':
      permission = SYS_MODIFY;
      break;
    case 'p':
      permission = PUB_MODIFY;
      break;
    case 'u':
      permission = USER_SETUP;
      break;
    case 'v':
      permission = VISIBILITY;
      break;
    case 'f':
      permission = FEEDBACK_DETAILS;
      break;
    case 'E':
      permission = EMAIL_OUT;
      break;
    case 'P':
      permission = EXPORT;
      break;
    case 'I':
      permission = INVITE;
      break;
    default:
      permission = null;
    }
    return permission;
  }

  /**
   * @param chars
   *          sequence of <tt>char</tt> codes, e.g. "ac.d"; unknown codes are skipped
   * @return
   *   The corresponding permissions as set
   */
  public static final Set<Permission> getPermissions(String chars) {
    // Insertion order follows the input string and duplicates collapse, e.g. "aXa" gives [ACCESS,
    // ERASE].
    Set<Permission> ret = new LinkedHashSet<>();
    int len = chars.length();
    for (int i = 0; i < len; ++i) {
      // Unknown characters such as '.' are skipped, so "ac.d" yields ACCESS, EDIT,
      // ADD_ATTACHMENTS. A null string throws at length().
      CollectionsUtil.addIfNotNull(getPermission(chars.charAt(i)), ret);
    }
    return ret;
  }

  public static final Set<Permission> getServerPermissions() {
    // These characters must stay in step with SERVER_PERMISSIONS in Permissions and with the
    // non-project flag on the constants.
    return getPermissions("lSUpsuvfEPI");
  }

  public static final Set<Permission> getProjectPermissions() {
    // These characters must stay in step with PROJECT_PERMISSIONS in Permissions; all 23
    // project-scoped constants appear here.
    return getPermissions("aorDhFCwedWOcKMRLBbk0XA");
  }

  public static final Set<Permission> getAllPermissions() {
    return EnumSet.allOf(Permission.class);
  }

  /**
   * @param permissions
   *   The permissions to encode, may be <code>null</code>.
   * @return
   *   <tt>char</tt> codes of the permissions as a single String, in sorted order
   */
  public static final String getEncoding(Collection<Permission> permissions) {
    // A null collection encodes as "", the same result as an empty one.
    if (permissions == null) return "";
    Set<Permission> asSet;
    // A Set is used as is, without copying; other collections go through EnumSet, which drops
    // duplicates; an empty collection gives an empty set.
    if (permissions instanceof Set<?>) {
      @SuppressWarnings("unchecked")
      Set<Permission> permsSet = (Set<Permission>)permissions;
      asSet = permsSet;
    }
    else {
      asSet = EnumSet.noneOf(Permission.class);
      asSet.addAll(permissions);
    }
    int sz = asSet.size();
    char[] charArr = new char[sz];
    int i = 0;
    for (Permission perm : asSet) {
      charArr[i++] = perm.getChar();
    }
    // The result is sorted by char value, not declaration order, so uppercase comes before
    // lowercase and '0' comes first: {ACCESS, ADMINISTER, ERASE_OWN} gives "0Aa".
    Arrays.sort(charArr);
    return String.valueOf(charArr);
  }

  public final char charCode;

  private final boolean projectScoped; // otherwise server

  /**
   * Volatile so a configuration swapped in by the setter is seen by other threads without locking;
   * it is replaced as a whole, never changed in place.
   */
  private volatile Configuration config;

  private Permission(char charCode, boolean projectScoped)
  {
    this.charCode = charCode;
    this.projectScoped = projectScoped;
    // Until a configuration is set, the name is the lower-cased constant, e.g. "share_read", with
    // no display name or description.
    this.config = SimpleProperties.emptyConfiguration().withNewName(name().toLowerCase());
  }

  private final void setConfiguration(Configuration config) {
    this.config = config;
  }

  public final boolean isServerPermission() {
    return ! projectScoped;
  }

  public final boolean isProjectPermission() {
    return projectScoped;
  }

  public final char getChar() {
    return charCode;
  }

  /**
   * @return
   *   The name of the permission
   */
  @Override
  public final String toString() {
    return getName();
  }

  /**
   * @return
   *   The internal name of the permission (matches {@link #toString()})
   */
  public final String getName() {
    // The name comes from the configuration, and the setter requires it to match the constant name
    // only ignoring case, so the returned text may differ in case from the default.
    return config.getName();
  }

  /**
   * @return
   *   The display name of the permission
   */
  public final String getDisplayName() {
    // Falls back to getName() when no "display_name" property is set.
    return SimpleProperties.loadString(config,"display_name",getName());
  }

  /**
   * @return
   *   The external description of the permission
   */
  public final String getDescription() {
    return SimpleProperties.loadString(config,"description","");
  }

  /**
   * @return
   *    This returns a set (at least one entry if there is a dependency) of permissions.
   *    If a user has any ONE of the permissions in each set then the permission can be granted.
   */
  public final Set<? extends Set<Permission>> getDependencies() {
    // Each "dependencies" entry is a char-code string, e.g. "wc" means AUTHOR or EDIT; entries
    // that yield no known permission are dropped, and no entries gives an empty set.
    Set<Set<Permission>> permSets = new LinkedHashSet<>();
    List<String> propVals = new ArrayList<>();
    if (SimpleProperties.loadListSeparateProperties(this.config,PROP_NAME_DEPENDENCIES,propVals)) {
      propVals.stream().map(Permission::getPermissions).filter(Predicate.not(Set::isEmpty)).forEach(permSets::add);
    }
    return permSets;
  }

  public final Configuration getConfiguration() {
    return config;
  }

  /**
   * @param security The central security manager
   *
   * @return
   *   A test filter that reports if a given project includes <b>this</b> permission.
   */
  public final Predicate<Project> getProjectPermissionTestFilter(TractionSecurityManager security) {
    // The security manager and this permission are captured, so each test of the returned
    // predicate asks the manager again.
    return project -> security.checkPermissionQ(project, this);
  }
}
