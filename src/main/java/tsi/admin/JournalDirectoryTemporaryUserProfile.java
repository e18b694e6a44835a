/*
 * Keeps one temporary user profile as an XML properties file, named after its key, inside the
 * temporary profiles directory. The properties load lazily on the first getProperties() or save()
 * call and then stay in memory; createInstance() fills them from the given source instead, so that
 * instance never reads the disk file. Only save() writes them back, and it replaces the file's
 * whole content.
 */
package tsi.admin;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.PropStore2;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public final class JournalDirectoryTemporaryUserProfile implements
	UserManager.TemporaryUserProfile {
	public static final String TEMPORARY_USER_PROFILES_DIRECTORY = "newprofiles";

	private String tempUserProfileKey;
	private File tempUserProfile;
	/**
	 * Null means not loaded yet; initProfileProps() fills it once, and every later call reuses it.
	 */
	private Properties profileProps = null;

	public JournalDirectoryTemporaryUserProfile(String tempUserProfileKey) {
		this.tempUserProfileKey = tempUserProfileKey;
		// Resolving the file here also creates the profiles directory when it is missing.
		tempUserProfile = getProfileFile();
	}

	@Override
	public final boolean exists() {
		return tempUserProfile.exists();
	}

	/**
	 * A new profile under the key holding a copy of the given properties; like other edits, the
	 * copy reaches the file on save().
	 */
	public static final JournalDirectoryTemporaryUserProfile createInstance(final String tempUserProfileKey,
		final GetProperty initialProperties) {
		final JournalDirectoryTemporaryUserProfile ret = new JournalDirectoryTemporaryUserProfile(tempUserProfileKey);
		ret.profileProps = new Properties();
		for (final String name : initialProperties.getPropertyNames()) {
			final String value = initialProperties.getProperty(name);
			// Null values are skipped because Properties rejects them.
			if (value != null)
				ret.profileProps.setProperty(name, value);
		}
		return ret;
	}

	@Override
	public final PropStore2 getProperties() {
		initProfileProps();
		// The store name carries the key, e.g. key abc gives "Temporary User Profile abc".
		return new MapPropertyStore("Temporary User Profile "
			+ tempUserProfileKey, profileProps);
	}

	@Override
	public final boolean save() {
		// Calling save() before getProperties() first loads the properties from disk.
		initProfileProps();
		return saveTemporaryProfile();
	}

	@Override
	public final void delete() {
		if (!tempUserProfile.exists())
			return;
		// profileProps stays loaded after the delete, so a later save() writes the file again with
		// the old values.
		tempUserProfile.delete();
	}

	private final void initProfileProps() {
		if (profileProps != null)
			return;
		profileProps = new Properties();
		if (tempUserProfile.exists())
			readFile();
	}

	private final void readFile() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(tempUserProfile);
			profileProps.loadFromXML(fis);
		} catch (IOException ioe) {
			Debug.log.println("Error reading temporary user profile file "
				+ tempUserProfile.getPath() + ".");
			ioe.printStackTrace(Debug.log);
			// After a read error the properties hold whatever was loaded, possibly nothing, and a
			// later save() writes just that over the file.
			return;
		} finally {
			FileUtil.close(fis);
		}
	}

	/**
	 * @return true if able to save temporary profile
	 */
	private final boolean saveTemporaryProfile() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempUserProfile);
			profileProps.storeToXML(fos, "New User Profile for "
				+ profileProps.get("username"));
			FileUtil.flush(fos);
		} catch (IOException ioe) {
			ioe.printStackTrace(Debug.log);
			return false;
		} finally {
			FileUtil.close(fos);
		}
		return true;
	}

	private final File getNewProfilesDirectory() {
		File newProfilesDir = TsiDbAdminFactory
			.getTemporaryUserProfilesDirectory();
		if (!newProfilesDir.exists())
			newProfilesDir.mkdir();
		return newProfilesDir;
	}

	private final File getProfileFile() {
		return new File(getNewProfilesDirectory(), tempUserProfileKey
			+ ".properties");
	}

}
