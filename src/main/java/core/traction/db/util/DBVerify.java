package core.traction.db.util;

import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.sdk.DbJournalJdbcParameters;
import core.traction.db.jpa.JpaJournal;
import core.traction.db.jpa.JpaSchema;
import core.traction.db.manager.RepositoryManager;

import java.text.DateFormat;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import tsi.admin.ServerAdmin;

/**
 * Utility for housing database verification logic.  This utility may be used to
 * verify that a database is correctly installed and available for use with TS
 * servers.
 *
 */
public class DBVerify {


  /**
   * Together with CURRENT_MINOR_VERSION this is the only schema version accepted, currently 1.0.
   */
  public static final int CURRENT_MAJOR_VERSION = 1;

  public static final int CURRENT_MINOR_VERSION = 0;

  public static final String CORE_SCHEMA_NAME = "tsi.core";

  /**
   * Only the product column of the first matching row is read, by getOracleVersion.
   */
  private static final String ORACLE_VERSION_SQL = "select product, version, status from product_component_version where product like 'Oracle Database%' ";

  private static final String CHECK_RAC_SQL = "select 1 from dba_registry where comp_id = 'RAC' ";


  private String oraVersionString;

  private Map<String, String> jdbcProps;

  private RepositoryManager repmgr;

  private JpaSchema schema;

  /**
   * Constructor with property value needed for creating repository manager.
   *
   * @param jdbcProps  the JDBC connection properties.
   */
  public DBVerify(Map<String, String> jdbcProps) {
    this.jdbcProps = jdbcProps;
  }

  /**
   * Constructor for the connection of a journal's JDBC parameters.
   */
  public DBVerify(DbJournalJdbcParameters jdbcParams) {
    this(jdbcParams.asJpaPropertiesMap());
  }


  /**
   * Verify the configuration of the database as needed for TS servers.
   *
   * @throws DBConnectionException if the database connection cannot be
   *  established.
   * @throws DBNoSchemaInstalledException  if the Traction core schema cannot
   *  be found.
   * @throws DBWrongSchemaVersionException  if the Traction core schema is
   *  present but at the wrong version for this version of the software.
   * @throws DBTractionOracleLicenseMismatchException  if there is an invalid
   *  relationship between the installed Oracle product and the Traction
   *  license.
   * @throws DBNoAccessDBARegistryException  if the database registry table
   *  could not be accessed.
   */
  public void verify()
      throws DBConnectionException, DBNoSchemaInstalledException,
      DBWrongSchemaVersionException,
      DBTractionOracleLicenseMismatchException,
      DBNoAccessDBARegistryException {

    // The repository manager must exist before any check runs, and the finally block always closes
    // it.
    init();
    assert repmgr != null;

    Debug.err.println("DBVerify: connected with jdbc parameters: ");
    Debug.err.println("\tDriver: " + jdbcProps.get(DBConstants.JPA_DRIVER_PROP));
    Debug.err.println("\tUrl: " + jdbcProps.get(DBConstants.JPA_URL_PROP));
    Debug.err.println("\tUser: " + jdbcProps.get(DBConstants.JPA_USER_PROP));

    //step 1: obtain the schema
    try {


      // The checks run in order and each one depends on the earlier ones. schemaVersionValid reads
      // the schema field that only schemaExists sets.
      if (!checkDBConnection())
        throw new DBConnectionException();

      if (!schemaExists()) {
        Debug.err.println("DBVerify: expected schema name " + CORE_SCHEMA_NAME + " does not exist!");
        throw new DBNoSchemaInstalledException();
      }

      if (!schemaVersionValid())
        throw new DBWrongSchemaVersionException();

      if (!licenseOracleMatch())
        throw new DBTractionOracleLicenseMismatchException();

      // A missing RAC only logs, but failing to read dba_registry throws and aborts verification.
      racExists(); //logged by method

      DateFormat format = DateFormats.getHttpDateFormat(null);
      
      String dateString = format.format(repmgr.getSystemDate());
      System.err.println("Database Time = " + dateString);


      return;

    } finally {

      if (repmgr != null) {
        // After close, repmgr is not reset to null, so init() will not create a new one on a later
        // call.
        repmgr.close();
      }
    }


  }


  /**
   * Check the database connection.
   *
   * @throws DBConnectionException on error.
   *
   * @return  true if the database connection could be obtained;
   *  otherwise false.
   */
  public boolean checkDBConnection() throws DBConnectionException {
    // Any failure to obtain the entity manager becomes DBConnectionException. A closed or null
    // manager returns false instead.
    init();

    try {

      EntityManager em = repmgr.getEntityManager();

      if ((em == null) || !em.isOpen())
        return false;

      return true;

    } catch (Exception ex) {
      ex.printStackTrace(Debug.err);
      throw new DBConnectionException(ex);
    }
  }


