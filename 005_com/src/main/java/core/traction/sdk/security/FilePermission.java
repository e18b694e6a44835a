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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.file.FileRequestHandlerBuilder;
import tsi.http.TsiServletRequest;
import tsi.sdk.TractionSecurityManager_;

/**
 * Class for stateless, case-by-case, different utilities for Traction resource
 * and URL file permissions.
 *
 */
public final class FilePermission {

    /**
     * Additional parameters that are used in permissions checks. This is an
     * interface so we can implement it with either a TsiServletRequest, or
     * perhaps some other class (like test request)
     */
    public static interface RequestAttributes {

        /** Return HTTP method (GET, PUT, etc.), never null */
        public String getMethod();

        /** Return path info or null for none */
        public String getPathInfo();

        /**
         * Get the secure authentication bypass status. See 
         * TsiServletRequest.wasSecureAuthBypass.
         */
        public boolean wasSecureAuthBypass();

        /**
         * Get request attribute by name. Return null if the attribute is not 
         * present.
         */
        public Object getAttribute(String name);
    }

    /**
     * RequestAttributes class that handles a TsiServletRequest, this should be
     * the usual way we test request attributes
     */
    private static final class TsiServletRequestAttributes implements RequestAttributes {

        private final TsiServletRequest req;

        private TsiServletRequestAttributes(TsiServletRequest req) {
            Objects.requireNonNull(req, "request");
            this.req = req;
        }

        @Override
        public final String getMethod() {
            return ObjectUtils.defaultIfNull(req.getMethod(), "");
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
        public final Object getAttribute(String name) {
            return req.getAttribute(name);
        }

        @Override
        public final String toString() {
            return getMethod() + " " + ObjectUtils.defaultIfNull(getPathInfo(), "[no path]");
        }
    }

    /** Request attributes when request is null. */
    private static final RequestAttributes NO_REQUEST_ATTRIBUTES = new RequestAttributes() {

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
        public final Object getAttribute(String name) {
            return null;
        }

        @Override
        public final String toString() {
            return "[no request]";
        }
    };

    /** Class of URI with permissions of the same type. */
    private static enum PermissionsClass {

        /** Any system logo or icon. */
        SYSTEM_LOGOS_AND_ICONS,

        /**
         * Any item in the "top-level" tsi directory. This is generally the
         * "home" folder that is under "webapps/Traction/" in Tomcat. For
         * instance "webapps/Traction/html" in Tomcat.
         */
        SYSTEM_GENERAL,

        /**
         * Anything under "logs/" in the system working directory (could either
         * be the home directory, or a different system working directory).
         */
        SYSTEM_LOGS,

        /** Anything under "lib/Traction.lic" in the system working directory. */
        SYSTEM_LICENSE,

        /** Anything else under "lib/" in the system working directory. */
        SYSTEM_LIB,

        /** Anything in the "settings/security" path */
        SYSTEM_SECURITY_DATA,

        /** Other items in the system working directory, not under "lib/" or "logs/" or "settings/security"  */
        SYSTEM_WORKING_DIRECTORY,

        /**
         * Other items in the tsi directory (could either be the home directory, or
         * a different system working directory).
         */
        SYSTEM_HOME_DIRECTORY,

        /**
         * Anything else that is in the system home directory hierarchy but is
         * not in a running system working directory. (Used only for permission
         * tests, where a user is trying to access an item in an inaccessible
         * home folder. This should never happen in a deployment server
         * environment.
         */
        SYSTEM_OTHER,

        /** Anything under "pub/". */
        PUB,

        /** The root of the repositories. */
        REPOSITORIES_ROOT,

        /** Anything under a file system project share, ("/share/*"). */
        REPOSITORY_FS_PROJECT_SHARE,

        /** Anything under a repository project share, ("/db/share/*"). */
        REPOSITORY_PROJECT_SHARE,

        /** Anything under a repository history. */
        REPOSITORY_HISTORY,

        /** Anything under a repository attachment or entry share. */
        REPOSITORY_ATTACHMENTS,

        /** Anything under a repository test shares. */
        REPOSITORY_TEST,

