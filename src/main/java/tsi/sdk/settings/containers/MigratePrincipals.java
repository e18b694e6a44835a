/*
 * Moves users and external groups to principals from a user directory chosen by the URL "dir"
 * parameter. Construction writes each user's current principal encoding and each external group's
 * encoding into the map store, and builds one setting copy per entry for a static provider. On
 * apply, a directory principal migration runs with per-user replacements from User2Replacement and
 * a group map from getGroupReplacements. The apply step may then invalidate all sessions, and
 * always pauses for 3 seconds. getPropertyStore checks both the caller's and the journal's
 * permission to migrate before returning the store.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.HasNumericId;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingProvider;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.settings.StaticSettingProvider;
import com.bralatix.sdk.util.Replacement;
import com.bralatix.sdk.util.SimplestStaticReplacement;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.User_;
import core.traction.server.WebServer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.config.ConfigurationManager;
import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.ReplacePrincipalReferenceSetting;
import tsi.sdk.settings.UserPrincipalSetting;

public final class MigratePrincipals extends MapContainer {
  /**
   * Name of the URL parameter whose value selects the target user directory in the constructor.
   */
  public static final String KEY_DIRECTORY = "dir";

  public static final String PROP_USER_PRINCPAL = "user_principal";
  public static final String PROP_GROUP_PRINCPAL = "group_principal";

  private static final ImmutableList<Setting> createInitSettings(GetPutProperty mapStore) {
    ImmutableList.Builder<Setting> list = ImmutableList.builder();
    // first the user principals settings
    UserPrincipalSetting userPrincipalSetting =
        (UserPrincipalSetting) getSettingFactory().getUserSettingType().getSetting("principal");

    // sort reorders the list returned by getUsers in place, so the order of the settings follows
    // numeric user id.
    List<? extends User_> users = Engine.atoms.getUsers();
    // always resort in order to be predictable
    users.sort(HasNumericId.NUMERIC_ID_ORDER);

    for (User_ user : users) {
      Principal userPrincipal = user.getPrincipalImpl();
      // Users without a principal are logged with a stack trace and get no setting or stored
      // encoding.
      if (userPrincipal == null) {
        Debug.logError(new IllegalStateException(), "User " + user + " doesn't have a Principal?");
        continue;
      }

      String settingName = getUserPrincipalSettingName(user);
      mapStore.putProperty(settingName, userPrincipal.getEncoding());

      list.add(userPrincipalSetting.getCopyForMigration(user, settingName));
    }

    // group
    ReplacePrincipalReferenceSetting groupPrincipalSetting =
        (ReplacePrincipalReferenceSetting) getSettingFactory().getJournalSettingType().getSetting("replace_principal");

    int i = 0;
    for (Principal groupPrincipal : getExternalGroups()) {
      // The sequence number grows only for emitted groups, so the numbers are contiguous from 0,
      // which getGroupReplacements needs in order to find every group.
      String settingName = getGroupPrincipalSettingName(i++);
      GetPutProperty ns = mapStore.getNamespace(settingName);
      String encoding = groupPrincipal.getEncoding();
      // The null key holds the editable value and "current" keeps the original. At apply time the
      // two are compared to detect a change.
      ns.putProperty(null, encoding);
      ns.putProperty("current", encoding);

      list.add(groupPrincipalSetting.getCopyForMigration(groupPrincipal, settingName));
    }

    return list.build();
  }

  private static final Iterable<Principal> getExternalGroups() {
    return () -> PrincipalUtil.getPrincipalsFromAclsAndGroups(MigratePrincipals::isExternalGroup).iterator();
  }

  /**
   * True only for groups whose principal type is external; external users and internal groups are
   * excluded.
   */
  private static final boolean isExternalGroup(Principal principal) {
    if (principal.isGroup() && principal.getType().isExternal())
      return true;
    return false;
  }

  /**
   * Sequence 2 gives the "2" namespace with "group_principal" as the property name.
   */
  private static final String getGroupPrincipalSettingName(int seq) {
    return SimplePropertyNameMapper.ns(String.valueOf(seq), PROP_GROUP_PRINCPAL);
  }

  /**
   * Keyed by numeric user id, so each user has exactly one name.
   */
  private static final String getUserPrincipalSettingName(User_ user) {
    return SimplePropertyNameMapper.ns(String.valueOf(user.getId()), PROP_USER_PRINCPAL);
  }

  private final UserDirectory directory;
  private final ImmutableList<Setting> settings;

  ////////////////////////////////////////////////////////////////////////////////////////////////

  private final class User2Replacement implements Function<User_, Replacement<Principal>> {
    private final GetProperty result;

    private User2Replacement(GetProperty result) {
      this.result = result;
    }

    @Override
    public final Replacement<Principal> apply(User_ user) {
      Principal currentPrincipal = user.getPrincipalImpl();
      String settingName = user.getId() + "_" + PROP_USER_PRINCPAL;
      String newEncoding = SimpleProperties.loadString(result, settingName);
      Principal newPrincipal;

      if (StringUtils.isBlank(newEncoding))
        newPrincipal = currentPrincipal;
      else
        newPrincipal = Principal_.create(directory, newEncoding);
      if (newPrincipal == null) {
        Debug.logImportantInfo("New principal for user " + user.getName() + " is not valid!");
        Debug.logImportantInfo("Tried: " + newEncoding);
        Debug.logImportantInfo("Keeping: " + currentPrincipal);
      }
      return SimplestStaticReplacement.createInstance(currentPrincipal, newPrincipal);
    }
  } // end of User2Replacement class

  public MigratePrincipals(Context context, Configuration config) {
    super(context, config);
    // The directory is looked up from the URL "dir" parameter; User2Replacement and
    // getGroupReplacements resolve new encodings against it.
    this.directory = ConfigurationManager.getUserDirectories()
        .getUserDirectoryForTesting(SimpleProperties.loadString(context.getUrl(), KEY_DIRECTORY));
    try {
      // The permission checks in getPropertyStore run here. An AuthenticationException sends a
      // login prompt and ends the view.
      settings = createInitSettings(getPropertyStore().toReadWrite());
    } catch (AuthenticationException e) {
      TractionSecurityException.sendLoginPrompt(e, context);
      throw new ViewCompleteException();
    }
  }

  @Override
  public final SettingType getDefaultSettingType() {
    return getSettingFactory().getUserSettingType();
  }

  @Override
  public final PropStore getPropertyStore() throws AuthenticationException {
    // Both checks run before the store is returned, and the constructor calls this method, so
    // without permission the container cannot be created.
    ctx().security().checkMigratePrincipalsX();
    Engine.journal.checkMigratePrincipalsX();

    return super.getPropertyStore();
  }

  @Override
  protected final SettingProvider createSettingProvider() {
    // The provider serves the setting list built in the constructor.
    return new StaticSettingProvider(settings, null, null);
  }

  @Override
  public final void notifyApplyChanges(GetProperty result) {
    // try-with-resources closes the migration procedure even when run throws.
    try (JournalInfo.NewUserDirectoryPrincipalMigrationProcedure migration =
        Engine.journal.principalMigration(directory)) {
      migration.run(ctx(), new User2Replacement(result), getGroupReplacements(result));
    }

    // optionally invalidate all sessions
    if (context.getRequest().getRequestData().getNamespace(getName()).getBooleanProperty("invalidate_sessions")) {
      try {
        WebServer.getInstance().getSessionAdminOperations().invalidateAllSessions();
        // Overwrites the client's "TractionID64" cookie with ":".
        context.getResponse().addCookie(new Cookie("TractionID64", ":"));
      } catch (RuntimeException e) {
        Debug.logError(e, "Failed to invalidate all sessions");
      }
    }

    // give people a little time to see the results
    ThreadsUtil.tryToSleep(3000L);
  }

  public final UserDirectory getNewUserDirectory() {
    return directory;
  }

  /**
   * Walks group sequence numbers from 0 until one has no null-key value. "remove" maps the group
   * to null first. A changed, valid new encoding then overwrites that with the new principal. A
   * blank value, or one equal to "current" ignoring case, leaves any removal in place.
   */
  private final Map<Principal, Principal> getGroupReplacements(GetProperty result) {
    Map<Principal, Principal> group2replacement = new LinkedHashMap<>();

    int i = 0;
    while (true) {
      GetProperty ns = result.getNamespace(getGroupPrincipalSettingName(i));
      if (!ns.hasProperty(null))
        break;

      String currentEncoding = ns.getProperty("current");
      // The current encoding is resolved without a directory, but a new encoding is resolved
      // against the chosen directory.
      Principal currentPrincipal = Principal_.create(currentEncoding);

      if (ns.getBooleanProperty("remove"))
        group2replacement.put(currentPrincipal, null);

      // new principal
      String newEncoding = ns.getProperty(null);
      if (StringUtils.isBlank(newEncoding))
        ; // nothing to do
      else if (Strings.CI.equals(newEncoding, currentEncoding))
        ; // didn't change
      else {
        Principal newPrincipal = Principal_.create(directory, newEncoding);
        if (newPrincipal == null) {
          Debug.logImportantInfo("Replacement principal for " + currentPrincipal + " is not valid!");
          Debug.logImportantInfo("Tried: " + newEncoding);
          Debug.logImportantInfo("Keeping: " + currentEncoding);
        } else {
          group2replacement.put(currentPrincipal, newPrincipal);
        }
      }

      i++;
    }
    return group2replacement;
  }

  private final Context_ ctx() {
    return (Context_) getContext();
  }
}
