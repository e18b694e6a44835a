package core.traction.sdk.security;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.ObjectsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.AbstractFileInternal;
import core.traction.sdk.LocalFile;

import java.io.File;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.Strings;

import tsi.admin.ServerAdmin;
import tsi.file.FileRequestHandlerBuilder;
import tsi.http.TsiServletRequest;
import tsi.sdk.TractionSecurityManager_;

/**
 * Utility class for determining the complex logic involved in deciding if a user has
 * permission to access the shared file (or to empty directories within the repositories
 * area).
 */
public final class FilePermission {

    // request header telling that missing parent collections are being created
    private static final String HEADER_NAME_PARENTS = "X-Slide-Parents";

    public static interface RequestAttributes{
        String getMethod();
        String getPathInfo();
        boolean wasSecureAuthBypass();
        Object getAttribute(String name);
        boolean isCreatingParents();
        boolean canUseLocalFileResources();
    };
    
    private static final RequestAttributes NO_REQUEST_ATTRIBUTES = new RequestAttributes() {

        @Override
        public final String toString() {
            return "[no request]";
        }
        
        @Override
        public final String getMethod() {
            return "";
        }

        @Override
        public final String getPathInfo() {
            return null;
        }

        @Override
        public final boolean wasSecureAuthBypass() {
            return true;
        }

        @Override
        public final Object getAttribute(final String name) {
            return null;
        }

        @Override
        public final boolean isCreatingParents() {
            return false;
        }

        @Override
        public final boolean canUseLocalFileResources() {
            return false;
        }

    };

    private static final class TsiServletRequestAttributes implements RequestAttributes {
        private final TsiServletRequest req;

        private TsiServletRequestAttributes(final TsiServletRequest req) {
            Objects.requireNonNull(req, "request");
            this.req = req;
        }

        @Override
        public final String getMethod() {
            return ObjectUtils.getIfNull(req.getMethod(), "");
        }

        @Override
        public final String getPathInfo() {
            return req.getPathInfo();
        }

        @Override
        public final boolean wasSecureAuthBypass() {
            return req.wasSecureAuthBypass;
        }

        @Override
        public final Object getAttribute(final String name) {
            return req.getAttribute(name);
        }

        @Override
        public final boolean isCreatingParents() {
            return "true".equalsIgnoreCase(req.getHeader(HEADER_NAME_PARENTS));
        }

        @Override
        public final boolean canUseLocalFileResources() {
            if (req.ctx == null) {
                return false;
            }
            return req.ctx.canUseLocalFileUrls();
        }

        @Override
        public final String toString() {
            return getMethod() + " " + ObjectUtils.getIfNull(getPathInfo(), "[no path]");
        }

    }

    private static enum PermissionsClass {
        
        // the tsi logos and icons
        SYSTEM_LOGOS_AND_ICONS, // everyone can read files, system modify can write
        // other public system files (tsi area, favicon.ico, README, etc)
        SYSTEM_GENERAL, // everyone can read files, system modify can write
        SYSTEM_LOGS,
        SYSTEM_LICENSE,
        SYSTEM_LIB,
        SYSTEM_SECURITY_DATA, // settings/security
        SYSTEM_WORKING_DIRECTORY,
        SYSTEM_HOME_DIRECTORY, // non-specific top-level path in install dir
        SYSTEM_OTHER, // default for files/dirs/urls we dont expect to exist
        
        PUB,
        
        // root collections like "/db", "/share", "/db/share"
        REPOSITORIES_ROOT,
        // a shared dir in the file system
        REPOSITORY_FS_PROJECT_SHARE,
        // attachments shared out by webdav as "/db/share/..."
        REPOSITORY_PROJECT_SHARE,
        REPOSITORY_HISTORY,
        REPOSITORY_ATTACHMENTS,
        REPOSITORY_TEST,
        
        TEMP_FILE,
        
        REPOSITORY_OTHER,
        
        // in the area of the current journal
        JOURNAL_LOCAL,
        
        LOCAL_FILE_RESOURCE,
        
