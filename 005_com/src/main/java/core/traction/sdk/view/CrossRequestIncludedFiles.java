/*
 * Captures the files included so far in one request so that another request by the same user can
 * resolve them again later. createInstance turns each included file into a provider function.
 * Attachments are reloaded by id from the journal, files and content icons by their direct URL,
 * and other icon kinds are either kept as they are or dropped with a warning. apply checks that
 * the later context has the same user, then returns an IncludedFiles view whose iterables run the
 * providers against that context and skip any that yield null.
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

public final class CrossRequestIncludedFiles implements Function<Context, IncludeManager.IncludedFiles> {
	/**
	 * Providers for the embedded files, in the order the capturing request listed them;
	 * createInstance builds them as immutable lists.
	 */
	private final List<Function<? super Context, ? extends FileInfo>> embedded;
	private final List<Function<? super Context, ? extends FileInfo>> other;
	/**
	 * User of the capturing request. Objects.equals is used to compare it, so a null user matches
	 * only another null user.
	 */
	private final User user;
	
	private static final class AttachmentProvider implements Function<Context, FileInfo> {
		private final TractionId attachmentId;
		
		private AttachmentProvider(final TractionId attachmentId) {
			this.attachmentId = attachmentId;
		}
		
		@Override
		public final String toString() {
			return "AttachmentProvider:" + attachmentId;
		}
		
		@Override
		public final FileInfo apply(final Context context) {
			// Any failure, including runtime exceptions, is logged and turned into null. The
			// iterables from apply filter null out, so one missing attachment does not stop the
			// rest.
			try {
				return context.getJournal().getAttachment(attachmentId, context.getDefaultJournalRequest());
			} catch (final AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
				Debug.logError(Debug.digest, e, "Failed to retrieve attachment " + attachmentId);
				return null;
			}
		}
	}

	private static final class FileProvider implements Function<Context, FileInfo> {
		private final String urlPath;
		
		private FileProvider(final String urlPath) {
			this.urlPath = urlPath;
		}
		
		@Override
		public final String toString() {
			return "FileProvider:" + urlPath;
		}
		
		@Override
		public final FileInfo apply(final Context context) {
			try {
				// Resolved against the journal of the context passed in, not the one used at
				// capture time.
				return context.getJournal().getFile(urlPath, context.getDefaultJournalRequest());
			} catch (final AuthenticationException | DocumentLoadFailedException | RuntimeException e) {
				Debug.logError(Debug.digest, e, "Failed to retrieve the file " + urlPath);
				return null;
			}
		}
	}
	
	public static final CrossRequestIncludedFiles createInstance(final Context context) {
		// The file lists are walked right away, so only files recorded before this call are
		// captured.
		final IncludeManager.IncludedFiles fromCurrentRequest = context.getIncludeManager().getIncludedFiles();
		
		final ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> embedded = ImmutableList.builder();
		final ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> other = ImmutableList.builder();
		
		build(context, fromCurrentRequest.getEmbeddedFiles(), embedded);
		build(context, fromCurrentRequest.getOtherFiles(), other);
		
		return new CrossRequestIncludedFiles(embedded.build(), other.build(), context.getUser());
	}
	
	private static final void build(final Context context,
			final Iterable<? extends FileInfo> files, final ImmutableList.Builder<Function<? super Context, ? extends FileInfo>> builder) {
		for (final FileInfo file : files) {
			final Function<? super Context, ? extends FileInfo> fileProvider = fileProvider(context, file);
			// fileProvider returns null for icon kinds that cannot be carried over, and those
			// files are left out.
			if (fileProvider != null)
				builder.add(fileProvider);
		}
	}
	
	private static final Function<? super Context, ? extends FileInfo> fileProvider(final Context context, final FileInfo file) {
		// Attachments are checked first and reloaded by id rather than by URL.
		if (file instanceof Attachment)
			return new AttachmentProvider(((Attachment)file).getTractionId());
		if (file instanceof IconFile)
			return iconProvider((IconFile)file);
		
		return new FileProvider(file.getDirectURL(null));
	}
	
	private static final Function<? super Context, ? extends FileInfo> iconProvider(final IconFile iconFile) {
		final Icon.ImageResourceType type = iconFile.getImageResourceType();
		// A CONTENT icon breaks out of the switch and is reloaded by URL like a plain file. DATA,
		// EXTERNAL, EXTERNAL_RETRIEVED and CONTENT_THUMBNAIL icons yield null. Any other type is
		// held as a constant, so every later context gets the same IconFile object.
		switch (type) {
		case DATA:
		case EXTERNAL:
		case EXTERNAL_RETRIEVED:
		case CONTENT_THUMBNAIL:
			Debug.logWarning(Debug.digest, new IllegalArgumentException(type.name()), "Can't attach this kind of icon to a digest message");
			return null;
		case CONTENT:
			break;
		default:
			return Functions.constant(iconFile);
		}
		
		return new FileProvider(iconFile.getDirectURL(null));
	}
	
	private CrossRequestIncludedFiles(final List<Function<? super Context, ? extends FileInfo>> embedded,
			final List<Function<? super Context, ? extends FileInfo>> other, final User user) {
		this.embedded = embedded;
		this.other = other;
		this.user = user;
	}
	
	@Override
	public final IncludeManager.IncludedFiles apply(final Context context) {
		// Providers fetch with the later context's default journal request, so a different user is
		// rejected before any lookup runs.
		if (!Objects.equals(user, context.getUser()))
			throw new ConfigurationException("Can't retrieve the included files from the other request by a different user.");
		
		return new IncludeManager.IncludedFiles() {
			private final Iterable<? extends FileInfo> getFiles(final List<? extends Function<? super Context, ? extends FileInfo>> forList) {
				// Each call to iterator() streams the providers again, so every iteration reloads
				// from the journal and may give different results.
				return () -> forList.stream()
						.map(this::toFileInfo)
						.filter(Objects::nonNull)
						.iterator();
			}
			
			private final FileInfo toFileInfo(final Function<? super Context, ? extends FileInfo> fileProvider) {
				return fileProvider.apply(context);
			}
			
			@Override
			public final Iterable<? extends FileInfo> getEmbeddedFiles() {
				return getFiles(embedded);
			}
			
			@Override
			public final Iterable<? extends FileInfo> getOtherFiles() {
				return getFiles(other);
			}
		};
	}
}
