package core.traction.sdk.view;

import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.ProfilePicture;

import java.io.IOException;
import java.util.Objects;

/**
 * Simple implementation of a {@link ProfilePicture} for {@link User users}.
 */
public final class SimpleUserProfilePicture extends SimpleOwnedProfilePicture<User> {
    /**
     * Create a new SimpleUserProfilePicture for the given owner from the given picture file.
     * <p>
     * The 'version id' is handed on unchanged to every copy made for another display version of this picture.
     * <p>
     * @param pictureFile the picture file to be used
     * @param owner       the owner of this picture
     * @param versionId   the cache-matching version id
     *
     * @throws NullPointerException     if the given picture file or owner is null
     * @throws IllegalArgumentException if the given owner is not valid
     */
    public static final SimpleUserProfilePicture createInstance(ProfilePictureFile pictureFile, User owner, String versionId) {
        // Both checks run before the owner is asked whether it is valid, so a null owner fails
        // with a NullPointerException naming "User" rather than inside isValid.
        Objects.requireNonNull(pictureFile, "ProfilePictureFile");
        Objects.requireNonNull(owner, "User");

        if(!owner.isValid())
            throw new IllegalArgumentException("Invalid user " + owner + ".");

        // The version id is not checked here and may be null; it is passed through as given.
        return new SimpleUserProfilePicture(pictureFile, owner, versionId);
    }


    /*
     * (non-Javadoc)
     * @param pictureFile the picture file to be used
     * @param user        the owner of this picture
     */
    public SimpleUserProfilePicture(ProfilePictureFile pictureFile, User user, String versionId) {
        // The public constructor skips the null and validity checks that createInstance performs.
        super(pictureFile, user, versionId);
    }


    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.view.ProfilePicture#getUser()
     */
    @Override
    public final User getUser() { return owner; }


    /*
     * (non-Javadoc)
     * @see com.bralatix.sdk.view.ProfilePicture#getPrincipal()
     */
    @Override
    public final Principal getPrincipal() { return null; }


    /*
     * (non-Javadoc)
     * @see core.traction.sdk.view.SimpleOwnedProfilePicture#createCopyWithOtherVersion(com.bralatix.sdk.view.ProfilePicture.DisplayType)
     */
    @Override @SuppressWarnings("resource")
    protected final SimpleUserProfilePicture createCopyWithOtherVersion(ProfilePicture.DisplayType type) throws IOException {
        // The new copy keeps this picture's owner and version id and changes only the file, so
        // every display version of one picture carries the same version id.
        return new SimpleUserProfilePicture(pictureFile.getOtherVersion(type), owner, this.versionId);
    }
}
