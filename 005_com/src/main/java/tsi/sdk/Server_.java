/*
 * Implements the server-level SDK facade as one shared instance that mostly hands work to the
 * admin, engine, configuration and icon/MIME helpers, and runs security checks before any
 * administrative action. Static helpers render the restart, shutdown and error pages through the
 * admin error template. Whether such a page polls depends on the port the request came in on and
 * on the browser's XMLHttp support. Email, self-registration and license queries come in pairs: a
 * Q form returns a boolean and an X form throws a localized exception, and the X forms are built
 * on the Q forms. Server data is read through one private helper that fetches it from the admin
 * layer on every use.
 */
package tsi.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.ProblemInfo;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.Server;
import com.bralatix.sdk.ServerSettings;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.ProjectTemplate;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.gwt.TractionGwtService;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.CompiledTemplate;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlFactory;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.CryptUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.cache.CacheStats;
import com.bralatix.sdk.util.cache.PermissionsCacheStats;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.W3CLogger;

import core.traction.Engine;
import core.traction.digest.DigestUtil;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.util.IconUtil;
import core.traction.server.ProblemInfo_;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.CLicenseInfo;
import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.admin.UserCreationLogger;
import tsi.admin.security.CSecurityInfo;
import tsi.admin.security.CServerPort;
import tsi.admin.security.SecurityAdmin;
import tsi.cache.CacheStats_;
import tsi.config.ConfigurationManager;
import tsi.config.ConfigurationUtils;
import tsi.config.LocalXmlEntity;
import tsi.file.FileManager;
import tsi.http.TsiServletRequest;
import tsi.http.w3cLogger;
import tsi.sdk.gwt.GwtServiceUtil;
import tsi.util.Crypt;
import tsi.util.LogCleanupTask;
import tsi.util.MimeUtil;
import tsi.view.URLspec;

public class Server_ extends Server {
    
    //Poll types
    /** use this constant for the <i>polltype</i> method argument if you want to disable polling. */
    public static final int NO_POLL_TYPE = -1;
    
    /** poll type used by the restart page. */
    public static final int AUTO_TRIGGER_POLL_TYPE = 0;
    
    /** poll type used by the shutdown page. */
    public static final int MANUAL_TRIGGER_POLL_TYPE = 1;

    /**
     * Created eagerly when the class loads; with the private constructor, getInstance always hands
     * out this one object.
     */
    private static final Server_ instance = new Server_();
    
    /**
     * Relative path built with the platform separator, for example config/logs/aliases.properties
     * on Unix-like systems; getLogAliases loads it cumulatively.
     */
    private static final String LOG_ALIASES_CONFIGURATION_FILE_PATH =
            "config" + File.separator + "logs" + File.separator + "aliases.properties";
    
    /**
     * Builds only the opening anchor tag, pointing at the "email" server setup page with "*" as
     * the project. The email error messages receive it and a separate "</a>" as two arguments, so
     * the translated text can wrap its own link words.
     */
    private static final String ssEmailPageATag(){
        URLspec url = new URLspec();
        url.setProj("*");
        final String tag =
            "<a href=\"" + url.getUrlgen().serverSetup(
                "email"
            ) + "\">";
        return tag;
    }
    
    /**
     * Returns the given poll type if the request came in on a configured port,
     * otherwise instructs the caller to not poll.
     */
    public static final int confirmPollType( TsiServletRequest  req, int polltype ) {
        CSecurityInfo security = SecurityAdmin.getSecurityInfo();
        // A request that arrived on none of the configured ports gets NO_POLL_TYPE, which makes
        // addPorts list explicit links to each port instead.
        if ( security.isRequestFromAnyConfiguredPort( req )) {
            //the port they are coming in on is a configured port. Poll
            return polltype;
        } else {
            //the port they are coming in on it not a Traction one. Don't Poll.
            return NO_POLL_TYPE;
        }
    }
    
