package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.admin.LicenseSummary;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.gwt.TractionGwtService;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.sdl.SDL;
import com.bralatix.sdk.soap.SoapConnector;
import com.bralatix.sdk.util.CryptUtil;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.W3CLogger;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.atilika.kuromoji.Tokenizer;

/**
 * Traction Server Instance.
 */
@SDL(tag="server")
public abstract class Server {

    /**
     * Fetch the configured name of the server.
     *
     * @return the server name
     */
    public abstract String getName();

    /**
     * Fetch the numeric server version id.
     *
     * @return the version id
     */
    public abstract double getVersionId();

    /**
     * Fetch the full server version number.
     *
     * @return the full version number
     */
    public abstract String getVersionNumber();

    /**
     * Fetch the bumped server version.
     *
     * @return the bumped version
     */
    public abstract String getBumpedVersion();

    /**
     * Global switch for event listeners. The per-listener check follows below.
     */
    public abstract boolean eventListenersEnabled();

    /**
     * Fetch a flag indicating whether a particular event listener is enabled.
     *
     * @param listenerName the event listener name
     * @return whether the listener is enabled
     */
    @SDL(ignore=true)
    public abstract boolean eventListenerEnabled(String listenerName);

    /**
     * Global switch for daemons. It is excluded from SDL like the other administrative calls.
     */
    @SDL(ignore=true)
    public abstract boolean daemonsEnabled();

    /**
     * Per-daemon counterpart of daemonsEnabled, looked up by name.
     */
    @SDL(ignore=true)
    public abstract boolean daemonEnabled(String daemonName);

    /**
     * Set whether the server rebuilds on its next startup.
     *
     * @param context the Context to use
     * @param rebuild the value to set
     * @return the resulting flag value
     * @throws AuthenticationException when the user does not have permission to set the flag
     */
    @SDL(ignore=true)
    public abstract boolean setRebuildOnNextStartup(Context context, boolean rebuild)
           throws AuthenticationException;

    /**
     * Restarts the server. It declares AuthenticationException, so the context user's permission
     * may be refused.
     */
    @SDL(ignore=true)
    public abstract void restart(Context arena)
           throws AuthenticationException;

    /**
     * Restart variant taking a wait flag that is passed through to the implementation.
     */
    @SDL(ignore=true)
    public abstract void restart(Context arena, boolean wait)
           throws AuthenticationException;

    /**
     * Shuts the server down. It declares AuthenticationException, so the context user's permission
     * may be refused.
     */
    @SDL(ignore=true)
    public abstract void shutdown(Context arena)
           throws AuthenticationException;

    /**
     * Shutdown variant taking a wait flag that is passed through to the implementation.
     */
    @SDL(ignore=true)
    public abstract void shutdown(Context arena, boolean wait)
           throws AuthenticationException;

    /**
     * Clear all of the server caches ("*").
     *
     * @param context attention setting
     * @throws AuthenticationException if the user may not clear caches
     */
    @SDL(ignore=true)
    public void clearCaches(Context context)
           throws AuthenticationException {
        // The "*" spec is passed to CacheType.cacheNamesToTypes, matching the "*" named in the
        // javadoc for this overload.
        Set<CacheType> allCacheTypes = CacheType.cacheNamesToTypes("*");
        // All clearCaches overloads funnel into the Set form, so any permission check or logging
        // belongs in that one abstract method.
        clearCaches(context, allCacheTypes);
    }

    /**
     * Clear a set of the server caches.
     *
     * @param context attention setting
     * @param cacheNamesSpec specification of the cache names
     * @throws AuthenticationException if the user may not clear caches
     */
    @SDL(ignore=true)
    public void clearCaches(Context context, String cacheNamesSpec)
           throws AuthenticationException {
        // The spec string is turned into CacheType values before any cache is touched.
        Set<CacheType> cacheNames = CacheType.cacheNamesToTypes(cacheNamesSpec);
        // Delegates to the abstract Set overload.
        clearCaches(context, cacheNames);
    }

