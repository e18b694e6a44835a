/*
 * Holds the metadata of one stored attachment: name, content type, local path, attachment number,
 * reference flag, description and content headers. Questions about the file itself, such as size,
 * date, stream, image and URL, go to the local file that FileManager resolves for this object.
 * writeDataToFile and readDataFromFile turn the core fields into a newline-separated record and
 * back again. Naming helpers derive display, fake and download-safe names from fname and
 * localfname, while equality and hashing depend only on the local filename.
 */
package tsi.file;

import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.file.IFileData;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import tsi.util.i18nUtil;

/**
 * This class represents the physical stored version of some
 * kind of file blob.  It implements the file data and file info
 * interfaces and can be written to and read back from a simple
 * line-based text form.
 */
public class fFileData implements IFileData, FileInfo
{
    /**
     * ASCII 27 ESCAPE character. This term is "Escape sequence introducer". In other words invisible
     * but definetly not a valid character for file names.
     */
	private static final String DELIM = new Character((char)27).toString();
    /**
     * Matches a run of backslash, slash, colon, asterisk, question mark, double quote, angle
     * brackets, pipe or the escape delimiter; one match anywhere makes getSafeFileName replace the
     * whole name.
     */
    private final static Pattern ILLEGAL_FILE_CHARS_WINDOWS =  Pattern.compile("[\\\\/:\\*\\?\"<>|" + DELIM + "]+");
    private final static String NL = "\n";
    
    public fFileData (IFileData fd)
    {
        // Fills every field of this new object from fd through FileData.copyTo.
        FileData.copyTo(fd, this);
    }
    /**
     * Used only by readDataFromFile, which then sets the fields directly.
     */
    private fFileData (){}
    
    // Interface methods implementation
    public String getFilename(){ return fname; }
    public void setFilename(String fname){ this.fname = fname; }
    public String getLocalFilename(){ return localfname; }
    public void setLocalFilename(String localfname) { this.localfname = localfname; }
    public String getDescription(){return description;}
	public void setDescription(String description){this.description = description;}
    public String getMimetype(){ return mimetype; }
    public void setMimetype(String mimetype){ this.mimetype = mimetype; }
	public int getNumber(){ return number; }
	public void setNumber(int number)
	{
        // Once a reference has a nonzero number, a different number is logged and dropped. For
        // example, with isref true and number 3, setNumber(5) keeps 3, while a non-reference, or a
        // reference still at 0, stores the new value.
        if (isref && number != this.number && this.number != 0) {
            // a reference keeps its existing number
            Debug.file.println("Attachment number set on attachment reference (see Server6290).");
        } else {
        	this.number = number;
        }    		
	}
    public boolean isReference(){return isref;}
    public void setReference(boolean isref){this.isref = isref;}
	public String getContentId(){ return cid; }
	public void setContentId(String cid){ this.cid = cid; }
	public String getContentLocation(){return cloc;}
	public void setContentLocation(String cloc){ this.cloc = cloc; }
	public String getContentBase(){return cbase;}
	public void setContentBase(String cbase){ this.cbase = cbase; }    
	/**
	 * These aliases map the other interface names onto the same fields, so getFileResourcePath and
	 * getLocalFilename always agree.
	 */
	public String getFileResourcePath(){ return getLocalFilename(); }
	public void setFileResourcePath(String filePath){ setLocalFilename(filePath); }
	public void setContentType(String contentType){ setMimetype(contentType); }
	public boolean isReferenceToPersistedFile(){ return isReference(); }
	public void setReferenceToPersistedFile(boolean reference){ setReference(reference); }
	/** Fills in a blank name, description or content type from fileData; what is set already stays. */
	public void setMissingMutableMetadata(IFileData fileData)
	{
		if (fileData == null) return;
		// Blank means null or whitespace only; a blank value in fileData is still copied over a
		// blank one here.
		if (fname == null || fname.isBlank()) fname = fileData.getFilename();
		if (description == null || description.isBlank()) description = fileData.getDescription();
		if (mimetype == null || mimetype.isBlank()) mimetype = fileData.getContentType();
	}
    // end Interface methods
    
    public String fname = null;
    /**
     * Cached by getShortName on its first call and not cleared by setFilename, so it keeps the
     * name seen on that first call.
     */
    private String short_fname = null;
    /**
     * Starts as an empty string, but readDataFromFile sets it to null when the stored line reads
     * "null".
     */
    public String description = "";
    public String mimetype = null;
    public String localfname = null;
    
    /** Determines if the file is temp by seing if the folder contains the substring "/drafts/"
     *  @return If temp file
     */
    public boolean isTempFile()
    {
    	if (localfname == null) {
    		return false;
    	}

		// The path is made platform-independent first, so backslash-separated paths also match
		// "/drafts/".
		if (FileUtil.platformIndependentPath(localfname).indexOf("/drafts/") != -1) {
            return true;
        }

        return false;
    }
    
