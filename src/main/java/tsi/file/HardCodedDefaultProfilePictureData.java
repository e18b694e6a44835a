/*
 * Supplies the built-in default profile picture as one shared instance that maps each display type
 * to an image file under the server's images directory. init builds the instance, which resolves
 * the original file and then one version object per display type, reading each version's file data
 * and dimensions up front. getInstance returns null until init has run. Each version object points
 * back to the shared instance as its stored picture, and ownership queries report the visitor user
 * with no principal parts.
 */
package tsi.file;

import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.bralatix.sdk.view.ProfilePicture.OwnershipScope;

import core.traction.Engine;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;

import java.io.File;
import java.util.Date;

public final class HardCodedDefaultProfilePictureData implements StoredPicture {

    public static final String DEFAULT_PROFILE_IMAGE_PREFIX = "default-profile";
    public static final String DEFAULT_PROFILE_IMAGE_SUFFIX = "png";

    /**
     * One display size of the default picture, tied to both its own file and the original file.
     */
    private static final class SpecificVersionHardCodedProfilePictureFile extends AbstractSpecificVersionProfilePictureFile {

        private final File originalVersionFile;

        private SpecificVersionHardCodedProfilePictureFile(final File originalVersionFile, final File versionFile, final FileData versionData, final DisplayType displayType) {
            super(versionFile, versionData, NativeTypeConversion.intToString(-1), displayType);
            this.originalVersionFile = originalVersionFile;
        }

        @Override
        protected final File getOriginalVersionFile() {
            return this.originalVersionFile;
        }

        @Override
        protected final StoredPicture getStoredPicture() {
            // Reads the static field at call time, not at construction, so it resolves to
            // whichever instance init most recently published.
            return HardCodedDefaultProfilePictureData.instance;
        }

    }

    private static volatile HardCodedDefaultProfilePictureData instance;

    public static final void init() {
        // Each call replaces the instance and rereads every version file; volatile makes the new
        // reference visible to other threads.
        instance = new HardCodedDefaultProfilePictureData();
    }

    public static final HardCodedDefaultProfilePictureData getInstance() {
        return instance;
    }

    /**
     * Must stay declared above original and edit, because field initializers run in textual order
     * and would otherwise receive null.
     */
    private final File originalVersionFile = Engine.config.getMappedSystemFile(HardCodedDefaultProfilePictureData.getHardCodedDefaultProfilePictureImageFilePath(DisplayType.ORIGINAL));

    private final SpecificVersionHardCodedProfilePictureFile original = getInitVersion(this.originalVersionFile, DisplayType.ORIGINAL);

    private final SpecificVersionHardCodedProfilePictureFile large;

    private final SpecificVersionHardCodedProfilePictureFile medium;

    private final SpecificVersionHardCodedProfilePictureFile small;

    private final SpecificVersionHardCodedProfilePictureFile tiny;

    private final SpecificVersionHardCodedProfilePictureFile micro;

    private final SpecificVersionHardCodedProfilePictureFile banner;

    private final SpecificVersionHardCodedProfilePictureFile edit = getInitVersion(this.originalVersionFile, DisplayType.EDIT);

    /**
     * Resolves the server-relative path for the type to a system file, loads its data through
     * FileProfilePictureManager, and wraps both with the shared original file.
     */
    private static final SpecificVersionHardCodedProfilePictureFile getInitVersion(final File originalVersionFile, final DisplayType displayType) {
        final String serverRelativeFilePath = HardCodedDefaultProfilePictureData.getHardCodedDefaultProfilePictureImageFilePath(displayType);
        final File versionFile = Engine.config.getMappedSystemFile(serverRelativeFilePath);
        final SpecificVersionHardCodedProfilePictureFile specificVersion = new SpecificVersionHardCodedProfilePictureFile(originalVersionFile, versionFile, FileProfilePictureManager.getFileDataForVersion(versionFile), displayType);
        // The result is discarded; the call runs during construction, so any failure surfaces from
        // init rather than on first use.
        specificVersion.getOriginalDimensions();
        return specificVersion;
    }

    /**
     * ORIGINAL, EDIT, LARGE and any unlisted type share the unsuffixed name, giving
     * images/default-profile.png with the platform separator. The other sizes insert a dash and
     * the type's getName value before .png.
     */
    public static final String getHardCodedDefaultProfilePictureImageFilePath(final DisplayType displayType) {
        final StringBuilder sb = new StringBuilder();
        sb.append("images").append(File.separator).append(DEFAULT_PROFILE_IMAGE_PREFIX);

        switch (displayType) {
            case ORIGINAL:
            case EDIT:
            case LARGE:
                break;
            case MEDIUM:
            case SMALL:
            case TINY:
            case MICRO:
            case BANNER:
                sb.append('-').append(displayType.getName());
                break;
            default:
                break;
        }

        sb.append('.').append(DEFAULT_PROFILE_IMAGE_SUFFIX);
        return sb.toString();
    }

    /**
     * Field initializers have already built original and edit, so only the remaining six versions
     * are created here.
     */
    private HardCodedDefaultProfilePictureData() {
        this.large = getInitVersion(this.originalVersionFile, DisplayType.LARGE);
        this.medium = getInitVersion(this.originalVersionFile, DisplayType.MEDIUM);
        this.small = getInitVersion(this.originalVersionFile, DisplayType.SMALL);
        this.tiny = getInitVersion(this.originalVersionFile, DisplayType.TINY);
        this.micro = getInitVersion(this.originalVersionFile, DisplayType.MICRO);
        this.banner = getInitVersion(this.originalVersionFile, DisplayType.BANNER);
    }

    @Override
    public final String toString() {
        return "{Hard-coded default profile picture}";
    }

    @Override
    public final User_ getOwningUser() {
        return Engine.atoms.getVisitorUser();
    }

    @Override
    public final PrincipalEncodingParts getOwningPrincipalEncodingParts() {
        // Callers must accept null here, since the default picture has no owning principal.
        return null;
    }

    @Override
    public final OwnershipScope getOwnershipScope() {
        return OwnershipScope.HARD_CODED_DEFAULT;
    }

    @Override
    public final String getFileName() {
        return this.originalVersionFile.getName();
    }

    @Override
    public final Date getLastModified() {
        // Uses only the original file's timestamp; File.lastModified gives 0 for a missing file,
        // which yields the epoch date.
        return new Date(this.originalVersionFile.lastModified());
    }

    @Override
    public final ProfilePictureFile getVersion(final DisplayType displayType) {
        // Being a switch expression over the enum, it fails to compile if a DisplayType constant
        // is added without a case, unlike the path builder, which silently uses the default name.
        return switch (displayType) {
            case ORIGINAL -> this.original;
            case EDIT -> this.edit;
            case LARGE -> this.large;
            case MEDIUM -> this.medium;
            case SMALL -> this.small;
            case TINY -> this.tiny;
            case MICRO -> this.micro;
            case BANNER -> this.banner;
        };
    }

}
