package core.traction.journal.admin;

import com.bralatix.sdk.file.FileInfo;

import java.util.List;

/**
 * Interface for managing the profile picture files for a particular user
 */
public interface UserProfilePictureManager {

   /**
    * The user is fixed by the implementation, so these mirror ProfilePictureManager without a user
    * parameter.
    */
   List<? extends ProfilePictureManager.ProfilePictureData> getProfilePictures();

   ProfilePictureManager.ProfilePictureData getProfilePictureData(String profilePictureFile);

   String removeProfilePicture(String profilePictureFile);

   String addProfilePicture(FileInfo originalVersionImageFile);

}
