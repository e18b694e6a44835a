/*
 * Releases the lock held on the currently selected database's journal by forcing the instance
 * unlock through its lock manager. Progress messages go to the debug error stream with a
 * "ClearLockFile: " prefix. Process setup through Util.basicInitForOtherProcess must run before
 * the database list is read.
 */
package util.admin;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.PrefixPrintWriter;
import com.tractionsoftware.commons.util.ThreadsUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;

public final class ClearLockFile {

    /**
     * A new prefixing writer is created on each call, so every message the lock manager writes is
     * tagged with this tool's name.
     */
    private static final PrintWriter clearLockFileDebugErr() {
        return new PrefixPrintWriter(Debug.err, "ClearLockFile: ");
    }

    public static void main(String[] args) {
        ThreadsUtil.tryToSetCurrentThreadName("ClearLockFile");
        // Runs before ServerAdmin.getDbList so that the database list is available to this
        // separate process.
        Util.basicInitForOtherProcess(args, true);

        final DbList dbList = ServerAdmin.getDbList();
        try {
            dbList.getCurrentSelected().admin().getJournalManager().getLockManager()
                  .forceUnlockInstance(clearLockFileDebugErr());
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
    }

}