        // invalid URL
        INVALID;
    }
    
    private static enum SharePermission {
        READ('F'),
        WRITE('W'),
        MODIFY('M'),
        ERASE('M');

        private final char naturalPermChar;
        private SharePermission(final char naturalPermChar) {
            this.naturalPermChar = naturalPermChar;
        }
        
        public final Permission getPermissionForTest() {
            return Permission.getPermission(naturalPermChar);
        }
    }

    private static final Set<Permission> projectShareFilePermissions() {
        return EnumSet.of(
                Permission.SHARE_READ,
                Permission.SHARE_WRITE,
                Permission.SHARE_MODIFY
        );
    }

    private static final Set<Permission> authorOrEditPermissions() {
        return EnumSet.of(
                Permission.AUTHOR,
                Permission.AUTHOR_EMAIL,
                Permission.COMMENT,
                Permission.EDIT
        );
    }

    private static final SharePermission perm2projectShareFilePerm(final Permission permission){
        if (permission == null) {
            return null;
        }

        SharePermission sharePerm;
        switch (permission) {
        case READ -> sharePerm = SharePermission.READ;
        case READ_DRAFTS -> sharePerm = SharePermission.READ;
        case SHARE_READ -> sharePerm = SharePermission.READ;
        case AUTHOR -> sharePerm =  SharePermission.WRITE;
        case AUTHOR_EMAIL -> sharePerm = SharePermission.WRITE;
        case SHARE_WRITE -> sharePerm =  SharePermission.WRITE;
        case EDIT_LOCKED -> sharePerm = SharePermission.MODIFY;
        case EDIT -> sharePerm = SharePermission.MODIFY;
        case EDIT_OWN -> sharePerm = SharePermission.MODIFY;
        case SHARE_MODIFY -> sharePerm =  SharePermission.MODIFY;
        case ERASE -> sharePerm = SharePermission.ERASE;
        case ERASE_OWN -> sharePerm = SharePermission.ERASE;
        default -> sharePerm = null;
        }
        return sharePerm;
    }

    /**
     * Tells whether the url part looks like a single project name or id.
     * 
     * @param urlPart url part, should be name or idstring component
     * 
     * @return true if urlPart is non-empty and doesnt contain /
     */
    @VisibleForTesting
    static final boolean appearsToBeSpecificProjectShareRoot(final String urlPart) {
        if (!urlPart.isEmpty() && urlPart.indexOf('/') == -1) {
            return true;
        }
        return (urlPart.indexOf('/') == -1 && !urlPart.isEmpty());
    }

    @VisibleForTesting
    static final String getNormalizedUrl(@Nullable String url){
        if(url == null){
            return null;
        }

        // turn backslashes into slashes and chop off a trailing slash
        url = url.replace('\\', '/');
        url = Strings.CS.removeEnd(url, "/");
        // strip off the server part
        url = UrlUtil.stripServer(url);

        return url;
    }

    /**
     * This method evaluates a set of logic to determine if a user can access a given URL
     * when doing file services.
     * 
     * @param security tractionSecurityObject
     * @param url url requested
     * @param permission permission requested (often a write permission)
     * @return true if a permission is active
     */
    public static final boolean checkQ(final TractionSecurityManager_ security, final String url, final Permission permission) {
        return getInstance(security.getRequest(), security, url, permission).checkQ();
    }

    public static final void checkX(final TractionSecurityManager_ security, final String url, final Permission permission) throws AuthenticationException {
        getInstance(security.getRequest(), security, url, permission).checkX();
    }

    public static final FilePermission getInstance(final TsiServletRequest req, final TractionSecurityManager_ security,
            final String url, final Permission permission) {
        return getInstance(getRequestAttributes(req), security, url, permission);
    }

    public static final FilePermission getInstance(final RequestAttributes req, final TractionSecurityManager_ security,
            final String url, final Permission permission) {
        return new FilePermission(req, security, getNormalizedUrl(url), permission);
    }

