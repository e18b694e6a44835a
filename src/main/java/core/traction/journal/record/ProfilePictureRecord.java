/*
 * Journal record of a user's profile picture, in which one UserField serves as both author and
 * owner and the record date is taken from the image file.
 */
package core.traction.journal.record;

import com.bralatix.sdk.User;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class ProfilePictureRecord extends JournalRecord {

	public UserField owner;

	/**
	 * The original version of the user's profile picture.
	 */
	public ImageField originalVersion;

	public ProfilePictureRecord() {
		super();
	}

	/**
	 * user and owner refer to the same UserField object; originalVersion and its file must be
	 * non-null, because the record date is read from the file's lastModified value.
	 */
	public ProfilePictureRecord(UserField ownerAndUser, ImageField originalVersion) {
		super();
		this.user = ownerAndUser;
		this.owner = ownerAndUser;
		this.date = originalVersion.file.lastModified;
		this.originalVersion = originalVersion;
	}

	public ProfilePictureRecord(User ownerAndUser, ImageField originalVersion) {
		this(UserField.fromUser(ownerAndUser), originalVersion);
	}

	@Override
	public JournalRecord.Type getType() {
		return JournalRecord.Type.PROFILE_PICTURE;
	}

	@Override
	public String toString() {
		return "ProfilePictureRecord: " + user + ", " + originalVersion;
	}

}
