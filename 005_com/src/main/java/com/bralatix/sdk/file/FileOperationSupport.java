/*
 * Decides whether each file operation's controls should appear for a file, and which desktop
 * editing application, if any, can open it in place. Most decisions start from the file's display
 * URL, which is matched against fixed path patterns under /db; the result is then narrowed by file
 * permissions, user-agent flags or user preferences. Each decision has a Context overload and a
 * Scope overload. The Scope overloads for rename and delete store the advanced-operations result
 * in a scope variable, so one page computes it once per URL. The MIME type and extension lookup
 * for direct editing is a static cache that init must fill before any file is resolved.
 */
package com.bralatix.sdk.file;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.FileTag;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Determines whether file operations are supported and whether their UI should be shown.
 */
public final class FileOperationSupport
{
    public static final String APPLICATION_TYPE_MICROSOFT_WORD      = "Word";
    public static final String APPLICATION_TYPE_MICROSOFT_EXCEL     = "Excel";
    public static final String APPLICATION_TYPE_MICROSOFT_POWERPOINT = "Powerpoint";
    
    public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_WORD        = "Microsoft_Word";
    public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_EXCEL       = "Microsoft_Excel";
    public static final String APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_POWERPOINT  = "Microsoft_PowerPoint";

    public static final String MIMETYPE_PROPERTY_NAME = "mimetypes";
    public static final String EXTENSIONS_PROPERTY_NAME = "extensions";
    
    public static final String SHOW_WEB_FOLDER_LINK_PROP_NAME           = "cfishowwebfolderlink";
    public static final String SHOW_ATTACHMENT_LOCATION_PROP_NAME       = "showlocationforattachments";
    
    /**
     * Same property key as SHOW_WEB_FOLDER_LINK_PROP_NAME, under a name for code that reads it
     * from the user agent.
     */
    public static final String UA_PROP_NAME_SUPPORTS_WEB_FOLDERS = SHOW_WEB_FOLDER_LINK_PROP_NAME;

    public enum OperationType {
        RENAME,
        DELETE,
        REPLACE,
        ADVANCED,
        LOCATION,
        WRITE,
        CONTROLLED,
        OPEN_WEB_FOLDER;
        
        /**
         * Compares names case-insensitively with underscores removed on both sides, so
         * "openwebfolder", "Open_Web_Folder" and "OPEN_WEB_FOLDER" all give OPEN_WEB_FOLDER. A
         * null or unknown name gives null.
         */
        public static final OperationType fromName(String name) {
            if(name == null) return null;
            for (OperationType type : OperationType.values()) {
                if(type.name().replaceAll("_", "").equalsIgnoreCase(name.replaceAll("_", ""))) { return type; }
            }
            return null;
        }
    }

    /**
     * Used to determine if the operation type is supported or not
     */
    public static final boolean isOperationSupported(String opTypeName) {
        // An operation counts as supported exactly when its name resolves to a constant, using the
        // same loose matching as fromName.
        OperationType opType = OperationType.fromName(opTypeName);
        if (opType == null) { return false; }
        return true;
    }
    
    /**
     * Resolves the operation type for the given name, or null if there is none
     */
    public static final OperationType getOperationType(String opTypeName) {
        return OperationType.fromName(opTypeName);
    }
    
    public enum DirectEditApplicationType {
        MICROSOFT_WORD      (FileOperationSupport.APPLICATION_TYPE_MICROSOFT_WORD,       FileOperationSupport.APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_WORD),
        MICROSOFT_EXCEL     (FileOperationSupport.APPLICATION_TYPE_MICROSOFT_EXCEL,      FileOperationSupport.APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_EXCEL),
        MICROSOFT_POWERPOINT(FileOperationSupport.APPLICATION_TYPE_MICROSOFT_POWERPOINT, FileOperationSupport.APPLICATION_DISPLAYNAME_RESOURCE_NAME_MICROSOFT_POWERPOINT);

        private final String typename;
        private final String displayname_resourcename;
        /**
         * Set only by init and read by file2apptype, so init must run before any lookup. Because
         * the field is volatile, a later init swaps in a fully built map set, and readers see
         * either the old set or the new one.
         */
        private static volatile CachedTypes cache;
        
        // private constructor
        private DirectEditApplicationType(String typename, String displayname_resourcename) {
            this.typename = typename;
            this.displayname_resourcename = displayname_resourcename;
        }
        
        public final String getTypeName() { return typename; }
        