    /**
     * Appends port links only when polling is off, wrapping them in one paragraph; with any other
     * poll type the message comes back unchanged. Example: port1 and port3 configured and port2
     * null gives two links, each followed by a line break, inside <p>...</p>.
     */
    private static String addPorts( int pollType, String msg ) {
        // If polling is disabled, list links to the configured ports
        if ( pollType == NO_POLL_TYPE ) {
            msg += "<p>";
            CSecurityInfo securityInfo = SecurityAdmin.getSecurityInfo();
            msg = addPort( msg, securityInfo.getPort1());
            msg = addPort( msg, securityInfo.getPort2());
            msg = addPort( msg, securityInfo.getPort3());
            msg += "</p>";
        }
        return msg;
    }
    
    /**
     * A null port adds nothing, so unconfigured slots are skipped; otherwise a link to the port's
     * URL, labelled with its display name and followed by <br>, is appended.
     */
    private static String addPort( String msg, CServerPort port ) {
        if ( port != null ) {
            msg += "<a href=\"" + port.getUrl() + "\">" + port.getDisplayName() + "</a><br>";
        }
        return msg;
    }

    /**
     * Sends the localized restarting message as an HTTP 500 page with no stack trace. It asks for
     * automatic polling only when the request came in on a configured port.
     */
    public static final void sendRestartPage( Context context )
            throws IOException {
        int pollType = confirmPollType( (TsiServletRequest) context.getRequest(), AUTO_TRIGGER_POLL_TYPE);
        String msg = i18n.core( "ssetup_general_server_restarting_message" );
        msg = addPorts( pollType, msg );

        sendErrorPage( context, msg, 500 , null, null, pollType );
    }

    /**
     * Same as the restart page, but with the manual-trigger poll type and the shutting-down
     * message.
     */
    public static final void sendShutdownPage( Context context )
            throws IOException {
        final int pollType = confirmPollType( (TsiServletRequest) context.getRequest(), MANUAL_TRIGGER_POLL_TYPE);
        String msg = i18n.core( "ssetup_general_server_shutting_down_message" );
        msg = addPorts( pollType, msg );
        sendErrorPage( context, msg, 500, null, null, pollType );
    }

    /**
     * Convenience overload that always passes NO_POLL_TYPE; the user-agent check below can only
     * lower the poll type to that, never raise it.
     */
    public static final void sendErrorPage( Context context, String message, int httpcode,
                                            String stacktrace, String feedbacklink ) throws IOException {
        sendErrorPage( context, message, httpcode, stacktrace, feedbacklink, NO_POLL_TYPE );
    }

    /**
     * Renders the admin error template into the context's writer, then flushes and closes that
     * writer, so nothing more can be written to this response afterwards.
     */
    public static final void sendErrorPage( Context context, String message, int httpcode,
                                            String stacktrace, String feedbacklink, int polltype ) throws IOException {

        SdlFactory sdl = context.getSdlFactory();
        CompiledTemplate template = sdl.createTemplate( "com.bralatix.sdl.admin.error" );
        Tag root = template.getRootBlock( sdl );
        Scope scope = sdl.createScope( template, context, root );

        // The message is optional; when it is null the template gets no message variable at all.
        if (message != null) {
            scope.setVariable("message", message);
        }
        scope.setVariable("httpcode", String.valueOf(httpcode));
        // A stack trace switches the template into bug-report mode. The feedback link is set
        // alongside it even when it is null.
        if (stacktrace != null) {
            scope.setVariable("bug_report", "true");
            scope.setVariable("stacktrace", stacktrace);
            scope.setVariable("bug_feedback_url", feedbacklink);
        }

        // A missing supports_xmlhttp property defaults to false. Polling is therefore turned off
        // for any user agent not marked as supporting XMLHttp, whatever poll type the caller asked
        // for.
        if (!NativeTypeConversion.string2boolean(context.getUserAgent().getProperty("supports_xmlhttp"), false))
            polltype = NO_POLL_TYPE;

        scope.setVariable("polltype", String.valueOf(polltype));

        PrintWriter pw = context.getWriter();
        root.eval( scope, pw );

        pw.flush();
        pw.close();
    }

    public static final Server_ getInstance(){ return instance; }

    /**
     * Private so that the eagerly built instance stays the only object.
     */
    private Server_(){};

    @Override
    public final String getName() {
        return serverDataInterpreter().getServerName();
    }

