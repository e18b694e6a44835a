/*
 * Implements the server-wide SDK facade as one eagerly created singleton, mostly by forwarding
 * each call to the admin, engine, configuration, icon and journal services. Most settings are read
 * through a fresh ServerDataInterpreter lookup on every call, so a changed setting is seen at
 * once. Operations that change server state (restart, shutdown, cache clearing, digests, password
 * resets, broadcasts) first call checkServerAdminX on the caller's security manager and only then
 * act. The static error-page helpers build the restart, shutdown and generic error responses: each
 * one picks a poll type, adds port links where needed, and renders an SDL template into the
 * response writer.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalProperties;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerPermissions;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.LicenseRules;
import com.bralatix.sdk.admin.LicenseSummary;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.gwt.TractionGwtService;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailStoreSessionSettings;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.soap.SoapConnector;
import com.bralatix.sdk.util.CryptUtil;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.NativeFulltextContentTokenizationUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.Transformer;
import com.bralatix.sdk.util.cache.CacheDetails;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.W3CLogger;
import com.bralatix.sdk.xmlrpc.XmlRpcConnector;

import core.traction.Engine;
import core.traction.digest.DigestUtil;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.list.ListMessageService;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.ServerPermissions_;
import core.traction.sdk.admin.LicenseSummary_;
import core.traction.sdk.admin.LoginRules_;
import core.traction.sdk.util.IconUtil;
import core.traction.server.ProblemInfo_;
import core.traction.server.WebServer;
import core.traction.util.task.RequestTaskService;
import core.traction.util.task.TaskProcessor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.mail.MessagingException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.atilika.kuromoji.Tokenizer;

import tsi.admin.ServerAdmin;
import tsi.admin.UserCreationLogger;
import tsi.admin.security.CSecurityInfo;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.cache.CacheManager;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.config.LocalXmlEntity;
import tsi.config.MimeTypeManager;
import tsi.config.ParserConfiguration;
import tsi.http.TsiServletRequest;
import tsi.http.w3cLogger;
import tsi.sdk.gwt.TractionGwtServiceImpl;
import tsi.util.Crypt;
import tsi.util.LogCleanupTask;
import tsi.xml.XmlServiceUtil;

/**
 * This implementation of the Server interface is designed to be used in a Traction server.
 */
public final class Server_ extends Server {
	/**
	 * Poll-type codes passed to the error template as a string; NO_POLL_TYPE means the page does
	 * not poll and instead lists links to the configured ports.
	 */
	public static final int NO_POLL_TYPE = -1;
	
	public static final int AUTO_TRIGGER_POLL_TYPE = 0;
	
	public static final int MANUAL_TRIGGER_POLL_TYPE = 1;
	
	/**
	 * Keeps the requested poll type only when the request arrived on one of the configured ports;
	 * otherwise polling is turned off. For example, MANUAL_TRIGGER_POLL_TYPE (1) on an unlisted
	 * port becomes -1.
	 */
	public static final int confirmPollType(TsiServletRequest requestMachineContext, int polltype) {
		return SecurityAdmin.getSecurityInfo().isRequestFromAnyConfiguredPort(requestMachineContext) ? polltype : NO_POLL_TYPE;
	}
	
	/**
	 * Port links are added only when polling is off, so a client that cannot poll still has
	 * somewhere to go. A message "Restarting" with only port 1 configured becomes "Restarting<p><a
	 * href=...>name</a><br></p>".
	 */
	private static String getMessageWithLinksForEachPort(final int pollType, final String msg) {
		if (pollType == NO_POLL_TYPE) {
			final StringBuilder buff = new StringBuilder(msg);
			buff.append("<p>");
			// Ports 1 to 3 are each tried in turn; addLinkToPort skips any that are null, so
			// unconfigured ports produce no link.
			final CSecurityInfo securityInfo = SecurityAdmin.getSecurityInfo();
			addLinkToPort(buff, securityInfo.getPort1());
			addLinkToPort(buff, securityInfo.getPort2());
			addLinkToPort(buff, securityInfo.getPort3());
			buff.append("</p>");
			return buff.toString();
		} else {
			return msg;
		}
	}
	
