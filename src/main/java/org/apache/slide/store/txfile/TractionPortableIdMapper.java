/*
 * Maps resource ids to relative file paths, rewriting each slash-separated segment that has a
 * character outside Basic Latin or a colon. Such segments are split at dots, and each piece is
 * Base64-encoded from UTF-8 and then URL-encoded. Any segment of 128 or more characters is cut to
 * a prefix plus an MD5 digest. The static store directory, set through setStoreDir before mapping,
 * lets the mapper keep the raw path when a file already exists there.
 */
package org.apache.slide.store.txfile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.transaction.file.ResourceIdToPathMapper;
import org.apache.slide.common.Domain;

public class TractionPortableIdMapper implements ResourceIdToPathMapper {

   /**
    * Shared by all instances and prefixed to the id in makePathPortable, so it must be set before
    * ids are mapped.
    */
   private static String storeDir;
   public static final int MAX_PORTABLE_FILENAME = 128;
   
   public static void setStoreDir(String directory) {
      storeDir = directory;
   }
   
   public TractionPortableIdMapper() {
   }

   public String getPathForId(Object resourceId) {
      String path = resourceId.toString();
      return TractionPortableIdMapper.makePathPortable(path);
   }

   /**
    * Basic Latin covers U+0000 to U+007F, so every ASCII character except ':' counts as portable.
    */
   private static final boolean isPortableChar(char c) {
		boolean isPortableChar = false;
		if (Character.UnicodeBlock.of(c) == Character.UnicodeBlock.BASIC_LATIN) isPortableChar = true;
		if (c == ':') {
			isPortableChar = false;
		}
		return isPortableChar;
   }
   
   private static final boolean isPortableString(String str) {
   		for (int i = 0; i < str.length(); i++) {
   			if (!isPortableChar(str.charAt(i))) {
   				// early out, we have an unportable char in the string
   				return false;
   			}
   		}
   		
   		// if we got here, then all the chars in the string were portable
		return true;
   }
   
   private static final String makeStringPortable(String str) {
		if (!isPortableString(str)) {
			// Base64 output can contain '+', '/' and '='; URL encoding turns them into %2B, %2F
			// and %3D, so no '/' leaks into a segment.
			str = new String(Base64.encodeBase64(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.US_ASCII);
			try {
				str = URLEncoder.encode(str, StandardCharsets.UTF_8.name());
			} catch (UnsupportedEncodingException x) {
				// we're using UTF-8  so this won't happen
			}
		}
		return str;
   }
   
   private static final String makeFilePortable(String file) {
	   String ret = file;
   		// Portable names skip encoding but still get the length check below; dots are kept as
   		// separators so extensions like ".xml" stay readable.
   		if (!isPortableString(file)) {
   			ret = "";
	   		int start = 0;
	   		int end = start;
			while( (end = file.indexOf('.', start)) != -1) {
				ret += makeStringPortable(file.substring(start, end)) + ".";
				start = end + 1;
			}
			ret += makeStringPortable(file.substring (start));	   		
   		}
   		
   		if (ret.length() >= MAX_PORTABLE_FILENAME) {
   			try {
   				String md5 = DigestUtils.md5Hex(ret.getBytes("ASCII"));
   				// A 130-character name becomes 95 characters + "_" + 32 hex digits, giving 128
   				// characters.
   				ret = ret.substring(0, 95) + "_" + md5;
	   		} catch (UnsupportedEncodingException x) {
	   			// "ASCII" is always a supported charset
	   		}
   		}
   		return ret;
   }
   
   private static final String makePathSegmentsPortable(String path) {
   		String ret = "";
  		int start = 0;
   		int end = start;
		// Leading or doubled slashes yield empty segments, which pass through unchanged because an
		// empty string is portable.
		while( (end = path.indexOf('/', start)) != -1) {
			ret += makeFilePortable(path.substring(start, end)) + "/";
			start = end + 1;
		}
		ret += makeFilePortable(path.substring (start));	   		
		return ret;
   }
   
   private static final String makePathPortable(String path) {
   		String portablePath = makePathSegmentsPortable(path);
   		if (path.equals(portablePath)) {
   			return path;
   		} else {
   			String testPath = path;
   			// The id is appended with no separator added, and ".def.xml" ids are looked up under a
   			// metadata directory beside the store directory.
   			if (testPath.endsWith(".def.xml")) {
   				testPath = TractionPortableIdMapper.storeDir + "/../metadata" + testPath;
   			} else {
   				testPath = TractionPortableIdMapper.storeDir + testPath;
   			}
   			// An existing file at the raw path wins, so files already stored under unencoded names
   			// stay reachable.
   			if (new File(testPath).exists()) {
   				Domain.info("makePathPortable: Using backward compatible mapping for " + testPath);
   				return path;
   			} else {
   				Domain.info("makePathPortable: " + testPath + " does not exist?");
   				return portablePath;
   			}
   		}
   }
   
}