    private static final RequestAttributes getRequestAttributes(final TsiServletRequest req){
        if(req == null){
            return NO_REQUEST_ATTRIBUTES;
        }
        return new TsiServletRequestAttributes(req);
    }

    // a trailing / on the url is ignored
    private static final boolean isProjectShareRoot(final Project_ project, String url){
        if(url == null || project == null || !project.isValid()){
            return false;
        }
        
        url = Strings.CS.removeEnd(url, "/");
        if(url.equals(Strings.CS.removeEnd(UrlUtil.getUrlDecoded(project.getShareURL(null)), "/")) ||
                        url.equals(Strings.CS.removeEnd(UrlUtil.getUrlDecoded(project.getFileSystemShareURL(null)), "/"))){
                    return true;
        }
        return false;
    }

    private static final boolean isProjectShareRootAncestorOf(final Project_ project, String url){
        if(url == null || project == null || !project.isValid()){
            return false;
        }
        
        url = Strings.CS.removeEnd(url, "/");
        if(UrlUtil.isOrIsDescendantPath(Strings.CS.removeEnd(UrlUtil.getUrlDecoded(project.getShareURL(null)), "/"), url) ||
                        UrlUtil.isOrIsDescendantPath(Strings.CS.removeEnd(UrlUtil.getUrlDecoded(project.getFileSystemShareURL(null)), "/"), url)){
                    return true;
        }
        return false;
    }

    private static final boolean isFirstVersionOfEntry(final TractionId_ id){
        try{
            if(Engine.meta.getHistoryFqids(id.getFqid()).size() != 1){
                return false;
            }
        }catch(final EntryOutOfRangeException ex){
            // the entry might not exist yet, so treat it as a first version
            return true;
        }
        return true;
    }
    
    private final RequestAttributes req;
    private final TractionSecurityManager_ security;
    private final String url;
    private final Permission permission;

    private FilePermission(@Nonnull final RequestAttributes req, @Nonnull final TractionSecurityManager_ security, @Nonnull final String url, final Permission permission) {
        this.req =req;
        this.security = security;
        this.url = url;
        this.permission = permission;
    }

    @Override
    public final String toString() {
        final StringBuilder ret = new StringBuilder();
        ret.append("Test ");
        ret.append(this.permission);
        ret.append(" for URL ");
        ret.append(this.url);
        ret.append(" using ");
        ret.append(this.security);
        ret.append(" and request ");
        ret.append(this.req);
        return ret.toString();
    }

    @VisibleForTesting
    public final boolean checkQ() {
        return  getFilePermissionStatus().isAllowed();
    }

    @VisibleForTesting
    public final void checkX() throws AuthenticationException {
        getFilePermissionStatus().throwException(security.getUser());
    }

    /**
     * Modeled after the existing checkX method but for local file resources, so that URLs
     * that don't match /db/ or /share or /pub can still get resources.
     * 
     * @throws AuthenticationException
     */
    public final void checkLocalFileResourceX() throws AuthenticationException {
        if (getPermissionsClass() == PermissionsClass.LOCAL_FILE_RESOURCE) {
            return;
        }
        getFilePermissionStatusDenied().throwException(security.getUser());
    }

