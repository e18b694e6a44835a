/*
 * Wraps one file or folder on a WebDAV server as an Attachment and FileInfo, reading its name,
 * dates, size, locks, versions and custom properties from a lazily built WebdavResource. The
 * constructor splits any server prefix into remoteServer and keeps the bare path in webUrl;
 * httpURL() then builds an authenticated connection URL from these, and webdavResource() builds
 * the resource from that URL. Both are cached, and an IOException is kept in webdavError so later
 * calls stop retrying. Most getters go through getProperty, and folders, children, history and the
 * document type are all derived from the same cached resource and path.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Lock;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.AbstractJournal;
import core.traction.sdk.File_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.IconUtil;
import core.traction.sdk.util.ProxyEntryUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.httpclient2.HttpException;
import org.apache.commons.httpclient2.HttpURL;
import org.apache.commons.httpclient2.HttpsURL;
import org.apache.commons.httpclient2.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

import tsi.admin.ServerAdmin;
import tsi.auth.pluggable.SecureAuthBypass;
import tsi.file.FileManager;
import tsi.sdk.Context_;
import tsi.view.URLgen;

public class SlideClientFile extends Attachment implements FileInfo {

  /**
   * Stored "comment" property values that getVersionComment swaps for localized text, with these
   * strings as the fallback.
   */
  public static final String INITIAL_VERSION_COMMENT = "INITIAL VERSION.";
  public static final String AUTO_VERSION_COMMENT    = "CREATED BY AUTO-VERSIONING.";

  /**
   * Sorts newest first, so getHistory can number entries from the list length down to 1.
   */
  private static final Comparator<SlideClientFile> RCHRON_COMPARATOR = new Comparator<SlideClientFile>() {
    public int compare(SlideClientFile f1, SlideClientFile f2) {
      return f2.getLastModified().compareTo(f1.getLastModified()); // Reverse Chron order
    }
  };


  /**
   * The READ check on the URL runs before the instance is built, unlike createInstanceForImport.
   */
  public static final SlideClientFile createInstanceForUrl(String url, UserContext ctx) throws AuthenticationException {
        ctx.getSecurityManager().checkFileX(url, Permission.READ);
        return new SlideClientFile(url, ctx);
  }

  public static final SlideClientFile createInstanceForImport(String remoteUrl, UserContext ctx) {
    return new SlideClientFile(remoteUrl, ctx);
  }

  private static HttpURL uriToHttpURL(String base, String uri) {
    try {
      HttpURL ret = base.startsWith("https") ? new HttpsURL(base.toCharArray()) : new HttpURL(base.toCharArray());
      ret.setPath(uri);
      return ret;
    } catch (URIException e) {
      if ( Debug.webdav.enabled() ) {
        Debug.webdav.println("uriToHttpURL error: ", uri);
        e.printStackTrace(Debug.webdav);
      }
    }
    return null;
  }

  public static final HttpURL getWebdavConnectionURL(String url, UserContext ctx) throws URIException {
    return getWebdavConnectionURL(null, url, ctx);
  }

  /**
   * A null server falls back to the configured WebDAV URL. User info is set only when a URL was
   * built, so a null result carries no credentials.
   */
  public static final HttpURL getWebdavConnectionURL(String server, String url, UserContext ctx) throws URIException {

    if ( server == null )
      server = ServerAdmin.getServerDataInterpreter().getWebdavURL();

    HttpURL ret = uriToHttpURL(server, url);
    if ( ret != null ) {
      Debug.webdav.println("getWebdavConnectionURL() -> ",
                           url, " (", ctx.getUser(), ") => ",
                           ret, " [", ret.getClass().getName(), "]");

      // Authenticate with the base64-encoded user name and the auth-bypass key
      String username = ctx.getUser().getName();
      username = FormUtil.base64encodeFromString(username);
      ret.setUserinfo(username, SecureAuthBypass.getKey(ctx));
    }
    return ret;
  }


  /**
   * -1 means not yet computed; getVersion fills it lazily and setVersion lets history entries get
   * their numbers directly.
   */
  private int       version             = -1;

  private final UserContext userContext;
  /**
   * Scheme and host stripped from the constructor URL, or null for a local path; fqurl and the
   * connection URL both depend on it.
   */
  protected  String  remoteServer        = null;
  protected  String  slideUrl;
  protected  String  webUrl;
  /**
   * Once set, webdavResource() skips creating the resource again and keeps reporting the file as
   * missing.
   */
  private IOException webdavError        = null;
  private WebdavResource webdavResource;
  private HttpURL    httpURL;

  protected SlideClientFile(String url, UserContext ctx) {
    this(url, null, ctx);
  }

  private SlideClientFile(String url, WebdavResource wr, UserContext ctx) {

    StringBuilder server = new StringBuilder();
    // stripServer moves any server part of url into the builder; an empty builder marks a local
    // file.
    url = FileUtil.stripServer(url, server);
    remoteServer = server.length() > 0 ? server.toString() : null;
    // Must be assigned before the trailing-slash check below, because isDirectory() builds the
    // connection URL from webUrl().
    webUrl       = url;
    userContext  = ctx;

    // Children from getChildren pass in the resource from the listing, so no new resource or
    // connection URL has to be built for them.
    if ( wr != null ) {
      webdavResource = wr;
      httpURL        = wr.getHttpURL();
    }

    // Ensure that all URLs have a "/" at the end even if not given
    if (!(url == null || url.endsWith("/")) && isDirectory())
      webUrl += '/';
  }

  public String toString() {
    return getClass().getSimpleName() + " [" + (webUrl == null ? "(no URL yet)" : webUrl) + "]";
  }

  protected String fqurl(String url) {
    return url != null && remoteServer != null && url.startsWith("/") ? remoteServer + url : url;
  }

  // We need to strip off the slide prefix, or retrieving the file will fail
  public String slideUrl() {
    // Drops the first three characters, so "/db/files/a.txt" becomes "/files/a.txt"; the result is
    // cached, and webUrl must be non-null here.
    if ( slideUrl == null )
      slideUrl = webUrl().substring("/db".length());
    return slideUrl;
  }

  public String webUrl() {
    // Note: DO NOT do validation here! This method is utilized by
    // webdavResource().
    if (webUrl == null) {
    }
    return webUrl;
  }

  private final WebdavResource webdavResource() {
    return webdavResource(true);
  }

  /**
   * Builds the resource at most once; if httpURL() returns null without an error, the next call
   * tries again. With throwException true a missing resource raises MessageException, "Permission
   * Denied." when the READ check fails and "not found" otherwise; with false it returns null
   * instead.
   */
  private final WebdavResource webdavResource(boolean throwException) {
    if ( webdavResource == null && webdavError == null ) {
      try {
        HttpURL u = httpURL();
        if ( u != null )
          webdavResource = new WebdavResource(u);

      } catch (IOException e) {
        webdavError = e;
      }
    }
    if ( throwException && webdavResource == null ) {
      if ( !userContext.getSecurityManager().checkFileQ(webUrl(), Permission.READ) )
        throw new MessageException("Permission Denied.");
      throw new MessageException(webUrl() + " not found");
    }
    return webdavResource;
  }

  /**
   * A failure to build the URL is stored in webdavError and null is returned, which
   * webdavResource() then treats as a missing resource.
   */
  private final HttpURL httpURL() {
    if (httpURL == null) {
      try {
        httpURL = getWebdavConnectionURL(remoteServer, webUrl(), userContext);

      } catch (IOException e) {
        webdavError = e;
      }
    }
    return httpURL;
  }

  /**
   * Checking isValid() first makes a missing resource return false instead of throwing from
   * webdavResource().
   */
  public boolean isDirectory() {
    return isValid() && webdavResource().isCollection();
  }

  /**
   * Returns null for files, missing folders, or when listing fails with IOException.
   */
  public File[] getChildren() {
    if ( !isDirectory() || !isValid() )
      return null;


    try {
      SlideClientFile file;
      ArrayList<SlideClientFile> ret = new ArrayList<SlideClientFile>();

      WebdavResource[] children = webdavResource().listWebdavResources();
      for (WebdavResource c : children) {
        // The "webdav_fix_child_urls" server property is read again for each child.
        if ( SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), "webdav_fix_child_urls", false) )
          fixChildUrl(c);

        // Each child keeps this file's remote server prefix and user context; the list is then
        // sorted by natural ordering.
        file = new SlideClientFile(fqurl(c.getPath()), c, userContext);
        ret.add(file);
      }
      Collections.sort(ret);
      return ret.toArray(new File[ret.size()]);
    } catch (IOException e) {
      Debug.logWarning(Debug.webdav, e, "Unable to determine the children of " + this);
    }
    return null;
  }

  /**
   * Gives the child a new URL with this file's host, port and credentials but the child's own
   * escaped path, so requests on the child reach the same host with the same login. An
   * HttpException is only logged.
   */
  private void fixChildUrl(WebdavResource c) throws URIException, IOException {
    try {

      HttpURL httpURL = httpURL();

      HttpURL newURL = new HttpURL(httpURL.getHost(), httpURL.getPort(), null);
      newURL.setUserinfo(httpURL.getUser(), httpURL.getPassword());
      newURL.setEscapedPath(c.getHttpURL().getEscapedPath());
      c.setHttpURL(newURL);

    } catch (HttpException e) {
      Debug.webdav.printStackTrace(e);
    }

  }

  /*
   * Returns the parent folder of this file, or null if the URL is missing or "/".
   */
  public File getParent() throws AuthenticationException {
    String url =  webUrl();

    if ( url == null || url.equals("/") )
      return null;

    // Searching from length-2 skips a trailing slash: "/db/a/b/" gives parent "/db/a/" and
    // "/db/a.txt" gives "/db/".
    int lastSlash = url.lastIndexOf('/', url.length() - 2);

    // Remote parents are looked up by full URL in the attachment store; local ones go through
    // AbstractJournal.
    if ( remoteServer != null )
      return ServerAdmin.getJournalInfo().getAttachmentStore().getFile(remoteServer + url.substring(0, lastSlash+1), userContext);
    else
      return AbstractJournal.getFile(url.substring(0, lastSlash+1), userContext);
  }


  public Entry getEntry(CJournalRequest jrequest) throws AuthenticationException {
    // Remote files have no journal entry.
    if (remoteServer != null)
      return null;
    return File_.get_file_entry(webUrl(), jrequest);
  }

  public final boolean hasDescriptionEntry(Context context) {
    if ( ProxyEntryUtil.getDescriptionEntry(context, this) == null )
      return false;
    return true;
  }

  public final Entry getDescriptionEntry(CJournalRequest jrequest) throws AuthenticationException {
    // A JournalException while loading the entry is treated the same as having no description
    // entry.
    TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntry(jrequest.getContext(), this);
    if ( descriptionEntryId == null )
      return null;
    try {
      return jrequest.getContext().getJournal().getEntry(descriptionEntryId, jrequest);
    } catch (JournalException e) {
      return null;
    }
  }

  /**
   * Calling webdavResource(false) first means a missing resource yields false without a
   * MessageException; the second call then returns the same cached object.
   */
  public boolean isValid() {
    // Slide will return a Resource back even if the file doesnt exist yet... Use resource exists to determine validity
    return webdavResource(false) != null && webdavResource().exists();
  }


  public Project getProject() {
    Project p = File_.getProjectFromFilePath(webUrl(), null);
    // A project that is no longer valid is reported as none.
    if ( p != null && !p.isValid() )
      return null;
    return p;
  }

  public TractionId getTractionId() {
    return null; // SlideClientFiles have no associated id of their own
  }

  public String getFilename() {
    // Falls back from display name to resource name, and on any exception, including
    // MessageException for a missing resource, to the last path segment of webUrl.
    try {
      String disp = webdavResource().getDisplayName();
      return disp != null ? disp : webdavResource().getName();
    } catch (Exception e) {
      return FileUtil.stripPath(webUrl());
    }
  }

  public String getUploadFilename() {
    String ret = getProperty("uploadname");
    // An empty "uploadname" property counts as absent.
    return ret != null && ret.length() > 0 ? ret : getFilename();
  }

  public String getDescription() {
    return getProperty("description");
  }

  public User getOwner() {
    String owner = getProperty("owner");
    return SlideContext.slidePropertyToUser(owner);
  }

  public Date getLastModified() {
    // Missing files report the epoch, so they sort last in RCHRON_COMPARATOR.
    if ( isValid() )
      return new Date(webdavResource().getGetLastModified());
    return new Date(0);
  }

  public User getLastModifiedBy() {
    String owner = getProperty("modificationuser");
    return SlideContext.slidePropertyToUser(owner);
  }

  public User getCreatedBy() {
    String owner = getProperty("creationuser");
    return SlideContext.slidePropertyToUser(owner);
  }


  public String getDisplayURL(TractionUrlGenerator urlgen) {
    return fqurl(webUrl());
  }

  public String getRequestedURL() {
    return fqurl(webUrl());
  }

  public String getURL(TractionUrlGenerator urlgen) {
    // Without a generator this delegates to getDirectURL(null), which returns the unlinked direct
    // URL.
    return urlgen != null
            ? urlgen.file(this)
            : getDirectURL(urlgen);
  }

  public String getDirectURL(TractionUrlGenerator urlgen) {
    String url = webUrl();
    if ( url == null )
      return null;

    // The root folder maps to the file index view; other paths are URL-encoded and then given the
    // remote server prefix if any.
    String direct = url.equals("/") ? "/traction?type=cfi" : FormUtil.encodeURL(url);
    direct = fqurl(direct);
    // A non-null generator must be a URLgen, since it is cast to build the fully qualified link.
    return urlgen != null ? ((URLgen)urlgen).fqlink(direct) : direct;
  }

  public String getLocalPath(boolean fullyQualify) {
    // Note: fullyQualify is ignored here.
    return httpURL().toString() + "?TractionID=" + FormUtil.encodeURL(userContext.getUser().getName() + ":" + SecureAuthBypass.getKey(userContext));
  }

  public Icon getIcon() {
    // Folders get the WebDAV folder icons; files use the Attachment icons.
    if ( isDirectory() )
      return IconUtil.getWebdavFolderIcon();
    else
      return super.getIcon();
  }

  public Icon getIcon12() {
    if ( isDirectory() )
      return IconUtil.getWebdavFolderIcon12();
    else
      return super.getIcon12();
  }

  public Icon getThumbnail(CJournalRequest jreq) {
    if ( isDirectory() )
      return IconUtil.getWebdavFolderThumbnail();
    else
      return super.getThumbnail(jreq);
  }

  protected void setVersion(int version) {
    this.version = version;
  }

  public int getVersion() {
    // If determineVersion fails, version stays -1 and the next call retries.
    if ( version == -1  )
      determineVersion();

    return version;
  }

  private final void determineVersion() {
    try {
      // The version is the number of entries in the version report
      Enumeration<?> e = webdavResource().reportMethod(httpURL(), new Vector(), 0);
      version = 0;
      while (e.hasMoreElements()) {
        e.nextElement();
        version++;
      }
    } catch (IOException e) {
      Debug.logWarning(Debug.webdav, e, "Unable to determine the version of " + this);
    }
  }

  public boolean isVersioned() {
    return isVersionControlled();
  }

  /**
   * Rebuilds the whole history on every call and returns null when it is unavailable or no entry
   * has that version.
   */
  protected String getHistoryURI(int version) {
    String ret = null;
    SlideHistoryFile[] history = (SlideHistoryFile[]) getHistory();
    if ( history == null )
      return null;
    for (int i = 0; i < history.length; i++) {
      if ( version == history[i].getVersion() ) {
        ret = history[i].getHistoryURI();
        break;
      }
    }
    return ret;
  }

  public File[] getHistory() {
    SlideHistoryFile[] ret = null;
    try {
      Enumeration<?>           e     = webdavResource().reportMethod(httpURL(), new Vector(), 0);
      SlideHistoryFile         f;
      ArrayList<SlideHistoryFile> files = new ArrayList<SlideHistoryFile>();
      while (e.hasMoreElements() ) {
        // Each report element's string form is used as the history URL, with the remote server
        // prefix added.
        String historyUrl = fqurl(String.valueOf(e.nextElement()));
        Debug.webdav.println("History URL = " + historyUrl);
        f = new SlideHistoryFile(historyUrl, userContext, slideUrl());
        files.add(f);
      }
      Collections.sort(files, RCHRON_COMPARATOR);
      ret = files.toArray(new SlideHistoryFile[files.size()]);
      // With three entries sorted newest first, they get versions 3, 2 and 1.
      for (int i = 0; i < ret.length; i++) {
        ret[i].setVersion(ret.length - i);
      }
    } catch (IOException e) {
      // Any IOException leaves ret null, so callers get null instead of an empty array.
      Debug.logWarning(Debug.webdav, e, "Unable to ");
    }
    return ret;
  }

  public long getByteSize() {
    // Allow validity test w/o throwing MessageException
    WebdavResource wr = webdavResource(false);
    // Uses the non-throwing lookup so missing files report size 0.
    return wr != null && wr.exists() ? wr.getGetContentLength() : 0L;
  }

  public String getMimetype() {
    String ret = webdavResource().getGetContentType();
    // An empty or missing server content type falls back to the Attachment's mimetype.
    if ( ret == null || ret.length() == 0 )
      ret = super.getMimetype();
    return ret;
  }

  public boolean isWebDAV() {
    return true;
  }


  // Lock
  // ---------------------------------------------------------------------------

  public boolean isLockSupported() {
    // Without a user context locking counts as supported; otherwise the user needs AUTHOR
    // permission on the path.
    return userContext == null || userContext.getSecurityManager().checkFileQ(webUrl(), Permission.AUTHOR);
  }

  public boolean isLocked() {
    return webdavResource().isLocked();
  }

  public Lock[] getLocks() {
    Lock[] ret = null;
    // Returns null when there is no lock discovery or no active lock list, and an empty array when
    // no lock has type 0.
    LockDiscoveryProperty lockdisc = webdavResource().getLockDiscovery();
    if ( lockdisc != null ) {
      org.apache.webdav.lib.Lock[] locks = lockdisc.getActiveLocks();
      if ( locks != null ) {
        ArrayList<SlideLock> keep = new ArrayList<SlideLock>();
        for ( int i = 0; i < locks.length; i++ ) {
          if ( locks[i].getLockType() == 0 )
            keep.add(new SlideLock(locks[i])) ;
        }
        ret = keep.toArray(new Lock[keep.size()]);
      }
    }
    return ret;
  }

  // Version
  // ---------------------------------------------------------------------------

  public String getVersionComment() {
    // Only the two marker strings are localized; any other comment is returned as stored.
    String comment = getProperty("comment");
    if ( INITIAL_VERSION_COMMENT.equals(comment) )
      comment = i18n.core("cfi_filedetails_initial_version_comment", INITIAL_VERSION_COMMENT);
    else if ( AUTO_VERSION_COMMENT.equals(comment) )
      comment = i18n.core("cfi_filedetails_auto_version_comment", AUTO_VERSION_COMMENT);
    return comment;
  }

  public boolean isVersionControlled() {
    // Passes false, so a missing resource reads as not version-controlled instead of throwing.
    return hasProperty("auto-version", false);
  }

  @Override
  public boolean isCheckOutSupported() {
    // isDirectory() cannot throw for missing resources because it checks isValid() first.
    if (isDirectory()) {
      return false; // only files can be checked out
    } else {
      return true;
    }
  }

  @Override
  public boolean isVersionControlSupported() {
    if (isDirectory()) {
      return false; // only files can be versioned
    } else {
      return true;
    }
  }

  public boolean isCheckedOut() {
    return hasProperty("checked-out", false);
  }

  public User getCheckOutOwner() {
    // Uses the same "modificationuser" property as getLastModifiedBy.
    return SlideContext.slidePropertyToUser(getProperty("modificationuser"));
  }

  public InputStream getInputStream() throws IOException {
    // Throws MessageException instead of IOException when the resource is missing.
    return webdavResource().getMethodData();
  }

  public java.io.File getLocalFile() {
    return null;
  }

  public int getNumber() {
    return -1;
  }

  protected final String getProperty(String name) throws MessageException {
    return getProperty(name, true);
  }

  /**
   * Values starting "/db/" lose their first three characters, so "/db/users/x" becomes "/users/x".
   * With throwException false a missing resource yields null.
   */
  protected final String getProperty(String name, boolean throwException) throws MessageException {
    String ret = null;
    WebdavResource wr = webdavResource(throwException);
    if ( wr != null ) {
      ret = wr.getProperty(name);
      if ( ret != null && ret.startsWith("/db/") )
        ret = ret.substring(3);
    }
    return ret;
  }

  public FileData getFileData() {
    FileData ret = new FileData();
    ret.setNumber(getNumber());
    ret.localfname = FileManager.stripDbAttachmentsURL(webUrl());
    ret.fname = getFilename();
    ret.description = getDescription();
    ret.mimetype = getContentType();
    // Marks the data as a reference, with the local name taken from the path after FileManager
    // strips the attachments prefix.
    ret.isref = true;
    return ret;
  }

  protected final boolean hasProperty(String name, boolean throwException) {
    String property = getProperty(name, throwException);
    // An empty property value counts as not set.
    return property != null && property.length() > 0;
  }


  /**
   * Closes the cached resource; any error while closing, and from the superclass finalizer, is
   * swallowed.
   */
  protected void finalize() throws IOException {
    try {

      if (webdavResource != null)
        webdavResource.close();

    } catch ( Exception e ) {
      // ignore errors while closing
    } finally {
      try { super.finalize(); } catch ( Throwable e ) { }
    }
  }


  // Equality
  // ---------------------------------------------------------------------------

  public int hashCode() {
    return 1 + 7*fqurl(webUrl()).hashCode();
  }

  public boolean equals(Object other) {
    if ( !(other instanceof SlideClientFile) )
      return false;

    SlideClientFile otherFile = (SlideClientFile) other;
    return fqurl(webUrl()).equals(otherFile.fqurl(otherFile.webUrl()));
  }

  public int getStatus(Context context) {
    // Files without an entry id get the fixed published, visible, unlocked and current bitmask
    // instead of a journal lookup.
    TractionId fromPath = getEntryTractionId();
    if (null != fromPath) {
      // version-id will be null for slide client files
      return File_.getFileStatus(getEntryTractionId(), getTractionId(), context);
    }

    return Status.PUBLISHED.getBitmask() | Status.VISIBLE.getBitmask() | Status.UNLOCKED.getBitmask() | Status.CURRENT.getBitmask();
  }

  public TractionId getEntryTractionId() {
    // Remote files never map to a journal entry.
    return remoteServer != null ? null : File_.getEntryIdFromFilePath(webUrl());
  }

  /**
   * Get the doc type (file, attachment, project share) of this file's requested url.
   *
   * @return the doc type
   */
  public DocumentType getDocumentType() {
    // Uses the fully qualified URL, so remote files never match the "/db/share/" prefix and fall
    // through to FILE.
    final String reqUrl = getRequestedURL();
    StringBuilder remainder = new StringBuilder();
    TractionId id = File_.getTractionIdFromFilePath(reqUrl, remainder);

    if (id == null) {
      // Paths under "/db/share/" with no entry id, other than the share root itself, are project
      // shares, e.g. "/db/share/p/doc.txt".
      if (!"/db/share/".equals(reqUrl) && !"/db/attachments/".equals(reqUrl) && reqUrl.startsWith("/db/share/"))
        return DocumentType.PROJECT_SHARE;

      return DocumentType.FILE;
    }

    switch (id.getType()) {
    case 0 :
      String entrySharePath = id.getShareURL(null);
      // An id of type 0 is an attachment only when the requested URL lies under that entry's share
      // URL.
      if (reqUrl.startsWith(entrySharePath))
        return DocumentType.ATTACHMENT;

      return DocumentType.FILE;

    case 2 :
      // For type 2, a folder named exactly by the id, with no path remainder, counts as a file;
      // anything below it is an attachment.
      if (isDirectory() && remainder.length() == 0)
        return DocumentType.FILE;

      return DocumentType.ATTACHMENT;

    default :
      return DocumentType.FILE;
    }
  }

  protected final boolean checkDescribeQ(Context context) {
    // The context must be a Context_, since it is cast for the permission check.
    return DescribeFilePermission.checkQ((Context_)context, this);
  }
}
