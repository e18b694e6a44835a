/*
 * Lets a server admin replace or remove references to principals that are invalid in ACLs and
 * groups. Construction lists the target principals and writes each encoding into the map store
 * under a numbered "principal" name. It also builds one copy of the replace-principal setting for
 * each target. On apply, indexed "principal_reference" entries become a target-to-replacement map,
 * and a journal principal-replacement migration runs on it. getPropertyStore refuses to work while
 * a migration is already in progress and requires server admin rights.
 */
package tsi.sdk.settings.containers;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.http.ServiceTemporarilyUnavailableException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.view.ViewCompleteException;
import com.tractionsoftware.commons.util.ThreadsUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.admin.principal.PrincipalUtil;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.settings.ReplacePrincipalReferenceSetting;

public class MigratePrincipalReferences extends MapContainer {
  /**
   * Targets are numbered from 0 in iteration order. Each principal's encoding is stored under its
   * name before the setting copy for that name is added. For example, the third target goes under
   * the name built from "principal" and "2".
   */
  public static final ImmutableList<Setting> createInitSettings(GetPutProperty useStore, Iterable<Principal> targets) {
    ImmutableList.Builder<Setting> list = ImmutableList.builder();
    // The cast requires the journal setting "replace_principal" to be a
    // ReplacePrincipalReferenceSetting; any other type throws ClassCastException.
    ReplacePrincipalReferenceSetting setting =
        (ReplacePrincipalReferenceSetting) getSettingFactory().getJournalSettingType().getSetting("replace_principal");

    int i = 0;
    for (Principal principal : targets) {
      String settingName = SimplePropertyNameMapper.ns(ImmutableList.of("principal", NativeTypeConversion.intToString(i)));
      useStore.putProperty(settingName, principal.getEncoding());

      list.add(setting.getCopyForMigration(principal, settingName));
      i++;
    }

    return list.build();
  }

  private final ImmutableList<Setting> settings;

  public MigratePrincipalReferences(Context context, Configuration config) {
    super(context, config);
    // getPropertyStore runs the migration and admin checks here. An AuthenticationException sends
    // a login prompt and ends the view with ViewCompleteException.
    try {
      settings = createInitSettings(getPropertyStore().toReadWrite(), getTargetPrincipals());
    } catch (AuthenticationException e) {
      TractionSecurityException.sendLoginPrompt(e, context);
      throw new ViewCompleteException();
    }
  }

  protected Iterable<Principal> getTargetPrincipals() {
    // Lazy: each iteration asks PrincipalUtil again, filtered by getCandidatePrincipalFilter.
    return () -> PrincipalUtil.getInvalidPrincipalsFromAclsAndGroups(getCandidatePrincipalFilter()).iterator();
  }

  protected Predicate<? super Principal> getCandidatePrincipalFilter() {
    // Returns null, which is passed unchanged to PrincipalUtil; subclasses override this to narrow
    // the candidates.
    return null;
  }

  @Override
  public final PropStore getPropertyStore() throws AuthenticationException {
    // Checked before the admin check, so a running migration blocks even admins. Since the
    // constructor calls this method, it also blocks constructing the container.
    if (Engine.journal.isInPrincipalMigration()) {
      throw new ServiceTemporarilyUnavailableException("There is already a principal migration in process.");
    }
    context.getSecurityManager().checkServerAdminX();

    return super.getPropertyStore();
  }

  @Override
  public final void notifyApplyChanges(GetProperty result) {
    // try-with-resources closes the migration procedure even when run throws.
    try (JournalInfo<?>.PrincipalReplacementMigrationProcedure migration = Engine.journal.principalReplacement()) {
      migration.run(ctx(), getTarget2Replacement(result));
    }

    // give people a little time to see the results
    ThreadsUtil.tryToSleep(3000L);
  }

  /**
   * Reads the entries in order until the first index whose namespace has no "replacement"
   * property, so indexes must be contiguous from 0. With entries 0, 1 and 3, only 0 and 1 are
   * used. LinkedHashMap keeps that order.
   */
  private final Map<Principal, Principal> getTarget2Replacement(GetProperty result) {
    Map<Principal, Principal> ret = new LinkedHashMap<>();

    GetProperty baseNs = result.getNamespace("principal_reference");
    int i = 0;
    GetProperty nextNs = baseNs.getNamespace(NativeTypeConversion.int2string(i));

    while (nextNs.hasProperty("replacement")) {
      String targetPrincipalEncoding = nextNs.getProperty("target");
      // A blank target is an error. A replacement must be present but may be blank, which means
      // removal.
      if (StringUtils.isBlank(targetPrincipalEncoding))
        throw new MessageException("No target principal encoding was specified.");

      String replacementPrincipalEncoding = nextNs.getProperty("replacement");
      if (replacementPrincipalEncoding == null)
        throw new MessageException("No replacement principal encoding was specified.");

      Principal targetPrincipal = Principal_.create(targetPrincipalEncoding);
      if (targetPrincipal == null)
        throw new MessageException("No target principal could be determined.");

      Principal replacementPrincipal;
      // A blank replacement means the target is removed rather than replaced.
      if (StringUtils.isBlank(replacementPrincipalEncoding))
        replacementPrincipal = null; // remove them!
      else {
        replacementPrincipal = Principal_.create(replacementPrincipalEncoding);
        if (replacementPrincipal == null)
          throw new MessageException("No replacement principal could be determined.");
      }

      // put in map for principal migration
      if (!targetPrincipal.equals(replacementPrincipal))
        ret.put(targetPrincipal, replacementPrincipal);

      i++;
      nextNs = baseNs.getNamespace(NativeTypeConversion.int2string(i));
    }

    return ret;
  }

  private final Context_ ctx() {
    return (Context_) getContext();
  }
}
