/*
 * Holds an immutable description of a profile picture and converts it to and from a flat key/value
 * encoding. The description covers the owner source, ownership scope, version id, pixel
 * dimensions, byte size, file name, MIME type and an external-directory flag. Static factories
 * build instances from a stored picture, from an encoded string or property namespace, or from a
 * "digit-filename" key, and a malformed encoding or key produces an invalid instance that isValid
 * detects. A private PropertiesSource strategy supplies the owner as a user id, an external
 * principal or the shared default source. getStoredPicture and getVersion resolve the real picture
 * on demand through the matching profile picture manager.
 */
package tsi.sdk.props;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.PrincipalEncodingParts;
import com.bralatix.sdk.props.AbstractPropertyLoader;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropertyLoader;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.auth.AuthProvider;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.sdk.admin.principal.Principal_;

/**
 * Immutable representation of a profile picture.
 *
 */
public final class ProfilePictureProperty {
  /**
   * Strategy for who owns the picture, with three implementations below: a user id, an external
   * principal, or the shared default. Defaults give a non-default source with no principal, so
   * only the external source overrides getPrincipal.
   */
  private interface PropertiesSource {
    default boolean isDefault() {
      return false;
    }

    int getUserId();

    User_ getUser();

    default Principal_ getPrincipal() {
      return null;
    }
  }

  private static final class UserPropertiesSource implements PropertiesSource {
    private final int userId;

    /**
     * Stores only the id; the User_ is looked up again on every getUser call rather than cached.
     */
    private UserPropertiesSource(int userId) {
      this.userId = userId;
    }

