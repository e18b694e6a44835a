/*
 * Exposes the current journal's read-write property store as a settings container.
 * getPropertyStore first checks server-admin rights, which can throw AuthenticationException. It
 * then throws IllegalStateException when the server has no current journal, and only then opens
 * the store under the request's user context. notifyApplyChanges does nothing.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;

public class JournalSettings extends SettingContainer {

  @Override
  public SettingType getDefaultSettingType() {

    return SettingType.JOURNAL;

  }

  @Override
  public PropStore getPropertyStore() throws AuthenticationException {
    context.getSecurityManager().checkServerAdminX();
    if (!ServerAdmin.hasCurrentJournal()) {
      throw new IllegalStateException();
    }
    return ServerAdmin.getJournalInfo().getJournalDataInterpreter()
      .getPropStoreForReadWrite(ctx().getUserContext());
  }

  @Override
  public void notifyApplyChanges(GetProperty result) {

  }

  private final Context_ ctx()
  {
    return (Context_)context;
  }

}
