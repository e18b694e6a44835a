/*
 * Stores journal entries as BLOB rows in a database, reached through a JournalDB connection
 * context and the SQLJ profile statements numbered 0 to 8. The public constructor opens the
 * connection with autocommit off and seeds the static fqid, the id the next entry will get.
 * writeEntry takes fqid as the entry's id, advances it, runs its statements and streams the entry
 * bytes into the entry's blob. setPos fetches one entry's blob and opens its binary stream, which
 * the inner dbbraf buffer then refills from. Child drivers returned by getJournalFd, setJournal
 * and createJournal share this context while JUST_USE_ONE_CONTEXT is true, and the static fqid is
 * shared by every instance.
 */
package tsi.journal;

import com.bralatix.sdk.util.BufferedRandomAccessFile;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.sql.BLOB;

import tsi.datamgr.datamgr;
import tsi.datamgr.datasql;
import tsi.meta;

public class dbsql extends dbdriver {
    /**
     * A BufferedRandomAccessFile whose buffer is filled from the enclosing driver's instream
     * rather than from a file, so setPos must open a stream before the first refill.
     */
    class dbbraf extends BufferedRandomAccessFile {
        /**
         * Reads one chunk of up to the buffer size into base and stores the count in cnt; at end
         * of stream InputStream.read returns -1, and that value goes into cnt unchanged.
         */
        public void filbuf() throws IOException {
            try {
                // A read error leaves an empty buffer (cnt of 0) and is passed on to the
                // caller.
                cnt = instream.read(base);
            } catch (IOException e) {
                cnt = 0;
                throw e;
            }

            // Reached only after a successful read, so reading restarts at the front of the newly
            // filled buffer.
            offset = 0;
        }

        // random access is not possible on a blob stream; only resets the buffer
        public void seek(long pos) {
            cnt = 0;
            offset = 0;
        }

        dbbraf() {
            // Sizes the buffer through setbuf(4096).
            setbuf(4096);
        }
    }

    /**
     * Every statement block checks this context for null before it registers a statement.
     */
    private JournalDB jdb = null;

    /**
     * While JUST_USE_ONE_CONTEXT is true this returns jdb itself, so children share the connection
     * and its open transaction; otherwise it wraps jdb in a new JournalDB and falls back to jdb if
     * that throws.
     */
    private JournalDB getConnectionContext() {
        JournalDB newContext = jdb;
        if( JUST_USE_ONE_CONTEXT ) return newContext;
        try {
            newContext = new JournalDB(jdb);
        } catch (SQLException e) {
            e.printStackTrace(Debug.log);
            newContext = jdb;
        }
        return newContext;
    }
    /**
     * Static and not final, so a change affects every later call of getConnectionContext in all
     * instances.
     */
    static boolean JUST_USE_ONE_CONTEXT = true;
    /**
     * Set only by the public constructor; child instances made by the private constructors leave
     * it null and print the failure line in construct_dbpath.
     */
    String pathtodb;

    /**
     * Both private constructors refuse a null context, install a fresh dbbraf and mark the
     * instance inactive; they do not touch fqid, which stays shared.
     */
    private dbsql(BufferedRandomAccessFile rw, JournalDB jdb_) {
        jdb = jdb_;
        if (jdb == null)
            throw new RuntimeException(
                    "Database Connection should have already been initialized!");
        baf = new dbbraf();
        active.set(false);
    }

    private dbsql(JournalDB jdb_) {
        jdb = jdb_;
        if (jdb == null)
            throw new RuntimeException(
                    "Database Connection should have already been initialized!");
        baf = new dbbraf();
        active.set(false);
    }

    public String construct_dbpath(String name, String extension) //does not require db connection
    {
        if(pathtodb == null)
            Debug.err.println("FAIL IN CONSTRUCTDB");
        return construct_dbpath(pathtodb, name,extension);
    }

