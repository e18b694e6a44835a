/*
 * Serves two kinds of request under the profile path. A bare profile identifier becomes an
 * internal redirect to the user-profile view. An identifier followed by a picture-prefixed segment
 * streams a profile picture image. process normalizes the path, handleProfilePictureRequest
 * resolves the identifier first as a numeric user ID and then as a principal encoding, and each
 * branch checks permissions, finds the picture file with hard-coded-default fallbacks and writes
 * it with long-lived cache headers; getOwnershipUrlPathComponent builds the identifier segment
 * that this parsing later reads back.
 */
package tsi;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.atom.User_;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthProvider;
import tsi.file.HardCodedDefaultProfilePictureData;
import tsi.http.DataParser;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;
import tsi.sdk.admin.DefaultPrincipalEncodingParts;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.props.ProfilePictureProperty;

/**
 * Holds only static constants and static handlers, so the servlet keeps no per-request state in
 * fields and every request is worked out from its own request, response and engine lookups.
 */
public class ProfileServlet extends AbstractTractionHttpServlet {

  //
  // 'Profile' and profile-picture servlet
  //

  private static final long serialVersionUID = -179396565646099787L;

  /** this servlet is at {@code ".../traction/profile/"} */
  public static final String SERVLET_PATH = "/traction/profile/";

  /**
   * Marks the segment after the identifier as a picture request; the text after it up to the next
   * slash is the display-type name, e.g. in picture-foo/bar.png the prefix is eight characters,
   * the next slash is at index 11, and the name is foo.
   */
  public static final String PATH_COMPONENT_PICTURE_TYPE_PREFIX = "picture-";



  /**
   * Builds the identifier segment for a picture URL. The result is the user's decimal ID, or the
   * principal's type name, object-type encoding part and ID joined by underscores (the shape
   * PRINCIPAL_PROFILE_ID parses back), or -1 when there is neither. It is also -1 when the edit
   * version of a user's custom default is asked for. The user argument wins when both are given.
   */
  public static final String getOwnershipUrlPathComponent(final User user, final Principal principal, final ProfilePicture.DisplayType displayType, final ProfilePicture.OwnershipScope scope) {
    if (user != null) {
      if (scope == ProfilePicture.OwnershipScope.CUSTOM_DEFAULT && displayType == ProfilePicture.DisplayType.EDIT)
        return NativeTypeConversion.longToString(-1L);
      else
        return NativeTypeConversion.intToString(user.getId()); // user ID
    }
    else if (principal != null) {
      // e.g. type name group, encoding part g and ID 17 give group_g_17.
      return StringUtil.join(ImmutableList.of(principal.getType().getName(), principal.getObjectType().getEncodingPart(), principal.getId()), '_'); // typeName_aoType_id
    }
    else {
      /* anonymous; generate a URL path component that will trigger the hard-coded default */
      return NativeTypeConversion.longToString(-1L);
    }
  }



  // profile ID of a non-user principal: typeName_encodingPart_id
  private static final Pattern PRINCIPAL_PROFILE_ID = Pattern.compile("([A-Za-z0-9]+)_([A-Za-z0-9])_(.*)");

  /**
   * Parses a principal identifier such as group_g_abc_def. The first group cannot contain an
   * underscore and the second is exactly one character, so the whole remainder abc_def becomes the
   * object identifier even though it holds underscores. Returns null when the text does not match,
   * as with a plain numeric user ID; otherwise the current user directory builds the principal
   * from the re-encoded parts.
   */
  @VisibleForTesting
  public static final Principal_ getPrincipalFromProfileIdSpec(final String profileIdSpec) {
    final Matcher m = PRINCIPAL_PROFILE_ID.matcher(profileIdSpec);
    if (m.matches()) {
      return (Principal_)AuthProvider.getCurrentUserDirectory().createPrincipal(DefaultPrincipalEncodingParts.forParts(
                  m.group(1)  // principal type name
          , m.group(2)  // object type encoding part
          , m.group(3)). // object identifier
                                                                      getEncoding());
    }
    else return null;

  }


