package com.bralatix.sdk;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.admin.LicenseSummary;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.gwt.TractionGwtService;
import com.bralatix.sdk.http.TractionRequest;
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

import java.io.IOException;
import java.io.Reader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.atilika.kuromoji.Tokenizer;

/**
 * Represents a running Traction server.
 *
 * @see ServerSettings
 * @see Context
 */
@SDL(tag="server")
public abstract class Server {

    public abstract String getName();

    /**
     * Numeric form of the version, kept separate from the string form returned by
     * getVersionNumber(). Callers comparing versions should use this one rather than parse the
     * string.
     */
    public abstract double getVersionId();

    /**
     * Display form of the version. Nothing here requires it to match getVersionId() character for
     * character.
     */
    public abstract String getVersionNumber();

    /**
     * Exposed to SDL like the other version accessors, so its return format is part of what
     * templates can see.
     */
    public abstract String getBumpedVersion();


    /**
     * Reports event listeners as a whole, with no class name. Unlike eventListenerEnabled(String),
     * this overload is left visible to SDL.
     */
    public abstract boolean eventListenersEnabled();

    /**
     * Per-class check, marked ignore for SDL so only Java code can ask about a specific listener
     * class. The className is taken as given; what an unknown or null name yields is up to the
     * implementation.
     */
    @SDL(ignore = true)
    public abstract boolean eventListenerEnabled(String className);


    /**
     * Marked ignore for SDL, so templates cannot see whether daemons run. This differs from the
     * listener-wide flag above, which stays exposed.
     */
    @SDL(ignore = true)
    public abstract boolean daemonsEnabled();

    /**
     * Per-class daemon check, marked ignore for SDL like daemonsEnabled(). What an unknown or null
     * className returns is left to the implementation.
     */
    @SDL(ignore = true)
    public abstract boolean daemonEnabled(String className);


    /**
     * Sets the system to rebuild on next startup.
     * This flag will be reverted back to false once the next startup has occurred. 
     * It can only be executed by a user who is the system administrator.
     *
     * @param context the user context.
     * @param on true if you want the system to rebuild the next time the application begins to startup.
     * @return The previous value that was set on rebuild
     * @throws AuthenticationException if the {@code context} does not correspond to the system administrator.
     * @see #isReadOnly()
     */
    @SDL(ignore = true) 
    public abstract boolean setRebuildOnNextStartup(Context context, boolean on) throws AuthenticationException;
    
    /**
     * Restart the Traction server.
     * It can only be executed by a user with the reboot admin permission.
     *
     * @param context the user context for executing the restart.
     */
    @SDL(ignore = true) 
    public abstract void restart(Context context)
      throws AuthenticationException;
  
    /**
     * Restart the Traction server.
     * It can only be executed by a user with the reboot admin permission.
     *
     * @param context the user context for executing the restart.
     * @param force indicates whether the server should wait for all
     * operations to finish.
     */
    @SDL(ignore = true) 
    public abstract void restart(Context context, boolean force)
      throws AuthenticationException;

    /**
     * Shutdown the Traction server.
     * It can only be executed by a user with the reboot admin permission.
     *
     * @param context the user context for executing the server shutdown.
     */
    @SDL(ignore = true) 
    public abstract void shutdown(Context context)
      throws AuthenticationException;

    /**
     * Shutdown the Traction server.
     * It can only be executed by a user with the reboot admin permission.
     *
     * @param context the user context for executing the server shutdown.
     * @param force indicates whether the server should wait for all
     * operations to finish.
     */
    @SDL(ignore = true) 
    public abstract void shutdown(Context context, boolean force)
      throws AuthenticationException;

    /**
     * Clear all server caches.
     *
     * @param context the user context for executing the cache clearing.
     */
    @SDL(ignore = true) 
    public void clearCaches(Context context)
      throws AuthenticationException
    {
      // Passing the spec "*" sends a clear-everything request down the same path as a named spec.
      // CacheType.cacheNamesToTypes alone decides which caches "*" covers, so adding a CacheType
      // needs no change here. This overload does no permission check of its own. Any
      // AuthenticationException comes from the abstract Set overload, so the rule that only
      // permitted users may clear caches must be enforced there.
      clearCaches(context, CacheType.cacheNamesToTypes("*"));
    }
  
    /**
     * Clear specified server caches.
     *
     * @param context the user context for executing the cache clearing.
     * @param cacheNamesSpec the names of the caches to clear.
     */
    @SDL(ignore = true) 
    public void clearCaches(Context context, String cacheNamesSpec)
      throws AuthenticationException
    {
      // The caller's spec string is turned into a set of CacheType values before delegating. How
      // blank, null or unrecognised names are handled is decided entirely by cacheNamesToTypes,
      // not here. As with the "*" overload, authentication is left to the abstract Set overload,
      // so every entry point shares one check.
      clearCaches(context, CacheType.cacheNamesToTypes(cacheNamesSpec));
    }
  
