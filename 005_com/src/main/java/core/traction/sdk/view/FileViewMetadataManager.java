/*
 * Serves per-file view metadata as a map or as JSON, and keeps one process-wide cache of built
 * metadata keyed by file path. Callers use getInstance after initialize has run once. Each public
 * call first builds or reuses a render request taken from the file's parent directory, and that
 * request decides whether cached metadata or a fresh, uncached instance is used. Cache entries are
 * dropped by file events for the affected paths and by cache-clearing events; both listeners are
 * subscribed when the singleton is created.
 */
package core.traction.sdk.view;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.eventbus.Subscribe;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.CacheType;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.event.CachesClearedEvent;
import core.traction.journal.event.FileEvent;
import core.traction.journal.event.FileEventListener;
import core.traction.journal.event.FileEventManager;
import core.traction.journal.event.FileMoveEvent;
import core.traction.sdk.AbstractFileInternal;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import tsi.admin.ServerAdmin;

public final class FileViewMetadataManager {
	/**
	 * Returns null until initialize has been called.
	 */
	public static final FileViewMetadataManager getInstance() {
		return instance;
	}
	
	/**
	 * Volatile so that getInstance, which is not synchronized, sees the instance published by the
	 * synchronized initialize.
	 */
	private static volatile FileViewMetadataManager instance;
	
	/**
	 * Later calls keep the first instance, so the listeners are registered only once.
	 */
	public static final synchronized void initialize() {
		if (null == instance) {
			instance = createAndRegisterInstance();
		}
	}
	private static final FileViewMetadataManager createAndRegisterInstance() {
		final FileViewMetadataManager newInstance = new FileViewMetadataManager();
		
		// Both listeners are attached before the new instance is returned for publication.
		ServerAdmin.events.register(newInstance.listener);
		FileEventManager.addFileEventListener(newInstance.fileEventListener);
		
		return newInstance;
	}
	
	private final Object listener = new Object() {
		@SuppressWarnings("unused")
		@Subscribe 
		public final void onClearCaches(final CachesClearedEvent event) {
			final Set<CacheType> types = event.getTypes();
			// GENERAL drops every entry. A GC-only clear just runs cleanUp, which performs pending
			// maintenance such as removing entries whose soft values were collected, and keeps the
			// rest.
			if (types.contains(CacheType.GENERAL)) {
				cache.invalidateAll();
			} else if (types.contains(CacheType.GC)) {
				cache.cleanUp();
			}
		}
	};
	private final FileEventListener fileEventListener = new FileEventListener() {
		@Override
		public final void notifyFileEvent(final FileEvent event) {
			// A change to a file drops only that path's entry, and the entry is rebuilt on the
			// next cached read.
			cache.invalidate(event.getFilePath());
		}
		@Override
		public final void notifyFileMoveEvent(final FileMoveEvent event) {
			// A move invalidates both paths, so neither the old nor the new location serves stale
			// metadata.
			cache.invalidateAll(Arrays.asList(event.getSourceFilePath(), event.getDestinationFilePath()));
		}
	};
	/**
	 * Soft values let the garbage collector reclaim metadata under memory pressure;
	 * concurrencyLevel only sizes the internal locking.
	 */
	private final Cache<String, FileViewMetadata> cache = CacheBuilder.newBuilder()
			.concurrencyLevel(5)
			.softValues()
			.build();
	
	public final Map<String, Object> getMetadata(final AbstractFileInternal file) {
		final DirectoryListingJSONRenderRequest req = DirectoryListingJSONRenderRequest.getInstance(file);
		// The cache choice comes from the parent directory's setting for its children. When
		// caching is off, metadata is built with the false flag and is not kept after this call.
		if (req.useCache()) {
			return getOrLoad(file).getAllAsMap(req);
		} else {
			return FileViewMetadata.createInstance(file, false).getAllAsMap(req);
		}
	}
	
	public final void writeJSON(final AbstractFileInternal file, final PrintWriter out) {
		final DirectoryListingJSONRenderRequest req = DirectoryListingJSONRenderRequest.getInstance(file);
		if (req.useCache()) {
			getOrLoad(file).writeJSON(req, out);
		} else {
			FileViewMetadata.createInstance(file, false).writeJSON(req, out);
		}
	}
	
