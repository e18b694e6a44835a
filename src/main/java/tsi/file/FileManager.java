/*
 * Maps attachments, drafts, temporary files and shared images onto directories on disk and onto
 * "/db/attachments/" URLs. The static directory settings (attachmentDir, draftDir, dbDir) are set
 * through the setters and read by the path builders, so the setters must run before any attachment
 * or temp-file call. An attachment lives in "<attachmentDir>/<safe project
 * name>/<entry>/<number>/" beside a metadata file that saveFileData writes and findAttachment
 * reads back. saveAttachment moves an uploaded draft file into that folder, or for a reference
 * optionally copies it, and only then writes the metadata. Temp names come from synchronized
 * generators that probe the drafts directory for unused names.
 */
package tsi.file;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.ServerSettingsChange;
import com.bralatix.sdk.file.AttachmentInfo;
import core.traction.sdk.file.FileRefImpl;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.Encoding;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.ImageUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.journal.atom.User_;
import tsi.sdk.Context_;
import core.traction.sdk.view.IncludeManager_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tsi.config.ConfigurationUtils;
import tsi.file.webdav.slide.SlideContext;
import tsi.file.webdav.slide.SlideFileRef;
import tsi.rs.RsProjectEntryID;
import tsi.util.i18nUtil;

public class FileManager {

	/**
	 * Not final, and the file paths built in this class are joined with it, so reassigning it
	 * changes every later path; URL builders use URL_SEP instead.
	 */
	public static String DIR_SEP = File.separator;
	public static final String URL_SEP = "/";

	/**
	 * Relative to the working directory; on a "/" platform LOGO_DIR becomes "share/tsi/logos".
	 */
	public static final String SHARE_DIR = "share"+DIR_SEP+"tsi";
	public static final String LOGO_DIR = SHARE_DIR+DIR_SEP+"logos";
	public static final String STYLE_DIR = SHARE_DIR+DIR_SEP+"styles";
	public static final String ICON_DIR = SHARE_DIR+DIR_SEP+"icons";

	/**
	 * The directory fields are written by the setters and read from other threads without locking;
	 * volatile makes a new value visible to those threads.
	 */
	private static volatile String dbDir = "db";
	/**
	 * Null until the matching setter runs; callers that build paths from these fields need that
	 * setter called first.
	 */
	protected static volatile String draftDir=null;
	protected static volatile String attachmentDir=null;
	/**
	 * Stays null if canonicalization fails, because setDraftDir only logs that IOException.
	 */
	private static volatile String canonicalDraftDir=null;
	
	public static final String FILE_DATA = "filedata.txt";

	// These constants help deal with filenames in the event of a name clash.  For example, if temp2 exists, then a later index is tried.
	private static final int TEMP_FILE_WARN_COUNT = 50; // Arbitrary
	private static final int TEMP_FILE_SKIP_INTERVAL = 5;
	private static final String TEMP_FILE_PREFIX = "temp";
	/**
	 * Shared counter advanced only inside the synchronized getTempName; it restarts at 0 in each
	 * JVM, so names left by earlier runs are skipped by the existence probing there.
	 */
	public static int tempIndex = 0;

	public static void setAttachmentDir(String attach) { 
		// Converted to platform separators so later joins with DIR_SEP stay consistent.
		attachmentDir=FileUtil.platformSpecificPath(attach);
	}
	public static String getAttachmentDir() { return attachmentDir; }

	public static void setDraftDir(String ddir) { 
		draftDir=FileUtil.platformSpecificPath(ddir);
		// The raw path also becomes java.io.tmpdir, so JVM temp files created without an explicit
		// directory land in the drafts directory. draftDir is stored before canonicalizing, so a
		// canonicalization failure still leaves it set.
		System.setProperty("java.io.tmpdir",ddir);
		File canonical = new File(ddir);
		try {
			canonicalDraftDir = canonical.getCanonicalPath();
		} catch (IOException e) {
			Debug.logError(e, "Unable to canonicalize the path for the drafts directory '" + ddir + "'");
		}
	}
	public static String getDraftDir() { return draftDir; }
	public static String getCanonicalDraftDir() { return canonicalDraftDir; }
	/**
	 * Temp files and drafts share one directory.
	 */
	public static String getTempDir() { return draftDir; }