    private final PermissionsClass getPermissionsClass(){
        if(url.isEmpty()){
            return PermissionsClass.REPOSITORIES_ROOT;
        }else if(FileRequestHandlerBuilder.isInvalidFilePath(url)){
            return PermissionsClass.INVALID;
        }else if(UrlUtil.isOrIsDescendantPath("/share/tsi/logos", url) || UrlUtil.isOrIsDescendantPath("/share/tsi/icons", url)){
            return PermissionsClass.SYSTEM_LOGOS_AND_ICONS;
        }else if(UrlUtil.isOrIsDescendantPath("/share/tsi", url) ||
                    UrlUtil.isOrIsDescendantPath("/README", url) ||
                    UrlUtil.isOrIsDescendantPath("/release", url) ||
                    UrlUtil.isOrIsDescendantPath("/images", url) ||
                    UrlUtil.isOrIsDescendantPath("/html", url) ||
                    UrlUtil.isOrIsDescendantPath("/favicon.ico", url) ||
                    UrlUtil.isOrIsDescendantPath("/share/tsi/styles", url) ||
                    UrlUtil.isOrIsDescendantPath("/config/useragents", url) ||
                    UrlUtil.isOrIsDescendantPath("/config/i18n/resources", url) ||
                    UrlUtil.isOrIsDescendantPath("/com/bralatix/resources", url)){
            // html, resources and other such files in the system directory are basically "public".
            return PermissionsClass.SYSTEM_GENERAL;
        }else if(UrlUtil.isDescendantPath("/config/export/fonts", url)){
            return PermissionsClass.LOCAL_FILE_RESOURCE;
        }else if(url.equals("/share") || url.equals("/db") || url.equals("/db/share") || url.equals("/db/history") || url.equals("/db/attachments")){
            return PermissionsClass.REPOSITORIES_ROOT;
        }else if(UrlUtil.isOrIsDescendantPath("/pub", url)){
            return PermissionsClass.PUB;
        }else if(url.startsWith("/share/")){
            final String urlPart = url.substring("/share/".length());
            if("index.html".equals(urlPart) || AbstractFileInternal.getProject(urlPart).isValid()){
                return PermissionsClass.REPOSITORY_FS_PROJECT_SHARE;
            }else{
                return PermissionsClass.SYSTEM_OTHER;
            }
        }else if(url.startsWith("/db/share/")){
            return PermissionsClass.REPOSITORY_PROJECT_SHARE;
        }else if(url.startsWith("/db/history/")){
            return PermissionsClass.REPOSITORY_HISTORY;
        }else  if(url.startsWith("/db/attachments/")){
            return PermissionsClass.REPOSITORY_ATTACHMENTS;
        }else  if(url.startsWith("/db/drafts")){
            return PermissionsClass.TEMP_FILE;
        }else if(url.startsWith("/db/test/")){
            return PermissionsClass.REPOSITORY_TEST;
        }else if(url.startsWith("/db/")){
            return PermissionsClass.REPOSITORY_OTHER;
        }else if(url.equals("/lib/Traction.lic")){
            return PermissionsClass.SYSTEM_LICENSE;
        }else if(UrlUtil.isOrIsDescendantPath("/lib", url)){
            return PermissionsClass.SYSTEM_LIB;
        }else if(UrlUtil.isOrIsDescendantPath("/settings/security", url)){
            return PermissionsClass.SYSTEM_SECURITY_DATA;
        }else{
            if(ServerAdmin.hasCurrentJournal() && ServerAdmin.getJournalInfo().containsURL(url)){
                return PermissionsClass.JOURNAL_LOCAL;
            }

            if(UrlUtil.isOrIsDescendantPath("/logs", url)){
                return PermissionsClass.SYSTEM_LOGS;
            }

            // classify by where the url lands in the local file system
            final String path = LocalFile.getFilePathForUrlPath(url);
            final File file = new File(path);

            if (JavaFileUtil.isOrIsDescendant(Engine.env.getWorkingDirectory(), file)) {
                final String homeRelativePath = Engine.config.getHomeRelativePath(file);
                if (homeRelativePath != null) {
                    // special cases
                    if ("lib/Traction.lic".equals(homeRelativePath)) {
                        return PermissionsClass.SYSTEM_LICENSE;
                    } else if (JavaFileUtil.isOrIsDescendantPath("lib", homeRelativePath)) {
                        return PermissionsClass.SYSTEM_LIB;
                    } else if (JavaFileUtil.isOrIsDescendantPath(JavaFileUtil.platformSpecificPath("settings/security"), homeRelativePath)) {
                        return PermissionsClass.SYSTEM_SECURITY_DATA;
                    } else if ("favicon.ico".equals(homeRelativePath)) {
                        return PermissionsClass.SYSTEM_GENERAL;
                    } else {
                        return PermissionsClass.SYSTEM_HOME_DIRECTORY;
                    }
                } else {
                    // under the working directory but not under the home directory
                    return PermissionsClass.SYSTEM_WORKING_DIRECTORY;
                }
            }
            // not one of the "standard" directories
            return PermissionsClass.SYSTEM_OTHER;
        }
    }