	public final String getJSON(final AbstractFileInternal file) {
		final DirectoryListingJSONRenderRequest req = DirectoryListingJSONRenderRequest.getInstance(file);
		if (req.useCache()) {
			return getOrLoad(file).getJSON(req);
		} else {
			return FileViewMetadata.createInstance(file, false).getJSON(req);
		}
	}
	
	/**
	 * A miss builds the metadata once with the true flag, and later calls for the same path share
	 * that instance until it is invalidated. A checked failure in the loader is rethrown as a
	 * runtime exception.
	 */
	private final FileViewMetadata getOrLoad(final AbstractFileInternal file) {
		try {
			return cache.get(file.getPath(), () -> FileViewMetadata.createInstance(file, true));
		} catch (ExecutionException e) {
			throw TractionRuntimeException.fromException(e);
		}
	}
	
	public static enum DirectoryListingOwnerType {
		PROJECT,
		ENTRY,
		NONE
	}
	
	/**
	 * Rendering state shared by all files of one directory listing. It is created once per
	 * directory, stored on that directory, and then pointed at each file in turn through
	 * setCurrentFile before that file is rendered. Lazy values are computed on first use and kept
	 * for the whole listing.
	 */
	public static abstract class DirectoryListingJSONRenderRequest {
		final Context context;
		final boolean useCache;
		
		private Boolean includeExtendedDetails;
		private TractionUrlGenerator setupUrlGen;

		AbstractFileInternal file;
		
		/**
		 * The current file must be set after the lookup because the returned request may be shared
		 * with siblings. The per-file getters read the file field, so skipping this step would
		 * render the previous sibling.
		 */
		private static final DirectoryListingJSONRenderRequest getInstance(final AbstractFileInternal file) {
			final DirectoryListingJSONRenderRequest rq = getInstanceImpl(file);
			rq.setCurrentFile(file);
			return rq;
		}
		private static final DirectoryListingJSONRenderRequest getInstanceImpl(final AbstractFileInternal file) {
			// The root has no parent, so it gets a fresh request built from its own context and
			// cache setting, and that request is not stored anywhere.
			if (file.isRoot()) {
				return new OtherDirectoryListingJSONRenderRequest(file.getContext(), file.shouldUseFileMetadataCacheForChildren());
			}
			
			try {
				return getInstanceForDirectory((AbstractFileInternal) file.getParent());
			} catch (AuthenticationException e) {
				TractionSecurityException.sendLoginPrompt(e, file.getContext());
				throw new ViewCompleteException();
			} catch (DocumentLoadFailedException e) {
				throw TractionRuntimeException.fromException(e);
			}
		}
		private static final DirectoryListingJSONRenderRequest getInstanceForDirectory(final AbstractFileInternal directory) {
			// Reuses the request already attached to the directory, so every child of that
			// directory shares the same instance.
			DirectoryListingJSONRenderRequest rq = directory.getCurrentDirectoryListingJSONRenderRequest();
			if (rq != null) {
				return rq;
			}
			rq = getInstanceForDirectoryImpl(directory);
			directory.setCurrentDirectoryListingJSONRenderRequest(rq);
			return rq;
		}
		private static final DirectoryListingJSONRenderRequest getInstanceForDirectoryImpl(final AbstractFileInternal directory) {
			// Directories with neither an entry id nor a project get the generic request.
			// Otherwise the directory's base URLs are captured once, so each child's URLs are
			// built by concatenation.
			if ((directory.getEntryTractionId() == null) && (directory.getProject() == null)) {
				return new OtherDirectoryListingJSONRenderRequest(directory.getContext(), directory.shouldUseFileMetadataCacheForChildren());
			} else {
				return new CommonDirectoryListingJSONRenderRequest(
						directory.getContext(), directory.shouldUseFileMetadataCacheForChildren(),
						directory.getBaseDisplayURL(), directory.getBaseDetailsURL(),
						directory.getBaseChildURL(), directory.getBaseSubdirectoryURL());
			}
		}
		
		DirectoryListingJSONRenderRequest(final Context context, final boolean useCache) {
			this.context = context;
			this.useCache = useCache;
		}
		
		public final AbstractFileInternal getCurrentFile() { return file; }
		public final Context getContext() { return context; }
		public final boolean useCache() { return useCache; }
		