        public final String getDisplayName() { return i18n.core(displayname_resourcename); }

        public static final void init(Configuration config) {
            cache = new CachedTypes(config);
        }

        public static final DirectEditApplicationType file2apptype(final File file) {
            // The MIME type is looked up exactly as the file reports it, with no case folding.
            // Only if that finds nothing is the lowercased extension tried, so a match on content
            // type wins over the extension.
            final DirectEditApplicationType fromContentType = cache.forContentType(file.getMimetype());
            if (fromContentType != null) return fromContentType;
            // if we couldn't find the mimetype, search by extension
            final String extension = file.getExtension();
            if (extension == null) return null;
            return cache.forExtension(extension.toLowerCase());
        }

    }
    
    /**
     * Two lookup tables filled once, in the constructor, from configuration lists named after each
     * application type name combined with "mimetypes" or "extensions". Enum order decides
     * duplicates: if one MIME type or extension is listed for several types, the later type (Word,
     * then Excel, then Powerpoint) overwrites the earlier one.
     */
    private static final class CachedTypes {
        private final Map<String, DirectEditApplicationType> mimetype2apptype = new ConcurrentHashMap<String, DirectEditApplicationType>();
        private final Map<String, DirectEditApplicationType> ext2apptype = new ConcurrentHashMap<String, DirectEditApplicationType>();
        public CachedTypes(Configuration config) {
            ArrayList<String> list;
            mimetype2apptype.clear();
            for (DirectEditApplicationType at: DirectEditApplicationType.values()) {
                list = new ArrayList<String>();
                SimpleProperties.loadList(config, PropNamespace.ns(at.typename, MIMETYPE_PROPERTY_NAME), list, 1);
                for (String mt: list) {
                    mimetype2apptype.put(mt, at);
                }
            }
            ext2apptype.clear();
            for (DirectEditApplicationType at: DirectEditApplicationType.values()) {
                list = new ArrayList<String>();
                SimpleProperties.loadList(config, PropNamespace.ns(at.typename, EXTENSIONS_PROPERTY_NAME), list, 1);
                for (String ext: list) {
                    // Extensions are stored lowercased to match the lowercased lookup in
                    // file2apptype, so "DOCX" and "docx" in configuration map the same way. MIME
                    // types are stored as written.
                    ext2apptype.put(ext.toLowerCase(), at);
                }
            }
        }
        public final DirectEditApplicationType forContentType(String mimeType) {
            if (mimeType == null) return null;
            return mimetype2apptype.get(mimeType);
        }
        public final DirectEditApplicationType forExtension(String extension) {
            if (extension == null) return null;
            return ext2apptype.get(extension);
        }
    }
    
    public static final DirectEditApplicationType getSupportedDirectEditApplicationType(Context context, File file)
    {
        // Four gates, checked in order, must all pass before the type lookup runs; the first that
        // fails returns null. The file must be a WebDAV file, the user must hold EDIT permission
        // on it, the user agent must enable the web folder link (off by default), and the user
        // preference for the modify button must be on (on by default).
        if (file == null || !file.isWebDAV()) return null;
        if (!File.hasFilePermission(context.getSecurityManager(), Permission.EDIT, true, file)) return null;
        if (!SimpleProperties.loadBoolean(context.getUserAgent(), FileOperationSupport.SHOW_WEB_FOLDER_LINK_PROP_NAME, false)) return null;
        if (!SimpleProperties.loadBoolean(context.getUser().getUserPreferences().getProperties(context), "iewinwebdavshowmodifybutton", true)) return null;

        return DirectEditApplicationType.file2apptype(file);
    }

    /**
     * Resolves the direct edit application type for the current file of the scope
     */
    public static final DirectEditApplicationType getSupportedDirectEditApplicationType(Scope scope)
    {
        return getSupportedDirectEditApplicationType(scope.getContext(), FileTag.getCurrentFile(scope));
    }
    