    /**
     * Clear specified server caches.
     *
     * @param context the user context for executing the cache clearing.
     * @param cacheTypes the caches to clear.
     */
    @SDL(ignore = true) 
    public abstract void clearCaches(Context context, Set<CacheType> cacheTypes)
      throws AuthenticationException;


    /**
     * Returns true if outgoing email is enabled for this Traction instance.
     *
     * @see #checkOutgoingEmailEnabledX
     */
    @SDL(ignore = true)
    public abstract boolean checkOutgoingEmailEnabledQ();

    /**
     * Inspects the server and determines if the Traction Mail Sender has been
     * configured and enabled.
     * If Outgoing Email is not configured and/or enabled this method throws
     * MessageException.
     *
     * @see #checkOutgoingEmailEnabledQ
     */
    @SDL(ignore = true)
    public abstract void checkOutgoingEmailEnabledX(Context context)
      throws MessageException;


    /**
     * Returns true if the server is read only.
     */
    public abstract boolean isReadOnly();
    
    /**
     * Returns the reason (if any) that the server is in read only mode.
     */
    public abstract String getReadOnlyReason(Context context);
    
    /**
     * Returns LicenseRules which describes generic information about Traction
     * licensing rules, limitations and automatic downgrades.
     */
    @SDL(ignore = true)
    public abstract LicenseRules getLicenseRules();

    /**
     * Returns a LicenseSummary describing the current Traction license.
     */
    @SDL(ignore = true)
    public abstract LicenseSummary getLicenseSummary(Context context);
    
    /**
     * Returns LoginRules which describes additional things like
     * hashing method in use.
     */
    @SDL(ignore = true)
    public abstract LoginRules getLoginRules();
    
    /**
     * Returns the current settings object for this server.
     */
    @SDL(ignore = true)
    public abstract ServerSettings getSettings();

    
    /**
     * Returns the server permissions object corresponding to the current context.
     */
    @SDL(ignore = true)
    public abstract ServerPermissions getPermissions(Context context);

    /**
     * Returns the server permissions object corresponding to the supplied
     * context, for the supplied user.
     */
    @SDL(ignore = true)
    public abstract ServerPermissions getPermissions(Context context, User user);

    /**
     * Allows daily digest emails to be sent on demand
     */
    @SDL(ignore = true)
    public abstract void sendDigest(Context context)
      throws AuthenticationException;

    /**
     * Allows daily digest emails to be sent on demand
     */
    @SDL(ignore = true)
    public abstract void sendDigest(Context context, User user)
      throws AuthenticationException;

    /**
     * Forces all users to be required to change password at next successful
     * login.
     */
    @SDL(ignore = true)
    public abstract void forceAllUsersPasswordChange(Context context)
      throws AuthenticationException, SettingsChangeException;

    /** 
     * Generates and returns a new password for a user, 
     * that is not yet tied to a User.
     * 
     * @param minLength desired length of the user's password.
     */
    @SDL(ignore = true)
    public abstract String createPasswordForNewUser(int minLength);
    
    /**
     * Generates and returns a random, secure password for the user.
     */
    @SDL(ignore = true)
    public abstract String createPasswordForUser(User user, Context context, int minLength)
      throws IllegalArgumentException;
    
    /**
     *  Gets the default settings for new projects created in the system.
     */
    public abstract ProjectSettings getDefaultProjectSettings();
    
    /**
     * Gets the default preferences for newly created users in this Traction system.
     */
    public abstract UserPreferences getDefaultUserPreferences(Context context);
    
    /**
     * Sets up the log cleanup logic using the Settings.
     */
    @SDL(ignore = true)
    public abstract void setupLogCleanup();

    /**
     * Returns true if this server currently has a journal, false if it does not.
     */
    @SDL(ignore = true)
    public abstract boolean hasCurrentJournal();
    
    /**
     *  Returns the logger object for the W3C log.
     */
    @SDL(ignore = true)
    public abstract W3CLogger getW3CLogger();

    /**
     * Enables/disables user creation.
     */
    @SDL(ignore = true) 
    public abstract void setUserCreationEnabled(boolean enabled);

    /**
     * Returns true if user creation is logged in the user log.
     */
    @SDL(ignore = true) 
    public abstract boolean getUserCreationLoggingEnabled();

    /**
     * Rotates the user creation log.
     */
    @SDL(ignore = true) 
    public abstract java.io.File rotateUserCreationLog();
    
