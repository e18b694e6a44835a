/*
 * Loads and saves one user's properties file in the journal's users directory, named by user id
 * with a .prop extension. getInstance reads the file through loadProperties with a read timer and
 * a value transformer that rewrites profile picture values to carry the user id. The resulting
 * instance then serves saves. saveChanges also records the newest user name, which the file
 * comment and toString use.
 */
package tsi.atom.data;

import com.bralatix.sdk.util.ConcurrentPropertiesFile;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.Engine;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.function.BinaryOperator;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.TsiDbAdminFactory;
import tsi.admin.TsiDbJournalInfo;

/**
 * A utility class for loading and saving user properties files.
 */
public final class UserPropertiesFile extends AtomPropertiesFile {		
	/**
	 * A convenience class for transforming property values when loading.
	 */
	private static final class UserPropertyValueTransformer implements BinaryOperator<String> {
		private final String profilePicturePropertyEncodingPrefix;
		
		private UserPropertyValueTransformer(int userId)	{
			// Built once per transformer, e.g. user 103 gives the prefix "user_id=103,".
			profilePicturePropertyEncodingPrefix = "user_id=" + userId + ",";
		}
		
		@Override
		public final String apply(String name, String loadedValue)	{
			return switch (name) {
				case "profile_picture"
						-> getProfilePicturePropertyEncoding(loadedValue);
				// Any other name, and a null name, keeps its loaded value unchanged.
				case null, default -> loadedValue;
			};
		}
		
	    /**
	     * Prefixes a non-blank profile picture value with the user id, giving an
	     * encoding such as: user_id=103,link=74831
	     */
	    private final String getProfilePicturePropertyEncoding(String loadedValue)	{
	    	// Null or blank values are returned unchanged, so an unset picture does not become a
	    	// bare prefix.
	    	if (StringUtils.isBlank(loadedValue))	{ return loadedValue; }
	    	
	    	return profilePicturePropertyEncodingPrefix + loadedValue;
	    }		
	}	
	
	public static final String USER_DIR_NAME = "users";
	
	private static final String FILE_EXTENSION = ".prop";

	static final UserPropertiesFile getInstance(final int userId, final String userName)
			throws IOException	{
		return getInstance(userId, userName, TsiDbAdminFactory.getCurrentTsiDbJournalInfo());
	}
	
	static final UserPropertiesFile getInstance(final int userId,
												final String userName,
												final TsiDbJournalInfo journalInfo)
			throws IOException	{		
		return new UserPropertiesFile(
				loadProperties(								
						getPropertiesFile(journalInfo, userId),
						ConcurrentPropertiesFile.EncodingStyle.DEFAULT,
						true,
						new UserPropertyValueTransformer(userId),
						Meter.atomDataUserPropsRead.getTimer()
						),
				userId,
				userName);
	}
	
	private static final File getPropertiesFile(TsiDbJournalInfo journalInfo, int userId) {
		return new File(getPropertiesFilePath(journalInfo, userId));		
	}
	
	private static final String getPropertiesFilePath(TsiDbJournalInfo journalInfo, int userId)	{
		// E.g. journal path /data/j and user 42 give /data/j/users/42.prop where the separator is
		// /.
		return getUserProfilesRootDirectoryPath(journalInfo.getPath())
			   + File.separator
			   + userId
			   + FILE_EXTENSION;		
	}
	
	public static final String getUserProfilesRootDirectoryPath(String journalPath)	{
		return journalPath + File.separator + USER_DIR_NAME; 		
	}
	
	private final int userId;
	/**
	 * Volatile, so a name set by saveChanges on one thread is seen by later toString and
	 * file-comment calls on other threads.
	 */
	private volatile String latestUserName;
	
	/**
	 * Use getInstance(int, String) to create instances.
	 */
	private UserPropertiesFile(ConcurrentPropertiesFile props,
							   int userId,
							   String userName)	{
		super(props);
		
		this.userId = userId;
		
		latestUserName = userName;
	}
	
	@Override
	public final String toString() {
		return "User properties file " + targetToString() + " for " + latestUserName;
	}
	
	public final boolean saveChanges(Map<String, String> changes, String latestUserName) throws IOException {
		// The name is set before saving, so the file comment written with these changes already
		// shows the new name.
		this.latestUserName = latestUserName;
		
		return saveChanges(changes);
	}
	
	@Override
	protected final Meter getMeterForLoad()
			{ return Meter.atomDataUserPropsRead; }
	
	@Override
	protected final Timer getTimerForSaveChanges()
			{ return Meter.atomDataUserPropsWrite.getTimer(); }
	
	@Override
	protected final String getPropertiesFileComment()
			{ return "User properties for " + latestUserName + " (id=" + userId + ")"; }
	
	@Override
	protected final String getLogDescription() 
			{ return "user properties file for user account " + Engine.atoms.getUser(userId).getName(); }
}
