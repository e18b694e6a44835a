package tsi.sdk.props;

import com.bralatix.sdk.props.ComplexProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.props.ReadWritePropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.User_;
import core.traction.sdk.view.ProfilePicture_;

import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.file.HardCodedDefaultProfilePictureData;

public final class
ProfilePictureProperty
implements ComplexProperty, Cloneable {
	
	/**
	 * Simple type identifier enum for Profile Picture storage keys.
	 */
	public static enum
	PictureStorageType {
		/**
		 * The ids are persisted in keys and in the "pathtype" property, so they must stay fixed.
		 */
		HardCodedDefault (0),
		CustomDefault (1),
		User (2)
		;
		private int id;
		private PictureStorageType (int id)
		{
			this.id = id;
		}
		public int getID () { return this.id; }
		
		public static PictureStorageType
		getPictureStorageTypeFromID (int id)
		{
			switch ( id ) {
				case 0: return HardCodedDefault;
				case 1: return CustomDefault;
				case 2: return User;
			}
			// Unknown ids fall back to User rather than failing, so a bad stored id still loads.
			return PictureStorageType.User;
		}
	}
	
	public static final String PROP_VERSION = "version";
	public static final String PROP_WIDTH = "width";
	public static final String PROP_HEIGHT = "height";
	public static final String PROP_SIZE = "size";
	public static final String PROP_FILENAME = "filename";
	public static final String PROP_MIMETYPE = "mimetype";
	public static final String PROP_PATHTYPE = "pathtype";
	
	// Regular expression that matches profile picture "keys" and allows them to
    // be broken into their respective PictureStorageType and filename parts.
    // Group 1 = PictureStorageType ID
    // Group 2 = filename
    //
    // NOTE: The current implementation of this class relies on this pattern
    //       beginning with and maintaining the '^([012])-' part, to denote that
    //       the string should start with a number 0 - 2, followed by a hyphen.
    protected static final Pattern PICTURE_KEY = Pattern.compile("^([012])-(.+)$");
	
	private volatile long versionID;
	private volatile int width;
	private volatile int height;
	private volatile long byteSize;
	private volatile String fileName;
	private volatile String mimeType;
	private volatile PictureStorageType type;
	
	// This field does not effect equals/hashCode methods, and it is not
	// persisted as part of either the save or load methods.
	private volatile ProfilePictureManager.ProfilePictureData data;
	
	// This field does not effect equals/hashCode, it is not persisted
	private volatile int originallyRequestedForUserId;

	public
	ProfilePictureProperty() {}
	
	public
	ProfilePictureProperty (int userId)
	{
		this.originallyRequestedForUserId = userId;
	}
	
	public int
	getUserId ()
	{
		return this.originallyRequestedForUserId;
	}
	
	private User_
	getUserForDataLookup ()
	{
		// Only User-type pictures are looked up under the requesting user; custom defaults live
		// under the visitor user.
		return type == PictureStorageType.User
				? Engine.atoms.getUser(this.originallyRequestedForUserId)
				: Engine.atoms.getVisitorUser();
	}
	
	public String
	getFileName ()
	{
		return this.fileName;
	}
	
	/**
	 * @see com.bralatix.sdk.props.ComplexProperty#loadInstance(com.bralatix.sdk.props.ReadOnlyPropStore)
	 */
	@Override
	public boolean
	loadInstance (ReadOnlyPropStore namespace)
	{
		// Load from the value stored directly in the namespace
		return this.loadInstance(namespace.getProperty(null));
	}
	
	/**
	 * Load instance values from a map string stored in a single property.
     * 
     * @see com.bralatix.sdk.props.NativeTypeConversion#string2map
     * 
     * @param propValue
     * @return boolean - Success/failure flag
	 */
	public boolean
	loadInstance (String propValue)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		
		// try to translate from a map
		if ( !NativeTypeConversion.string2map(propValue, map) ) { return false; }
		
		// create a map property store for SimpleProperties to use
		final MapPropertyStore store = new MapPropertyStore("Profile Picture", map);
		
		// Set up the version
		this.versionID = SimpleProperties.loadLong(store, PROP_VERSION, 0);
		
		// Set up the width
		this.width = SimpleProperties.loadInt(store, PROP_WIDTH, -1);
		
		// Set up the height
		this.height = SimpleProperties.loadInt(store, PROP_HEIGHT, -1);
		
		// Set up the size
		this.byteSize = SimpleProperties.loadLong(store, PROP_SIZE, -1);
		
		// Set up the file name
		this.fileName = SimpleProperties.loadString(store, PROP_FILENAME, null);
		
		// Set up the mime type
		this.mimeType = SimpleProperties.loadString(store, PROP_MIMETYPE, null);
		
		// Set up the storage type
		this.type = PictureStorageType.getPictureStorageTypeFromID(
				SimpleProperties.loadInt(
						store,
						PROP_PATHTYPE,
						(this.type == null) ? -1 : this.type.getID()
				)
		);
		
		// Perform a final sanity check against the values loaded
		return this.isValid();
	}
	
	public boolean
	loadFromKey (String keySpec)
	{
		Matcher keyMatch = PICTURE_KEY.matcher(keySpec);
		if ( !keyMatch.matches() ) { return false; }
		
		// Get storage type
		this.type = PictureStorageType.getPictureStorageTypeFromID(
				NativeTypeConversion.stringToInt(keyMatch.group(1), 0)
		);
		
		// Get filename
		this.fileName = keyMatch.group(2);
		
		// get data
		ProfilePictureManager.ProfilePictureData data =
				pictureProp2PictureData(this);
		// Fails when the picture manager has no data for this file name.
		if ( data == null ) { return false; }
		
		// get rest of data
		ProfilePictureManager.ProfilePictureImageData originalImage =
				data.getVersion(ProfilePicture.DisplayType.ORIGINAL);
		this.width = originalImage.getWidth();
		this.height = originalImage.getHeight();
		this.byteSize = originalImage.getByteSize();
		this.mimeType = originalImage.getMimeType();
		
		return this.isValid();
	}
	
	/**
	 * Simple sanity check helper method for validating the values loaded from
	 * from a property of this class.
	 * 
	 * @return boolean Indicates whether the instance is valid
	 */
	public boolean
	isValid ()
	{
		// Each numeric field must be strictly positive, so 0 is rejected too.
		if (
			this.width <= 0
			|| this.height <= 0
			|| this.byteSize <= 0
			|| this.fileName == null
			|| this.mimeType == null
		) {
			return false;
		}
		return true;
	}
	
	/**
	 * Helper method designed to print out a short summary of key settings loaded
	 * into the instance.
	 * 
	 * @return String - summary
	 */
	@Override
	public String
	toString ()
	{
		// Throws if type was never set, as in a fresh instance not yet loaded.
		return String.valueOf(this.type.getID()) + ":"
			+ this.fileName
			+ " (" + this.versionID +"): "
			+ this.width + "x" + this.height + ", "
			+ this.byteSize + "b, "
			+ this.mimeType;
	}
	

	/**
	 * @see com.bralatix.sdk.props.ComplexProperty#saveInstance(com.bralatix.sdk.props.ReadWritePropStore)
	 */
	@Override
	public void
	saveInstance (ReadWritePropStore namespace)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		final MapPropertyStore store = new MapPropertyStore("Profile Picture", map);
		
		// Persist the version
		SimpleProperties.saveLong(store, PROP_VERSION, this.versionID);
		
		// Persist the width
		SimpleProperties.saveInt(store, PROP_WIDTH, this.width);
		
		// Persist the height
		SimpleProperties.saveInt(store, PROP_HEIGHT, this.height);
		
		// Persist the size
		SimpleProperties.saveLong(store, PROP_SIZE, this.byteSize);
		
		// Persist the file name
		SimpleProperties.saveString(store, PROP_FILENAME, this.fileName);
		
		// Persist the mime type
		SimpleProperties.saveString(store, PROP_MIMETYPE, this.mimeType);
		
		// Persist the storage type
		SimpleProperties.saveInt(store, PROP_PATHTYPE, this.type.getID());
		
		// Tell the namespace to store the map string
		// in the actual property value specified.
		SimpleProperties.saveString(
				namespace,
				null,
				NativeTypeConversion.map2string(map, false)
		);
	}
	
	
	private ProfilePictureManager.ProfilePictureData
	getData ()
	{
		// Cached after the first lookup; when nothing is found the hard-coded default is used, so
		// this never returns null.
		if ( this.data == null ) {
			this.data = pictureProp2PictureData(this);
			if ( this.data == null ) {
				Debug.log.println(
						"Using hard-coded default profile picture image data "
						+ "for profile picture property." );
				this.data = HardCodedDefaultProfilePictureData.getInstance();
			}
		}
		return this.data;
	}
	
	/**
	 * This method should be called to retrieve version information for the
	 * profile picture that this property represents.  This method delegates
	 * back to this class's ProfilePictureData instance.
	 * 
	 * @param type
	 * @param forUserId
	 * 
	 * @return ProfilePicture_
	 */
	public ProfilePicture_
	getVersion (
		ProfilePicture.DisplayType type,
		int forUserId
	) {
		return new ProfilePicture_(
				forUserId,
				type,
				this.getVersionImageData(type),
				this
		);
	}
	
	public ProfilePictureManager.ProfilePictureImageData
	getVersionImageData (ProfilePicture.DisplayType type)
	{
		return this.getData().getVersion(type);
	}
	
	public void
	setVersionID (long versionID)
	{
		this.versionID = versionID;
	}

	public final PictureStorageType getStorageType () { return this.type; }
	
	public final long getVersionId () { return this.versionID; }
	
	/**
	 * Returns the metadata for accessing and serving up the versions of an image
	 * represented by the provided ProfilePictureProperty instance.  The
	 * hard-coded default storage type returns the built-in data; any other
	 * storage type is looked up through the profile picture manager of the
	 * requesting user (for user pictures) or of the visitor user (otherwise).
	 * 
	 * @param prop
	 * 
	 * @return ProfilePictureManager.ProfilePictureData
	 */
	public static final ProfilePictureManager.ProfilePictureData
	pictureProp2PictureData (ProfilePictureProperty prop)
	{
		// Throws if the storage type is still null.
		switch ( prop.getStorageType() ) {
			case HardCodedDefault:
				return HardCodedDefaultProfilePictureData.getInstance();
			
			default:
				return prop.getUserForDataLookup()
						.getProfilePictureManager()
						.getProfilePictureData(prop.getFileName());
		}
	}
	
	@Override
	public final boolean
	equals (Object other)
	{
		if ( !(other instanceof ProfilePictureProperty) ) {
			return false;
		}
		
		ProfilePictureProperty otherProp = (ProfilePictureProperty) other;
		
		// Compares only persisted fields; cached data and the requesting user id are left out,
		// matching hashCode.
		if (
				this.versionID == otherProp.versionID 
				&& this.width == otherProp.width
				&& this.height == otherProp.height
				&& this.byteSize == otherProp.byteSize
				&& Objects.equals(this.fileName, otherProp.fileName)
				&& Objects.equals(this.mimeType, otherProp.mimeType)
				&& Objects.equals(this.type, otherProp.type)
		) {
			return true;
		}
		else {
			return false;
		}
	}
	
	@Override
	public final int
	hashCode ()
	{
		return Objects.hash(
				this.versionID,
				this.width,
				this.height,
				this.byteSize,
				this.fileName,
				this.mimeType,
				this.type
		);
	}

}
