/*
 * Copies files into a WebDAV store and prepares the directories they land in. mkdirs builds the
 * target directory from a prefix plus the file's path. copyAllVersions replays a versioned file's
 * whole history into a WebDAV resource, oldest first, and does a single put for any other case.
 * Metadata would go to the destination through proppatch in copyProps, but that method returns at
 * once while propPatchCreatesVersions reports true, so only content and version control reach the
 * destination.
 */
package com.bralatix.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileException;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.file.WebdavFileRef;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class WebdavUtil {

    /**
     * Strips at most one trailing slash, so "/a/b/" becomes "/a/b" and "/a//" becomes "/a/".
     */
    private static final String noslash(final String uri) {
        String myURI = uri;
        if (myURI.endsWith("/")) {
            myURI = myURI.substring(0, myURI.length() - 1);
        }
        return myURI;
    }

    /**
     * Creates the directory at the prefix followed by the file's path if it doesn't exist yet.
     * 
     * @return false if the directory could not be created.
     */
    public static boolean mkdirs(Context context, File fileRef, String prefix) {
        // No separator is inserted, so a prefix "/dav" and a path "x/" give "/dav/x".
        String target = noslash(prefix + fileRef.getPath());
        try {
            // The try-with-resources block closes the FileRef on both the return path and the
            // exception path.
            try (FileRef dir = context.getJournal().getFileRef(target, context)) {
                if (dir.exists() == false) {
                	Debug.err.println("Creating " + target);
                    dir.mkdir();
                }
                return true;
            }
        } catch (AuthenticationException | FileException | RuntimeException e) {
            Debug.logError(e, "Failed to create directory " + target);
            return false;
        }
    }

    /**
     * Creates a SimpleDateFormat object. Creates a new object each time.
     */
    public static final SimpleDateFormat davDateFormat() {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps day and month names in English whatever the server locale, and GMT fixes the zone
        // that zzz prints.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter;
    }

    public static final String dateToWebDAVDateString(Date d) {
        SimpleDateFormat df = davDateFormat();
        return df.format(d);
    }

    /**
     * Property patches create new versions on the server, so applying them after a put would not reliably land on
     * the intended version.
     * 
     * @return Whether property patches create versions; while true, {@link #copyProps(File, WebdavFileRef)} does
     *         nothing.
     */
    private static final boolean propPatchCreatesVersions() {
        return true;
    }

    /**
     * Copies these properties to this remote resource.
     */
    public static final void copyProps(File src, WebdavFileRef dest) throws FileException, AuthenticationException {
        if (propPatchCreatesVersions()) {
            return;
        }
        {
            // Users are sent by numeric id, and each user property is skipped when that user is
            // null.
            User owner = src.getOwner();
            if (owner != null) {
                dest.proppatch("owner", String.valueOf(owner.getId()));
            }
        }
        {
            String comment = src.getVersionComment();
            // Unlike the user properties, comment, description and upload name are sent without a
            // null check.
            dest.proppatch("comment", comment);
        }
        {
            String description = src.getDescription();
            dest.proppatch("description", description);
        }
        {
            User lastModifiedBy = src.getLastModifiedBy();
            if (lastModifiedBy != null) {
                dest.proppatch("modificationuser", String.valueOf(lastModifiedBy.getId()));
            }
        }
        {
            String origFileName = src.getUploadFilename();
            dest.proppatch("uploadname", origFileName);
        }
        {
            Date lastmodified = src.getLastModified();
            dest.proppatch("modificationdate", dateToWebDAVDateString(lastmodified));
        }
        {
            User creator = src.getCreatedBy();
            if (creator != null) {
                dest.proppatch("creationuser", String.valueOf(creator.getId()));
            }
        }
    }

    public static final void copyAllVersions(File src, FileRef dest, Context context, PrintWriter status) throws AuthenticationException,
            FileLoadFailedException, FileException {
        // Only a WebDAV destination with a versioned source gets the history replay; any other
        // pairing stores just the current content.
        if (dest instanceof WebdavFileRef && src.isVersioned()) {
            copyAllVersionsWebdav(src, (WebdavFileRef) dest, context, status);
        } else {
            dest.put(src);
            if (dest instanceof WebdavFileRef) {
                copyProps(src, (WebdavFileRef) dest);
            }
        }
    }

    public static final void copyAllVersionsWebdav(File src, WebdavFileRef webdavDest, Context context, PrintWriter status) throws AuthenticationException,
            FileLoadFailedException, FileException {
        List<File> history = new ArrayList<File>();
        // The history iterator is drained into a list so it can be walked by index from the end.
        CollectionsUtil.addFromIterator(src.getHistory(), history);
        int sz = history.size();
        boolean underVersionControl = false;

        // oldest version first
        for (int i = sz - 1; i > -1; i--) {
            status.print("v" + (sz - i) + "/" + sz + "...");
            File cur = history.get(i);
            webdavDest.put(cur);
            if (underVersionControl == false) {
                webdavDest.versionControl();
            }
        }
        // The properties are taken from src, the current file, after the last put, so they
        // describe the newest version.
        copyProps(src, webdavDest);
    }
}