  /**
   * Passes the identifier text unchanged as the rec parameter, so a trailing slash, as in 42/,
   * stays part of it; the body flag is not consulted, and the context is closed once the redirect
   * is issued.
   */
  public static void gotoProfile(final TsiServletRequest req, final TsiServletResponse res, final String profile, final boolean body) throws IOException {
    try (Context_ ctx = ContextFactory.createNormal(req, res)) {
      final TractionUrl url = ctx.getSdkFactory().createUrl(false);
      url.setType("userprofile");
      url.setParameter("rec", profile);
      res.sendInternalRedirect(url.toString());
    }
  }


  public static void gotoProfilePicture(final TsiServletRequest req, final TsiServletResponse res, final User_ targetUser, final String sizeSpec, final String fullPath, final boolean body) throws IOException {
    // Resources close in reverse order, so the serve timer stops before the context is closed, and
    // an authentication failure is handed to bail while the context is still open.
    try (Context_ ctx = ContextFactory.createNormal(req, res); Resource runningMeter = Meter.profilePictureServeVersion.getTimer().start()) {
      try {
        sendProfilePicture(ctx, targetUser, sizeSpec, fullPath, body);
      }
      catch (final AuthenticationException ae) {
        ae.bail(ctx);
      }
    }
  }

  /**
   * Principal counterpart of the user overload, with the same timing and authentication handling.
   */
  public static void gotoProfilePicture(final TsiServletRequest req, final TsiServletResponse res, final Principal_ targetPrincipal, final String sizeSpec, final String fullPath, final boolean body) throws IOException {
    try (Context_ ctx = ContextFactory.createNormal(req, res); Resource runningTimer = Meter.profilePictureServeVersion.getTimer().start()) {
      try {
        sendProfilePicture(ctx, targetPrincipal, sizeSpec, fullPath, body);
      }
      catch (final AuthenticationException ae) {
        ae.bail(ctx);
      }
    }
  }

  /**
   * Resolves the current picture for a display type. A null or invalid user falls back to the
   * visitor user, and a missing stored picture falls back to the hard-coded default set. A missing
   * or invalid version of the chosen picture falls back to the default's version of the same
   * display type. A warning is logged at each fallback.
   */
  public static final ProfilePictureFile getProfilePictureFile(final Context context, User_ user, final ProfilePicture.DisplayType displayType) throws IOException {
    if (user == null || !user.isValid())
      user = Engine.atoms.getVisitorUser();
    final ProfilePictureProperty prop = user.getUserDataInterpreter().getProfilePictureProperty();
    ProfilePictureManager.StoredPicture storedPicture = prop.getStoredPicture();
    if (storedPicture == null) {
      Debug.logWarning("Unable to retrieve the profile picture image ("+displayType.getName()+" version) corresponding to " +prop+ "; using hard-coded default.");
      storedPicture = HardCodedDefaultProfilePictureData.getInstance();
    }
    final ProfilePictureFile pictureFile = storedPicture.getVersion(displayType);
    if (pictureFile == null || !pictureFile.isValid()) {
      Debug.logWarning("Unable to validate the profile picture image ("+displayType.getName()+" version) corresponding to " +prop+ "; using hard-coded default.");
      return HardCodedDefaultProfilePictureData.getInstance().getVersion(displayType); // Fall back to hard-coded default
    }
    return pictureFile;
  }

  /**
   * Looks up one stored picture by its exact file name and returns its edit version. Only a null
   * user is replaced by the visitor. When nothing is stored under that name, the call succeeds
   * only if the name equals the hard-coded default's file name; any other name raises a
   * MessageException.
   */
  public static final ProfilePictureFile getExactProfilePicture(final Context context, User_ user, final String exactFileName) throws IOException {
    if (user == null) {
      user = Engine.atoms.getVisitorUser();
    }
    ProfilePictureManager.StoredPicture storedPicture = user.getProfilePictureManager().getPicture(exactFileName);
    if (storedPicture == null) {
      final ProfilePictureManager.StoredPicture defaultPicture = HardCodedDefaultProfilePictureData.getInstance();
      if (!defaultPicture.getFileName().equals(exactFileName)) {
        // the requested file is not (or no longer) available
        throw new MessageException("Unable to retrieve the profile picture image data for user "+user.getId()+" file "+exactFileName+".");
      }
      else {
        // the requested file is the hard-coded default
        storedPicture = defaultPicture;
      }
    }
    return storedPicture.getVersion(ProfilePicture.DisplayType.EDIT);
  }

