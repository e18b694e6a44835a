/*
 * Exposes journal-wide settings to SDK callers by forwarding to the JournalDataInterpreter that
 * the base class holds as dataInterpreter. Most getters pass straight through. The two mailbox
 * getters first check getMailboxEnabled. The ACL comes from the auth layer's provider when one is
 * installed, and otherwise from the journal's property-based ACL. The default-valued getters
 * ignore the interpreter and build or fetch shared defaults. Methods taking a Context cast it to
 * Context_, so callers must pass that implementation.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.SectionList;

import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.data.JournalDataInterpreter;

import java.util.List;
import java.util.stream.Collectors;

import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.UserPreferences_;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.MasterPropStore;

/**
 * JournalProperties implementation backed by a JournalDataInterpreter.
 */
public final class JournalProperties_ extends AbstractNamedAtomDataGetProperty<JournalDataInterpreter> implements JournalProperties {

  /**
   * utility method to get the ACL value, preferring the ACL provider's server ACL.
   */
  public static final Acl getAccessControlList(JournalDataInterpreter journalData) {

    // When AuthProvider supplies a provider, its server ACL wins and journalData is never
    // consulted.
    AclProvider aclprovider = AuthProvider.getAclProvider();
    if (aclprovider != null) {
      return aclprovider.getServerAcl();
    }

    // The fallback path writes to the debug error stream on every call, then derives the ACL from
    // the journal's ACL property.
    Debug.err.println("*** getAccessControlList() retuning getAclProperty().getPropBasedAcl() ***");
    return journalData.getAclProperty().getPropBasedAcl();
  }

  /**
   * getInstance wrapper.
   */
  public static final JournalProperties_ forJournalDataInterpreter(JournalDataInterpreter journalData) {
    // The constructor is private, so this is the only way to build an instance; each call creates
    // a new wrapper.
    return new JournalProperties_(journalData); 
  }

  private JournalProperties_(JournalDataInterpreter journalData) {
    super(journalData);
  }

  @Override
  public final String getDisplayName() {
    return dataInterpreter.getDisplayName();
  }

  @Override
  public final CustomLabelActionSet getCustomLabelActionSet(Context context) {
    // Label actions are resolved for the context's user; a Context that is not a Context_ fails
    // the cast with ClassCastException.
    return dataInterpreter.getCustomLabelActionSet(((Context_) context).user());
  }

  @Override
  public final String getFrontpageName() {
    return dataInterpreter.getFrontpageName();
  }
  
  @Override
  public final String getFrontpageTitle() {
    return dataInterpreter.getFrontpageTitle();
  }

  @Override
  public final SectionList getFrontpageSections(Context context) {
    return dataInterpreter.getFrontpageSections((Context_) context);
  }

  @Override
  public final List<Principal> getServerPrincipalGroups(Context context) throws AuthenticationException {
    // this call will throw an exception if the caller isn't a server admin
    context.getSecurityManager().checkServerAdminX();
    // This runs only after the admin check has passed. Each group property maps to its principal
    // in the same order, and an empty group set gives an empty list.
    return dataInterpreter.getGroupsProperty().getGroups().stream()
        .map(GroupProperty::getPrincipal)
        .collect(Collectors.toList());
  }

  @Override
  public final Acl getAccessControlList() {
    // The instance form delegates to the static helper, so both share the same provider-first
    // preference.
    return getAccessControlList(dataInterpreter);
  }

  @Override
  public final String getMailboxAddress() {
    // A disabled or unpublished mailbox yields null rather than the stored address, so callers
    // cannot tell it apart from having no address.
    return (getMailboxEnabled() ? dataInterpreter.getMailboxAddress() : null);
  }

  @Override
  public final String getMailboxFriendlyName() {
    return (getMailboxEnabled() ? dataInterpreter.getMailboxFriendlyName() : null);
  }

  @Override
  public final boolean getMailboxEnabled() {
    // The mailbox counts as enabled only when it is both enabled and published.
    return dataInterpreter.hasEnabledAndPublishedMailbox();
  }

  @Override
  public final ProjectSettings getDefaultProjectSettings() {
    // Defaults do not depend on this journal's data.
    return ProjectSettings_.forDefaults();
  }

  @Override
  public final UserPreferences getDefaultUserPreferences(Context context) {
    return UserPreferences_.forDefaults((Context_) context);
  }

  @Override
  public final GetProperty getCookieDefaults() {
    return MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getProperties();
  }

  @Override
  public final ProjectTemplate getDefaultProjectTemplate() {
    return dataInterpreter.getDefaultProjectTemplate();
  }
  
}
