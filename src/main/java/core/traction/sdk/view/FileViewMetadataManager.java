/*
 * Builds per-file view metadata and caches it, then serves it as a map, as a JSON string or
 * written to a PrintWriter. initialize creates the single instance and subscribes it to
 * cache-clear events and to file events. File events evict cache entries by file path. Each call
 * first gets a render request for the file. That request is stored on the parent directory, reused
 * for all of its children and pointed at the current file. When the request allows caching, the
 * metadata comes from a Guava cache keyed by path; otherwise it is built again for the call. The
 * render request then supplies URLs, permissions and UI flags to the rendering.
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

import core.traction.Engine;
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

public final class FileViewMetadataManager {

    /**
     * volatile so that the unsynchronized getInstance sees the instance published by initialize;
     * it stays null until initialize has run.
     */
    private static volatile FileViewMetadataManager instance;

    public static final FileViewMetadataManager getInstance() {
        return instance;
    }

    /**
     * The lock and the null check ensure that concurrent calls create and register only one
     * instance; later calls do nothing.
     */
    public static final synchronized void initialize() {
        if (instance == null) {
            instance = createAndRegisterInstance();
        }
    }

    /**
     * The listener fields are initialized during construction, so both can be registered right
     * after new.
     */
    private static final FileViewMetadataManager createAndRegisterInstance() {
        final FileViewMetadataManager newInstance = new FileViewMetadataManager();
        Engine.events.register(newInstance.listener);
        FileEventManager.addFileEventListener(newInstance.fileEventListener);
        return newInstance;
    }

    public static enum DirectoryListingOwnerType {

        PROJECT, ENTRY, NONE;

    }

    /**
     * Describes how to render one file. A single instance is shared by the siblings of a
     * directory, with file repointed for each sibling, so the lazy values below are computed once
     * per directory.
     */
    public static abstract class DirectoryListingJSONRenderRequest {
        final Context context;
        final boolean useCache;
        private Boolean includeExtendedDetails;
        private TractionUrlGenerator setupUrlGen;
        AbstractFileInternal file;

        /**
         * The request may be shared with earlier siblings, so setCurrentFile must run on every
         * lookup or the getters would describe the previous file.
         */
        private static final DirectoryListingJSONRenderRequest getInstance(final AbstractFileInternal file) {
            final DirectoryListingJSONRenderRequest ret = getInstanceImpl(file);
            ret.setCurrentFile(file);
            return ret;
        }

        private static final DirectoryListingJSONRenderRequest getInstanceImpl(final AbstractFileInternal file) {
            // The root has no parent whose request could be shared, so it gets a generic request
            // built from its own settings.
            if (file.isRoot()) {
                return new OtherDirectoryListingJSONRenderRequest(file.getContext(), file.shouldUseFileMetadataCacheForChildren());
            }
            try {
                return getInstanceForDirectory((AbstractFileInternal) file.getParent());
            } catch (final AuthenticationException e) {
                TractionSecurityException.sendLoginPrompt(e, file.getContext());
                throw new ViewCompleteException();
            } catch (final DocumentLoadFailedException e) {
                throw TractionRuntimeException.fromException(e);
            }
        }

        private static final DirectoryListingJSONRenderRequest getInstanceForDirectory(final AbstractFileInternal directory) {
            // Stored on the directory, so all children rendered in one listing share one request
            // and its lazily computed values.
            DirectoryListingJSONRenderRequest ret = directory.getCurrentDirectoryListingJSONRenderRequest();
            if (ret != null) {
                return ret;
            }
            ret = getInstanceForDirectoryImpl(directory);
            directory.setCurrentDirectoryListingJSONRenderRequest(ret);
            return ret;
        }

        private static final DirectoryListingJSONRenderRequest getInstanceForDirectoryImpl(final AbstractFileInternal directory) {
            // The generic request is used only when the directory has neither an entry id nor a
            // project; otherwise the base URLs are taken from the directory once and filenames are
            // appended per file.
            if (directory.getEntryTractionId() == null && directory.getProject() == null) {
                return new OtherDirectoryListingJSONRenderRequest(directory.getContext(), directory.shouldUseFileMetadataCacheForChildren());
            }
            return new CommonDirectoryListingJSONRenderRequest(directory.getContext(), directory.shouldUseFileMetadataCacheForChildren(),
                    directory.getBaseDisplayURL(), directory.getBaseDetailsURL(), directory.getBaseChildURL(), directory.getBaseSubdirectoryURL());
        }

        DirectoryListingJSONRenderRequest(final Context context, final boolean useCache) {
            this.context = context;
            this.useCache = useCache;
        }

        public final AbstractFileInternal getCurrentFile() {
            return file;
        }

        public final Context getContext() {
            return context;
        }

        public final boolean useCache() {
            return useCache;
        }

        public final boolean includeExtendedDetails() {
            // A null Boolean means "not computed yet". The value is true when the skin does not
            // set supports_single_file_view.
            if (includeExtendedDetails == null) {
                includeExtendedDetails = !getContext().getViewAssembly().getSkin().getConfiguration().getBooleanProperty("supports_single_file_view");
            }
            return includeExtendedDetails;
        }

        public final TractionUrlGenerator getSetupFqModeUrlGenerator() {
            if (setupUrlGen == null) {
                final Context context = getContext();
                // The URL is copied before fully qualified mode is set, so the scope's own URL is
                // not changed.
                final TractionUrl url = context.getCurrentScope().getCurrentUrlGenerator().getUrl(context).copy();
                url.setFullyQualifyMode(1);
                setupUrlGen = url.getUrlGenerator();
            }
            return setupUrlGen;
        }

        public String getCurrentDisplayURL() {
            // Generic requests ask the file for each URL, while the common subclass overrides
            // these methods to append filenames to base strings.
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

        private final void setCurrentFile(final AbstractFileInternal file) {
            this.file = file;
        }

    }

    private static final class CommonDirectoryListingJSONRenderRequest extends FileViewMetadataManager.DirectoryListingJSONRenderRequest {
        private final String baseDisplayUrl;
        private final String baseDetailsUrl;
        private final String baseChildUrl;
        private final String baseSubdirUrl;
        private Boolean showAdvancedUI;

        private CommonDirectoryListingJSONRenderRequest(final Context context, final boolean useCache, final String baseDisplayUrl, final String baseDetailsUrl, final String baseChildUrl,
                final String baseSubdirUrl) {
            super(context, useCache);
            this.baseDisplayUrl = baseDisplayUrl;
            this.baseDetailsUrl = baseDetailsUrl;
            this.baseChildUrl = baseChildUrl;
            this.baseSubdirUrl = baseSubdirUrl;
        }

        @Override
        public final String getCurrentDisplayURL() {
            // The display URL appends the raw filename, while the details and child URLs append it
            // encoded with UrlUtil.getUrlEncoding.
            return baseDisplayUrl + file.getFilename();
        }

        @Override
        public final String getCurrentDetailsURL() {
            return baseDetailsUrl + UrlUtil.getUrlEncoding(file.getFilename());
        }

        @Override
        public final String getCurrentURL() {
            // Directories use the subdirectory base and every other file uses the child base.
            if (file.isDirectory()) {
                return baseSubdirUrl + UrlUtil.getUrlEncoding(file.getFilename());
            } else {
                return baseChildUrl + UrlUtil.getUrlEncoding(file.getFilename());
            }
        }

        @Override
        public final boolean getCurrentShowAdvancedUI() {
            // Computed for the first file rendered through this request and reused for later
            // siblings, while the base class computes it again for each file.
            if (showAdvancedUI == null) {
                showAdvancedUI = super.getCurrentShowAdvancedUI();
            }
            return showAdvancedUI;
        }

    }

    private static final class OtherDirectoryListingJSONRenderRequest extends DirectoryListingJSONRenderRequest {

        private OtherDirectoryListingJSONRenderRequest(final Context context, final boolean useCache) {
            super(context, useCache);
        }

    }

    /**
     * GENERAL empties the whole cache, and GC only runs Guava's pending maintenance; when both
     * types are present, GENERAL wins because it is checked first.
     */
    private final Object listener = new Object() {
        @Subscribe
        public final void onClearCaches(final CachesClearedEvent event) {
            final Set<CacheType> types = event.getTypes();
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
            // Entries are keyed by path, so a file event evicts only that file's entry.
            cache.invalidate(event.getFilePath());
        }

        @Override
        public final void notifyFileMoveEvent(final FileMoveEvent event) {
            // A move evicts both the source path and the destination path.
            cache.invalidateAll(Arrays.asList(event.getSourceFilePath(), event.getDestinationFilePath()));
        }

    };

    /**
     * Soft values let the garbage collector reclaim metadata under memory pressure; entries
     * otherwise stay until an event evicts them.
     */
    private final Cache<String, FileViewMetadata> cache = CacheBuilder.newBuilder()
            .concurrencyLevel(5)
            .softValues()
            .build();

    /**
     * getMetadata, writeJSON and getJSON share one pattern: get the render request, then use
     * cached metadata or build it uncached with createInstance(file, false).
     */
    public final Map<String, Object> getMetadata(final AbstractFileInternal file) {
        final DirectoryListingJSONRenderRequest req = DirectoryListingJSONRenderRequest.getInstance(file);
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

    private final FileViewMetadata getOrLoad(final AbstractFileInternal file) {
        try {
            // Cache.get runs the loader only when the path is absent and stores its result; a
            // failure in the loader arrives as ExecutionException and is rethrown as a runtime
            // exception.
            return cache.get(file.getPath(), () -> FileViewMetadata.createInstance(file, true));
        } catch (final ExecutionException e) {
            throw TractionRuntimeException.fromException(e);
        }
    }

}