    /**
     * Returns the current caching details for this server.
     */
    @SDL(ignore = true)
    public abstract CacheDetails getCacheDetails();

    /**
     * Returns hit vs miss statistics for the permissions cache.
     */
    @SDL(ignore = true)
    public abstract PermissionsCacheStats getPermissionsCacheStats();
    
    /**
     * Returns a CryptUtil object for password generation, encryption, and other
     * related utility business. 
     * 
     * @see CryptUtil
     */
    @SDL(ignore = true)
    public abstract CryptUtil getCryptUtil();

    
    /**
     * Returns a named Icon from the icon repository.
     * 
     * @param key identifier for the icon to retrieve.
     */
    @SDL(ignore = true)
    public abstract Icon getStandardIcon(String key);

    /**
     * Returns an icon to represent a bare folder.
     */
    @SDL(ignore = true)
    public abstract Icon getFolderIcon(Dimensions<Integer> requestedDimensions);
    
    /**
     * Returns a 12 x 12 icon to represent a bare folder.
     */
    @SDL(ignore = true)
    public abstract Icon getFolderIcon12();
    
    /**
     * Returns a thumbnail which can be displayed for a given folder icon.
     * 
     * @param requestedDimensions the maximum size of the image.
     */
    @SDL(ignore = true)
    public abstract Icon getFolderThumbnail(Dimensions<Integer> requestedDimensions);
    
    /**
     * Returns an identifier for a folder icon that can be used to associate
     * a folder icon display with a folder.
     */
    @SDL(ignore = true)
    public abstract String getFolderStyleName();

    /**
     * Returns the set of configuration options corresponding to a folder icon.
     */
    @SDL(ignore = true)
    public abstract ConfiguredElement getFolderIconConfig();
    
    /**
     * Returns an Icon which represents the given extension.
     * 
     * @param extension extension to use in the search.
     */
    @SDL(ignore = true)
    public abstract Icon getAttachmentIcon(String extension, Dimensions<Integer> requestedDimensions);
    
    /**
     * Returns a 12 x 12 pixels icon which represents the given extension.
     * 
     * @param extension extension to use in the search.
     */
    @SDL(ignore = true)
    public abstract Icon getAttachmentIcon12(String extension);

    /**
     * Creates an Icon representing a thumbnail of the given extension.
     * The maximum dimensions of the thumbnail may be specified by requestedDimensions.
     */
    @SDL(ignore = true)
    public abstract Icon getAttachmentThumbnail(String extension, Dimensions<Integer> requestedDimensions);

    /**
     * Returns an identifier for an attachment icon which can be used to associate
     * an attachment icon display with an attachment.
     */
    @SDL(ignore = true)
    public abstract String getAttachmentStyleName(String extension);

    /**
     * Returns the set of configuration options corresponding to an attachment icon.
     */
    @SDL(ignore = true)
    public abstract ConfiguredElement getAttachmentIconConfig(String extension);

    /**
     * Returns the MIME type corresponding to the supplied filename extension.
     */
    @SDL(ignore = true)
    public abstract String getMimeTypeFromExtension(String extension);

    /**
     * Returns the most common extension used for files of the supplied MIME type.
     */
    @SDL(ignore = true)
    public abstract String getDefaultExtensionFromMimeType(String mimeType);

    /**
     * Returns true if the extension corresponds (typically) to an image file, e.g. jpg or png.
     */
    @SDL(ignore = true)
    public abstract boolean isImageFileExtension(String extension);

    /**
     * Returns true if the MIME type corresponds to an image file, e.g. image/jpeg or image/png.
     */
    @SDL(ignore = true)
    public abstract boolean isImageMimeType(String mimeType);

    /**
     * Cleans up after a completed request.
     */
    @SDL(ignore = true)
    public abstract void cleanUpCompletedRequest(HttpServletRequest request); 

    /**
     * Returns the Google Web Toolkit interface for the current server.
     */
    @SDL(ignore = true)
    public abstract TractionGwtService getTractionGwtService();
    
    /**
     *  Returns the XmlRpcConnector.
     */
    @SDL(ignore = true)
    public abstract XmlRpcConnector getXmlRpcConnector();
    
    /**
     * Returns the SoapConnector.
     */
    @SDL(ignore = true)
    public abstract SoapConnector getSoapConnector();
    
    /**
     * Returns to the caller the xml representation of the entity based
     * upon its type and id. 
     */
    @SDL(ignore = true)
    public abstract Reader getXmlEntityById(String type, String id) throws IOException;
    
    /**
     * Returns to the caller the xml representation of the entity based
     * upon its name. 
     */
    @SDL(ignore = true)
    public abstract Reader getXmlEntityByName(String name) throws IOException;
    