  /**
   * Same exact-name lookup for a principal, except that a null principal or an unknown name raises
   * a not-found exception, and a principal without a picture manager is treated as having no
   * stored picture.
   */
  public static final ProfilePictureFile getExactProfilePicture(final Context context, final Principal_ principal, final String exactFileName) throws IOException {
    if (principal == null)
      throw new GenericNotFoundMessageException();

    final EntityProfilePictureManager<? extends Principal_> manager = principal.getProfilePictureManager();
    ProfilePictureManager.StoredPicture storedPicture = manager == null ? null : manager.getPicture(exactFileName);
    if (storedPicture == null) {
      final ProfilePictureManager.StoredPicture defaultPicture = HardCodedDefaultProfilePictureData.getInstance();
      if (!defaultPicture.getFileName().equals(exactFileName)) {
        // the requested file is not (or no longer) available
        throw new GenericNotFoundMessageException("Unable to retrieve the profile picture image data for "+principal+" file "+exactFileName+".");
      }
      else {
        // the requested file is the hard-coded default
        storedPicture = defaultPicture;
      }
    }
    return storedPicture.getVersion(ProfilePicture.DisplayType.EDIT);
  }

  /**
   * Parses the display type and checks permission before touching any picture data, then resolves
   * the file. An IOException or runtime failure during resolution is rethrown wrapped in a runtime
   * exception, and only then are headers and body written.
   */
  private static final void sendProfilePicture(final Context context, final User_ user, final String displayTypeSpec, final String fullRequestPath, final boolean body) throws IOException, AuthenticationException {
    final ProfilePicture.DisplayType displayType = ProfilePicture.DisplayType.fromName(displayTypeSpec);

    checkProfilePicturePermissionX(context, user, displayType);

    ProfilePictureFile pictureFile;
    try {
      pictureFile = getProfilePictureFile(context, user, displayType, fullRequestPath);
    }
    catch (final IOException | RuntimeException e) {
      if (context.getSecurityManager().checkServerAdminQ())
        throw TractionRuntimeException.fromException(e);
      else
        throw TractionRuntimeException.fromException(e);
    }

    sendProfilePicture(context, body, pictureFile);
  }

  /**
   * Content type and length come from the file and are set before any body bytes, because headers
   * cannot change once output starts; with body false, as for HEAD, only headers go out.
   */
  private static void sendProfilePicture(final Context context, final boolean body, final ProfilePictureFile pictureFile) throws IOException {
    final TractionResponse response = context.getResponse();
    response.setContentType(pictureFile.getContentType());
    response.setContentLength((int)pictureFile.getByteSize());

    // cache for five years
    response.setHeader("Cache-Control", "max-age=" + (5 * 365 * 24 * 3600));

    // try-with-resources closes the input stream whether or not the copy completes.
    if (body) try (final InputStream pictureInput = pictureFile.getInputStream()) {
      IOUtil.copyToEOF(pictureInput, context.getOutputStream());
      Debug.file.println("Successfully delivered profile picture image ", pictureFile);
    }
  }


  /**
   * Principal counterpart of the user flow: parse the type, check permission, resolve with wrapped
   * failures, then write.
   */
  private static final void sendProfilePicture(final Context context, final Principal_ principal, final String displayTypeSpec, final String fullRequestPath, final boolean body) throws IOException, AuthenticationException {
    final ProfilePicture.DisplayType displayType = ProfilePicture.DisplayType.fromName(displayTypeSpec);

    checkProfilePicturePermissionX(context, principal, displayType);

    ProfilePictureFile pictureFile;
    try {
      pictureFile = getProfilePictureFile(context, principal, displayType, fullRequestPath);
    }
    catch (final IOException | RuntimeException e) {
      if (context.getSecurityManager().checkServerAdminQ())
        throw TractionRuntimeException.fromException(e);
      else
        throw TractionRuntimeException.fromException(e);
    }

    sendProfilePicture(context, body, pictureFile);
  }




