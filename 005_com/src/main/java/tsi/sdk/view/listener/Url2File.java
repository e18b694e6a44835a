package tsi.sdk.view.listener;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;
import core.traction.journal.atom.User_;
import core.traction.sdk.file.AbstractTempFile;
import core.traction.sdk.util.TempFileUtil;
import core.traction.server.WebServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import tsi.sdk.Context_;

/**
 * A Notifier (listener) for Traction that grabs a URL and puts it where you tell
 * it to in your file system.
 */
public class Url2File extends TractionView {

  /** The default property name for the url property. */
  public static final String PROP_NAME_URL = "url";
  /** The default property name for the file property. */
  public static final String PROP_NAME_FILE = "file";

  /**
   * The updateprojects property. The name of a project can be added to this
   * property. Entries in the project of that name will qualify for triggering
   * the notifier.
   */
  public static final String PROP_NAME_UPDATE_PROJECTS = "updateprojects";

  public static final String PROP_NAME_SKIP_PROJECTS = "skipprojects";
  
  //
  // static methods.  These run the notifier from outside of the notifier framework.
  //
  
  /**
   * Runs a single file request.
   * @param user the user running the request
   * @param url the url to hit
   * @param targetFilePath the path of the target file in the filesystem
   * @throws IOException on a failure
   */
  public final static void url2file(Context_ ctx, User_ user, String url, String targetFilePath)
                                                                                                 throws IOException {
    // Builds a File from the path and hands it to the File overload.
    url2file(ctx, user, url, new File(targetFilePath));
  }  
  
  /**
   * Runs a single file request.
   * @param user the user running the request
   * @param url the url to hit
   * @param targetFile the target file in the filesystem, result of a successful file system write
   * @throws IOException on a failure
   */
  public final static void url2file(Context_ ctx, User_ user, String url, File targetFile)
                                                                                          throws IOException {
    // The file name and content type only describe the temp buffer; the request result is not
    // parsed.
    FileData metadata = FileData.createFromFileNameAndContentType("url2file.txt", "text/html");
    try (AbstractTempFile temp =
        TempFileUtil.createNewEmptyTempFile(metadata, false, ctx.user())) {
      // Registers the temp file with the context as well as closing it here, so the context can
      // clean it up too.
      ctx.addTransientTempFile(temp);
      url2fileImpl(temp, user, url, targetFile);
    }
  }

  /**
   * First buffers the whole response into the temp file, then copies it to the target. The output
   * stream is closed before reading so that all bytes are written out.
   */
  private final static void url2fileImpl(TempFile temp, User_ user, String url, File targetFile)
                                                                                                throws IOException {
    try (OutputStream out = temp.getOutputStream()) {
      WebServerUtils.runRecursiveRequestInSeparateThread("Url2File", url, user,
          WebServerUtils.createDefaultHeaders(), out);
      out.flush();
    }
    try (InputStream input = temp.getInputStream()) {
      Debug.logInfo("[Url2File] writing result of request for " + url + " to file "
          + targetFile.getPath());
      // Mode "rw" opens an existing file without truncating it, so the target may already be
      // longer than the new content.
      try (RandomAccessFile targetFileOutput = new RandomAccessFile(targetFile, "rw")) {
        int totalLength = 0;
        // 10kB buffer, big enough for a bunch of lines of text.
        byte[] b = new byte[1024 * 10];
        for (int bytesRead = input.read(b); bytesRead != -1; bytesRead = input.read(b)) {
          totalLength += bytesRead;
          targetFileOutput.write(b, 0, bytesRead);
        }
        // Cuts off any tail left from earlier, longer content; without this a shorter response
        // would leave stale bytes at the end.
        targetFileOutput.setLength(totalLength);
      }
    }
  }


  /**
   * Handles an entry event: looks up the entry author, applies the project
   * filters and then processes the configured URLs.
   */
  @Override
  public void generate() throws IOException {
    CTractionUrl url = context.getUrl();
    String event = url.getParameter("event");
    TractionId id = url.getEntry();
    Debug.event.println("[Url2File] Id from URL was ", id);
    String author = null;
    // If the author lookup fails, the error is only logged and author stays null, so process falls
    // back to the configured user or the visitor.
    try {
      author = context.getJournal().getEntry(id, this.jreq).getAuthor().getName();
    } catch (AuthenticationException | DraftNotVisibleException e) {
      Debug.logWarning(Debug.event, e, "[Url2File] This may be caused by the current user not being allowed"
          + " to read the entry that they posted;"
          + " consider changing the user= in the listener .properties file");
    } catch (JournalException | RuntimeException e) {
      Debug.logError(e, "[Url2File] Unexpected error");
    }

    // if there are specified projects and this project is not
    // in the list, then that's bad.
    Debug.event.println("[Url2File] received ", event, " event: id=", id);
    final String updateprojects =
        SimpleProperties.loadString(viewConfiguration(), PROP_NAME_UPDATE_PROJECTS, null);
    if (updateprojects != null && id != null) {
      // Names are matched with the pipes around them, so the property must look like "|a|b|".
      // Without a delimiter "ab" would also match "a".
      if (!updateprojects.contains("|" + id.getProject().getName() + "|")) {
        Debug.event.println("[Url2File] Skipping notifier for entry ", id.toString(),
            " because its project is not on the allow list.");
        return;
      }
    }
    // and if this project is on the "is not" list, that's also bad.
    final String skipprojects =
        SimpleProperties.loadString(viewConfiguration(), PROP_NAME_SKIP_PROJECTS, null);
    if (skipprojects != null && id != null) {
      // Skip-list matching uses the same "|name|" form; it is checked after the allow list, so a
      // project on both lists is skipped.
      if (skipprojects.indexOf("|" + id.getProject().getName() + "|") > -1) {
        Debug.event.println("[Url2File] Skipping notifier for entry ", id.toString(),
            " because its project is on the skip list.");
        return;
      }
    }
    process(author);
  }

  /**
   * Picks the "user" property, then defaultUser; the visitor user is returned when neither is set
   * or the name does not resolve to a valid user.
   */
  public User_ getUserFromConfig(String defaultUser) {
    // for subclasses, defaultUser can be null.
    final String username =
        SimpleProperties.loadString(viewConfiguration(), "user",
            defaultUser);
    if (username == null) {
      return Engine.atoms.getVisitorUser();
    }
    final User_ user = Engine.atoms.getUser(username);
    if (user != null && user.isValid()) {
      return user;
    } else {
      return Engine.atoms.getVisitorUser();
    }
  }
    
  public void process(String defaultUser) throws IOException {  
    final User_ user = getUserFromConfig(defaultUser); 
    List<String> urls = new ArrayList<>();
    List<String> files = new ArrayList<>();
    // urls and files are paired by position; a file list shorter than the url list causes an
    // IndexOutOfBoundsException in the loop.
    SimpleProperties.loadList(viewConfiguration(), PROP_NAME_URL, urls, 2);
    SimpleProperties.loadList(viewConfiguration(), PROP_NAME_FILE, files, 2);

    for (int i = 0; i < urls.size(); i++) {
      String u = urls.get(i).toString();
      String f = files.get(i).toString();
      // Each pair goes through the static method; one failed request throws out of the loop and
      // the remaining pairs are not run.
      url2file((Context_) context, user, u, f);
    }
  }

  @Override
  public int getVolumeIndex() {
    return 0;
  }
}
