/*
 * Walks a directory tree breadth-first from a starting path and passes every child, files and
 * directories alike, to a callback. Each queued path is resolved through the journal, or as a
 * remote client file when it carries a server part. A failure in one directory is logged and
 * skipped, so the rest of the tree is still visited. traverse feeds this walk with the scope's
 * journal, default request and an EachFile callback.
 */
package bellafen.impl;

import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.file.FileLoadFailedException;
import com.bralatix.sdk.file.FileNotFoundException;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.content.FilesTraverse;
import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.Queue;
import java.util.function.Consumer;

import tsi.file.webdav.slide.AbstractSlideClientFile;
import tsi.file.webdav.slide.SlideClientFile;
import tsi.sdk.Context_;

public final class ImportFilesTraverse
	extends FilesTraverse
{
	public ImportFilesTraverse(Configuration config)
	{
		super(config);
	}

	@SuppressWarnings("unchecked")
	public static final void safelyTraverseChildren(Journal journal,
													CJournalRequest jreq,
													String dirpath,
													Consumer<File> callback)
	{
		// Holds the paths still to be listed. The walk ends when polling finds it empty.
		Queue<String> queue = new LinkedList<>();
		queue.offer(dirpath);
		while ((dirpath = queue.poll()) != null) {
			try {
				StringBuilder server = new StringBuilder();
				// Any server part goes into server and is removed from dirpath. The remote branch
				// joins the two again to build the full address.
				dirpath = FileUtil.stripServer(dirpath, server);
				String remoteServer = server.length() > 0 ? server.toString() : null;
				File file = remoteServer == null ?
					journal.getFile(dirpath, jreq)
					:
					SlideClientFile.createInstanceForImport((Context_) jreq.getContext(), remoteServer + dirpath);
				safelyTraverseChildren(file, callback, queue);
			} catch (Exception e) {
				Debug.logWarning(Debug.io, e, "Unexpected error while traversing files in directory " + dirpath);
			}
		}
	}

	private static final void safelyTraverseChildren(File directory,
													 Consumer<File> callback,
													 Queue<String> subdirectories)
	{
		long start = Debug.file.timedStart("Processing " + directory + "...");
		try {
			safelyTraverseChildren_(directory, callback, subdirectories);
		} finally {
			// Runs even when listing throws. It reports how many paths are still queued.
			Debug.file.timedEnd(start, "done. (" + subdirectories.size() + " remain)");
		}
	}
		
	private static final void safelyTraverseChildren_(File directory,
													  Consumer<File> callback,
													  Queue<String> subdirectories)
	{
		FileIterator children;
		try {
			children = directory.getChildren();
		} catch (FileLoadFailedException | FileNotFoundException e) {
			Debug.logWarning(Debug.io, e, "Unexpected error while traversing files in directory " + directory);
			// Returns before anything is queued, so the subtree under this directory is never
			// visited.
			return;
		}
		if (children == null) {
			Debug.file.println("safelyTraverseChildren: getChildren returned null");
		} else {
			Debug.file.print("safelyTraverseChildren: ", children.getStatistics(), " children...");
			while (children.hasNext()) {
				File child = children.next();
				// The callback sees a directory before it is queued, so parents reach the callback
				// before their contents.
				callback.accept(child);
				if (child.isDirectory()) {
					String subdirPath;
					// Remote children are queued by base direct URL instead of getPath, which lets
					// the next poll take the remote branch.
					if (child instanceof AbstractSlideClientFile)
						subdirPath = ((AbstractSlideClientFile) child).getBaseDirectUrl();
					else
						subdirPath = child.getPath(); 
					subdirectories.offer(subdirPath);
				}
			}
		}
	}

	@Override
	protected void traverse(Scope scope, PrintWriter out, String dirpath)
	{
		safelyTraverseChildren(scope.getContext().getJournal(),
							   scope.getContext().getDefaultJournalRequest(),
							   dirpath,
							   new EachFile(scope.create(this), out));
	}
}
