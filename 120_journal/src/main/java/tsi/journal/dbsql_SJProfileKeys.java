/*
 * Supplies the profile key behind every SQLJ statement in dbsql: the first getKey call builds a
 * static instance that loads key 0 through the runtime loader for this class, and later calls
 * reuse it.
 */
package tsi.journal;

import java.sql.SQLException;

import sqlj.runtime.RuntimeContext;
import sqlj.runtime.profile.Loader;

class dbsql_SJProfileKeys {

    private static dbsql_SJProfileKeys inst = null;

    public static Object getKey(int keyNum) throws SQLException {
        if (inst == null)
            inst = new dbsql_SJProfileKeys();
        return inst.keys[keyNum];
    }

    private final Loader loader;
    private Object[] keys;

    private dbsql_SJProfileKeys() throws SQLException {
        loader = RuntimeContext.getRuntime().getLoaderForClass(this.getClass());
        keys = new Object[1];
        keys[0] = JournalDB.getProfileKey(loader,
                "tsi.journal.dbsql_SJProfile0");
    }
}
