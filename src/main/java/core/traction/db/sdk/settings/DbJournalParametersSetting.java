/*
 * Provides the setting and form editor for the repository journal database's JDBC parameters. The
 * editor builds the parameters from the form and store, tests them with testJournal, and remembers
 * any journal that test returns. When building the page scope, it adds that journal's display name
 * once the base scope succeeds. It then lets DbJournalJdbcParameters add its own variables.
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

import core.traction.db.jpa.JpaJournal;
import core.traction.db.sdk.DbJournalJdbcParameters;

import tsi.sdk.settings.AbstractJdbcParametersSetting;

/**
 * A setting that stores the parameters for the repository journal database.
 *
 */
public final class DbJournalParametersSetting extends AbstractJdbcParametersSetting {

	/**
	 * The parameters editor for the {@link DbJournalParametersSetting}.
	 */
	public static class Editor extends AbstractJdbcParametersSetting.Editor<DbJournalJdbcParameters> {
		public Editor(SettingContainer container, Setting setting) {
			super(container, setting);
		}
		
		/**
		 * Written by testParameters and read by modifyScope, so the display name shows only after
		 * a test on this same editor returned a journal; a later test returning null clears it
		 * again.
		 */
		private JpaJournal verifiedExistingJournal = null;

		@Override
		protected final void testParameters(DbJournalJdbcParameters params, GetProperty form) {
			// The form's "action" value is handed to testJournal, whose result replaces any
			// journal remembered from an earlier test.
			verifiedExistingJournal = params.testJournal(SimpleProperties.loadTrimmedOrEmpty(form, "action"));
		}

		@Override
		public final boolean modifyScope(Scope scope, GetProperty store) {
			// If the base class rejects the scope, nothing is added and false is passed on.
			if (!super.modifyScope(scope, store)) {
				return false;
			}
			
			if(verifiedExistingJournal != null) {
				scope.setVariable("jpaJournalDisplayName", verifiedExistingJournal.getDisplayName());
			}

			DbJournalJdbcParameters.modifyScope(scope, store);
			return true;
		}

		@Override
		protected final DbJournalJdbcParameters processAndCreateParameters(GetProperty form, GetPutProperty store) {
			return DbJournalJdbcParameters.processForm(form, store);
		}
	}

	public DbJournalParametersSetting(Configuration config) {
		super(config);
	}

	@Override
	public final SettingEditor getEditor(SettingContainer container) {
		// A fresh Editor on each call means a remembered journal never carries over between
		// editors.
		return new Editor(container, this);
	}
}
