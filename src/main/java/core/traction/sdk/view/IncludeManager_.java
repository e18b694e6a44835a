/*
 * Emits HTML for scripts, stylesheets and images into a PrintWriter and records what it has
 * written so that repeated includes are skipped. A resource is written either as a tag pointing at
 * a versioned static URL or by copying the file's text inline. Every public call acts on
 * currentState, which is the root state until createDocumentScope pushes an OtherState onto a
 * stack. Closing that scope pops it and restores the previous state, so scopes must be closed in
 * the reverse order of their creation. Each state keeps its own sets of already-included URLs, its
 * default modes per resource and image type, and a lazily created IncludedFilesBuilder that splits
 * response files into those also referenced in the body and the rest. A process-wide
 * SimpleFileCache serves printFile, and static helpers build versioned image URLs and profile
 * picture URLs.
 */
package core.traction.sdk.view;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.bralatix.sdk.ForbiddenException;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Icon.ImageResourceType;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.config.JavascriptFactory;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.file.FileInfo;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.Dimensions;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IconFile;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.IncludeManager;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.bralatix.sdk.view.ProfilePicture.OwnershipScope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.admin.AbstractProfilePictureManager;
import core.traction.journal.atom.User_;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.ProfileServlet;
import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;
import tsi.file.CacheableFile;
import tsi.file.ValidatedFileRequest;
import tsi.sdk.Context_;
import tsi.util.ThreadLocalData_;
import tsi.view.URLgen;

public final class IncludeManager_ implements IncludeManager
{
  /**
   * Prefix of every non-default profile picture URL built by getProfilePictureUrl; the ownership
   * component, display type path, optional version and file name follow it.
   */
  public static final String PROFILE_PICTURE_URL_STEM = "/traction/profile/";

  /**
   * Base name used for profile picture files outside EDIT mode, where the real base name is
   * replaced and only the real extension is kept.
   */
  public static final String DEFAULT_PICTURE_FILENAME = "picture";

  private static final String REQUEST_STATE_KEY_INCLUDED_FILES_BUILDER = "__IncludedFilesBuilder";

  /**
   * Decides whether inlined script or style text is wrapped in HTML comment markers; the marker
   * lines are written by includeInlineImpl around the copied contents.
   */
  private static enum RequiredCommentSyntaxForInlineResource
  {
    NONE(false, null, null),
    
    REQUIRED_SCRIPT_OR_STYLE(true, "<!--", "//-->");
    
    public static final RequiredCommentSyntaxForInlineResource get(
      boolean requiresHtmlCommentsForInlinedResources,
      ResourceType type)
    {
      // Only JS and CSS get markers, and only when the user agent asks for them; images, and every
      // type for an agent that does not need comments, map to NONE.
      if (requiresHtmlCommentsForInlinedResources)
      {
        return
          switch (type)
          {
            case JS, CSS -> REQUIRED_SCRIPT_OR_STYLE;
            case IMAGE -> NONE;
          };
      }
      return NONE;
    }
    
    /**
     * When false, start and end are null and printStart and printEnd print nothing, so callers can
     * call them unconditionally without a null check.
     */
    private final boolean required;
    private final String start;
    private final String end;
    
    RequiredCommentSyntaxForInlineResource(boolean required, String start, String end)
    {
      this.required = required;
      this.start = start;
      this.end = end;
    }
    
    public final boolean required()
    {
      return required;
    }
    
    public final String getStart()
    {
      return start;
    }
    
    public final String getEnd()
    {
      return end;
    }
    
    public final void printStart(PrintWriter out)
    {
      if (required)
      {
        out.println(start);
      }
    }
    
    public final void printEnd(PrintWriter out)
    {
      if (required)
      {
        out.println(end);
      }
    }
  }
  
  /**
   * Collects, per inclusion state, the files sent with the response and those referenced from the
   * body by content ID; build then partitions the response files. Example: response {a, b} and
   * body {b, c} give related {b} and normal {a}; c is dropped unless auto-inclusion pulls it into
   * the response.
   */
  private static final class IncludedFilesBuilder
  {
    /**
     * LinkedHashSet keeps first-registration order and ignores repeats as judged by
     * FileInfo.equals.
     */
    private final Set<FileInfo> filesInResponse = new LinkedHashSet<>();

    /**
     * Maps each body file to its resource type; a later add of the same file replaces the type but
     * keeps its original position.
     */
    private final Map<FileInfo, ResourceType> filesInBody = new LinkedHashMap<>();

    /**
     * Image types whose body files count as response files too; while it is empty, the body never
     * adds anything to the response.
     */
    private final EnumSet<Icon.ImageResourceType> autoIncludeInResponseIfIncludedInBody = EnumSet.noneOf(Icon.ImageResourceType.class);

    public final boolean hasIncludedFileInResponse(FileInfo file)
    {
      if (this.filesInResponse.contains(file))
      {
        return true;
      }
      return false;
    }

    public final void addToResponse(FileInfo file)
    {
      this.filesInResponse.add(file);
    }

    /**
     * A Collection is added in a single addAll call, while any other Iterable is walked element by
     * element; the raw cast lets the wildcard-typed argument reach addAll.
     */
    public final void addToResponse(Iterable<? extends FileInfo> files)
    {
      if (files instanceof Collection)
      {
        this.filesInResponse.addAll((Collection)files);
      }
      else
      {
        for (final FileInfo f : files)
        {
          this.filesInResponse.add(f);
        }
      }
    }

    /**
     * Only CONTENT_ID references are recorded; NORMAL, INLINE and LOCAL calls leave the builder
     * unchanged.
     */
    public final void onAddedToBody(FileInfo file, ResourceType type, Mode mode)
    {
      if (mode == Mode.CONTENT_ID)
      {
        this.filesInBody.put(file, type);
      }
    }

    /**
     * Records the icon's image file under IMAGE, so build can match it against a response file
     * with an equal FileInfo.
     */
    public final void onAddedToBody(Icon icon, Mode mode)
    {
      if (mode == Mode.CONTENT_ID)
      {
        this.filesInBody.put(icon.getImageFileInfo(), ResourceType.IMAGE);
      }
    }

    /**
     * A null type is ignored; otherwise the type is added to or removed from the auto-include set,
     * and the change only takes effect at the next build.
     */
    public final void setAutomaticallyIncludeInResponseWhenIncludingInBody(ImageResourceType type, boolean active)
    {
      if (type == null)
      {
        return;
      }

      if (active)
      {
        this.autoIncludeInResponseIfIncludedInBody.add(type);
      }
      else
      {
        this.autoIncludeInResponseIfIncludedInBody.remove(type);
      }
    }

    /**
     * related holds response files that are also referenced in the body, and normal holds the
     * remaining response files; both are copied into immutable sets, so later registrations do not
     * change a result that has already been returned.
     */
    public final IncludedFiles build()
    {
      final Set<FileInfo> effectiveFilesInResponse = getEffectiveFilesInResponse();

      final Set<FileInfo> related =
        ImmutableSet.copyOf(Sets.intersection(effectiveFilesInResponse, this.filesInBody.keySet()));

      final Set<FileInfo> normal =
        ImmutableSet.copyOf(Sets.difference(effectiveFilesInResponse, related));

      return new SimpleIncludedFiles(related, normal);
    }