	public static void setDbDir(String dir) { dbDir = FileUtil.platformSpecificPath(dir); }
	public static String getDbDir() { return dbDir; }
	public static String getWebdavDir() { return dbDir+"webdav"+File.separator; }




	/**
	 * Return the attachment directory path, with the trailing
	 * dirsep.
	 **/
	public static String getAttachmentPath(String dirname, int num) {
		// Delegates with the configured attachmentDir as prefix.
		return getAttachmentPath(attachmentDir, dirname, num);
	}

	public static final String getAttachmentPath(String prefix, String dirname, int num) {
		// For example, prefix "/data/att", dirname "proj/7" and num 3 give "/data/att/proj/7/3/"
		// on a "/" platform; the trailing separator lets callers append a file name directly.
		return prefix+DIR_SEP+dirname+DIR_SEP+num+DIR_SEP;
	}

	/**
	 * Generate the name that will be used for the directory containing some attachments.
	 */
	public static String getAttachmentDirName(Project_ project, int entrynum) { 
		// The result itself holds a separator: a safe name "MyProj" and entry 12 give "myproj/12".
		// The lowercasing must match getAttachmentsURLPathName so disk folders and URLs agree.
		return project.toSafeFileName().toLowerCase() + DIR_SEP + entrynum;
	}

	public static String getFileDataPath(String dirname, int num) {
		// Relies on the trailing separator from getAttachmentPath, giving for example
		// ".../myproj/12/3/filedata.txt".
		return getAttachmentPath(dirname, num) + FILE_DATA;
	}





	/**
	 * Return the fully-qualified path + localfname no matter what, even if
	 * it's a reference.
	 */
	public static String getAttachmentLocalPath(IFileData fd) {
		// Same result as fqAttachmentPath; references are resolved like any other stored file.
		return fqAttachmentPath(fd);
	}

	public static String fqAttachmentPath(IFileData fd) {
		if (fd==null) return null;
		String localfname = fd.getFileResourcePath();
		// Temp files resolve under draftDir by base name, everything else relative to
		// attachmentDir.
		return fqAttachmentPath(localfname);
	}

	protected static String fqAttachmentPath(String localfname) {
		if (isTempFile(localfname)) {
			// Only the base name is kept, so a draft recorded under an older drafts directory path
			// still resolves inside the current draftDir.
			String fname = FileUtil.stripPath(localfname);
			return draftDir + DIR_SEP + fname;
		}
		else {
			return attachmentDir+DIR_SEP+localfname;
		}
	}

	/**
	 * Matches a "drafts" directory segment followed by decimal digits, then "-temp", with
	 * either slash style, so stored names are recognised as draft files even when draftDir has
	 * since changed.
	 */
	private static final Pattern TEMP_FILE_PATTERN = Pattern.compile("[/\\\\]drafts[/\\\\][0-9]+-temp");
	protected static boolean isTempFile(String localfname) {
		// A null name is not a temp file; otherwise a name counts when it starts with the current
		// draftDir or matches the stored-draft pattern.
		return ( localfname!=null && ( localfname.startsWith(draftDir) || TEMP_FILE_PATTERN.matcher(localfname).find() ) );
	}

	public static final String getAttachmentPathFromURL(String url,String curpath) {
		// With part 0, the first segment after the prefix (the project id or name) is replaced by
		// the lowercased safe project name and "/" becomes DIR_SEP. Falls back to curpath when the
		// url lacks the prefix or the conversion fails.
		String newpath = convertProjectToSafeFileName(url,
			"db/attachments/", // Construct the appropriate relative path.
			0,URL_SEP,DIR_SEP);
		if (newpath==null) newpath = curpath;  
		return newpath;
	}

	public static final String getSafeAttachmentPath(String path) {
		return getSafeAttachmentPath(path, false);
	}