	private static void addLinkToPort(final StringBuilder buff, final CServerPort port) {
		if (port != null) {
			buff.append("<a href=\"");
			// The URL goes through HtmlUtil.getTagAttributeValue because it sits inside a
			// double-quoted href attribute.
			buff.append(HtmlUtil.getTagAttributeValue(port.getUrl()));
			buff.append("\">");
			buff.append(port.getDisplayName());
			buff.append("</a><br>");
		}
	}
	
	/**
	 * Generate a standard response when a restart is taking place
	 * @param context
	 * @throws java.io.IOException Thrown if writing to the response stream fails
	 */
	public static final void sendRestartPage(final Context context) throws IOException {
		// A restart page asks the browser to poll again on its own, since the server comes back
		// without anyone acting.
		final int pollType = confirmPollType((TsiServletRequest)context.getRequest(), AUTO_TRIGGER_POLL_TYPE);
		final String msg = getMessageWithLinksForEachPort(pollType, i18n.core("ssetup_general_server_restarting_message"));
		sendErrorPage(context, msg, 500, null, null, pollType);
	}
	
	/**
	 * Generate a standard response when a shutdown is taking place
	 * @param context
	 * @throws IOException Thrown if writing to the response stream fails
	 */
	public static final void sendShutdownPage(final Context context) throws IOException {
		// A shutdown page uses the manual-trigger poll type, because after a shutdown the server
		// is not expected to return by itself.
		final int pollType = confirmPollType((TsiServletRequest)context.getRequest(), MANUAL_TRIGGER_POLL_TYPE);
		final String msg = getMessageWithLinksForEachPort(pollType, i18n.core("ssetup_general_server_shutting_down_message"));
		sendErrorPage(context, msg, 500, null, null, pollType);
	}
	
	/**
	 * Generate an error response from the given parameters.
	 * Provide a message (which may be null) and an HTTP code number (typically something like 404 or 500).
	 * This method replaces the reply body of the web response and thus should not be called after any
	 * real output has been performed.
	 */
	public static final void sendErrorPage(final Context context, final String message, final int httpcode, final String stacktrace, final String support_ask_link)
		throws IOException {
		// Delegates with NO_POLL_TYPE, so generic error pages never poll and, unlike the restart
		// and shutdown pages, get no port links.
		sendErrorPage(context, message, httpcode, stacktrace, support_ask_link, NO_POLL_TYPE);
	}
	
	/**
	 * Generate an error response from the given parameters.
	 * Provide a message (which may be null) and an HTTP code number (typically something like 404 or 500).
	 * This method replaces the reply body of the web response and thus should not be called after any
	 * real output has been performed.
	 */
	public static final void sendErrorPage(final Context context,
										   final String message,
										   final int httpcode,
										   final String stacktrace,
										   final String support_ask_link,
										   int polltype)
		throws IOException {
		// Renders the error through the SDL template named below; every value the template needs
		// is handed over as a string variable on its scope.
		final SdlEvaluator eval = context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.admin.error");
		final Scope scope = eval.getScope();
		// A null message leaves the variable unset, so the template's own fallback applies.
		if (message != null) {
			scope.setVariable("message", message);
		}
		scope.setVariable("httpcode", String.valueOf(httpcode));
		// The bug-report variables are set only when there is a stack trace; the support link is
		// copied as given, even if null.
		if (stacktrace != null) {
			scope.setVariable("bug_report", "true");
			scope.setVariable("stacktrace", stacktrace);
			scope.setVariable("bug_feedback_url", support_ask_link);
		}
		// Clients whose user agent does not report supports_xmlhttp (a missing property counts as
		// false) cannot poll, so any requested poll type is downgraded here after the port links
		// were already chosen.
		if (!NativeTypeConversion.string2boolean(context.getUserAgent().getProperty("supports_xmlhttp"), false)) {
			polltype = NO_POLL_TYPE;
		}
		scope.setVariable("polltype", String.valueOf(polltype));
		// The writer is flushed and closed after evaluation, which ends the response body; nothing
		// can be written to it afterwards.
		final PrintWriter out = context.getWriter();
		eval.eval(context.getWriter());
		out.flush();
		out.close();
	}
	
	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static final Server_ instance = new Server_();
	
