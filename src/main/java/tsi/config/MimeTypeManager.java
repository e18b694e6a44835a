package tsi.config;

import com.google.common.net.MediaType;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.MimeTypeUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.event.MimeTypesLoadedEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Supplier;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

/**
 * This class provides information about mime types.
 * 
 * If you are only looking for mime type detection code itself, you might want
 * to see {@link MimeTypeUtil}.
 */
public final class MimeTypeManager {

    /**
     * Immutable pair of lookup tables; init replaces the whole pair at once, so a reader that
     * fetched it once sees tables from a single load.
     */
    private static final class Mappings {

        private final Map<String, String> extension2mime;
        private final Map<String, String> mime2extension;

        private Mappings(Map<String, String> extension2mime, Map<String, String> mime2extension) {
            super();
            this.extension2mime = extension2mime;
            this.mime2extension = mime2extension;
        }

    }

    private static final class MappingsLoader implements Supplier<Mappings> {

        private final Map<String, String> ext2mime;
        private final Map<String, String> mime2ext;

        private static final MappingsLoader createInstance() {
            return new MappingsLoader();
        }

        private MappingsLoader() {
            super();
            // Synchronized maps because the loader fills them and readers use them without locking
            // once published.
            ext2mime = new Hashtable<>();
            // The reverse map keeps insertion order; since each add overwrites it, a mime type
            // maps to the last extension registered for it.
            mime2ext = Collections.synchronizedMap(new LinkedHashMap<>());
        }

        /**
         * Order sets precedence: built-in defaults first, then the server's main file, then plugin
         * files, with later entries overwriting earlier ones for the same extension.
         */
        @Override
        public final Mappings get() {
            addDefaults();
            // get main file
            File mainFile = ServerAdmin.getServerDataInterpreter().getMimetypes();
            // A missing or unreadable main file is skipped silently and only the defaults and
            // plugin files apply.
            if (mainFile.exists() && mainFile.isFile() && mainFile.canRead()) {
                addFromFile(mainFile.getAbsolutePath());
            }
            // get plugins files
            for (File root : ConfigurationUtils.getPluginRoots()) {
                File mimetypes = new File(root, MIME_TYPES_FILE_PATH);
                if (mimetypes.exists()) {
                    addFromFile(mimetypes.getAbsolutePath());
                }
            }
            return new Mappings(ext2mime, mime2ext);
        }

        private final void addDefaults() {
            // web-related
            add("text/html", "html", "htm", "shtml");
            add("text/javascript", "js");
            add("image/gif", "gif");
            add("image/jpeg", "jpg", "jpeg");
            add("image/png", "png");
            add("image/webp", "webp");
            // audio
            add("audio/basic", "au");
            add("audio/x-pn-realaudio", "ra", "ram");
            add("audio/x-wav", "wav");
            // video
            add("video/mpeg", "mpg", "mpeg");
            add("video/quicktime", "qt", "mov");
            // apps
            add(DEFAULT_BINARY_MIME_TYPE, "class");
            add("application/postscript", "ps");
            add("x-world/x-vrml", "wrl");
            add("application/x-ns-proxy-autoconfig", "pac");
            // docs
            add("application/pdf", "pdf");
            add("application/futuresplash", "spl");
            add("application/vnd.ms-powerpoint", "ppt");
            add("application/msword", "doc");
            add("application/x-shockwave-flash", "swf");
            // icons
            add("image/vnd.microsoft.icon", "ico");
        }

        /**
         * For add("text/html", "html", "htm", "shtml") every extension maps to text/html, while
         * text/html maps back only to "shtml".
         */
        private final void add(String mimeType, String... extensions) {
            for (String extension : extensions) {
                this.ext2mime.put(extension, mimeType);
                this.mime2ext.put(mimeType, extension);
            }
        }