        /** Anything under "/db/drafts" */
        TEMP_FILE,

        /** Any repository path not under one of the above. */
        REPOSITORY_OTHER,

        /** The local journal path, which is not actually under "/db" */
        JOURNAL_LOCAL,

        /** Checked URL cannot be interpreted as valid file URL or is malicious */
        INVALID,
    }

    /**
     * The FS Share permission is either for reading, writing, modifying, and
     * erasing. Generally, we map this to a permission to check for the project
     * shared folder root, and this is done via a switch method below. But, if
     * we're not checking the project for the project shared folder root path,
     * then we have this little map to get an actual permission for the
     * test.
     */
    private static enum SharePermission {

        /** READ */
        READ('F'),

        /** WRITE */
        WRITE('W'),

        /** MODIFY */
        MODIFY('M'),

        /** ERASE (uses same permission test as MODIFY) */
        ERASE('M');

        private final char naturalPermChar;

        /**
         * Each of these maps to a perm char that matches it; the matching
         * permission is looked up from the char via Permission.getPermission.
         */
        SharePermission(char naturalPermChar) {
            this.naturalPermChar = naturalPermChar;
        }

        /**
         * Quick way to get permission from this perm for testing share
         * folder.
         */
        public final Permission getPermissionForTest() {
            return Permission.getPermission(naturalPermChar);
        }
    }

    @VisibleForTesting
    static final boolean appearsToBeSpecificProjectShareRoot(String urlPart) {
        return !urlPart.isEmpty() && urlPart.indexOf('/') == -1 ? true : urlPart.indexOf('/') == -1 && !urlPart.isEmpty();
    }

    @VisibleForTesting
    static final String getNormalizedUrl(String url) {

        if (url == null) {
            return null;
        }

        // replace all backslashes with forward-slashes
        url = url.replace('\\', '/');

        // remove any ending /
        url = StringUtils.removeEnd(url, "/");

        // remove server and context from url 
        url = UrlUtil.stripServer(url);

        return url;
    }

    // public API
    public static final boolean checkQ(TractionSecurityManager_ security, String url, Permission permission) {
        return getInstance(security.getRequest(), security, url, permission).checkQ();
    }

    // public API
    public static final void checkX(TractionSecurityManager_ security, String url, Permission permission) throws 
            AuthenticationException {
        getInstance(security.getRequest(), security, url, permission).checkX();
    }

    private static final FilePermission getInstance(TsiServletRequest req, TractionSecurityManager_ security, String url,
            Permission permission) {
        return getInstance(getRequestAttributes(req), security, url, permission);
    }

    @VisibleForTesting
    public static final FilePermission getInstance(RequestAttributes req, TractionSecurityManager_ security,
            String url, Permission permission) {
        return new FilePermission(req, security, getNormalizedUrl(url), permission);
    }

    private static final RequestAttributes getRequestAttributes(TsiServletRequest req) {

        if (req == null) {
            return NO_REQUEST_ATTRIBUTES;
        }

        return new TsiServletRequestAttributes(req);
    }

    private static final Set<Permission> projectShareFilePermissions() {
        return EnumSet.of(Permission.SHARE_READ, Permission.SHARE_WRITE, Permission.SHARE_MODIFY);
    }

    private static final Set<Permission> authorOrEditPermissions() {
        return EnumSet.of(Permission.AUTHOR, Permission.AUTHOR_EMAIL, Permission.COMMENT, Permission.EDIT);
    }

    /** Map a permission to the share permission to test, or null if none applies. */
    private static final SharePermission perm2projectShareFilePerm(Permission permission) {

        if (permission == null) {
            return null;
        }

        SharePermission permission1;

        switch (permission) {
            case EDIT:
            case EDIT_LOCKED:
            case EDIT_OWN:
            case SHARE_MODIFY:
                permission1 = SharePermission.MODIFY;
                break;
            case AUTHOR:
            case AUTHOR_EMAIL:
            case SHARE_WRITE:
                permission1 = SharePermission.WRITE;
                break;
            case READ:
            case READ_DRAFTS:
            case SHARE_READ:
                permission1 = SharePermission.READ;
                break;
            case ERASE:
            case ERASE_OWN:
                permission1 = SharePermission.ERASE;
                break;
            default:
                permission1 = null;
                break;
        }

        return permission1;
    }