    /**
     * Single point that actually clears caches. The two overloads above reach it only after
     * converting their spec strings.
     */
    @SDL(ignore=true)
    public abstract void clearCaches(Context context, Set<CacheType> cacheNames)
           throws AuthenticationException;

    /**
     * @return true when outgoing email is enabled
     */
    @SDL(ignore=true)
    public abstract boolean checkOutgoingEmailEnabledQ();

    /**
     * @throws MessageException when outgoing email is not enabled
     */
    @SDL(ignore=true)
    public abstract void checkOutgoingEmailEnabledX(Context context)
           throws MessageException;

    /**
     * True when the server is in read-only mode.
     */
    public abstract boolean isReadOnly();

    /**
     * Text explaining why the server is read-only, resolved in the given context.
     */
    public abstract String getReadOnlyReason(Context context);

    /**
     * License rules for the server. Excluded from SDL.
     */
    @SDL(ignore=true)
    public abstract LicenseRules getLicenseRules();

    /**
     * License summary as seen from the given context.
     */
    @SDL(ignore=true)
    public abstract LicenseSummary getLicenseSummary(Context context);

    /**
     * Login rules for the server. Excluded from SDL.
     */
    @SDL(ignore=true)
    public abstract LoginRules getLoginRules();

    /**
     * Server-wide settings object.
     */
    @SDL(ignore=true)
    public abstract ServerSettings getSettings();

    /**
     * Server-level permissions of the context user.
     */
    @SDL(ignore=true)
    public abstract ServerPermissions getPermissions(Context context);

    /**
     * Server-level permissions of targetUser, evaluated within the given context.
     */
    @SDL(ignore=true)
    public abstract ServerPermissions getPermissions(Context context, User targetUser);

    /**
     * Send the mail digest.
     *
     * @param arena the server and user context
     * @throws AuthenticationException if the context user lacks permission
     */
    @SDL(ignore=true)
    public abstract void sendDigest(Context arena)
           throws AuthenticationException;

    /**
     * Send a mail digest for one user.
     *
     * @param context the user context the operation is from
     * @param target the user whose mail digest should be sent
     * @throws AuthenticationException if the context user lacks permission
     */
    @SDL(ignore=true)
    public abstract void sendDigest(Context context, User target)
           throws AuthenticationException;

    /**
     * Force all users to change their passwords.
     *
     * @throws AuthenticationException when the context user lacks permission
     * @throws SettingsChangeException when the settings change fails
     */
    @SDL(ignore=true)
    public abstract void forceAllUsersPasswordChange(Context arena)
           throws AuthenticationException, SettingsChangeException;

    /**
     * Construct a password for a new user.
     *
     * @param lengthOfNextPassword the length of the password
     */
    @SDL(ignore=true)
    public abstract String createPasswordForNewUser(int lengthOfNextPassword);

    /**
     * Construct a password for the given user.
     *
     * @param user the target for which the password will be generated
     * @param context the Context of the call
     * @param lengthOfNextPassword the length of the password
     * @throws IllegalArgumentException if the arguments are not acceptable
     */
    @SDL(ignore=true)
    public abstract String createPasswordForUser(User user, Context context, int lengthOfNextPassword)
           throws IllegalArgumentException;

    /**
     * Defaults used for project settings.
     */
    public abstract ProjectSettings getDefaultProjectSettings();

    /**
     * Default user preferences, resolved in the given context.
     */
    public abstract UserPreferences getDefaultUserPreferences(Context arena);

    /**
     * Sets up cleanup of logs. Excluded from SDL.
     */
    @SDL(ignore=true)
    public abstract void setupLogCleanup();

    /**
     * @return true if there is a current Journal
     */
    @SDL(ignore=true)
    public abstract boolean hasCurrentJournal();

    /**
     * @return the current Journal
     */
    @SDL(ignore=true)
    public abstract Journal getCurrentJournal();

    /**
     * Logger for W3C-format logs.
     */
    @SDL(ignore=true)
    public abstract W3CLogger getW3CLogger();