        /**
         * Each non-blank line is a mime type followed by whitespace-separated extensions, each of
         * which may be a comma list. For example "image/jpeg jpg, jpeg" adds jpg and jpeg. Read
         * errors are logged and whatever was added before the failure stays.
         */
        private final void addFromFile(String mimeTypesMappingFilePath) {
            try (RandomAccessFile ra = new RandomAccessFile(mimeTypesMappingFilePath, "r")) {
                String ln;
                while ((ln = ra.readLine()) != null) {
                    StringTokenizer st = new StringTokenizer(ln);
                    int n = st.countTokens();
                    // Blank lines are skipped; a line with only a type and no extensions adds
                    // nothing.
                    if (n == 0) {
                        continue;
                    }
                    String mtype = st.nextToken();
                    // A comment line, such as "# Office types", adds nothing.
                    if (mtype.startsWith("#")) {
                        continue;
                    }

                    // Add each extension, which may be a comma-separated list
                    for (int i = 1; i < n; i++) {
                        String mimeExt = st.nextToken();
                        int ind;
                        while ((ind = mimeExt.indexOf(',')) >= 0) {
                            String e1 = StringUtil.getTrimmedSubstring(mimeExt, 0, ind);
                            String e2 = StringUtil.getTrimmedSubstring(mimeExt, ind + 1);
                            // A trailing comma ends the list with the part before it, so "jpg,"
                            // adds only "jpg".
                            if (e2.isEmpty()) {
                                mimeExt = e1;
                                break;
                            } else if (! e1.isEmpty()) {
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

    public static final String MIME_TYPES_FILE_PATH = "config" + File.separator + "misc" + File.separator + "mime.types";

    public static final String MIME_TYPE_HTML = MediaType.HTML_UTF_8.withoutParameters().toString();
    public static final String MIME_TYPE_PLAIN_TEXT = MediaType.PLAIN_TEXT_UTF_8.withoutParameters().toString();
    public static final String MIME_TYPE_ENRICHED_TEXT = "text/enriched";
    public static final String MIME_TYPE_APPLICATION_OCTET_STREAM = MediaType.OCTET_STREAM.toString();

    public static final MediaType ENRICHED_TEXT = MediaType.parse(MIME_TYPE_ENRICHED_TEXT);

    public static final String DEFAULT_BINARY_MIME_TYPE = MIME_TYPE_APPLICATION_OCTET_STREAM;

    // private in order to leave mutations to init()
    private static volatile Mappings mappings = new Mappings(Collections.emptyMap(), Collections.emptyMap());

    /**
     * Reloads the mappings and posts a {@link MimeTypesLoadedEvent}.
     */
    public static synchronized void init() {
        mappings = MappingsLoader.createInstance().get();
        Engine.events.post(new MimeTypesLoadedEvent());
    }

    public static Map<String, String> getMimeTypes() {
        // A copy, so callers cannot change the live table.
        return new HashMap<>(mappings.extension2mime);
    }

    public static String getMimeTypeFromExt(String extension) {
        return getMimeTypeFromExt(extension, null);
    }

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
     * Returns the specified content-type specification if it is a known type or can be parsed,
     * otherwise the default binary mime type.
     */
    public static final String getValidatedContentTypeOrDefault(String contentTypeSpec) {
        if (StringUtils.isBlank(contentTypeSpec)) {
            return DEFAULT_BINARY_MIME_TYPE;
        }
        if (mappings.mime2extension.containsKey(contentTypeSpec)) {
            return contentTypeSpec;
        }
        try {
            tryToCreateContentType(contentTypeSpec);
            return contentTypeSpec;
        } catch (ParseException e) {
            Debug.logWarning(Debug.sendmail, e, "Failed to validate mime type specification '" + contentTypeSpec
                                                        + "' (using " + DEFAULT_BINARY_MIME_TYPE + " instead).");
            return DEFAULT_BINARY_MIME_TYPE;
        }
    }

    private static final ContentType tryToCreateContentType(String contentTypeSpec) throws ParseException {
        return new ContentType(contentTypeSpec);
    }

    /**
     * The default is used both when the name has no extension and when the extension is unknown.
     */
    public static String getMimeType(String filePathOrName, String defaultType) {
        String mimetype = getMimeTypeFromExt(JavaFileUtil.getExtension(filePathOrName, null));
        if (mimetype == null) {
            mimetype = defaultType;
        }
        return mimetype;
    }

    /**
     * Convert a content type specification into a (lowercase) file extension.  May return the
     * empty string if conversion is not possible.
     */
    public static final String getExtFromMimeType(String mimeTypeSpec) {
        mimeTypeSpec = getBaseType(mimeTypeSpec);
        if (StringUtils.isBlank(mimeTypeSpec) || DEFAULT_BINARY_MIME_TYPE.equalsIgnoreCase(mimeTypeSpec)) {
            return "";
        }
        mimeTypeSpec = mimeTypeSpec.toLowerCase();
        String ext = mappings.mime2extension.get(mimeTypeSpec);
        if (ext != null) {
            return ext.toLowerCase();
        }
        return "";
    }

    /**
     * Convert the specified content type spec into the "base" type and return it.  The return
     * value will not include parameters such as "charset" or "q".  For example
     * "application/octet-stream;name=filename.ext" yields "application/octet-stream".
     * <p>
     * If the incoming type specification cannot be parsed, it will be returned as is.  A blank
     * specification yields the empty string.
     */
    public static final String getBaseType(String mimeTypeSpec) {
        if (StringUtils.isBlank(mimeTypeSpec)) {
            return "";
        }
        try {
            // Any parse failure, not only a specific exception, is caught and logged, and the
            // input is returned unchanged.
            MediaType mediaType = MediaType.parse(mimeTypeSpec);
            return mediaType.type() + "/" + mediaType.subtype();
        } catch (Exception e) {
            Debug.logWarning(Debug.file, e, "Failed to parse mime type spec \"" + mimeTypeSpec + "\"");
            return mimeTypeSpec;
        }
    }

    /**
     * Convenience method to add the external encoding charset to the content type if
     * {@link #shouldAddCharsetToContentTypeForResponse(String, boolean)} says so.
     */
    public static final String getContentTypeWithExternalEncodingCharsetIfNecessary(String contentType, boolean force) {
        if (shouldAddCharsetToContentTypeForResponse(contentType, force)) {
            return getMimeTypeWithCharsetName(contentType, Encoding.getExternalEncodingCharset());
        }
        return contentType;
    }

    /**
     * Convenience method to add the specified charset name as a mime-type property.  For example
     * the specified content-type spec could be "text/plain" and the charset name could be "UTF-8",
     * and the return value could be "text/plain; charset=UTF-8".
     */
    public static final String getMimeTypeWithCharsetName(String mimeType, String charsetName) {
        if (StringUtils.isBlank(charsetName)) {
            return mimeType;
        }
        return mimeType + "; charset=" + charsetName;
    }

    /**
     * Convenience method to add the given charset to the mime-type.  For example the specified
     * content-type spec could be "text/plain" and the charset could be UTF-8, and the return
     * value would be "text/plain; charset=UTF-8".
     */
    public static final String getMimeTypeWithCharsetName(String mimeType, Charset charset) {
        if (charset == null) {
            return mimeType;
        }
        return getMimeTypeWithCharsetName(mimeType, charset.name());
    }

    /**
     * Check the content-type for presence of a charset parameter and return "true" if appropriate
     * [i.e. the type is text, and no charset is present, and either force is true or
     * forceUtf8InTextContentTypeResponseHeaders is enabled].
     */
    public static final boolean shouldAddCharsetToContentTypeForResponse(String type, boolean force) {
        if (! MimeTypeUtil.isTextContentType(type)) {
            return false;
        }
        if (MimeTypeUtil.hasCharsetParameter(type)) {
            return false;
        }
        if (! force && ! ServerAdmin.getServerDataInterpreter().forceUtf8InTextContentTypeResponseHeaders()) {
            return false;
        }
        return true;
    }

    /**
     * Use any information at hand to make the content type profile in the mutable metadata as
     * complete as possible.  At this time the only thing checked will be the content-type field
     * itself.
     *
     * @param mutableMetadata The metadata to update with relevant settings.
     * 
     * @return True if any fields were changed.
     */
    public static final boolean tryToEnsureContentType(IFileData mutableMetadata) {
        String fileName = mutableMetadata.getFilename();
        String contentType = mutableMetadata.getContentType();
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