	public static final String getSafeAttachmentPath(String path, boolean assumeUnsafe) {
		String ret = path;
		try {
			// Basic Latin paths are returned unchanged unless assumeUnsafe is set.
			if (i18nUtil.isBasicLatin(path) && !assumeUnsafe) {
				// alredy safe...
				return path;
			}

			// split takes a regular expression, so the separator is escaped; a lone "\" on Windows
			// would not compile as a pattern.
			String[] parts = path.split(FormUtil.escapeChars(FileManager.DIR_SEP,'\\'));
			// Only paths of exactly six parts are rewritten, such as
			// "db/attachments/proj/4/1/name": parts[2] is the project, parts[3] the entry,
			// parts[4] the attachment number.
			if (parts.length>6) return path;
			if (parts.length!=6) {
				return path;
			}

			try {
				Project_ p = Engine.atoms.getProjectFromIdOrName(parts[2]);
				int entry = Integer.parseInt(parts[3]); // entrynum
				int id = Integer.parseInt(parts[4]); // attachnum
				// A missing metadata file yields null here; the exception it then causes is caught
				// by the outer handler, which returns the path unchanged.
				fFileData fd = findAttachment(p,entry,id);

				String pathfile = FileUtil.stripPath(path);
				// If the requested file name matches the stored display name or on-disk name, the
				// stored relative localfname replaces it, mapping a non-Latin requested name to
				// the actual file.
				if (pathfile.equals(FileUtil.stripPath(fd.fname)) || pathfile.equals(FileUtil.stripPath(fd.localfname))) {
					ret = FileUtil.platformSpecificPath("db/attachments/"+fd.localfname);
				}
			} catch (NumberFormatException nfe ) {
				// A non-numeric entry or attachment segment is logged and the original path is
				// kept.
				Debug.file.printStackTrace(nfe);
			}
		} catch (Exception e) {
			Debug.logWarning(Debug.file, e, "Unable to determine a safe attachment path for " + path);
			ret = path;
		}
		return ret;
	}

	public static final String convertProjectToSafeFileName(String url,String urlprefix, int part, String cursep, String newsep) {
		String newpath = null;
		// A null urlprefix means the whole url is split. cursep is used as a regular expression by
		// split. Any failure, such as an unknown project or a null url, is logged and yields null.
		try {
			if (urlprefix==null || url.startsWith(urlprefix)) {
				if (urlprefix!=null) url = url.substring(urlprefix.length());
				String[] parts = url.split(cursep);
				// Guards the index: a url with no segment at position part gives null rather than
				// an exception.
				if (parts.length>part) {
					Project_ p = Engine.atoms.getProjectFromIdOrName(parts[part]);
					parts[part] = p.toSafeFileName().toLowerCase();
					newpath = FormUtil.join(parts, newsep);
					if (urlprefix!=null) {
						newpath = urlprefix + newpath;
						// Runs after the prefix is re-added, so separators inside the prefix are
						// converted as well.
						newpath = FormUtil.findReplace(newpath,cursep,newsep);
					}
				}
			}
		} catch(Exception e) {
			Debug.logWarning(Debug.file, e, "Failed to convert space name to safe file name (url = " + url + ")");
			newpath=null;
		}
		return newpath;	
	}

	protected static String getAttachmentURL(fFileData fd) {
		if (fd==null) return null;
		// The fake UTF-8 path is switched to "/" separators and the name is passed through
		// FormUtil.make_url before both are appended to the fixed URL root.
		return getAttachmentURLFromFakeUTF8(fd.getFakePathUTF8(),fd.getFakeNameUTF8());
	}

	public static String getAttachmentURLFromFakeUTF8(String fakePathUtf8, String fakeNameUtf8) {
		return "/db/attachments/"+FileUtil.platformIndependentPath(fakePathUtf8)+FormUtil.make_url(fakeNameUtf8);
	}

	public static String getAttachmentURL(Project_ project, int entrynum, int num) {
		fFileData fd = findAttachment(project,entrynum,num);
		return getAttachmentURL(fd);
	}

	public static String getAttachmentURL(AttachmentInfo info) {
		if (info==null) return null;
		TractionId id = info.getTractionId();
		// The project root and entry come from the original id, the attachment number from id
		// itself.
		TractionId originalId = id.getOriginal();
		return getAttachmentURL(id, originalId, info.getFilename());
	}

	public static String getAttachmentURL(TractionId id, TractionId originalId, String fileName) {
		// If the root is "/db/attachments/proj", original entry 4, id 2 and name "a.txt" give
		// "/db/attachments/proj/4/2/a.txt".
		return ((Project_) originalId.getProject()).getAttachmentsRootURLPathName()+"/"+
			FileUtil.platformIndependentPath(originalId.getEntry()+"/"+id.getId()+"/")+fileName;
	}

