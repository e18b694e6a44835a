/*
 * Creates, finds and links proxy entries, which are journal entries that stand for a Proxy built
 * from an entry's proxy properties. When a new content entry carries properties in its "_proxy"
 * namespace, a Proxy is built from them and looked up through an SDL search while a per-project
 * write lock is held. If nothing matches, a record is built, given an optional downloaded image,
 * processed, saved with that image and written to the proxy database by SDL. A post event is then
 * fired after the lock is released. The new entry is linked to the proxy entry and keeps only the
 * verb and image URLs. The same SDL search also serves to collect all entries of one proxy and to
 * find the entry that "describes" a file's proxy entry, while the TSI_PROXY table is queried for
 * entries whose proxy IDs sit directly under a directory.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Attachment;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.db.ConnectionWrapper;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.TempFile;
import com.bralatix.sdk.iter.AttachmentIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReferenceInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.processor.EntryRecordProcessor.Result;
import core.traction.sdk.edit.AbstractNewContentEntry_;
import core.traction.sdk.edit.UrlAttachmentCapturer;
import core.traction.sdk.event.EntryEventDispatcher;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

import tsi.sdk.JournalRequest_;
import tsi.util.RsExpressionUtil;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class ProxyEntryUtil {

   /**
    * Namespace on a new entry holding the source proxy properties; setProxyEntry reads it and then
    * overwrites each value with null. The proxy entry itself keeps its copy under the separate
    * "proxy" namespace.
    */
   public static final String ENTRY_PROP_NAMESPACE_SOURCE_PROXY = "_proxy";

   /**
    * Name of the one source property whose value survives the clearing in setProxyEntry and is
    * handed to the new entry.
    */
   public static final String PROP_NAME_VERB = "verb";
   public static final String PROP_NAME_DESC = "desc";

   /**
    * Token names placed into every proxy entry's body by getProxyEntryContent, in title, body,
    * body2 order.
    */
   public static final String PROXY_TITLE_TOKEN_NAME = "proxytitle";
   public static final String PROXY_BODY_TOKEN_NAME = "proxybody";
   public static final String PROXY_BODY2_TOKEN_NAME = "proxybody2";

   /**
    * SDL function specs: the lookup that yields matching rows to the lookup callback, the step
    * that records a newly created entry, and the step run before the directory query.
    */
   public static final String SDL_FUNCTION_SPEC_FIND_PROXY = "com.bralatix.sdl.proxy.proxies#projproxy-results";
   public static final String SDL_FUNCTION_SPEC_RECORD_NEW_PROXY = "com.bralatix.sdl.proxy.proxies#record-new-proxy";
   public static final String SDL_FUNCTION_SPEC_CREATE_TABLE = "com.bralatix.sdl.proxy.proxies#create";

   /**
    * Verb on an incoming reference that marks its subject entry as the description of a proxy
    * entry; getDescriptionEntryId matches on it.
    */
   public static final String VERB_NAME_DESCRIBES = "describes";

   private ProxyEntryUtil() {
      // Utility class - no constructor
   }

   /**
    * Builds the body of a new proxy entry: the title, body and body2 tokens, with each pair
    * separated by a blank line written with CRLF endings.
    */
   private static final String getProxyEntryContent() {
      final StringBuilder ret = new StringBuilder(100);
      ret.append(RsExpressionUtil.getRsToken(PROXY_TITLE_TOKEN_NAME));
      ret.append("\r\n\r\n");
      ret.append(RsExpressionUtil.getRsToken(PROXY_BODY_TOKEN_NAME));
      ret.append("\r\n\r\n");
      ret.append(RsExpressionUtil.getRsToken(PROXY_BODY2_TOKEN_NAME));
      return ret.toString();
   }

   /**
    * Pairs a Proxy with the property set it came from, so those properties can later be copied
    * into the proxy entry. Both getProxyData methods return null instead of an instance when no
    * Proxy can be had.
    */
   public static final class ValidatedProxyData {
      private final GetProperty proxySourceProperties;
      private final Proxy proxy;

      private ValidatedProxyData(GetProperty proxySourceProperties, Proxy proxy) {
         this.proxySourceProperties = proxySourceProperties;
         this.proxy = proxy;
      }

      public final Proxy getProxy() {
         return this.proxy;
      }

      public final GetProperty getAllProxySourceProperties() {
         return this.proxySourceProperties;
      }
   }

   /**
    * Collects entry IDs found by the proxy lookup SDL. The SDL reaches the callback template
    * through its *yield variable, and each evaluation turns the current row's PROXYID into an ID
    * and adds it to a set.
    */
   private static final class ProxyLookup {

      private final Proxy proxy;
      private final Set<TractionId> ids = new HashSet<>();
      /**
       * Evaluation writes no output; it only records the ID of the row that is current in the
       * scope.
       */
      private final Template callback = new Template() {
         @Override
         public final String toString() {
            return "callback for " + ProxyLookup.this;
         }

         @Override
         public final void eval(Scope scope, PrintWriter out) {
            final TractionId validId = getId(scope);
            if (validId != null) {
               recordResult(validId);
            }
         }

         // Returns null when no query row is current in the scope. PROXYID is parsed with -1
         // passed as the fallback, and any ID that is not valid is discarded.
         private final TractionId getId(Scope scope) {
            final Map<String, String> rowData = JdbcUtil.getCurrentQueryResult(scope);
            if (rowData == null) {
               return null;
            }
            final TractionId candidateId = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(rowData.get("PROXYID"), -1));
            if (candidateId.isValid()) {
               return candidateId;
            }
            else {
               return null;
            }
         }
      };

      private ProxyLookup(Proxy proxy) {
         this.proxy = proxy;
      }

      /**
       * Because ids is a set, a proxy entry that several rows return is kept once. Each hit is
       * logged to the edit debug channel.
       */
      private final void recordResult(TractionId id) {
         ids.add(id);
         Debug.edit.println("Found ", this.proxy, " => ", id);
      }

      public final Template getCallbackTemplate() {
         return this.callback;
      }

      /**
       * Returns the collector's own set, which findProxyEntries passes straight to its callers.
       */
      public final Set<TractionId> getIds() {
         return this.ids;
      }
   }

   /**
    * Maps a file or directory name to entry type to the list of entry IDs; the public field and
    * the getter expose the same map.
    */
   public static final class ProxyEntryFqidsByTypeResult {
      public final Map<String, Map<String, List<Long>>> data;

      private ProxyEntryFqidsByTypeResult(Map<String, Map<String, List<Long>>> data) {
         this.data = data;
      }

      public final Map<String, Map<String, List<Long>>> getData() {
         return this.data;
      }
   }

   /**
    * Strips the directory's proxy ID prefix from each row's DOCPROXYID and keeps only direct
    * children. With prefix "dir/": "dir/a.txt" gives "a.txt"; "dir/sub/" is trimmed to "sub" and
    * kept; "dir/sub/b.txt" still holds a slash and is ignored.
    */
   private static final class ProxyEntryFqidsByTypeResultCollector implements Consumer<Map<String, String>> {
      private final Map<String, Map<String, List<Long>>> result = new HashMap<>();

      private final String proxyIdPrefix;

      private ProxyEntryFqidsByTypeResultCollector(String proxyIdPrefix) {
         this.proxyIdPrefix = proxyIdPrefix;
      }

      @Override
      public final void accept(Map<String, String> columns) {
         final String docProxyId = columns.get("DOCPROXYID");
         String fileName = docProxyId.substring(proxyIdPrefix.length());

         int nextSlash = fileName.indexOf('/');
         int len = fileName.length();
         // An empty remainder or a lone "/" is dropped, so neither becomes a file name.
         if (len == 0 || "/".equals(fileName)) {
            // The directory's own row is skipped
            return;
         }
         else if (nextSlash == len - 1) {
            // Account for a trailing slash
            fileName = fileName.substring(0, len - 1);
         }

         nextSlash = fileName.indexOf('/');
         if (nextSlash == -1) {
            // Found a leaf, so add it to our collection of files,
            // grouped by file name and then by entry type.
            this.result.computeIfAbsent(fileName, k -> new HashMap<>()).computeIfAbsent(columns.get("ENTRYTYPE"), k -> new ArrayList<>()).add(
            Long.valueOf(NativeTypeConversion.stringToLong(columns.get("ENTRYID"), Long.MIN_VALUE)));
         }
         // else there's a nested directory, so we'll ignore this.
      }

      /**
       * Wraps the collector's own map rather than a copy.
       */
      public final ProxyEntryFqidsByTypeResult getResult() {
         return new ProxyEntryFqidsByTypeResult(this.result);
      }
   }

   /**
    * Used for the share root. The project share prefix and a trailing slash are stripped from
    * DOCPROXYID, leaving a project ID, and entries are grouped under that project's share URL
    * directory name instead of a file name.
    */
   private static final class ProjectShareRootProxyEntryFqidsByTypeResultCollector implements Consumer<Map<String, String>> {
      private final Map<String, Map<String, List<Long>>> result = new HashMap<>();

      private static final String PROJECT_SHARE_PROXY_ID_PREFIX = "traction://p:";

      @Override
      public final void accept(Map<String, String> columns) {
         // A value that is not a number yields Integer.MIN_VALUE; rows whose project is not valid
         // are dropped.
         final int projId = NativeTypeConversion.stringToInt(
         Strings.CS.removeEnd(Strings.CS.removeStart(columns.get("DOCPROXYID"), PROJECT_SHARE_PROXY_ID_PREFIX), "/"), Integer.MIN_VALUE);
         final Project_ proj = Engine.atoms.getProject(projId);
         if (proj.isValid()) {
            result.computeIfAbsent(proj.getShareURLDirectoryName(), k -> new HashMap<>()).computeIfAbsent(columns.get("ENTRYTYPE"), k -> new ArrayList<>()).add(
            Long.valueOf(NativeTypeConversion.stringToLong(columns.get("ENTRYID"), Long.MIN_VALUE)));
         }
      }

      public final ProxyEntryFqidsByTypeResult getResult() {
         return new ProxyEntryFqidsByTypeResult(this.result);
      }
   }

   ////////////////////////////////
   // Creating/finding proxy entries
   ////////////////////////////////

   public static final void setProxyEntry(AbstractNewContentEntry_<?> newEntry) throws IllegalArgumentException, SubmitException {
      // Only entries whose _proxy namespace might define a proxy go on. When no Proxy can be built
      // from it, getOrCreateProxyEntry returns null and the entry is left unchanged.
      final GetProperty proxyProps = getProxyProperties(newEntry);
      if (Proxy.mightHaveProxyDefinition(proxyProps)) {
         // The entry uses proxy properties, so validate and obtain the proxy
         // entry FQID.
         final TractionId proxyEntryId = getOrCreateProxyEntry(newEntry.getContext(), proxyProps, newEntry.getProject());
         if (proxyEntryId != null) {
            setProxyEntry(newEntry, proxyEntryId);
         }
      }
   }

   /**
    * The namespace that setProxyEntry later clears after linking.
    */
   public static final GetProperty getProxyProperties(AbstractNewContentEntry_<?> newEntry) {
      return newEntry.getProperties().getNamespace(ENTRY_PROP_NAMESPACE_SOURCE_PROXY);
   }

   public static final TractionId getOrCreateProxyEntry(Context context, GetProperty proxyProps, Project_ project) throws IllegalArgumentException, SubmitException {
      return getOrCreateProxyEntry(context, getProxyData(context, proxyProps), project);
   }

   /**
    * Reads the stored copy from the entry's "proxy" namespace, not the "_proxy" source namespace.
    * Returns null when the entry has no proxy.
    */
   public static final ValidatedProxyData getProxyData(Entry entry) {
      final Proxy proxy = entry.getProxy();
      if (proxy == null) {
         return null;
      }
      return new ValidatedProxyData(entry.getProperties().getNamespace("proxy"), proxy);
   }

   /**
    * Returns null when Proxy.fromProps builds no proxy from the properties. The callers then
    * return null or an empty list.
    */
   public static final ValidatedProxyData getProxyData(Context context, GetProperty proxyProps) {
      final Proxy proxy = Proxy.fromProps(context, proxyProps);
      if (proxy == null) {
         return null;
      }
      return new ValidatedProxyData(proxyProps, proxy);
   }

   /**
    * Returns null for null proxyData, and otherwise the ID of an existing entry or of a newly
    * created one. A SubmitException from creation propagates only after the lock is released.
    */
   public static final TractionId getOrCreateProxyEntry(Context context, ValidatedProxyData proxyData, Project_ project) throws SubmitException {
      if (proxyData == null) {
         return null;
      }
      // Search for an existing entry for the supplied proxy, and if not found, create one.
      // - Get a lock a per-project level in order to prevent race condition on proxy entry creation.
      final Lock lock = Proxy.getWriteLock(project);
      // The lookup and the creation both happen while the lock is held. The post event is fired
      // only after it is released, so event handlers run without it.
      lock.lock();
      Result proxyResult = null;
      try {
         final TractionId existingProxyEntryId = findProxyEntry(context, proxyData.getProxy(), project);
         if (existingProxyEntryId != null) {
            // We found an existing proxy entry, so just return its ID.
            return existingProxyEntryId;
         }
         else {
            proxyResult = createAndRecordProxyEntry(context, proxyData, project);
         }
      }
      finally {
         lock.unlock();
      }

      // proxyResult is non-null here: the existing-entry branch returns early, and
      // createAndRecordProxyEntry either returns a result or throws.
      firePostEventSafe(context, proxyResult);
      return proxyResult.getNewRecordId();
   }

   /**
    * Finds all existing proxy entries for the specified proxy.
    */
   private static final Set<TractionId> findProxyEntries(Context context, Proxy proxy) {
      return findProxyEntries(context, proxy, null);
   }

   /**
    * When several proxy entries match, the one the HashSet's iterator yields first is returned,
    * and a HashSet keeps no defined order.
    */
   public static final TractionId findProxyEntry(Context context, Proxy proxy, Project_ project) {
      final Set<TractionId> results = findProxyEntries(context, proxy, project);
      if (results.isEmpty()) {
         return null;
      }
      else {
         return results.iterator().next();
      }
   }

   /**
    * A null project leaves projId unset in the scope. A failed lookup is only logged and returns
    * whatever IDs were recorded before the failure, possibly none, so callers can't tell a failure
    * from no match.
    */
   private static final Set<TractionId> findProxyEntries(Context context, Proxy proxy, Project_ project) {
      if (proxy == null) {
         Debug.logWarning(Debug.proxies, new NullPointerException(), "No Proxy was supplied to findProxyEntries");
         return ImmutableSet.of();
      }
      final ProxyLookup lookup = new ProxyLookup(proxy);
      try {
         final SdlEvaluator lookupSdl = context.getSdlFactory().createSdlEvaluator(context, SDL_FUNCTION_SPEC_FIND_PROXY);
         final Scope scope = lookupSdl.getScope();
         if (project != null) {
            SimpleProperties.saveInt(scope, "projId", project.getId());
         }
         scope.setCurrent(Proxy.class, proxy);
         // The lookup SDL reaches the callback through this variable, and each evaluation records
         // the current row's entry ID.
         scope.setVariable("*yield", lookup.getCallbackTemplate());
         lookupSdl.evalIgoringOutput();
      }
      catch (final Exception e) {
         Debug.logError(e, "Failed to look up proxy entry for proxy " + proxy);
      }
      return lookup.getIds();
   }

   /**
    * Steps run in this order: build the record, download the image (which edits the record's
    * attachments), process the record, save the image to the new entry, then record it in the
    * proxy database. A fatal processing result is rethrown as its SubmitException, and the
    * temporary image is closed on every path.
    */
   private static final Result createAndRecordProxyEntry(Context context, ValidatedProxyData proxyData, Project_ project) throws SubmitException {
      final NewContentEntryRecord record = createProxyEntryRecord(context, proxyData, project);
      final JournalRequest_ useJreq = (JournalRequest_) context.getDefaultJournalRequest().copy();
      TempFile attachedImage = downloadProxyImage(context, record);
      try {
         final Result proxyResult = Engine.processors.processArticleRecord(record, useJreq);
         if (proxyResult.hadFatalException()) {
            throw proxyResult.submitException();
         }
         final TractionId proxyEntryId = proxyResult.getNewRecordId();
         saveAttachedImage(context, attachedImage, proxyEntryId);
         Debug.logInfo("Successfully created proxy entry " + proxyEntryId + " for " + proxyData.getProxy());
         recordProxyEntry(context, proxyEntryId);
         return proxyResult;
      }
      finally {
         IOUtil.close(attachedImage);
      }
   }

   /**
    * A null image means nothing was downloaded. Save failures are only logged, so the proxy entry
    * still exists without its image.
    */
   private static final void saveAttachedImage(Context context, TempFile attachedImage, TractionId proxyEntryId) {
      if (attachedImage == null) {
         return;
      }
      // Save the attached image in the proxy entry's attachment folder so the
      // image will display in the proxy entry.
      try {
         Engine.journal.getFileRepository().save(context, proxyEntryId, proxyEntryId, Collections.singletonList(attachedImage.getFileData()));
      }
      catch (final Exception e) {
         Debug.logWarning(Debug.edit, e, "Failed to save attached image for proxy");
      }
   }

   private static final NewContentEntryRecord createProxyEntryRecord(Context context, ValidatedProxyData proxyData, Project_ project) {
      final NewContentEntryRecord proxyRec = new NewContentEntryRecord();
      RecordUtil.setBasicEntryRecordFields(proxyRec, context.getUser(), project, null, null, false, false);
      RecordUtil.setContent(context, proxyRec, "", getProxyEntryContent());
      proxyRec.entryType = 16;
      proxyRec.customEntryType = "proxy";
      RecordUtil.setDefaultExtendedBasicArticleRecordFields(proxyRec);
      // Assigning props replaces the map, so the isTextOnly flag has to be put after this line.
      proxyRec.props = getProxyEntryProperties(context, proxyData);

      // Mark the proxy entry as not text-only.
      proxyRec.props.put("isTextOnly", String.valueOf(false));
      return proxyRec;
   }

   /**
    * If proxy specifies an image URL, download it now. If successful, that image will be used as the entry's image.
    * <p>
    * This <b>must</b> be called before the entry record is processed, because it modifies the record to add an
    * attachment for the image, so that it gets linked to the record when processed.
    */
   private static final TempFile downloadProxyImage(Context context, NewContentEntryRecord proxyRec) {

      // Download the image from the proxy properties.
      final String imageURISpec = proxyRec.props.get(SimplePropertyNameMapper.ns("proxy", "img"));
      if (StringUtils.isBlank(imageURISpec) || imageURISpec.startsWith("/")) {
         // Don't bother attempting to import a URI that looks like a relative
         // link.
         return null;
      }

      final URI imageURI;
      try {
         // URI.create throws IllegalArgumentException on a malformed spec, which the
         // RuntimeException catch below handles.
         imageURI = URI.create(imageURISpec);
      }
      catch (final RuntimeException e) {
         Debug.logWarning(Debug.edit, e, "Failed to parse remote image URL spec '" + imageURISpec + "'");
         return null;
      }

      // A null capture leaves the record without attachments and no image for saveAttachedImage.
      final TempFile capturedResourceAttachment = UrlAttachmentCapturer.captureHttpURI(context, imageURI, null, 1);
      if (capturedResourceAttachment == null) {
         return null;
      }
      // The image takes attachment number 1 and the record's next number becomes 2, so a later
      // attachment can't reuse its number.
      capturedResourceAttachment.setNumber(1);

      // Update properties, to have this attachment set as the entry's image.
      proxyRec.nextAttachmentNumber = 2;
      // Replaces any attachment list on the record; createProxyEntryRecord sets none beforehand.
      proxyRec.attachments = new ArrayList<>();
      proxyRec.attachments.add(AttachmentField.fromTempFile(capturedResourceAttachment));

      // Update properties, to record (and allow us to control) the source of
      // the downloaded attachment.
      UrlAttachmentCapturer.setAutoCaptureProperties(proxyRec.getPropsAsGetPutProperty().getNamespace("auto_capture"), List.of(capturedResourceAttachment));
      return capturedResourceAttachment;
   }

   /**
    * Copies the source properties into the "proxy" namespace of a fresh map, then adds id and
    * include_in_index taken from the Proxy.
    */
   private static final HashMap<String, String> getProxyEntryProperties(Context context, ValidatedProxyData proxyData) {
      final HashMap<String, String> proxyProps = new HashMap<>();
      final GetPutProperty proxyPropsStore = SimpleProperties.asGetPutProperty(proxyProps).getNamespace("proxy");
      proxyPropsStore.putProperties(proxyData.getAllProxySourceProperties(), Collections.singleton(PROP_NAME_VERB));

      // Keep a supplied ID; otherwise use the proxy's own ID.
      if (StringUtils.isBlank(proxyPropsStore.getProperty("id"))) {
         proxyPropsStore.putProperty("id", proxyData.getProxy().getId());
      }
      // Record whether the proxy entry is included in the index.
      SimpleProperties.saveBoolean(proxyPropsStore, "include_in_index", proxyData.getProxy().getType().includeEntryInIndex());
      return proxyProps;
   }

   public static final void setProxyEntry(AbstractNewContentEntry_<?> newEntry, TractionId proxyEntryId) {
      // Clear all source proxy properties, keeping the verb's value to pass
      // on to the entry.
      final GetPutProperty entryProxyProps = newEntry.getProperties().getNamespace(ENTRY_PROP_NAMESPACE_SOURCE_PROXY);
      String proxyVerb = null;
      for (String propName : entryProxyProps.getPropertyNames()) {
         if (propName.equals(PROP_NAME_VERB)) {
            // Preserve the verb
            proxyVerb = entryProxyProps.getProperty(propName);
         }
         // Each property, the verb included, is overwritten with null; the verb survives only in
         // the local variable.
         entryProxyProps.putProperty(propName, null);
      }

      // Retrieve the latest image stored for the proxy entry we're now using,
      // to be the one displayed for this entry.

      final Context context = newEntry.getContext();
      // Retrieve the image name
      String proxyImageUrl = null;
      String proxyImageAttachmentUrl = null;
      try {
         // Loaded with a clean journal request. The attachment URL is sought only when the stored
         // img property is not blank, and it stays null if no attachment is an image.
         final Entry proxyEntry = context.getJournal().getEntry(proxyEntryId, context.createCleanJournalRequest());
         proxyImageUrl = proxyEntry.getProperties().getNamespace("proxy").getProperty("img");
         if (StringUtils.isNotBlank(proxyImageUrl)) {
            // Look for the first image within the proxy entry's attachments.
            for (final AttachmentIterator attachments = proxyEntry.getAttachments(); attachments.hasNext();) {
               final Attachment attachment = attachments.next();
               if (attachment.isImage()) {
                  proxyImageAttachmentUrl = attachment.getDirectURL(null);
                  break;
               }
            }
         }
      }
      catch (final AuthenticationException e) {
         // Authentication failures are warnings; journal and runtime errors are logged as errors.
         // In both cases the method goes on and links the entry with whatever URLs were read
         // before the failure, possibly none.
         Debug.logWarning(Debug.proxies, e, "Can't load proxy entry " + proxyEntryId + " to retrieve image URL");
      }
      catch (final JournalException | RuntimeException e) {
         Debug.logError(e, "Failed to load proxy entry " + proxyEntryId);
      }

      // Update the proxy entry ID, verb and image URLs.
      newEntry.setProxyEntry(proxyEntryId, proxyVerb, proxyImageUrl, proxyImageAttachmentUrl);
   }

   /**
    * Dispatches the POST entry event with the new record's ID and date. It is called only after a
    * record was created and the project lock was released.
    */
   private static final void firePostEventSafe(Context context, Result proxyResult) {
      try {
         EntryEventDispatcher.POST.dispatch(context, proxyResult.getNewRecordId(),
         proxyResult.getNewRecordDate());
      }
      catch (final Exception e) {
         Debug.logError(e, "Unexpected exception firing event for newly created proxy entry (" + proxyResult + ")");
      }
      // Do not propagate any exceptions.
   }

   /**
    * Makes the new entry, loaded with a copy of the default request, the current entry of the SDL
    * scope, then runs the record-new-proxy function. Failures are logged as severe and not
    * rethrown, so the created entry's result is still returned.
    */
   private static final void recordProxyEntry(Context context, TractionId proxyEntryId) {
      try {
         final SdlEvaluator proxyDbUpdateSdl = context.getSdlFactory().createSdlEvaluator(context, SDL_FUNCTION_SPEC_RECORD_NEW_PROXY);
         final Scope scope = proxyDbUpdateSdl.getScope();
         scope.setCurrentEntry(context.getJournal().getEntry(proxyEntryId, context.getDefaultJournalRequest().copy()));
         proxyDbUpdateSdl.evalIgoringOutput();
      }
      catch (final Exception e) {
         Debug.logSevere(e, "Failed to update proxy database for proxy entry " + proxyEntryId);
      }
   }

   ////////////////////////////////
   // Finding other entries for proxy
   ////////////////////////////////

   /**
    * Retrieves all entries that are associated with the same proxy as the specified entry.
    */
   public static final Collection<Entry> getEntriesWithSameProxy(Context context, TractionId proxyEntryId) {
      // Loads the entry and goes on only if it is a proxy entry, then searches for all entries of
      // its proxy with no project given. Non-proxy entries and load failures give an empty list.
      try {
         final Entry proxyEntry = context.getJournal().getEntry(proxyEntryId, context.getDefaultJournalRequest());
         if (proxyEntry.isProxy()) {
            return getEntriesWithSameProxy(context, proxyEntry.getProxy());
         }
      }
      catch (final AuthenticationException | JournalException e) {
         Debug.logWarning(Debug.proxies, e, "Failed to retrieve entries with same proxy " + proxyEntryId);
      }
      return Collections.emptyList();
   }

   public static final Collection<Entry> getEntriesWithSameProxy(Context context, String proxyId) {
      // If Proxy.fromProxyId returns null, findProxyEntries logs a warning and finds nothing, so
      // the list is empty.
      return getEntriesWithSameProxy(context, Proxy.fromProxyId(context, proxyId));
   }

   public static final Collection<Entry> getEntriesWithSameProxy(Context context, GetProperty proxyProps) {
      return getEntriesWithSameProxy(context, getProxyData(context, proxyProps));
   }

   public static final Collection<Entry> getEntriesWithSameProxy(Context context, ValidatedProxyData proxyData) {
      if (proxyData == null) {
         return Collections.emptyList();
      }
      else {
         return getEntriesWithSameProxy(context, proxyData.getProxy());
      }
   }

   /**
    * Entries that fail to load are skipped with a warning, so the list can be shorter than the set
    * of IDs found.
    */
   public static final Collection<Entry> getEntriesWithSameProxy(Context context, Proxy proxy) {
      final ArrayList<Entry> proxyEntries = new ArrayList<>();
      for (TractionId proxyEntryId : findProxyEntries(context, proxy)) {
         try {
            proxyEntries.add(context.getJournal().getEntry(proxyEntryId, context.getDefaultJournalRequest()));
         }
         catch (final AuthenticationException | JournalException e) {
            Debug.logWarning(Debug.proxies, e, "Failed to retrieve entries with same proxy " + proxyEntryId);
         }
      }
      return proxyEntries;
   }

   public static final Collection<Entry> getEntriesWithSameProxy(Context context, TractionId id, GetProperty proxyProps) throws IllegalArgumentException {
      if (id != null) {
         // We already have an ID. Just go with it without re-validating the proxy.
         return getEntriesWithSameProxy(context, id.getOriginal());
      }
      else {
         // Entry does not already have a proxy - derive a proxy from current
         // proxy properties to look up other entries with the same proxy.
         final Proxy proxy = Proxy.fromProps(context, proxyProps);
         if (proxy != null) {
            return getEntriesWithSameProxy(context, proxy);
         }
         else {
            return Collections.emptyList();
         }
      }
   }

   ////////////////////////////////
   // Retrieving associated entries
   ////////////////////////////////

   public static final TractionId getDescriptionEntryId(File file) throws EntryOutOfRangeException {
      if (!file.isDescriptionSupported()) {
         return null;
      }
      final Project_ fileProject = (Project_) file.getProject();
      final Proxy fileProxy = file.getProxy();

      // Reuse a read lock on the Proxy DB for the project (same lock that the proxy entry creation process requires)
      final Lock lock = Proxy.getReadLock(fileProject);
      lock.lock();
      final TractionId proxyEntryId;
      try {
         // Only the first proxy entry found is used.
         proxyEntryId = findProxyEntry(file.getContext(), fileProxy, fileProject);
      }
      finally {
         lock.unlock();
      }
      if (proxyEntryId == null) {
         return null;
      }
      final long proxyEntryFqid = proxyEntryId.getFqid();
      final EntryInfo<?, ?, ?, ?, ?, ?, ?> proxyEntryInfo = Engine.meta.getEntryInfo(proxyEntryFqid, true);
      // Walks the proxy entry's incoming references in the order returned. The first one with the
      // describes verb whose subject lies in the file's project wins, so when several qualify,
      // that order decides.
      for (ReferenceInfo ref : proxyEntryInfo.getIncomingReferences(0)) {
         final long subjectFqid = ref.getSubjectEntryId();
         if (subjectFqid == proxyEntryFqid) {
            // Ignore a proxy entry that references itself.
            continue;
         }
         if (VERB_NAME_DESCRIBES.equals(ref.getVerb())) {
            // Only a description from the same project as the file counts.
            final TractionId id = Engine.atoms.getEntryId(subjectFqid);
            if (id.getProject().equals(fileProject)) {
               return id;
            }
         }
      }
      return null;
   }

   /**
    * Retrieves all entries with proxies which have IDs that use the specified directory's proxy ID as their prefix.
    */
   public static final ProxyEntryFqidsByTypeResult getProxyEntryFqidsByTypeForDirectoryChildren(File directory) throws IOException {
      // The table of the auxiliary database is made by the proxy template when it is missing.
      directory.getContext().getSdlFactory().createSdlEvaluator(directory.getContext(), SDL_FUNCTION_SPEC_CREATE_TABLE).evalIgoringOutput();
      // The share root takes a separate query whose rows are grouped by project share directory
      // name.
      if ("/db/share/".equals(directory.getPath())) {
         return getProxyEntryFqidsByTypeForProjectShareRoot();
      }

      final String childProxyIdPrefix = directory.getProxy().getId();
      try (final ConnectionWrapper conn = Engine.journal.getDefaultAuxiliaryDatabaseConnectionProvider().getWrappedConnection()) {
         final ProxyEntryFqidsByTypeResultCollector resultBuilder = new ProxyEntryFqidsByTypeResultCollector(childProxyIdPrefix);
         // The prefix is passed as a single VARCHAR argument built by getPrefixLikeArgumentValue;
         // rows for nested paths are then dropped by the collector.
         JdbcUtil.doQuery(conn, SQL_getProxyEntryFqidsByTypeForDirectory,
         ImmutableList.of(JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", JdbcUtil.getPrefixLikeArgumentValue(childProxyIdPrefix))), resultBuilder);
         return resultBuilder.getResult();
      }
      catch (final SQLException e) {
         throw new IOException(e);
      }
   }

   private static final ProxyEntryFqidsByTypeResult getProxyEntryFqidsByTypeForProjectShareRoot() throws IOException {
      // Matches project share root proxy IDs of the form "traction://p:<projId>/";
      // the collector maps each project ID to its share directory name.
      try (final ConnectionWrapper conn = Engine.journal.getDefaultAuxiliaryDatabaseConnectionProvider().getWrappedConnection()) {
         final ProjectShareRootProxyEntryFqidsByTypeResultCollector resultBuilder = new ProjectShareRootProxyEntryFqidsByTypeResultCollector();
         // The % wildcard stands in for the project ID between the share prefix and the trailing
         // slash.
         JdbcUtil.doQuery(conn, SQL_getProxyEntryFqidsByTypeForDirectory,
         ImmutableList.of(JdbcUtil.getArgumentFromTypeAndValue("VARCHAR", "traction://p:%/")), resultBuilder);
         return resultBuilder.getResult();
      }
      catch (final SQLException e) {
         throw new IOException(e);
      }
   }

   /**
    * Shared by both directory queries. Its one argument is a VARCHAR LIKE pattern matched against
    * DOCPROXYID, and each row gives the collectors ENTRYID, ENTRYTYPE and DOCPROXYID.
    */
   private static final String SQL_getProxyEntryFqidsByTypeForDirectory = "select ENTRYID, ENTRYTYPE, DOCPROXYID from TSI_PROXY"
   + " where DOCPROXYID like ? ";
}
