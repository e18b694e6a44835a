package tsi.sdk.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

/**
 * The migrate to webdav button is only shown if website restart is enabled
 * and the current journal uses the file repository type.
 *
 */
public final class MigrateToWebdavButton extends Button{

    /**
     * Sets the state visibility based on whether the migration can be offered.
     */
    @Override
    public boolean modifyScope(Scope scope){
        // The base scope setup must succeed before the migration conditions are checked.
        if (!super.modifyScope(scope)){
            return false;
        }

        //if we have restart functionality, and the file repository is in use,
        //then show this button so the db can be migrated to webdav
        if ((ServerAdmin.getServerDataInterpreter().getEnableRestart()) &&
           ("file".equals(ServerAdmin.getJournalInfo().getFileRepository().getName()))){
            return true;
        }

        //do not show otherwise
        return false;
    }
}