    public String getFakePathUTF8()
    {
        String ret = localfname;
        if (Debug.file.enabled()) Debug.file.println("getFakePathUTF8: input path = " + ret);
        // For a stored (non-draft) file, the first path segment is looked up as a project id or
        // name; a valid project replaces it with its lowercased safe file name. For example,
        // "/12/a/f.txt" becomes "/<project safe name>/a/f.txt" before stripFile.
        if (!isTempFile()) {
        	String pi = FileUtil.platformIndependentPath(localfname);
        	// A leading slash is kept in the output and skipped when reading the project segment.
        	int start = pi.startsWith("/") ? 1 : 0;
        	int slash = pi.indexOf('/', start);
        	if (slash != -1) {
        		String projstr = pi.substring(start, slash);
	        	Project_ p = Engine.atoms.getProjectFromIdOrName(projstr);
	        	// An unknown or invalid project leaves the path unchanged.
	        	if (p.isValid())
	        		ret =
	        			localfname.substring(0, start) +
	        				p.toSafeFileName().toLowerCase() +
	        					localfname.substring(slash);
        	}
        }

        ret = FileUtil.stripFile(ret);
        if (Debug.file.enabled()) Debug.file.println("getFakePathUTF8: output path = " + ret);
        return ret;
    }
    
    public String getFakeNameUTF8()
    {
        return FileUtil.stripPath(fname);
    }

    /**
     * Returns filename stripped of path; a name that is not basic Latin
     * or holds unsafe characters (windows wildcards, the delimiter)
     * is replaced with "attachment", keeping a basic Latin extension.
     */
    public String getSafeFileName()
    {
        String ret = FileUtil.stripPath(fname);
        if (Debug.file.enabled()) {
        	// With file debugging on, this also logs the caller's stack trace.
        	Debug.file.printStackTrace(new Throwable());
        	Debug.file.println("getSafeFilename: input filename = " + ret);
        }
        ret = getSafeFileName(ret);
        if (Debug.file.enabled()) {
        	Debug.file.println("getSafeFilename: output filename = " + ret);
        }
        return ret;
    }
    
    public final static String getSafeFileName(String expectStrippedPath)
    {
    	// A name passes unchanged only when it is basic Latin and has no illegal character. For
    	// example, "a:b.txt" matches on the colon, the scan finds "txt" and the result is
    	// "attachment.txt"; "a:b" has no dot and becomes "attachment".
    	if ((!i18nUtil.isBasicLatin(expectStrippedPath)) ||
    			ILLEGAL_FILE_CHARS_WINDOWS.matcher(expectStrippedPath).find()) {
    		int dot = expectStrippedPath.length();
    		String ext = null;
    		// Each pass looks for the dot before the previous one, so "x.tar.gz" tries "gz" first
    		// and then "tar.gz", stopping at the first one isBasicLatin accepts.
    		while ((dot = expectStrippedPath.lastIndexOf('.', dot - 1)) != -1) {
    			ext = expectStrippedPath.substring(dot + 1);
    			if (i18nUtil.isBasicLatin(ext))
    				break;
    			ext = null;
    		}
    		expectStrippedPath = "attachment";
    		if (ext != null)
    			expectStrippedPath += "." + ext;
    	}
		return expectStrippedPath;
    }

    private int number = 0;
    public boolean isref = false;
    public String cid = null;
    public String cloc = null;
    public String cbase = null;
    
    public String getShortName()
    {
        // Computed from fname only once; later calls return the cached value.
        if (short_fname == null) {
            short_fname = FileUtil.stripPath(fname);
        }
        return short_fname;
    }
    
    public String error = null;
    
    public boolean wasError()
    {
        return error != null;
    }
    
    public String getErrorMessage()
    {
        return error;
    }
    
    /**
     * Writes six lines: name, mimetype, path, number, flag and description; null fields print as
     * "null". Newlines in the description are written as backslash-n so the record stays six lines
     * long.
     */
    public void writeDataToFile(PrintWriter pw)
    {
        pw.print(fname); pw.print(NL);
        pw.print(mimetype); pw.print(NL);
        pw.print(FileUtil.platformIndependentPath(localfname)); pw.print(NL);
        pw.print(number); pw.print(NL);
        pw.print(isref); pw.print(NL);
        String desc = FormUtil.findReplace(description, "\n", "\\n");
        pw.print(desc); pw.print(NL);
    }
    