	public static String getAttachmentsURLPathName(String safeProjectFileName) {
		// Lowercased to match the folder names made by getAttachmentDirName.
		return "/db/attachments/" + FileUtil.platformIndependentPath(safeProjectFileName.toLowerCase()); 
	}

	public static final String getAttachmentPathForFileData(TractionId attachId) {
		// Unlike getAttachmentPath this has no trailing separator and starts with the literal
		// "attachments" folder rather than attachmentDir.
		return "attachments"+DIR_SEP+getAttachmentDirName((Project_)attachId.getProject(),attachId.getEntry())+DIR_SEP+attachId.getId();
	}





	public static boolean removeTempAttachment(IFileData fd) {
		// A reference points at a file owned by another attachment; deleting it would remove that
		// shared file, so false is returned without touching disk.
		if (fd.isReferenceToPersistedFile()) return false;
		return removeTempFile(fd);
	}


	public static final fFileData findAttachment(RsProjectEntryID pei) {
		if(pei==null) return null;
		// Resolves the project by name from the request ID.
		return findAttachment(Engine.atoms.getProject(pei.projectName),pei.entry,pei.id);
	}
	public static final fFileData findAttachment(TractionId_ attachId) {
		if(attachId==null) return null;
		return findAttachment(attachId.project(),attachId.getEntry(),attachId.getId());
	}
	public static fFileData findAttachment(Project_ project, int entrynum, int num) {
		// Negative entry or attachment numbers are rejected before any disk access. The metadata
		// is read in the internal encoding; a missing or unreadable file is logged and gives null,
		// and both reader and stream are closed in finally.
		if ( entrynum<0 || num<0 ) return null;
		String fileDataFilePath = getFileDataPath(getAttachmentDirName(project, entrynum), num); 
		Reader reader = null;
		InputStream input = null;
		try {
			input = new FileInputStream(fileDataFilePath); 
			reader = new InputStreamReader(input, Encoding.getInternalEncoding());
			String str = FileUtil.readContent(reader);
			return fFileData.readDataFromFile(str);
		} catch (IOException e) {
			Debug.logWarning(Debug.file, e, "Failed to locate or open the attachment metadata file " + fileDataFilePath);
			return null;
		} finally {
			FileUtil.close(reader);
			FileUtil.close(input);
		}
	}


	public static boolean saveAttachmentLink(Project_ lproject, int lentrynum, int lattachnum, 
		Project_ project, int entrynum, int attachnum, String currentName
	) {
		// The source metadata is reloaded and rewritten as a reference at the link location; the
		// file itself is not copied, so localfname keeps pointing at the source folder and both
		// entries share one file.
		fFileData fd = findAttachment(project,entrynum,attachnum);
		if (fd==null) {
			Debug.file.println("saveAttachmentLink(): null fFileData");
			return false;
		}
		String dirname = getAttachmentDirName(lproject, lentrynum);
		String path = getAttachmentPath(dirname, lattachnum);

		File destdir = new File(path);
		// The mkdirs result is ignored; if the folder cannot be made, the metadata write below
		// fails and false is returned.
		destdir.mkdirs();
		fd.isref=true;
		fd.setNumber(lattachnum);
		if(currentName!=null) {
			fd.fname=currentName;
			// Only the file part of localfname changes; the directory part returned by stripFile
			// is kept, so the renamed link still points into the source folder.
			fd.localfname = FileUtil.stripFile(fd.localfname)+currentName;
		}

		return saveFileData(fd, getFileDataPath(dirname, lattachnum));
	}

	private static boolean saveFileData(fFileData fd, String fileDataPath) {
		Writer fw = null;
		PrintWriter pw = null;
		FileOutputStream outStream = null;
		try {
			// Overwrites any existing metadata file at this path.
			outStream = new FileOutputStream(fileDataPath);
			fw = new OutputStreamWriter(outStream, Encoding.getInternalEncoding());
			pw = new PrintWriter(fw);
			fd.writeDataToFile(pw);
			pw.flush();
			fw.flush();
			return true;
		} catch(IOException e) {
			Debug.logError(e, "Failed to save attachment link for "+fd+" (file data path = "+fileDataPath+")");
			return false;
		} finally {
			// Closed outermost first; the later closes act on streams the wrapper has already
			// closed.
			FileUtil.close(pw);
			FileUtil.close(fw);
			FileUtil.close(outStream);
		}
	}