    @Override
    public final boolean setRebuildOnNextStartup( Context context, boolean rebuild )
    throws AuthenticationException {
        // The admin check throws AuthenticationException before anything changes. After it, any
        // failure from ServerAdmin is logged and reported as false rather than thrown.
        context.getSecurityManager().checkServerAdminX();
        try {
            ServerAdmin.setRebuildOnNextStartup( rebuild, context );
            return true;
        } catch( Exception e ) {
            Debug.logError( e, "Unable to set rebulid on next startup to "+rebuild );
            return false;
        }
    }

    @Override
    public final void restart( Context context ) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        // Uses the stored rebuild-on-startup setting, whereas the two-argument overload lets the
        // caller choose.
        ServerAdmin.restart( serverDataInterpreter().getRebuildOnStartup() );
    }

    @Override
    public final void restart( Context context, boolean rebuild ) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        ServerAdmin.restart( rebuild );
    }


    @Override
    public final void shutdown( Context context ) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        // Picks the rebuild flag the same way as restart, but shuts the engine down instead of
        // restarting it.
        Engine.shutdown.shutdown( serverDataInterpreter().getRebuildOnStartup() );
    }

    @Override
    public final void shutdown( Context context, boolean rebuild ) throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        Engine.shutdown.shutdown( rebuild );
    }

    @Override
    public final void clearCaches( Context context, Set<CacheType> cachetypes )
    throws AuthenticationException {
        context.getSecurityManager().checkServerAdminX();
        ServerAdmin.clearCaches( cachetypes );
    }

    @Override
    public final String getReadOnlyFormAction( TractionUrlGenerator urlgen ) {
        return ServerAdmin.getReadOnlyFormAction( urlgen );
    }

    @Override
    public final String getReadWriteFormAction( TractionUrlGenerator urlgen ) {
        return ServerAdmin.getReadWriteFormAction( urlgen );
    }

    @Override
    public final boolean eventListenersEnabled(){ return serverDataInterpreter().getEnableEventListeners(); }

    @Override
    public final boolean daemonsEnabled(){ return serverDataInterpreter().getEnableDaemons(); }

    @Override
    public final double getServerVersionID(){ return ServerAdmin.TRACTION_SERVER_VERSION_ID; }

    @Override
    public final String getServerVersionNumber(){ return "6.1"; }

    @Override
    public final String getBumpedVersionString(){ return serverDataInterpreter().getBumpedVersionString(); }

    /**
     * The strictest of the three self-registration checks. It requires the feature to be enabled,
     * outgoing email to be fully configured for the confirmation mail, and license room for
     * another active account, checked in that order and stopping at the first failure.
     */
    @Override
    public final boolean getSelfRegistrationAvailable( Context context ) {
        if ( !getSelfRegistrationEnabled( context )) {
            // Self-registration is disabled
            return false;
        }

        if ( !checkOutgoingEmailAvailableQ()) {
            // No outgoing email server is available, so we can't provide a confirmation email
            // Self-registration is disabled
            return false;
        }

        if ( !UserAdmin.licenseAllowsMoreActiveAccounts()) {
            // The currently installed license does not allow any more active user accounts
            // Self-registration is disabled
            return false;
        }

        return true;
    }

    @Override
    public final boolean getSelfRegistrationEnabled( Context context ) {
        // Reads the flag from properties with defaults applied; if neither the stored settings nor
        // the defaults set it, self-registration counts as disabled.
        GetProperty servProps = serverDataInterpreter().getPropertiesWithDefaults();
        if ( !SimpleProperties.loadBoolean(
                servProps,
                "self_registration_enabled",
                false
        )) {
            // Self-registration is disabled
            return false;
        }
        
        return true;
    }
    
    /**
     * Like getSelfRegistrationAvailable but without the outgoing email check, so it can return
     * true while no confirmation email could be sent.
     */
    @Override
    public final boolean getSelfRegistrationAllowed( Context context ){
        if ( !getSelfRegistrationEnabled( context )) {
            // Self-registration is disabled
            return false;
        }

        if ( !UserAdmin.licenseAllowsMoreActiveAccounts() ) {
            // The currently installed license does not allow any more active user accounts
            // Self-registration is disabled
            return false;
        }

        return true;
    }

    @Override
    public final boolean checkOutgoingEmailEnabledQ() {
        return serverDataInterpreter().getOutgoingEmailEnabled();
    }
    
    @Override
    public final void checkOutgoingEmailEnabledX( UserContext context ){
        // Throws only when outgoing email is switched off. Server admins get a message linking to
        // the email setup page; everyone else gets a plain message.
        if ( !checkOutgoingEmailEnabledQ() ) {
            if (context.getSecurityManager().checkServerAdminQ()) {
                throw new MailConfigurationException(
                    i18n.core(
                        "error_message_mail_configuration_smtp_disabled_for_administrator",
                        new String[] {
                            ssEmailPageATag(),
                            "</a>"
                        }
                    )
                );
            } else {
                throw new MailConfigurationException(
                    i18n.core( "error_message_mail_configuration_smtp_disabled" )
                );
            }
        }
    }

    @Override
    public final boolean checkOutgoingEmailAvailableQ() {
        // Email counts as available only when it is enabled and both the SMTP server and the
        // digest sender are non-blank. A value of only whitespace fails just as a missing one
        // does.
        final ServerDataInterpreter serverData = serverDataInterpreter();
        if ( !serverData.getOutgoingEmailEnabled() ) {
            return false;
        }
        
        GetProperty servProps = serverData.getPropertiesWithDefaults();
        String smtpAddress = SimpleProperties.loadString(
            servProps,
            "smtpserver",
            null //No default. We must find a value here. 
        );

        if ( ( smtpAddress == null ) || smtpAddress.trim().equals( "" ) ) {
            return false;
        }

        String digestSender = serverDataInterpreter().getDigestSender();
        if ( ( digestSender == null ) || digestSender.trim().equals( "" ) ) {
            return false;
        }

        return true;
    }

    @Override
    public final void checkOutgoingEmailAvailableX( UserContext context )
            throws MailConfigurationException {
        
        // Checking enabled first means a disabled mail setup reports the disabled message rather
        // than the incomplete-setup one; only an enabled but incomplete setup reaches the check
        // below.
        checkOutgoingEmailEnabledX(context);
        
        if ( !checkOutgoingEmailAvailableQ() ) {
            if (context.getSecurityManager().checkServerAdminQ()) {
                throw new MailConfigurationException(
                    i18n.core(
                        "error_message_mail_configuration_smtp_setup_incomplete_for_administrator",
                        new String[] {
                            ssEmailPageATag(),
                            "</a>"
                        }
                    )
                );
            } else {
                throw new MailConfigurationException(
                    i18n.core("error_message_mail_configuration_smtp_setup_incomplete")
                );
            }
        }
    }

    @Override
    @Deprecated
    public final boolean getAdminEmailSendAvailable( Context context ) {
        return checkOutgoingEmailAvailableQ();
    }

    @Override
    public final boolean isReadOnly() {
        return ServerAdmin.isReadOnlyJournal()    ||
               ServerAdmin.isReadOnlyServer()     ||
               ServerAdmin.isRestrictedReadOnly();
    }

    @Override
    public final String getReadOnlyReason() {
        // Conditions are tested in the same order isReadOnly combines them: journal, then server,
        // then restricted. The first match gives the text, and null comes back exactly when
        // isReadOnly would be false.
        if( ServerAdmin.isReadOnlyJournal() ) {
            return i18n.core( "readonly_journal_explanation" );
        } else if( ServerAdmin.isReadOnlyServer() ) {
            return i18n.core( "readonly_server_explanation" );
        } else if( ServerAdmin.isRestrictedReadOnly() ){
            return ServerAdmin.getRestrictedReadOnlyReason();
        } else {
            return null;
        }
    }

    @Override
    public final String getLicenseStatusDisplayMessage( Context context ) {
        // Admins and other users get differently worded status messages built from the same
        // license info.
        if( context.getSecurityManager().checkServerAdminQ() ) {
            return CLicenseInfo.getStatusDisplayMessageForAdministrator( ServerAdmin.getLicenseInfo() );
        } else {
            return CLicenseInfo.getStatusDisplayMessageForOther( ServerAdmin.getLicenseInfo() );
        }
    }

    @Override
    public final ServerSettings getSettings(){ return ServerAdmin.getServerSettings(); }

    @Override
    @Deprecated
    public final ServerSettings getServerSettings(){ return getSettings(); }

    @Override
    @Deprecated
    public final GetProperty getProperties(){ return getSettings(); }

    @Override
    @Deprecated
    public final GetProperty getRawProperties(){ return getBootstrapProperties(); }

    @Override
    public final GetProperty2 getBootstrapProperties() {
        // Bootstrap values are the stored properties with no defaults merged in, unlike the
        // getPropertiesWithDefaults reads used elsewhere here.
        return ServerAdmin.getServerDataInterpreter().getPropertiesNoDefaults();
    }

    @Override
    public final ProjectTemplate[] getProjectTemplates() {
        return ConfigurationManager.getProjectTemplates().getSelectableTemplates();
    }

    @Override
    public final void sendDigest( Context context ) throws AuthenticationException {
        // Requires both a valid browser id for this context and server admin rights. The digest
        // then runs on its own thread named admin-requested-digest, so this returns once the
        // thread starts and exceptions thrown while sending never reach the caller.
        context.getSecurityManager().checkBrowserIdX( context );
        context.getSecurityManager().checkServerAdminX();

        final Thread thread = new Thread(
            DigestUtil.getDigestSenderForServerDigestNow(),
            "admin-requested-digest"
        );
        thread.start();
    }

    @Override
    public final void forceAllUsersPasswordChange( Context context )
            throws AuthenticationException, SettingsChangeException {
        context.getSecurityManager().checkBrowserIdX( context );
        context.getSecurityManager().checkServerAdminX();
        try {
            // The acting admin's user id is passed along with the request. An IOException from the
            // user manager is rethrown as SettingsChangeException, so callers handle only the
            // declared settings error.
            Engine.admin.getUserManager().forceAllUsersPasswordChange( context.getUser().getId() );
        } catch( IOException ioException ){
            //Translate IO exceptions to settings change exceptions.
            throw new SettingsChangeException( ioException );
        }
    }
    
    @Override
    public final String createPasswordForNewUser( int requestedLength ) {
        // Generates from the server's current password rules using only the requested length, with
        // no user, unlike createPasswordForUser, which also hands the account to the rules.
        return ServerAdmin.getServerDataInterpreter().getPasswordRules()
                .generateRandomPassword( requestedLength );
    }
    
    @Override
    public final String createPasswordForUser(
        User user,
        Context context,
        int requestedLength
    ) throws IllegalArgumentException{
        // Only a non-null, valid, named account qualifies; anything else, null included, gets an
        // IllegalArgumentException with no message. The user is cast to the engine's User_ type
        // for the rules.
        if (
            (user != null) &&
            user.isValid() &&
            user.isNamedAccount()
        ){
            return ServerAdmin.getServerDataInterpreter().getPasswordRules()
                    .generateRandomPassword(
                        (User_)user,
                        requestedLength
                    );
        } else {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public final ProjectSettings getDefaultProjectSettings( Context context ) {
        return ProjectSettings_.forDefaults();
    }
    
    @Override
    public final UserPreferences getDefaultUserPreferences() {
        return UserPreferences_.forDefaults();
    }

    /**
     * Sets up log cleanup.
     */
    @Override
    public final void setupLogCleanup(){ LogCleanupTask.enqueue(); }

    @Override
    public final boolean hasCurrentJournal(){ return ServerAdmin.hasCurrentJournal(); }

    @Override
    public final Journal getCurrentJournal(){ return Engine.journal.getSdkJournal(); }

    @Override
    public final W3CLogger getW3CLogger(){ return w3cLogger.TRACTION_W3C_LOGGER; }

    @Override
    public final void setUserCreationEnabled( boolean enabled ){
        UserCreationLogger.setEnabled(enabled);
    }

    @Override
    public final boolean getUserCreationEnabled(){ return UserCreationLogger.enabled(); }

    @Override
    public final File rotateUserCreationLog(){ return UserCreationLogger.rotate(); }

    /**
     * Builds a new stats object, with false, on every call.
     */
    @Override
    public final CacheStats getCacheStats() { return new CacheStats_( false ); }

    @Override
    public final PermissionsCacheStats getPermissionsCacheStats() {
        return ServerAdmin.getJournalInfo().getPermissionsCache().getStats();
    }

    @Override
    public final CryptUtil getCryptUtil(){ return Crypt.TRACTION_CRYPTO; }
    
    @Override
    public final Icon getFolderIcon(){ return IconUtil.getFolderIcon(); }
    @Override
    public final Icon getFolderIcon12(){ return IconUtil.getFolderIcon12(); }
    @Override
    public final Icon getFolderThumbnail(){ return IconUtil.getFolderThumbnail(); }
    @Override
    public final String getFolderStyleName(){ return IconUtil.getFolderStyleName(); }
    @Override
    public ConfiguredElement getFolderIconConfig(){ return IconUtil.getFolderIconConfig(); }
    @Override
    public final Icon getAttachmentIcon( String filename ){ return IconUtil.getAttachmentIcon( filename ); }
    @Override
    public final Icon getAttachmentIcon12( String filename ){ return IconUtil.getAttachmentIcon12( filename ); }
    @Override
    public final Icon getAttachmentThumbnail( String filename ){ return IconUtil.getAttachmentThumbnail( filename ); }
    @Override
    public final String getAttachmentStyleName( String filename ){ return IconUtil.getAttachmentStyleName( filename ); }
    @Override
    public ConfiguredElement getAttachmentIconConfig( String fileName ){ return IconUtil.getAttachmentIconConfig( fileName ); }
    @Override
    public final String getMimeTypeFromExtension( String fileExtension ) {
        return MimeUtil.getMimeTypeFromExt(fileExtension);
    }
    @Override
    public final String getDefaultExtensionFromMimeType( String mimeType ){
        return MimeUtil.getExtFromMimeType( mimeType );
    }

    @Override
    public final boolean isImageFileExtension( String fileExtension ){
        // ImageUtil receives both the extension and the MIME type looked up from it.
        if (ImageUtil.isImage(
                fileExtension,
                getMimeTypeFromExtension( fileExtension )
        )) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean isImageMimeType( String mimeType ){
        return ImageUtil.isImageMimeType( mimeType );
    }

    @Override
    public final String getTempFileName(){ return FileManager.getTempName(); }

    @Override
    public final boolean componentLicensed( String componentName ) {
        // defaultString turns a null name into an empty string so the switch does not throw, and
        // the lookup further down still gets the original value. "feedreader" and "feeds" both map
        // to the feeds license, and "httpsecurity" needs allowSecure() above zero. Any name
        // matching no case is looked up among the license's other licensed components.
        switch( StringUtils.defaultString( componentName )) {
            case "fastsearch":      return ServerAdmin.getLicenseInfo().allowFast();
            case "feedreader":
            case "feeds":           return ServerAdmin.getLicenseInfo().allowFeeds();
            case "visitor":         return ServerAdmin.getLicenseInfo().allowVisitor();
            case "httpsecurity":    return ServerAdmin.getLicenseInfo().allowSecure() > 0;
            case "owner":           return ServerAdmin.getLicenseInfo().allowOwner();
            case "oracle":          return ServerAdmin.getLicenseInfo().allowOracle();
            case "rac":             return ServerAdmin.getLicenseInfo().allowRac();
            case "attivio":         return ServerAdmin.getLicenseInfo().allowAttivio();
            case "sew":             return ServerAdmin.getLicenseInfo().allowSEW();
            case "attivioplus":     return ServerAdmin.getLicenseInfo().allowAttivioPlus();
            default:
        }
        return ServerAdmin.getLicenseInfo().getOtherLicensedComponents()
                                           .contains( componentName );
    }

    @Override
    public final boolean checkHasRequiredLicenseComponentsQ( Configuration config ) {
        // Stops at the first unlicensed component; an empty requirement list returns true.
        for( String componentName : getRequiredLicenseComponents( config ))
            if( !componentLicensed( componentName ))
                return false;
        return true;
    }

    /**
     * Reads the requires_license_components list from the given configuration.
     */
    private final List<String> getRequiredLicenseComponents( Configuration config ) {
        return SimpleProperties.loadList(
            config,
            "requires_license_components"
        );
    }

    @Override
    public final void checkHasRequiredLicenseComponentsX( Configuration config ) {
        // Unlike the Q form, this checks every component, so each missing one is logged before a
        // single LicenseException is thrown. Example: a view needing feeds and oracle with neither
        // licensed logs two warnings and throws once.
        boolean failed = false;
        for( String componentName : getRequiredLicenseComponents( config )) {
            if( !componentLicensed( componentName )) {
                failed = true;
                Debug.logWarning("View " + config.getName() + " requires the missing license component " + componentName + ".");
            }
        }
        if( failed )
            throw new LicenseException( "This view is not supported by the server license." );
    }

    @Override
    public final boolean allowAttachmentSizeBytes(int byteSize) {
        // Integer division truncates to whole kilobytes: 2047 bytes is checked as 1 KB, and 1023
        // bytes as 0 KB.
        return serverDataInterpreter().allowKByteAttachment(byteSize / 1024);
    }

    @Override
    public final String getAttachmentSizeErrorMessage(FileData attachment, int byteSize) {
        // Passes the attachment's file name and the size in the same truncated kilobytes that
        // allowAttachmentSizeBytes uses.
        return serverDataInterpreter().getAttachmentErrorMsg(
                attachment.fname, byteSize / 1024);
    }

    /**
     * Fetched from ServerAdmin on every call rather than kept in a field.
     */
    private static final ServerDataInterpreter serverDataInterpreter() {
        return ServerAdmin.getServerDataInterpreter();
    }

    /** this method cleans up a request after it has been completed */
    @Override
    public void cleanUpCompletedRequest( HttpServletRequest request ) throws Throwable {
        // The request is cast to TsiServletRequest, and its context is shut down only if one was
        // attached.
        final TsiServletRequest req = (TsiServletRequest)request;
        if ( req.ctx != null ) {
            req.ctx.shutdown();
        }
    }

    @Override
    public final TractionGwtService getTractionGwtService(){ return GwtServiceUtil.TRACTION_GWT_SERVICE; }

    @Override
    public final Reader getXmlEntityById( String publicId, String systemId ) throws IOException {
        // Returns null when the XML factory knows no entity for these ids; otherwise returns a
        // reader over the local entity.
        LocalXmlEntity entity =
            ConfigurationManager.getXmlFactory().getEntityById( publicId, systemId );

        if (entity == null) {
            return null;
        }

        return entity.getReader();
    }

    @Override
    public final Reader getXmlEntityByName( String configurationName ) throws IOException {
        // Same null-when-absent rule as the id lookup, keyed by configuration name instead.
        LocalXmlEntity entity =
            ConfigurationManager.getXmlFactory().getEntityByName( configurationName );

        if (entity == null) {
            return null;
        }

        return entity.getReader();
    }

    @Override
    public final ProblemInfo createProblemInfo( TractionRequest req, Throwable t ){
        return ProblemInfo_.forError( req, t );
    }

    @Override
    public final List<String> getPasswordRuleDescriptions( User user ) {
        return ServerAdmin.getServerDataInterpreter().getPasswordRules()
                .getDescriptions( (User_) user );
    }

    @Override
    public final File getSystemFilePathForSerialization( File fileToSave ){
        // A file that maps to a home-relative path is saved under that mapped path; a file that
        // does not map is returned unchanged.
        String mappedPath = Engine.config.getHomeRelativePath( fileToSave );

        if ( mappedPath == null ) {
            return fileToSave;
        } else {
            return new File( mappedPath );
        }
    }

    @Override
    public final File getSystemFilePathForDeserialization( File fileToLoad ) {
        // Resolves the stored path string through the engine configuration's file mapping.
        return Engine.config.getMappedSystemFile( fileToLoad.getPath() );
    }

    @Override
    public final Configuration getLogAliases(){
        // Loads the aliases with the cumulative configuration loader, passing null as the second
        // argument.
        return ConfigurationUtils.loadCumulativeConfiguration(
            LOG_ALIASES_CONFIGURATION_FILE_PATH,
            null
        );
    }


}
