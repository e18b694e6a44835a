package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.CustomLabelActionSet;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.ForwardingGetObject;
import com.bralatix.sdk.props.GetObject;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.Section;

import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.data.JournalDataInterpreter;

import java.util.ArrayList;
import java.util.List;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;
import tsi.sdk.UserPreferences_;
import tsi.sdk.props.Group_;

/** Server properties implementation facade. */
public final class JournalProperties_ implements JournalProperties {
  /** The data interpreter. */
  private final JournalDataInterpreter journalData;

  /**
   * Ye old ACL computer.
   */
  public static final Acl getAccessControlList(JournalDataInterpreter journalData) {
    // A configured ACL provider wins; the property-based ACL is used only when none is installed.
    AclProvider aclprovider = AuthProvider.getAclProvider();
    if (aclprovider != null) {
      return aclprovider.getServerAcl();
    }
    // fall back to the property-based ACL
    Debug.err.println("*** getAccessControlList() retuning getAclProperty().getPropBasedAcl() ***");
    return journalData.getAclProperty().getPropBasedAcl();
  }

  /**
   * Return an instance for a particular data interpreter.
   */
  public static final JournalProperties_ forJournalDataInterpreter(JournalDataInterpreter journalData) {
    return new JournalProperties_(journalData);
  }

  /** Ye olde constructor. */
  private JournalProperties_(JournalDataInterpreter journalData) {
    this.journalData = journalData;
  }

  /**
   * Get the list of property names.
   */
  public final String[] getPropertyNames() {
    // Names and values here come from the store without defaults, so inherited defaults are not
    // listed.
    return journalData.getPropertiesNoDefaults().getPropertyNames();
  }

  /**
   * Get an string-based property without defaults.
   */
  public final String getProperty(String name) {
    return journalData.getPropertiesNoDefaults().getProperty(name);
  }

  /**
   * Get the server name.
   */
  public final String getDisplayName() {
    return journalData.getDisplayName();
  }

  /**
   * Get the custom label actions set.
   */
  public final CustomLabelActionSet getCustomLabelActionSet(Context context) {
    return journalData.getCustomLabelActionSet(((Context_) context).user());
  }

  /**
   * Get the front page name.
   */
  public final String getFrontpageName() {
    return journalData.getFrontpageName();
  }

  /**
   * Get the front page title.
   */
  public final String getFrontpageTitle() {
    return journalData.getFrontpageTitle();
  }

  /**
   * Get the front page sections.
   */
  public final Section[] getFrontpageSections(Context context) {
    return journalData.getFrontpageSections(context);
  }

  /**
   * Get the principals associated with the server-wide groups.
   */
  public final List<Principal> getServerPrincipalGroups(Context context) throws AuthenticationException {
    // must be server admin
    context.getSecurityManager().checkServerAdminX();

    // collect the principals of the server groups
    final Group_[] serverGroups = journalData.getGroupsProperty().getGroups();
    final ArrayList<Principal> ret = new ArrayList<Principal>(serverGroups.length);
    for (Group_ sg : serverGroups) {
      ret.add(sg.getPrincipal());
    }
    return ret;
  }

  /**
   * Get the access control list.
   */
  public final Acl getAccessControlList() {
    return getAccessControlList(journalData);
  }

  /**
   * Get the catch-all mailbox address.
   */
  public final String getMailboxAddress() {
    return journalData.getMailboxAddress();
  }

  /**
   * Friendly name for the catch-all mailbox (e.g., the from address may
   * appear as "Friendly Name <mailbox@mail.example>")
   */
  public final String getMailboxFriendlyName() {
    return journalData.getMailboxFriendlyName();
  }

  /**
   * Is the catch-all mailbox enabled.
   */
  public final boolean getMailboxEnabled() {
    return journalData.getMailboxEnabled();
  }

  /**
   * Get a property getter, including defaults.
   */
  public final GetObject getPropertiesWithDefaults() {
    return new ForwardingGetObject() {
      // The delegate is looked up on each call, so later changes to the journal data are seen
      // rather than a snapshot.
      public final GetObject delegate() {
        return journalData.getPropertiesWithDefaults();
      }
    };
  }

  /**
   * Get the default properties for spaces.
   */
  public final ProjectSettings getDefaultProjectSettings() {
    return ProjectSettings_.forDefaults();
  }

  /**
   * Get the default properties for users.
   */
  public final UserPreferences getDefaultUserPreferences() {
    return UserPreferences_.forDefaults();
  }

  /**
   * Get the default properties to use for cookies.
   */
  public final GetObject getCookieDefaults() {
    return ServerAdmin.getServerDataInterpreter().getCookieDefaults().getPropStore();
  }
}
