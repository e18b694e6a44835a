/*
 * Keeps a two-way table between file extensions and MIME types and answers lookups from it, plus
 * helpers that validate content-type strings and decide whether to append a charset parameter.
 * init builds a fresh table from built-in defaults, then the server's mime.types file, then each
 * plugin root's config/misc/mime.types, with later entries overwriting earlier ones. It publishes
 * the table as one volatile snapshot and then posts MimeTypesLoadedEvent. Until init runs, lookups
 * see empty maps and fall back to their defaults.
 */
package tsi.util;

import core.traction.Engine;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.event.MimeTypesLoadedEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationUtils;

public final class MimeUtil {

	public static final String MIME_TYPES_FILE_PATH =
		"config" + File.separator + "misc" + File.separator + "mime.types";
	
	public static final String DEFAULT_BINARY_MIME_TYPE =
		"application/octet-stream";

	/**
	 * Holds both directions together, so a reader that fetches the snapshot once sees maps from
	 * the same load.
	 */
	private static final class Mappings {
		
		private final Map<String,String> extension2mime;
		
		private final Map<String,String> mime2extension;
		
		private Mappings(
			final Map<String,String> extension2mime,
			final Map<String,String> mime2extension) {
			this.extension2mime = extension2mime;
			this.mime2extension = mime2extension;
		}
		
	}

	/**
	 * Used once per init: its maps are filled in get and then handed to the new Mappings as they
	 * are.
	 */
	private static final class MappingsLoader implements Supplier<Mappings> {
		
		private final Map<String,String> ext2mime = new Hashtable<>();
		private final Map<String,String> mime2ext =
			Collections.synchronizedMap(new LinkedHashMap<>());
		
		private static final MappingsLoader createInstance() {
			
			return new MappingsLoader();
			
		}
					
		@Override
		public final Mappings get() {
			
			// Order matters because each put overwrites: defaults go first, so the server file and
			// then the plugin files can replace any default mapping.
			addDefaults();
			
			final File mainFile =
				ServerAdmin.getServerDataInterpreter().getMimetypes();
		
    		// The main file is opened without an existence check, while plugin files are read only
    		// when present.
    		if (mainFile != null) {
    		
    			addFromFile(mainFile.getAbsolutePath());
    			
    		}
    		
    		final List<File> pluginRoots = ConfigurationUtils.getPluginRoots();
    		
    		for (final File root : pluginRoots) {
    		
    			final File mimetypes =
    				new File(root, MimeUtil.MIME_TYPES_FILE_PATH);
    			
    			if (mimetypes.exists()) {
    				
    				addFromFile(mimetypes.getAbsolutePath());
    				
    			}
    			
    		}
    		
    		return new Mappings(this.ext2mime, this.mime2ext);
    		
    	}
		
		private final void addDefaults() {
			this.add("text/html", "html", "htm", "shtml");
		    this.add("text/javascript", "js");
		    this.add("image/gif", "gif");
		    this.add("image/jpeg", "jpg", "jpeg");
		    this.add("audio/basic", "au");
		    this.add("audio/x-pn-realaudio", "ra", "ram");
		    this.add("audio/x-wav", "wav");
		    this.add("video/mpeg", "mpg", "mpeg");
		    this.add("video/quicktime", "qt", "mov");
		    this.add("application/octet-stream", "class");
		    this.add("application/postscript", "ps");
		    this.add("x-world/x-vrml", "wrl");
		    this.add("application/x-ns-proxy-autoconfig", "pac");
		    this.add("application/pdf", "pdf");
		    this.add("application/futuresplash", "spl");
		    this.add("application/vnd.ms-powerpoint", "ppt");
		    this.add("application/msword", "doc");
		    this.add("application/x-shockwave-flash", "swf");
		    this.add("image/vnd.microsoft.icon", "ico");
		}

		/**
		 * Every extension points to the type, but the type keeps only the last extension given,
		 * e.g. the defaults leave text/html mapped to "shtml" unless a file changes it.
		 */
		private final void add(final String mimeType, final String... extensions) {
			
			for (final String extension : extensions) {
				
				this.ext2mime.put(extension, mimeType);
				this.mime2ext.put(mimeType, extension);
				
			}
			
		}