    @Override
    public final boolean equals(Object other) {
      // Equality rests on the user id alone, so two sources built separately for the same id
      // compare equal and hash alike.
      if (other instanceof UserPropertiesSource otherSource) {
        if (this.userId == otherSource.userId) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    @Override
    public final int hashCode() {
      return Objects.hash(this.userId);
    }

    @Override
    public final String toString() {
      return "UserPropertiesSource for " + this.userId;
    }

    @Override
    public final int getUserId() {
      return this.userId;
    }

    @Override
    public final User_ getUser() {
      // Resolves the user through the engine's atom store each time; what that returns for an id
      // without a user depends on that store.
      return Engine.atoms.getUser(this.userId);
    }

  }

  /**
   * Owner is a principal described by encoding parts instead of a local user id, so getUserId
   * reports -1 and getUser reports null.
   */
  private static final class ExternalPrincipalPropertiesSource implements PropertiesSource {
    private final PrincipalEncodingParts encodingParts;

    private ExternalPrincipalPropertiesSource(PrincipalEncodingParts encodingParts) {
      this.encodingParts = encodingParts;
    }

    @Override
    public final boolean equals(Object other) {
      if (other instanceof ExternalPrincipalPropertiesSource otherSource) {
        // Objects.equals also treats two sources with null encoding parts as equal, matching
        // hashCode below.
        if (Objects.equals(this.encodingParts, otherSource.encodingParts)) {
          return true;
        } else {
          return false;
        }
      } else {
        return false;
      }
    }

    @Override
    public final int hashCode() {
      return Objects.hash(this.encodingParts);
    }

    @Override
    public final String toString() {
      return "ExternalPrincipalPropertiesSource for " + this.encodingParts;
    }

    @Override
    public final int getUserId() {
      return -1;
    }

    @Override
    public final User_ getUser() {
      return null;
    }

    @Override
    public final Principal_ getPrincipal() {
      if (this.encodingParts == null) {
        return null;
      }

      // Builds a fresh principal from the stored encoding through the default user directory on
      // every call; nothing is cached, so repeated calls may yield distinct objects.
      return (Principal_)AuthProvider.getDefaultUserDirectoryForPrincipalCreation().createPrincipal(this.encodingParts.getEncoding());
    }

  }

  /**
   * Shared singleton used whenever no named owner applies. It overrides neither equals nor
   * hashCode, so it equals only itself, which works because every factory reuses this one
   * instance.
   */
  private static final PropertiesSource PROPERTIES_SOURCE_DEFAULT = new PropertiesSource() {
    @Override
    public final boolean isDefault() {
      return true;
    }

    @Override
    public final String toString() {
      return "Default properties source";
    }

    @Override
    public final int getUserId() {
      return -1;
    }

    @Override
    public final User_ getUser() {
      // The default owner is the visitor user, whose picture manager also serves CUSTOM_DEFAULT
      // pictures.
      return Engine.atoms.getVisitorUser();
    }
  };

  public static final ProfilePictureProperty getOrLoadInstanceFromStoredEncoding(GetProperty userProperties) {
    // Reads the "profile_picture" property through PROFILE_PICTURE_LOADER, which maps an invalid
    // parse to null instead of an invalid instance.
    return userProperties.getProperty("profile_picture", PROFILE_PICTURE_LOADER, true);
  }

  public static final ProfilePictureProperty createInstance(User_ user, ProfilePictureManager.StoredPicture picture) throws IOException {
    Objects.requireNonNull(user, "User");
    Objects.requireNonNull(picture, "StoredPicture");
    // The version id is the current wall-clock time in milliseconds, so two pictures created a
    // millisecond apart get different versions. Local users start with the external-directory flag
    // off.
    return createInstance(new UserPropertiesSource(user.getId()), System.currentTimeMillis(), picture, false);
  }

  public static final ProfilePictureProperty createInstanceForExternalPrincipal(PrincipalEncodingParts encodingParts,
                                                                                ProfilePictureManager.StoredPicture picture) throws IOException {
    Objects.requireNonNull(encodingParts, "principal encoding");
    Objects.requireNonNull(picture, "StoredPicture");
    // External principals start with the flag on, which matches defaultFromExtDirectory for
    // PRINCIPAL scope, so saveInstance omits the flag for them.
    return createInstance(new ExternalPrincipalPropertiesSource(encodingParts), System.currentTimeMillis(), picture, true);
  }

  private static final ProfilePictureProperty createInstance(PropertiesSource source,
                                                             long versionId,
                                                             ProfilePictureManager.StoredPicture picture,
                                                             boolean fromExternalDirectory) throws IOException {
    // Reading the ORIGINAL version may throw IOException, which propagates to the caller. Only a
    // null result is turned into an invalid instance.
    ProfilePictureFile file = picture.getVersion(ProfilePicture.DisplayType.ORIGINAL);
    if (file == null) {
      Debug.logWarning(Debug.user, new GenericNotFoundMessageException("Could not find or create the original version of " +
                                                                       picture.getFileName() + "."),
                       "Failed to retrieve the original version of the profile picture " + picture);
      // The invalid instance still keeps the scope, version and file name, so toString and equals
      // can identify what failed.
      return createInvalidInstance(source, picture.getOwnershipScope(), versionId, picture.getFileName(), fromExternalDirectory);
    }

    // Size, name and MIME type come from the original-version file rather than from the
    // StoredPicture, so the file name may differ from picture.getFileName().
    return new ProfilePictureProperty(source,
                                      picture.getOwnershipScope(),
                                      versionId,
                                      file.getOriginalDimensions(),
                                      file.getByteSize(),
                                      file.getFilename(),
                                      file.getContentType(),
                                      fromExternalDirectory);
  }

  public static final ProfilePictureProperty loadInstanceForSettingEditor(User_ settingUser, GetProperty namespace) {
    // Without a setting user the namespace itself is read and the owner falls back to the default
    // source; with one, the namespace's locals are read and the user's id becomes the fallback
    // owner.
    if (settingUser == null) {
      return loadInstanceFromStoredEncoding(namespace, -1);
    } else {
      return loadInstanceFromStoredEncoding(namespace.getLocals(), settingUser.getId());
    }
  }

  public static final ProfilePictureProperty loadInstanceFromStoredEncoding(GetProperty namespace, int userId) {
    Objects.requireNonNull(namespace, "picture property namespace");
    // The whole encoded map is stored as the namespace's value under a null property name, and it
    // is parsed as one string.
    return loadInstanceFromEncoding(namespace.getProperty(null), userId);
  }

  public static final ProfilePictureProperty loadInstanceFromEncoding(String encoding) {
    return loadInstanceFromEncoding(encoding, -1);
  }

  /**
   * A stored user_id entry wins over defaultUserId. If both are absent or -1, the shared default
   * source is used.
   */
  public static final ProfilePictureProperty loadInstanceFromEncoding(String encoding, int defaultUserId) {
    HashMap<String, String> map = new HashMap<>();
    if (!NativeTypeConversion.string2map(encoding, map)) {
      // An unparsable string gives an invalid instance with version 0, no scope and no file name.
      return createInvalidInstance(getPropertiesSource(defaultUserId), 0L);
    }

    MapPropertyStore store = new MapPropertyStore("Profile Picture", map);
    return loadInstanceFromProperties(store,
                                      loadPropertiesSource(store, defaultUserId),
                                      ProfilePicture.OwnershipScope.fromOrdinal(store.getIntProperty(ProfilePictureProperty.PROP_PATHTYPE, -1)),
                                      false);
  }

  public static final ProfilePictureProperty loadInstanceForSettingValue(User_ containerUser, Context context, String settingValue) {
    // The version id is the time of the context's current date, not the stored picture's version.
    return loadFromKey(containerUser, context.getTodaysDate().getTime(), settingValue);
  }

  public static final ProfilePictureProperty loadInstanceFromStoredEncoding(GetProperty namespace,
                                                                            PrincipalEncodingParts encodingParts) {
    Objects.requireNonNull(encodingParts, "PrincipalEncodingParts");
    PropertiesSource source = new ExternalPrincipalPropertiesSource(encodingParts);
    String encoding = namespace.getProperty(null);
    HashMap<String, String> map = new HashMap<>();
    if (!NativeTypeConversion.string2map(encoding, map)) {
      // Parse failure keeps the PRINCIPAL scope so the invalid instance still names its owner
      // kind.
      return createInvalidInstance(source, ProfilePicture.OwnershipScope.PRINCIPAL, 0L, null);
    }

    MapPropertyStore store = new MapPropertyStore("Profile Picture", map);
    // Any stored pathtype is ignored: encodings read for a principal are always PRINCIPAL scope,
    // and a missing ext_directory flag reads as true.
    return loadInstanceFromProperties(store, source, ProfilePicture.OwnershipScope.PRINCIPAL, true);
  }

  public static final ProfilePictureProperty loadInstanceFromProperties(GetProperty namespace,
                                                                        PrincipalEncodingParts encodingParts) {
    Objects.requireNonNull(encodingParts, "PrincipalEncodingParts");
    return loadInstanceFromProperties(namespace,
                                      new ExternalPrincipalPropertiesSource(encodingParts),
                                      ProfilePicture.OwnershipScope.PRINCIPAL,
                                      true);
  }

  /**
   * Package-private factory that bypasses picture lookup. A negative userId, or one without a
   * named account, gets the default source.
   */
  static final ProfilePictureProperty createInstanceForTesting(int userId,
                                                               ProfilePicture.OwnershipScope scope,
                                                               long versionId,
                                                               Dimensions<Integer> dimensions,
                                                               long byteSize,
                                                               String fileName,
                                                               String mimeType,
                                                               boolean fromExtDirectory) {
    return new ProfilePictureProperty(getPropertiesSource(userId), scope, versionId, dimensions, byteSize, fileName, mimeType, fromExtDirectory);
  }

  private static final ProfilePictureProperty loadInstanceFromProperties(GetProperty props,
                                                                         PropertiesSource source,
                                                                         ProfilePicture.OwnershipScope scope,
                                                                         boolean defaultFromExternalDirectory) {
    // Missing entries fall back to version 0, width and height -1, and size -1. A size of -1, or a
    // missing filename or mimetype, makes isValid return false.
    return new ProfilePictureProperty(source,
                                      scope,
                                      SimpleProperties.loadLong(props, PROP_VERSION, 0L),
                                      Dimensions.getInstanceInPixels(props.getIntProperty(ProfilePictureProperty.PROP_WIDTH, -1),
                                                                     props.getIntProperty(ProfilePictureProperty.PROP_HEIGHT, -1)),
                                      props.getLongProperty(ProfilePictureProperty.PROP_SIZE, -1L),
                                      props.getProperty(ProfilePictureProperty.PROP_FILENAME),
                                      props.getProperty(ProfilePictureProperty.PROP_MIMETYPE),
                                      props.getBooleanProperty(ProfilePictureProperty.PROP_EXTERNAL_DIRECTORY,
                                                               defaultFromExternalDirectory));
  }

  /**
   * Parses key into a {@link ProfilePictureProperty}.
   *
   * @param user         The user who owns the key.
   * @param useVersionId The version id of the resulting instance.
   * @param keySpec      The key to be parsed.
   * @return Corresponding {@link ProfilePictureProperty}, or an invalid instance if the key
   *         does not have a valid format or the picture cannot be resolved
   */
  private static final ProfilePictureProperty loadFromKey(User_ user, long useVersionId, String keySpec) {
    // A null or non-named user maps to the default source, so the USER-scope lookup then goes
    // through the visitor user's manager.
    PropertiesSource source = getPropertiesSource(user);
    // Matches keys such as "2-avatar.png": group 1 is "2" and group 2 is "avatar.png". "3-x" or
    // "1-" do not match.
    Matcher keyMatch = ProfilePictureProperty.PICTURE_KEY.matcher(keySpec);

    if (!keyMatch.matches()) {
      // A non-matching key gives an invalid instance with no scope and no file name.
      return createInvalidInstance(source, useVersionId);
    }

    // The group is always one of the digits 0 to 2, so the fallback 0 from stringToInt is only a
    // guard, and the digit is used as the scope's ordinal.
    ProfilePicture.OwnershipScope scope = ProfilePicture.OwnershipScope.fromOrdinal(NativeTypeConversion.stringToInt(keyMatch.group(1), 0));
    String fileName = keyMatch.group(2);
    ProfilePictureManager.StoredPicture picture;
    try {
      // Only IOException is caught here. The TractionRuntimeException thrown when no user or
      // principal owns the scope propagates to the caller.
      picture = getStoredPicture(source, scope, fileName);
    } catch (IOException e) {
      Debug.logWarning(Debug.user, e, "Couldn't resolve a profile picture referenced by ProfilePictureProperty key spec " + keySpec);
      // From here on, invalid instances keep the parsed scope and file name, so callers can still
      // see what the key referred to.
      return createInvalidInstance(source, scope, useVersionId, fileName);
    }

    if (picture == null) {
      Debug.logWarning(Debug.user, "No such profile picture " + fileName + " referenced by ProfilePictureProperty key spec " + keySpec);
      return createInvalidInstance(source, scope, useVersionId, fileName);
    }

    IconFile originalVersionIconFile;
    try {
      originalVersionIconFile = picture.getVersion(ProfilePicture.DisplayType.ORIGINAL);
    } catch (IOException e) {
      Debug.logWarning(Debug.user, e, "Failed to load the icon file for the original version of " + picture +
                                      " referenced by the ProfilePictureProperty key spec " + keySpec);
      return createInvalidInstance(source, scope, useVersionId, fileName);
    }

    if (originalVersionIconFile == null) {
      Debug.logWarning(Debug.user, "No original version of " + picture + " referenced by ProfilePictureProperty key spec " + keySpec);
      return createInvalidInstance(source, scope, useVersionId, fileName);
    }

    // Unlike the StoredPicture factory, the file name comes from the key rather than the icon
    // file, and the external-directory flag is always false.
    return createInstance(source, scope, useVersionId, fileName, originalVersionIconFile);
  }

  private static final ProfilePictureProperty createInstance(PropertiesSource source,
                                                             ProfilePicture.OwnershipScope scope,
                                                             long versionId,
                                                             String fileName,
                                                             IconFile originalVersionIconFile) {
    // Dimensions, size and content type come from the original version, so they describe the
    // full-size file regardless of display type.
    return new ProfilePictureProperty(source,
                                      scope,
                                      versionId,
                                      originalVersionIconFile.getOriginalDimensions(),
                                      originalVersionIconFile.getByteSize(),
                                      fileName,
                                      originalVersionIconFile.getContentType(),
                                      false);
  }

  private static final ProfilePictureProperty createInvalidInstance(PropertiesSource source, long versionId) {
    // Used when nothing from the key or encoding could be parsed, so both scope and file name are
    // left null.
    return createInvalidInstance(source, null, versionId, null);
  }

  private static final ProfilePictureProperty createInvalidInstance(PropertiesSource source,
                                                                    ProfilePicture.OwnershipScope scope,
                                                                    long versionId,
                                                                    String fileName) {
    return createInvalidInstance(source, scope, versionId, fileName, false);
  }

  private static final ProfilePictureProperty createInvalidInstance(PropertiesSource source,
                                                                    ProfilePicture.OwnershipScope scope,
                                                                    long versionId,
                                                                    String fileName,
                                                                    boolean fromExternalDirectory) {
    // Byte size -1 and a null MIME type guarantee isValid returns false, whatever the invalid
    // dimensions hold.
    return new ProfilePictureProperty(source,
                                      scope,
                                      versionId,
                                      Dimensions.getInvalidInstanceInPixels(),
                                      -1,
                                      fileName,
                                      null,
                                      fromExternalDirectory);
  }

  /**
   * Retrieve property owner.
   *
   * @param store Properties to retrieve user id from.
   * @return Source for the stored user id, or the default source if the user id is -1.
   */
  private static final PropertiesSource loadPropertiesSource(GetProperty store, int defaultUserId) {
    // Example: a store with user_id=42 yields a UserPropertiesSource for 42 even when
    // defaultUserId is -1. Without that entry and with defaultUserId -1, the default source is
    // returned. Unlike getPropertiesSource(int), a stored id is used as-is without checking for a
    // named account.
    int userId = store.getIntProperty(PROP_USER_ID, defaultUserId);
    if (userId == -1) {
      return PROPERTIES_SOURCE_DEFAULT;
    } else {
      return new UserPropertiesSource(userId);
    }
  }

  private static final PropertiesSource getPropertiesSource(User_ user) {
    // Accounts that are not named share the default source, so pictures stored for them are
    // resolved as the visitor's.
    if ((user == null) || !user.isNamedAccount()) {
      return PROPERTIES_SOURCE_DEFAULT;
    } else {
      return new UserPropertiesSource(user.getId());
    }
  }

  private static final PropertiesSource getPropertiesSource(int userId) {
    // Any negative id, not only -1, selects the default source. Other ids are resolved to a user
    // and checked for a named account, so the id alone doesn't decide the source.
    if (userId < 0) {
      return PROPERTIES_SOURCE_DEFAULT;
    } else {
      return getPropertiesSource(Engine.atoms.getUser(userId));
    }
  }

  private static final EntityProfilePictureManager<? extends User_> getUserProfilePictureManager(User_ user) {
    if (user == null) {
      // Thrown unchecked, so the IOException handlers in loadFromKey don't catch it.
      throw new TractionRuntimeException("This profile picture does not belong to a user.");
    }

    return user.getProfilePictureManager();
  }

  private static final EntityProfilePictureManager<? extends Principal_> getPrincipalProfilePictureManager(Principal_ principal) {
    if (principal == null) {
      // Reached when a PRINCIPAL-scope picture has a source other than the external principal one,
      // since those sources return a null principal.
      throw new TractionRuntimeException("This profile picture does not belong to a principal.");
    }

    return principal.getProfilePictureManager();
  }

  private static final EntityProfilePictureManager<? extends User_> getVisitorProfilePictureManager() {
    // CUSTOM_DEFAULT pictures live in the visitor user's manager, shared by all owners.
    return Engine.atoms.getVisitorUser().getProfilePictureManager();
  }

  public static final String PROP_WIDTH = "width";
  public static final String PROP_HEIGHT = "height";

  /**
   * Pathtype descriptor
   *
   * @see com.bralatix.sdk.view.ProfilePicture.OwnershipScope
   */
  public static final String PROP_PATHTYPE = "pathtype";

  /**
   * Stores every argument as given without null checks; invalid instances rely on this to carry
   * null scope, name or MIME type.
   */
  private ProfilePictureProperty(PropertiesSource source,
                                 ProfilePicture.OwnershipScope scope,
                                 long versionId,
                                 Dimensions<Integer> dimensions,
                                 long byteSize,
                                 String fileName,
                                 String mimeType,
                                 boolean fromExtDirectory) {
    this.source = source;
    this.scope = scope;
    this.versionId = versionId;
    this.dimensions = dimensions;
    this.byteSize = byteSize;
    this.fileName = fileName;
    this.mimeType = mimeType;
    this.fromExtDirectory = fromExtDirectory;
  }

  @Override
  public final String toString() {
    // Example for an invalid default instance from a bad key: "ProfilePictureProperty:{Default
    // properties source,?,(no file),1000,-1b,null (INVALID)}".
    StringBuilder ret = new StringBuilder();
    ret.append(getClass().getSimpleName());
    ret.append(":{");
    ret.append(this.source);
    ret.append(",");
    if (this.scope == null) {
      ret.append("?");
    } else {
      ret.append(this.scope);
    }

    ret.append(",");
    ret.append((this.fileName == null) ? "(no file)" : this.fileName);
    ret.append(",");
    ret.append(this.versionId);
    ret.append(",");
    ret.append(this.byteSize);
    ret.append('b');
    ret.append(',');
    ret.append(this.mimeType);
    ret.append(" (");
    // Dimensions are shown only for valid instances; any failing isValid check prints INVALID
    // instead.
    if (isValid()) {
      ret.append(this.dimensions);
    } else {
      ret.append("INVALID");
    }
    ret.append(")}");
    return ret.toString();
  }

  @Override
  public final boolean equals(Object other) {
    // fromExtDirectory is not compared, so two instances that differ only in that flag are equal.
    if (other instanceof ProfilePictureProperty otherProp) {
      if (Objects.equals(this.source, otherProp.source) &&
          Objects.equals(this.scope, otherProp.scope) &&
          (this.versionId == otherProp.versionId) &&
          Objects.equals(this.dimensions, otherProp.dimensions) &&
          (this.byteSize == otherProp.byteSize) &&
          Objects.equals(this.fileName, otherProp.fileName) &&
          Objects.equals(this.mimeType, otherProp.mimeType)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public final int hashCode() {
    // The hash omits the source and the flag, using a subset of the fields compared in equals, so
    // equal instances still hash alike.
    return Objects.hash(this.versionId, this.dimensions, this.byteSize,
                        this.fileName, this.mimeType, this.scope);
  }

  public final int getUserId() {
    // Delegates to the source: -1 for both the default and the external-principal source.
    return this.source.getUserId();
  }

  public final User_ getUser() {
    return this.source.getUser();
  }

  public final Principal_ getPrincipal() {
    // Non-null only for the external-principal source, and then a newly created principal on each
    // call.
    return this.source.getPrincipal();
  }

  public final String getFileName() {
    return this.fileName;
  }

  /**
   * Checks in order: dimensions present, width and height both positive, byte size positive, then
   * file name and MIME type present. A 0x200 picture fails on the width check.
   */
  public final boolean isValid() {
    if (this.dimensions == null) {
      return false;
    } else if ((this.dimensions.getWidth() <= 0) || (this.dimensions.getHeight() <= 0)) {
      return false;
    } else if (this.byteSize <= 0) {
      return false;
    } else if (this.fileName == null) {
      return false;
    } else if (this.mimeType == null) {
      return false;
    }

    return true;
  }

  public final String getEncoding() {
    HashMap<String, String> map = new HashMap<>();
    MapPropertyStore store = new MapPropertyStore("Profile Picture", map);
    // Writes into a fresh map, so the encoding holds only what saveInstance writes; user_id is not
    // among those keys.
    saveInstance(store);
    return NativeTypeConversion.map2string(map, false);
  }

  /**
   * Stores instance data into provided PutProperty instance.
   *
   * @param store Properties in which instance is serialized.
   */
  public final void saveInstance(PutProperty store) {
    SimpleProperties.saveLong(store, ProfilePictureProperty.PROP_VERSION, this.versionId);
    // Dimensions are dereferenced directly, so the instance must have non-null dimensions to be
    // saved.
    SimpleProperties.saveInt(store, ProfilePictureProperty.PROP_WIDTH, this.dimensions.getWidth());
    SimpleProperties.saveInt(store, ProfilePictureProperty.PROP_HEIGHT, this.dimensions.getHeight());
    SimpleProperties.saveLong(store, ProfilePictureProperty.PROP_SIZE, this.byteSize);
    SimpleProperties.saveString(store, ProfilePictureProperty.PROP_FILENAME, this.fileName);
    SimpleProperties.saveString(store, ProfilePictureProperty.PROP_MIMETYPE, this.mimeType);
    if (this.scope == null) {
      SimpleProperties.saveInt(store, ProfilePictureProperty.PROP_PATHTYPE, -1);
    } else {
      SimpleProperties.saveInt(store, ProfilePictureProperty.PROP_PATHTYPE, this.scope.ordinal());
    }

    // The flag is written only when it differs from the scope's default. A PRINCIPAL picture with
    // the flag true stores no ext_directory key, while a user picture with true stores it. The key
    // is removed otherwise so an older value in a reused store doesn't linger.
    if (this.fromExtDirectory == defaultFromExtDirectory()) {
      store.removeProperty(ProfilePictureProperty.PROP_EXTERNAL_DIRECTORY);
    } else {
      SimpleProperties.saveBoolean(store, ProfilePictureProperty.PROP_EXTERNAL_DIRECTORY, this.fromExtDirectory);
    }
  }

  public final ProfilePictureManager.StoredPicture getStoredPicture() throws IOException {
    // Resolves again on every call. No stored picture is cached in the instance.
    return getStoredPicture(this.source, this.scope, this.fileName);
  }

  private static final ProfilePictureManager.StoredPicture getStoredPicture(PropertiesSource source,
                                                                            ProfilePicture.OwnershipScope scope,
                                                                            String fileName) throws IOException {
    ProfilePictureManager.StoredPicture instance;
    // The scope must be non-null, since switching on a null enum throws NullPointerException.
    switch (scope) {
      case HARD_CODED_DEFAULT:
        // The built-in picture ignores both source and file name.
        instance = HardCodedDefaultProfilePictureData.getInstance();
        break;

      case CUSTOM_DEFAULT:
        instance = getCustomDefaultStoredPicture(fileName);
        break;

      case PRINCIPAL:
        instance = getCustomPrincipalStoredPicture(source, fileName);
        break;

      // Every scope other than the three named ones is looked up in the owning user's manager.
      default:
        instance = getCustomUserStoredPicture(source, fileName);
        break;
    }

    return instance;
  }

  private static final ProfilePictureManager.StoredPicture getCustomDefaultStoredPicture(String fileName) throws IOException {
    ProfilePictureManager.StoredPicture instance = getVisitorProfilePictureManager().getPicture(fileName);
    if (instance != null) {
      return instance;
    }

    // The NullPointerException is only created to be logged, not thrown. The caller then gets the
    // hard-coded default picture instead of null.
    Debug.logWarning(Debug.user,
                     new NullPointerException("StoredPicture"),
                     "Failed to load user-selected custom default profile picture file " + fileName);
    return HardCodedDefaultProfilePictureData.getInstance();
  }

  private static final ProfilePictureManager.StoredPicture getCustomPrincipalStoredPicture(PropertiesSource source,
                                                                                           String fileName) throws IOException {
    Principal_ principal = source.getPrincipal();
    // A source without a principal makes the helper throw before any lookup.
    ProfilePictureManager.StoredPicture instance = getPrincipalProfilePictureManager(principal).getPicture(fileName);
    if (instance != null) {
      return instance;
    }

    Debug.logWarning(Debug.user,
                     new NullPointerException("StoredPicture"),
                     "Failed to load user supplied profile picture file " + fileName + " for " + principal);
    return HardCodedDefaultProfilePictureData.getInstance();
  }

  private static final ProfilePictureManager.StoredPicture getCustomUserStoredPicture(PropertiesSource source, String fileName) throws IOException {
    // The default source resolves to the visitor user here, while the external-principal source
    // yields null and makes the helper throw.
    ProfilePictureManager.StoredPicture instance = getUserProfilePictureManager(source.getUser()).getPicture(fileName);
    if (instance != null) {
      return instance;
    }

    Debug.logWarning(Debug.user,
                     new NullPointerException("StoredPicture"),
                     "Failed to load user supplied profile picture file " + fileName + " for " + source.getUserId());
    return HardCodedDefaultProfilePictureData.getInstance();
  }

  public final ProfilePictureFile getVersion(ProfilePicture.DisplayType type) throws IOException {
    // May return the hard-coded default picture's version when this instance's file can no longer
    // be found.
    return getStoredPicture().getVersion(type);
  }

  /**
   * Creates a copy of this {@link ProfilePictureProperty} with
   * a new version id.
   *
   * @param newVersionId The version id of the copy.
   * @return A new {@link ProfilePictureProperty} representing the
   *         same profile picture as this {@link ProfilePictureProperty}
   *         instance with a different version id.
   */
  public final ProfilePictureProperty withNewVersionId(long newVersionId) {
    // All other fields are shared unchanged, and the copy keeps fromExtDirectory even though
    // equals ignores it.
    return new ProfilePictureProperty(this.source, this.scope,
                                      newVersionId,
                                      this.dimensions,
                                      this.byteSize,
                                      this.fileName,
                                      this.mimeType,
                                      this.fromExtDirectory);
  }

  public final ProfilePicture.OwnershipScope getOwnershipScope() {
    return this.scope;
  }

  public final long getVersionId() {
    return this.versionId;
  }

  public final Dimensions<Integer> getDimensions() {
    return this.dimensions;
  }

  private final boolean defaultFromExtDirectory() {
    // Only PRINCIPAL-scope pictures default to the external-directory flag being set, mirroring
    // createInstanceForExternalPrincipal.
    if (this.scope == ProfilePicture.OwnershipScope.PRINCIPAL) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Parses with no fallback user, so an encoding without a user_id entry gets the default source.
   */
  public static final PropertyLoader<ProfilePictureProperty> PROFILE_PICTURE_LOADER = new AbstractPropertyLoader<>(ProfilePictureProperty.class) {
    @Override
    public final ProfilePictureProperty apply(String name, String rawValue) {
      ProfilePictureProperty prop = loadInstanceFromEncoding(rawValue);
      if (prop.isValid()) {
        return prop;
      }
      // Returning null instead of an invalid instance lets callers of
      // getOrLoadInstanceFromStoredEncoding treat bad values as absent.
      return null;
    }
  };

  private static final Pattern PICTURE_KEY = Pattern.compile("^([012])-(.+)$");

  public static final String PROP_VERSION = "version";

  public static final String PROP_SIZE = "size";
  public static final String PROP_FILENAME = "filename";
  public static final String PROP_MIMETYPE = "mimetype";
  public static final String PROP_EXTERNAL_DIRECTORY = "ext_directory";
  public static final String PROP_USER_ID = "user_id";

  /**
   * Owner strategy; for the default source this is always the one shared singleton.
   */
  private final PropertiesSource source;
  /**
   * May be null for instances built from an unparsable key.
   */
  private final ProfilePicture.OwnershipScope scope;
  /**
   * Milliseconds from creation time or a setting context, or 0 when loaded without a stored
   * version.
   */
  private final long versionId;
  private final Dimensions<Integer> dimensions;
  private final long byteSize;
  private final String fileName;
  private final String mimeType;
  /**
   * Persisted only when it differs from defaultFromExtDirectory, and not part of equals or
   * hashCode.
   */
  private final boolean fromExtDirectory;
}