    /**
     * Creates a ProblemInfo describing the given problem for the request.
     */
    @SDL(ignore = true)
    public abstract ProblemInfo createProblemInfo(TractionRequest request, Throwable problem);
    
    /**
     * Returns strings for display, describing the password rules along with any modifications
     * for a specific user.
     *  
     * @param user
     *      The user object, can be null
     * @return The list of description strings.
     */
    @SDL(ignore = true)
    public abstract List<String> getPasswordRuleDescriptions(User user);
    
    /**
     * Translates a file path into the form used for serialization of the
     * server settings, which may use symbolic file names.
     */
    @SDL(ignore = true)
    public abstract java.io.File getSystemFilePathForSerialization(java.io.File file);

    /**
     * Translates a file path, which may use symbolic file names, into
     * its full physical path.
     */
    @SDL(ignore = true)
    public abstract java.io.File getSystemFilePathForDeserialization(java.io.File file);
    
    /**
     * Gets the logger configuration aliases for easy access to log files.
     */
    @SDL(ignore = true)
    public abstract Configuration getLogAliases();

    /**
     * Enqueue the given task for async execution. 
     */
    @SDL(ignore = true)
    public abstract void enqueueRequestTask(Context context, RequestTask task, Map<String, String> parameters, boolean backgroundTask);
  
    /**
     * Run the given task now/synchronously.
     */
    @SDL(ignore = true)
    public abstract void runRequestTask(Context context, RequestTask task, Map<String, String> parameters, boolean backgroundTask);
    
    /**
     * Returns true if Traction is currently running in developer mode.
     */
    @SDL(aliases="server.runningindevmode:server.devmode")
    public abstract boolean runningInDevMode();
    
    /**
     * Tests connection to the mail store 
     */
    @SDL(ignore=true)
    @Beta
    public abstract void testConnectionX(MailStoreSessionSettings mailStoreSessionSettings) throws MessagingException;

    /**
     * Broadcast a message to users.
     */
    @SDL(ignore=true)
    @Beta
    public abstract void broadcastMessage(Context context, String msg, int level) throws AuthenticationException, MessageException;
    
    /**
     * Returns a tokenizer that can parse japanese text.
     */
    @SDL(ignore=true)
    @Beta
    public abstract Tokenizer getKuromojiTokenizer();
    
    /**
     * Creates a ProblemInfo for the given error and response status code.
     */
    @SDL(ignore = true)
    @Beta
    public abstract ProblemInfo createProblemInfoForErrorAndResponseStatusCode(HttpServletRequest request, Throwable problem, int statusCode);
    
    /**
     * Returns true if detailed diagnostic logging is enabled.
     */
    @SDL(ignore=true)
    @Beta
    public abstract boolean isDetailedDiagnosticLoggingEnabled();
    
    /**
     * To enable or disable the SDL Live edit setting.
     * 
     * @see #isReadOnly()
     */
    @SDL(ignore=true)
    @Beta
    public abstract void setSdlLiveEditSupport(Context context, boolean enabled) throws AuthenticationException, SettingsChangeException;
    
    /**
     * Returns true if the Traction server can connect to the internet.
     */
    @SDL(tag="canconnecttointernet")
    @Beta
    public abstract boolean canConnectToInternet();
    
    /**
     * Returns the properties of the current journal.
     */
    @SDL(ignore = true)
    @Beta
    public abstract JournalProperties getCurrentJournalProperties();
    
    /**
     * Returns the date which should be used so 
     * that automatic query filtering by date limits does not occur.
     */
    @SDL(ignore = true) 
    @Beta
    public abstract Date getAllTimeFocusDate();
    
    /**
     * Tries to invalidate the sessions belonging to the given external session ids.
     * 
     * @param externalSessionIds the external session ids whose sessions should be invalidated.
     */
    @SDL(ignore=true)
    @Beta
    public abstract void tryToInvalidateExternalSessionIds(Set<String> externalSessionIds) throws IOException;
    
    /**
     * Create a mapping between a Traction session id and an externalSessionId. 
     * 
     * @param httpSessionId the Traction session id.
     * @param externalSessionId the external session id to map to.
     */
    @SDL(ignore=true)
    @Beta
    public abstract void setSessionIdMapping(String httpSessionId, String externalSessionId) throws IOException;
    
    
    /** 
     * Returns the earliest date used to support <i>"since beginning of time"</i> searches.
     * 
     * @see #getAllTimeFocusDate()
     */
    @SDL(ignore=true)
    @Beta
    public abstract Date getStartDateForAllTime();
    
    /**
     * Returns true if the given item is blocked.
     * 
     * @return true if the site has blocked the given item.
     */
    @SDL(ignore=true)
    @Beta
    public abstract boolean isBlockItem(String ipAddress);
}
