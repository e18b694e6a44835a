/*
 * Stores profile pictures as image files in a pictures directory for each owner. An owner is a
 * numeric user, the ID -1 for the custom server default kept under
 * settings/profiles/default/pictures, or a principal identified by its encoding. Public add, copy,
 * list, get and remove calls resolve the owner's directory and check that a requested name stays
 * inside it. Each original file is wrapped in a collection object that derives the file for every
 * display type. Adding or copying first removes any same-named picture with its alternative
 * versions and then writes the new original, converting uploads to a scaled PNG.
 * deleteResizedPictureImages wipes the resized subdirectories and bumps stored version
 * identifiers.
 */
package tsi.file;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.util.concurrent.Striped;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.AbstractProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.AtomFactory;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;
import core.traction.journal.record.ImageField;
import core.traction.journal.record.ProfilePictureRecord;
import core.traction.journal.record.UserField;
import core.traction.sdk.OtherUserContext;
import core.traction.util.bootstrap.BootstrapUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.admin.ServerAdmin;
import tsi.config.MimeTypeManager;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * A profile picture implementation that stores picture files on the file system.
 */
public final class FileProfilePictureManager<U extends User_>
                                    extends AbstractProfilePictureManager<U>
{
    //
    //
    //  C L A S S / I N S T A N C E    F I E L D S
    //
    //

    /** Name of the directory holding the profile picture files of an owner. */
    public static final String PROFILE_PICTURE_DIRECTORY_NAME = "pictures";

    /**
     * Name of the subdirectory inside an owner's pictures directory that
     * deleteResizedPictureImages removes wholesale as the store of resized pictures.
     */
    public static final String RESIZED_PICTURE_FILES_DIRECTORY_NAME = "resized";

    /**
     * Relative path resolved through Engine.config.getMappedSystemFile to find the server-wide
     * profile settings; the default picture for owner ID -1 lives below it in default/pictures.
     */
    private static final String CUSTOM_SERVER_PROFILES_DIRECTORY_PATH = "settings/profiles";

    private static final String CUSTOM_SERVER_DEFAULT_PROFILE_DIRECTORY_NAME = "default";

    /** Locks keyed by owner ID and version file path. */
    private static final Striped<Lock> LOCKS = Striped.lazyWeakLock(5);

    /**
     * <p>
     *  Directory containing the per-user profile storage directories.
     * </p>
     */
    private final File usersDirectory;

    /**
     * <p>
     *  Supplies the atom factory used to look up users.
     * </p>
     */
    private final Supplier<? extends AtomFactory<?, U, ?, ?, ?, ?>> atoms;


    //
    //
    //  I N I T I A L I Z A T I O N    &    T E S T / B A S I C    M E T H O D S
    //
    //


    public static final <U extends User_> FileProfilePictureManager<U> createInstance(File usersDirectory,
                                                                                      Supplier<? extends AtomFactory<?, U, ?, ?, ?, ?>> atoms)
    {
        // Both arguments are checked here, so a missing one fails at construction with a named
        // NullPointerException rather than on the first file or user lookup.
        Objects.requireNonNull(usersDirectory, "users profile storage directory");
        Objects.requireNonNull(atoms, "AtomFactory");
        return new FileProfilePictureManager<>(usersDirectory, atoms);
    }


    /**
     * Describes a version file for serving. The content type is chosen from the file extension
     * through MimeTypeManager, and the resource path is the path as the File holds it, not a
     * canonical one. For example, a file named me.png gets filename me.png and the MIME type
     * mapped to png.
     */
    public static final FileData getFileDataForVersion(File versionFile)
    {
        FileData versionData = new FileData();
        String versionName = versionFile.getName();
        versionData.setFilename(versionName);
        versionData.setContentType(MimeTypeManager.getMimeTypeFromExt(JavaFileUtil.getExtension(versionName, null)));
        versionData.setFileResourcePath(versionFile.getPath());
        return versionData;
    }


    /**
     * Resolved on each call, so it follows the engine configuration at the time of use rather than
     * at construction.
     */
    private static final File getCustomServerProfilesDirectory()
    {
        return Engine.config.getMappedSystemFile(CUSTOM_SERVER_PROFILES_DIRECTORY_PATH);
    }


    private static final File getCustomServerDefaultProfileDirectory()
    {
        return new File(getCustomServerProfilesDirectory(), CUSTOM_SERVER_DEFAULT_PROFILE_DIRECTORY_NAME);
    }


    /**
     * Yields the default/pictures directory below the mapped settings/profiles location;
     * getProfileStorageDirectory uses it for owner -1.
     */
    private static final File getCustomServerDefaultProfilePicturesDirectory()
    {
        return new File(getCustomServerDefaultProfileDirectory(), PROFILE_PICTURE_DIRECTORY_NAME);
    }


    /**
     * Returns the striped lock for an owner ID and a version file. Only five stripes exist, so
     * different keys can land on the same lock and their holders then wait on each other, while
     * one key always maps to one lock.
     */
    static final Lock getVersionLock(String id, File versionFile) throws IOException
    {
        return LOCKS.get(getVersionLockKey(id, versionFile));
    }


    /**
     * The key joins the ID and the canonical path with no separator; canonicalizing makes two
     * spellings of one path share a key, and it can throw IOException.
     */
    private static final String getVersionLockKey(String id, File versionFile) throws IOException
    {
        return id + versionFile.getCanonicalPath();
    }


    //
    //
    //  F I L E    M A N A G E M E N T
    //
    //


    private static abstract class AbstractProfilePictureFileCollection<I> implements StoredPicture
    {
        /**
         * The original picture file this collection represents; the file of every display type is
         * derived from its name through getVersionFile.
         */
        protected final File originalVersion;

        protected final String filePre;

        protected final String fileExt;

        /** The user ID, or {@link PrincipalEncodingParts}. */
        protected final I id;

        /**
         * Splits the original's name once so version files can be derived: me.png gives filePre me
         * and fileExt png. id is a user ID for user collections and encoding parts for principal
         * collections.
         */
        public AbstractProfilePictureFileCollection(File originalVersion, I id)
        {
            this.originalVersion = originalVersion;

            String fileName = originalVersion.getName();
            this.filePre = JavaFileUtil.stripExtension(fileName);
            this.fileExt = JavaFileUtil.getExtension(fileName, null);
            this.id = id;
        }

        @Override
        public final String toString()
        {
            return "{profile picture collection: " + originalVersion + '}';
        }

        @Override
        public final String getFileName()
        {
            return originalVersion.getName();
        }

        @Override
        public final Date getLastModified()
        {
            // File.lastModified yields 0 when the file is missing or unreadable, so a vanished
            // original reports the epoch instead of failing.
            return new Date(originalVersion.lastModified());
        }

        @Override
        public final SpecificVersionProfilePictureFile getVersion(ProfilePicture.DisplayType type) throws IOException
        {
            // The timer resource is closed by try-with-resources, so the time is recorded even
            // when creating the version throws.
            try (Resource r = Meter.profilePictureGetVersion.getTimer().start())
            {
                return getOrCreateVersion(type);
            }
        }

        /**
         * Builds the version handle for a display type without touching the disk, so the file may
         * not exist. removeCollection and getImageField use this so they neither create nor
         * rescale versions.
         */
        public final SpecificVersionProfilePictureFile getVersionOnly(ProfilePicture.DisplayType type)
        {
            File versionFile = getVersionFile(type);
            return new SpecificVersionProfilePictureFile(this, versionFile,
                                                         FileProfilePictureManager.getFileDataForVersion(versionFile),
                                                         getOwnerId(),
                                                         type);
        }

        public final SpecificVersionProfilePictureFile getOrCreateVersion(ProfilePicture.DisplayType type) throws IOException
        {
            SpecificVersionProfilePictureFile versionPicFile = getVersionOnly(type);

            try
            {
                // Delegates to the version's own ensureVersionExists, from the shared version base
                // class, before handing the handle out.
                versionPicFile.ensureVersionExists();
                return versionPicFile;
            }
            catch (IOException e)
            {
                Debug.logWarning(Debug.usersetup, e, "Failed to ensure " + versionPicFile + " exists");
                // The original IOException is kept as the cause and has been logged above; the new
                // exception carries an empty message.
                throw new IOException("", e);
            }
            catch (RuntimeException e)
            {
                Debug.logWarning(Debug.usersetup, e, "Failed to ensure " + versionPicFile + " exists");
                // A runtime failure is logged and turned into a null result, so callers of
                // getVersion must expect null as well as IOException.
                return null;
            }
        }

        public final File getOriginalVersionFile()
        {
            return originalVersion;
        }

        /** Get the ID of the owner of this picture. */
        protected abstract String getOwnerId();

        /** Get a File for the image at the given dimension. */
        protected abstract File getVersionFile(ProfilePicture.DisplayType type);
    }


    /**
     * Version handle tied to its collection, so the shared version base class can reach the
     * original file and the owning StoredPicture without knowing which kind of owner it has.
     */
    private static final class SpecificVersionProfilePictureFile
                                              extends AbstractSpecificVersionProfilePictureFile
    {
        private final AbstractProfilePictureFileCollection<?> collection;

        public SpecificVersionProfilePictureFile(AbstractProfilePictureFileCollection<?> collection,
                                                 File versionFile,
                                                 FileData versionData,
                                                 String ownerId,
                                                 ProfilePicture.DisplayType displayType)
        {
            super(versionFile, versionData, ownerId, displayType);
            this.collection = collection;
        }

        @Override
        protected final File getOriginalVersionFile()
        {
            return collection.getOriginalVersionFile();
        }

        @Override
        protected final StoredPicture getStoredPicture()
        {
            return collection;
        }
    }


    /**
     * Collection for a numeric user's picture; it is an inner class so it can reach the manager's
     * atom factory and storage directories.
     */
    private final class UserProfilePictureFileCollection
                               extends AbstractProfilePictureFileCollection<Integer>
    {
        public UserProfilePictureFileCollection(File originalVersion, int userId)
        {
            super(originalVersion, userId);
        }

        @Override
        public final U getOwningUser()
        {
            // Looks the user up through the atom factory on every call instead of holding a
            // reference to it.
            return atoms().getUser(id);
        }

        @Override
        public final PrincipalEncodingParts getOwningPrincipalEncodingParts()
        {
            // User-owned pictures have no principal; only the principal collection returns
            // non-null here.
            return null;
        }

        @Override
        public final ProfilePicture.OwnershipScope getOwnershipScope()
        {
            /*
             * A collection for -1 holds the custom server default picture.
             */
            if (id.intValue() == -1)
                return ProfilePicture.OwnershipScope.CUSTOM_DEFAULT;

            return ProfilePicture.OwnershipScope.USER;
        }

        @Override
        protected final String getOwnerId()
        {
            // The owner ID is the decimal user ID, for example "42", or "-1" for the server
            // default; it is passed to each version handle.
            return id.toString();
        }

        @Override
        protected final File getVersionFile(ProfilePicture.DisplayType type)
        {
            // Version files resolve inside the user's pictures directory, or the server default
            // directory for -1, through getFile(int).
            return FileProfilePictureManager.this.getFile(type, filePre, fileExt, id.intValue());
        }
    }


    /**
     * Collection for a picture owned by a principal rather than a user; its id is the principal's
     * encoding parts.
     */
    private final class PrincipalProfilePictureFileCollection
                               extends AbstractProfilePictureFileCollection<PrincipalEncodingParts>
    {
        public PrincipalProfilePictureFileCollection(File originalVersion, PrincipalEncodingParts encodingParts)
        {
            super(originalVersion, encodingParts);
        }

        @Override
        public final U getOwningUser()
        {
            // Principal pictures have no owning user, so callers comparing owners, such as
            // copyPicture(StoredPicture, U), see null here.
            return null;
        }

        @Override
        public final PrincipalEncodingParts getOwningPrincipalEncodingParts()
        {
            return id;
        }

        @Override
        public final ProfilePicture.OwnershipScope getOwnershipScope()
        {
            return ProfilePicture.OwnershipScope.PRINCIPAL;
        }

        @Override
        protected final String getOwnerId()
        {
            // The encoding string serves as the owner ID passed to version handles.
            return id.getEncoding();
        }

        @Override
        protected final File getVersionFile(ProfilePicture.DisplayType type)
        {
            return FileProfilePictureManager.this.getFile(type, filePre, fileExt, id);
        }
    }


    /**
     * @param filePre The file name minus an extension, if one exists.
     * @param fileExt The extension without preceded with '.', or {@code null} if {@code filePre} does not include an extension.
     */
    private final File getFile(ProfilePicture.DisplayType customType, String filePre, String fileExt, int userId)
    {
        // Combines the display-type file name from getFileNameForDisplayType with the owner's
        // storage directory; the naming logic is shared by both owner kinds, and only the
        // directory differs.
        final String useFileName = getFileNameForDisplayType(customType, filePre, fileExt);
        return new File(getProfileStorageDirectory(userId), useFileName);
    }


    /**
     * @param filePre The file name minus an extension, if one exists.
     * @param fileExt The extension without preceded with '.', or {@code null} if {@code filePre} does not include an extension.
     */
    private final File getFile(ProfilePicture.DisplayType customType,
                               String filePre, String fileExt, PrincipalEncodingParts encodingParts)
    {
        final String useFileName = getFileNameForDisplayType(customType, filePre, fileExt);
        return new File(getProfileStorageDirectory(encodingParts), useFileName);
    }


    /**
     * <p>
     *  {@code -1} maps to {@code settings/profiles/default/pictures/}; other users map to
     *  {@code <usersDirectory>/<userId>/pictures/}.
     * </p>
     */
    @VisibleForTesting
    final File getProfileStorageDirectory(int userId)
    {
        // -1 bypasses usersDirectory entirely and resolves through the engine's mapped settings
        // directory.
        if (userId == -1)
            return getCustomServerDefaultProfilePicturesDirectory();

        // For example, usersDirectory /data/users and user 42 give /data/users/42/pictures.
        return
            JavaFileUtil.getDescendant(usersDirectory, String.valueOf(userId),
                                       PROFILE_PICTURE_DIRECTORY_NAME);
    }


    /**
     * The encoding is passed through getValidNormalizedFileName and then joined directly with the
     * pictures name into a single child name of usersDirectory.
     */
    public final File getProfileStorageDirectory(PrincipalEncodingParts encodingParts)
    {
        return JavaFileUtil.getDescendant(usersDirectory,
                                          JavaFileUtil.getValidNormalizedFileName(encodingParts.getEncoding(),
                                                                                  null, null, false) +
                                          PROFILE_PICTURE_DIRECTORY_NAME);
    }


    /**
     * Reads the ORIGINAL version fully into memory for a migration record. getVersionOnly is used,
     * so no version is generated here; a read failure is logged and yields null, which
     * translateToRecords skips.
     */
    private final ImageField getImageField(U user, UserProfilePictureFileCollection collection)
    {
        SpecificVersionProfilePictureFile version =
            collection.getVersionOnly(ProfilePicture.DisplayType.ORIGINAL);

        final ByteArrayOutputStream bytes;
        try (InputStream fileInput = version.getInputStream())
        {
            bytes = new ByteArrayOutputStream();
            IOUtil.copyToEOF(fileInput, bytes);
        }
        catch (IOException e)
        {
            Debug.logError(e, "Unable to read this specific profile picture version for " + user + ": " +
                           version.getFile().getPath());
            return null;
        }

        // The record carries the collection's last-modified time, the version's content type,
        // content ID and original dimensions alongside the raw bytes.
        return ImageField.forFileAndDimensions(version.getFilename(),
                                               collection.getLastModified(), null,
                                               version.getContentType(), version.getContentId(),
                                               bytes.toByteArray(), version.getOriginalDimensions());
    }


    //
    //
    //  PUBLIC OBJECT API
    //
    //


    private FileProfilePictureManager(File usersDirectory, Supplier<? extends AtomFactory<?, U, ?, ?, ?, ?>> atoms)
    {
        // The constructor is private, so instances come only from createInstance, which rejects
        // null arguments.
        this.usersDirectory = usersDirectory;
        this.atoms = atoms;
    }


    @Override
    public final List<? extends StoredPicture> getPictures(U user) throws IOException
    {
        // Listing uses the given user's ID as is, whereas add and copy redirect through
        // getEffectiveProfileUser. The timer lives in getPicturesImpl, so translateToRecords is
        // metered as well.
        return getPicturesImpl(user);
    }


    @Override
    public final List<? extends StoredPicture> getPictures(PrincipalEncodingParts encodingParts) throws IOException
    {
        try (Resource r = Meter.profilePictureListAll.getTimer().start())
        {
            // Principal listing shares the generic directory scan with users; the constructor
            // reference builds one principal collection per image file.
            return getPictures(encodingParts,
                               getProfileStorageDirectory(encodingParts),
                               /* creator: */
                               PrincipalProfilePictureFileCollection::new);
        }
    }


    @Override
    public final StoredPicture getPicture(U user, String fileName) throws IOException
    {
        // Not metered; returns null when the name escapes the user's directory or no such file
        // exists.
        return getPictureImpl(user, fileName);
    }


    @Override
    public final StoredPicture addPicture(U user, FileInfo originalVersionImageFile) throws IOException
    {
        try (Resource r = Meter.profilePictureAdd.getTimer().start())
        {
            // The effective user is resolved once and captured in the lambdas, so the directory,
            // the removal of a same-named picture and the new collection's ID all refer to the
            // same user. For example, a super user's upload is stored in the visitor user's
            // directory.
            U targetUser = getEffectiveProfileUser(user);

            return addPicture(getProfileStorageDirectory(targetUser.getId()),
                              originalVersionImageFile,
                              /* removeExisting: */
                              newPictureFileName -> removeProfilePictureSafe(targetUser, newPictureFileName),
                              /* id: */
                              targetUser.getId(),
                              /* creator: */
                              (file, id) -> new UserProfilePictureFileCollection(file, id));
        }
    }


    @Override
    public final StoredPicture copyPicture(PrincipalEncodingParts encodingParts, U user, String fileName) throws IOException
    {
        // Both are checked before the timer starts so bad arguments fail fast; user may be null,
        // since copyPictureFile maps it to the visitor user.
        Objects.requireNonNull(encodingParts, "principal encoding parts");
        Objects.requireNonNull(fileName, "picture image file name");

        try (Resource r = Meter.profilePictureCopy.getTimer().start())
        {
            PrincipalProfilePictureFileCollection stored = getPictureImpl(encodingParts, fileName);

            // A missing or escaping name gives null from getPictureImpl, reported here as
            // IOException.
            if (stored == null)
                throw new IOException("The profile picture '" + fileName + "' could not be found for " +
                                      encodingParts.getEncoding() + ".");

            // The original file is copied byte for byte under its own name; no PNG conversion
            // happens on this path.
            return copyPictureFile(user, stored.getOriginalVersionFile());
        }
    }


    @Override
    public final StoredPicture copyPicture(StoredPicture source, U user) throws IOException
    {
        Objects.requireNonNull(source, "StoredPicture");

        // Copying a picture onto its own owner is refused. Otherwise prepareToAddPicture would
        // delete the source before the copy. The check uses the effective user, since a null,
        // super, owner or invalid user ends up as the visitor user.
        if (getEffectiveProfileUser(user).equals(source.getOwningUser()))
            throw new IllegalArgumentException("Source and destination user " + user + " are the same.");

        try (Resource r = Meter.profilePictureCopy.getTimer().start())
        {
            // A file-backed source is copied straight from its original file, keeping its name and
            // bytes. Any other StoredPicture goes through addPicture, which re-encodes its
            // ORIGINAL version as a PNG named after that version's file name.
            if (source instanceof AbstractProfilePictureFileCollection)
                return copyPictureFile(user, ((AbstractProfilePictureFileCollection)source).getOriginalVersionFile());

            return addPicture(user, source.getVersion(ProfilePicture.DisplayType.ORIGINAL));
        }
    }


    @Override
    public final void removePicture(U user, String fileName) throws IOException
    {
        try (Resource r = Meter.profilePictureRemove.getTimer().start())
        {
            // getPictureImpl returns null for unknown or escaping names, and removeCollection
            // turns that null into an IOException saying the picture is already deleted.
            removeCollection(getPictureImpl(user, fileName), fileName);
        }
    }


    @Override
    public final StoredPicture getPicture(PrincipalEncodingParts encodingParts, String fileName)
        throws IOException
    {
        return getPictureImpl(encodingParts, fileName);
    }


    @Override
    public final StoredPicture addPicture(PrincipalEncodingParts encodingParts,
                                          FileInfo originalVersionImageFile) throws IOException
    {
        // Unlike the user variant, a null principal or file is rejected here rather than mapped to
        // a fallback owner.
        Objects.requireNonNull(encodingParts, "principal encoding parts");
        Objects.requireNonNull(originalVersionImageFile, "picture image file");

        try (Resource r = Meter.profilePictureAdd.getTimer().start())
        {
            return addPicture(getProfileStorageDirectory(encodingParts),
                              originalVersionImageFile,
                              /* removeExisting: */
                              newPictureFileName -> removeProfilePictureSafe(encodingParts, newPictureFileName),
                              /* id: */
                              encodingParts,
                              /* creator: */
                              (file, id) -> new PrincipalProfilePictureFileCollection(file, id));
        }
    }


    @Override
    public final StoredPicture copyPicture(PrincipalEncodingParts sourceEncodingParts,
                                           PrincipalEncodingParts destEncodingParts,
                                           String fileName) throws IOException
    {
        Objects.requireNonNull(sourceEncodingParts, "source principal encoding parts");
        Objects.requireNonNull(destEncodingParts, "destination principal encoding parts");
        Objects.requireNonNull(fileName, "picture image file name");

        // Copying onto the same principal is refused because prepareToAddPicture would delete the
        // source, which has the same name in the same directory, before copying it. Unlike the
        // other copy methods, this one runs without a meter timer.
        if (destEncodingParts.equals(sourceEncodingParts))
            throw new IllegalArgumentException("Source and destination principal " +
                                               destEncodingParts + " are the same.");

        PrincipalProfilePictureFileCollection stored = getPictureImpl(sourceEncodingParts, fileName);

        if (stored == null)
            throw new IOException("The profile picture '" + fileName + "' could not be found for " +
                                  sourceEncodingParts + ".");

        return copyPictureFile(destEncodingParts, stored.getOriginalVersionFile());
    }


    @Override
    public final StoredPicture copyPicture(StoredPicture source,
                                           PrincipalEncodingParts encodingParts) throws IOException
    {
        Objects.requireNonNull(source, "StoredPicture");
        Objects.requireNonNull(encodingParts, "PrincipalEncodingParts");

        // The source's principal is null for user-owned pictures, so copying a user's picture to
        // any principal passes this check.
        if (encodingParts.equals(source.getOwningPrincipalEncodingParts()))
            throw new IllegalArgumentException("Source and destination principal " +
                                               encodingParts + " are the same.");

        // File-backed sources copy their original file unchanged; other sources are re-added from
        // their ORIGINAL version and so converted to PNG.
        if (source instanceof AbstractProfilePictureFileCollection)
            return copyPictureFile(encodingParts, ((AbstractProfilePictureFileCollection)source).getOriginalVersionFile());

        return addPicture(encodingParts, source.getVersion(ProfilePicture.DisplayType.ORIGINAL));
    }


    @Override
    public final void removePicture(PrincipalEncodingParts encodingParts, String fileName) throws IOException
    {
        try (Resource r = Meter.profilePictureRemove.getTimer().start())
        {
            removeCollection(getPictureImpl(encodingParts, fileName), fileName);
        }
    }


    /**
     * Throws for every record, null included, so nothing is ever imported into the file store
     * through this call.
     */
    @Override
    public final void importPicture(ProfilePictureRecord record)
    {
        /* Unsupported for TSIDB-based journals. */
        throw new UnsupportedOperationException("Not supported for TSIDB (file-based) Traction TeamPage journals.");
    }


    @Override
    public final void deleteResizedPictureImages()
    {
        // The super user context is passed to each property store lookup, so the version bumps are
        // written as the super user whatever the calling context is.
        OtherUserContext superUserCtx = BootstrapUtil.getSuperUserContext();

        // Each user of the current journal is handled with its own data interpreter; the resized
        // directory path is built by joining strings with the platform separator.
        for (User_ u : ServerAdmin.getJournalInfo().atoms().getUsers())
            deleteResized(new File(getProfileStorageDirectory(u.getId()) + File.separator + RESIZED_PICTURE_FILES_DIRECTORY_NAME),
                          u.getUserDataInterpreter(),
                          superUserCtx);

        // The server default picture, owner -1, is handled last with the default user data
        // interpreter.
        deleteResized(new File(getProfileStorageDirectory(-1) + File.separator + RESIZED_PICTURE_FILES_DIRECTORY_NAME),
                      MasterPropStore.getDefaultUserDataInterpreter(),
                      superUserCtx);
    }


    //
    //
    //  TSIDB-SPECIFIC / MIGRATION METHODS
    //
    //


    /**
     * <p>
     *  Returns a list of {@link ProfilePictureRecord} describing the stored profile pictures for {@code user}.
     *  Pictures that cannot be read are skipped.
     * </p>
     */
    public final List<ProfilePictureRecord> translateToRecords(U user) throws IOException
    {
        // Listing is metered through getPicturesImpl and uses the user's own ID, not the effective
        // user.
        List<UserProfilePictureFileCollection> collections = getPicturesImpl(user);
        List<ProfilePictureRecord> ret = new ArrayList<ProfilePictureRecord>(collections.size());

        // One UserField is built and shared by every record for this user.
        UserField userField = UserField.fromUser(user);
        ImageField image;

        for (UserProfilePictureFileCollection collection : collections)
        {
            image = getImageField(user, collection);

            if (image == null)
                continue;

            ret.add(new ProfilePictureRecord(userField, image));
        }

        return ret;
    }


    //
    //
    //  I M P L E M E N T A T I O N    M E T H O D S
    //
    //


    private final List<UserProfilePictureFileCollection> getPicturesImpl(U user)
        throws IOException
    {
        // The timer covers the directory scan and the creation of collections; an absent pictures
        // directory yields an empty list.
        try (Resource r = Meter.profilePictureListAll.getTimer().start())
        {
            int userId = user.getId();

            return getPictures(userId,
                               getProfileStorageDirectory(userId),
                               /* creator: */
                               (file, id) -> new UserProfilePictureFileCollection(file, id));
        }
    }


    private final UserProfilePictureFileCollection getPictureImpl(U user, String fileName)
        throws IOException
    {
        int userId = user.getId();

        return getPictureImpl(userId,
                              getProfileStorageDirectory(userId),
                              fileName,
                              /* creator: */
                              (file, id) -> new UserProfilePictureFileCollection(file, id));
    }


    /**
     * Returns {@code user} if it is a valid user that is neither the super user nor the owner;
     * otherwise the visitor user.
     */
    private final U getEffectiveProfileUser(U user)
    {
        // For example, a null user, an invalid user, the super user or the owner all resolve to
        // the visitor user, so their pictures share the visitor's directory.
        if (user != null && user.isValid() && !user.isSuper() && !user.isOwner())
            return user;

        return atoms().getVisitorUser();
    }


    private final PrincipalProfilePictureFileCollection getPictureImpl(PrincipalEncodingParts encodingParts, String fileName)
        throws IOException
    {
        return getPictureImpl(encodingParts,
                              getProfileStorageDirectory(encodingParts),
                              fileName,
                              /* creator: */
                              (file, id) -> new PrincipalProfilePictureFileCollection(file, id));
    }


    /**
     * Creates the pictures directory and any missing parents. A false result from mkdirs is
     * accepted when the directory exists afterwards, as happens when it was created concurrently.
     * Otherwise only a warning is logged, and the method still returns normally.
     */
    private final void ensureProfileDirectoryExists(File profilePicturesDirectory) throws IOException
    {
        try
        {
            if (profilePicturesDirectory.exists())
                return;

            Debug.usersetup.println("Profile directory ", profilePicturesDirectory, " does not yet exist.");

            if (profilePicturesDirectory.mkdirs())
                Debug.logInfo("Successfully created profile directory at " + profilePicturesDirectory + ".");
            else if (!profilePicturesDirectory.exists())
                Debug.logWarning("Failed to create profile directory.");
        }
        catch (SecurityException e)
        {
            Debug.logError(e, "Failed to read or create profile pictures directory " + profilePicturesDirectory);
            // A SecurityException is logged in detail and replaced by a generic message for the
            // end user; it is not attached as the cause.
            throw new IOException("There was an unexpected failure attempting to read from or write to the profile " +
                                  "picture store. Please contact a server administrator.");
        }
    }


    /**
     * Scans one owner directory for the image files accepted by ImageUtil's filter and wraps each
     * in a collection through creator. The order follows File.listFiles, which guarantees none.
     */
    private final <I, C extends AbstractProfilePictureFileCollection<I>> List<C> getPictures(I id, File profilePicturesDirectory,
                                                                                             BiFunction<File, I, C> creator)
        throws IOException
    {
        try
        {
            if (!profilePicturesDirectory.exists())
                return new ArrayList<C>(0);
        }
        catch (SecurityException e)
        {
            Debug.logError(e, "Failed to check the existence of the profile pictures directory " +
                           profilePicturesDirectory);
            throw new IOException("There was an unexpected failure attempting to read from the profile " +
                                  "picture store. Please contact a server administrator.");
        }

        final File[] imageFiles;

        try
        {
            imageFiles = profilePicturesDirectory.listFiles(ImageUtil.SUPPORTED_IMAGE_FILES_FILE_FILTER);
        }
        catch (SecurityException e)
        {
            Debug.logError(e, "Failed to enumerate the profile picture files in " + profilePicturesDirectory);
            throw new IOException("There was an unexpected failure attempting to read from the profile " +
                                  "picture store. Please contact a server administrator.");
        }

        // listFiles returns null when the path is not a directory or an I/O error occurs, and that
        // case is treated like an empty directory.
        if (imageFiles != null)
            return Stream.of(imageFiles)
                         .map(imageFile -> creator.apply(imageFile, id))
                         .collect(Collectors.toList());

        return new ArrayList<C>(0);
    }


    /**
     * Resolves a single picture by name. fileName comes from callers and may contain separators or
     * .., so it is checked against the storage directory before any other use.
     */
    private final <I, C extends AbstractProfilePictureFileCollection<I>> C
        getPictureImpl(I id,
                       File profilePicturesStorageDirectory, String fileName,
                       BiFunction<File, I, C> creator)
            throws IOException
    {
        File originalVersion = new File(profilePicturesStorageDirectory, fileName);

        try
        {
            // For example, with directory /data/users/42/pictures and name
            // ../../43/pictures/a.png, the canonical target /data/users/43/pictures/a.png lies
            // outside, so null is returned. An IOException from canonicalization propagates.
            if (!isWithinDirectory(profilePicturesStorageDirectory, originalVersion))
            {
                Debug.logWarning("Profile picture name " + fileName + " does not refer to a file in " +
                                 profilePicturesStorageDirectory + "; no profile picture data to return.");
                return null;
            }

            // An existing file becomes a collection built by creator; a missing one gives null and
            // a warning rather than an exception.
            if (originalVersion.exists())
                return creator.apply(originalVersion, id);

            Debug.logWarning("Failed to find user profile picture " + originalVersion +
                             "; no profile picture data to return.");
            return null;
        }
        catch (SecurityException e)
        {
            Debug.logError(e, "Failed to read the original profile picture " + originalVersion +
                           " for " + id);
            throw new IOException("There was an unexpected failure attempting to read from the profile " +
                                  "picture store. Please contact a server administrator.");
        }
    }


    /**
     * Shared add path. The stored name is the upload's name with its extension replaced by .png,
     * so photo.jpeg becomes photo.png, and uploads differing only by extension replace each other.
     */
    private final <I> AbstractProfilePictureFileCollection<I> addPicture(File profilePicturesDirectory,
                                                                         FileInfo originalVersionImageFile,
                                                                         Consumer<String> removeExisting,
                                                                         I id,
                                                                         BiFunction<File, I, ? extends AbstractProfilePictureFileCollection<I>> resultCreator)
        throws IOException
    {
        String newPictureFileName = JavaFileUtil.stripExtension(originalVersionImageFile.getFilename()) + ".png";
        File newPictureFile = new File(profilePicturesDirectory, newPictureFileName);

        // The name comes from the upload, so the final path is confirmed to lie strictly inside
        // the owner's directory before anything is removed or written.
        if (!isWithinDirectory(profilePicturesDirectory, newPictureFile))
            throw new IOException("Unable to store profile picture file " + originalVersionImageFile.getFilename() +
                                  ".");

        // Must run before the output stream opens: it creates the directory and removes any
        // same-named picture together with its alternative versions, and it throws if the file
        // survives.
        prepareToAddPicture(newPictureFile, removeExisting);

        try
        {
            try (InputStream originalVersionImageInput = originalVersionImageFile.getInputStream())
            {
                try (OutputStream newPictureOutput = JavaFileUtil.getBufferedOutputStream(newPictureFile))
                {
                    /* The stored original is always converted to a scaled PNG. */
                    ImageUtil.ImageCreationResult result =
                        ImageUtil.createScaledPNG(originalVersionImageInput, newPictureOutput,
                                                  ProfilePicture.DisplayType.ORIGINAL.getMaxDimensions());

                    // ALREADY_EXISTS, SUCCESS and any unlisted status all lead to the file being
                    // wrapped below. FAILURE rethrows the error reported by ImageUtil, which the
                    // outer catch converts.
                    switch (result.getStatus())
                    {
                        case ALREADY_EXISTS :
                            Debug.usersetup.println("Profile picture was already stored ", newPictureFile);
                            break;

                        case SUCCESS:
                            Debug.usersetup.println("Stored profile picture ", newPictureFile);
                            break;

                        case FAILURE :
                            throw result.error();

                        default :
                            break;
                    }
                }

                // The collection is created only after the output stream has closed, so the PNG is
                // completely written before callers obtain versions from it.
                return resultCreator.apply(newPictureFile, id);
            }
        }
        catch (Exception e)
        {
            // Every exception, including the ImageUtil error and runtime failures, ends up as one
            // IOException naming the upload; the cause appears only in the log.
            Debug.logWarning(Debug.usersetup, e, "Unexpected failure attempting to add a profile picture " +
                             "for " + id);
            throw new IOException("Unable to store profile picture file " + originalVersionImageFile.getFilename() +
                                  ".");
        }
    }


    /**
     * Deletes the original first and only then the alternative versions. If the original cannot be
     * deleted, the versions are left untouched and IOException is thrown.
     */
    private final void removeCollection(AbstractProfilePictureFileCollection<?> collection, String fileName)
        throws IOException
    {
        if (collection == null)
            throw new IOException("The profile picture file " + fileName + " has already been deleted.");

        File targetFile;

        // The original is obtained through getVersion, so the call passes through the version
        // timer and ensureVersionExists before the file is taken.
        SpecificVersionProfilePictureFile originalVersion = collection.getVersion(ProfilePicture.DisplayType.ORIGINAL);
        targetFile = originalVersion.getFile();

        if (!targetFile.exists())
            throw new IOException("The profile picture file " + targetFile + " has already been deleted.");

        if (targetFile.delete())
        {
            Debug.usersetup.println("Successfully removed original profile picture version ", targetFile);

            // Alternative versions use getVersionOnly, so deleting does not regenerate missing
            // ones. A failed deletion is logged with its status and does not fail the removal,
            // since the original is already gone.
            for (ProfilePicture.DisplayType otherVersion : ProfilePicture.DisplayType.getAlternativeVersionTypes())
            {
                File otherVersionFile = collection.getVersionOnly(otherVersion).getFile();

                if (otherVersionFile.exists())
                {
                    JavaFileUtil.DeleteRequestStatus status = JavaFileUtil.deleteOrDeleteOnExit(otherVersionFile);

                    if (status.failed())
                    {
                        Debug.logWarning(Debug.usersetup,
                                         /* exception: */
                                         new IOException("There was a problem removing the " + otherVersion.getName() +
                                                         " version of the profile picture " + targetFile + "."),
                                         /* message: */
                                         "delete attempt status = " + status);
                    }
                    else
                    {
                        Debug.usersetup.println("Successfully removed ", otherVersion.getName(),
                                                " profile picture version ", otherVersionFile + " (" + status + ")");
                    }
                }
            }

            return;
        }

        throw new IOException("There was a problem removing the profile picture '" + targetFile + ".");
    }


    /**
     * Clears one owner's resized directory, then reloads the owner's profile_picture property to
     * decide whether its version identifier must change.
     */
    private final void deleteResized(File resizedPicturesDir, UserDataInterpreter data,
                                     OtherUserContext superUserCtx)
    {
        boolean forDefaults = data.isForDefaults();
        // The label is used only in log messages.
        final String targetStr = forDefaults ? "server defaults" : data.getUser().toString();

        if (resizedPicturesDir.exists())
        {
            JavaFileUtil.nuke(resizedPicturesDir);

            Debug.formatInfo(Debug.log, "Removed resized profile pictures for " + targetStr);
        }

        PropStore namespace = data.getPropStoreForReadWrite(superUserCtx)
                                  .getNamespace("profile_picture");

        // The defaults case loads the property for owner -1, matching the ID used for the server
        // default directory.
        ProfilePictureProperty current =
            ProfilePictureProperty.loadInstanceFromStoredEncoding(
                namespace.getLocals(), forDefaults ? -1 : data.getId());

        // An invalid property ends the call once the files are removed, with nothing to bump.
        if (!current.isValid())
            return;

        boolean isCustom;

        // Only a picture the owner supplied needs a bump: CUSTOM_DEFAULT for the server defaults
        // and USER for a user. Other scopes, such as PRINCIPAL, are left alone.
        if (forDefaults)
            isCustom = current.getOwnershipScope() == ProfilePicture.OwnershipScope.CUSTOM_DEFAULT;
        else
            isCustom = current.getOwnershipScope() == ProfilePicture.OwnershipScope.USER;

        if (isCustom)
        {
            // The current time in milliseconds serves as the new version ID, so each run stores a
            // value different from the last unless the clock moves back.
            current = current.withNewVersionId(System.currentTimeMillis());

            // Store a new version identifier so that rescaled versions are picked up.
            namespace.putProperty(null, current.getEncoding());

            // A commit result of 1 is logged as a failure; the files are already deleted either
            // way, so the call does not throw.
            if (namespace.commitChanges(AdminRecord_.createInstance()) == 1)
                Debug.logWarning("Failed to bump version identifier of the profile picture for " + targetStr +
                                 " (" + current + "). Some versions of the profile picture for this user " +
                                 "may not be scaled correctly until users clear their browser caches.");
        }
    }


    // Methods used within lambdas.


    private final boolean removeProfilePictureSafe(U user, String fileName)
    {
        // Adapter for the removeExisting callback; its boolean result is discarded by the Consumer
        // lambdas, and prepareToAddPicture rechecks existence to learn the outcome.
        try
        {
            removeCollection(getPictureImpl(user, fileName), fileName);
            return true;
        }
        catch (IOException e)
        {
            // Do nothing. Caller will see whether the file still exists.
        }

        return false;
    }

    
    /**
     * Principal counterpart that looks the picture up in the principal's directory; errors are
     * swallowed the same way.
     */
    private final boolean removeProfilePictureSafe(PrincipalEncodingParts encodingParts, String fileName)
    {
        try
        {
            removeCollection(getPictureImpl(encodingParts, fileName), fileName);
            return true;
        }
        catch (IOException e)
        {
            // Do nothing. Caller will see whether the file still exists.
        }

        return false;
    }


    /**
     * Copies to the effective user, so a null, super, owner or invalid target receives the picture
     * in the visitor user's directory. The user is captured once for the directory, the removal
     * callback and the ID.
     */
    private final StoredPicture copyPictureFile(U user, File originalFile) throws IOException
    {
        U targetUser = getEffectiveProfileUser(user);

        return copyPictureFile(getProfileStorageDirectory(targetUser.getId()),
                               originalFile,
                               /* removeExisting: */
                               newPictureFileName -> removeProfilePictureSafe(targetUser, newPictureFileName),
                               /* id: */
                               targetUser.getId(),
                               /* creator: */
                               (file, id) -> new UserProfilePictureFileCollection(file, id));
    }


    private final StoredPicture copyPictureFile(PrincipalEncodingParts encodingParts,
                                                File originalFile) throws IOException
    {
        return copyPictureFile(getProfileStorageDirectory(encodingParts),
                               originalFile,
                               /* removeExisting: */
                               newPictureFileName -> removeProfilePictureSafe(encodingParts, newPictureFileName),
                               /* id: */
                               encodingParts,
                               /* creator: */
                               (file, id) -> new PrincipalProfilePictureFileCollection(file, id));
    }


    /**
     * Copy path: unlike addPicture, the bytes are copied unchanged and no PNG conversion takes
     * place.
     */
    private final <I> StoredPicture copyPictureFile(File profilePicturesDirectory,
                                                    File originalVersionImageFile,
                                                    Consumer<String> removeExisting,
                                                    I id,
                                                    BiFunction<File, I, ? extends AbstractProfilePictureFileCollection<I>> resultCreator)
        throws IOException
    {
        /* The copy keeps the original file name. */
        File newPictureFile = new File(profilePicturesDirectory, originalVersionImageFile.getName());

        // Any same-named picture in the destination is removed with its versions first; if that
        // fails, nothing is copied.
        prepareToAddPicture(newPictureFile, removeExisting);

        try
        {
            // With REPLACE_EXISTING the copy overwrites rather than fails if a file appears at the
            // target after the existence check.
            Files.copy(originalVersionImageFile.toPath(), newPictureFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            Debug.logWarning(Debug.usersetup, e, "Unexpected failure attempting to copy profile picture from " +
                             originalVersionImageFile + " to " + newPictureFile + " for " + id);
            throw new IOException("Unable to copy profile picture file " + originalVersionImageFile.getName() +
                                  ".");
        }

        // The collection wraps the new file only after the copy has completed.
        return resultCreator.apply(newPictureFile, id);
    }


    /**
     * Shared precondition for add and copy: the directory exists and no file of the new name
     * remains.
     */
    private final void prepareToAddPicture(File newPictureFile, Consumer<String> removeExisting)
        throws IOException
    {
        ensureProfileDirectoryExists(newPictureFile.getParentFile());

        boolean exists = newPictureFile.exists();

        if (exists)
        {
            Debug.usersetup.println(newPictureFile, " already exists; attempting to remove all versions.");
            removeExisting.accept(newPictureFile.getName());
            // removeExisting swallows its own errors, so existence is read again here to learn
            // whether the removal worked.
            exists = newPictureFile.exists();
        }

        if (exists)
        {
            Debug.usersetup.println(newPictureFile, " could not be deleted.");
            throw new IOException("File " + newPictureFile.getName() + " already exists, and could not be removed.");
        }
    }


    private final AtomFactory<?, U, ?, ?, ?, ?> atoms()
    {
        // The supplier is queried on each use, so the factory is resolved lazily rather than at
        // construction.
        return atoms.get();
    }


    /**
     * Compares canonical paths, which resolve .. segments and, on most platforms, symbolic links.
     * Path.startsWith matches whole name elements, so /a/pictures2/x is not inside /a/pictures,
     * and the equality test rejects the directory itself.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException
    {
        Path base = directory.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return target.startsWith(base) && !target.equals(base);
    }
}
