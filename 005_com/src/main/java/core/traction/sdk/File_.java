/*
 * Maps virtual file URLs such as "/", "/db/..." and "/db/attachments/..." onto local files, and
 * onto journal projects, entries and attachments. createInstance checks read permission first and
 * hands "/db" to DbDirectoryFile. The constructor resolves the disk file through getPathFromURL
 * and Engine.config. The static parsers split "project/entry/item" paths into TractionId_ values,
 * which the instance methods use for entry lookups, description entries and status. getFileStatus
 * merges the status bits of the readable history revisions into one mask.
 */
package core.traction.sdk;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.Status;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.UserContext;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.TractionId_;
import core.traction.sdk.security.DescribeFilePermission;
import core.traction.sdk.util.ProxyEntryUtil;
import core.traction.server.WebServer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import tsi.admin.ServerAdmin;
import tsi.file.FileManager;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;

public class File_ extends File
{
	/**
	 * Stored without a trailing slash, except for the root "/", so the prefix and equality checks
	 * below see one form.
	 */
	protected final String url;
	protected final UserContext ctx;
	/**
	 * The mapped local file; every size, date, stream and existence answer comes from it.
	 */
	private final java.io.File file;

	public static File_ createInstance(String url, UserContext ctx)
		throws AuthenticationException
	{
		// The permission check runs before any object is built, so a refused URL throws and no
		// instance exists; both "/db" and "/db/" become the virtual directory.
		ctx.getSecurityManager().checkFileX(url, Permission.READ);
		if ("/db".equals(url) || "/db/".equals(url))
			return new DbDirectoryFile(ctx);
		return new File_(url, ctx);
	}

	// lots of complexity stuffed away in here
	public static final String getPathFromURL(String url)
	{
		String path = null;
		// Trimming first means "/" becomes "", which falls through to the "." case below.
		if (url.endsWith("/"))
			url = url.substring(0, url.length()-1);

		// the attachments directory
		if (url.startsWith("/db/attachments/"))
		{
			// The leading separator is dropped so getRealPath receives a path relative to the web
			// root.
			path = FileUtil.platformSpecificPath(url);
			path = path.substring(1);
			if (path.charAt(path.length()-1) == java.io.File.separatorChar)
				path = path.substring(0, path.length()-1);
			path = WebServer.getRealPath(path);
			Debug.fileservlet.println("warped(0) " + url + " -> " + path);
			String newpath = FileManager.getAttachmentPathFromURL(url.substring(1),path);
			path = WebServer.getRealPath(newpath);
			Debug.fileservlet.println("warped(1) " + url + " -> " + path);
			// try to recover on failure
			java.io.File test = new java.io.File(path);
			// Recovery is tried in two stages, each only if the previous path does not exist on
			// disk; the last computed path is returned even if it still does not exist.
			if (!test.exists())
			{
				newpath = FileManager.getSafeAttachmentPath(newpath);
				path = WebServer.getRealPath(newpath);
				Debug.fileservlet.println("warped(2) " + url + " -> " + path);
			}
			test = new java.io.File(path);
			if (!test.exists())
			{
				newpath = FileManager.getSafeAttachmentPath(newpath, true);
				path = WebServer.getRealPath(newpath);
				Debug.fileservlet.println("warped(3) " + url + " -> " + path);
			}
		}
		// go to the journal directory
		else if (url.startsWith("/db/") || url.equals("/db"))
		{
			// substring(3) keeps the slash after "/db", so "/db/foo" passes "/foo" and "/db"
			// passes "".
			url = ServerAdmin.getJournalInfo().getDbUrl(url.substring(3));
			path = FileUtil.platformSpecificPath(url);
		}
		if (path == null)
		{
			// Other URLs become relative paths by losing their leading slash, for example
			// "/img/a.png" gives "img/a.png" and the root gives ".".
			if (url.length() > 1)
				url = url.substring(1);
			else
				url = ".";
			path = FileUtil.platformSpecificPath(url);
		}

		return path;
	}
	/**
	 * For "/share/p1/docs/a.txt" the project is looked up from "p1" and remainder receives
	 * "/docs/a.txt"; URLs with any other prefix return null.
	 */
	public static final Project_ getProjectFromFilePath(String fileurl, StringBuilder remainder)
	{
		if (fileurl != null)
		{
			if (fileurl.startsWith("/db/attachments/"))
				return getProject(fileurl.substring("/db/attachments/".length()), remainder);
			if (fileurl.startsWith("/db/share/"))
				return getProject(fileurl.substring("/db/share/".length()), remainder);
			if (fileurl.startsWith("/share/"))
				return getProject(fileurl.substring("/share/".length()), remainder);
		}
		return null;
	}
	/**
	 * Only attachment URLs carry an entry id; share and plain paths give null.
	 */
	public static final TractionId_ getEntryIdFromFilePath(String fileurl)
	{
		if (fileurl != null)
		{
			if (fileurl.startsWith("/db/attachments/"))
				return getEntry(fileurl.substring("/db/attachments/".length()));
		}
		return null;
	}