    private final FilePermissionStatus getFilePermissionStatus(){
        if(isAllowedForPermissionsClass()){
            return FilePermissionStatus.ALLOWED;
        }else{
            return getFilePermissionStatusDenied();
        }
    }

    private final FilePermissionStatus getFilePermissionStatusDenied(){
        FilePermissionStatus status;
        switch (permission) {
        case READ:
            status = FilePermissionStatus.READ_DENIED;
            break;
        case ERASE:
            status = FilePermissionStatus.ERASE_DENIED;
            break;
        default:
            status = FilePermissionStatus.WRITE_DENIED;
            break;
        }
        return status;
    }

    private final boolean isAllowedForPermissionsClass() {
        boolean isAllowed;
        switch (this.getPermissionsClass()) {
        case SYSTEM_LOGOS_AND_ICONS: isAllowed = checkSystemLogoOrIcon(); break;
        case SYSTEM_GENERAL: isAllowed = checkSystemGeneral(); break;
        case SYSTEM_LOGS: isAllowed = checkLogs(); break;
        case SYSTEM_LICENSE: isAllowed = checkLicense(); break;
        case SYSTEM_LIB: isAllowed = checkLib(); break;
        case SYSTEM_SECURITY_DATA: isAllowed = checkSystemSecurityData(); break;
        case SYSTEM_WORKING_DIRECTORY: isAllowed = checkSystemWorkingDirectory(); break;
        case SYSTEM_HOME_DIRECTORY: isAllowed = checkHomeDirectory(); break;
        case SYSTEM_OTHER: isAllowed = checkSystemOther(); break;
        case PUB: isAllowed = checkPub(); break;
        case REPOSITORIES_ROOT: isAllowed = checkRepositoriesRoot(); break;
        case REPOSITORY_FS_PROJECT_SHARE: isAllowed = checkFsProjectShare(); break;
        case REPOSITORY_PROJECT_SHARE: isAllowed = checkProjectShare(); break;
        case REPOSITORY_HISTORY: isAllowed = checkHistory(); break;
        case REPOSITORY_ATTACHMENTS: isAllowed = checkAttachmentOrEntryShare(); break;
        case REPOSITORY_TEST: isAllowed = checkTest(); break;
        case TEMP_FILE: isAllowed = checkTempFile(); break;
        case REPOSITORY_OTHER: isAllowed = checkOtherRepository(); break;
        case JOURNAL_LOCAL: isAllowed = checkJournalLocal(); break;
        case LOCAL_FILE_RESOURCE: isAllowed = checkLocalFileResource(); break;
        default:
            isAllowed = false;
        }
        return isAllowed;
    }

    // anyone can read files, admins can read directories, system modify can add/delete/modify logo/icons
    private final boolean checkSystemLogoOrIcon(){
        if(Permission.READ.equals(permission)){
            if(isLocalDirectory()){
                // local dir test doesnt have project constraint
                return security.checkAdminQ(null);
            }else{
                return true;
             }
        }else{
            return security.checkPermissionQ(Permission.SYS_MODIFY);
        }
    }

    // anyone can read anything but local directories, system modify is needed for everything else
    private final boolean checkSystemGeneral(){
        if(Permission.READ.equals(permission) && !isLocalDirectory()){
            return true;
        }
        return security.checkPermissionQ(Permission.SYS_MODIFY);
    }

    // config/export/fonts is allowed if the request may use local file urls
    private final boolean checkLocalFileResource(){
        return req.canUseLocalFileResources();
    }