  /**
   * Returns normally when access is allowed, and refusal comes as the security manager's
   * exception. Anyone may fetch non-edit versions of any user's picture; only the edit version of
   * someone else's picture needs user-admin rights over that user.
   */
  public static final void checkProfilePicturePermissionX(final Context context, final User_ user, final ProfilePicture.DisplayType displayType) throws AuthenticationException {

    // The logged-in user may always access their own profile picture.
    if (context.getUser().equals(user))
      return;

    // The visitor's profile picture is accessible to anyone.
    if (user != null && user.isVisitor())
      return;

    // The edit version of another user's picture requires user admin rights.
    if (displayType == ProfilePicture.DisplayType.EDIT) {
      context.getSecurityManager().checkUserAdminX(user);
    }
  }

  /**
   * The own-principal test runs before the null test, so a null principal is compared first and
   * only then rejected as not found. A principal with no linked user lets anyone read non-edit
   * versions and needs server-admin rights for the edit version. One with a linked user needs
   * user-admin rights over that user for the edit version.
   */
  public static final void checkProfilePicturePermissionX(final Context context, final Principal principal, final ProfilePicture.DisplayType displayType) throws AuthenticationException {

    // The current principal may always access its own profile picture.
    if (context.getPersonal().getPrincipal().equals(principal))
      return;

    if (principal == null)
      throw new GenericNotFoundMessageException();
    final User user = principal.getTractionUser();
    if (user == null) {
      if (displayType == ProfilePicture.DisplayType.EDIT) {
        // principals without a Traction user require server admin rights for the edit version
        context.getSecurityManager().checkServerAdminX();
      }
      return;
    }

    if (displayType == ProfilePicture.DisplayType.EDIT) {
      context.getSecurityManager().checkUserAdminX(user);
    }
  }

  /**
   * Edit requests address one exact stored file, named by the request path with its directories
   * stripped; all other display types go to the user's current picture.
   */
  public static final ProfilePictureFile getProfilePictureFile(final Context context, User_ user, final ProfilePicture.DisplayType displayType, final String fullRequestPath) throws IOException {
    if (displayType == ProfilePicture.DisplayType.EDIT) {
      final String exactFileName = JavaFileUtil.stripPath(fullRequestPath);
      return getExactProfilePicture(context, user, exactFileName);
    }
    else {
      return getProfilePictureFile(context, user, displayType);
    }
  }

  /**
   * For non-edit types a principal must have a custom profile picture property, or the request is
   * not found. Only a missing or invalid version of an existing property falls back to the
   * hard-coded default, unlike the user path, which also falls back when no picture is stored.
   */
  public static final ProfilePictureFile getProfilePictureFile(final Context context, final Principal_ principal, final ProfilePicture.DisplayType displayType, final String fullRequestPath) throws IOException {
    if (displayType == ProfilePicture.DisplayType.EDIT) {
      final String exactFileName = JavaFileUtil.stripPath(fullRequestPath);
      return getExactProfilePicture(context, principal, exactFileName);
    }
    else {
      if (principal == null)
        throw new GenericNotFoundMessageException();
      final ProfilePictureProperty prop = principal.getCustomProfilePicture();
      if (prop == null)
        throw new GenericNotFoundMessageException();
      final ProfilePictureFile pictureFile = prop.getVersion(displayType);
      if (pictureFile == null || !pictureFile.isValid()) {
        Debug.logWarning("Unable to validate the profile picture image ("+displayType.getName()+" version) from " + principal +"; using hard-coded default.");
        return HardCodedDefaultProfilePictureData.getInstance().getVersion(displayType); // Fall back to hard-coded default
      }
      return pictureFile;
    }
  }
  
  /**
   * Splits the path at the first slash and tries the part before it first as a numeric user ID,
   * then as a principal encoding; if neither lookup yields a result, the request is not found.
   */
  private static void handleProfilePictureRequest(final TsiServletRequest req, final TsiServletResponse res, final boolean body, final String profile, final int nextSlash) throws IOException {
    final String profileIdStr = profile.substring(0, nextSlash);
    final User_ user = getUserFromProfileIdSpec(profileIdStr);
    if (user != null) {
      handleUserProfilePictureRequest(req, res, body, profile, nextSlash, user);
      return;
    }
    final Principal_ principal = getPrincipalFromProfileIdSpec(profileIdStr);
    if (principal != null) {
      handlePrincipalProfilePictureRequest(req, res, body, profile, nextSlash, principal);
      return;
    }
    throw new GenericNotFoundMessageException();
  }