  /**
   * Check to see if the schema table exists.
   * @return true if the table exists; otherwise false.
   * @throws DBConnectionException on error.
   */
  public boolean schemaTableExists() throws DBConnectionException {
    init();

    //step 1: see if the schema table exists
    String sql = "select 1 from user_tables where table_name = 'TSI_SCHEMA'";

    Query query = repmgr.getEntityManager().createNativeQuery(sql);


    try {
      // Any exception, including more than one row, is treated as "table absent".
      query.getSingleResult();
      return true;
    } catch (Exception ex) {
    }

    return false;
  }

  /**
   * Check to see if the schema exists.
   * @return true if the schema was found.
   * @throws DBConnectionException on error.
   */
  public boolean schemaExists() throws DBConnectionException {
    init();

    //step 2: select a single schema row for the core schema
    
    if (!schemaTableExists())
      return false;
    
    try {

      // The name is a constant, so concatenating it into the SQL adds no outside input.
      String sql = "select 1 from tsi_schema where name = '" + CORE_SCHEMA_NAME + "'";
      Query query = repmgr.getEntityManager().createNativeQuery(sql);

      query.getSingleResult();

      //obtain the schema...
      schema = repmgr.getEntityManager().find(JpaSchema.class, DBVerify.CORE_SCHEMA_NAME);

    } catch (NoResultException ex) {
      // Only NoResultException means "absent". Other errors, such as multiple rows, propagate.
      return false;
    }

    //step 3: obtain the schema object
    // - true condition, returns entity, false returns null

    haveVerifiedSchemaExists = schema != null;
    return haveVerifiedSchemaExists;

  }

  /**
   * This flag is set only by schemaExists and gates getJournal.
   */
  private boolean haveVerifiedSchemaExists = false;

  /**
   * Get the journal for this database connection.
   *
   * @return  the journal if the database could be verified; otherwise null.
   */
  public JpaJournal getJournal() {

    // The journal is returned only after schemaExists has found the schema row.
    if (haveVerifiedSchemaExists) {
      return repmgr.getOnlyJournal();
    }

    return null;
  }


  /**
   * Check that the version of the schema matches what is expected by this
   * version.
   *
   * @return  true if the schema version is valid; otherwise false.
   *
   * @throws DBConnectionException on error.
   */
  public boolean schemaVersionValid() throws DBConnectionException {
    //assume the schema exists
    init();


    Debug.err.println("DBVerify: Schema " + CORE_SCHEMA_NAME);
    Debug.err.println("DBVerify: Expected Schema Version: " + CURRENT_MAJOR_VERSION + "." + CURRENT_MINOR_VERSION);

    // Both major and minor must match exactly, so a newer minor version is rejected too.
    if ((schema.getMajorVersion() == CURRENT_MAJOR_VERSION) &&
      (schema.getMinorVersion() == CURRENT_MINOR_VERSION)) {

      Debug.err.println("DBVerify: Database Schema Version matches");
      return true;
    } else {
      Debug.err.println("DBVerify: Schema Version mismatch - database returned: " +
        schema.getMajorVersion() + "." + schema.getMinorVersion());
      return false;
    }
  }


  /**
   * Load the license info and log the Oracle version.  Currently always
   * reports a match.
   *
   * @return  true.
   *
   * @throws DBConnectionException on error.
   */
  public final boolean licenseOracleMatch()
      throws DBConnectionException {


    init();
    //step 1, obtain the license options
    ServerAdmin.getLicenseInfo();
    
    //step 2: obtain the oracle details
    getOracleVersion();


    System.err.println("DBVerify: Oracle Version " + oraVersionString);


    return true;
  }

  /**
   * Check if a Real Application Cluster has been installed in the database.
   *
   * @return  true if RAC is installed; otherwise false.
   *
   * @throws DBNoAccessDBARegistryException if the dba_registry table cannot
   *  be accessed.
   * @throws DBConnectionException if the database connection fails.
   */
  public final boolean racExists()
      throws DBNoAccessDBARegistryException, DBConnectionException  {

    init();
    
    try {
      Query query = repmgr.getEntityManager().createNativeQuery(CHECK_RAC_SQL);

      List<?> results = query.getResultList();
      if (results.size() == 0) {
        Debug.err.println("DBVerify: Oracle RAC is not installed");
        return false;
      } else {
        Debug.err.println("DBVerify: Oracle RAC is installed");
        return true;
      }

    } catch (Exception ex) {
      // Every query failure is treated as no access to dba_registry, including connection errors
      // during the query.
      throw new DBNoAccessDBARegistryException(ex);
    }
  }


  /**
   * This is lazy and idempotent: the manager is created once from jdbcProps and reused by every
   * check.
   */
  private final void init() throws DBConnectionException {
    if (repmgr != null)
      return;

    try {
      repmgr = RepositoryManager.createInstance(this.jdbcProps);
    } catch (Exception ex) {
      throw new DBConnectionException(ex);
    }
  }


  private final void getOracleVersion() {

    Query query = repmgr.getEntityManager().createNativeQuery(ORACLE_VERSION_SQL);

    //columns: product, version, status
    List<Object[]> results = query.getResultList();

    // Only the first row is used. An empty result throws IndexOutOfBoundsException.
    oraVersionString = (String)results.get(0)[0];

  }


}