    private final boolean checkRepositoriesRoot(){
        if(Permission.READ.equals(permission)){
            return true;
        }

        final String method = req.getMethod().toUpperCase();
        if ("MKCOL".equals(method) || "VERSION-CONTROL".equals(method)) {
            // anyone may create or version-control a collection here
            return true;
        }
        else{
            // the project is taken from the path info after /share or /attachments
            String project = null;
            if (url.equals("/db/share")) {
                final String pathInfo = req.getPathInfo();
                if (pathInfo == null) {
                    project = url.substring(3);
                } else {
                    project = pathInfo.substring(7);
                }
            }
            if (url.equals("/db/attachments")) {
                final String pathInfo = req.getPathInfo();
                if (pathInfo == null) {
                    project = url.substring(3);
                } else {
                    project = pathInfo.substring(13);
                }
            }
            if (project == null) {
                if ("PUT".equals(method) && url.equals("/db/history")) {
                    // anyone can write a file in the history root collection
                    return true;
                }
                // for now, everything else not allowed.
                return false;
            } else {
                final int len = project.length();
                if (len > 1 && project.charAt(len - 1) == '/') {
                    project = project.substring(0, len - 1);
                }
                final Project p = Engine.atoms.getProjectFromIdOrName(project);
                if ("MOVE".equals(method)) {
                    if (p.isValid()) {
                        // moving onto an existing project needs its administration
                        return security.checkAdminQ(p);
                    } else {
                        return security.checkPermissionQ(null, Permission.ADMINISTER);
                    }
                } else if ("DELETE".equals(method)) {
                    // only a project that is not valid may be deleted here
                    return !p.isValid();
                } else {
                    // everything else is denied
                    return false;
                }
            }
        }
    }

    private final boolean checkPub(){
        if(Permission.READ.equals(permission)){
            return true;
        }else{
            // writing needs the pub modify system permission
            return security.checkPermissionQ(Permission.PUB_MODIFY);
        }
    }

    // files under /share are checked like project shares
    private final boolean checkFsProjectShare() {
        final String urlPart = this.url.substring("/share/".length());

        return checkSharePermission(urlPart, this.permission);
    }
    
    private final boolean checkProjectShare(){
        Debug.webdav.println("WebDAV project share permissions " + this);
        final String urlPart = this.url.substring("/db/share/".length());

        return checkSharePermission(urlPart, this.permission);
    }
    
    private final boolean checkHistory(){
        Debug.webdav.println("WebDAV history permissions ", this);
        if(req.wasSecureAuthBypass()){
            // requests with a secure auth bypass are trusted
            return true;
        }

        final String current = ObjectsUtil.castIfAssignmentCompatible(req.getAttribute("current_slide_uri"), String.class);
        if (current != null) {
            // the attribute is "/LocalhostEXPORTED.xml" and url is "/db/history/LocalhostEXPORTED.xml" so add "/db" to get full path
            return security.checkFileQ("/db" + current, permission);
        } else {
            final String pathInfo = req.getPathInfo();
            if (pathInfo == null) {
                return false;
            } else {
                // nothing under /history/ is allowed
                return !pathInfo.startsWith("/history/");
            }
        }
    }
    
    private final boolean checkAttachmentOrEntryShare(){
        Debug.webdav.println("WebDAV attachment or entry share permissions ", this);
        final String urlpart = this.url.substring("/db/attachments/".length());
        final TractionId_ id = AbstractFileInternal.getEntry(urlpart);
        try{
            Project_ project;
            boolean allowed;
            if(id == null){
                project = AbstractFileInternal.getProject(urlpart);
                if(Permission.AUTHOR.equals(permission)){
                    // authoring needs attachment creation plus an author or edit permission
                    allowed = security.checkCreateNewAttachmentQ(project) &&
                                    security.checkAnyPermissionQ(project, FilePermission.authorOrEditPermissions());
                } else {
                    allowed = security.checkPermissionQ(project, this.permission);
                }
            }else{
                project = id.project();

                switch (permission) {
                case READ: allowed = security.checkReadInModeQ(id); break;
                case AUTHOR: 
                    if(security.checkCreateNewAttachmentQ(project)){
                        if(isFirstVersionOfEntry(id)){
                            allowed = security.checkAuthorQ(project) ||
                                        security.checkAuthorEmailQ(project) ||
                                        security.checkPostCommentQ(project);
                        }else{
                            allowed = security.checkEditQ(id);
                        }
                    }else{
                        allowed = false;
                    }
                    break;
                case EDIT: allowed = security.checkEditQ(id) ; break;
                case ERASE: allowed = security.checkEditQ(id) || security.checkEraseAllQ(id); break;
                default: allowed  = false;
                }
            }
            
            if(allowed){
                return true;
            }else{
                return checkAllowReadIfWriting(project, this.permission);
            }
        }catch(final NullPointerException e){
            Debug.logError(e, "There was an unexpected error during check for " + this.url + " - " + this.permission.getName());
            return false;
        }
    }
    
