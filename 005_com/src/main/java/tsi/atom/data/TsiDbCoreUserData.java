/*
 * Serves fixed, read-only data for built-in user accounts. These accounts are always active and
 * expose a small static property set. Every attempt to save settings or read password history is
 * rejected with UnsupportedOperationException. Subclasses supply only the description text.
 */
package tsi.atom.data;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;

import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;

@SuppressWarnings("deprecation")
public abstract class TsiDbCoreUserData extends TsiDbUserData {

	private final GetProperty staticProperties = new GetProperty() {
		@Override
		public final String getProperty(String name) {
			// defaultString turns a null name into an empty string, which falls to the default
			// case and returns null instead of throwing from a switch on null.
			switch (StringUtils.defaultString(name)) {
				case "desc":
					return TsiDbCoreUserData.this.getDescription();
				case "watchlist_my_commented_threads_comments":
				case "watchlist_my_entries_changes":
				case "watchlist_my_tasks":
				case "watchlist_my_threads_comments":
					// Watchlists are always disabled for core accounts
					return NativeTypeConversion.booleanToString(false);
				default:
					return null;
			}
		}

		@Override
		public final String[] getPropertyNames() {
			// Lists exactly the five names the switch answers, so none of these names reads back
			// as null.
			return new String[] {
					"desc",
					"watchlist_my_commented_threads_comments",
					"watchlist_my_entries_changes",
					"watchlist_my_tasks",
					"watchlist_my_threads_comments",
			};
		}
	};

	protected TsiDbCoreUserData(int id, String name) {
		super(id, name);
	}

	@Override
	public final boolean isActive() {
		// Core user accounts are always "active"
		return true;
	}

	@Override
	public final boolean hasModifiableProperties() {
		// False here matches the writeChanges overrides below, which refuse every update.
		return false;
	}

	@Override
	public final GetProperty getProperties() {
		return staticProperties;
	}

	@Override
	protected final void writeChanges( NewUserRecord record, TsiDbUserInfo us, AdminRecord adminRec )
			throws IOException
	{ throw new UnsupportedOperationException(i18n.core("usersetup_special_account_not_configurable_message")); }

	@Override
	protected final void writeChanges(UserSettingsChangeRecord record,
			TsiDbUserInfo us, AdminRecord thisRec, boolean journaledChanges) throws IOException {
		throw new UnsupportedOperationException(i18n.core("usersetup_special_account_not_configurable_message"));
	}

	@Override
	public final Iterator<PasswordField> getPasswordHistory(Date startDate,
			int minPasswords) throws UnsupportedOperationException {
		// Thrown without a message, unlike the two writeChanges methods.
		throw new UnsupportedOperationException();
	}

	protected abstract String getDescription();

}