    /**
     * Like every pattern below, this is anchored with ^ and $, so find() only succeeds when the
     * whole URL matches. It covers /db, /db/share and each folder directly under share. Under
     * /db/attachments it covers the first level, a numeric second level, a numeric third level and
     * everything below that, plus a share folder beneath a numeric second level.
     */
    public static final Pattern HIDE_RENAME_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/.*|^/db/attachments/[^/]+/[0-9]+/share/?)$");

    /**
     * The same set as the rename pattern without the share folder under attachments, so every URL
     * matching this also matches the rename pattern.
     */
    public static final Pattern HIDE_DELETE_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/?|/db/attachments/[^/]+/[0-9]+/[0-9]+/.*)$");

    /**
     * Places where advanced operations are never offered: /db, /db/share, each folder directly
     * under share, /db/attachments and its first level.
     */
    public static final Pattern HIDE_ADVANCED_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/?)$");

    /**
     * Attachment URLs at most two segments below /db/attachments, where any segment text is
     * accepted, not only numbers.
     */
    public static final Pattern HIDE_LOCATION_DISPLAYURL_PATTERN = Pattern.compile("^(/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[^/]+/?)$");

    /**
     * Attachment URLs three segments deep (with or without a trailing slash) or four segments deep
     * without a trailing slash. getShouldShowLocation hides these only when the parent folder is
     * not named share.
     */
    public static final Pattern HIDE_LOCATION_NON_SHARE_DISPLAYURL_PATTERN = Pattern.compile("^(/db/attachments/[^/]+/[^/]+/[^/]+/?|/db/attachments/[^/]+/[^/]+/[^/]+/[^/]+)$");

    public static final Pattern HIDE_WRITE_CONTROLS_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/[^/]+/?)$");

    /**
     * Matches the same URLs as the advanced-hide pattern. getShouldShowControlled adds root URLs
     * to this set.
     */
    public static final Pattern CONTROLLED_FOLDER_DISPLAYURL_PATTERN = Pattern.compile("^(/db/?|/db/share/?|/db/share/[^/]+/?|/db/attachments/?|/db/attachments/[^/]+/?|/db/attachments/[^/]+/?)$");
    
    private static final String VAR_PREFIX_FILE_SHOW = "current.File.show.";
    
    protected static final String getVariableName(OperationType opType, String displayUrl) {
        // Builds one key per operation and URL, for example ADVANCED with "/db/share/x/" gives
        // "current.File.show.ADVANCED./db/share/x/". Different pages or operations therefore never
        // share a cached answer.
        return VAR_PREFIX_FILE_SHOW + opType.name() + "."+displayUrl;
    }
    
    public static final boolean shouldShowUI(Scope scope, OperationType opType)
    {
        File f = FileTag.getCurrentFile(scope);
        String displayUrl = f.getDisplayURL(scope.getCurrentUrlGenerator());
        // A file without a display URL gets no UI for any operation, which also keeps a null URL
        // away from isRoot and the pattern matchers.
        if(displayUrl != null) { return getShouldShowUI(scope, f, displayUrl, opType); }
        return false;
    }
    
    public static final boolean shouldShowUI(Context context, File file, OperationType opType)
    {
        String displayUrl = file.getDisplayURL(context.getUrl().getUrlGenerator());
        if(displayUrl != null) { return getShouldShowUI(context, file, displayUrl, opType); }
        return false;
    }

    /**
     * Recomputes on each call. Unlike the Scope variant, rename and delete here do not cache the
     * advanced result.
     */
    public static final boolean getShouldShowUI(Context context, File file, String displayUrl, OperationType opType)
    {
        switch (opType) {
        case RENAME           : return getShouldShowRename(context, file, displayUrl);
        case DELETE           : return getShouldShowDelete(context, file, displayUrl);
        case REPLACE          : return getShouldShowReplace(context, file, displayUrl);
        case ADVANCED         : return getShouldShowAdvanced(context, file, displayUrl);
        case LOCATION         : return getShouldShowLocation(context, file, displayUrl);
        case WRITE            : return getShouldShowWrite(context, file, displayUrl);
        case CONTROLLED       : return getShouldShowControlled(file, displayUrl);
        case OPEN_WEB_FOLDER  : return getShouldShowOpenWebFolder(context, file, displayUrl);
        default               : return false;
        }
    }

    public static final boolean getAndSaveShouldShowUI(Scope scope, File file, String displayUrl, OperationType opType) {
        String savedVarName = getVariableName(opType, displayUrl);
        Object saved = scope.getVariable(savedVarName);
        // A cached value is stored as a string and read back with false as the default, so any
        // stored value that does not convert counts as hidden.
        if(saved != null) return NativeTypeConversion.stringToBoolean(saved.toString(), false);
        
        // Hasn't been saved yet, compute value and save
        boolean ret = getShouldShowUI(scope, file, displayUrl, opType);
        scope.setVariable(savedVarName, NativeTypeConversion.booleanToString(ret));
        return ret;
    }

    public static final boolean getShouldShowUI(Scope scope, File file, String displayUrl, OperationType opType)
    {
        switch (opType) {
        case RENAME           : return getShouldShowRename(scope, file, displayUrl);
        case DELETE           : return getShouldShowDelete(scope, file, displayUrl);
        case REPLACE          : return getShouldShowReplace(scope, file, displayUrl);
        case ADVANCED         : return getShouldShowAdvanced(scope, file, displayUrl);
        case LOCATION         : return getShouldShowLocation(scope, file, displayUrl);
        case WRITE            : return getShouldShowWrite(scope, file, displayUrl);
        case CONTROLLED       : return getShouldShowControlled(file, displayUrl);
        case OPEN_WEB_FOLDER  : return getShouldShowOpenWebFolder(scope, file, displayUrl);
        default               : return false;
        }
    }
    
    /**
     * Rename is hidden for protected locations unless the advanced operations are shown.
     */
    public static final boolean getShouldShowRename(Scope scope, File file, String displayUrl)
    {
        // Root URLs ("/", "." or "") never offer rename, whatever the permissions.
        if (isRoot(displayUrl)) { return false; }

        final Matcher matchRename = HIDE_RENAME_DISPLAYURL_PATTERN.matcher(displayUrl);
        // For a protected URL, rename follows the advanced decision. For example,
        // "/db/attachments/a/1/2/f.txt" matches here and not the advanced-hide pattern, so it
        // depends on SERVERADMIN; "/db/share/team" matches the advanced-hide pattern and so stays
        // hidden. URLs outside the pattern always allow rename.
        if (matchRename.find()) {
            return getAndSaveShouldShowUI(scope, file, displayUrl, OperationType.ADVANCED);
        }

        return true;
    }
    
    public static final boolean getShouldShowRename(Context context, File file, String displayUrl)
    {
        if (isRoot(displayUrl)) { return false; }

        final Matcher matchRename = HIDE_RENAME_DISPLAYURL_PATTERN.matcher(displayUrl);
        if (matchRename.find()) {
            return getShouldShowAdvanced(context, file, displayUrl);
        }

        return true;
    }
    
    /**
     * Delete is hidden for protected locations unless the advanced operations are shown.
     */
    public static final boolean getShouldShowDelete(Scope scope, File file, String displayUrl) {
        if (isRoot(displayUrl)) { return false; }

        final Matcher matchDelete = HIDE_DELETE_DISPLAYURL_PATTERN.matcher(displayUrl);
        // Same rule as rename, except that a share folder beneath attachments is not protected for
        // delete, so delete stays visible there.
        if (matchDelete.find()) {
            return getAndSaveShouldShowUI(scope, file, displayUrl, OperationType.ADVANCED);
        }

        return true;
    }
    
    public static final boolean getShouldShowDelete(Context context, File file, String displayUrl) {
        if (isRoot(displayUrl)) { return false; }

        final Matcher matchDelete = HIDE_DELETE_DISPLAYURL_PATTERN.matcher(displayUrl);
        if (matchDelete.find()) {
            return getShouldShowAdvanced(context, file, displayUrl);
        }

        return true;
    }
    public static final boolean getShouldShowAdvanced(Scope scope, File file, String displayUrl)
    {
        return getShouldShowAdvanced(scope.getContext(), file, displayUrl);
    }

    public static final boolean getShouldShowReplace(Scope scope, File file, String displayUrl) {
        return getShouldShowReplace(scope.getContext(), file, displayUrl);
    }

    public static final boolean getShouldShowReplace(Context context, File file, String displayUrl)
    {
        // Replacing content only makes sense for a file, so folders are excluded before the EDIT
        // permission check runs.
        if (file.isDirectory()) return false;
        return File.hasFilePermission(context.getSecurityManager(), Permission.EDIT, true, file);
    }

    public static final boolean getShouldShowAdvanced(Context context, File file, String displayUrl)
    {
        if (isRoot(displayUrl)) { return false; }

        final Matcher matchAdvanced = HIDE_ADVANCED_DISPLAYURL_PATTERN.matcher(displayUrl);
        // Advanced is offered only inside the protected rename or delete areas, never in the
        // places this pattern lists. Outside those areas the method returns false, so rename and
        // delete there are decided without it.
        if (matchAdvanced.find()) { return false; }

        final Matcher matchRename = HIDE_RENAME_DISPLAYURL_PATTERN.matcher(displayUrl);
        final Matcher matchDelete = HIDE_DELETE_DISPLAYURL_PATTERN.matcher(displayUrl);
        // The delete matcher runs only if the rename matcher fails, because && stops early. Since
        // delete's set lies within rename's, this line excludes any URL matched by neither.
        if (!matchRename.find() && !matchDelete.find()) return false;
        // Excludes a share folder beneath attachments when the URL ends with a slash, which the
        // rename pattern otherwise lets through.
        if (displayUrl.endsWith("/share/")) return false;
        // Every structural check has passed, so the decision now rests only on whether the user
        // holds SERVERADMIN.
        return context.getSecurityManager().checkPermissionQ(Permission.SERVERADMIN);
    }
  
    public static final boolean getShouldShowLocation(Scope scope, File file, String displayUrl)
    {
        return getShouldShowLocation(scope.getContext(), file, displayUrl);
    }
    
    public static final boolean getShouldShowLocation(Context context, File file, String displayUrl)
    {
        String shareFname;
        // A folder is judged by its own name and a file by its parent folder's name. A missing
        // parent or an AuthenticationException leaves the name empty, which then never equals
        // "share".
        if (file.isDirectory()) {
            shareFname = file.getFilename();
        } else {
            try {
                final File parent = file.getParent();
                if (parent != null) {
                    shareFname = parent.getFilename();
                } else {
                    shareFname = "";
                }
            } catch (AuthenticationException ae) {
                shareFname = "";
            }
        }
        
        // Location shows when the URL is not within two segments of /db/attachments and either
        // sits in a folder named share or is not one of the deeper attachment URLs. For example,
        // "/db/attachments/a/b/c.txt" with parent "b" fails this test, while the same depth with
        // parent "share" passes.
        if (!HIDE_LOCATION_DISPLAYURL_PATTERN.matcher(displayUrl).find()
                && (shareFname.equals("share") || !HIDE_LOCATION_NON_SHARE_DISPLAYURL_PATTERN.matcher(displayUrl).find())) {
            return true;
        }
        // Hidden cases fall back to the user's own preference, which defaults to false, so
        // attachment locations stay hidden unless the user turns them on.
        return SimpleProperties.loadBoolean(context.getUser().getUserPreferences().getProperties(context), SHOW_ATTACHMENT_LOCATION_PROP_NAME, false);
    }
    
    public static final boolean getShouldShowWrite(Scope scope, File file, String displayUrl) {
        return getShouldShowWrite(scope.getContext(), file, displayUrl);
    }

    public static final boolean getShouldShowWrite(Context context, File file, String displayUrl)
    {
        // AUTHOR permission is checked before the pattern, so a user without it gets false even at
        // URLs the pattern would allow.
        if (!File.hasFilePermission(context.getSecurityManager(), Permission.AUTHOR, true, file)) return false;

        final Matcher matchWrite = HIDE_WRITE_CONTROLS_DISPLAYURL_PATTERN.matcher(displayUrl);
        // Write controls are hidden at /db, /db/share, /db/attachments and up to two segments
        // below it, but not in folders under share.
        if (matchWrite.find()) return false;

        return true;        
    }

    /**
     * @return true if the display URL is the root or a controlled folder, false otherwise
     */
    public static final boolean getShouldShowControlled(File f, String displayUrl)
    {
        // Root URLs count as controlled folders; the file argument is not used.
        if (isRoot(displayUrl)) { return true; }
        return CONTROLLED_FOLDER_DISPLAYURL_PATTERN.matcher(displayUrl).find();
    }
    
    public static final boolean getShouldShowOpenWebFolder(Scope scope, File file, String displayUrl) {
        return getShouldShowOpenWebFolder(scope.getContext(), file, displayUrl);
    }
    public static final boolean getShouldShowOpenWebFolder(Context context, File file, String displayUrl)
    {
        // The user-agent flag is read first. The link appears only for a WebDAV folder, never for
        // a plain file.
        return SimpleProperties.loadBoolean(context.getUserAgent(), SHOW_WEB_FOLDER_LINK_PROP_NAME, false)
            && file.isWebDAV() && file.isDirectory();
    }

    private static final boolean isRoot(String displayUrl)
    {
        // Three spellings count as root. The argument must not be null, since equals is called on
        // it.
        return displayUrl.equals("/") || displayUrl.equals(".") || displayUrl.equals("");
    }
}