    private final boolean checkTempFile(){
        if(Permission.READ.equals(permission)){
            if(url.equals("/db/drafts") || url.equals("/db/drafts/")){
                // admin can read
                return security.checkServerAdminQ();
            }

            final String tempPath = url.substring("/db/drafts/".length());

            // top-level temp files can be read by anyone
            if(tempPath.startsWith("temp") && tempPath.indexOf('/') == -1){
                return true;
            }

            final User user = security.getUser();
            if(user.isValid()){
                final String userIdStr = String.valueOf(security.getUser().getId());
                if(UrlUtil.isOrIsDescendantPath(userIdStr, tempPath)){
                    return true;
                }else if(tempPath.startsWith(userIdStr + "-")){
                    return true;
                }
            }
            // otherwise only the server admin can read it
            return security.checkServerAdminQ();
        }else{
            // writes are never allowed
            return false;
        }
    }
    
    private final boolean checkTest(){
        return true;
    }
    
    private final boolean checkOtherRepository(){
        // except for test area, anything in other repositories is no good and can only be accessed via
        // adapter/web service APIs.
        return false;
    }
    
    private final boolean checkLicense(){
        return security.checkServerAdminQ();
    }

    private final boolean checkLib(){
        // nobody can access the lib directory
        return false;
    }
    
    private final boolean checkSystemSecurityData(){
        // nobody can access the security data
        return false;
    }

    private final boolean checkJournalLocal(){
        // nobody can access journal area in HTML server area
        return false;
    }

    private final boolean checkLogs(){
        // logs are treated like the working directory
        return checkSystemWorkingDirectory();
    }

    private final boolean checkSystemWorkingDirectory() {
        if(Permission.READ.equals(permission)){
            return security.checkServerAdminQ();
        }else{
            return security.checkPermissionQ(Permission.SYS_MODIFY);
        }
    }

    private final boolean checkHomeDirectory() {
        return checkSystemWorkingDirectory();
    }

    private final boolean checkSystemOther(){
        // nothing outside the known areas is allowed
        return false;
    }

    // note that WebDAV requests might also do this condition of attempting to call the METHOD but actually
    // being a READ of a resource
    private final boolean isWriteRequestThatAllowsReading(final String methodName) {
        return switch (methodName) {
            case "MKCOL" -> true;
            case "PUT" -> true;
            case "VERSION-CONTROL" -> true;
            case "PROPPATCH" -> true;
            case null, default -> false;
        };
    }

    private final boolean hasAnyProjectSharePermission(final Project project){
        return security.checkAnyPermissionQ(project, FilePermission.projectShareFilePermissions());
    }

    private final boolean hasAuthorOrEdit(final Project project){
        return security.checkAnyPermissionQ(project, FilePermission.authorOrEditPermissions());
    }

