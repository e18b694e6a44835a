/*
 * Captures the files included by the current request so a later request by the same user can load
 * them again. createInstance turns each embedded and each other file into a provider function:
 * attachments are reloaded by id, files by their direct URL path, and icons depending on their
 * type. apply(Context) checks that the user matches and returns an IncludedFiles whose iterables
 * run the providers against the new context, dropping any that return null.
 */
package core.traction.sdk.view;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.User;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public final class CrossRequestIncludedFiles implements Function<Context, IncludeManager.IncludedFiles>
{
	/**
	 * Only ids, paths or constant icons are kept. The actual loading happens later, in the context
	 * given to apply. The current user is recorded for the check in apply.
	 */
	public static final CrossRequestIncludedFiles createInstance(Context context)
	{
		IncludeManager.IncludedFiles fromCurrentRequest = context.getIncludeManager().getIncludedFiles();
		ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> embedded = ImmutableList.builder();
		ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> other = ImmutableList.builder();
		build(context, fromCurrentRequest.getEmbeddedFiles(), embedded);
		build(context, fromCurrentRequest.getOtherFiles(), other);
		
		return new CrossRequestIncludedFiles(embedded.build(), other.build(), context.getUser());
	}
	
	private static final void build(Context context, Iterable<? extends FileInfo> files, ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> builder)
	{
		for(FileInfo file : files)
		{
			Function<? super Context, ? extends FileInfo> fileProvider = fileProvider(context, file);
			// Unsupported icon types give a null provider and are left out.
			if(fileProvider != null) builder.add(fileProvider);
		}
	}
	
	private static final Function<? super Context, ? extends FileInfo> fileProvider(Context context, FileInfo file)
	{
		if(file instanceof Attachment)
			return new AttachmentProvider(((Attachment)file).getTractionId());
		else if(file instanceof IconFile)
			return iconProvider((IconFile)file);
		else
			// Any other kind of file is loaded by its URL path.
			return new FileProvider(file.getDirectURL(null));
	}
	
	private static final Function<? super Context, ? extends FileInfo> iconProvider(IconFile iconFile)
	{
		final Function<? super Context, ? extends FileInfo> fileProvider;
		final Icon.ImageResourceType type = iconFile.getImageResourceType();
		// CONTENT icons are reloaded by URL path. The four listed types are logged and dropped.
		// Any other type reuses the same icon object through a constant function.
		switch(type)
		{
		case CONTENT:
			// A picture from our journal. It can be loaded in the same way any other file would.
			fileProvider = new FileProvider(iconFile.getDirectURL(null));
			break;
		case CONTENT_THUMBNAIL: // Even for simple icons, must revert to "CONTENT" before it'll work.
		case DATA:
		case EXTERNAL:
		case EXTERNAL_RETRIEVED: // Redirecting to an external URL from our servlet is NOT REALLY supported.
		{
			// The exception carries the type name for the log. The null provider makes build skip
			// this icon.
			Debug.logWarning(Debug.digest, new IllegalArgumentException(type.name()), "Can't attach this kind of icon to a digest message");
			fileProvider = null;
		}; break;
		
		// Other types of icons are used as they are.
		default:
			fileProvider = Functions.<FileInfo>constant(iconFile);
		}
		return fileProvider;
	}
	
	private static final class AttachmentProvider implements Function<Context, FileInfo>
	{
		private final TractionId attachmentId;
		
		private AttachmentProvider(TractionId attachmentId)
		{
			this.attachmentId = attachmentId;
		}
		
		@Override
		public final String toString()
		{
			return "AttachmentProvider:" + attachmentId;
		}
		
		@Override
		public final FileInfo apply(Context context)
		{
			try
			{
				// Any failure, including a runtime exception, is logged and yields null, which
				// getFiles filters out, so a missing attachment just drops from the list.
				return context.getJournal().getAttachment(attachmentId, context.getDefaultJournalRequest());
			}
			catch(AuthenticationException | DocumentLoadFailedException | RuntimeException ex) // Squash non-checked too
			{
				Debug.logError(Debug.digest, ex, "Failed to retrieve attachment " + attachmentId);
				return null;
			}
		}
	}
	
	private static final class FileProvider implements Function<Context, FileInfo>
	{
		private final String urlPath;
		
		private FileProvider(String urlPath)
		{
			this.urlPath = urlPath;
		}
		
		@Override
		public final String toString()
		{
			return "FileProvider:" + urlPath;
		}
		
		@Override
		public final FileInfo apply(Context context)
		{
			try
			{
				// Failures are handled as in AttachmentProvider: logged, returned as null, and
				// filtered out by getFiles.
				return context.getJournal().getFile(urlPath, context.getDefaultJournalRequest());
			}
			catch(AuthenticationException | DocumentLoadFailedException | RuntimeException ex) // Squash non-checked too
			{
				Debug.logError(Debug.digest, ex, "Failed to retrieve the file " + urlPath);
				return null;
			}
		}
	}
	
	private final List<Function<? super Context, ? extends FileInfo>> embedded;
	private final List<Function<? super Context, ? extends FileInfo>> other;
	/**
	 * The user of the request that created this instance, compared in apply.
	 */
	private final User user;

	private CrossRequestIncludedFiles(List<Function<? super Context, ? extends FileInfo>> embedded, List<Function<? super Context, ? extends FileInfo>> other, User user)
	{
		this.embedded = embedded;
		this.other = other;
		this.user = user;
	}
	
	@Override
	public final IncludeManager.IncludedFiles apply(final Context context)
	{
		// Only the same user, by User.equals, may fetch the files; any other user gets a
		// ConfigurationException.
		if(!context.getUser().equals(user))
			throw new ConfigurationException("Can't retrieve the included files from the other request by a different user.");
		return new IncludeManager.IncludedFiles()
		{
			@Override
			public final Iterable<? extends FileInfo> getEmbeddedFiles()
			{
				return getFiles(embedded);
			}
			@Override
			public final Iterable<? extends FileInfo> getOtherFiles()
			{
				return getFiles(other);
			}
			private final Iterable<? extends FileInfo> getFiles(List<? extends Function<? super Context, ? extends FileInfo>> forList)
			{
				// Every iteration of the returned Iterable builds a new stream, so the providers
				// run again and the files are reloaded each time it is iterated.
				return () -> forList.stream().map(this::toFileInfo).filter(Objects::nonNull).iterator();
			}
			private final FileInfo toFileInfo(Function<? super Context, ? extends FileInfo> fileProvider)
			{
				return fileProvider.apply(context);
			}
		};
	}
}
