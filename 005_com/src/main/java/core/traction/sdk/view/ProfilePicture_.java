/*
 * Describes one user's profile picture at one display type. It builds the picture's URL and file
 * name, and exposes the picture's bytes through inner FileInfo and Icon objects. getURL joins
 * three parts: a directory from getURLPath, an optional version segment from the property, and a
 * file name from getFileNameForDisplayType. getFileInfo looks up the user, checks permission for
 * the display type, then fetches fresh image data, which getIcon wraps again. Width, height and
 * last-modified date still come from the image data passed to the constructor, not from the
 * fetched data.
 */
package core.traction.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager.ProfilePictureImageData;
import core.traction.journal.atom.User_;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import tsi.sdk.props.ProfilePictureProperty;
import tsi.sdk.props.ProfilePictureProperty.PictureStorageType;
import tsi.sdk.settings.ProfilePictureSelect;
import tsi.util.StrFunc;

public class ProfilePicture_ implements ProfilePicture, java.lang.Cloneable {

	public static final String DEFAULT_PICTURE_FILENAME = "picture";
	public static final String PROFILE_PICTURE_URL_STEM = "/traction/profile/";
	/**
	 * The display-type folder is this prefix, a hyphen and the type's name, so it reads "picture-"
	 * followed by displayType.getName().
	 */
	public static final String DISPLAY_TYPE_URL_PATH_PREFIX = DEFAULT_PICTURE_FILENAME;
	public static final String RESIZED_PICTURE_FILES_URL_PATH = "resized";
	
	public ProfilePicture_(int userID, DisplayType displayType, ProfilePictureImageData imageData, ProfilePictureProperty prop) {
		this.userID = userID;
		this.displayType = displayType;
		this.imageData = imageData;
		this.prop = prop;
	}
	
	/**
	 * Unlike the other fields this is not final; it supplies the display size and modification
	 * date only.
	 */
	protected ProfilePictureImageData imageData;
	
	/**
	 * Supplies the storage type, version id and original file name used by the URL methods,
	 * isCustom and the inner getFilename.
	 */
	protected final ProfilePictureProperty prop;
	
	protected final int userID;
	
	protected final DisplayType displayType;
	public final int getWidth() {
		return imageData.getDisplayWidth();
	}
	public final int getHeight() {
		return imageData.getDisplayHeight();
	}

	public Date getLastModified() {
		return imageData.getLastModified();
	}

	public final DisplayType getDisplayType() {
		return displayType;
	}
	
	/**
	 * @return the directory part of the URL of this picture, ending with "/".
	 */
	private final String getURLPath() {
		String result;
		PictureStorageType storageType = this.prop.getStorageType();
		// A hard-coded default shown in the edit view is served from the static image folder
		// instead of a per-user path.
		if( this.displayType==DisplayType.EDIT && storageType==PictureStorageType.HardCodedDefault )
			result = "/images/";
		else
		{
			int usrID;
			if( storageType==PictureStorageType.CustomDefault && this.displayType==DisplayType.EDIT)
				usrID = -1;	// that's how we identify the default picture on click editor
			else
				usrID = this.userID;	// the regular act of displaying the picture
			// For user 42 and any non-EDIT type this gives "/traction/profile/42/picture-" plus
			// the type name plus "/".
			result = PROFILE_PICTURE_URL_STEM + usrID + "/" + getDisplayTypeURLPath() + "/";
		}
		return result;
	}
	
	private final String getDisplayTypeURLPath() {
		return getDisplayTypeURLPath(this.displayType);
	}

	public static final String getDisplayTypeURLPath(DisplayType displayType) {
		return DISPLAY_TYPE_URL_PATH_PREFIX+"-"+displayType.getName();
	}
	

	/**
	 * @return the URL of this picture for its display type.
	 */
	public final String getURL() {
		String result = getURLPath();
		// A version id of -1 means no version segment is added.
		long versionId = this.prop.getVersionId();
		// Add the version number to the URL if there is one, except for the EDIT display type.
		if( versionId!=-1 && this.displayType!=DisplayType.EDIT )
			result += versionId+"/";
		// Only the extension of the stored name survives for non-EDIT types. With file "me.png",
		// type SMALL and version 7 the URL ends in "/7/resized" + separator + "picture-" + SMALL's
		// name + ".png".
		String fileName = this.prop.getFileName();
		// The EDIT display type keeps the original file name; the others use the default picture name.
		if( this.displayType==DisplayType.EDIT ) {
			String filePre = StrFunc.removeFileExtension(fileName);
			String fileExt = StrFunc.getFileExtension(fileName);
			result += getFileNameForDisplayType(this.displayType, filePre, fileExt);
		}
		else
			result += getFileNameForDisplayType(this.displayType, DEFAULT_PICTURE_FILENAME, StrFunc.getFileExtension( fileName));
		Debug.file.println("Profile picture url = ", result);
		return result;
	}
	