		/**
		 * Reads mime.types style lines: the first token is the type and each further
		 * whitespace-separated token is an extension list that may hold commas, so a line with
		 * only a type adds nothing. RandomAccessFile.readLine turns each byte into one char, so
		 * multi-byte text is not decoded.
		 */
		private final void addFromFile(final String mimefile) {
			RandomAccessFile ra = null;
		    try {
		        String  ln;
		        ra = new RandomAccessFile(mimefile, "r");
		        while ((ln = ra.readLine()) != null) {
		            StringTokenizer st = new StringTokenizer(ln);
		            int n = st.countTokens();
		            // blank lines carry no mapping
		            if (n == 0)
		                continue;
		            String mtype = st.nextToken();
		            // comment lines carry no mapping
		            if (mtype.startsWith("#"))
		                continue;
		            for (int i = 1; i < n; i++) {
		                String mext = st.nextToken();
		                int ind;
		                // Splits off one extension per pass, e.g. "txt,text," adds "txt", then
		                // meets an empty remainder and leaves "text" for the add below.
		                while ((ind=mext.indexOf(',')) >= 0) {
		                    String e1 = mext.substring(0, ind).trim();
		                    String e2 = mext.substring(ind + 1).trim();
		                    if (e2.length() == 0) {
		                        mext = e1;
		                        break;
		                    }
		                    if (e1.length() > 0)
		                        this.add(mtype, e1);
		                    mext = e2;
		                }
		                this.add(mtype, mext);
		            }
		        }
		    } catch (final IOException e) {
		    	// an unreadable file keeps the mappings read so far
		    } finally {
		    	
		    	FileUtil.close(ra);
		    	
		    }
		}

	}
	
	/**
	 * Before init, these empty maps answer every lookup with null.
	 */
	private static volatile Mappings mappings =
		new Mappings(Collections.emptyMap(), Collections.emptyMap());
	
    /**
     * Synchronized so concurrent calls do not interleave; the table is complete before the single
     * assignment, so readers see either the old or the new one, and listeners of the event already
     * see the new one.
     */
    public static synchronized void init() {

    	mappings = MappingsLoader.createInstance().get();
    	
    	Engine.events.post(new MimeTypesLoadedEvent());
    	
    }

    /**
     * Returns a copy, so changes made by the caller never reach the shared table.
     */
    public static Map<String,String> getMimeTypes() {
        
        return new HashMap<String,String>(mappings.extension2mime);
        
    }

    public static String getMimeTypeFromExt(final String extension) {
    	
        // The null check matters after init because the table is then a Hashtable, whose get
        // throws on a null key. Lookup is case-sensitive, so "JPG" finds nothing unless a file
        // lists it.
        if (extension == null) {return null;}
        
        return mappings.extension2mime.get(extension);
        
    }

    public static String getMimeType(final String file) {
        
        return getMimeType(file, "text/plain");
        
    }

    /**
     * Null, empty or whitespace-only input becomes application/octet-stream; any other value is
     * returned untouched, with no trimming or syntax check.
     */
    public static final String validateMimeType(String type) {
        
    	if (StringUtils.isBlank(type)){
            
    		type = MimeUtil.DEFAULT_BINARY_MIME_TYPE;
            
    	}
    	
        return type;
        
    }
    
    /**
     * Also parses the value as a javax.mail ContentType. The parsed object is discarded; only a
     * ParseException matters, which logs the bad value and yields application/octet-stream.
     */
    public static final String slowValidateMimeType(
    	String contentType) {
        
    	contentType = validateMimeType(contentType);
    	
        try {
        	
			tryToCreateContentType(contentType);
			
		} catch (final ParseException e) {
		    
			Debug.sendmail.println("Found invalid mime type specification '",
		        contentType, "' and replaced it with ",
		        MimeUtil.DEFAULT_BINARY_MIME_TYPE, ".");
		        
		    contentType = MimeUtil.DEFAULT_BINARY_MIME_TYPE;
		}

        return contentType;
        
    }
    