	public static boolean saveAttachment(Project_ project, int entrynum, fFileData fd) {
		return saveAttachment(project, entrynum, fd, false);
	}

	public static boolean saveAttachment(Project_ project, int entrynum, fFileData fd, boolean copy) {
		String dirname = getAttachmentDirName(project, entrynum); 
		String path = getAttachmentPath(dirname, fd.getNumber());
		File destdir = new File(path);
		destdir.mkdirs();
		// References are copied only when copy is true, otherwise only new metadata is written.
		// Non-references are taken to be uploaded temp files and moved. The metadata is written
		// only after the file step succeeds, so a failed move or copy leaves no metadata.
		if (fd.isref) {
			if (copy && !copyAttachment(fd, destdir)) {
				return false;
			}
		}
		else if ( !moveAttachmentFromTempFile(fd, destdir) ) {
			return false;
		}
		return saveFileData(fd, getFileDataPath(dirname, fd.getNumber()));
	}

	/**
	* Copy a file from <code>attachmentDir</code> to <code>destinationDirectory</code>. The name of the copied file is encoded in <code>fd.getSafeFilename()</code> The <code>fd.localFileName</code> of the 
	* <code>fd</code> is updated with the new destination path of the file.
	**/

	private static boolean copyAttachment(fFileData fd, File destinationDirectory) {
		// The source is resolved relative to attachmentDir; the copy is named by getSafeFileName.
		File source      = new File(FileUtil.platformSpecificPath(attachmentDir + DIR_SEP + fd.localfname));
		File destination = new File(destinationDirectory, fd.getSafeFileName());

		InputStream r = null;
		OutputStream w = null;
		try {
			r = FileUtil.getBufferedInputStream(source);
			w = FileUtil.getBufferedOutputStream(destination);
			FileUtil.copyContent(r, w, null);
			if(Debug.file.enabled()) Debug.file.println("Copied the file from: ", source, " to: ", destination);

			// localfname becomes the copy's path relative to attachmentDir with "/" separators, so
			// fd no longer refers to the source file.
			fd.localfname = FileUtil.platformIndependentPath(removeAttachDir(destination.getPath()));
		}
		catch(IOException e) {
			Debug.logWarning(Debug.file, e, "Failed to copy attachment for " + fd + " (destination directory = " +  destinationDirectory + ")");
			return false;
		}
		finally {
			FileUtil.flush(w);
			FileUtil.close(w);
			FileUtil.close(r);
		}
		return true;
	}

	private static final boolean moveAttachmentFromTempFile(fFileData fd, File destdir) {
		// Here localfname is still the full temp path, not a stored relative one.
		File f = new File(FileUtil.platformSpecificPath(fd.localfname));
		File newpath = new File(destdir, fd.getSafeFileName());
		try {
			FileUtil.move(f,newpath);
		}
		catch(IOException e) {
			Debug.logError(e, "Failed to relocate attachment file (FileManager.saveAttachment) "+f+" => "+newpath);
			return false;	
		}
		// After the move, localfname is rewritten relative to attachmentDir and fname reduced to
		// its base name.
		fd.localfname = FileUtil.platformIndependentPath(removeAttachDir(newpath.getPath()));
		fd.fname = FileUtil.stripPath(fd.fname);
		return true;
	}

	public static final String stripDbAttachmentsURL(String url) {
		// Accepts both forms: "db/attachments/proj/1" loses its 15-character prefix and
		// "/db/attachments/proj/1" its 16-character one, both leaving "proj/1".
		if ( url.startsWith("/db/attachments/".substring(1)) ) {
			return url.substring("/db/attachments/".length() - 1);
		}
		else if ( url.startsWith("/db/attachments/") ) {
			return url.substring("/db/attachments/".length());
		}
		else {
			return url;
		}
	}

	public static final String stripCurDbAttachmentsPath(String path) {
		return removeAttachDir(path);
	}