    /**
     * Enable or disable user creation.
     *
     * @param enable the new setting
     */
    @SDL(ignore=true)
    public abstract void setUserCreationEnabled(boolean enable);

    /**
     * Reports whether user-creation logging is on. It pairs with rotateUserCreationLog below.
     */
    @SDL(ignore=true)
    public abstract boolean getUserCreationLoggingEnabled();

    /**
     * Rotate the user creation log.
     *
     * @return the log file
     */
    @SDL(ignore=true)
    public abstract File rotateUserCreationLog();

    /**
     * Details about the server caches, for inspection.
     */
    @SDL(ignore=true)
    public abstract CacheDetails getCacheDetails();

    /**
     * Statistics for the permissions cache.
     */
    @SDL(ignore=true)
    public abstract PermissionsCacheStats getPermissionsCacheStats();

    /**
     * Cryptographic helper for the server.
     */
    @SDL(ignore=true)
    public abstract CryptUtil getCryptUtil();

    /**
     * Standard icon looked up by leaf name.
     */
    @SDL(ignore=true)
    public abstract Icon getStandardIcon(String leafName);

    /**
     * Folder icon at the requested size. The 12 variant below takes no size.
     */
    @SDL(ignore=true)
    public abstract Icon getFolderIcon(Dimensions<Integer> size);

    /**
     * Folder icon with no size argument, unlike getFolderIcon.
     */
    @SDL(ignore=true)
    public abstract Icon getFolderIcon12();

    /**
     * Folder thumbnail at the requested size.
     */
    @SDL(ignore=true)
    public abstract Icon getFolderThumbnail(Dimensions<Integer> size);

    /**
     * Style name for folders.
     */
    @SDL(ignore=true)
    public abstract String getFolderStyleName();

    /**
     * Configured element for the folder icon.
     */
    @SDL(ignore=true)
    public abstract ConfiguredElement getFolderIconConfig();

    /**
     * Attachment icon chosen from the file name, at the requested size.
     */
    @SDL(ignore=true)
    public abstract Icon getAttachmentIcon(String nameOfFile, Dimensions<Integer> size);

    /**
     * Attachment icon chosen from the file name, with no size argument.
     */
    @SDL(ignore=true)
    public abstract Icon getAttachmentIcon12(String nameOfFile);

    /**
     * Attachment thumbnail chosen from the file name.
     */
    @SDL(ignore=true)
    public abstract Icon getAttachmentThumbnail(String nameOfFile, Dimensions<Integer> imageSize);

    /**
     * Style name for an attachment, chosen from its file name.
     */
    @SDL(ignore=true)
    public abstract String getAttachmentStyleName(String nameOfFile);

    /**
     * Icon configuration for an attachment. It is keyed by extension, while the methods above take
     * a whole file name.
     */
    @SDL(ignore=true)
    public abstract ConfiguredElement getAttachmentIconConfig(String extension);

    /**
     * Fetch the mime type corresponding to the given file extension.
     *
     * @param extension the file extension
     */
    @SDL(ignore=true)
    public abstract String getMimeTypeFromExtension(String extension);

    /**
     * Fetch the default file extension for the given mime type.
     *
     * @param mimeType the mime type of the file
     * @return the default extension for the type
     */
    @SDL(ignore=true)
    public abstract String getDefaultExtensionFromMimeType(String mimeType);

    /**
     * Determine whether the given extension is for an image file.
     *
     * @param wantedExtension the extension to be tested
     * @return true if the extension is an image file extension
     */
    @SDL(ignore=true)
    public abstract boolean isImageFileExtension(String wantedExtension);

    /**
     * Determine whether the given mime type is an image type.
     *
     * @param wantedType the mime type to be tested
     * @return true if the type is an image type
     */
    @SDL(ignore=true)
    public abstract boolean isImageMimeType(String wantedType);

    /**
     * Clean up at the end of a completed request.
     */
    @SDL(ignore=true)
    public abstract void cleanUpCompletedRequest(HttpServletRequest request);