	/**
	 * Singleton
	 */
	public static final Server_ getInstance() {
		return instance;
	}
	
	/**
	 * Looks the interpreter up on every call rather than caching it, so methods always see the one
	 * ServerAdmin currently holds.
	 */
	private static final ServerDataInterpreter serverDataInterpreter() {
		return ServerAdmin.getServerDataInterpreter();
	}
	
	/**
	 * Relative path config/logs/aliases.properties, built with the platform's path separator and
	 * read again on every getLogAliases call.
	 */
	private static final String LOG_ALIASES_CONFIGURATION_FILE_PATH = JavaFileUtil.getDescendantPathSpec("config", "logs", "aliases.properties");
	
	/**
	 * Singleton
	 */
	private Server_() {
	}
	
	@Override
	public final String getName() {
		return ServerAdmin.getServerDataInterpreter().getServerName();
	}
	
	@Override
	public final double getVersionId() {
		return ServerAdmin.TRACTION_SERVER_VERSION_ID;
	}
	
	@Override
	public final String getVersionNumber() {
		return "7.1";
	}
	
	@Override
	public final String getBumpedVersion() {
		return serverDataInterpreter().getBumpedVersionString();
	}
	
	@Override
	public final boolean eventListenersEnabled() {
		return serverDataInterpreter().getEnableEventListeners();
	}
	
	@Override
	public final boolean eventListenerEnabled(final String id) {
		return serverDataInterpreter().isListenerEnabled(id);
	}
	
	@Override
	public final boolean daemonsEnabled() {
		return serverDataInterpreter().getEnableDaemons();
	}
	
	@Override
	public final boolean daemonEnabled(final String id) {
		return serverDataInterpreter().isDaemonEnabled(id);
	}
	
	@Override
	public final boolean setRebuildOnNextStartup(final Context context, final boolean rebuild) throws AuthenticationException {
		// The permission check sits outside the try, so an AuthenticationException reaches the
		// caller; any other failure is logged and reported as false.
		context.getSecurityManager().checkServerAdminX();
		try {
			// The cast assumes the context is the server's own Context_ implementation, which
			// carries the user context ServerAdmin needs.
			ServerAdmin.setRebuildOnNextStartup(rebuild, ((Context_)context).getUserContext());
			return true;
		} catch (Exception e) {
			Debug.logError(e, "Unable to set rebulid on next startup to " + rebuild);
			return false;
		}
	}
	