	public static final TractionId_ getAttachmentIdFromAttachmentPath(String fileurl)
	{
		if (fileurl != null)
		{
			if (fileurl.startsWith("/db/attachments/"))
				return getAttachmentId(fileurl.substring("/db/attachments/".length()));
		}
		return null;
	}

	public static final TractionId_ getTractionIdFromFilePath(String fileurl, StringBuilder remainder)
	{
		if (fileurl != null)
		{
			if (fileurl.startsWith("/db/attachments/"))
				return getTractionId(fileurl.substring("/db/attachments/".length()), remainder);
		}
		return null;
	}

	public static final Entry get_file_entry(String fileurl, CJournalRequest jrequest)
		throws AuthenticationException
	{
		// A null id means the URL is not an attachment path; a JournalException is logged and also
		// yields null, so callers see both cases the same way.
		TractionId_ id = File_.getEntryIdFromFilePath(fileurl);
		if (id != null)
		{
			try
			{
				return jrequest.getContext().getJournal().getEntry(id, jrequest);
			}
			catch (JournalException e)
			{
				Debug.sdk.printStackTrace(e);
			}
		}
		return null;
	}
	// file parsing utilities
	public static final Project_ getProject(String urlpart)
	{
		return getProject(urlpart, null);
	}

	public static final Project_ getProject(String urlpart, StringBuilder remainder)
	{
		String pname;
		// Without a slash the whole part is the project id or name; with one, remainder receives
		// the text from that slash on, slash included.
		int slash = urlpart.indexOf('/');
		if (slash != -1)
		{
			pname = urlpart.substring(0, slash);
			if (remainder != null)
				remainder.append(urlpart.substring(slash));
		}
		else
			pname = urlpart;
		return Engine.atoms.getProjectFromIdOrName(pname);
	}

	public static final TractionId_ getEntry(String urlpart)
	{
		TractionId_ id = getTractionId(urlpart, null);
		// removeItem drops the item part, so an attachment path still yields its owning entry's
		// id.
		return (id != null) ? (TractionId_) id.removeItem() : null;
	}

	public static final TractionId_ getAttachmentId(String urlpart)
	{
		TractionId_ id = getTractionId(urlpart, null);
		// type 2 marks an attachment id
		if (id != null && id.getType() != 2)
			id = null;
		return id;
	}

	public static final TractionId_ getTractionId(String urlpart, StringBuilder remainder)
	{
		String pstr; // project string
		String estr; // entry string
		String istr; // item(attachment) string (aka child id)
		// Tracing "p1/12/3/x.doc": s=2, ss=5, sss=7, giving project "p1", entry "12", item "3" and
		// remainder "/x.doc". For "p1/12", ss becomes the length and the item is "".
		int s = urlpart.indexOf('/');
		// A path with no slash has no entry part.
		if (s == -1) return null;
		int ss = urlpart.indexOf('/', s+1);
		if (ss == -1) ss = urlpart.length();
		// the item runs to the next slash, or to the end of the path
		int sss = urlpart.indexOf('/', ss+1);
		pstr = urlpart.substring(0, s);
		estr = urlpart.substring(s+1, ss);
		istr = (sss != -1)?urlpart.substring(ss+1, sss):(ss < urlpart.length())?urlpart.substring(ss+1):"";
		// entry
		int entry = NativeTypeConversion.string2int(estr, -1);
		// A non-numeric entry part rejects the whole path.
		if (entry == -1) return null;
		// project
		Project_ proj = Engine.atoms.getProjectFromIdOrName(pstr);
		// An unknown project id or name gives an invalid project and null, not an exception.
		if (!proj.isValid()) return null;
		int id = NativeTypeConversion.string2int(istr, -1);
		// A non-numeric or empty item gives an entry-level id. Only the text from the slash after
		// the item goes to remainder, never the item itself; a lone trailing "/" is ignored.
		if (id == -1)
		{
			if (remainder != null && sss != -1)
			{
				String rem = urlpart.substring(sss);
				if (!rem.equals("/"))
					remainder.append(rem);
			}
			return proj.getEntryId(entry);
		}
		else
		{
			// A remainder exists only when a slash follows the item.
			if (remainder != null && sss != -1)
			{
				String rem = urlpart.substring(sss);
				if (!rem.equals("/"))
					remainder.append(urlpart.substring(sss));
			}
			return proj.getAttachmentId(entry, id);
		}
	}