	public final static String getFileNameForDisplayType(DisplayType customType, String filePre, String fileExt) {
		String suffix;
		// Only the six listed sized types get their name as a suffix. Every other type, EDIT
		// included, keeps the name unchanged apart from re-adding the extension.
		switch(customType) {
		case SMALL:
		case MEDIUM:
		case LARGE:
		case TINY:
		case MICRO:
		case BANNER:
			suffix = customType.getName();
			break;
		default:
			// Don't do anything to the picture file name
			suffix = null;
		}
		String result;
		if( suffix!=null ) {
			// The separator tested and inserted is File.separator, the platform's file separator.
			if( filePre.indexOf(File.separator)!=-1)
				// If the file has a path then don't do anything other than tack on the appropriate suffix
				result = filePre + '-' + suffix + (fileExt==null?"":"."+fileExt);
			else
				// If we have a file name with no path component then change the file name to the resized name
				result = RESIZED_PICTURE_FILES_URL_PATH + File.separator + filePre + '-' + suffix + (fileExt==null?"":"."+fileExt);
		}
		else
			result = filePre + (fileExt==null?"":"."+fileExt);
		return result;
	}
	
	public final FileInfo getFileInfo(Context context) throws AuthenticationException {
		// The permission check runs before any image data is read. A refused check surfaces as
		// AuthenticationException to the caller and to getIcon.
		User_ pictureUser = Engine.atoms.getUser(this.userID);
		ProfilePictureSelect.checkProfilePicturePermission(context, pictureUser, this.displayType);
		ProfilePictureImageData pictureImageData = ProfilePictureSelect.getProfilePictureImageData(context, pictureUser, this.displayType, null);
		return new ProfilePictureImageFileInfo(pictureImageData);
	}
	
	public final Icon getIcon(Context context) throws AuthenticationException {
		return new ProfilePictureImageIcon(getFileInfo(context));
	}
	/**
	 * Serves the freshly fetched image data. It has no local file or FileData, so getLocalFile and
	 * getFileData throw UnsupportedOperationException.
	 */
	private final class ProfilePictureImageFileInfo implements FileInfo {
		private ProfilePictureImageFileInfo(ProfilePictureImageData pictureImageData) {
			this.pictureImageData = pictureImageData;
		}
		private final ProfilePictureImageData pictureImageData;
		public final InputStream getInputStream() throws IOException {
			return this.pictureImageData.getInputStream();
		}
		public final File getLocalFile() {
			throw new UnsupportedOperationException();
		}
		/**
		 * Unlike getFileNameForDisplayType, this keeps the original base name and never adds the
		 * resized folder, so "me.png" at SMALL becomes "me-" + SMALL's name + ".png".
		 */
		public final String getFilename() {
			String suffix;
			switch(displayType) {
			case SMALL:
			case MEDIUM:
			case LARGE:
			case TINY:
			case MICRO:
			case BANNER:
				suffix = displayType.getName();
				break;
			default:
				// Don't do anything to the picture file name
				suffix = null;
			}
			String origFilename = prop.getFileName();
			String result;
			String filePre = StrFunc.removeFileExtension(origFilename);
			String fileExt = StrFunc.getFileExtension(origFilename);
			// A null extension yields no dot, so the name is just the prefix and suffix.
			if( suffix!=null )
				result = filePre + '-' + suffix + (fileExt==null?"":"."+fileExt);
			else
				result = filePre + (fileExt==null?"":"."+fileExt);
			return result;
		}
		public final String getDescription() {
			return null;
		}
		public final String getContentType() {
			return this.pictureImageData.getMimeType();
		}
		public final long getByteSize() {
			return this.pictureImageData.getByteSize();
		}
		/**
		 * Without a generator the relative URL from getURL is returned; otherwise it is made fully
		 * qualified.
		 */
		public final String getDirectURL(TractionUrlGenerator urlgen) {
			return urlgen==null?getURL():urlgen.fullyQualify(getURL());
		}
		public final FileData getFileData() {
			throw new UnsupportedOperationException();
		}
	}
	/**
	 * Bytes come through the wrapped FileInfo, while size and URL come from the enclosing picture.
	 */
	private final class ProfilePictureImageIcon implements Icon {
		private ProfilePictureImageIcon(FileInfo fileInfo) {
			this.fileInfo = fileInfo;
		}
		private final FileInfo fileInfo;
		public final String getFilename() {
			return this.fileInfo.getFilename();
		}
		public final int getWidth() {
			return ProfilePicture_.this.getWidth();
		}
		public final int getHeight() {
			return ProfilePicture_.this.getHeight();
		}
		public final String getImageURL(Context context) {
			return ProfilePicture_.this.getURL();
		}
		public final String getDataUrl() {
			try {
				// Try-with-resources closes the stream whether or not encoding succeeds.
				try( InputStream input = this.fileInfo.getInputStream() ) {
					return FileUtil.getDataUrl(input, this.fileInfo.getContentType());
				}
		    } catch( Exception e ) {
		    	// Any failure is logged with the picture's directory path and reported as a null
		    	// data URL instead of an exception.
		    	Debug.logWarning(Debug.file, e, "Unable to Base64 encode the profile picture image file "+ProfilePicture_.this.getURLPath());
		    	return null;
		    }
		}
		public final String getWidthHTML() {
			return ImageUtil.getImgWidthAttributeHtml(getWidth());
		}
		public final String getHeightHTML() {
			return ImageUtil.getImgHeightAttributeHtml(getHeight());
		}
	}
	
	public final boolean isCustom() {
		// Only the two default storage types count as not custom; any other storage type is
		// treated as a user's own picture.
		switch( this.prop.getStorageType() ) {
		case HardCodedDefault:
		case CustomDefault:
			return false;
		default:
			return true;
		}
	}
}