    /**
     * @return the {@link TractionGwtService} instance
     */
    @SDL(ignore=true)
    public abstract TractionGwtService getTractionGwtService();

    /**
     * @return the {@link XmlRpcConnector} instance
     */
    @SDL(ignore=true)
    public abstract XmlRpcConnector getXmlRpcConnector();

    /**
     * @return the {@link SoapConnector} instance
     */
    @SDL(ignore=true)
    public abstract SoapConnector getSoapConnector();

    /**
     * Fetch the XML for an entity by id.
     *
     * @param type the entity's type
     * @param id the entity id
     * @return a reader for the XML
     * @throws IOException when the XML cannot be read
     */
    @SDL(ignore=true)
    public abstract Reader getXmlEntityById(String type, String id)
           throws IOException;

    /**
     * Reads entity XML by name alone. The id-based form above also needs a type.
     */
    @SDL(ignore=true)
    public abstract Reader getXmlEntityByName(String name)
           throws IOException;

    /**
     * Construct a ProblemInfo for a request and its problem.
     *
     * @param request the request
     * @param originalException the problem to report
     *
     * @return the new ProblemInfo instance
     */
    @SDL(ignore=true)
    public abstract ProblemInfo createProblemInfo(
           TractionRequest request,
           Throwable originalException);

    /**
     * Fetch descriptions of the password rules for the given user.
     *
     * @param u the user that will be having a password set
     * @return the rule descriptions
     */
    @SDL(ignore=true)
    public abstract List<String> getPasswordRuleDescriptions(User u);

    /**
     * Maps a file name to the system path used when serializing.
     */
    @SDL(ignore=true)
    public abstract File getSystemFilePathForSerialization(File fileName);

    /**
     * Maps a file name to the system path used when deserializing.
     */
    @SDL(ignore=true)
    public abstract File getSystemFilePathForDeserialization(File fileName);

    /**
     * Configuration holding the log aliases.
     */
    @SDL(ignore=true)
    public abstract Configuration getLogAliases();

    /**
     * Queue a request task for execution.
     *
     * @param context the Context of the task
     * @param task the task body
     * @param dataItems data items for the task
     * @param flag the flag passed on to the implementation
     */
    @SDL(ignore=true)
    public abstract void enqueueRequestTask(
           Context context,
           RequestTask task,
           Map<String, String> dataItems,
           boolean flag);

    /**
     * Runs a request task. It takes the same arguments as enqueueRequestTask, the queuing form
     * just above.
     */
    @SDL(ignore=true)
    public abstract void runRequestTask(
           Context context,
           RequestTask task,
           Map<String, String> dataItems,
           boolean flag);

    //------------------------------

    @SDL(aliases="server.runningindevmode:server.devmode")
    public abstract boolean runningInDevMode();

    //------------------------------

    @SDL(ignore=true)
    @Beta
    public abstract void testConnectionX(MailStoreSessionSettings sessionSettings)
           throws MessagingException;

    /**
     * Broadcasts a message to users. The display duration is passed through as an int, and the
     * call may throw for lack of permission or for a messaging failure.
     */
    @SDL(ignore=true)
    @Beta
    public abstract void broadcastMessage(Context context, String message, int messageDisplayDuration)
           throws AuthenticationException, MessageException;

    /**
     * @return the Kuromoji tokenizer
     */
    @SDL(ignore=true)
    @Beta
    public abstract Tokenizer getKuromojiTokenizer();

    /**
     * Builds a ProblemInfo from a raw servlet request and an explicit HTTP status code, not from a
     * TractionRequest.
     */
    @SDL(ignore=true)
    @Beta
    public abstract ProblemInfo createProblemInfoForErrorAndResponseStatusCode(
            HttpServletRequest request,
            Throwable cause,
            int responseStatusCode);

    /**
     * @return true when detailed diagnostic logging is enabled
     */
    @SDL(ignore=true)
    @Beta
    public abstract boolean isDetailedDiagnosticLoggingEnabled();
}