		/**
		 * Computed once per request from the skin configuration: true when the skin does not
		 * declare supports_single_file_view.
		 */
		public final boolean includeExtendedDetails() {
			if (includeExtendedDetails == null) {
				includeExtendedDetails = !getContext().getViewAssembly().getSkin().getConfiguration().getBooleanProperty("supports_single_file_view");
			}
			return includeExtendedDetails;
		}
		/**
		 * Copies the current URL before switching the copy to fully-qualified mode, so the scope's
		 * own URL is left unchanged. The resulting generator is cached for the rest of the
		 * listing.
		 */
		public final TractionUrlGenerator getSetupFqModeUrlGenerator() {
			if (setupUrlGen == null) {
				final Context ctx = getContext();
				final TractionUrl tu = ctx.getCurrentScope().getCurrentUrlGenerator().getUrl(ctx).copy();
				tu.setFullyQualifyMode(1);
				setupUrlGen = tu.getUrlGenerator();
			}
			return setupUrlGen;
		}
		
		/**
		 * These default per-file URLs ask the file itself; the common subclass overrides them with
		 * prefix concatenation.
		 */
		public String getCurrentDisplayURL() {
			return file.getDisplayURL(null);
		}
		public String getCurrentDetailsURL() {
			return file.getDetailsUrl(null);
		}
		public String getCurrentURL() {
			return file.getURL(getContext().getCurrentScope().getCurrentUrlGenerator());
		}
		public String getCurrentPermissionsEncoding() {
			return file.getPermissionsForMetadata(includeExtendedDetails()).getEncoding();
		}
		public boolean getCurrentShowAdvancedUI() {
			return FileOperationSupport.shouldShowAdvanced(file);
		}
		
		private final void setCurrentFile(final AbstractFileInternal file) { this.file = file; }
	}
	
	static private final class CommonDirectoryListingJSONRenderRequest extends DirectoryListingJSONRenderRequest {
		private final String baseDisplayUrl;
		private final String baseDetailsUrl;
		private final String baseChildUrl;
		private final String baseSubdirUrl;
		
		private Boolean showAdvancedUI;

		private CommonDirectoryListingJSONRenderRequest(
				final Context context, final boolean useCache,
				final String baseDisplayUrl, final String baseDetailsUrl, final String baseChildUrl, final String baseSubdirUrl) {
			super(context, useCache);

			this.baseDisplayUrl = baseDisplayUrl;
			this.baseDetailsUrl = baseDetailsUrl;
			this.baseChildUrl = baseChildUrl;
			this.baseSubdirUrl = baseSubdirUrl;
		}
		
		/**
		 * The display URL appends the raw filename, while the details URL and child URL append its
		 * URL-encoded form.
		 */
		@Override
		public final String getCurrentDisplayURL() {
			// avoid rebuilding the string every time
			return baseDisplayUrl + file.getFilename();
		}
		
		@Override
		public final String getCurrentDetailsURL() {
			// avoid rebuilding the string every time
			return baseDetailsUrl + UrlUtil.getUrlEncoding(file.getFilename());
		}
		
		/**
		 * Directories use the subdirectory base and other files use the child base, each followed
		 * by the encoded filename.
		 */
		@Override
		public final String getCurrentURL() {
			// avoid rebuilding the string every time
			if (file.isDirectory()) {
				return baseSubdirUrl + UrlUtil.getUrlEncoding(file.getFilename());
			} else {
				return baseChildUrl + UrlUtil.getUrlEncoding(file.getFilename());
			}
		}
		
		/**
		 * The cached value therefore comes from whichever file was current at the first call.
		 */
		@Override
		public final boolean getCurrentShowAdvancedUI() {
			// computed once and reused for the rest of the listing
			if (showAdvancedUI == null) {
				showAdvancedUI = super.getCurrentShowAdvancedUI();
			}
			return showAdvancedUI;
		}
	}
	
	/**
	 * Used for the root and for directories without an entry id or project; it keeps the inherited
	 * per-file URL lookups unchanged.
	 */
	static private final class OtherDirectoryListingJSONRenderRequest extends DirectoryListingJSONRenderRequest {
		private OtherDirectoryListingJSONRenderRequest(
				final Context context, final boolean useCache) {
			super(context, useCache);
		}
	}
}
