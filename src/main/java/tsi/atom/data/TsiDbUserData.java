/*
 * Base for user data objects backed by tsiDb.Passwd entries, where subclasses supply the loading
 * of named users and the actual writing of changes. The nested cache loader maps the three special
 * ids to fixed objects and any other id to its Passwd user name. The applyChanges methods turn a
 * new-user or settings-change record into settings entries and updates on the user info, then call
 * the subclass writeChanges. Password history reads are served by the SqlDbPasswordHistoryManager
 * singleton.
 */
package tsi.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.data.SqlDbPasswordHistoryManager;
import core.traction.journal.atom.data.UserData;
import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.PasswordField;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import tsi.TsiDbUserInfo;
import tsi.TsiDbUserRecordManager;
import tsi.admin.AdminRecord;
import tsi.tsiDb;

/**
 * Implementation class for UserData.
 */
public abstract class TsiDbUserData extends UserData {		
	protected static abstract class TsiDbUserDataCacheLoader<T extends TsiDbUserData> extends CacheLoader<Integer, TsiDbUserData> {		
		@Override
		public final TsiDbUserData load(Integer id) {
			final int idInt = id.intValue();
			
			try { 
				// special accounts: owner, superuser and visitor
				switch (idInt)	{
					case -69:
							return TsiDbOwnerUserData.getInstance();
					case -126:
						return TsiDbSuperUserData.getInstance();
					case -1:
						return TsiDbVisitorUserData.getInstance();
					default:
						final String name = getUsernameForId(idInt);
						if (name != null)	{
							// An IOException from loadNamedUser is wrapped in
							// TractionRuntimeException because load declares no checked
							// exceptions.
							return loadNamedUser(idInt, name);
						}
						else	{
							throw new IllegalArgumentException("No such user ID " + id);
						}
				}
			}
			catch (IOException ioe)	{ throw new TractionRuntimeException(ioe); }
		}
		
		protected abstract T loadNamedUser(int id, String username) throws IOException;
	}
	
	protected static final TsiDbUserInfo getUserinfo(int id) {
		return tsiDb.Passwd.getUser(id);
	}
	
	/**
	 * Returns null if there is no such user.
	 */
	private final static String getUsernameForId(int id)	{
		final TsiDbUserInfo ui = getUserinfo(id);
		if (ui == null)	{
			return null;
		}
		
		return ui.getUsername();
	}		
		
	protected static final boolean copyToPutProperty(Map<String, String> settings,
													 PutProperty userProps)	{
		// Null or empty settings write nothing and return false; otherwise every entry is put with
		// its value as given, and true is returned.
		if (CollectionsUtil.isNullOrEmpty(settings))	{ return false; }
		
		for (Map.Entry<String, String> pair : settings.entrySet())	{
			userProps.putProperty(pair.getKey(), pair.getValue());
		}
		
		return true;	
	}
	
	protected static final void writeRecordToJournal(TsiDbUserInfo ui,
													 AdminRecord adminRec,
													 boolean writeProps)
			throws IOException	{
		// The entry goes into the admin record's buffer, and writeProps is passed through
		// unchanged.
		TsiDbUserRecordManager.writeEntry(ui, adminRec.getBuffer(), writeProps);
	}
		
	protected TsiDbUserData(int id, String prin)	{ super(id, prin, null); }

	public final void applyChanges(NewUserRecord record, AdminRecord adminRec) throws IOException {
		final TsiDbUserInfo ui = getUserinfo(record.newUser.id);

		// The stored flag is the negation of the record's active flag, so an active new user gets
		// inactive set to false.
		record.getSettingsForWrite().put("inactive", NativeTypeConversion.booleanToString(!record.active));
		if (record.principalEncoding != null)	{
			record.settings.put("principal", record.principalEncoding);
		}
		
		writeChanges(record, ui, adminRec);
	}
	
	protected abstract void writeChanges(NewUserRecord record,
										 TsiDbUserInfo ui,
										 AdminRecord adminRec)
			throws IOException;

	public final void applyChanges(UserSettingsChangeRecord record, AdminRecord adminRec)
			throws IOException	{
		// Checked before any field is touched, so special accounts leave the user info unchanged.
		if (!hasModifiableProperties())	{
			throw new UnsupportedOperationException(i18n.core("usersetup_special_account_not_configurable_message"));
		}
		
		boolean changedUserName = false;
		boolean changedPassword = false;
		
		final TsiDbUserInfo ui = getUserinfo(record.target.id);
		
		// A rename is detected by exact comparison of the Passwd name with the record's target
		// name, and only then is the user info renamed.
		if (!ui.getUsername().equals(record.target.name))	{
			ui.setUsername(record.target.name);
			changedUserName = true;
		}

		if (record.newPassword != null)	{
			ui.setPassword(record.newPassword);
			changedPassword = true;
		}

		// The inactive setting is written only when the requested status differs from the current
		// one: an active user with newActiveStatus false gets inactive set to true, while
		// newActiveStatus true on an active user adds nothing.
		if (record.newActiveStatus != null && record.newActiveStatus.booleanValue() != isActive())	{
			record.getSettingsChangesForWrite()
					.put("inactive", NativeTypeConversion.booleanToString(!record.newActiveStatus));
		}
		
		if (record.newPrincipalEncoding != null)	{
			record.getSettingsChangesForWrite().put("principal", record.newPrincipalEncoding);
		}
				
		writeChanges(record, ui, adminRec, changedUserName, changedPassword);
	}
	
	/**
	 * Throws UnsupportedOperationException if !hasModifiableProperties().
	 */
	protected final void applyShareableChanges(UserSettingsChangeRecord record,
											   AdminRecord adminRec)
			throws IOException	{
		if (!hasModifiableProperties())	{	// safety check
			throw new UnsupportedOperationException(i18n.core("usersetup_special_account_not_configurable_message"));		
		}
		
		// Shareable changes never set the username/password flag, and the user info's name and
		// password are not modified here.
		final boolean journaledChanges = false;
		
		final TsiDbUserInfo ui = getUserinfo(record.target.id);
		
		writeChanges(record, ui, adminRec, journaledChanges);
	}
	
	private final void writeChanges(UserSettingsChangeRecord record,
									TsiDbUserInfo ui,
									AdminRecord adminRec,
									boolean changedUserName,
									boolean changedPassword)
			throws IOException	{
		writeChanges(	record,
						ui,
						adminRec,
						changedUserName || changedPassword);	
		
		// The cached name is updated only after the write returns, so a failed write leaves the
		// old name in this object.
		if (changedUserName)	{ name = ui.getUsername(); }
	}
	
	/**
	 * Writes the settings changes of the record. The flag is true if the user
	 * name and/or password were changed explicitly.
	 */
	protected abstract void writeChanges(UserSettingsChangeRecord record,
										 TsiDbUserInfo ui,
									 	 AdminRecord adminRec,
									 	 boolean explicitUserPasswordChanges)
			throws IOException;
	
	@Override
	public Iterator<PasswordField> getPasswordHistory(final Date startDate,
													  final int minPasswords)
			throws UnsupportedOperationException	{
		return getPasswordHistoryFromSqlDbPasswordHistoryManager(startDate,
																 minPasswords);		
	}
	
	/**
	 * Returns the password history kept by the SqlDbPasswordHistoryManager.
	 */
	protected final Iterator<PasswordField> getPasswordHistoryFromSqlDbPasswordHistoryManager(final Date startDate,
																							   final int minPasswords)	{
		return  SqlDbPasswordHistoryManager.getInstance().getPasswordHistory(this, startDate, minPasswords);
	}
}