    private static final ContentType tryToCreateContentType(
        final String contentTypeSpec) throws ParseException {
    
    	return new ContentType(contentTypeSpec);
    	
    }    

    public static String getMimeType(final String file, final String defaultType) {
        
    	final String mimetype =
    		getMimeTypeFromExt(StrFunc.getFileExtension(file));
        
    	if (mimetype == null) {
            
    		return defaultType;
    		
        }
        
        return mimetype;
        
    }

    /**
     * The type is lowercased before lookup; null, application/octet-stream (even though the
     * defaults map it to "class") and unknown types all give an empty string.
     */
    public static final String getExtFromMimeType(String mimeType) {
        
        String ext;

        if (mimeType == null) {
            
        	return "";
        	
        }
        
        mimeType = mimeType.toLowerCase();
        
        if (MimeUtil.DEFAULT_BINARY_MIME_TYPE.equals(mimeType)) {
            
        	return "";
        	
        }

        ext = mappings.mime2extension.get(mimeType);
        
        if (ext != null) {
            
        	return ext.toLowerCase();
        	
        }

        return "";
        
    }
    
    /**
     * When shouldAddCharsetToContentType agrees, appends the external encoding's name rather than
     * a fixed UTF-8, e.g. "text/html" becomes "text/html; charset=" plus that name; otherwise
     * returns the input.
     */
    public static final 
    String getContentTypeWithExternalEncodingCharsetIfNecessary(
    	final String contentType,
    	final boolean forceUtf8) {

    	if (shouldAddCharsetToContentType(contentType, forceUtf8)) {
    	
    		return addCharsetToTextContentType(
		        contentType, Encoding.getExternalEncoding());
    		
    	}
    	
    	return contentType;
    	
    }

    public static final boolean containsCharsetParameter(
        final String contentType) {
        
        if (contentType == null) {
            
        	return false;
        	
        }

        // The value is trimmed and must then match the whole pattern.
        if (MimeUtil.CONTENT_TYPE_WITH_CHARSET_PARAMETER
            .matcher(contentType.trim()).matches()) {
            
        	return true;
        	
        }

        return false;
        
    }

    /**
     * Needs text before the semicolon and a charset value of letters, digits and hyphens,
     * optionally followed by more parameters: "text/html; charset=UTF-8" matches, but a quoted
     * value or "Charset=" does not.
     */
    private static final Pattern CONTENT_TYPE_WITH_CHARSET_PARAMETER =
    		Pattern.compile(
    			"^.+\\s*;\\s*charset=[A-Za-z0-9\\-]+(\\s*;.*)?$");

    /**
     * Plain concatenation, with no check for an existing charset.
     */
    public static final String addCharsetToTextContentType(
        final String type, final String charsetName) {
        
        return (type + "; charset=" + charsetName);
        
    }
    
    public static final boolean isTextContentType(final String contentType) {
    	
    	if (contentType == null) {
    		
    		return false;
    		
    	}
    	
    	// Both checks are case-sensitive, so "TEXT/html" or "application/xml; charset=x" count as
    	// non-text.
    	if (!(contentType.startsWith("text/") ||
    		  contentType.equals("application/xml"))) {
    		
    		return false;
    		
    	}
    	
    	return true;
    	
    }
    
    /**
     * All three must hold: a text type, no charset already present, and either the caller's flag
     * or the server setting; the server is asked only when forceUtf8 is false.
     */
    public static final boolean shouldAddCharsetToContentType(final String type,
    	final boolean forceUtf8) {

        if (!isTextContentType(type)) {
            
            return false;
            
        }

        if (containsCharsetParameter(type)) {
            
            return false;
            
        }

        if (!forceUtf8 &&
        	!ServerAdmin.getServerDataInterpreter()
        		.forceUtf8InTextContentTypeResponseHeaders()) {
            
            return false;
            
        }

        return true;
        
    }

}
