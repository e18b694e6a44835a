/*
 * Shows the migrate-to-WebDAV button only when three checks pass: the base button allows it, the
 * server data allows restarts, and the journal's file repository is named "file". The first failed
 * check makes modifyScope return false.
 */
package tsi.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

public final class MigrateToWebdavButton extends Button {


public MigrateToWebdavButton(Configuration configuration) {
    super(configuration);
}


@Override
public boolean modifyScope(Scope scope) {
    if (!super.modifyScope(scope)) {
        return false;
    }

    if (!ServerAdmin.getServerDataInterpreter().getEnableRestart()) {
        return false;
    }

    if (!"file".equals(ServerAdmin.getJournalInfo().getFileRepository().getName())) {
        // Only the "file" repository can be migrated.
        return false;
    }

    return true;
}


} // MigrateToWebdavButton