	private static String removeAttachDir(String path) {
		// Paths not containing attachmentDir are returned as they are. Otherwise the first
		// attachmentDir.length() characters are removed plus one separator character unless
		// attachmentDir already ends with one: attachmentDir "/data/att" and
		// "/data/att/proj/4/1/a.txt" give "proj/4/1/a.txt".
		if (path.indexOf(attachmentDir)==-1) return path;
		int l = attachmentDir.length();
		int sl = DIR_SEP.length();
		if (attachmentDir.substring(l-sl).equals(DIR_SEP)) {
			return path.substring(l);
		}
		else {
			return path.substring(l+1);
		}
	}

	public static void saveLogoImage(fFileData fd,Context context) {
		saveImage_(fd, LOGO_DIR, context);
	}

	public static List<String> getLogoImages() {
		return getImages_(LOGO_DIR);
	}

	public static String getUrlToLogoImage(String imagename) {
		return IncludeManager_.getImageUrl(imagename, LOGO_DIR);
	}

	public static String getPathToLogoImage(String imagename) {
		return getPathToImage_(imagename, LOGO_DIR);
	}

	public static boolean removeLogoImage(String imagename) {
		return removeImage_(imagename, LOGO_DIR);
	}




	public static void saveIconImage(fFileData fd, Context context) {
		saveImage_(fd, ICON_DIR, context);
	}

	public static Collection<String> getIconImages() {
		return getImages_(ICON_DIR);
	}

	public static String getUrlToIconImage(String imagename) {
		return IncludeManager_.getImageUrl(imagename, ICON_DIR);
	}

	public static boolean removeIconImage(String imagename) {
		return removeImage_(imagename, ICON_DIR);
	}




	private static final void saveImage_(fFileData fd, String dirname,Context context) {
		File f = new File(FileUtil.platformSpecificPath(fd.localfname));
		// A missing source file makes the save silently do nothing.
		if (!f.exists()) return;

		// The target is the base name of fname inside the shared directory, so a same-named image
		// replaces the existing one.
		File newpath = new File(dirname,FileUtil.stripPath(fd.fname));
		if (newpath.exists()) {
			newpath.delete();
			// bump the version key
			try {
				// A failed version bump is only logged; the move still happens.
				ServerSettingsChange change = context.getSdkFactory().createServerSettingsChange();
				change.bumpVersion();
				change.submit();
			}
			catch(Exception ignore) {
				Debug.logError(ignore, "There was an unexpected problem bumping the server version number");
			}
		}
		try {
			FileUtil.move(f,newpath);
		}
		catch(IOException e) {
			// Move failures are logged and not reported to the caller.
			Debug.logError(e, "Failed to relocate attachment file (FileManager.saveImage_) "+f+" => "+newpath);
		}
	}

	private static final List<String> getImages_(String dirname) {
		// Collects image files from the directory and plugin directories, then copies them into a
		// list so they can be sorted by natural String order, which is case-sensitive.
		List<String> ret = new ArrayList<String>(ConfigurationUtils.listFilesSearchPlugins(dirname,ImageUtil.NORMAL_IMAGE_FILE_EXTENSION_FILTER));
		Collections.sort(ret);
		return ret;
	}

	public static final String stripStaticResourceUrlPrefix(String url) {
		if (url == null) return null;
		// For example "/i/123/logos/a.png" becomes "/logos/a.png"; only "i", "j" or "c" followed
		// by digits is stripped, and the kept part includes its leading slash.
		Matcher m = STATIC_RESOURCE_VERSIONED_PREFIX_PATTERN.matcher(url);
		if (m.matches()) {
			return m.group(2);
		}
		else {
			return url;
		}
	}
	
	private static final Pattern STATIC_RESOURCE_VERSIONED_PREFIX_PATTERN = Pattern.compile("^/(i|j|c)/[0-9]+(/.+)$");
	
	private static String getPathToImage_(String imagename, String dirname) {
		return dirname+DIR_SEP+imagename;
	}

	private static boolean removeImage_(String imagename, String dirname) {
		// The delete result is ignored; true only means the file existed.
		File f = new File(dirname,imagename);
		if (f.exists()) {
			f.delete();
			return true;
		}
		return false;
	}

	public static boolean removeTempImage(fFileData fd) {
		return removeTempFile(fd);
	}

	public static boolean removeTempFile(IFileData fd) {
		// The resource path is used as a full path, not relative to attachmentDir.
		File f = new File(FileUtil.platformSpecificPath(fd.getFileResourcePath()));
		if (f.exists()) {
			f.delete();
			return true;
		}
		return false;
	}