	public static final int getFileStatus(TractionId entryId, TractionId attachId, Context context)
	{
		// A missing entry id with no attachment-type id has no history to inspect, so 0 is
		// returned.
		if (entryId == null &&
			(attachId == null || attachId.getType() != 2))
			return 0;
		// create a default return
		int ret = (Status.DRAFT.getBitmask() |
				   Status.HIDDEN.getBitmask() |
				   Status.LOCKED.getBitmask() |
				   Status.HISTORIC.getBitmask());
		if (entryId == null)
			entryId = attachId;
		// History is read from the original id on a copy of the context's default journal request.
		TractionId_ original = (TractionId_) entryId.getOriginal();
		JournalRequest_ jreq = (JournalRequest_)
			context.getDefaultJournalRequest().copy();
		TractionSecurityManager security = context.getSecurityManager();
		try
		{
			for (EntryIterator history =
					 Engine.journal.getSdkJournal().getRawHistory(original, jreq);
				 history.hasNext();)
			{
				Entry cur = history.nextEntry();
				// Revisions the user cannot read, or that lack the attachment when one was given,
				// add nothing.
				if ((attachId != null && !cur.hasAttachment(attachId.getId())) ||
					!security.checkReadQ(cur.getTractionId()))
					continue;
				int status = cur.getStatus();
				if ((status & Status.PUBLISHED.getBitmask()) != 0)
				{
					ret &= ~Status.DRAFT.getBitmask();
					ret |= Status.PUBLISHED.getBitmask();
				}
				if ((status & Status.VISIBLE.getBitmask()) != 0)
				{
					ret &= ~Status.HIDDEN.getBitmask();
					ret |= Status.VISIBLE.getBitmask();
				}
				if ((status & Status.UNLOCKED.getBitmask()) != 0)
				{
					ret &= ~Status.LOCKED.getBitmask();
					ret |= Status.UNLOCKED.getBitmask();
				}
				if ((status & Status.CURRENT.getBitmask()) != 0)
				{
					ret &= ~Status.HISTORIC.getBitmask();
					ret |= Status.CURRENT.getBitmask();
				}
			}
			// A file with no visible revision drops DRAFT as well, so it reports neither draft nor
			// published.
			if (Status.HIDDEN.isInStatus(ret))
				ret &= ~Status.DRAFT.getBitmask();
		}
		catch (RuntimeException e)
		{
			// A runtime failure is logged and whatever mask had been built so far is returned.
			Debug.sdk.printStackTrace(e);
		}
		return ret;
	}

	protected File_(String url, UserContext ctx)
	{
		this.ctx = ctx;
		if (url.endsWith("/") && !url.equals("/"))
			this.url = url.substring(0, url.length()-1);
		else
			this.url = url;
		// getPathFromURL receives the untrimmed URL; it trims the slash itself.
		file = Engine.config.getMappedSystemFile(getPathFromURL(url));
	}
	@Override
	public boolean isDirectory()
	{
		return file.isDirectory();
	}
	@Override
	public File[] getChildren()
	{
		// Returns null for anything that is not a directory.
		if (file.isDirectory())
		{
			boolean isRoot = url.equals("/");
			ArrayList<File> ret = new ArrayList<File>();
			String base = url.endsWith("/") ?
				url : url + "/";
			for (String childName: file.list())
			{
				try
				{
					// At the root the on-disk "db" folder is skipped and replaced below by the
					// virtual "/db" node. Children refused by createInstance are silently left
					// out.
					if (!isRoot || !childName.equals("db"))
						ret.add(createInstance(base + childName, ctx));
				}
				catch (AuthenticationException e) {}
			}
			if (isRoot)
			{
				try
				{
					ret.add(createInstance("/db", ctx));
				}
				catch (AuthenticationException e) {}
			}
			// Sorting uses File's own ordering, so output order does not depend on the file
			// system's listing order.
			Collections.sort(ret);
			return ret.toArray(new File[ret.size()]);
		}
		return null;
	}
	@Override
	public File getParent()
		throws AuthenticationException
	{
		// Null when the URL has no parent, such as at the root.
		String parentUrl = FileUtil.getParentUri(url);
		if (parentUrl == null)
			return null;
		return createInstance(parentUrl, ctx);
	}
	@Override
	public Entry getEntry(CJournalRequest journalrequest)
		throws AuthenticationException
	{
		return get_file_entry(url, journalrequest);
	}

