/*
 * Keeps a process-wide table between file extensions and MIME types and answers lookups against
 * it. init builds fresh maps with a one-shot MappingsLoader (built-in defaults, then the server's
 * mime.types file, then each plugin's copy, with later entries overriding earlier ones). It then
 * swaps them into the volatile mappings field and posts a MimeTypesLoadedEvent; before init, every
 * lookup falls back to its default. Other helpers validate and strip content-type specs and append
 * a charset to text types when forced or configured.
 */
package tsi.config;

import com.google.common.net.MediaType;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.event.MimeTypesLoadedEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class MimeTypeManager {

    /**
     * Resolved against each plugin root, e.g. <root>/config/misc/mime.types.
     */
    public static final String MIME_TYPES_FILE_PATH = "config" + File.separator + "misc" + File.separator + "mime.types";

    public static final String MIME_TYPE_HTML = "text/html";
    public static final String MIME_TYPE_PLAIN_TEXT = "text/plain";
    public static final String MIME_TYPE_ENRICHED_TEXT = "text/enriched";
    public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = MediaType.OCTET_STREAM.toString();

    public static final MediaType ENRICHED_TEXT = MediaType.parse(MIME_TYPE_ENRICHED_TEXT);

    public static final String DEFAULT_BINARY_MIME_TYPE = MIME_TYPE_APPLICATION_OCTET_STREAM;

    /**
     * Holds the extension-to-MIME-type and MIME-type-to-extension maps.
     */
    private static final class Mappings {
        private final Map<String, String> extension2mime;
        private final Map<String, String> mime2extension;

        private Mappings(final Map<String, String> extension2mime, final Map<String, String> mime2extension) {
            this.extension2mime = extension2mime;
            this.mime2extension = mime2extension;
        }
    }

    /**
     * Builds one Mappings per get call; init uses a new loader each time, so entries from an
     * earlier load never carry over into a reload.
     */
    private static final class MappingsLoader implements Supplier<Mappings> {

        /**
         * Maps file extensions to MIME types.
         */
        private final Map<String, String> ext2mime = new Hashtable<>();

        /**
         * Maps back from MIME type to file extension, when there are multiple
         * extensions for a given MIME type.
         */
        private final Map<String, String> mime2ext = Collections.synchronizedMap(new LinkedHashMap<String, String>());

        private static final MappingsLoader createInstance() {
            return new MappingsLoader();
        }

        /**
         * Since add overwrites, the last source naming an extension decides its type: defaults
         * first, then the main file, then plugin files in getPluginRoots order.
         */
        @Override
        public final Mappings get() {
            // Initialize the defaults; mime.types entries override these.
            addDefaults();

            // The mime types mapping file in the data path is read first,
            // then the mapping files included with plugins
            File mainFile = ServerAdmin.getServerDataInterpreter().getMimetypes();
            if (mainFile.exists() && mainFile.isFile() && mainFile.canRead()) {
                this.addFromFile(mainFile.getAbsolutePath());
            }

            List<File> pluginRoots = ConfigurationUtils.getPluginRoots();
            for (File root : pluginRoots) {
                File mimetypes = new File(root, MIME_TYPES_FILE_PATH);
                // Only existence is checked here; a file that cannot be opened makes addFromFile
                // log the IOException and add nothing from it.
                if (mimetypes.exists()) {
                    this.addFromFile(mimetypes.getAbsolutePath());
                }
            }

            // The loader's own maps become the published ones, so a second get on this loader
            // would write into maps already in use.
            return new Mappings(ext2mime, mime2ext);
        }

        /**
         * Registers the built-in MIME type mappings.
         */
        private final void addDefaults() {
            // The last extension listed becomes the reverse mapping, e.g. image/jpeg maps back to
            // jpeg rather than jpg.
            add(MIME_TYPE_HTML, "html", "htm", "shtml");
            add("text/javascript", "js");
            add("image/gif", "gif");
            add("image/jpeg", "jpg", "jpeg");
            add("image/png", "png");
            add("image/webp", "webp");
            add("audio/basic", "au");
            add("audio/x-pn-realaudio", "ra", "ram");
            add("audio/x-wav", "wav");
            add("video/mpeg", "mpg", "mpeg");
            add("video/quicktime", "qt", "mov");
            add(DEFAULT_BINARY_MIME_TYPE, "class");
            add("application/postscript", "ps");
            add("x-world/x-vrml", "wrl");

            add("application/x-ns-proxy-autoconfig", "pac");
            add("application/pdf", "pdf");
            add("application/futuresplash", "spl");
            add("application/vnd.ms-powerpoint", "ppt");
            add("application/msword", "doc");
            add("application/x-shockwave-flash", "swf");
            add("image/vnd.microsoft.icon", "ico");
        }

        /**
         * Per extension the last type wins, and per type the last extension wins; LinkedHashMap
         * keeps a type's first insertion position when its value is replaced.
         */
        private final void add(String mimeType, String...extensions) {
            for (String extension : extensions) {
                // since multiple extensions map to the same mime type, the last is recorded
                ext2mime.put(extension, mimeType);
                mime2ext.put(mimeType, extension);
            }
        }

        /**
         * Each line has the form 'type ext ext ...', split on whitespace, where one token may also
         * hold comma-separated extensions. An IOException is logged, and entries from lines
         * already read stay in place.
         */
        private final void addFromFile(String mimeTypesMappingFilePath) {
            String ln, mtype;
            StringTokenizer st;

            try (RandomAccessFile ra = new RandomAccessFile(mimeTypesMappingFilePath, "r")) {
                while ((ln = ra.readLine()) != null) {

                    st = new StringTokenizer(ln);
                    int n = st.countTokens();
                    // A blank line has no tokens and is skipped, as are comment lines.
                    if (n == 0) {
                        continue;
                    }
                    mtype = st.nextToken();
                    // Only a leading '#' on the first token marks a comment line; a lone type with
                    // no extensions adds nothing, because the loop below runs n - 1 times.
                    if (mtype.startsWith("#")) {
                        continue;
                    }

                    for (int i = 1; i < n; i++) {
                        String mimeExt = st.nextToken();
                        int ind;

                        // Trace for 'jpg,,jpeg': jpg is added, leaving ',jpeg'; the empty e1 is
                        // then skipped, leaving 'jpeg', which is added after the loop. For 'jpg,'
                        // the empty e2 ends the loop with 'jpg'.
                        while ((ind = mimeExt.indexOf(',')) >= 0) {
                            // comma-separated extensions like "jpg,jpeg"
                            String e1 = StringUtil.getTrimmedSubstring(mimeExt, 0, ind);
                            String e2 = StringUtil.getTrimmedSubstring(mimeExt, ind + 1);
                            if (e2.isEmpty()) {
                                mimeExt = e1;
                                break;
                            }

                            if (!e1.isEmpty()) {
                                add(mtype, e1);
                            }
                            mimeExt = e2;
                        }
                        add(mtype, mimeExt);
                    }
                }
            } catch (IOException e) {
                Debug.logError(e, "Failed to read mime types mapping file " + mimeTypesMappingFilePath);
            }
        }
    }

    /**
     * Replaced as a whole by {@link #init()}; the maps inside are treated as read-only.
     */
    private static volatile Mappings mappings = new Mappings(Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap());

    /**
     * Synchronized so reloads run one at a time; the maps are fully built before the volatile
     * write publishes them, and the event follows the swap so listeners see the new table.
     */
    public static synchronized void init() {
        mappings = MappingsLoader.createInstance().get();
        ServerAdmin.events.post(new MimeTypesLoadedEvent());
    }

    public static Map<String, String> getMimeTypes() {
        return new HashMap<>(mappings.extension2mime);
    }

    public static String getMimeTypeFromExt(String extension) {
        return getMimeTypeFromExt(extension, null);
    }

    /**
     * Lookup is exact and case-sensitive, so 'PNG' misses unless a mime.types file lists it that
     * way; null is checked first because Hashtable rejects null keys.
     */
    public static String getMimeTypeFromExt(String extension, String defaultType) {
        if (extension == null) {
            return defaultType;
        }
        return mappings.extension2mime.getOrDefault(extension, defaultType);
    }

    public static String getMimeType(String filePathOrName) {
        return getMimeType(filePathOrName, MIME_TYPE_PLAIN_TEXT);
    }

    /**
     * Returns the given content type if it is known or parses as a valid
     * content type, otherwise the default binary MIME type.
     */
    public static final String getValidatedContentTypeOrDefault(final String contentTypeSpec) {
        if (StringUtils.isBlank(contentTypeSpec)) {
            return DEFAULT_BINARY_MIME_TYPE;
        }
        // This fast path matches only an exact key without parameters, so 'TEXT/HTML' or
        // 'text/html; charset=UTF-8' go on to parsing. The parsed ContentType is discarded; only
        // whether it throws matters, and the original string, parameters included, is returned.
        if (mappings.mime2extension.containsKey(contentTypeSpec)) {
            return contentTypeSpec;
        }
        try {
            tryToCreateContentType(contentTypeSpec);
            return contentTypeSpec;
        } catch (ParseException e) {
            Debug.logWarning(
                Debug.sendmail,
                e,
                "Failed to validate mime type specification '" + contentTypeSpec + "' (using " + DEFAULT_BINARY_MIME_TYPE
                    + " instead)."
            );
            return DEFAULT_BINARY_MIME_TYPE;
        }
    }

    private static final ContentType tryToCreateContentType(final String contentTypeSpec) throws ParseException {
        return new ContentType(contentTypeSpec);
    }

    public static String getMimeType(String filePathOrName, String defaultType) {
        // JavaFileUtil's null fallback makes getMimeTypeFromExt return null, so a missing or
        // unknown extension yields defaultType, which is text/plain in the one-argument form.
        String mimetype = getMimeTypeFromExt(JavaFileUtil.getExtension(filePathOrName, null));
        if (mimetype == null) {
            return defaultType;
        } else {
            return mimetype;
        }
    }

    public static final String getExtFromMimeType(String mimeTypeSpec) {
        // Parameters are stripped first, e.g. 'IMAGE/JPEG; q=1' becomes 'image/jpeg', which with
        // the defaults maps back to jpeg. Octet-stream yields an empty string, like blank input.
        mimeTypeSpec = getBaseType(mimeTypeSpec);
        if (StringUtils.isBlank(mimeTypeSpec) || DEFAULT_BINARY_MIME_TYPE.equalsIgnoreCase(mimeTypeSpec)) {
            return "";
        }
        // Lowercasing also covers specs that getBaseType could not parse and returned as written.
        mimeTypeSpec = mimeTypeSpec.toLowerCase();
        String ext = mappings.mime2extension.get(mimeTypeSpec);
        if (ext != null) {
            return ext.toLowerCase();
        }
        return "";
    }

    public static final String getBaseType(String mimeTypeSpec) {
        // Blank input yields an empty string; an unparseable spec is logged and returned whole,
        // parameters included.
        if (StringUtils.isBlank(mimeTypeSpec)) {
            return "";
        }
        try {
            MediaType mediaType = MediaType.parse(mimeTypeSpec);
            // Guava lowercases type and subtype, so 'Text/HTML; charset=UTF-8' becomes
            // 'text/html'.
            return mediaType.type() + '/' + mediaType.subtype();
        } catch (Exception e) {
            Debug.logWarning(Debug.file, e, "Failed to parse mime type spec \"" + mimeTypeSpec + "\"");
            return mimeTypeSpec;
        }
    }

    /**
     * Adds charset to content-type if necessary in response
     * headers. Also allows configuration that forces inclusion of charset
     * in text content-type headers on all responses.
     */
    public static final String getContentTypeWithExternalEncodingCharsetIfNecessary(final String contentType, final boolean force) {
        if (shouldAddCharsetToContentTypeForResponse(contentType, force)) {
            return getMimeTypeWithCharsetName(contentType, Encoding.getExternalEncodingCharset());
        }

        return contentType;
    }

    public static final String getMimeTypeWithCharsetName(final String mimeType, final String charsetName) {
        // A blank name leaves the type unchanged; otherwise 'text/plain' with 'UTF-8' gives
        // 'text/plain; charset=UTF-8'. No existing charset is looked for here;
        // shouldAddCharsetToContentTypeForResponse is what rules out a type that already has one.
        if (StringUtils.isBlank(charsetName)) {
            return mimeType;
        }

        return mimeType + "; charset=" + charsetName;
    }

    public static final String getMimeTypeWithCharsetName(final String mimeType, final Charset charset) {
        if (charset == null) {
            return mimeType;
        }

        return getMimeTypeWithCharsetName(mimeType, charset.name());
    }


    public static final boolean shouldAddCharsetToContentTypeForResponse(final String type, final boolean force) {
        // Non-text types and types that already carry a charset are rejected before force is
        // considered, so force never adds a second charset or touches binary types.
        if (!MimeTypeUtil.isTextContentType(type)) {
            return false;
        }

        if (MimeTypeUtil.hasCharsetParameter(type)) {
            return false;
        }

        // Either the caller's force flag or the server-wide setting is enough.
        if (!force && !ServerAdmin.getServerDataInterpreter().forceUtf8InTextContentTypeResponseHeaders()) {
            return false;
        }

        return true;
    }

    /**
     * Acts only when the content type is blank, deriving it from the file name's extension, so an
     * existing type is never replaced. Returns true only when it set one; an unknown or missing
     * extension leaves the metadata unchanged and returns false.
     */
    public static final boolean tryToEnsureContentType(final IFileData mutableMetadata) {
        final String fileName = mutableMetadata.getFilename();

        final String contentType = mutableMetadata.getContentType();
        if (StringUtils.isBlank(contentType)) {
            String extension = JavaFileUtil.getExtension(fileName, null);
            if (StringUtils.isNotBlank(extension)) {
                String newContentType = getMimeTypeFromExt(extension);
                if (StringUtils.isNotBlank(newContentType)) {
                    mutableMetadata.setContentType(newContentType);
                    return true;
                }
            }
        }
        return false;
    }

}