    public static fFileData readDataFromFile(String file)
    {
        // Delimiters are returned as tokens, so an empty line shows up as a newline token directly
        // after the previous one.
        StringTokenizer st = new StringTokenizer(file, "\n", true);
        // The count includes newline tokens, so this only rejects text with very few lines.
        if (st.countTokens() < 5) {
            Debug.err.println("Invalid filedata");
            return null;
        }
        
        try {
            fFileData ret = new fFileData();
            String ns;
            
            // Each eatToken call consumes one line: it returns "" for an empty line, or the text
            // of the line together with its newline.
            ns = ret.eatToken(st); ret.fname = ns;
            ns = ret.eatToken(st); ret.mimetype = ns;
            ns = ret.eatToken(st); ret.localfname = FileUtil.platformSpecificPath(ns);
            // A non-numeric number line throws NumberFormatException, which the catch below turns
            // into a null result.
            ns = ret.eatToken(st); ret.number = Integer.valueOf(ns).intValue();
            ns = ret.eatToken(st); ret.isref = Boolean.valueOf(ns).booleanValue();
            // The description is the single remaining token; its escaped newlines are turned back
            // into real ones.
            if (st.hasMoreTokens()) {
                String temp = st.nextToken();
                ret.description = FormUtil.findReplace(temp, "\\n", "\n");
            } else {
                ret.description = "";
            }
            // Reverses the "null" text that writeDataToFile prints for null fields.
            if (ret.fname.equals("null")) { ret.fname = null; }
            if (ret.mimetype.equals("null")) { ret.mimetype = null; }
            if (ret.localfname.equals("null")) { ret.localfname = null; }
            if (ret.description.equals("null")) { ret.description = null; }
            
            return ret;
        } catch(NumberFormatException e) {
            Debug.err.println(e.toString());
            return null;
        }
        
    }
    
    public String eatToken(StringTokenizer st)
    {
        String temp = st.nextToken();
        // An empty line consumes only its newline; otherwise the newline after the value is read
        // and discarded.
        if (temp.equals("\n")) return "";
        st.nextToken();
        return temp;
    }

    public int hashCode()
    {
    	// Hashes on the local filename only, matching equals.
    	return getLocalFilename().hashCode();
    }
    
    public boolean equals(Object other)
    {
    	try {
    		IFileData o = (IFileData) other;
    		// Two attachments are equal when the stored path matches, whatever their name or
    		// number; null or a non-IFileData ends in the catches and yields false.
    		return getLocalFilename().equals(o.getFileResourcePath());
    	} catch (ClassCastException e) {
    		return false;
    	} catch (NullPointerException e) {
    		return false;
    	}
    }
    
    public String toString()
    {
        return "fname=" + fname +
        " mimetype=" + mimetype +
        " localfname=" + localfname +
        " number=" + number +
        " isref=" + isref +
        " cid=" + cid +
        " cloc=" + cloc +
        " cbase=" + cbase;
    }
    
    public final String getLocalPath(boolean fullyQualify)
    {
        // Every local-file query below, including stream, size, date and validity, goes through
        // this FileManager path.
        return FileManager.getAttachmentLocalPath(this);
    }
    
    public final InputStream getInputStream() throws IOException
    {
        return FileUtil.getBufferedInputStream(getLocalFile());
    }
    
    public final File getLocalFile()
    {
        return new File(getLocalPath(false));
    }
    
    public final FileData getFileData()
    {
        return FileData.create(this);
    }

	/** Both interfaces give the same default; the file data one is used. */
	public String getExtension()
	{
		return IFileData.super.getExtension();
	}

	/** Valid while the attachment file can be read. */
	public boolean isValid()
	{
		// False when the file is missing or cannot be read.
		return getLocalFile().canRead();
	}

	public String getFormattedSize()
	{
		return com.bralatix.sdk.AbstractFile.getFormattedSize(getByteSize());
	}

	public java.util.Date getLastModified()
	{
		// File.lastModified returns 0 for a missing file, which gives the epoch date here.
		return new java.util.Date(getLocalFile().lastModified());
	}

	/** An attachment is served at its direct URL. */
	public String getURL(TractionUrlGenerator urlgen)
	{
		return getDirectURL(urlgen);
	}

	/** The attachment file shown as an image, within maxDimensions. */
	public com.bralatix.sdk.Icon getImage(com.bralatix.sdk.util.Dimensions<Integer> maxDimensions)
	{
		return core.traction.sdk.util.SimpleIconFile.createInstance(getLocalFile(), com.bralatix.sdk.Icon.ImageResourceType.CONTENT)
			.getImage(maxDimensions);
	}

	public String getContentType()
	{
		return getMimetype();
	}

	public final long getByteSize() {
		// File.length returns 0 for a missing file.
		return getLocalFile().length();
	}

	public String getDirectURL(TractionUrlGenerator urlgen)
	{
	    // The URL from FileManager is fully qualified only when a generator is supplied.
	    String url = FileManager.getAttachmentURL(this);
	    if (urlgen != null) {
	        url = urlgen.fullyQualify(url);
	    }
	    return url;
	}
}