	@Override
	public final boolean hasDescriptionEntry(Context context)
	{
		if (ProxyEntryUtil.getDescriptionEntry(context, this) == null)
		{
			return false;
		}
		return true;
	}
	@Override
	public final Entry getDescriptionEntry(CJournalRequest jrequest)
		throws AuthenticationException
	{
		TractionId descriptionEntryId = ProxyEntryUtil.getDescriptionEntry(jrequest.getContext(), this);
		if (descriptionEntryId == null)
			return null;
		try
		{
			return jrequest.getContext().getJournal().getEntry(descriptionEntryId, jrequest);
		}
		catch (JournalException e)
		{
			Debug.sdk.printStackTrace(e);
			return null;
		}
	}
	@Override
	public TractionId getEntryTractionId()
	{
		// Non-attachment files get null here, which makes getStatus return 0.
		return getEntryIdFromFilePath(url);
	}
	@Override
	public int getStatus(Context context)
	{
		return getFileStatus(getEntryTractionId(), null, context);
	}
	@Override
	public Project getProject()
	{
		// An unknown project gives null rather than an invalid Project.
		Project p = getProjectFromFilePath(url, null);
		if (p != null && !p.isValid())
			p = null;
		return p;
	}
	@Override
	public boolean isValid()
	{
		// A file that exists but cannot be read counts as invalid.
		return file.exists() && file.canRead();
	}
	@Override
	public String getFilename()
	{
		// Attachment names come from the URL, since getPathFromURL may have mapped them to a
		// different file on disk.
		if (url.equals("/db"))
			return "db";
		else if (url.startsWith("/db/attachments/"))
		{
			return FileUtil.stripPath(url);
		}
		return file.getName();
	}
	@Override
	public String getDescription()
	{
		return null;
	}
	@Override
	public Date getLastModified()
	{
		// For a missing file, lastModified returns 0, giving the epoch date.
		return new Date(file.lastModified());
	}
	@Override
	public String getDisplayURL(TractionUrlGenerator urlgen)
	{
		return url;
	}
	@Override
	public String getDirectURL(TractionUrlGenerator urlgen)
	{
		// The root links to the servlet query; other URLs are URL-encoded and fully qualified only
		// when a generator is given.
		String direct = url.equals("/") ?
			"/traction?type=cfi" : FormUtil.encodeURL(url);
		return (urlgen != null) ? urlgen.fullyQualify(direct) : direct;
	}
	@Override
	public String getRequestedURL()
	{
		return url;
	}
	@Override
	public String getLocalPath(boolean fullyQualify)
	{
		// XXX this is dangerous
		return fullyQualify ? file.getAbsolutePath() : file.getPath();
	}
	@Override
	public InputStream getInputStream()
		throws IOException
	{
		return FileUtil.getBufferedInputStream(file);
	}
	@Override
	public long getByteSize()
	{
		return file.length();
	}
	@Override
	public java.io.File getLocalFile()
	{
		return file;
	}
	public String getProperty(String name)
	{
		return null;
	}
	@Override
	public FileData getFileData()
	{
		FileData ret = new FileData();
		ret.setFilename(file.getName());
		ret.setMimetype(getMimetype());
		ret.setLocalFilename(file.getPath());
		// Marked as a reference to the local file, with number -1.
		ret.setReference(true);
		ret.setNumber(-1);
		return ret;
	}

	@Override
	protected final boolean checkDescribeQ(Context context)
	{
		// Callers must pass a Context_, since the context is cast before the check.
		return DescribeFilePermission.checkQ((Context_)context, this);
	}
}