    private String construct_dbpath(String dir, String name, String extension) //does not require db connection
    {
        // Example: dir "/data", name "j" and extension ".idx" give "/data/j.idx" where the
        // separator is "/".
        return dir + File.separator + name + extension;
    }
    public dbsql(String pathdb, String url, String username, String password) throws SQLException {
        if (jdb != null)
            throw new RuntimeException(
                    "Database Connection should NOT have already been initialized!");
        pathtodb = pathdb;
        // Autocommit is off, so the statements run here stay in one transaction until committed,
        // and the rollback in writeEntry can undo those not yet committed.
        DriverManager.registerDriver(new oracle.jdbc.driver.OracleDriver());
        Connection c = DriverManager.getConnection(url, username, password);
        c.setAutoCommit(false);
        jdb = new JournalDB(c);
        // Seeds the static fqid from the database. A failure is logged and thrown from the
        // constructor.
        try {
// read the current message id (profile statement 0)
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx =
      __sJT_connCtx.getExecutionContext();
      
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  sqlj.runtime.profile.RTResultSet __sJT_rtRs;

  // The execution context holds one registered statement at a time, so registration and execution
  // happen under its lock, and releaseStatement in finally frees it even when the query throws.
  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 0 );
    try   {
      __sJT_rtRs = __sJT_execCtx.executeQuery();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

  try
  {
 
    
    // Select-into rule: the result must have one column and exactly one row; no row or a second
    // row raises an SQLException, and column 1 is read as a long that may not be NULL.
    sqlj.runtime.ref.ResultSetIterImpl.checkColumns(__sJT_rtRs, 1);

     
    if (!__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_NO_ROW_SELECT_INTO();

    fqid = __sJT_rtRs.getLongNoNull(1);

    if (__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO();
  
    
  }
  finally
  {
    __sJT_rtRs.close();
  }
}


        }catch (SQLException e) {
            Debug.err.println("Error running the example initDb: " + e);
            throw e;
        }

        baf = new dbbraf();
        active.set(false);
    }

    /**
     * Non-null while an entry's blob is open for reading; instream is then the stream over it.
     */
    BLOB blobbaf;
    InputStream instream;

    /**
     * pos selects an entry id, not a byte offset: a value other than -1 closes any open stream,
     * clears the buffer, fetches the blob of that entry through statement 1 and opens its stream
     * at the start; -1 leaves everything as it is.
     */
    public void setPos(long pos) throws IOException {
        try {

            if (pos != -1) {
                if (blobbaf != null) {
                    // Closed before a new blob is fetched, so the previous entry's stream is not
                    // left open.
                    instream.close();
                    blobbaf = null;
                }
                // On a dbbraf this only clears cnt and offset, so stale bytes from the previous
                // entry are not read.
                baf.seek(0);

// fetch the message blob at pos (profile statement 1)
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  sqlj.runtime.profile.RTResultSet __sJT_rtRs;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 1 );
    try   {
      __sJT_stmt.setLong(1, pos);
      __sJT_rtRs = __sJT_execCtx.executeQuery();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

  try
  {
    
    sqlj.runtime.ref.ResultSetIterImpl.checkColumns(__sJT_rtRs, 1);
    
    if (!__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_NO_ROW_SELECT_INTO();
    
    blobbaf = (BLOB)__sJT_rtRs.getObject(1, oracle.sql.BLOB.class);

    if (__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO();
    
    
  }
  finally
  {
    __sJT_rtRs.close();
  }
}


                // If the query fails, blobbaf stays null and this line is skipped by the catch.
                // The error then reaches the caller as an IOException.
                instream = blobbaf.getBinaryStream();

            }

        } catch (SQLException e) {
            Debug.err.println("Error running the example setPos: " + e);
            // SQL failures reach the caller as IOException with the SQLException as cause.
            throw new IOException(e);
        }
    }

    /**
     * The id the next writeEntry call will assign; seekNextEntry and getfinalMsgPos also read or
     * replace it.
     */
    static long fqid;

    public dbdriver getJournalFd(boolean readwrite) throws IOException {

        // Marks this instance active; the returned child starts inactive.
        active.set(true);
        return new dbsql(getConnectionContext());

    }

    public long writeEntry(long msgPos, servio s) throws IOException {
        // Example: with fqid 41 the entry is stored as 41, statement 2 gets 42, meta gets 42 and
        // 41 is returned.
        long thisid = fqid;

        try {
            BLOB blob = null;
            // Advanced before statement 2 so that statement sees the next id rather than this
            // entry's id.
            fqid++;
            // profile statement 2 with the next id
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  
  int __sJT_n;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 2 );
    try   {
      __sJT_stmt.setLong(1, fqid);
      
      __sJT_n = __sJT_execCtx.executeUpdate();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

}


            // profile statement 3
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  int __sJT_n;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 3 );
    try   {
      __sJT_n = __sJT_execCtx.executeUpdate();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

}

            // profile statement 4 with the id of this entry
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  int __sJT_n;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 4 );
    try   {
      __sJT_stmt.setLong(1, thisid);
      __sJT_n = __sJT_execCtx.executeUpdate();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

}

            // fetch the blob of this entry for writing (profile statement 5)
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx =   __sJT_connCtx.getExecutionContext();

  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  sqlj.runtime.profile.RTResultSet __sJT_rtRs;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 5 );
    try   {
      __sJT_stmt.setLong(1, thisid);
      
      __sJT_rtRs = __sJT_execCtx.executeQuery();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

  try
  {
    
    sqlj.runtime.ref.ResultSetIterImpl.checkColumns(__sJT_rtRs, 1);

    if (!__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_NO_ROW_SELECT_INTO();
    
    // The blob of the entry just written by the earlier statements; it is selected so the entry's
    // data can be streamed into it.
    blob = (BLOB)__sJT_rtRs.getObject(1, oracle.sql.BLOB.class);

    if (__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO();
    
    
  }
  finally
  {
    __sJT_rtRs.close();
  }
}


            // An IOException from write or close is not an SQLException, so it leaves this method
            // without the fqid reset and rollback below.
            OutputStream outstream = blob.getBinaryOutputStream();

            try {
                outstream.write(s.getData());
            } finally {
                // Closed in finally so a failed write still releases the blob stream.
                outstream.close();
            }

            // profile statement 6
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  int __sJT_n;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 6 );
    try   {
      __sJT_n = __sJT_execCtx.executeUpdate();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

}


            blob = null;
            // Records the advanced id, not thisid. This is skipped if any statement failed, and
            // fqid is then moved back to thisid.
            meta.setfinalMsgPos(fqid);
        } catch (SQLException e) {
            Debug.err.println("Error running the example writeEntry: " + e);
            // Puts fqid back so the failed id is assigned again; a rollback failure is attached as
            // suppressed so the original SQLException stays the cause.
            fqid = thisid;
            try {
                jdb.getConnection().rollback();
            } catch (SQLException re) {
                e.addSuppressed(re);
            }
            throw new IOException(e);
        }
        return thisid;
    }

    /**
     * Closes the entry stream only when a blob is open, then marks the instance inactive.
     */
    public void freeJournalFd() {
        if (blobbaf != null) {
            closeSafe(instream);
            blobbaf = null;
        }
        active.set(false);
    }

    /**
     * The three lock methods do nothing, and isLocked reports false.
     */
    public void lockDb() throws IOException {

    }

    public void unlockDb() throws IOException {

    }

    public boolean isLocked() throws IOException {
        return false;
    }

    public dbdriver setJournal(String st) throws IOException {
        // The argument is not read; the child gets the shared or new context and no path.
        return new dbsql(null, getConnectionContext());
    }

    public dbdriver createJournal(String st) throws IOException {
        dbdriver retdb = new dbsql(null, getConnectionContext());
        // Runs on this instance, not on retdb, so blob 0 is loaded into this driver's stream; with
        // no row for id 0 the select fails and an IOException is thrown.
        setPos(0);
        return retdb;
    }

    /**
     * Ids are consecutive, so the next entry is offset + 1 until fqid is reached; eofpos is not
     * read. Example with fqid 42: 40 gives 41, 41 gives 42, 42 gives -1.
     */
    public long seekNextEntry(long offset, long eofpos) throws IOException {
        if (offset >= fqid)
            return -1;
        else
            return offset + 1;
    }

    /**
     * Replaces the static fqid with the value from statement 7; on SQLException the error is only
     * logged and the value already held is returned.
     */
    public long getfinalMsgPos() throws IOException {

        try {
// read the current message id (profile statement 7)
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  sqlj.runtime.profile.RTResultSet __sJT_rtRs;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 7 );
    try   {
      __sJT_rtRs = __sJT_execCtx.executeQuery();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

  try
  {
    
    sqlj.runtime.ref.ResultSetIterImpl.checkColumns(__sJT_rtRs, 1);
    
    if (!__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_NO_ROW_SELECT_INTO();

    fqid = __sJT_rtRs.getLongNoNull(1);

    if (__sJT_rtRs.next())
      sqlj.runtime.error.RuntimeRefErrors.raise_MULTI_ROW_SELECT_INTO();
  
    
  }
  finally
  {
    __sJT_rtRs.close();
  }
}


        }catch (SQLException e) {
            Debug.err.println("Error running the example initDb: " + e);
        }

        return fqid;
    }

    public BufferedRandomAccessFile getBRAF(String filename, String ext) {
        // No file backs this driver, so no file handle is returned.
        return null;
    }

    protected final boolean checkReadWrite() {
        // Checked first, so the connection test is skipped when read-only checks are ignored.
        if (ignoreReadOnly()) return true;
        try {
            // just to make sure this truly is a database which does exist
            return jdb.getConnection().isValid(5);
        } catch (final SQLException | RuntimeException exc) {
            // Any SQL or runtime error is logged and reported as not read-write.
            Debug.logSevere(exc, "Unexpected failure attempting to check the validity of the connection to the journal.");
        }
        return false;
    }

    public boolean isExistingJournal() throws IOException {
        // Every constructor either sets a non-null context or throws, so a constructed instance
        // answers true.
        return (jdb != null);
    }

    /**
     * Runs any SQL text without commit, so with autocommit off its changes join the open
     * transaction; errors from prepare or execute are discarded, and try-with-resources closes the
     * statement.
     */
    public void issuecmd(String sql) {
        try {
            PreparedStatement ps = jdb.getConnection().prepareStatement(sql);
            try (ps) { ps.execute(); } catch (SQLException e) {
            }
        } catch (SQLException e) {
        }


    }

    /**
     * Expects at least three columns: column 2 is written into counts[0] and column 3 is the blob.
     * With no row it returns null and leaves counts untouched; an error is thrown as a
     * RuntimeException. counts must have length at least 1.
     */
    public oracle.sql.BLOB issuequery(String sql, int[] counts) {
        BLOB blob = null;

        try {
            Statement st = jdb.getConnection().createStatement();
            try (st) {
                ResultSet rs = st.executeQuery(sql);
                try (rs) {
                    if (rs.next()) {
                        counts[0] = rs.getInt(2);
                        // The cast needs the driver to return oracle.sql.BLOB for column 3.
                        blob = (BLOB) rs.getBlob(3);
                    }
                }

            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return blob;

    }

    /**
     * Runs statement 8 and turns an SQLException into a RuntimeException, so callers get no
     * checked exception.
     */
    public void issueflush() {
        try {
// profile statement 8
{
  
  sqlj.runtime.ConnectionContext __sJT_connCtx = jdb;

  if (__sJT_connCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_CONN_CTX();

  sqlj.runtime.ExecutionContext __sJT_execCtx = __sJT_connCtx.getExecutionContext();
  if (__sJT_execCtx == null)
    sqlj.runtime.error.RuntimeRefErrors.raise_NULL_EXEC_CTX();

  sqlj.runtime.profile.RTStatement __sJT_stmt;
  int __sJT_n;

  synchronized (__sJT_execCtx)   {
    __sJT_stmt = __sJT_execCtx.registerStatement(__sJT_connCtx, dbsql_SJProfileKeys.getKey(0), 8 );
    try   {
      __sJT_n = __sJT_execCtx.executeUpdate();
    } finally   {
      __sJT_execCtx.releaseStatement();
    }
  }

}


        }catch (SQLException e) {
           
            throw new RuntimeException(e);
        }
    }

    public datamgr getDataManager(int type, String mapfile,
                                  boolean rebuild,
                                  boolean sequential, int usedsize, int unusedsize) throws IOException {
        // The returned datasql is built on this driver with the map file name, rebuild flag and
        // both sizes.
        return new datasql(this, mapfile, rebuild, usedsize, unusedsize);
    }


}
