/*
 * Supplies fixed, read-only user data for special accounts. Each instance reports itself active,
 * exposes one property set built from a subclass-supplied description plus four watchlist flags
 * held at false, and has no modifiable properties. Both writeChanges overloads and the password
 * history lookup throw UnsupportedOperationException. Subclasses provide only the id, user name
 * and description.
 */
package tsi.atom.data;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;

/**
 * Abstract core user data implementation.
 */
public abstract class TsiDbCoreUserData extends TsiDbUserData {

  /**
   * Properties that will be used by all subclasses.
   */
  private final GetProperty staticProperties = new GetProperty() {

    @Override
    public final String getProperty(String name) {
      // defaultString turns a null name into an empty string so the switch cannot throw; null and
      // unknown names both fall to the default and get null.
      switch (StringUtils.defaultString(name)) {
        case "desc":
          return TsiDbCoreUserData.this.getDescription();
        case "watchlist_my_entries_changes":
        case "watchlist_my_threads_comments":
        case "watchlist_my_commented_threads_comments":
        case "watchlist_my_tasks":
          // All four watchlist options always read as the string form of false.
          return NativeTypeConversion.booleanToString(false);
        default:
          return null;
      }
    }

    @Override
    public final Set<String> getPropertyNames() {
      // Lists exactly the five names getProperty answers, so any property added there must also be
      // added here.
      return ImmutableSet.of(
        "desc",
        "watchlist_my_commented_threads_comments",
        "watchlist_my_entries_changes",
        "watchlist_my_tasks",
        "watchlist_my_threads_comments");
    }
  };

  protected TsiDbCoreUserData(int id, String userName) {
    super(id, userName);
  }

  @Override
  public final boolean isActive() {
    return true;
  }

  @Override
  public final boolean hasModifiableProperties() {
    return false;
  }

  @Override
  public final GetProperty getProperties() {
    return staticProperties;
  }

  @Override
  protected final void writeChanges(NewUserRecord newUserRec, TsiDbUserInfo userInfo,
      AdminRecord adminRec) throws IOException {

    // Both writeChanges overloads throw this localized message, so creating or modifying these
    // accounts never succeeds.
    throw new UnsupportedOperationException(
      i18n.core("usersetup_special_account_not_configurable_message"));
  }

  @Override
  protected final void writeChanges(UserSettingsChangeRecord modifyUserRec, TsiDbUserInfo userInfo,
      AdminRecord adminRec, boolean useJournaledPropertyValuesFromAdminRecord) throws IOException {

    throw new UnsupportedOperationException(
      i18n.core("usersetup_special_account_not_configurable_message"));
  }

  @Override
  public final Iterator<PasswordField> getPasswordHistory(Date passwordChangeDate, int numHistory)
      throws UnsupportedOperationException {
    // Unlike writeChanges, this throws without a message.
    throw new UnsupportedOperationException();
  }

  /**
   * Called on every "desc" lookup and not cached here, so the subclass decides whether the value
   * can change.
   */
  protected abstract String getDescription();

}
