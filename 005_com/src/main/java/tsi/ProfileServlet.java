/*
 * Serves two kinds of request under one path: a bare profile id, which becomes an internal
 * redirect to the user profile page, and an id followed by a "picture-" resource, which streams
 * picture bytes. A request flows from doGet, doPost or doHead through process, which extracts the
 * profile string and splits it at the first slash. handleProfilePictureRequest resolves the id
 * first as a numeric user and then as an encoded principal. The matching sendProfilePicture checks
 * permission before it loads anything, then writes headers and, except for HEAD, the body.
 * Pictures that are missing or invalid fall back to the visitor user or a hard-coded default
 * picture.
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
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.ProfilePictureFile;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.bralatix.sdk.view.ProfilePicture.OwnershipScope;

import core.traction.Engine;
import core.traction.journal.admin.EntityProfilePictureManager;
import core.traction.journal.admin.ProfilePictureManager.StoredPicture;
import core.traction.journal.atom.User_;
import core.traction.server.RequestHandlingUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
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
 * Serves user profiles and the profile pictures of users and principals.
 */
public class ProfileServlet
    extends AbstractTractionHttpServlet
{
    private static final long serialVersionUID = -179396565646099787L;

    /**
     * Path this servlet is mounted under; picture URLs append the ownership component and a
     * "picture-" resource to it.
     */
    public static final String SERVLET_PATH = "/traction/profile/";

    /**
     * A resource after the profile id is served as a picture only when it starts with this prefix;
     * the text after it names the display type.
     */
    public static final String PATH_COMPONENT_PICTURE_TYPE_PREFIX = "picture-";

    /**
     * Accepts the form written by getOwnershipUrlPathComponent for principals: an alphanumeric
     * type name, a single alphanumeric encoding character, then the rest as the id. For example,
     * "dir_g_cn=x" gives groups "dir", "g" and "cn=x". The id may itself contain underscores,
     * because only the first two separators are fixed.
     */
    private static final Pattern PRINCIPAL_PROFILE_ID = Pattern.compile("([A-Za-z0-9]+)_([A-Za-z0-9])_(.*)");

    public ProfileServlet()
    {
    }


    /**
     * Builds the profile id path component: the user id, the encoded principal,
     * or -1 when neither applies (or for the custom default edit picture of a user).
     */
    public static final String getOwnershipUrlPathComponent(User user, Principal principal, DisplayType displayType, OwnershipScope scope)
    {
        if (user != null) {
            // A user's custom default picture in EDIT form is addressed by -1 rather than by the
            // user's id.
            if ((scope == OwnershipScope.CUSTOM_DEFAULT) && (displayType == DisplayType.EDIT))
                return NativeTypeConversion.longToString(-1L);
            else
                return NativeTypeConversion.intToString(user.getId());
        } else if (principal != null) {
            // Type name, object-type encoding part and id are joined with '_', the form that
            // PRINCIPAL_PROFILE_ID parses back.
            return StringUtil.join(ImmutableList.of(principal.getType().getName(), principal.getObjectType().getEncodingPart(), principal.getId()), '_');
        } else {
            return NativeTypeConversion.longToString(-1L);
        }
    }


    /**
     * Turns an encoded principal id from the URL back into a principal through the current user
     * directory; returns null when the spec does not match the encoded form.
     */
    @VisibleForTesting
    public static final Principal_ getPrincipalFromProfileIdSpec(String profileIdSpec)
    {
        final Matcher m = PRINCIPAL_PROFILE_ID.matcher(profileIdSpec);
        if (m.matches())
            return (Principal_) AuthProvider.getCurrentUserDirectory().createPrincipal(DefaultPrincipalEncodingParts.forParts(m.group(1), m.group(2), m.group(3)).getEncoding());
        else
            return null;
    }


    /**
     * Sends the bare profile id on as the "rec" parameter of an internal "userprofile" URL; the
     * context is closed once the redirect has been issued.
     */
    public static void gotoProfile(TsiServletRequest req, TsiServletResponse res, String profile, boolean body)
        throws IOException
    {
        try (Context_ ctx = ContextFactory.createNormal(req, res)) {
            SdkFactory sdk = ctx.getSdkFactory();

            TractionUrl url = sdk.createUrl(false, ctx);
            url.setType("userprofile");
            url.setParameter("rec", profile);
            res.sendInternalRedirect(url.toString());
        }
    }




    /**
     * Handles only user-specific pictures.
     */
    public static void gotoProfilePicture(TsiServletRequest req, TsiServletResponse res, User_ targetUser, String sizeSpec, String fullPath, boolean body)
    throws IOException
    {
        // The meter's timer is a resource, so it measures the whole send and stops when the try
        // block exits, even on failure.
        try (Context_ ctx = ContextFactory.createNormal(req, res);
             Resource runningMeter = Meter.profilePictureServeVersion.getTimer().start())
        {
            try
            {
                sendProfilePicture(ctx, targetUser, sizeSpec, fullPath, body);
            }
            catch(AuthenticationException ae)
            {
                // An authentication failure is handed back to the exception, which reacts using
                // this request's context instead of passing through the general error handler.
                ae.bail(ctx);
            }
        }
    }


    /**
     * Principal counterpart of the user overload, with the same timing and authentication
     * handling.
     */
    public static void gotoProfilePicture(TsiServletRequest req, TsiServletResponse res, Principal_ targetPrincipal, String sizeSpec, String fullPath, boolean body)
    throws IOException
    {
        try (Context_ ctx = ContextFactory.createNormal(req, res);
             Resource runningTimer = Meter.profilePictureServeVersion.getTimer().start())
        {
            try
            {
                sendProfilePicture(ctx, targetPrincipal, sizeSpec, fullPath, body);
            }
            catch(AuthenticationException ae)
            {
                ae.bail(ctx);
            }
        }
    }


    /**
     * Falls back to the visitor user for a missing or invalid user, and to the
     * hard-coded default picture when the stored picture is missing or invalid.
     */
    public static final ProfilePictureFile getProfilePictureFile(Context context, User_ user, DisplayType displayType) throws IOException
    {
        // Users that are null or invalid are served the visitor's picture instead of failing.
        if ((user == null) || !user.isValid())
            user = Engine.atoms.getVisitorUser();

        final ProfilePictureProperty prop = user.getUserDataInterpreter().getProfilePictureProperty();

        StoredPicture storedPicture = prop.getStoredPicture();
        // Without a stored picture, the hard-coded default is used, so the version lookup below
        // always has a source.
        if (storedPicture == null) {
            Debug.logWarning("Unable to retrieve the profile picture image (" + displayType.getName() + " version) corresponding to " + prop + "; using hard-coded default.");
            storedPicture = HardCodedDefaultProfilePictureData.getInstance();
        }

        final ProfilePictureFile pictureFile = storedPicture.getVersion(displayType);
        // The stored version is used only when it exists and validates; otherwise the default's
        // version of the same display type is returned.
        if ((pictureFile != null) && pictureFile.isValid())
            return pictureFile;

        Debug.logWarning("Unable to validate the profile picture image (" + displayType.getName() + " version) corresponding to " + prop + "; using hard-coded default.");
        return HardCodedDefaultProfilePictureData.getInstance().getVersion(displayType);
    }


    /**
     * Looks up a stored picture by its exact file name, as EDIT URLs carry it. A missing picture
     * is accepted only when the name equals the default picture's file name; any other name raises
     * a MessageException. The result is always the EDIT version.
     */
    public static final ProfilePictureFile getExactProfilePicture(Context context, User_ user, String exactFileName) throws IOException
    {
        if (user == null)
            user = Engine.atoms.getVisitorUser();

        StoredPicture storedPicture = user.getProfilePictureManager().getPicture(exactFileName);
        if (storedPicture == null) {
            final StoredPicture defaultPicture = HardCodedDefaultProfilePictureData.getInstance();
            if (defaultPicture.getFileName().equals(exactFileName))
                storedPicture = defaultPicture;
            else
                throw new MessageException("Unable to retrieve the profile picture image data for user " + user.getId() + " file " + exactFileName + ".");
        }

        return storedPicture.getVersion(DisplayType.EDIT);
    }


    /**
     * Principal counterpart of the exact lookup. A null principal, a principal without a picture
     * manager, or an unknown file name other than the default's all end in a not-found exception
     * rather than a visitor fallback.
     */
    public static final ProfilePictureFile getExactProfilePicture(Context context, Principal_ principal, String exactFileName) throws IOException
    {
        if (principal == null)
            throw new GenericNotFoundMessageException();

        final EntityProfilePictureManager<? extends Principal_> manager = principal.getProfilePictureManager();

        StoredPicture storedPicture =
            (manager == null) ? null : manager.getPicture(exactFileName);
        if (storedPicture == null) {
            final StoredPicture defaultPicture = HardCodedDefaultProfilePictureData.getInstance();
            if (defaultPicture.getFileName().equals(exactFileName))
                storedPicture = defaultPicture;
            else
                throw new GenericNotFoundMessageException("Unable to retrieve the profile picture image data for " + principal + " file " + exactFileName + ".");
        }

        return storedPicture.getVersion(DisplayType.EDIT);
    }


    /**
     * Checks permission, resolves the picture and outputs the binary picture data.
     */
    private static final void sendProfilePicture(Context context, User_ user, String displayTypeSpec, String fullRequestPath, boolean body) throws IOException, AuthenticationException
    {
        // The display type is parsed from the text after "picture-", for example "small" from
        // "picture-small/a.png".
        final DisplayType displayType = ProfilePicture.DisplayType.fromName(displayTypeSpec);

        // Permission is checked before any picture data is read, so a denied request never touches
        // storage.
        checkProfilePicturePermissionX(context, user, displayType);

        ProfilePictureFile pictureFile;
        try
        {
            // The request path is passed along because EDIT pictures are chosen by the file name
            // at its end.
            pictureFile = getProfilePictureFile(context, user, displayType, fullRequestPath);
        }
        catch (IOException|RuntimeException e)
        {
            if (context.getSecurityManager().checkServerAdminQ())
                throw TractionRuntimeException.fromException(e);

            throw TractionRuntimeException.fromException(e);
        }

        sendProfilePicture(context, body, pictureFile);
    }


    /**
     * Content type, length and cache headers are set before any bytes are written, because headers
     * cannot change once output starts. HEAD requests pass body=false and get the headers alone.
     */
    private static void sendProfilePicture(Context context, boolean body, ProfilePictureFile pictureFile) throws IOException
    {
        final HttpServletResponse response = context.getServletResponse();

        response.setContentType(pictureFile.getContentType());
        // The length comes from the picture's byte size narrowed to int.
        response.setContentLength((int) pictureFile.getByteSize());

        // add a header to indicate caching
        response.setHeader("Cache-Control", "max-age=157680000");

        if (body) {
            // The input stream is closed by try-with-resources after the copy, even when copying
            // fails.
            try (final InputStream pictureInput = pictureFile.getInputStream())
            {
                IOUtil.copyToEOF(pictureInput, context.getOutputStream());

                Debug.file.println("Successfully delivered profile picture image ", pictureFile);
            }
        }
    }


    /**
     * Principal counterpart of the user send: parse the display type, check permission, resolve,
     * then write.
     */
    private static final void sendProfilePicture(Context context, Principal_ principal, String displayTypeSpec, String fullRequestPath, boolean body) throws IOException, AuthenticationException
    {
        final DisplayType displayType = ProfilePicture.DisplayType.fromName(displayTypeSpec);

        checkProfilePicturePermissionX(context, principal, displayType);

        ProfilePictureFile pictureFile;
        try
        {
            pictureFile = getProfilePictureFile(context, principal, displayType, fullRequestPath);
        }
        catch (IOException|RuntimeException e)
        {
            if (context.getSecurityManager().checkServerAdminQ())
                throw TractionRuntimeException.fromException(e);

            throw TractionRuntimeException.fromException(e);
        }

        sendProfilePicture(context, body, pictureFile);
    }


    /**
     * Viewing one's own picture or the visitor's is always allowed. Non-EDIT versions of other
     * users need no check. The EDIT version of another user requires user-admin rights over that
     * user, and the check throws when they are missing.
     */
    public static final void checkProfilePicturePermissionX(Context context, User_ user, DisplayType displayType) throws AuthenticationException
    {
        if (context.getUser().equals(user))
            return;

        // The visitor's picture is always accessible
        if ((user != null) && user.isVisitor())
            return;

        if (displayType == ProfilePicture.DisplayType.EDIT)
            context.getSecurityManager().checkUserAdminX(user);
    }


    public static final void checkProfilePicturePermissionX(Context context, Principal principal, DisplayType displayType) throws AuthenticationException
    {
        // The caller's own principal is allowed before the null test, so only a null principal
        // that differs from the caller's reaches the not-found branch.
        if (context.getPersonal().getPrincipal().equals(principal))
            return;

        if (principal == null) // is not a Traction user in any way
            throw new GenericNotFoundMessageException();

        final User user = principal.getTractionUser();
        // A principal with no linked user has no user admin to check against, so editing its
        // picture needs server-admin rights instead.
        if (user == null) { // is not a Traction *user*
            if (displayType == ProfilePicture.DisplayType.EDIT)
                context.getSecurityManager().checkServerAdminX();

            return;
        }

        if (displayType == ProfilePicture.DisplayType.EDIT)
            context.getSecurityManager().checkUserAdminX(user);
    }


    /**
     * EDIT requests load the exact file named by the last path segment. Other display types take
     * the user's current picture with its fallbacks.
     */
    public static final ProfilePictureFile getProfilePictureFile(Context context, User_ user, DisplayType displayType, String fullRequestPath) throws IOException
    {
        if (displayType == DisplayType.EDIT) {
            // stripPath keeps only the final segment, for example "a.png" from
            // "42/picture-edit/a.png".
            final String exactFileName = JavaFileUtil.stripPath(fullRequestPath);
            return getExactProfilePicture(context, user, exactFileName);
        } else {
            return getProfilePictureFile(context, user, displayType);
        }
    }


    public static final ProfilePictureFile getProfilePictureFile(Context context, Principal_ principal, DisplayType displayType, String fullRequestPath) throws IOException
    {
        if (displayType == DisplayType.EDIT) {
            final String exactFileName = JavaFileUtil.stripPath(fullRequestPath);
            return getExactProfilePicture(context, principal, exactFileName);
        }

        // Unlike users, principals have no visitor fallback, so a null principal or one without a
        // custom picture is reported as not found.
        if (principal == null)
            throw new GenericNotFoundMessageException();

        final ProfilePictureProperty prop = principal.getCustomProfilePicture();
        if (prop == null) {
            throw new GenericNotFoundMessageException();
        }

        final ProfilePictureFile pictureFile = prop.getVersion(displayType);
        if ((pictureFile != null) && pictureFile.isValid())
            return pictureFile;

        // A custom picture whose version is missing or invalid still yields the default picture,
        // so only an absent property gives not found.
        Debug.logWarning("Unable to validate the profile picture image (" + displayType.getName() + " version) from " + principal + "; using hard-coded default.");
        return HardCodedDefaultProfilePictureData.getInstance().getVersion(displayType);
    }



    /**
     * nextSlash marks the end of the profile id. A numeric id is tried as a user first, so a
     * principal spec is considered only when the id does not parse as an int or names no user. If
     * neither kind resolves, the request is not found.
     */
    private static void handleProfilePictureRequest(TsiServletRequest req, TsiServletResponse res, boolean body, String profile, int nextSlash) throws IOException
    {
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


    private static final User_ getUserFromProfileIdSpec(String profileIdSpec)
    {
        // Integer.MIN_VALUE serves as the "not a number" marker, so that exact value can never
        // select a user.
        final int userId = NativeTypeConversion.stringToInt(profileIdSpec, Integer.MIN_VALUE);
        if (userId == Integer.MIN_VALUE)
            return null;

        return Engine.atoms.getUser(userId);
    }


    private static void handleUserProfilePictureRequest(TsiServletRequest req, TsiServletResponse res, boolean body, String profile, int nextSlash, final User_ user) throws IOException
    {
        // An id that parses but names an invalid user is reported as not found instead of falling
        // back to the visitor.
        if (!user.isValid()) {
            throw new GenericNotFoundMessageException();
        }

        // The stats entry is paired with exit in finally, so every path, including errors, closes
        // the measurement.
        long start = Stats.profilePictures.enter();
        try {
            final String resource = profile.substring(nextSlash + 1);
            // Only resources with the "picture-" prefix produce output here; the display type runs
            // from after the prefix to the next slash, or to the end.
            if (resource.startsWith(ProfileServlet.PATH_COMPONENT_PICTURE_TYPE_PREFIX)) {
                final int endSize = resource.indexOf('/', PATH_COMPONENT_PICTURE_TYPE_PREFIX.length());
                // For "picture-small/a.png", endSize is 13, so the display type is "small". The
                // whole profile string, not just the resource, goes on as the path.
                gotoProfilePicture(req, res, user, resource.substring(PATH_COMPONENT_PICTURE_TYPE_PREFIX.length(), (endSize == -1) ? resource.length() : endSize), profile, body);
            }
        } catch (RuntimeException e) {
            RequestHandlingUtil.handleError(req, res, e);
            return;
        } finally {
            Stats.profilePictures.exit(start);
        }
    }


    /**
     * Same parsing and stats handling as the user variant. There is no validity check, because the
     * principal was just created from the id spec.
     */
    private static void handlePrincipalProfilePictureRequest(TsiServletRequest req, TsiServletResponse res, boolean body, String profile, int nextSlash, final Principal_ principal) throws IOException
    {
        long start = Stats.profilePictures.enter();
        try {
            final String resource = profile.substring(nextSlash + 1);
            if (resource.startsWith(ProfileServlet.PATH_COMPONENT_PICTURE_TYPE_PREFIX)) {
                final int endSize = resource.indexOf('/', PATH_COMPONENT_PICTURE_TYPE_PREFIX.length());
                gotoProfilePicture(req, res, principal, resource.substring(PATH_COMPONENT_PICTURE_TYPE_PREFIX.length(), ((endSize == -1) ? resource.length() : endSize)), profile, body);
            }
        } catch (RuntimeException e) {
            RequestHandlingUtil.handleError(req, res, e);
            return;
        } finally {
            Stats.profilePictures.exit(start);
        }
    }


    @Override
    public String getServletInfo()
    {
        return "Traction TeamPage 'Profile' Servlet (c) Example Labs Ltd.";
    }

    @Override
    public void init(ServletConfig config) throws ServletException
    {
        super.init(config);
    }


    /**
     * HEAD shares GET's handling but suppresses the body, so the client still receives content
     * type and length.
     */
    @Override
    protected void doHead(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, false);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, true);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {
        process(req, res, true);
    }


    /**
     * The casts assume the container hands over the Tsi request and response wrappers. Any
     * Throwable becomes an error response, and the stream is shut down in finally on every path.
     */
    private final void process(HttpServletRequest httpRequest, HttpServletResponse httpResponse, boolean body)
        throws ServletException, IOException
    {
        TsiServletRequest req = (TsiServletRequest) httpRequest;
        TsiServletResponse res = (TsiServletResponse) httpResponse;

        try {
            // The request must be initialised before its data parser is read.
            req.init();

            final DataParser dp = req.getDataParser();

            // The profile comes from the 'rec' data item, else from the path info
            String profile = dp.getValue("rec");
            // A "rec" data item takes precedence; the path info is used only when "rec" is absent.
            if (profile == null)
                profile = req.getPathInfo();

            if (profile == null) {
                throw new MessageException("No profile was specified");
            }

            profile = StringUtils.removeStart(profile, "/");
            final int nextSlash = profile.indexOf('/');
            // A slash that is absent or only trailing means a bare profile. For example, "42/" and
            // "42" both redirect, while "42/picture-small" serves a picture.
            if ((nextSlash != -1) && (nextSlash != (profile.length() - 1))) {
                handleProfilePictureRequest(req, res, body, profile, nextSlash);
                return;
            }

            gotoProfile(req, res, profile, body);
        }
        catch (Throwable e) {
            RequestHandlingUtil.handleError(req, res, e);
            return;
        }
        finally {
            RequestHandlingUtil.shutdownStream(res);
        }
    }

}
