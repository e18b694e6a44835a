package core.traction.util.archive;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.util.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;

import javax.sql.DataSource;


public class Archiver {

  
  public static final String DEFAULT_IMPORT_SQL = "insert into tsi_record_import_log (record_id, record_string) values(?, ?) ";
  public static final String DEFAULT_EXPORT_SQL = "select (record_id), record_string from tsi_record_log order by record_time asc";

  private String extractSql = DEFAULT_EXPORT_SQL;
  private String importSql = DEFAULT_IMPORT_SQL;


  
  /**
   * Construct a new Archiver, initialized to read from TSI_RECORD_LOG
   * and import into TSI_RECORD_IMPORT_LOG.
   * @throws SQLException 
   */
  public Archiver() throws SQLException {
  }

  /**
   * Without force, an existing file is refused. With force, it is handed to ArchiveFile as is.
   */
  public static ArchiveFile createArchiveFile(File archiveFile, boolean force) throws IOException {
    if (archiveFile.exists() && !force) {
      throw new IOException("File already exists, and force not specified");
    }
    return new ArchiveFile(archiveFile);
  }
  
  /**
   * Open an archive file for read/write operations.
   * The object returned can be used for accessing the streams
   * which provide read/write capabilities to the actual archive file.
   * @param archiveFile
   */
  public static ArchiveFile openArchiveFile(File archiveFile) {
    return new ArchiveFile(archiveFile);
  }
    
  /**
   * Extract a set of records from a java iterator into a jar file.
   * The jar file will be created if it does not exist.
   * This method makes <b>no reference</b> to the ods.
   * @param archive  the archive to which to extract.
   * @param records  all records to be included in the extract.
   * @throws FileNotFoundException
   * @throws IOException
   */
  public void extractRecordsToJar(ArchiveFile archive, Iterator<ArchiveRecord> records) throws FileNotFoundException, IOException {
    assert records != null;
    assert archive != null;
    
    // Try-with-resources closes the stream even if the iterator or an entry throws.
    try (ArchiveOutputStream stream = archive.getOutputStream()) {
    
      while (records.hasNext()) {
        ArchiveRecord rec = records.next();
        // Unlike the DataSource overload, this loop never calls closeEntry after putNextEntry.
        ArchiveEntry entry = ArchiveEntry.newEntry(rec.id, rec.content);
        stream.putNextEntry(entry);
      }
    }
  }

  /**
   * Extract the records from the ods and store into a jar file.
   * 
   * @param archive   the archive into which data will be stored.
   * @param source  the datasource from which records should be extracted.
   * @throws SQLException
   * @throws FileNotFoundException
   * @throws IOException
   */
  public void extractRecordsToJar(ArchiveFile archive, DataSource source) throws SQLException, FileNotFoundException, IOException {
    assert source != null;
    assert archive != null;
    
    Connection conn = null;
    ResultSet records = null;
    Statement stmt = null;
    ArchiveOutputStream stream = null;
    
    try {
      conn = source.getConnection();
      // The default query orders rows by record_time, so entries are written oldest first.
      records = getRecords(conn);
      stmt = records.getStatement();
      stream = archive.getOutputStream();
    
      while (records.next()) {
      
        String id = records.getString(1);
        String content = records.getString(2);
        ArchiveEntry entry = ArchiveEntry.newEntry(id, content);
      
        stream.putNextEntry(entry);
        stream.closeEntry();
        
      }
    } finally {
      // The result set, the Statement from getRecords and the connection are released before the
      // stream is closed.
      JdbcUtil.closeResultSet(records);
      JdbcUtil.closeStatement(stmt);
      JdbcUtil.releaseConnection(conn);
      if (stream != null) {
        stream.close();
      }
    }
    
  }
  

  
  /**
   * The caller owns the returned ResultSet and must close it.
   */
  private ResultSet getRecords(Connection conn) throws SQLException {

    Statement stmt = conn.createStatement();
    ResultSet rs = stmt.executeQuery(extractSql);    
    return rs;
  }

  /**
   * Return the current setting for the SQL statement
   * used for extracting records from the journal.
   * @return the SQL statement associated with finding records in the ods.
   * @see setSql
   */
  public String getSql() {
    return extractSql;
  }

  /**
   * Set the SQL statement for use in extracting records from a Journal
   * table.  The SQL statement should return the record ID (in ISO format)
   * as the first column, and the record content as the 2nd column for
   * each row.
   * 
   * @param sql the sql statement for extracting records
   * @see getSql
   */
  public void setSql(String sql) {
    this.extractSql = sql;
  }

  /**
   * Return the SQL statement used for importing records into the ods.
   * @return the import SQL statement.
   */
  public String getImportSql() {
    return importSql;
  }

  /**
   * Set the SQL statement for use in importing records into the ods.
   * The SQL statement can either be a procedure call, or an insert statement.
   * <br/>
   * The statement should contain two parameters.  Parameter 1 should be the SHM record ID
   * as a String.  Parameter 2 should be the SHM record String.
   * <br/>
   * e.g. to use the stored procedure:
   * <code>
   *   CALL my_import_procedure(?, ?)
   * </code>
   * <br/>
   *  e.g. to use a regular SQL insert
   * <code> 
   *   INSERT INTO TSI_RECORD_IMPORT_LOG(record_id, record_string) VALUES(?,?)
   * </code>
   * @param importSql the importSql to set
   */
  public void setImportSql(String importSql) {
    this.importSql = importSql;
  }


  
  /**
   * Import the records from the archive into the ods.
   * Records are committed every 50 records, and once more at the end.
   *
   * Records are imported in the same order as they are stored in the archive
   * file.
   * 
   * @param archive  the archive from which records should be extracted
   * @param ods  the DataSource on which to import records.
   * @throws FileNotFoundException
   * @throws IOException
   * @throws SQLException
   */
  public void importRecordsFromJar(ArchiveFile archive, DataSource ods) throws FileNotFoundException, IOException, SQLException {
    
    Connection conn = null;
    ArchiveInputStream stream = null;
    PreparedStatement pstmt = null;
    
    try {
      conn = ods.getConnection();
      // Parameter 1 gets the entry id and parameter 2 its content, matching the contract described
      // for setImportSql.
      pstmt = conn.prepareStatement(importSql);      
      stream = archive.getInputStream();

      int idx = 0;

      
      ArchiveEntry curr = null;
      
      while ((curr = stream.getNextArchiveEntry()) != null) {
        System.err.println("ArchiveEntry: " + curr.getId() + ", " + curr.getContent());
        pstmt.setString(1, curr.getId());
        pstmt.setString(2, curr.getContent());
        pstmt.executeUpdate();
        idx++;        
        // Commits every 50 rows, so a failure midway leaves earlier batches committed. For
        // example, failing on row 120 keeps rows 1 to 100.
        if ((idx % 50) == 0)
          conn.commit();
      }
      
      // This final commit covers the remainder after the last full batch of 50, or everything when
      // there are fewer than 50 rows.
      conn.commit();
      
    } finally {
      // The stream is closed first, then the statement, then the connection. No rollback is issued
      // on failure.
      FileUtil.close(stream);
      JdbcUtil.closeStatement(pstmt);
      JdbcUtil.releaseConnection(conn);
    }
  }

  /**
   * Not implemented; does nothing.
   * 
   * @param archive
   * @param ostream
   */
  public void importRecordsFromJar(ArchiveFile archive, OutputStream ostream) {
    
  }

}