  private static final User_ getUserFromProfileIdSpec(final String profileIdSpec) {
    // Integer.MIN_VALUE marks unparseable text, so the literal -2147483648 is treated as
    // non-numeric too.
    final int userId = NativeTypeConversion.stringToInt(profileIdSpec, Integer.MIN_VALUE);
    if (userId == Integer.MIN_VALUE) // the profile ID is not a numeric user ID
      return null;
    return Engine.atoms.getUser(userId);
  }

  /**
   * An invalid user is rejected as not found before stats are counted. The exit call sits in
   * finally so every enter is matched. Runtime failures are reported here, while IOExceptions pass
   * up to process.
   */
  private static void handleUserProfilePictureRequest(final TsiServletRequest req, final TsiServletResponse res, final boolean body, final String profile, final int nextSlash, final User_ user) throws IOException {
    if (!user.isValid())
      throw new GenericNotFoundMessageException();
    final long start = Stats.profilePictures.enter();
    try {
      // For 42/picture-foo/bar.png with nextSlash 2, resource is picture-foo/bar.png, endSize is
      // 11 and the type name is foo; with no further slash the name runs to the end.
      final String resource = profile.substring(nextSlash + 1);
      if (resource.startsWith(PATH_COMPONENT_PICTURE_TYPE_PREFIX)) {
        final int endSize = resource.indexOf('/', PATH_COMPONENT_PICTURE_TYPE_PREFIX.length());
        gotoProfilePicture(req, res, user, resource.substring(PATH_COMPONENT_PICTURE_TYPE_PREFIX.length(), endSize == -1 ? resource.length() : endSize), profile, body);
      }
    }
    catch (final RuntimeException e) {
      handleError(req, res, e);
    }
    finally {
      Stats.profilePictures.exit(start);
    }
  }

  /**
   * Same as the user handler, except that the principal gets no validity check.
   */
  private static void handlePrincipalProfilePictureRequest(final TsiServletRequest req, final TsiServletResponse res, final boolean body, final String profile, final int nextSlash, final Principal_ principal) throws IOException {
    final long start = Stats.profilePictures.enter();
    try {
      final String resource = profile.substring(nextSlash + 1);
      if (resource.startsWith(PATH_COMPONENT_PICTURE_TYPE_PREFIX)) {
        final int endSize = resource.indexOf('/', PATH_COMPONENT_PICTURE_TYPE_PREFIX.length());
        gotoProfilePicture(req, res, principal, resource.substring(PATH_COMPONENT_PICTURE_TYPE_PREFIX.length(), endSize == -1 ? resource.length() : endSize), profile, body);
      }
    }
    catch (final RuntimeException e) {
      handleError(req, res, e);
    }
    finally {
      Stats.profilePictures.exit(start);
    }
  }



  @Override
  public String getServletInfo() {
    return "Traction TeamPage 'Profile' Servlet (c) Traction Software, Inc.";
  }

  /**
   * HEAD runs the full lookup and permission checks but writes no picture bytes.
   */
  protected void doHead(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, false);
  }

  protected void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }

  protected void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException {
    process(req, res, true);
  }

  /**
   * A rec parameter takes precedence over the path info, and one leading slash is removed. Every
   * failure, including errors, goes to handleError.
   */
  private final void process(final HttpServletRequest servletReq, final HttpServletResponse servletRes, boolean body) throws ServletException, IOException {
    final TsiServletRequest req = (TsiServletRequest)servletReq; // guaranteed to be a TsiServletRequest
    final TsiServletResponse res = (TsiServletResponse)servletRes;
    try {
      req.init();

      final DataParser dp = req.getDataParser();
      String profile = dp.getValue("rec");

      if (profile == null)
        profile = req.getPathInfo();

      if (profile == null)
        throw new MessageException("No profile was specified");

      profile = StringUtils.removeStart(profile, '/');
      final int nextSlash = profile.indexOf('/');

      // e.g. 42 and 42/ redirect to the profile, while 42/picture-foo goes to the picture branch.
      if (nextSlash == -1 || nextSlash == profile.length()-1) // this is a redirect
        gotoProfile(req, res, profile, body);
      else {
        handleProfilePictureRequest(req, res, body, profile, nextSlash);

      }
    }
    catch (final Throwable e) {
      handleError(req, res, e);
    }
  }


}