	@Override
	public final void restart(final Context context) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		// Without an explicit flag, the rebuild-on-startup value already stored in the server data
		// is reused.
		ServerAdmin.restart(serverDataInterpreter().getRebuildOnStartup());
	}
	
	@Override
	public final void restart(final Context context, final boolean rebuild) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		ServerAdmin.restart(rebuild);
	}
	
	@Override
	public final void shutdown(final Context context) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		// Shutdown goes through the engine rather than ServerAdmin, again reusing the stored
		// rebuild flag when none is given.
		Engine.shutdown.shutdown(serverDataInterpreter().getRebuildOnStartup());
	}
	
	@Override
	public final void shutdown(final Context context, final boolean rebuild) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		Engine.shutdown.shutdown(rebuild);
	}
	
	@Override
	public final void clearCaches(final Context context, final Set<CacheType> cachetypes) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		ServerAdmin.clearCaches(cachetypes);
	}
	
	@Override
	public final boolean checkOutgoingEmailEnabledQ() {
		return serverDataInterpreter().smtpIsEnabled();
	}
	
	@Override
	public final void checkOutgoingEmailEnabledX(final Context context) throws MessageException {
		// this returns smtp settings or throws an exception (but we don't care about them)
		serverDataInterpreter().getSmtpSettings().checkEnabledX(context);
	}
	
	@Override
	public final boolean isReadOnly() {
		// True if any of the three read-only modes applies: read-only journal, read-only server,
		// or restricted read-only.
		return ServerAdmin.isReadOnlyJournal() || 
			   ServerAdmin.isReadOnlyServer() || 
			   ServerAdmin.isRestrictedReadOnly();
	}
	
	@Override
	public final String getReadOnlyReason(Context context) {
		// Checked in the same order as isReadOnly; once the journal and server modes are ruled
		// out, the license summary's violation reason is returned, which is meant to cover
		// restricted read-only.
		if (ServerAdmin.isReadOnlyJournal()) {
			return i18n.core("readonly_journal_explanation");
		} else if (ServerAdmin.isReadOnlyServer()) {
			return i18n.core("readonly_server_explanation");
		} else {
			return getLicenseSummary(context).getViolationReason();
		}
	}
	
	@Override
	public final LicenseRules getLicenseRules() {
		return ServerAdmin.getLicenseInfo().getRules();
	}
	
	@Override
	public final LicenseSummary getLicenseSummary(final Context context) {
		return LicenseSummary_.getInstance(context);
	}
	
	@Override
	public final LoginRules getLoginRules() {
		return LoginRules_.getInstance();
	}
	
	@Override
	public final ServerSettings getSettings() {
		return ServerAdmin.getServerSettings();
	}
	
	@Override
	public final ServerPermissions getPermissions(final Context context) {
		// Builds a new permissions view on each call around the caller's own security manager; the
		// overload below uses the named user's manager instead.
		return new ServerPermissions_(context.getSecurityManager());
	}
	
	@Override
	public final ServerPermissions getPermissions(final Context context, final User user) {
		// A null user fails at once with a NullPointerException whose message is "user".
		Objects.requireNonNull(user, "user");
		return new ServerPermissions_(context.getSecurityManager(user));
	}
	
	@Override
	public final void sendDigest(final Context context) throws AuthenticationException {
		context.getSecurityManager().checkServerAdminX();
		DigestUtil.tryToSendServerDigestNow();
	}
	
	@Override
	public final void sendDigest(final Context context, final User user) throws AuthenticationException {
		// Users may trigger their own digest with just a named account; sending one for someone
		// else requires server admin rights.
		if (context.getUser().equals(user)) {
			context.getSecurityManager().checkNamedAccountX();
		} else {
			context.getSecurityManager().checkServerAdminX();
		}
		// The cast assumes the user came from this server's own user implementation.
		DigestUtil.tryToSendServerDigestNow((User_)user);
	}
	
	@Override
	public final void forceAllUsersPasswordChange(final Context context) throws AuthenticationException, SettingsChangeException {
		context.getSecurityManager().checkServerAdminX();
		try {
			// The current user's id is passed on, and any IOException from the user manager is
			// rethrown as a SettingsChangeException.
			Engine.admin.getUserManager().forceAllUsersPasswordChange(context.getUser().getId());
		} catch (IOException e) {
			throw new SettingsChangeException(e);
		}
	}
	
	@Override
	public final String createPasswordForNewUser(final int requestedLength) {
		return ServerAdmin.getServerDataInterpreter().getPasswordRules().generateRandomPassword(requestedLength);
	}
	
	@Override
	public final String createPasswordForUser(final User user, final Context context, final int requestedLength) throws IllegalArgumentException {
		// Rejects a null user, an invalid user or a user without a named account with a
		// message-less IllegalArgumentException before any password is generated.
		if (user == null || !user.isValid() || !user.isNamedAccount()) {
            throw new IllegalArgumentException();
        }
		// Unlike createPasswordForNewUser, the user is passed to the password rules so that
		// user-specific rules can apply.
		return ServerAdmin.getServerDataInterpreter().getPasswordRules().generateRandomPassword((User_)user, requestedLength);
	}
	
	@Override
	public final ProjectSettings getDefaultProjectSettings() {
		return ProjectSettings_.forDefaults();
	}
	
	@Override
	public final UserPreferences getDefaultUserPreferences(final Context context) {
		return UserPreferences_.forDefaults((Context_)context);
	}
	
	@Override
	public final void setupLogCleanup() {
		LogCleanupTask.requestCleanup();
	}
	
	@Override
	public final boolean hasCurrentJournal() {
		return ServerAdmin.hasCurrentJournal();
	}
	
	@Override
	public final W3CLogger getW3CLogger() {
		return w3cLogger.TRACTION_W3C_LOGGER;
	}
	
	@Override
	public final void setUserCreationEnabled(final boolean enable) {
		UserCreationLogger.setEnabled(enable);
	}
	
	@Override
	public final boolean getUserCreationLoggingEnabled() {
		return UserCreationLogger.enabled();
	}
	
	@Override
	public final File rotateUserCreationLog() {
		return UserCreationLogger.rotate();
	}
	
	@Override
	public final CacheDetails getCacheDetails() {
		return CacheManager.getDetails();
	}
	
	@Override
	public final PermissionsCacheStats getPermissionsCacheStats() {
		return ServerAdmin.getJournalInfo().getPermissionsCache().getStats();
	}
	
	@Override
	public final CryptUtil getCryptUtil() {
		return Crypt.TRACTION_CRYPTO;
	}
	
	@Override
	public final Icon getStandardIcon(final String url) {
		final IconFile file = IconUtil.getStandardIconFile(url);
		// Returns null when no standard icon file matches the URL.
		return file != null ? file.getImage() : null;
	}
	
	@Override
	public final Icon getFolderIcon(final Dimensions<Integer> maxDimensions) {
		return IconUtil.getFolderIcon().getImage(maxDimensions);
	}
	
	@Override
	public final Icon getFolderIcon12() {
		return IconUtil.getFolderIcon12().getImage();
	}
	
	@Override
	public final Icon getFolderThumbnail(final Dimensions<Integer> maxDimensions) {
		return IconUtil.getFolderThumbnail().getImage(maxDimensions);
	}
	
	@Override
	public final String getFolderStyleName() {
		return IconUtil.getFolderStyleName();
	}
	
	@Override
	public ConfiguredElement getFolderIconConfig() {
		return IconUtil.getFolderIconConfig();
	}
	
	@Override
	public final Icon getAttachmentIcon(final String filename, final Dimensions<Integer> maxDimensions) {
		return IconUtil.getAttachmentIcon(filename).getImage(maxDimensions);
	}
	
	@Override
	public final Icon getAttachmentIcon12(final String filename) {
		return IconUtil.getAttachmentIcon12(filename).getImage();
	}
	
	@Override
	public final Icon getAttachmentThumbnail(String filename, final Dimensions<Integer> maxDimensions) {
		return IconUtil.getAttachmentThumbnail(filename).getImage(maxDimensions);
	}
	
	@Override
	public final String getAttachmentStyleName(final String filename) {
		return IconUtil.getAttachmentStyleName(filename);
	}
	
	@Override
	public ConfiguredElement getAttachmentIconConfig(final String filename) {
		return IconUtil.getAttachmentIconConfig(filename);
	}
	
	@Override
	public final String getMimeTypeFromExtension(final String fileExtension) {
		// Unknown extensions fall back to the default binary MIME type rather than null.
		return MimeTypeManager.getMimeTypeFromExt(fileExtension, MimeTypeManager.DEFAULT_BINARY_MIME_TYPE);
	}

	@Override
	public final String getDefaultExtensionFromMimeType(final String mimeType) {
		return MimeTypeManager.getExtFromMimeType(mimeType);
	}
	
	@Override
	public final boolean isImageFileExtension(final String fileExtension) {
		// Both the extension and the MIME type derived from it are passed, so an unknown extension
		// is judged with the binary fallback type.
		return ImageUtil.isImage(fileExtension, getMimeTypeFromExtension(fileExtension));
	}
	
	@Override
	public final boolean isImageMimeType(final String mimeType) {
		return ImageUtil.isImageMimeType(mimeType);
	}

	/**
	 * Cleanup just means to close the server-side request MachineContext when using a servlet backend.
	 */
	@Override
	public void cleanUpCompletedRequest(final HttpServletRequest request) {
		// The request must be the server's own TsiServletRequest; its machine context is closed
		// only when one was attached.
		TsiServletRequest req = (TsiServletRequest)request;
		if (req.ctx != null) {
			req.ctx.close();
		}
	}

	@Override
	public final TractionGwtService getTractionGwtService() {
		return TractionGwtServiceImpl.getInstance();
	}

	@Override
	public final XmlRpcConnector getXmlRpcConnector() {
		return XmlServiceUtil.XML_RPC_CONNECTOR;
	}
	
	@Override
	public final SoapConnector getSoapConnector() {
		return XmlServiceUtil.SOAP_CONNECTOR;
	}

	@Override
	public final Reader getXmlEntityById(String publicId, String systemId) throws IOException {
		// Returns null when no local entity matches, so a caller can fall back to its own
		// resolution.
		final LocalXmlEntity entity = ConfigurationManager.getXmlFactory().getEntityById(publicId, systemId);
		return entity == null ? null : entity.getReader();
	}
	
	@Override
	public final Reader getXmlEntityByName(String configurationName) throws IOException {
		final LocalXmlEntity entity = ConfigurationManager.getXmlFactory().getEntityByName(configurationName);
		return entity == null ? null : entity.getReader();
	}
	
	@Override
	public final ProblemInfo createProblemInfo(final TractionRequest request, final Throwable errorToReport) {
		return ProblemInfo_.forError(request, errorToReport);
	}

	@Override
	public final List<String> getPasswordRuleDescriptions(final User user) {
		return ServerAdmin.getServerDataInterpreter().getPasswordRules().getDescriptions((User_)user);
	}

	@Override
	public final File getSystemFilePathForSerialization(final File fileToSave) {
		// use the home-relative path when one exists, otherwise keep the given file
		final String mappedPath = Engine.config.getHomeRelativePath(fileToSave);
		return mappedPath == null ? fileToSave : new File(mappedPath);
	}
	
	@Override
	public final File getSystemFilePathForDeserialization(final File fileToLoad) {
		// Unlike the serialization mapping, the result here comes straight from the engine
		// configuration with no fallback to the given file.
		return Engine.config.getMappedSystemFile(fileToLoad.getPath());
	}
	
	/**
	 * re-read config each time
	 */
	@Override
	public final Configuration getLogAliases() {
		// Loads the cumulative configuration for the aliases path, so several configuration layers
		// are combined.
		return ConfigurationUtils.loadCumulativeConfiguration(LOG_ALIASES_CONFIGURATION_FILE_PATH);
	}
	
	@Override
	public final void enqueueRequestTask(final Context context, final RequestTask task, final Map<String,String> consumableParams, final boolean logQueueHeartbeat) {
		// Queues the task on the general processor under the context user, with the read-write
		// form action; the task runs later, in queue order.
		TaskProcessor.getGeneralProcessor(logQueueHeartbeat).enqueue(task, ((Context_)context).user(), TractionUrlGenerator.getReadWriteFormAction(), consumableParams);
	}
	
	@Override
	public final void runRequestTask(final Context context, final RequestTask task, final Map<String,String> consumableParams, final boolean logQueueHeartbeat) {
		// Starts the task in its own thread under the context user, with the read-only form
		// action, instead of queuing it on the general processor.
		RequestTaskService.enqueueInSeparateThreadAsUser(((Context_)context).user(), task, TractionUrlGenerator.getReadOnlyFormAction(), consumableParams, logQueueHeartbeat);
	}

	@Override
	public final boolean runningInDevMode() {
		// Reflects the dev flag from the engine's startup arguments.
		return Engine.startup.getArguments().dev;
	}

	@Override
	public final void testConnectionX(final MailStoreSessionSettings sessionSettings) throws MessagingException {
		try {
			// Picks the mail store protocol for these settings, builds a connection factory and
			// opens a test connection; a failure surfaces as MessagingException.
			ConfigurationManager.getMailProtocols().getMailStoreProtocol(sessionSettings).createMailStoreConnectionFactory(sessionSettings).testConnection();
		} catch (ConfigurationException e) {
			// Configuration problems are also turned into a MessagingException, with the cause
			// kept, so callers deal with a single exception type.
			throw new MessagingException("There seems to be a problem with the connection settings for this mailbox: " + e.getMessage(), e);
		}
	}

	@Override
	public final void broadcastMessage(final Context context, final String message, int secondsBeforeAutoHide) throws AuthenticationException {
		// A blank or null message fails with MessageException before any permission check; only a
		// non-blank message needs server admin rights.
		if (StringUtils.isNotBlank(message)) {
			context.getSecurityManager().checkServerAdminX();
			// convert html to plain-text
			final String textOnly = Transformer.htmlToTextOnlyForHtml().transform(message);
			// Sends the text as a status message with target value -2, and it hides after the
			// given number of seconds.
			ListMessageService.getInstance().sendStatusMessage(-2, textOnly, secondsBeforeAutoHide);
		} else {
			throw new MessageException("No message specified.");
		}
	}
	
	@Override
	public final Tokenizer getKuromojiTokenizer(){
		return NativeFulltextContentTokenizationUtil.getKuromojiTokenizer();
	}

	@Override
	public final ProblemInfo createProblemInfoForErrorAndResponseStatusCode(final HttpServletRequest request, final Throwable errorToReport, final int responseCode) {
		return ProblemInfo_.forErrorAndResponseStatusCode(request, errorToReport, responseCode);
	}
	
	@Override
	public final boolean isDetailedDiagnosticLoggingEnabled() {
		return serverDataInterpreter().isDetailedDiagnosticLoggingEnabled();
	}

	@Override
	public final void setSdlLiveEditSupport(final Context context, final boolean enabled) throws AuthenticationException,
			SettingsChangeException {
		// Sets the sdl_live boolean in a new settings change, which takes effect only when submit
		// is called.
		final ServerSettingsChange change = context.getSdkFactory().createServerSettingsChange();
		change.getPropStore().putBooleanProperty("sdl_live", enabled);
		change.submit();
	}
	
	@Override
	public final boolean canConnectToInternet() {
		return serverDataInterpreter().canAssumeInternetConnection();
	}
	
	@Override
	public final JournalProperties getCurrentJournalProperties() {
		return Engine.journal.getJournalProperties();
	}
	
	@Override
	public final Date getAllTimeFocusDate() {
		// Returns null when the engine has no journal; getStartDateForAllTime below reads the same
		// date without this guard.
		if (Engine.hasJournal()) {
			return Engine.journal.getFirstEntryDate();
		} else {
			return null;
		}
	}
	
	@Override
    public void tryToInvalidateExternalSessionIds(final Set<String> identifiers) throws IOException {
        // Expires the mappings for the given external identifiers and then invalidates the
        // sessions held as values of the returned map.
        final Map<String,String> sessionIds = Engine.journal.getExternalSessionIdManager().expireExternalSessionIds(identifiers);
        WebServer.getInstance().getSessionAdminOperations().invalidate(sessionIds.values());
    }
	
	@Override
	public final void setSessionIdMapping(final String externalSessionId, final String internalSessionId) throws IOException {
		// Records the pairing that tryToInvalidateExternalSessionIds later looks up by external
		// id.
		Engine.journal.getExternalSessionIdManager().setSessionIdMapping(externalSessionId, internalSessionId);
	}	

	@Override
	public final Date getStartDateForAllTime() {
		return Engine.journal.getFirstEntryDate();
	}
	
	@Override
	public final boolean isBlockItem(String string) {
		// Returns true exactly when the parser configuration reports BlockTagType.NONE for the
		// given tag; every other block tag type gives false.
		if (ParserConfiguration.getInstance().getEncloseInBlockTag(string) == ParserConfiguration.BlockTagType.NONE) {
			return true;
		}
		return false;
	}
}
