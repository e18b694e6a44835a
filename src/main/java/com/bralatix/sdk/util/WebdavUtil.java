/*
 * Copies journal files to WebDAV-style destinations and supplies the helpers this needs: directory
 * creation, GMT date formatting and property patching. copyAllVersions picks one of two paths. It
 * either replays the whole version history through copyAllVersionsWebdav or does a single put, and
 * both paths end in copyProps. copyProps returns at once while propPatchCreatesVersions returns
 * true.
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
    * Only one trailing slash is removed, so "a/b//" becomes "a/b/"; an empty string is returned
    * unchanged.
    */
   private static final String noslash(String uri) {
      String myURI = uri;

      if(myURI.endsWith("/"))
         myURI = myURI.substring(0,myURI.length() - 1);

      return myURI;
   }

   public static boolean mkdirs(Context context,File file,
                                String localPrefix) {
      // The prefix and path are joined as they are, so the prefix must carry any separator it
      // needs.
      String filePath = noslash(localPrefix + file.getPath());

      // The FileRef is closed by try-with-resources on both success and failure.
      try (FileRef targetFileRef = context.getJournal().getFileRef(filePath)) {
         // A directory that already exists also yields true.
         if(!targetFileRef.exists()) {
            Debug.err.println("Creating " + filePath);
            targetFileRef.mkdir();
         }

         return true;
      } catch(AuthenticationException | FileException | RuntimeException e) {
         Debug.logError(e, "Failed to create directory " + filePath);
         return false;
      }
   }

   /**
    * A new formatter is built per call because SimpleDateFormat is not thread-safe. The formatter
    * is fixed to GMT.
    */
   public static final SimpleDateFormat davDateFormat() {
      // RFC-1123 style date, e.g. Sun, 06 Nov 1994 08:49:37 GMT
      SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz",Locale.US);
      // Fixing the zone to GMT makes "zzz" print GMT whatever the server's default zone is.
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      return format;
   }

   public static final String dateToWebDAVDateString(Date d) {
      return davDateFormat().format(d);
   }

   private static final boolean propPatchCreatesVersions() {
      return true;
   }

   public static final void copyProps(File src,WebdavFileRef dest) throws FileException,AuthenticationException {
      // if the prop patching creates versions - need to turn this off
      if(propPatchCreatesVersions()) {
         return;
      }

      // The owner, last modifier and creator are written as user ids and skipped when null;
      // comment, description and upload name are patched even when null.
      User owner = src.getOwner();
      if(owner != null)
         dest.proppatch("owner",String.valueOf(owner.getId()));

      String comment = src.getVersionComment();
      dest.proppatch("comment",comment);

      String description = src.getDescription();
      dest.proppatch("description",description);

      User lastModifiedBy = src.getLastModifiedBy();
      if(lastModifiedBy != null)
         dest.proppatch("modificationuser",String.valueOf(lastModifiedBy.getId()));

      String origFileName = src.getUploadFilename();
      dest.proppatch("uploadname",origFileName);

      Date lastmodified = src.getLastModified();
      dest.proppatch("modificationdate",dateToWebDAVDateString(lastmodified));

      User creator = src.getCreatedBy();
      if(creator != null)
         dest.proppatch("creationuser",String.valueOf(creator.getId()));
   }

   public static final void copyAllVersions(File src,FileRef dest,Context context,PrintWriter status) throws AuthenticationException,FileLoadFailedException,FileException {
      // if dest can't support versioning, only the current version is copied
      if(dest instanceof WebdavFileRef && src.isVersioned()) {
         copyAllVersionsWebdav(src,(WebdavFileRef)dest,context,status);
      } else {
         dest.put(src);
         if(dest instanceof WebdavFileRef) {
            copyProps(src,(WebdavFileRef)dest);
         }
      }
   }

   public static final void copyAllVersionsWebdav(File src,WebdavFileRef webdavDest,Context context,PrintWriter status) throws AuthenticationException,FileLoadFailedException,FileException {
      List<File> history = new ArrayList<File>();
      // The history iterator is copied into a list so that it can be walked backwards by index.
      CollectionsUtil.addFromIterator(src.getHistory(),history);

      // history is newest first, so copy from the end to recreate the versions in order
      int sz = history.size();
      boolean underVersionControl = false;
      // With sz=3, i=2 prints "v1/3" for the oldest version and i=0 prints "v3/3" for the newest;
      // an empty history puts nothing but still reaches copyProps.
      for(int i = sz - 1;i > -1;i--) {
         status.print("v" + (sz - i) + "/" + sz + "...");
         File cur = history.get(i);
         webdavDest.put(cur);

         if(!underVersionControl) {
            // Called once, right after the oldest version is put, so the resource exists before it
            // is placed under version control.
            webdavDest.versionControl();
            underVersionControl = true;
         }
      }
      // Properties come from the current source file and are applied after every version has been
      // put.
      copyProps(src,webdavDest);
   }


}
