/*
 * Checks JDBC settings for a journal database before they are accepted. The editor builds a
 * property map, asks DBVerify whether it can connect and whether a schema is installed, and sets
 * mainErrorMessage when a check fails. The form's "action" field picks the rule: create, rebuild
 * and import-from-records need a database with no schema, and any other action needs one already
 * installed. When an installed schema passes, its journal is kept in a field so that modifyScope
 * can later put the journal's display name into the scope, which only works if the test ran first
 * on the same editor.
 */
package core.traction.db.sdk.settings;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaJournal;
import core.traction.db.util.DBConnectionException;
import core.traction.db.util.DBConstants;
import core.traction.db.util.DBVerify;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import tsi.sdk.settings.JdbcConnectionProperties;

public class DbJournalConnectionProperties extends JdbcConnectionProperties {

	/**
	 * Builds a new editor bound to these properties on each call; the container argument is not
	 * used.
	 */
	public SettingEditor getEditor(SettingContainer container) {
		Editor ret = new Editor();
		ret.init(this);
		return ret;
	}
	
	public static class Editor extends JdbcConnectionProperties.Editor {
		
		private static final String FM_ACTION = "action";
		private static final String ACTION_CREATE = "create";
		private static final String ACTION_REBUILD = "rebuild";
		private static final String ACTION_IMPORT_FROM_RECORDS = "importrecords";
		
		/**
		 * Set only when a connection test for a non-create action finds an installed schema, and
		 * read by modifyScope.
		 */
		private JpaJournal verifiedExistingJournal = null;
		
		protected boolean doJdbcConnectionTest(String url, String driver, String user, String password, GetProperty form) {
			Map<String,String> props = jdbcPropMap(url, driver, user, password);
			DBVerify verify = new DBVerify(props);
			// A missing action loads as the empty string, which matches none of the constants and
			// so goes to the existing-schema branch.
			String action = SimpleProperties.loadString(form, FM_ACTION, "");
			Debug.log.println("Testing connection for '"+action+"' action.");
			// These actions install a schema of their own, so a schema that is already present
			// counts as failure.
			if (ACTION_CREATE.equals(action) || ACTION_IMPORT_FROM_RECORDS.equals(action) || ACTION_REBUILD.equals(action)) {
				try {
					if (!verify.checkDBConnection()) {
						this.mainErrorMessage="Could not connect to database with username: "+user;
						return false;
					}
					if ( verify.schemaExists() ) {
						this.mainErrorMessage="A Schema is already installed.";
						return false;
					}
					return true;
				} catch (DBConnectionException ex) {
					this.mainErrorMessage="Could not connect to database with username: "+user;
					return false;
				}
				
			} else {
				// Any other action, including an empty one, needs the schema to be installed
				// already.
				try {
					if (!verify.checkDBConnection()) {
						this.mainErrorMessage="Could not connect to database with username: "+user;
						return false;
					}
					if ( verify.schemaExists() ) {
						verifiedExistingJournal = verify.getJournal();
						return true;
					}
					this.mainErrorMessage="No Traction schema installed at: "+url+", for user "+user;
					return false;
				} catch (DBConnectionException ex) {
					this.mainErrorMessage="Connection to database failed: "+ex.getMessage()+"Unable to verify schema existence.";					
					return false;
				}
			}
		}
		
		public static final Map<String,String> jdbcPropMap(String url, String driver, String user, String password ) {
			HashMap<String,String> props = new HashMap<String,String>();
			props.put(DBConstants.JPA_DRIVER_PROP, driver);
			props.put(DBConstants.JPA_URL_PROP, url);
			props.put(DBConstants.JPA_USER_PROP, user);
			props.put(DBConstants.JPA_PASSWORD_PROP, password);
			// A fresh random UUID on each call, so two maps built from the same credentials still
			// differ in session name.
			String sessionName = UUID.randomUUID().toString();
			props.put(DBConstants.JPA_SESSIONNAME_PROP, sessionName);
			return props;
		}
		
		@Override
		public boolean modifyScope(Scope scope, GetProperty store) {
			// If the parent rejects the scope, the journal variable is not set.
			if (!super.modifyScope(scope, store)) {
				return false;
			}
			// Stays null unless an earlier test on this editor found an installed journal.
			if (verifiedExistingJournal!=null) {
				scope.setVariable("jpaJournalDisplayName", verifiedExistingJournal.getDisplayName());
			}
			return true;
		}
	}
}