	/**
	 * Create a file with the given content within the given directory
	 * Nonexistant intermediate directories will be created as necessary
	 **/
	public static void writeFile(String dirpath, String filename, String content) throws IOException {
		File f = null;
		// A null directory fails with IOException before anything is created; an existing file is
		// overwritten in the internal encoding.
		if (dirpath != null) {
			File dir = new File(dirpath);
			dir.mkdirs();
			f = new File(dir, filename);
		}
		else {
			throw new IOException("FileManager::writeFile(): There was no directory specified");
		}

		Writer fw = null;
		FileOutputStream outStream = null;
		try {
			outStream = new FileOutputStream(f);
			fw = new OutputStreamWriter(outStream, Encoding.getInternalEncoding());
			writeContent(fw, content);
		} finally {
			FileUtil.close(fw);
			FileUtil.close(outStream);
		}
	}

	public static void writeContent(Writer w, String content) throws IOException {
		w.write(content);
		w.flush();
	}

	public static long getSize(fFileData fd) {
		if (fd==null) return 0;
		// The stored localfname is relative to attachmentDir; File.length gives 0 for a missing
		// file.
		return new File(FileUtil.platformSpecificPath(attachmentDir+FileManager.DIR_SEP+fd.localfname)).length();
	}

	public static long getTempSize(fFileData fd) {
		if (fd==null) return 0;
		// For file data not yet moved, whose localfname is still a full temp path.
		return new File(FileUtil.platformSpecificPath(fd.localfname)).length();
	}

	public static boolean fileExists(String file) {
		return new File(file).exists();
	}

	/**
	 * Get a temporary file name, testing the draftdir for uniqueness.
	 **/
	public static synchronized String getTempName(){
		// A null user gives the plain "temp<n>" form.
		return getTempName(null);
	}

	/**
	 * Returns a new java.io.File object pointing to a file in the drafts
	 * directory that has a particular extension to support ZIP/Excel files
	 * and other special file types
	 **/
	public static synchronized String getTempFileForUser( User u ) { return getTempFileForUser(u,".tmp").getPath(); }

	public static File getTempFileForUser( User u, String extension ) {
		return getTempFileForUser(u,"",extension);
	}

	public static synchronized File getTempFileForUser( User u, String prefix, String extension ) {
		try {
			// createTempFile adds random characters between prefix and suffix and creates the
			// empty file, so the name is unique without probing. A null extension becomes "" so
			// the library's ".tmp" default is not used. User 42 with prefix "export" and ".zip"
			// gives "42-temp-export<random>.zip". Failures become a TractionRuntimeException.
			return File.createTempFile(getTempFilePrefix(u, prefix),
				extension==null?"":extension, new File(draftDir));
		} catch(IOException e) {
			throw new TractionRuntimeException("Unable to create a temporary file.",e,0);
		}
	}

	private static final String getTempFilePrefix(User u, String prefix) {
		String uPrefix = getTempFilePrefix(u);
		// A null or empty prefix gives the user prefix alone.
		if(prefix!=null && !"".equals(prefix)) {
			return uPrefix+"-"+prefix;
		}
		else {
			return uPrefix;
		}
	}

	private static final String getTempFilePrefix(User u) {
		// Negative ids (built-in accounts, no real user) share the plain "temp" prefix;
		// real users get "<id>-temp", for example "42-temp".
		if(u!=null && u.getId() >= 0) {
			return getTempFilePrefixForRealUser(u.getId());
		}
		else {
			return TEMP_FILE_PREFIX;
		}
	}

	/**
	 * Builds "<id>-temp", the same form TEMP_FILE_PATTERN recognises in stored draft names.
	 */
	private static final String getTempFilePrefixForRealUser(int userId) {
		return new StringBuilder().
			append(Integer.toString(userId)).
			append("-").
			append(TEMP_FILE_PREFIX).
			toString();
	}

