/*
 * Provides the setting and form editor for the JDBC parameters of the Slide connection, reusing
 * DbJournalJdbcParameters for form processing and scope variables. The editor tests the parameters
 * through testSlide and discards the result. As a result, modifyScope adds only what the base
 * class and DbJournalJdbcParameters supply, and only after the base scope succeeds.
 */
package core.traction.db.sdk.settings;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingEditor;

import core.traction.db.sdk.DbJournalJdbcParameters;

import tsi.sdk.settings.AbstractJdbcParametersSetting;

/**
 * A setting that stores the JDBC parameters for the Slide connection.
 *
 */
public final class DbSlideConnectionParametersSetting extends AbstractJdbcParametersSetting {



	/**
	 * The parameters editor for the {@link DbSlideConnectionParametersSetting}.
	 */
	public static final class Editor extends AbstractJdbcParametersSetting.Editor<DbJournalJdbcParameters> {
		private static final String ACTION_IMPORT_FROM_RECORDS = "importrecords";

		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}

		@Override
		protected final DbJournalJdbcParameters processAndCreateParameters(GetProperty form, GetPutProperty store) {
			return DbJournalJdbcParameters.processForm(form, store);
		}

		@Override
		protected final void testParameters(DbJournalJdbcParameters params, GetProperty form) {
			// Passes the form's "action" value to testSlide; since nothing is stored, a test
			// leaves no state behind on the editor.
			params.testSlide(SimpleProperties.loadTrimmedOrEmpty(form, "action"));
		}

		@Override
		public final boolean modifyScope(Scope scope, GetProperty store) {
			// A rejected base scope stops here with false, before the parameter variables are
			// added.
			if (!super.modifyScope(scope, store)) {
				return false;
			}
			DbJournalJdbcParameters.modifyScope(scope, store);
			return true;
		}
	}

	public DbSlideConnectionParametersSetting(Configuration config) {
		super(config);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		// Each call builds a new Editor bound to this setting.
		return new Editor(container, this);
	}
}