    /**
     * With nothing to auto-include, the response set itself is used; otherwise a union view of it
     * and the qualifying body files.
     */
    private final Set<FileInfo> getEffectiveFilesInResponse()
    {
      if (this.autoIncludeInResponseIfIncludedInBody.isEmpty())
      {
        return this.filesInResponse;
      }

      return Sets.union(this.filesInResponse, getFilesToIncludeAutomatically());
    }

    /**
     * Keeps body entries whose file is an IconFile with an image resource type in the auto-include
     * set; plain FileInfo entries never qualify.
     */
    private final Set<FileInfo> getFilesToIncludeAutomatically()
    {
      return
        this.filesInBody
          .entrySet()
          .stream()
          .filter(this::includeAutomatically)
          .map(Map.Entry::getKey)
          .collect(Collectors.toSet());
    }

    private final boolean includeAutomatically(Entry<FileInfo, ResourceType> candidate)
    {
      final FileInfo file = candidate.getKey();
      if (file instanceof final IconFile iconFile)
      {
        if (this.autoIncludeInResponseIfIncludedInBody.contains(iconFile.getImageResourceType()))
        {
          return true;
        }
      }
      return false;
    }
  }
  
  /**
   * Caches file contents as strings keyed by content ID and charset name, so one file read with
   * two charsets occupies two entries. Entries are never evicted; they are only replaced on reload
   * or dropped by clear.
   */
  private static final class SimpleFileCache
  {
    private static final class CachedFile
    {
      /**
       * Time in milliseconds at which the contents were last known to be current; tryToRevalidate
       * moves it forward, which is why it is not final and is only touched inside synchronized
       * methods.
       */
      private long lastValidatedAt;
      
      private final long lastModified;
      
      private final String contents;
      
      /**
       * Reads the whole file before asking for its last-modified time. A read failure is logged
       * and yields null, which getOrLoad returns without storing anything, so an older entry under
       * the same key stays in the map.
       */
      public static final CachedFile loadInstance(FileInfo file, Charset charset, long now, LongSupplier lastModified)
      {
        String contents;
        
        try
        {
          contents = file.readString(charset);
        }
        catch (IOException | IllegalStateException | UnsupportedOperationException e)
        {
          Debug.logError(e, "Failed to include file " + file);
          contents = null;
        }
        if (contents == null)
        {
          return null;
        }
        
        return new CachedFile(now, lastModified.getAsLong(), contents);
      }
      
      private CachedFile(
        long lastValidatedAt,
        long lastModified,
        String contents)
      {
        this.lastValidatedAt = lastValidatedAt;
        this.lastModified = lastModified;
        this.contents = contents;
      }
      
      public final void print(PrintWriter out)
      {
        out.print(this.contents);
      }
      
      public final Reader reader()
      {
        return new StringReader(this.contents);
      }
      
      /**
       * If the item is older than maxAge, the last modified time of the file
       * is compared with the cached one and, if unchanged, the item is
       * marked as validated at the current time.
       * 
       * @param now current time in milliseconds
       * @param maxAge maximum age in milliseconds
       * @param lastModified last modified time of the file
       * 
       * @return true if the cached contents may still be used
       */
      public final synchronized boolean checkValid(long now, long maxAge, LongSupplier lastModified)
      {
        // Example: with maxAge 60000, an entry validated at 1000 is used untouched at 61000,
        // because age 60000 is not greater than maxAge; at 61001 the file's last-modified time is
        // fetched and compared.
        if (this.isExpired(now, maxAge))
        {
          return this.tryToRevalidate(now, lastModified);
        }
        return true;
      }
      
      private final synchronized boolean isExpired(long now, long maxAge)
      {
        if (getAge(now) > maxAge)
        {
          return true;
        }
        return false;
      }
      
      /**
       * @param now current time in milliseconds
       * @param lastModified last modified time of the file
       * 
       * @return true if the file has not been modified since it was cached
       */
      private final synchronized boolean tryToRevalidate(long now, LongSupplier lastModified)
      {
        // Exact equality is required, so a timestamp that moved backwards also counts as changed
        // and causes a reload.
        if (this.lastModified == lastModified.getAsLong())
        {
          this.lastValidatedAt = now;
          
          return true;
        }
        return false;
      }
      
      private final synchronized long getAge(long now)
      {
        return (now - this.lastValidatedAt);
      }
    }
    
    /**
     * Looks up the last modified time of the file once, on first use.
     */
    private static final class LastModified
      implements LongSupplier
    {
      /**
       * Set to null after the first lookup, so the supplier no longer references the file once the
       * time is known.
       */
      private FileInfo file;
      
      private Date lastModified;
      
      private LastModified(FileInfo file)
      {
        this.file = file;
      }
      
      /** 
       * {@inheritDoc}
       */
      @Override
      public final long getAsLong()
      {
        // Memoized: the first call fetches the Date and later calls reuse it.
        if (this.lastModified == null)
        {
          this.lastModified = this.file.getLastModified();
          this.file = null;
        }
        
        return this.lastModified.getTime();
      }
    }
    
    /**
     * Concurrent map so that separate requests can share it; two threads missing the same key may
     * both load the file, and the later put wins.
     */
    private final ConcurrentMap<String, CachedFile> key2contents =
      new ConcurrentHashMap<>();
    
    public final CachedFile getOrLoad(FileInfo file, Charset charset, Date now, Duration maxAge)
    {
      // Example: content ID abc read as UTF-8 is stored under "abc:UTF-8".
      final String cacheKey = file.getContentId() + ':' + charset.name();
      CachedFile cached = this.key2contents.get(cacheKey);
      // One supplier serves both checkValid and loadInstance, so each call does at most one
      // getLastModified lookup, and none when an entry is still within maxAge.
      final LongSupplier lastModified = new LastModified(file);
      final long nowTime = now.getTime();
      if (cached != null && cached.checkValid(nowTime, maxAge.toMillis(), lastModified))
      {
        return cached;
      }
      
      cached = CachedFile.loadInstance(file, charset, nowTime, lastModified);
      if (cached == null)
      {
        return null;
      }
      
      this.key2contents.put(cacheKey, cached);
      
      return cached;
    }
    
    public final void print(FileInfo file, Charset charset, Date now, Duration maxCacheAge, PrintWriter out)
    {
      final CachedFile cached = getOrLoad(file, charset, now, maxCacheAge);
      if (cached != null)
      {
        cached.print(out);
      }
    }
    
    public final void clear()
    {
      this.key2contents.clear();
    }
  }

  /**
   * Shared by every IncludeManager_ instance and emptied only through clearCachedFiles.
   */
  private static final SimpleFileCache fileCache = new SimpleFileCache();

  /**
   * The purpose is primarily to keep track of what has been included in the request/response
   * from loading resources related to a document body.
   */
  private abstract class State
  {
    /**
     * Server-root-relative stylesheet URLs already written in this state; includeNormal and
     * includeInline add to this set, and an add that returns false means the call writes nothing.
     */
    private final Set<String> includedCss = new HashSet<>();

    /**
     * Server-root-relative script URLs already written or registered in this state, used the same
     * way as includedCss.
     */
    private final Set<String> includedJs = new HashSet<>();

    /**
     * Only its key set is exposed, through the IMAGE case of getIncludedAlready.
     */
    private final Map<String, Mode> includedImage2mode = new HashMap<>();

    /**
     * Set once by setPrintedGwtLocale, so the locale meta tags appear at most once per state.
     */
    private boolean printedGwtLocale = false;