    private static final boolean isProjectShareRoot(Project_ project, String uri) {

        if (uri == null || project == null || !project.isValid()) {
            return false;
        }

        // remove ending '/' in either project path or uri
        uri = StringUtils.removeEnd(uri, "/");

        if (uri.equals(StringUtils.removeEnd(UrlUtil.getUrlDecoded(project.getShareURL(null)), "/"))) {
            return true;
        }

        if (uri.equals(StringUtils.removeEnd(UrlUtil.getUrlDecoded(project.getFileSystemShareURL(null)), "/"))) {
            return true;
        }

        return false;
    }

    private static final boolean isFirstVersionOfEntry(TractionId_ id) {

        try {
            
            if (Engine.meta.getHistoryIds(id.getFqid()).size() != 1) {
                return false;
            }
            
        } catch (EntryOutOfRangeException e) {
            
            // If we can't find a history for the entry id, then it must be new.
            return true;
        }

        return true;
    }

    private FilePermission(RequestAttributes req, TractionSecurityManager_ security, String url, Permission permission) {
        this.req = req;
        this.security = security;
        this.url = url;
        this.permission = permission;
    }

    @Override
    public final String toString() {

        StringBuilder ret = new StringBuilder();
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

    /** Check the permission (Q-style), for unit testing. */
    @VisibleForTesting
    public final boolean checkQ() {
        return getFilePermissionStatus().isAllowed();
    }

    /**
     * Check the permission for the given URL, throwing an exception, generally
     * this one is used in production.
     */
    @VisibleForTesting
    public final void checkX() throws AuthenticationException {
        getFilePermissionStatus().throwException(security.getUser());
    }

    /** RequestAttributes for construction */
    private final RequestAttributes req;

    /** Security object (mostly used for user) */
    private final TractionSecurityManager_ security;

    // A normalized version of the URL for permission tests
    private final String url;

    /** Permission being tested */
    private final Permission permission;

    private final PermissionsClass getPermissionsClass() {

        if (url.isEmpty()) {
            return PermissionsClass.REPOSITORIES_ROOT;
        }
        // check to make sure we're not accessing a WEB-INF folder
        // or anything malicious
        else if (FileRequestHandlerBuilder.isInvalidFilePath(url)) {
            return PermissionsClass.INVALID;
        } else if (UrlUtil.isOrIsDescendantPath("/share/tsi/logos", url)
                || UrlUtil.isOrIsDescendantPath("/share/tsi/icons", url)) {
            return PermissionsClass.SYSTEM_LOGOS_AND_ICONS;
        } else if (UrlUtil.isOrIsDescendantPath("/share/tsi", url)
                || UrlUtil.isOrIsDescendantPath("/README", url)
                || UrlUtil.isOrIsDescendantPath("/release", url)
                || UrlUtil.isOrIsDescendantPath("/images", url)
                || UrlUtil.isOrIsDescendantPath("/html", url)
                || UrlUtil.isOrIsDescendantPath("/favicon.ico", url)
                || UrlUtil.isOrIsDescendantPath("/share/tsi/styles", url)
                || UrlUtil.isOrIsDescendantPath("/config/useragents", url)
                || UrlUtil.isOrIsDescendantPath("/config/i18n/resources", url)
                || UrlUtil.isOrIsDescendantPath("/com/bralatix/resources", url)) {
            return PermissionsClass.SYSTEM_GENERAL;
        } else if (url.equals("/share")
                || url.equals("/db")
                || url.equals("/db/share")
                || url.equals("/db/history")
                || url.equals("/db/attachments")) {
            // just browsing the root repository folder
            return PermissionsClass.REPOSITORIES_ROOT;
        } else if (UrlUtil.isOrIsDescendantPath("/pub", url)) {
            return PermissionsClass.PUB;
        } else if (url.startsWith("/share/")) {
            return PermissionsClass.REPOSITORY_FS_PROJECT_SHARE;
        } else if (url.startsWith("/db/share/")) {
            return PermissionsClass.REPOSITORY_PROJECT_SHARE;
        } else if (url.startsWith("/db/history/")) {
            return PermissionsClass.REPOSITORY_HISTORY;
        } else if (url.startsWith("/db/attachments/")) {
            return PermissionsClass.REPOSITORY_ATTACHMENTS;
        } else if (url.startsWith("/db/drafts")) {
            return PermissionsClass.TEMP_FILE;
        } else if (url.startsWith("/db/test/")) {
            return PermissionsClass.REPOSITORY_TEST;
        } else if (url.startsWith("/db/")) {
            return PermissionsClass.REPOSITORY_OTHER;
        } else if (url.equals("/lib/Traction.lic")) {
            return PermissionsClass.SYSTEM_LICENSE;
        } else if (UrlUtil.isOrIsDescendantPath("/lib", url)) {
            return PermissionsClass.SYSTEM_LIB;
        } else if (UrlUtil.isOrIsDescendantPath("/settings/security", url)) {
            return PermissionsClass.SYSTEM_SECURITY_DATA;
        } else if (ServerAdmin.hasCurrentJournal() && ServerAdmin.getJournalInfo().containsURL(url)) {
            return PermissionsClass.JOURNAL_LOCAL;
        } else if (UrlUtil.isOrIsDescendantPath("/logs", url)) {
            return PermissionsClass.SYSTEM_LOGS;
        } else {

            String path = LocalFile.getFilePathForUrlPath(url);
            File file = new File(path);

            if (JavaFileUtil.isOrIsDescendant(Engine.env.getWorkingDirectory(), file)) {

                String homeRelativePath = Engine.config.getHomeRelativePath(file);
                if (homeRelativePath != null) {
                    if ("lib/Traction.lic".equals(homeRelativePath)) {
                        return PermissionsClass.SYSTEM_LICENSE;
                    } else if (JavaFileUtil.isOrIsDescendantPath("lib", homeRelativePath)) {
                        return PermissionsClass.SYSTEM_LIB;
                    } else if (JavaFileUtil.isOrIsDescendantPath(JavaFileUtil.platformSpecificPath("settings/security"), homeRelativePath)) {
                        return PermissionsClass.SYSTEM_SECURITY_DATA;
                    } else if ("favicon.ico".equals(homeRelativePath)) {
                        // One file in the home directory that should be readable
                        // by everyone.
                        return PermissionsClass.SYSTEM_GENERAL;
                    } else {
                        return PermissionsClass.SYSTEM_HOME_DIRECTORY;
                    }
                } else {
                    return PermissionsClass.SYSTEM_WORKING_DIRECTORY;
                }
            } else {
                return PermissionsClass.SYSTEM_OTHER;
            }
        }
    }

    /**
     * And map the result.
     *
     * @return the FilePermissionStatus, never null.
     */
    private final FilePermissionStatus getFilePermissionStatus() {

        if (isAllowedForPermissionsClass()) {
            return FilePermissionStatus.ALLOWED;
        } else {

            FilePermissionStatus status;

            switch (permission) {
                case ERASE:
                    status = FilePermissionStatus.ERASE_DENIED;
                    break;
                case READ:
                    status = FilePermissionStatus.READ_DENIED;
                    break;
                default:
                    status = FilePermissionStatus.WRITE_DENIED;
                    break;
            }

            return status;
        }
    }

    /**
     * Perform permission checks the url and permission for this file
     */
    private final boolean isAllowedForPermissionsClass() {

        if (url == null) {
            return false;
        }

        // Defer a few of the methods based on the type of the request URL. But
        // we still have to do this here, because it's easy enough to pass in a
        // URL directly and just test for basic permissions rather than consider
        // the request.
        boolean checkSystemLogoOrIcon;

        switch (getPermissionsClass()) {
            case SYSTEM_LOGOS_AND_ICONS:
                checkSystemLogoOrIcon = checkSystemLogoOrIcon();
                break;
            case SYSTEM_GENERAL:
                checkSystemLogoOrIcon = checkSystemGeneral();
                break;
            case SYSTEM_LOGS:
                checkSystemLogoOrIcon = checkLogs();
                break;
            case SYSTEM_LICENSE:
                checkSystemLogoOrIcon = checkLicense();
                break;
            case SYSTEM_LIB:
                checkSystemLogoOrIcon = checkLib();
                break;
            case SYSTEM_SECURITY_DATA:
                checkSystemLogoOrIcon = checkSystemSecurityData();
                break;
            case SYSTEM_WORKING_DIRECTORY:
                checkSystemLogoOrIcon = checkSystemWorkingDirectory();
                break;
            case SYSTEM_HOME_DIRECTORY:
                checkSystemLogoOrIcon = checkHomeDirectory();
                break;
            case SYSTEM_OTHER:
                checkSystemLogoOrIcon = checkSystemOther();
                break;
            case PUB:
                checkSystemLogoOrIcon = checkPub();
                break;
            case REPOSITORIES_ROOT:
                checkSystemLogoOrIcon = checkRepositoriesRoot();
                break;
            case REPOSITORY_FS_PROJECT_SHARE:
                checkSystemLogoOrIcon = checkFsProjectShare();
                break;
            case REPOSITORY_PROJECT_SHARE:
                checkSystemLogoOrIcon = checkProjectShare();
                break;
            case REPOSITORY_HISTORY:
                checkSystemLogoOrIcon = checkHistory();
                break;
            case REPOSITORY_ATTACHMENTS:
                checkSystemLogoOrIcon = checkAttachmentOrEntryShare();
                break;
            case REPOSITORY_TEST:
                checkSystemLogoOrIcon = checkTest();
                break;
            case TEMP_FILE:
                checkSystemLogoOrIcon = checkTempFile();
                break;
            case REPOSITORY_OTHER:
                checkSystemLogoOrIcon = checkOtherRepository();
                break;
            case JOURNAL_LOCAL:
                checkSystemLogoOrIcon = checkJournalLocal();
                break;
            default:
                // by default, deny access
                checkSystemLogoOrIcon = false;
                break;
        }

        return checkSystemLogoOrIcon;
    }

    private final boolean checkSystemLogoOrIcon() {

        if (Permission.READ.equals(permission)) {

            if (isLocalDirectory()) {
                return security.checkAdminQ(null);
            }

            return true;
        }
        
        return security.checkPermissionQ(Permission.SYS_MODIFY);
    }
        
    
    private final boolean checkSystemGeneral() {
        
        if (Permission.READ.equals(permission) && !isLocalDirectory()) {
            return true;
        }

        return security.checkPermissionQ(Permission.SYS_MODIFY);
        
    }
    
    private final boolean checkRepositoriesRoot() {

        // always allow read
        if (Permission.READ.equals(permission)) {
            return true;
        }

        String method = req.getMethod().toUpperCase();

        // allow these methods without testing the URL
        if ("MKCOL".equals(method) || "VERSION-CONTROL".equals(method)) {
            return true;
        }

        String project = null;

        if (url.equals("/db/share")) {

            // we're checking some sort of DELETE, COPY
            String pathInfo = req.getPathInfo();
            if (pathInfo == null) {
                project = url.substring(3);
            } else {
                project = pathInfo.substring(7);
            }
        }

        if (url.equals("/db/attachments")) {

            // we're checking some sort of DELETE, COPY
            String pathInfo = req.getPathInfo();
            if (pathInfo == null) {
                project = url.substring(3);
            } else {
                project = pathInfo.substring(13);
            }
        }

        if (project == null) {
            if ("PUT".equals(method) && url.equals("/db/history")) {
                // can PUT any requested history change
                return true;
            }

            return false;
        } else {

            int len = project.length();

            // strip a trailing '/' from the project id or name
            if (len > 1 && project.charAt(len - 1) == '/') {
                project = project.substring(0, len - 1);
            }

            Project p = Engine.atoms.getProjectFromIdOrName(project);

            if ("MOVE".equals(method)) {

                if (p.isValid()) {
                    // if it's valid, check admin
                    return security.checkAdminQ(p);
                } else {
                    // otherwise, then let's just make sure they have
                    // ADMINISTER permission on some project
                    return security.checkPermissionQ(null, Permission.ADMINISTER);
                }
            } else if ("DELETE".equals(method)) {
                // this is not an existing project so okay to erase
                return !p.isValid();
            } else {
                return false;
            }
        }
    }

    private final boolean checkPub() {

        if (Permission.READ.equals(this.permission)) {
            return true;
        }

        return this.security.checkPermissionQ(Permission.PUB_MODIFY);
    }

    private final boolean checkFsProjectShare() {

        String urlPart = url.substring("/share/".length());
        return checkSharePermission(urlPart, permission);
    }

    private final boolean checkProjectShare() {

        Debug.webdav.println("WebDAV project share permissions " + this);

        String urlPart = url.substring("/db/share/".length());
        return checkSharePermission(urlPart, permission);
    }

    private final boolean checkHistory() {
        Debug.webdav.println("WebDAV history permissions ", this);

        // skip for a system check (i.e. webdav_journal)
        // otherwise, current_slide_uri won't be set
        if (req.wasSecureAuthBypass()) {
            return true;
        }

        String current = ObjectsUtil.castIfAssignmentCompatible(req.getAttribute("current_slide_uri"), String.class);
        if (current != null) {
            return security.checkFileQ("/db" + current, permission);
        }

        // There may be URLs (like "/db/history/moo") that we can't parse;
        // anything not under "/history/" is allowed here.
        String pathInfo = req.getPathInfo();

        if (pathInfo == null) {
            return false;
        } else {
            return !pathInfo.startsWith("/history/");
        }
    }

    private final boolean checkAttachmentOrEntryShare() {

        Debug.webdav.println("WebDAV attachment or entry share permissions ", this);

        // strip off the context stuff
        String urlpart = url.substring("/db/attachments/".length());

        TractionId_ id = AbstractFileInternal.getEntry(urlpart);

        try {

            Project_ project;

            boolean allowed;

            if (id == null) {

                // then we must be checking the path to the entry's project
                // and not the actual entry, since the UUID doesn't indicate
                // an entry.
                project = AbstractFileInternal.getProject(urlpart);

                if (Permission.AUTHOR.equals(permission)) {

                    // allow author on a project share root, but only if we
                    // can also edit or comment. And user must also have
                    // "add attachment"
                    allowed = security.checkCreateNewAttachmentQ(project)
                            && security.checkAnyPermissionQ(project, authorOrEditPermissions());
                } else {

                    // This check allows READ and COMMENT.
                    allowed = security.checkPermissionQ(project, permission);
                }
            } else {

                // this is the usual path, where the request URL includes
                // an actual entry as part of the URL
                project = id.project();

                switch (permission) {
                    case READ:

                        allowed = security.checkReadQ(id);

                        break;
                    case AUTHOR:

                        if (security.checkCreateNewAttachmentQ(project)) {
                            if (isFirstVersionOfEntry(id)) {
                                allowed = security.checkAuthorQ(project)
                                        || security.checkAuthorEmailQ(project)
                                        || security.checkPostCommentQ(project);
                            } else {

                                // if this isn't the first author to write to
                                // the entry, then the user has to have edit
                                // permission
                                allowed = security.checkEditQ(id);
                            }
                        } else {
                            allowed = false;
                        }

                        break;
                    case EDIT:

                        allowed = security.checkEditQ(id);

                        break;
                    case ERASE:

                        allowed = security.checkEditQ(id)
                                || security.checkEraseAllQ(id);

                        break;
                    default:
                        allowed = false;
                }
            }

            if (allowed) {
                return true;
            } else {

                // check allow read if writing
                return checkAllowReadIfWriting(project, permission);
            }
        } catch (java.lang.NullPointerException e) {

            Debug.logError(e, "There was an unexpected error during check for " + url + " - " + permission.getName());

            return false;
        }
    }

    private final boolean checkTempFile() {

        boolean result = false;

        if (Permission.READ.equals(permission)) {

            // reading the root folder needs server admin
            if (url.equals("/db/drafts") || url.equals("/db/drafts/")) {
                result = security.checkServerAdminQ();
            } else {

                String tempPath = url.substring("/db/drafts/".length());

                // allow anyone to read a temp file, if they have
                // the proper name / url
                if (tempPath.startsWith("temp") && tempPath.indexOf('/') == -1) {
                    result = true;
                } else {

                    User user = security.getUser();
                    if (user.isValid()) {

                        String userIdStr = String.valueOf(security.getUser().getId());
                        if (UrlUtil.isOrIsDescendantPath(userIdStr, tempPath)) {
                            result = true;
                        } else if (tempPath.startsWith(userIdStr + "-")) {
                            result = true;
                        }
                    }

                    // otherwise only server admins may read it
                    if (!result) {
                        result = security.checkServerAdminQ();
                    }
                }
            }
        }

        return result;
    }

    private final boolean checkTest() {
        // testing
        return true;
    }

    private final boolean checkOtherRepository() {
        // note: the db root is specially handled above
        return false;
    }

    private final boolean checkLicense() {
        return security.checkServerAdminQ();
    }

    private final boolean checkLib() {
        return false;
    }

    private final boolean checkSystemSecurityData() {
        return false;
    }

    private final boolean checkJournalLocal() {
        return false;
    }

    private final boolean checkLogs() {
        return checkSystemWorkingDirectory();
    }

    private final boolean checkSystemWorkingDirectory() {

        if (Permission.READ.equals(permission)) {
            return security.checkServerAdminQ();
        }

        return security.checkPermissionQ(Permission.SYS_MODIFY);
    }

    private final boolean checkHomeDirectory() {
        return checkSystemWorkingDirectory();
    }

    private final boolean checkSystemOther() {
        return false;
    }

    // some requests need READ but we allow them to slide to
    // edit/shared
    private final boolean isWriteRequestThatAllowsReading(String methodName) {

        return switch (methodName) {
            case "MKCOL" -> true;
            case "PUT" -> true;
            case "VERSION-CONTROL" -> true;
            case "PROPPATCH" -> true;
            case null, default -> false;
        };
    }

    private final boolean hasAnyProjectSharePermission(Project project) {
        return security.checkAnyPermissionQ(project, projectShareFilePermissions());
    }

    private final boolean hasAuthorOrEdit(Project project) {
        return security.checkAnyPermissionQ(project, authorOrEditPermissions());
    }

    private final boolean checkAllowReadIfWriting(Project project, Permission permission) {

        // We will try to allow the user read if it looks like they could be
        // writing, with some more in-depth permission checking here.
        String methodName = req.getMethod().toUpperCase();

        if (isWriteRequestThatAllowsReading(methodName) && Permission.READ.equals(permission)) {

            // some types of permissions requests we allow write for people with
            // one of author or edit. Project share permissions alone are not
            // enough here, since a MKCOL or other request could create a new
            // project share folder where there is no project.
            return hasAuthorOrEdit(project);
        }
        
        switch (methodName) {
        
            case "DELETE":
                
                // allow it only for a project that is present but not valid
                boolean isNonNullInvalidProject = project != null && !project.isValid();
                
                if (Debug.webdav.enabled()) {
                    if (isNonNullInvalidProject) {
                        Debug.webdav.println("checkAllowReadIfWriting for DELETE request, falling back to true (project is present but not valid).");
                    } else {
                        Debug.webdav.println("checkAllowReadIfWriting for DELETE request, falling back to false (project was not present or project was valid).");
                    }
                }
    
                return isNonNullInvalidProject;
                
            case "MOVE":
                
                // For MOVE requests, only ADMIN on this project, or ADMINISTER
                // on some project when the project is missing or not valid.
                // The destination of the MOVE is not checked here.
                if (project == null || !project.isValid()) { // newly created project name
                
                    boolean isProjectAdminForSomeProject = security.checkPermissionQ(null, Permission.ADMINISTER);
                    
                    if (Debug.webdav.enabled()) {
                        if (isProjectAdminForSomeProject) {
                            Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to true " +
                                    "(project is not present or not valid, but user has no permission as project administrator).");
                        } else {
                            Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to false " +
                                    "(project was not present or invalid, and user or present but valid).");
                        }
                    }
                    
                    return isProjectAdminForSomeProject;
                } 
                else {
                    
                    boolean isProjectAdmin = security.checkAdminQ(project);
                    
                    if (Debug.webdav.enabled()) {
                        if (isProjectAdmin) {
                            Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to true " +
                                    "(project is present and valid, and user is project administrator.).");
                        } else {
                            Debug.webdav.println("checkAllowReadIfWriting for MOVE request, falling back to false " +
                                    "(project was present and valid, but user is not project administrator).");
                        }
                    }

                    return isProjectAdmin;
                }

