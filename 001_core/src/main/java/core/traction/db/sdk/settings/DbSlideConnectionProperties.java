/*
 * Validates the JDBC settings for a Slide store. The editor first checks that the database can be
 * reached, then counts Slide tables and judges the result by the form's action. For "create" and
 * "importrecords" the schema must be absent and the check must have run; for any other action it
 * must exist. schemaExists sets schemaCheckFailed, which doJdbcConnectionTest reads right after
 * each call, so the two share state on one editor instance.
 */
package core.traction.db.sdk.settings;

import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.db.util.DBConnectionException;
import core.traction.db.util.DBVerify;
import core.traction.sdk.db.DbConnectionFactory;
import core.traction.sdk.db.SimpleJdbcParameters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import tsi.sdk.settings.JdbcConnectionProperties;

public class DbSlideConnectionProperties extends JdbcConnectionProperties {

	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}
	
	public static class Editor extends JdbcConnectionProperties.Editor {
		
		/**
		 * Matches the 15 names in CHECK_SLIDE; the schema counts as present only when all 15 are
		 * found in user_tables for the connecting user.
		 */
		private static final int TABLE_COUNT = 15;
		private static final String CHECK_SLIDE = "SELECT count(table_name) from user_tables where table_name " +
		"in ('URI','OBJECT','BINDING','PARENT_BINDING','LINKS','LOCKS','BRANCH','LABEL','VERSION','VERSION_HISTORY'," +
		"'VERSION_PREDS','VERSION_LABELS','VERSION_CONTENT','PROPERTIES','PERMISSIONS')";
		
		private static final String FM_ACTION = "action";
		private static final String ACTION_CREATE = "create";
		private static final String ACTION_IMPORT_FROM_RECORDS = "importrecords";
		
		/**
		 * Set by schemaExists() when the schema query could not be run.
		 */
		private boolean schemaCheckFailed;
		
		protected boolean doJdbcConnectionTest(String url, String driver, String user, String password, GetProperty form) {
			Map<String,String> props = DbJournalConnectionProperties.Editor.jdbcPropMap(url, driver, user, password);
			DBVerify verify = new DBVerify(props);
			// A missing action defaults to "", which falls into the branch that requires an
			// existing schema.
			String action = SimpleProperties.loadString(form, FM_ACTION, "");
			try {
				if (!verify.checkDBConnection()) {
					this.mainErrorMessage="Could not connect to database with username: "+user;
					return false;
				}
			} catch (DBConnectionException ex) {
				this.mainErrorMessage="Could not connect to database with username: "+user;
				return false;
			}
			
			if (ACTION_CREATE.equals(action) || ACTION_IMPORT_FROM_RECORDS.equals(action)) {
				if ( schemaExists(url, driver, user, password) ) {
					this.mainErrorMessage="Slide schema already exists for these connection properties. ";
					return false;
				}
				// schemaExists also returns false on a SQL failure, so this flag tells "absent"
				// apart from "could not check".
				if (schemaCheckFailed) {
					this.mainErrorMessage="Could not check for a Slide schema with these connection properties. ";
					return false;
				}
			} else if ( !schemaExists(url, driver, user, password) ) {
				this.mainErrorMessage="Slide schema does not exist for these connection properties. ";
				return false;
			}
			return true;
		}
		
		boolean schemaExists(String url, String driver, String user, String password) {
			boolean ret = false;
			// Reset on each call so a failure from an earlier call is not reported again.
			schemaCheckFailed = false;
			Statement stmt = null;
			ResultSet rs = null;
			Connection conn = null;
			try {
				SimpleJdbcParameters jdbc=SimpleJdbcParameters.createInstance(driver, url, user, password);
				conn = getConnection(jdbc);
				stmt = conn.createStatement();
				rs = stmt.executeQuery(CHECK_SLIDE);
				if (rs.next()) {
					int count = rs.getInt(1);
					// A partial schema, for example 14 of the 15 tables, counts as absent, so
					// create or import would go ahead.
					if (count==TABLE_COUNT) {
						// the schema exists.
						ret = true;
					}
				} 
			} catch (SQLException ex) {
				// A SQL failure is logged, reported as no schema and flagged, so create/import
				// and other actions fail.
				schemaCheckFailed = true;
				ex.printStackTrace();
			} finally {
				JdbcUtil.closeResultSet(rs);
				JdbcUtil.closeStatement(stmt);
				releaseConnection(conn);
			}
			return ret;
		}
		
		private Connection getConnection(SimpleJdbcParameters jdbc) throws SQLException {
			Connection conn = DbConnectionFactory.instance().getConnection(jdbc);
			try {
				// If auto-commit cannot be switched off, the connection is released before
				// rethrowing so it does not leak.
				conn.setAutoCommit(false);
			} catch (SQLException se) {
				JdbcUtil.releaseConnection(conn);
				throw se;
			}
			return conn;
		}
		
		private void releaseConnection(Connection conn) {
			if (null != conn) {
				// Rollback ends any open transaction before release; its errors are ignored so
				// that release still runs.
				try{ conn.rollback(); } catch(Exception e){}
				JdbcUtil.releaseConnection(conn);
			}
		}
	}
}