	public static synchronized String getTempName(User u){
		boolean realUser = u!=null && u.getId() >= 0;
		// The index is taken and advanced under the class lock, so concurrent callers never probe
		// the same number. Each collision adds TEMP_FILE_SKIP_INTERVAL plus the post-increment:
		// starting at 0, user 42 tries "42-temp0", then "42-temp6", then "42-temp12". The file is
		// not created, so the name is reserved only by the counter within this JVM.
		String fname = getNextSequentialTempFilePath(realUser, u, tempIndex++);
		int i=0;
		while(new File(fname).exists()) {
			tempIndex+=TEMP_FILE_SKIP_INTERVAL;
			fname=getNextSequentialTempFilePath(realUser, u,tempIndex++);
			i++;
		}
		// Warns only after more than TEMP_FILE_WARN_COUNT collisions in one call.
		if(i>TEMP_FILE_WARN_COUNT) {
			Debug.log.println("Tried more than "+TEMP_FILE_WARN_COUNT+" filenames before finding a temp filename that didn't exist.");
			Debug.log.println("Consider cleaning up temp files from the Server Setup | Server Files page.");
		}
		return fname;
	}

	private static final String getNextSequentialTempFilePath(boolean realUser, User u, int nextInSequence) {
		if(realUser) {
			return getNextSequentialTempFilePathForRealUser(u.getId(), nextInSequence);
		}
		else {
			// These names start with draftDir, so isTempFile recognises them.
			return draftDir+FileManager.DIR_SEP+TEMP_FILE_PREFIX+nextInSequence;
		}
	}

	private static final String getNextSequentialTempFilePathForRealUser(int userId, int nextInSequence) {
		return draftDir+FileManager.DIR_SEP+getTempFilePrefixForRealUser(userId)+Integer.toString(nextInSequence);
	}

	/**
	 * Get a unique filename that has the basename "base", plus a number appended
	 **/
	public static final synchronized String getNextFileName(String base){
		return getNextFileName(base, 0, 1);
	}

	/**
	 * Get a unique filename that has the basename "base", plus a number appended skipping the given number of numbers in between each request
	 **/
	public static final synchronized String getNextFileName(String base, int skip){
		return getNextFileName(base, skip, 1);
	}

	public static final synchronized String getNextFileName(String base, int skip, int start){
		int i = start;
		// Steps by skip plus one from start: base "x", skip 2, start 1 try "x1", "x4", "x7". The
		// file is not created, so another writer can still take the returned name.
		while(new File(base+i).exists()){
			i=i+1+skip;
		}
		return base+i;
	}

	/**
	 * Return a FileRef matching the given uri.
	 */
	public static final FileRefImpl getFileRef_(String uri,Context_ context) {
		// The server part is stripped first; the remainder must be an absolute path, otherwise a
		// TractionRuntimeException is thrown. Slide URIs go to SlideFileRef and all others to
		// FileRef_.
		uri=FileUtil.stripServer(uri);
		if ( uri==null || ( !uri.startsWith("/") ) ) {
			throw new TractionRuntimeException("Sorry, but the uri specified ("+uri+") is not valid.",3);
		}
		if (SlideContext.isSlideFile(uri)) {
			return SlideFileRef.getInstance(context, uri);
		}
		return FileRef_.getInstance(context, uri, null);
	}

	public static final String getClassicStylesheetUrl(String fname) {
		// For example "main.css" gives "/share/tsi/styles/main.css" on any platform.
		return "/" + FileUtil.platformIndependentPath(STYLE_DIR+DIR_SEP+fname);
	}

	/**
	 * This version uses the user's name rather than the user's ID to set their draft
	 * path.
	 */
	public static final String getDraftPathByName(String username) {
		// Ends with a separator so a file name can be appended directly.
		return getDraftDir()+DIR_SEP+username+DIR_SEP;
	}

	public static String getDraftPathByNameOrId(User_ user) {
		// Prefers a folder named after the user if it already exists on disk, otherwise falls back
		// to the id-based folder.
		String path1 = getDraftPathByName(user.getName());
		File namefile = new File(path1);
		if (namefile.exists()) return path1;
		return getDraftPath(user);
	}	

	public static String getDraftPath(User_ user) {
		return getDraftPath(user.getId());
	}

	public static final String getDraftPath(int userId) {
		// The id is mapped to a folder name by i18nUtil.userid2filename; the result ends with a
		// separator.
		return getDraftDir()+DIR_SEP+i18nUtil.userid2filename(userId)+DIR_SEP;
	}
}