    /**
     * Default mode per resource type; a missing entry means the caller's fallback applies, which
     * is NORMAL in every caller here.
     */
    private final Map<ResourceType, Mode> resourceType2mode =
      new EnumMap<>(ResourceType.class);

    /**
     * Default mode per image type; these entries take precedence over the IMAGE entry of
     * resourceType2mode.
     */
    private final Map<ImageResourceType, Mode> imageType2mode =
      new EnumMap<>(ImageResourceType.class);

    /**
     * Created on the first registration; until then getIncludedFiles returns IncludedFiles.NONE
     * and hasBeenIncludedInResponse answers false.
     */
    private IncludedFilesBuilder includedFilesBuilder;

    /**
     * Null until first asked, then caches the user agent's answer for the life of the state.
     */
    private Boolean requiresHtmlCommentsForInlinedResources;

    private String id;

    
    /**
     * Registering a URL here makes later includes of the same URL in this state return 0 without
     * writing anything.
     */
    public final void addJs(String serverRootRelativeUrlPath)
    {
      checkState();
      this.includedJs.add(serverRootRelativeUrlPath);
    }
    
    public final void addCss(String serverRootRelativeUrlPath)
    {
      checkState();
      this.includedCss.add(serverRootRelativeUrlPath);
    }

    /**
     * Returns true only on the first call, so the caller prints the locale tags exactly once.
     */
    public final boolean setPrintedGwtLocale()
    {
      checkState();
      if (this.printedGwtLocale)
      {
        return false;
      }
      this.printedGwtLocale = true;
      return true;
    }

    /**
     * Returns the live set, so callers add to it directly and the result of that add decides
     * whether a tag is written.
     */
    public final Set<String> getIncludedAlready(ResourceType type)
    {
      checkState();
      return
        switch (type)
        {
          case JS -> this.includedJs;
          case CSS -> this.includedCss;
          case IMAGE -> this.includedImage2mode.keySet();
        };
    }

    public final IncludedFilesBuilder getIncludedFilesBuilder()
    {
      return this.includedFilesBuilder;
    }

    public final IncludedFilesBuilder getOrCreateIncludedFilesBuilder()
    {
      if (this.includedFilesBuilder == null)
      {
        this.includedFilesBuilder = new IncludedFilesBuilder();
      }

      return this.includedFilesBuilder;
    }

    public final void setDefaultIncludeMode(ResourceType type, Mode mode)
    {
      checkState();

      if (type != null)
      {
        CollectionsUtil.putOrRemove(this.resourceType2mode, type, mode);
      }
    }

    public final Mode getDefaultIncludeMode(ResourceType type, Mode defaultMode)
    {
      if (type == null)
      {
        return defaultMode;
      }

      return this.resourceType2mode.getOrDefault(type, defaultMode);
    }

    /**
     * Resolution order is the icon's image type entry, then the IMAGE resource type entry, then
     * NORMAL. Example: with only IMAGE set to INLINE, an icon of an unmapped type resolves to
     * INLINE.
     */
    public final Mode getDefaultIncludeMode(Icon icon)
    {
      final ImageResourceType imageResourceType = icon.getImageResourceType();

      final Mode forImageResourceType = this.imageType2mode.get(imageResourceType);

      if (forImageResourceType != null)
      {
        return forImageResourceType;
      }
      else
      {
        return getDefaultIncludeMode(ResourceType.IMAGE, Mode.NORMAL);
      }
    }

    public final void setDefaultIncludeMode(ImageResourceType type, Mode mode)
    {
      checkState();

      if (type != null)
      {
        CollectionsUtil.putOrRemove(this.imageType2mode, type, mode);
      }
    }

    /**
     * The lookup goes through userAgent(), so a scope created with an explicit user agent answers
     * for that agent rather than for the request's.
     */
    public final boolean requiresHtmlCommentsForInlinedResources()
    {
      if (this.requiresHtmlCommentsForInlinedResources == null)
      {
        this.requiresHtmlCommentsForInlinedResources = userAgent().requiresHtmlCommentsForInlinedResources();
      }
      return this.requiresHtmlCommentsForInlinedResources;
    }

    public final IncludedFiles getIncludedFiles()
    {
      if (this.includedFilesBuilder == null)
      {
        return IncludedFiles.NONE;
      }
      else
      {
        return this.includedFilesBuilder.build();
      }
    }
    
    /**
     * The root state uses the request's user agent from the context; OtherState overrides this
     * when it was given its own agent.
     */
    protected UserAgent userAgent()
    {
      return IncludeManager_.this.ctx.getUserAgent();
    }
    
    /**
     * Called before each mutation and before the included-set lookup; the root state never
     * refuses, while a closed OtherState throws.
     */
    protected abstract void checkState();
    
    /**
     * Image types that do not support content IDs always get their ordinary image URL.
     */
    public final String getContentIdUrl(Icon icon, TractionUrlGenerator urlgen)
    {
      Objects.requireNonNull(icon, "Icon");
      if (icon.getImageResourceType().supportsContentId())
      {
        return getContentIdUrl(icon.getContentId(), urlgen, icon::getImageURL);
      }
      else
      {
        return icon.getImageURL(urlgen);
      }
    }

    public final String getContentIdUrl(FileInfo file, TractionUrlGenerator urlgen)
    {
      Objects.requireNonNull(file, "file");
      return getContentIdUrl(file.getContentId(), urlgen, file::getURL);
    }

    /**
     * A null or blank content ID is trimmed to null and falls back to the normal URL function.
     * Example: an ID of only spaces yields normal.apply(urlgen).
     */
    public final String getContentIdUrl(String contentId, TractionUrlGenerator urlgen, Function<TractionUrlGenerator, String> normal)
    {
      contentId = StringUtils.trimToNull(contentId);
      if (contentId == null)
      {
        return normal.apply(urlgen);
      }
      else
      {
        return UrlUtil.getContentIdUrl(contentId);
      }
    }
  }
  