    // this method is used when the requested permission is not available.  it checks for special cases
    // like a read during a write request by an author or editor, or MOVE and DELETE requests.
    private final boolean checkAllowReadIfWriting(final Project project, final Permission permission){
        final String methodName = req.getMethod().toUpperCase();
        if (isWriteRequestThatAllowsReading(methodName) && Permission.READ.equals(permission) && hasAuthorOrEdit(project)) {
            return true;
        }
        switch (methodName) {
        case "DELETE":
            // a DELETE is allowed only for a project that is present but not valid
            final boolean isNonNullInvalidProject = project != null && !project.isValid();
            if(Debug.webdav.enabled()){
                if(isNonNullInvalidProject){
                    Debug.webdav.println("checkAllowReadIfWriting for DELETE request, falling back to true (project is present but not valid).");
                }else{
                    Debug.webdav.println("checkAllowReadIfWriting for DELETE request, falling back to false (project was not present or project was valid).");
                }
            }
            return isNonNullInvalidProject;
        case "MOVE":
            if(project == null || !project.isValid()){
                // without a valid project, administration of some project is required
                final boolean isProjectAdminForSomeProject = security.checkPermissionQ(null, Permission.ADMINISTER);
                if(Debug.webdav.enabled()){
                    if(isProjectAdminForSomeProject){
                        Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to true (project is not present or not valid, but user has no permission as project administrator).");
                    }else{
                        Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to false (project was not present or invalid, and user or present but valid).");
                    }
                }
                return isProjectAdminForSomeProject;
            }else{
                final boolean isProjectAdmin = security.checkAdminQ(project);
                if(Debug.webdav.enabled()){
                    if(isProjectAdmin){
                        Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to true (project is present and valid, and user is project administrator.).");
                    }else{
                        Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to false (project was present and valid, but user is not project administrator).");
                    }
                }
                return isProjectAdmin;
            }
        default: return false;
        }
    }

    // decides whether the request method may write to the project share root
    private final boolean methodAllowsWritingProjectRoot(final Project_ project){
        switch (req.getMethod().toUpperCase()) {
        case "MKCOL": {
            if(isProjectShareRoot(project, req.getPathInfo())){
                return true;
            }else if(req.isCreatingParents() && isProjectShareRootAncestorOf(project,req.getPathInfo())){
                // creating missing parents below the project share root is allowed too
                return true;
            }
        }
        case "PUT":
        case "DELETE":
        case "VERSION-CONTROL":
        case "PROPPATCH":
        case "MOVE":
            // allowed when the parent of the requested path is the project share root
            return isProjectShareRoot(project, JavaFileUtil.getParentUri(req.getPathInfo()));
        default:
            return false;
        }
    }

    private final boolean checkSharePermission(final String urlPart, final Permission permission){
        final SharePermission sharePerm = FilePermission.perm2projectShareFilePerm(permission);
        if (sharePerm == null) {
            return false;
        }
        // index.html at the share root goes thru with no permission required
        if("index.html".equals(urlPart)){
            return true;
        }

        final Project_ project = AbstractFileInternal.getProject(urlPart);
        boolean allowed;
        if(!project.isValid()){
            allowed = checkSystemOther();
        }else if(FilePermission.appearsToBeSpecificProjectShareRoot(urlPart)){
            allowed = checkSharePermissionForProjectRoot(sharePerm, project);
        }else{
            allowed = checkSharePermissionForOther(sharePerm, project);
        }

        if(allowed){
            return true;
        }else{
            return checkAllowReadIfWriting(project, permission);
        }
    }

    // reading a project share root needs any share permission, writing depends on the request method
    private final boolean checkSharePermissionForProjectRoot(final SharePermission sharePerm, final Project_ project){
        boolean allowed;
        switch (sharePerm) {
        case READ: allowed = hasAnyProjectSharePermission(project); break;
        case WRITE: allowed = methodAllowsWritingProjectRoot(project); break;
        default: allowed = false; break;
        }
        return allowed;
    }

    private final boolean checkSharePermissionForOther(final SharePermission sharePerm, final Project_ project){
        return switch (sharePerm) {
        case READ -> security.checkPermissionQ(project, sharePerm.getPermissionForTest());
        case WRITE, MODIFY, ERASE -> project.isActive() && security.checkPermissionQ(project, sharePerm.getPermissionForTest());
        };
    }

    private final boolean isLocalDirectory(){
        final String path = LocalFile.getFilePathForUrlPath(this.url);
        final File file = new File(path);
        return file.isDirectory();
    }
}