            default:
                return false;
        }                
    }

    private final boolean checkSharePermission(String urlPart, Permission permission) {

        SharePermission sharePerm = perm2projectShareFilePerm(permission);

        if (sharePerm == null) {
            return false; 
        }

        Project_ project = AbstractFileInternal.getProject(urlPart);

        boolean allowed;
        
        if (appearsToBeSpecificProjectShareRoot(urlPart)) {

            // There are some different rules for project roots. 
            // If it's a project root, as long as they have any
            // share permissions then they can read.
            // If it's not a project root, we require a specific
            // share permission to read.
            allowed = checkSharePermissionForProjectRoot(sharePerm, project);   
        } 
        else {
            allowed = checkSharePermissionForOther(sharePerm, project);
        }
        
        if (allowed) {
            return true;
        } else {

            // Returns true if we're calling a method that allows it:
            return checkAllowReadIfWriting(project, permission);
        }
    }

    private final boolean checkSharePermissionForProjectRoot(SharePermission sharePerm, Project_ project) {
        
        boolean hasAnyProjectSharePermission;
                
        switch (sharePerm) {
            
            case WRITE:
                hasAnyProjectSharePermission = methodAllowsWritingProjectRoot(project);
                break;
                
            case READ:
                hasAnyProjectSharePermission = hasAnyProjectSharePermission(project);
                break;
                
            default:
                hasAnyProjectSharePermission = false;
                break;
        }
        
        return hasAnyProjectSharePermission;
    }
    
    private final boolean checkSharePermissionForOther(SharePermission sharePerm, Project_ project) {
        
        boolean checkPermissionQ = switch (sharePerm) {
            
            case WRITE, MODIFY, ERASE -> project.isActive()
                    && security.checkPermissionQ(project, sharePerm.getPermissionForTest());
                
            // Some of the share permissions are going to be
            // different from their parent actions, so we check
            // this permission rather than the incoming
            // parent action permission.
            case READ -> security.checkPermissionQ(project, sharePerm.getPermissionForTest());
        };
        
        return checkPermissionQ;
    }
    
    private final boolean isLocalDirectory() {
        
        // use our local file utils to get a java.io.File
        String path = LocalFile.getFilePathForUrlPath(url);
        File file = new File(path);
        
        return file.isDirectory();
    }
    
    /** Check whether the method allows us to write the project root share. */
    private final boolean methodAllowsWritingProjectRoot(Project_ project) {

        switch (req.getMethod().toUpperCase()) {

            // possible operation on the project root or a folder at the root
            case "MKCOL":

                if (isProjectShareRoot(project, req.getPathInfo())) {

                    // see if the path maps exactly to the project share path
                    return true;
                }

                // fall through, so if they've passed in something
                // else on the other leg of MKCOL, then it might map
                // to the project share (but usually not)
            case "VERSION-CONTROL":
            case "PROPPATCH":
            case "PUT":
            case "DELETE":
            case "MOVE":

                // these all use a pathInfo whose parent has to be
                // the project share
                return isProjectShareRoot(project, JavaFileUtil.getParentUri(req.getPathInfo()));

            // for all other operations, we have to be careful
            // so new random folder names don't slip through
            default:
                return false;
        }
    }
}