  /**
   * The bottom state, current whenever no document scope is open; it is never closed, so calls
   * made outside any scope always pass checkState.
   */
  private final class RootState
    extends State
  {
    private RootState()
    {
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public final String toString()
    {
      return "IncludeManager root state";
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected final void checkState()
    {
      // Always open, no need to check.
    }
  }
  
  /**
   * State for one document scope, optionally bound to a user agent other than the request's; once
   * closed, every checked operation throws IllegalStateException.
   */
  private final class OtherState
    extends State
  {
    /**
     * May be null, in which case the context's user agent is used.
     */
    private final UserAgent userAgent;
    
    private boolean open = true;
    
    private OtherState(UserAgent userAgent)
    {
      this.userAgent = userAgent;
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    public final String toString()
    {
      return "IncludeManager state [" + Objects.toString(this.userAgent, "request user-agent") + "]";
    }
    
    /**
     * Returns a new wrapper on each call, and closing any of them closes this state;
     * getIncludedFiles still works after close because it does not call checkState.
     */
    public final DocumentScope getDocumentScope()
    {
      return new DocumentScope()
      {
        /** 
         * {@inheritDoc}
         */
        @Override
        public final String toString()
        {
          return "DocumentScope for " + OtherState.this;
        }
        
        /** 
         * {@inheritDoc}
         */
        @Override
        public final void close()
        {
          OtherState.this.close();
        }
        
        /** 
         * {@inheritDoc}
         */
        @Override
        public final IncludedFiles getIncludedFiles()
        {
          return OtherState.this.getIncludedFiles();
        }
      };
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected final UserAgent userAgent()
    {
      if (this.userAgent == null)
      {
        return super.userAgent();
      }
      else
      {
        return this.userAgent;
      }
    }
    
    /** 
     * {@inheritDoc}
     */
    @Override
    protected final void checkState()
    {
      if (!this.open)
      {
        throw new IllegalStateException("closed");
      }
    }
    
    /**
     * popState runs before open is cleared, so if this state is not on top of the stack the
     * exception leaves it open and a later close can retry; once closed, further calls do nothing.
     */
    private final void close()
    {
      if (this.open)
      {
        popState(this);
        this.open = false;
      }
    }
  }
  
  /**
   * Request context supplying the user agent, the current date for the file cache, and the
   * argument passed to stylesheet lookups.
   */
  private final Context_ ctx;

  /**
   * Open document scopes with the innermost on top; currentState is the top element, or rootState
   * when the stack is empty.
   */
  private final Stack<OtherState> otherStates;

  private final RootState rootState;

  /**
   * Target of every include and registration call; only pushNewState and popState change it.
   */
  private State currentState;

  private final Supplier<String> id = Suppliers.memoize(JdbcUtil::newIdString);
  
  public static final void clearCachedFiles()
  {
    fileCache.clear();
  }
  
  /**
   * relativeUrl is appended directly after the version, so it must start with a slash. Example:
   * with prefix component p and bumped version v, "/logo.png" becomes "/p/v/logo.png".
   */
  public static final String getVersionDependentStaticResourceServerRelativeUrl(ResourceType type, String relativeUrl)
  {
    return getVersionDependentStaticResourceServerRelativeUrlBase(type) + relativeUrl;
  }

  public static final String getVersionDependentStaticResourceServerRelativeUrlBase(ResourceType type)
  {
    return "/" + type.getStaticResourcePathPrefixComponent() + "/" + ServerAdmin.getServerDataInterpreter().getBumpedVersionString();
  }

  /**
   * Returns an empty string rather than null when the file has no local URL, after logging a
   * warning, so callers can print the result directly.
   */
  public static final String getImageUrl(File file)
  {
    final String serverRelativeImageUrl = getServerRelativeImageUrl(file);

    if (serverRelativeImageUrl == null)
    {
      Debug.logWarning(
        Debug.file,
        new IllegalArgumentException(Objects.toString(file)),
        "Cannot create an image URL for the file " + file + " [code 84773]");

      return "";
    }
    else
    {
      return
        UrlUtil.getUrlEncoding(
          getVersionDependentStaticResourceServerRelativeUrl(
            ResourceType.IMAGE,
            serverRelativeImageUrl));
    }
  }

  private static final String getServerRelativeImageUrl(File file)
  {
    return URLgen.getLocalFileUrl(file);
  }

  /**
   * The directory path is converted to URL form and wrapped in slashes, then versioned and
   * URL-encoded like the File variant. Example: a directory converted to u and the file x.png give
   * "/u/x.png" before versioning.
   */
  public static final String getImageUrl(String imageFileName, String imageDirectoryPath)
  {
    final String serverRelativeImageUrl = "/" + UrlUtil.directoryPathToUrlPath(imageDirectoryPath) + "/" + imageFileName;

    return
      UrlUtil.getUrlEncoding(
        getVersionDependentStaticResourceServerRelativeUrl(
          ResourceType.IMAGE,
          serverRelativeImageUrl));
  }

  public static final String getStaticImageUrlRoot()
  {
    return UrlUtil.getUrlEncoding(
      getVersionDependentStaticResourceServerRelativeUrl(
        ResourceType.IMAGE,
        "/"));
  }

  /**
   * Builds a server-relative URL of the form
   * stem/ownership/display-type/[version/]file-name[?inv=key]. EDIT with the hard-coded default
   * scope uses /images/ in place of the stem, ownership and display type, and a null displayType
   * counts as ORIGINAL.
   */
  public static final String getProfilePictureUrl(User user, Principal accessingPrincipal, String versionId, DisplayType displayType, OwnershipScope scope, String realFileName)
  {
    displayType = ObjectUtils.getIfNull(displayType, DisplayType.ORIGINAL);

    StringBuilder url = new StringBuilder(100);

    if (displayType == DisplayType.EDIT && scope == OwnershipScope.HARD_CODED_DEFAULT)
    {
      // this is the default picture
      url.append("/"); // remove the /traction
      url.append("images"); // use the images directory
      url.append("/");
    }
    else
    {
      // we know we have a traction directory here:
      // See ProfileServlet:
      url.append(PROFILE_PICTURE_URL_STEM);

      url.append(
        ProfileServlet.getOwnershipUrlPathComponent(
          user,
          accessingPrincipal,
          displayType,
          scope));
      url.append("/");

      url.append(AbstractProfilePictureManager.getDisplayTypeURLPath(displayType));
      url.append("/");
    }

    // EDIT URLs never carry the version segment, even when a versionId is given.
    if (StringUtils.isNotBlank(versionId) && displayType != DisplayType.EDIT)
    {
      // this is used so we just change the URL when the picture changes
      url.append(versionId);
      url.append('/');
    }

    // EDIT keeps the real base name, while other types use DEFAULT_PICTURE_FILENAME; both pass
    // only the real extension. Example: for me.jpg, getFileNameForDisplayType receives base me in
    // EDIT but picture otherwise, with extension jpg in both cases.
    if (displayType == DisplayType.EDIT)
    {
      // when editing just add the file name
      String filePre = JavaFileUtil.stripExtension(realFileName);
      String fileExt = JavaFileUtil.getExtension(realFileName, null);
      url.append(AbstractProfilePictureManager.getFileNameForDisplayType(displayType, filePre, fileExt));
    }
    else
    {
      // we don't know the file extension so we have a fixed file name:
      url.append(AbstractProfilePictureManager.getFileNameForDisplayType(displayType, DEFAULT_PICTURE_FILENAME, JavaFileUtil.getExtension(realFileName, null)));
    }

    // let's make sure we've got the invitation key
    User_ threadUser = ThreadLocalData_.getUser();
    // The invitation parameter comes from the thread's user, not from the user argument, and is
    // appended URL-encoded only when that user has an invitation key.
    if (threadUser != null)
    {
      String invitationKey = threadUser.getUserDataInterpreter().getInvitation().getKeyUrlParameter();
      if (invitationKey != null)
      {
        url.append("?");
        url.append("inv");
        url.append("=");
        url.append(UrlUtil.getUrlEncoding(invitationKey));
      }
    }

    Debug.file.println("Profile picture url = ", url);

    return url.toString();
  }

  /**
   * @see tsi.config.ConfigurationManager
   */
  private static final String getFilePathForUrl(String url)
  {
    // platform-specific path without the leading slash
    final String filePath = JavaFileUtil.platformSpecificPath(Strings.CS.removeStart(url, "/"));

    // A plugin mapping is detected by the mapped path differing from the input; unchanged paths go
    // through the engine's system mapping instead.
    final String mappedFilePath = ConfigurationManager.getPluginFactory().getMappedFilepath(filePath);

    if (filePath.equals(mappedFilePath))
    {
      // not a plugin: use the platform independent:
      return Engine.config.getMappedSystemPlatformIndependentFilePath(filePath);
    }
    else
    {
      return mappedFilePath;
    }
  }

  /**
   * Only server-root-relative URLs are versioned and fully qualified; URLs with a scheme pass
   * through unchanged. Example: "/a.js" with JS becomes the versioned path for a.js, qualified by
   * urlgen.
   */
  private static final String getUrl(String url, TractionUrlGenerator urlgen, ResourceType type)
  {
    if (url.startsWith("/"))
    {
      final String relativeUrl = getVersionDependentStaticResourceServerRelativeUrl(type, url);
      return TractionUrlGenerator.fullyQualify(urlgen, relativeUrl);
    }
    else
    {
      // Unchanged:
      return url;
    }
  }

  /**
   * includeImage sets src, width and height itself, and also the two data attributes when the
   * image dialog is on, so caller values for those names are dropped. Names are matched
   * case-sensitively here, unlike in the script and link filters.
   */
  private static final Set<String> getOmitAttributeNamesInOtherImageTagAttributes(ImageParameters imageParams)
  {
    Set<String> omitAttributeNames =
      ImmutableSet.of(
        "src", 
        "width", 
        "height");

    if (imageParams.includeImageDialogAttributes())
    {
      omitAttributeNames =
        Sets.union(
          omitAttributeNames, 
          ImmutableSet.of(
            "data-image-src", 
            "data-title"));
    }

    return omitAttributeNames;
  }
  
  /**
   * Skips the attributes the script tag sets itself.
   */
  private static final Predicate<Entry<String, String>> SCRIPT_TAG_OTHER_ATTRIBUTES_SKIP =
    (final Entry<String, String> e) -> 
    {
      // The match ignores case, so a caller's "SRC" or "Type" is dropped as well.
      if (Strings.CI.equalsAny(e.getKey(), "src", "type"))
      {
        return false;
      }
      return true;
    };
  
  /**
   * Drops rel, href and media only; a caller-supplied type passes the filter and replaces the type
   * set by linkAttributes or styleAttributes.
   */
  private static final Predicate<Entry<String, String>> LINK_TAG_OTHER_ATTRIBUTES_SKIP = 
    (final Entry<String, String> e) -> 
    {
      if (Strings.CI.equalsAny(e.getKey(), "rel", "href", "media"))
      {
        return false;
      }
      return true;
    };
   
  /**
   * Returned as a Supplier so that the map is built only when includeNormal decides to write the
   * tag; a skipped duplicate builds nothing.
   */
  private static final Supplier<Map<String, String>> scriptTagAttributesForNormal(
    String url,
    TractionUrlGenerator urlgen,
    Map<String, String> otherAttributes)
  {
    return
      () ->
      {
        final Map<String, String> attributes = new LinkedHashMap<>();
    
        // The src attribute specifies the location of the external script.
        attributes.put("src", getUrl(url, urlgen, ResourceType.JS));
        attributes.put("type", MediaType.TEXT_JAVASCRIPT_UTF_8.withoutParameters().toString());
    
        if (!CollectionsUtil.isNullOrEmpty(otherAttributes))
        {
          otherAttributes
            .entrySet()
            .stream()
            .filter(SCRIPT_TAG_OTHER_ATTRIBUTES_SKIP)
            .forEach(getAttributeCopier(attributes));
        }
    
        return attributes;
      };
  }

  /**
   * Inline scripts get no src; their text is the file content copied by includeInline.
   */
  private static final Supplier<Map<String, String>> scriptAttributesForInline(Map<String, String> otherAttributes)
  {
    return
      () ->
      {
        final Map<String, String> attributes = new LinkedHashMap<>();
    
        // The type attribute specifies the MIME type of the script.
        attributes.put("type", MediaType.TEXT_JAVASCRIPT_UTF_8.withoutParameters().toString());
    
        if (!CollectionsUtil.isNullOrEmpty(otherAttributes))
        {
          otherAttributes
            .entrySet()
            .stream()
            .filter(SCRIPT_TAG_OTHER_ATTRIBUTES_SKIP)
            .forEach(getAttributeCopier(attributes));
        }
    
        return attributes;
      };
  }

  /**
   * Any non-null option makes the link an alternate stylesheet; includeStylesheetByUrl also forces
   * NORMAL mode in that case, so alternates are never inlined.
   */
  private static final Supplier<Map<String, String>> linkAttributes(
    String url, 
    String media, 
    StylesheetOption option,
    TractionUrlGenerator urlgen, 
    Map<String, String> otherAttributes)
  {
    return
      () ->
      {
        final Map<String, String> attributes = new LinkedHashMap<>();

        if (option == null)
        {
          attributes.put("rel", "stylesheet");
        }
        else
        {
          attributes.put("rel", "alternate stylesheet");
        }

        attributes.put("href", getUrl(url, urlgen, ResourceType.CSS));

        if (media != null)
        {
          attributes.put("media", media);
        }

        attributes.put("type", MediaType.CSS_UTF_8.withoutParameters().toString());

        if (!CollectionsUtil.isNullOrEmpty(otherAttributes))
        {
          otherAttributes
            .entrySet()
            .stream()
            .filter(LINK_TAG_OTHER_ATTRIBUTES_SKIP)
            .forEach(getAttributeCopier(attributes));
        }

        return attributes;
      };
  }

  /**
   * Attributes follow the linkAttributes order without rel and href: media if given, then type,
   * then the caller attributes that pass the filter.
   */
  private static final Supplier<Map<String, String>> styleAttributes(String media, Map<String, String> otherAttributes)
  {
    return
      () ->
      {
        final Map<String, String> attributes = new LinkedHashMap<>();

        if (media != null)
        {
          attributes.put("media", media);
        }

        attributes.put("type", MediaType.CSS_UTF_8.withoutParameters().toString());

        if (!CollectionsUtil.isNullOrEmpty(otherAttributes))
        {
          otherAttributes
            .entrySet()
            .stream()
            .filter(LINK_TAG_OTHER_ATTRIBUTES_SKIP)
            .forEach(getAttributeCopier(attributes));
        }

        return attributes;
      };
  }

  //
  // Utilities
  //

  private static final JavascriptFactory jsFactory()
  {
    return ServerConfiguration.getInstance().getJavascriptFactory();
  }

  private static final String getServerRootRelativePath(String url)
  {
    if (url == null)
    {
      return null;
    }

    if (Strings.CI.startsWithAny(url, "http://", "https://", "://"))
    {
      // Leave as-is.
      return url;
    }

    if (url.startsWith("/"))
    {
      // server-root-relative
      return url;
    }
    else
    {
      // No schema at all.  Assume server-root-relative:
      return "/" + url;
    }
  }

  /**
   * Script tags need an explicit end tag, while link and img are printed as start tags only;
   * tagName is not consulted.
   */
  private static final boolean normalModeRequiresEndTag(
    ResourceType type,
    String tagName)
  {
    return
      switch (type)
      {
        case JS -> true;
        case CSS, IMAGE -> false;
      };
  }

  /**
   * Later puts overwrite earlier ones, so a caller attribute that passes the filter replaces any
   * earlier entry with the same key.
   */
  private static final Consumer<Map.Entry<String, String>> getAttributeCopier(Map<String, String> attributes)
  {
    return (e -> attributes.put(e.getKey(), e.getValue()));
  }

  /**
   * Receives each URL that the JavascriptFactory resolves for a stylesheet name and sums how many
   * tags were actually written, with skipped duplicates counting zero.
   */
  private final class StylesheetIncluder
    implements Consumer<String>
  {
    private final PrintWriter out;

    private final String media;

    private final TractionUrlGenerator urlgen;

    private final Map<String, String> otherAttributes;

    private final Mode mode;

    private int count = 0;

    private StylesheetIncluder(PrintWriter out, String media, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode)
    {
      this.out = out;
      this.media = media;
      this.urlgen = urlgen;
      this.otherAttributes = otherAttributes;
      this.mode = mode;
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public final void accept(String url)
    {
      this.count += includeStylesheetByUrl(this.out, url, this.media, null, this.urlgen, this.otherAttributes, this.mode);
    }

    public final int getIncludedCount()
    {
      return this.count;
    }
  }

  /**
   * Starts with the root state current and no open scopes.
   */
  public IncludeManager_(Context_ ctx)
  {
    this.ctx = ctx;
    this.rootState = new RootState();
    this.otherStates = new Stack<>();
    this.currentState = this.rootState;
  }

  //
  // IncludeManager
  //

  /**
   * Will register the javascript and add to current inclusion state so that subsequent calls
   * to registerJavascript() or includeJavascript(ByUrl|ByName) will subsequently be ignored.
   */
  @Override
  public final void registerJavascript(String url)
  {
    // Blank URLs are ignored; others are normalized the same way includes are, so a later include
    // of "a.js" or "/a.js" is skipped.
    if (StringUtils.isNotBlank(url))
    {
      this.currentState.addJs(getServerRootRelativePath(url));
    }
  }

  @Override
  public final int includeJavascriptByUrl(PrintWriter out, String url, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode)
  {
    return includeJavascriptByUrlImpl(out, url, urlgen, otherAttributes, mode, false);
  }

  private final int includeJavascriptByUrlImpl(
    final PrintWriter out, 
    String url,
    final TractionUrlGenerator urlgen, 
    final Map<String, String> otherAttributes, 
    final Mode mode,
    boolean writeGwtLocale)
  {
    // After normalization a URL with a scheme keeps its scheme, so the first-character check below
    // separates external URLs from local ones.
    url = getServerRootRelativePath(url);
    
    if (StringUtils.isBlank(url))
    {
      return 0;
    }

    // An explicit mode wins; otherwise the state's JS default applies, falling back to NORMAL.
    Mode effectiveMode = mode;
    if (effectiveMode == null)
    {
      effectiveMode = this.currentState.getDefaultIncludeMode(ResourceType.JS, Mode.NORMAL);
    }

    // Only server-root-relative URLs are mapped to a file for getReader, so external URLs are
    // always emitted as NORMAL tags, even when INLINE was asked for.
    if (url.charAt(0) != '/')
    {
      // Not server-root-relative:
      effectiveMode = Mode.NORMAL;
    }

    // Any mode other than INLINE, including LOCAL and CONTENT_ID, produces a script tag with src.
    if (effectiveMode == Mode.INLINE)
    {
      if (includeInline(
            out,
            url,
            ResourceType.JS,
            "script",
            scriptAttributesForInline(otherAttributes),
            (writeGwtLocale ? this::includeGwtLocale : null)))
      {
        return 1;
      }
      return 0;
    }
    else
    {
      if (includeNormal(
            out,
            url,
            ResourceType.JS,
            "script",
            scriptTagAttributesForNormal(url, urlgen, otherAttributes),
            (writeGwtLocale ? this::includeGwtLocale : null)))
      {
        return 1;
      }
      return 0;
    }
  }

  @Override
  public final int includeJavascriptByName(PrintWriter out, String name, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode)
  {
    // The factory is given registerJavascript as a callback; a null result means there is no
    // collection with that name and is reported as not found rather than returning 0.
    final String url = jsFactory().registerJavascript(name, this::registerJavascript);

    if (url == null)
    {
      throw new GenericNotFoundMessageException("javascript collection " + name);
    }
    
    return includeJavascriptByUrlImpl(out, url, urlgen, otherAttributes, mode, false);
  }

  @Override
  public final int includeJavascriptByWidgetName(PrintWriter out, String widgetName, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode)
  {
    // A blank widget name returns 0 without consulting the factory, while an unknown name throws.
    if (StringUtils.isBlank(widgetName))
    {
      return 0;
    }

    final String url = jsFactory().widgetToTarget(widgetName);

    if (url == null)
    {
      throw new GenericNotFoundMessageException("widget " + widgetName);
    }

    // Only widget includes pass true, so the GWT locale meta tags are written just before the
    // first widget script that is actually written in the state.
    return includeJavascriptByUrlImpl(out, url, urlgen, otherAttributes, mode, true);
  }

  @Override
  public final void registerStylesheet(String url)
  {
    if (StringUtils.isNotBlank(url))
    {
      this.currentState.addCss(getServerRootRelativePath(url));
    }
  }

  @Override
  public final int includeStylesheetByUrl(
    PrintWriter out, 
    String url, 
    String media, 
    StylesheetOption option, 
    TractionUrlGenerator urlgen, 
    Map<String, String> otherAttributes, 
    Mode mode)
  {
    url = getServerRootRelativePath(url);

    if (StringUtils.isBlank(url))
    {
      return 0;
    }

    Mode effectiveMode = mode;
    if (effectiveMode == null)
    {
      effectiveMode = this.currentState.getDefaultIncludeMode(ResourceType.CSS, Mode.NORMAL);
    }

    // External URLs and alternate stylesheets are always linked, never inlined.
    if (url.charAt(0) != '/' || option != null)
    {
      effectiveMode = Mode.NORMAL;
    }

    if (effectiveMode == Mode.INLINE)
    {
      if (includeInline(
            out,
            url,
            ResourceType.CSS,
            "style",
            styleAttributes(media, otherAttributes)))
      {
        return 1;
      }
     
      return 0;
    }
    else
    {
      if (includeNormal(
            out,
            url,
            ResourceType.CSS,
            "link",
            linkAttributes(url, media, option, urlgen, otherAttributes)))
      {
        return 1;
      }
      
      return 0;
    }
  }

  @Override
  public final int includeStylesheetByName(PrintWriter out, String name, String media, TractionUrlGenerator urlgen, Map<String, String> otherAttributes, Mode mode)
  {
    // The factory calls registerStylesheet and the includer while it resolves the name; the
    // returned count covers only the tags written during this call.
    final StylesheetIncluder includer = new StylesheetIncluder(out, media, urlgen, otherAttributes, mode);

    jsFactory().includeStylesheet(this.ctx, name, this::registerStylesheet, includer);

    return includer.getIncludedCount();
  }

  @Override
  public final void includeImage(PrintWriter out, ImageParameters imageParams, TractionUrlGenerator urlgen)
  {
    final Icon icon = imageParams.getIcon();

    if (icon == null)
    {
      // Probably a broken link on a page:
      return;
    }

    final String url;

    Mode mode = this.currentState.getDefaultIncludeMode(icon);

    url = getUrl(icon, urlgen, mode);

    if (url == null)
    {
      // An img without a 'src' would typically be broken and in any case not valid:
      return;
    }

    // Recorded only after a URL was found, so an icon that yields no URL never appears in the body
    // set.
    this.currentState.getOrCreateIncludedFilesBuilder().onAddedToBody(icon, mode);

    final Map<String, String> attributes = new LinkedHashMap<>();

    attributes.put("src", url);

    // Zero or negative dimensions are left out rather than printed.
    if (!imageParams.omitDimensions())
    {
      // The width and height attributes allow the browser to more quickly reserve
      // space for the image.
      final Dimensions<Integer> dimensions = icon.getDimensions();

      if (dimensions != null)
      {
        final int width = dimensions.getWidth();
        if (width > 0)
        {
          attributes.put("width", String.valueOf(width));
        }

        final int height = dimensions.getHeight();
        if (height > 0)
        {
          attributes.put("height", String.valueOf(height));
        }
      }
    }

    final Map<String, String> otherAttributes = imageParams.getOtherAttributes();

    // Null attribute names are skipped; the remaining caller attributes come after src, width and
    // height in the tag.
    if (otherAttributes != null)
    {
      final Set<String> omitAttributeNames = getOmitAttributeNamesInOtherImageTagAttributes(imageParams);

      for (final Entry<String, String> attribute : otherAttributes.entrySet())
      {
        final String name = attribute.getKey();
        if (name != null && !omitAttributeNames.contains(name))
        {
          attributes.put(name, attribute.getValue());
        }
      }
    }

    // The dialog source falls back to the main URL when no alternative icon is given, and to an
    // empty string when the alternative yields no URL. The title is the alt attribute, or the
    // default dialog title when alt is blank.
    if (imageParams.includeImageDialogAttributes())
    {
      final String altUrl;

      final Icon altIcon = imageParams.getAlternativeIconForImageDialog();

      if (altIcon == null)
      {
        altUrl = url;
      }
      else
      {
        altUrl = StringUtils.defaultString(getUrl(altIcon, urlgen, mode));
      }

      // For the image editing dialog, the following attributes are appropriate:
      attributes.put("data-image-src", altUrl);

      String title = attributes.get("alt");
      if (StringUtils.isBlank(title))
      {
        title = imageParams.getDefaultImageDialogTitle();
      }

      attributes.put("data-title", title);
    }
    
    HtmlUtil.printStartTag(out, "img", attributes);
  }

  @Override
  public final String getIncludeUrl(Icon icon, TractionUrlGenerator urlgen)
  {
    if (icon == null)
    {
      return null;
    }

    // Uses the same mode resolution as includeImage but records nothing in the included-files
    // builder.
    return getUrl(icon, urlgen, this.currentState.getDefaultIncludeMode(icon));
  }

  @Override
  public final void includeGwtLocale(PrintWriter out)
  {
    // Only printed once per inclusion state:
    if (!this.currentState.setPrintedGwtLocale())
    {
      return;
    }

    // Reads the request's user agent from the context, even inside a scope bound to another agent.
    UserAgent ua = this.ctx.getUserAgent();
    String xUAcompatible = SimpleProperties.loadString(ua, "x_ua_compatible", null);
    if (xUAcompatible != null)
    {
      out.print("<meta http-equiv=\"X-UA-Compatible\" content=\"" + xUAcompatible + "\">");
    }

    // Load locale based on the locale the current user has configured and has been
    // exposed to us via i18n:
    Locale locale = i18n.getLocale().getLocale();
    // Example: a locale with language fr and country CA yields content="locale=fr_CA"; with no
    // country it yields content="locale=fr".
    String country = locale.getCountry();

    out
      .print(
        "<meta name=\"gwt:property\" content=\""
          + "locale="
          + locale.getLanguage() + (StringUtils.isNotBlank(country) ? "_" + country + "\">" : "\">"));
  }

  @Override
  public final void registerFileInResponse(FileInfo file)
  {
    if (file != null)
    {
      this.currentState.getOrCreateIncludedFilesBuilder().addToResponse(file);
    }
  }

  @Override
  public final void registerFilesInResponse(Iterable<? extends FileInfo> files)
  {
    if (files != null)
    {
      this.currentState.getOrCreateIncludedFilesBuilder().addToResponse(files);
    }
  }

  @Override
  public final void registerFileInBody(FileInfo file, ResourceType type, Mode mode)
  {
    if (file != null)
    {
      this.currentState.getOrCreateIncludedFilesBuilder().onAddedToBody(file, type, mode);
    }
  }

  @Override
  public final boolean hasBeenIncludedInResponse(FileInfo fileInfo)
  {
    // Never creates a builder, so a query made before any registration answers false.
    final IncludedFilesBuilder builder = this.currentState.getIncludedFilesBuilder();

    if (builder != null && builder.hasIncludedFileInResponse(fileInfo))
    {
      return true;
    }

    return false;
  }

  @Override
  public final boolean hasBeenIncludedInBody(FileInfo fileInfo)
  {
    // Inclusion in the body is not checked:
    return false;
  }

  @Override
  public final void setAutomaticallyIncludeInResponseWhenIncludingInBody(ImageResourceType type, boolean active)
  {
    // Creates the builder if needed, so the setting is kept even before any file has been
    // registered.
    this.currentState.getOrCreateIncludedFilesBuilder().setAutomaticallyIncludeInResponseWhenIncludingInBody(type, active);
  }

  @Override
  public final void setDefaultIncludeMode(ResourceType type, Mode mode)
  {
    this.currentState.setDefaultIncludeMode(type, mode);
  }

  @Override
  public final void setDefaultIncludeMode(ImageResourceType type, Mode mode)
  {
    this.currentState.setDefaultIncludeMode(type, mode);
  }

  @Override
  public final IncludedFiles getIncludedFiles()
  {
    return this.currentState.getIncludedFiles();
  }

  /**
   * Starts collecting a new set of tracked resources; closing the returned scope
   * restores the previous inclusion state.
   */
  @Override
  public final DocumentScope createDocumentScope(UserAgent userAgent)
  {
    return pushNewState(userAgent);
  }

  @Override
  public final void printFile(FileInfo file, Charset charset, Duration maxCacheAge, PrintWriter out)
    throws IOException
  {
    Objects.requireNonNull(file, "file");
    Objects.requireNonNull(out, "PrintWriter");
    
    // The cache is bypassed when file debugging is on or when no positive cache age is given, and
    // the file is then read fresh each time.
    if (Debug.file.enabled() || maxCacheAge == null || maxCacheAge.isZero())
    {
      file.getReader(charset).transferTo(out);
    }
    else
    {
      // On this path a file that cannot be read is logged inside the cache and nothing is printed,
      // rather than an IOException reaching the caller.
      fileCache.print(file, charset, this.ctx.getTodaysDate(), maxCacheAge, out);
    }
  }

  /**
   * Example: in CONTENT_ID mode, an icon whose type supports content IDs and which has a non-blank
   * ID yields UrlUtil's content-ID URL; otherwise it yields its normal image URL.
   */
  private final String getUrl(Icon icon, TractionUrlGenerator urlgen, Mode mode)
  {
    return
      switch (mode)
      {
        // A data URL:
        case INLINE:
          yield icon.getDataUrl();

        // A local file URL:
        case LOCAL:
          yield getLocalUrl(icon, urlgen);

        // A content ID URL:
        case CONTENT_ID:
          yield currentState.getContentIdUrl(icon, urlgen);

        case NORMAL:
          yield icon.getImageURL(urlgen);
      };
  }

  /**
   * Falls back to the normal image URL, with a warning, when the file forbids a local URL or does
   * not support one.
   */
  private final String getLocalUrl(Icon icon, TractionUrlGenerator urlgen)
  {
    final FileInfo file = icon.getImageFileInfo();

    try
    {
      return file.getLocalURL();
    }
    catch (ForbiddenException | UnsupportedOperationException e)
    {
      Debug.logWarning(Debug.file, e, "Can't use local URL for " + file);
      return icon.getImageURL(urlgen);
    }
  }

  private final boolean includeNormal(
    PrintWriter out,
    String url,
    ResourceType type,
    String tagName,
    Supplier<? extends Map<String, String>> attributes)
  {
    return includeNormal(out, url, type, tagName, attributes, null/*onBeforeFirstWrite*/);
  }

  /**
   * Validation runs before the duplicate check, so even a skipped duplicate still triggers the CSS
   * compile check in checkValidX; the callback runs only when the tag is actually written.
   */
  private final boolean includeNormal(
    PrintWriter out,
    String url,
    ResourceType type,
    String tagName,
    Supplier<? extends Map<String, String>> attributes,
    Consumer<? super PrintWriter> onBeforeFirstWrite)
  {
    checkValidX(url, type);

    if (this.currentState.getIncludedAlready(type).add(url) )
    {
      if (onBeforeFirstWrite != null)
      {
        onBeforeFirstWrite.accept(out);
      }
      includeNormalImpl(out, type, tagName, attributes.get());
      return true;
    }
    else
    {
      return false;
    }
  }

  private final boolean includeInline(
    PrintWriter out, 
    String url,
    ResourceType type, 
    String tagName, 
    Supplier<? extends Map<String, String>> attributes)
  {
    return includeInline(out, url, type, tagName, attributes, null/*onBeforeFirstWrite*/);
  }

  private final boolean includeInline(
    PrintWriter out, 
    String url,
    ResourceType type, 
    String tagName, 
    Supplier<? extends Map<String, String>> attributes, 
    Consumer<? super PrintWriter> onBeforeFirstWrite)
  {
    checkValidX(url, type);

    // The URL is marked as included before the reader opens, so if getReader throws the URL stays
    // in the set and later attempts in this state are skipped.
    if (this.currentState.getIncludedAlready(type).add(url))
    {
      // try-with-resources closes the reader, so an IOException caught here can only come from
      // closing; copy failures are converted inside includeInlineImpl.
      try (final Reader reader = getReader(url))
      {
        if (onBeforeFirstWrite != null)
        {
          onBeforeFirstWrite.accept(out);
        }
        includeInlineImpl(out, url, type, reader, tagName, attributes.get());
      }
      catch (IOException e)
      {
        // Yes, this should never happen:
        Debug.logWarning(Debug.file, e, "Unexpected problem closing reader for " + url);
      }

      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * For CSS, asks the file templates to bring the compiled resource at this URL up to date before
   * any tag or inline text refers to it.
   */
  private final void checkValidX(String url, ResourceType type)
  {
    if (ValidatedFileRequest.isStaticNonPermissionedResource(url))
    {
      checkValidStaticNonPermissionedResourceX(url, type);
    }
    else
    {
      checkValidOtherResourceX(url, type);
    }

    if (type == ResourceType.CSS)
    {
      ConfigurationManager.getFileTemplates().ensureCompiledResourceIsCurrent(this.ctx, url);
    }
  }

  private final void checkValidStaticNonPermissionedResourceX(String path, ResourceType type)
  {
  }

  private final void checkValidOtherResourceX(String path, ResourceType type)
  {
  }

  private final void includeNormalImpl(PrintWriter out, ResourceType type, String tagName, Map<String, String> attributes)
  {
    HtmlUtil.printStartTag(out, tagName, attributes);

    if (normalModeRequiresEndTag(type, tagName))
    {
      HtmlUtil.printEndTag(out, tagName);
    }
  }

  /**
   * Output is the start tag, a newline, an optional opening comment line, the file contents, a
   * newline, an optional closing comment line, the end tag and a final newline. A copy failure is
   * logged and rethrown as TractionRuntimeException, possibly after part of the contents has
   * already been written.
   */
  private final void includeInlineImpl(
    PrintWriter out,
    String url,
    ResourceType type,
    Reader reader,
    String tagName,
    Map<String, String> attributes)
  {
    HtmlUtil.printStartTag(out, tagName, attributes);

    // Start a new line:
    out.println();

    final RequiredCommentSyntaxForInlineResource commentSyntax =
      RequiredCommentSyntaxForInlineResource.get(
        requiresHtmlCommentsForInlinedResources(),
        type);

    commentSyntax.printStart(out);

    try
    {
      reader.transferTo(out);
    }
    catch (IOException e)
    {
      Debug.logError(e, "Unexpected failure including " + url);
      throw new TractionRuntimeException(
        "An unexpected error was encountered while attempting to include "
        + url
        + ".");
    }

    // Start a new line:
    out.println();

    commentSyntax.printEnd(out);

    HtmlUtil.printEndTag(out, tagName);

    // Start a new line:
    out.println();
  }

  private final boolean requiresHtmlCommentsForInlinedResources()
  {
    return currentState.requiresHtmlCommentsForInlinedResources();
  }

  /**
   * Tries CacheableFile first and, when it returns null, opens the mapped file as buffered UTF-8.
   * A missing file becomes the SDK FileNotFoundException, and other I/O or security failures
   * become a TractionRuntimeException.
   */
  private final Reader getReader(String urlPath)
  {
    final String mappedFilePath = getFilePathForUrl(urlPath);

    final CacheableFile cf = CacheableFile.getOrLoadInstanceIfEnabledAndSupported(mappedFilePath);
    if (cf != null)
    {
      return cf.getUtf8Reader();
    }

    final File file = new File(mappedFilePath);

    try
    {
      return JavaFileUtil.getBufferedUtf8Reader(file);
    }
    catch (FileNotFoundException e)
    {
      Debug.logWarning(Debug.file, e, "Failed to find " + file + " (" + urlPath + ")");
      throw new com.bralatix.sdk.file.FileNotFoundException(urlPath);
    }
    catch (IOException | SecurityException e)
    {
      Debug.logError(e, "Failed to open " + file + " (" + urlPath + ")");
      throw new TractionRuntimeException(
        "There was an unexpected problem attempting to open the resource for " + urlPath);
    }
  }

  /**
   * The new state starts empty: included URLs, default modes and the GWT locale flag are not
   * inherited from the enclosing state, so resources already written outside the scope are written
   * again inside it.
   */
  private final DocumentScope pushNewState(UserAgent userAgent)
  {
    final OtherState newState = new OtherState(userAgent);
    
    this.currentState = newState;
    
    this.otherStates.push(newState);
    
    return newState.getDocumentScope();
  }

  /**
   * Only the innermost open scope may close, and closing an outer one first throws; after the pop,
   * the next scope down, or the root, becomes current again.
   */
  private final void popState(OtherState state)
  {
    if(this.otherStates.isEmpty() || this.otherStates.peek() != state)
    {
      throw new IllegalStateException("Not the current inclusion context.");
    }
    
    this.otherStates.pop();
    
    if (this.otherStates.isEmpty())
    {
      this.currentState = this.rootState;
    }
    else
    {
      this.currentState = this.otherStates.peek();
    }
  }
}
