/*
 * Links new entries to "proxy" entries that stand for an external resource, finding or creating
 * one per proxy, and answers queries about which entries share a proxy. Creation is driven from
 * NewEntry_: the source properties under the "_proxy" namespace are checked, looked up through the
 * SDL lookup script under the Proxy lock, and when no match exists a new entry record is built,
 * processed, given a downloaded image, registered through the SDL sync script and announced with a
 * post event. Lookups collect matching ids through a template that the lookup script calls once
 * per result row. Failures after the entry is created are logged rather than thrown.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ProxyType;
import com.bralatix.sdk.db.JdbcUtil;
import com.bralatix.sdk.edit.SubmitException;
import com.bralatix.sdk.file.FileData;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetProperty2;
import com.bralatix.sdk.props.MapPropertyStore;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropNamespace;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.sdl.Template;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.EntryInfo;
import core.traction.journal.ReferenceInfo;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.record.AttachmentField;
import core.traction.journal.record.NewContentEntryRecord;
import core.traction.journal.record.RecordUtil;
import core.traction.journal.record.processor.EntryRecordProcessor;
import core.traction.sdk.edit.NewEntry_;
import core.traction.sdk.edit.UrlAttachmentCapturer;
import core.traction.sdk.event.EntryNotifier_;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.JournalRequest_;
import tsi.view.URLspec;

/**
 * Utility methods for <code>NewEntry_</code> / proxy interaction.
 *
 */
public final class ProxyEntryUtil
{
   /**
    * Namespace within a NewEntry_'s property store that holds the source proxy properties; both
    * setProxyEntry overloads read it through a PropNamespace.
    */
   public static final String ENTRY_PROP_NAMESPACE_SOURCE_PROXY = "_proxy";

   /* Verb for proxy properties to save in entry.  Not an actual proxy property. */
   public static final String PROP_NAME_VERB = "verb";

   /**
    * The three tokens make up the body of every created proxy entry, separated by blank lines.
    */
   public static final String PROXY_TITLE_TOKEN = "[[/token proxytitle]]";
   public static final String PROXY_BODY_TOKEN = "[[/token proxybody]]";
   public static final String PROXY_BODY2_TOKEN = "[[/token proxybody2]]";

   /**
    * SDL function run with projId, current.Proxy and *yield set; each result row must carry a
    * PROXYID column.
    */
   public static final String PROXY_ENTRY_LOOKUP_FUNCTION_SPEC =
      "com.bralatix.sdl.proxy.proxies#projproxy-results";
   /**
    * SDL function run with the newly created proxy entry as the scope's current entry.
    */
   public static final String PROXY_ENTRY_ADD_FUNCTION_SPEC =
      "com.bralatix.sdl.proxy.sync#handle-post-proxy";


   private ProxyEntryUtil()
   {
   }


   /**
    * This is being called from NewEntry_.  Finds or creates the proxy entry for
    * the new entry's source proxy properties and sets it as the new entry's
    * proxy entry.
    *
    * @param newEntry
    * @throws SubmitException
    */
   public static final void setProxyEntry(NewEntry_ newEntry)
      throws SubmitException
   {
      // A null id means the source properties were blank, so the new entry keeps no proxy link and
      // its "_proxy" properties are left untouched.
      TractionId proxyEntryId =
         getOrCreateProxyEntry(newEntry.getCtx(),
                               new PropNamespace(ENTRY_PROP_NAMESPACE_SOURCE_PROXY,
                                                 newEntry.getPropertyStore()),
                               newEntry.getProject());
      if(proxyEntryId != null)
         setProxyEntry(newEntry, proxyEntryId);
   }


   /**
    * The emptiness test comes before the license test, so entries without proxy properties are
    * accepted even when the "sew" component is unlicensed. A url or id made only of whitespace
    * counts as absent.
    */
   public static final TractionId getOrCreateProxyEntry(Context_ context,
                                                      GetProperty2 proxyProps,
                                                      Project_ project)
      throws SubmitException
   {
      /* Make sure the props are _not_ empty first, since those checks are a lot
       * less processing than creating a Proxy object.  Check for url or id
       * properties (obviously fishy if someone has an id but no url, but one
       * way or another some properties are necessary).
       */
      if(SimpleProperties.loadString(proxyProps,
                                     "url", "").trim().length() == 0 &&
         SimpleProperties.loadString(proxyProps,
                                     "id", "").trim().length() == 0)
      {
         return null;
      }
      if(!context.getServer().componentLicensed("sew"))
         throw new MessageException("Use of proxy entries for external resources " +
                                    "is not supported by the server license.");

      return getOrCreateProxyEntrySync(context, proxyProps, project);
   }


   /**
    * Find and create both hold the Proxy lock object, so no other code synchronizing on it can run
    * between them; otherwise two callers could each miss the lookup and create duplicate proxy
    * entries.
    */
   private static final TractionId getOrCreateProxyEntrySync(Context_ context,
                                                           GetProperty2 proxyProps, Project_ project)
      throws SubmitException
   {
      synchronized(Proxy.getReadWriteLockObject())
      {
         TractionId id = findProxyEntry(context, Proxy.fromProps(context, proxyProps),
                                      project);
         if(id != null)
            return id;
         return createProxyEntry(context, proxyProps, project);
      }
   }


   /**
    * Collector for the proxy lookup script results, gathering the proxy entry
    * ids of the returned rows.
    *
    */
   private static final class ProxyLookup
   {
      /**
       * Filled by the callback template in the order the lookup script yields rows.
       */
      private final ArrayList<TractionId> ids = new ArrayList<TractionId>();

      public final Template getCallbackTemplate(final String proxyId)
      {
         return new Template()
         {
            public void eval(Scope scope, PrintWriter out)
               throws IOException
            {
               // A missing or non-numeric PROXYID parses to -1, and the resulting id is kept only
               // if it is non-null and valid, so bad rows are skipped rather than failing the
               // lookup.
               Map<String, String> rowData = JdbcUtil.getCurrentQueryResult(scope);
               TractionId candidate = Engine.atoms.getEntryId(
                  NativeTypeConversion.stringToLong(rowData.get("PROXYID"), -1L));
               if(candidate != null && candidate.isValid())
               {
                  ids.add(candidate);
                  if(Debug.edit.enabled())
                     Debug.edit.println("Found ",proxyId," => ",candidate," in ",
                                        candidate.getProject());
               }
            }
         };
      }

      public final TractionId getId()
      {
         // Only the first yielded row counts when a single match is wanted; later duplicates are
         // ignored.
         if(ids.isEmpty())
            return null;
         return ids.get(0);
      }

      public final Collection<TractionId> getIds()
      {
         // Returns the live list, not a copy.
         return ids;
      }
   }


   private static final Collection<TractionId> findProxyEntries(Context context, Proxy proxy)
   {
      // A null project leaves projId unset in the script, so the search is not limited to one
      // project.
      return proxyEntryLookup(context, proxy, null).getIds();
   }


   private static final TractionId findProxyEntry(Context context, Proxy proxy,
                                                Project_ project)
   {
      return proxyEntryLookup(context, proxy, project).getId();
   }


   private static final ProxyLookup proxyEntryLookup(Context context, Proxy proxy,
                                                   Project_ project)
   {
      ProxyLookup lookup = new ProxyLookup();
      // Without the license the lookup returns an empty result instead of failing, so callers see
      // "no proxy entry".
      if(!context.getServer().componentLicensed("sew"))
         return lookup;

      try
      {
         SdlEvaluator lookupSdl = context.getSdlFactory().createSdlEvaluator(
            context, PROXY_ENTRY_LOOKUP_FUNCTION_SPEC);
         if(project != null)
            lookupSdl.setVariable("projId", project.getId());
         lookupSdl.setVariable("current.Proxy", proxy);
         // The callback is what the script invokes per row; without it nothing would be collected.
         lookupSdl.setVariable("*yield", lookup.getCallbackTemplate(proxy.getId()));
         /* Use a null PrintWriter, because printing is irrelevant. */
         lookupSdl.eval(context.getSdkFactory().createNullPrintWriter());
      }
      catch(IOException e)
      {
         // Errors are logged and whatever rows were collected before the failure are still
         // returned.
         Debug.logError(e, "Failed to evaluate " + PROXY_ENTRY_LOOKUP_FUNCTION_SPEC);
      }
      catch(Exception e)
      {
         Debug.log.println("Couldn't look up proxy entry for proxy ID " +
                           proxy.getId() + ":");
         Debug.edit.printStackTrace(e);
      }
      return lookup;
   }


   private static final TractionId createProxyEntry(Context_ context,
                                                  GetProperty2 proxyProps, Project_ project)
      throws SubmitException
   {
      NewContentEntryRecord proxyRec = getProxyEntryRecord(context, proxyProps,
                                                           project);
      // The image is captured before processing because downloadProxyImage adds the attachment and
      // auto-capture properties to the record, and these must be present when it is processed.
      FileData attachedImage = downloadProxyImage(context, proxyRec);
      // A copy of the default request is used so processing cannot alter the context's shared
      // request.
      EntryRecordProcessor.Result result = Engine.processors.processArticleRecord(
         proxyRec, (JournalRequest_)context.getDefaultJournalRequest().copy());
      if(result.hadFatalException())
         throw result.submitException();
      TractionId entryId = result.getNewRecordId();
      // The attachment store is keyed by the entry id, so the image can only be saved once
      // processing has produced it.
      saveAttachedImage(context, attachedImage, entryId);
      Debug.log.println("Created proxy entry " + entryId);
      // Registration and the post event run after the entry exists and never throw, so a failure
      // in either still returns the new id.
      updateProxyDb(context, entryId);
      firePostEvent(context, result);
      return entryId;
   }


   private static final void saveAttachedImage(Context context, FileData attachedImage,
                                             TractionId entryId)
   {
      // No image property, or a failed capture, leaves the entry with no attachment content saved.
      if(attachedImage == null)
         return;
      try
      {
         ServerAdmin.getJournalInfo().getAttachmentStore().save(
            entryId, entryId, new FileData[] { attachedImage }, context);
      }
      catch(Exception e)
      {
         // Save failures are only logged; the entry stays created with its attachment field
         // pointing at no stored data.
         e.printStackTrace(Debug.log);
      }
   }


   private static final NewContentEntryRecord getProxyEntryRecord(Context context,
                                                                  GetProperty2 proxyProps,
                                                                  Project_ project)
   {
      NewContentEntryRecord proxyRec = new NewContentEntryRecord();
      RecordUtil.setBasicEntryRecordFields(proxyRec, context.getUser(),
                                           (project), null);
      RecordUtil.setContent(proxyRec, context, (project), "",
                            PROXY_TITLE_TOKEN + "\n\n" + PROXY_BODY_TOKEN +
                            "\n\n" + PROXY_BODY2_TOKEN, false);
      proxyRec.entryType = 16;
      proxyRec.customEntryType = "proxy";
      RecordUtil.setDefaultExtendedBasicArticleRecordFields(proxyRec);
      // Replaces the props map rather than merging, so only the proxy properties plus the two set
      // below end up on the record.
      proxyRec.props = getProxyEntryProperties(context, proxyProps);
      /* Proxy entry isn't textonly, since it has a non-text-only resource
       * attachment.
       */
      proxyRec.props.put("isTextOnly",
                         String.valueOf(false));
      setIncludeInIndex(proxyRec.props, context);
      return proxyRec;
   }


   private static final void setIncludeInIndex(Map<String, String> proxyRecProps,
                                               Context context)
   {
      // The map is wrapped rather than copied, so the include_in_index value written below lands
      // directly in the record's props under the "proxy" namespace.
      MapPropertyStore proxyRecStore =
         new MapPropertyStore("New Proxy Properties", proxyRecProps);
      PropNamespace proxyRecProxyStore =
         new PropNamespace("proxy", proxyRecStore);
      // The proxy is rebuilt from the namespaced properties just copied into the record, not from
      // the caller's source properties.
      ProxyType type = Proxy.fromProps(context, proxyRecProxyStore).getType();
      // When the type is unknown no include_in_index property is written at all.
      if(type != null)
      {
         SimpleProperties.saveBoolean(proxyRecProxyStore, "include_in_index",
                                      type.includeEntryInIndex());
      }
   }


   private static final FileData downloadProxyImage(Context context,
                                                    NewContentEntryRecord proxyRec)
   {
      // Reads the "img" property after getProxyEntryProperties has prefixed it with the "proxy"
      // namespace.
      String imageUrl =
         proxyRec.props.get(PropNamespace.ns("proxy",
                                             "img"));
      if(imageUrl == null)
         return null;

      StringBuilder urlStr = new StringBuilder();
      StringBuilder attachmentNumbersStr = new StringBuilder();
      // The capturer fills urlStr and attachmentNumbersStr, which are stored below as the
      // auto-capture properties.
      FileData capturedResourceAttachment =
         UrlAttachmentCapturer.captureUrlAsFileData(context, imageUrl, null, 1,
                                                    urlStr, attachmentNumbersStr, null);
      if(capturedResourceAttachment == null)
         return null;
      // The image is always attachment 1, so the record's next number is set to 2 and any existing
      // attachment list is replaced.
      capturedResourceAttachment.setNumber(1);
      proxyRec.nextAttachmentNumber = 2;
      proxyRec.attachments = new ArrayList<AttachmentField>();
      proxyRec.attachments.add(AttachmentField.fromFileData(capturedResourceAttachment));
      UrlAttachmentCapturer.setAutoCaptureProperties(
         proxyRec.getPropsAsPropStore().getSubSpace(
            "auto_capture"),
         urlStr, attachmentNumbersStr);

      return capturedResourceAttachment;
   }


   /**
    * Copies every source property except the verb under the "proxy" namespace, so {url:"u",
    * verb:"v"} yields the namespaced url plus a namespaced id. When the source has no id, or only
    * whitespace, the id is derived from Proxy.fromProps, so the stored properties always carry an
    * id key.
    */
   public static final HashMap<String, String> getProxyEntryProperties(Context context,
                                                                       GetProperty2 proxyPropsSource)
   {
      HashMap<String, String> proxyProps = new HashMap<String, String>();
      for(String propName : proxyPropsSource.getPropertyNames())
      {
         if(!PROP_NAME_VERB.equals(propName))
            proxyProps.put(PropNamespace.ns("proxy",
                                            propName),
                           proxyPropsSource.getProperty(propName));
      }
      String proxyIdPropName = PropNamespace.ns("proxy",
                                                "id");
      String proxyIdPropValue = proxyProps.get(proxyIdPropName);
      if(proxyIdPropValue == null || "".equals(proxyIdPropValue.trim()))
         proxyProps.put(proxyIdPropName,
                        Proxy.fromProps(context, proxyPropsSource).getId());
      return proxyProps;
   }


   /**
    * Every property in the "_proxy" namespace is cleared by writing null, not just the verb, so
    * the new entry keeps only the link. If no verb property exists the link is set with a null
    * verb.
    */
   public static final void setProxyEntry(NewEntry_ newEntry, TractionId proxyEntryId)
   {
      /* Set the source proxy link and clear the source proxy properties; the
       * verb is passed on with the link.
       */
      PropNamespace entryPropStore =
         new PropNamespace(ENTRY_PROP_NAMESPACE_SOURCE_PROXY,
                           newEntry.getPropertyStore());
      String proxyVerb = null;
      for(String propName: entryPropStore.getPropertyNames())
      {
         if(propName.equals(PROP_NAME_VERB))
            proxyVerb = entryPropStore.getProperty(propName);
         entryPropStore.putProperty(propName, null);
      }
      newEntry.setProxyEntry(proxyEntryId, proxyVerb);
   }


   private static final void firePostEvent(Context context,
                                           EntryRecordProcessor.Result proxyResult)
   {
      try
      {
         // The URL spec takes the user's context so generated URLs in the notification match that
         // user.
         URLspec url = new URLspec();
         url.setUserContext(context);
         EntryNotifier_.post.notify(context, (User_)context.getUser(),
                                    proxyResult.getNewRecordId(),
                                    proxyResult.getNewRecordDate(), url.getUrlgen());
      }
      catch(Exception e)
      {
         // Event failures are logged only; the proxy entry and its id remain.
         Debug.log.println("Unexpected exception firing event after new record " +
                           "creation.");
         e.printStackTrace(Debug.log);
      }
   }


   private static final void updateProxyDb(Context context, TractionId proxyEntryId)
   {
      try
      {
         SdlEvaluator lookupSdl = context.getSdlFactory().createSdlEvaluator(
               context, PROXY_ENTRY_ADD_FUNCTION_SPEC);
         Scope scope = lookupSdl.getScope();
         // The sync script reads the new entry from the scope's current entry, so it must be set
         // before evaluation.
         scope.setCurrentEntry(
            context.getJournal().getEntry(proxyEntryId,
                                          context.getDefaultJournalRequest().copy()));
         lookupSdl.eval(context.getSdkFactory().createNullPrintWriter());
      }
      catch(IOException ioe)
      {
         ioe.printStackTrace(Debug.log);
      }
      catch(Exception e)
      {
         // Errors are logged only; the caller still returns the new entry id.
         Debug.log.println("Couldn't update up proxy database for proxy entry " +
                           proxyEntryId + ":");
         e.printStackTrace(Debug.log);
      }
   }


   /**
    * Gets the entries that have the same proxy link as the given entry.
    *
    * @param context
    * @param entryId
    * @return the entries with the same proxy, or an empty collection if the
    *         entry is not a proxy entry or can't be read
    */
   public static final Collection<Entry> getEntriesWithSameProxy(Context context,
                                                                 TractionId entryId)
   {
      try
      {
         // An unreadable entry, a denied read or an entry that is not a proxy all yield an empty
         // list instead of an exception.
         Entry entry = context.getJournal().getEntry(entryId,
                                                     context.getDefaultJournalRequest());
         if(entry.isProxy())
            return getEntriesWithSameProxy(context, entry.getProxy());
      }
      catch(com.bralatix.sdk.AuthenticationException e)
      {}

      catch(JournalException e)
      {}

      return Collections.emptyList();
   }


   public static final Collection<Entry> getEntriesWithSameProxy(
      Context context, String proxyId)
   {
      return getEntriesWithSameProxy(context, Proxy.fromProxyId(context, proxyId));
   }


   public static final Collection<Entry> getEntriesWithSameProxy(
      Context context, GetProperty proxyProps)
   {
      // A null proxy yields an empty list rather than a failed lookup.
      Proxy proxy = Proxy.fromProps(context, proxyProps);
      if(proxy == null)
         return Collections.emptyList();
      return getEntriesWithSameProxy(context, proxy);
   }


   public static final Collection<Entry> getEntriesWithSameProxy(
      Context context, Proxy proxy)
   {
      ArrayList<Entry> proxyEntries = new ArrayList<Entry>();
      // Searches every project, and ids whose entries cannot be read are skipped silently, so the
      // result can be shorter than the number of ids found.
      for(TractionId proxyEntryId : findProxyEntries(context, proxy))
         try
         {
            proxyEntries.add(context.getJournal().getEntry(proxyEntryId,
                                                           context.getDefaultJournalRequest()));
         }
         catch(com.bralatix.sdk.AuthenticationException e)
         {}
         catch(JournalException e)
         {}
      return proxyEntries;
   }


   /**
    * @param id the entry id.  May be null.
    * @param proxyProps may be null.
    */
   public static final Collection<Entry> getEntriesWithSameProxy(Context context,
                                                                 TractionId id,
                                                                 GetProperty proxyProps)
   {
      // An id takes precedence over the properties and is replaced by its original id before the
      // lookup, so the properties are ignored whenever an id is given.
      if(id != null)
         return getEntriesWithSameProxy(context, id.getOriginal());

      Proxy proxy = Proxy.fromProps(context, proxyProps);
      if(proxy != null)
         return getEntriesWithSameProxy(context, proxy);

      return Collections.emptyList();
   }


   public static final TractionId getDescriptionEntry(Context context, File file)
   {
      // The match must be in the file's own project, so the same proxy in another project is never
      // returned.
      Project_ fileProject = (Project_)file.getProject();
      /* We have a proxied object. Get the proxy to a description entry in the
       * *same* project as the object, if any.  See if there are any reference
       * entries for the proxy that are of the "describes" verb, forming a link
       * backward from the proxy entry to the description entry.
       */
      Proxy fileProxy = file.getProxy(context);
      TractionId proxyEntryId = null;
      /* Look up the proxy entry under the proxy lock. */
      synchronized(Proxy.getReadWriteLockObject())
      {
         // Only the lookup is locked; the reference scan below runs without the lock.
         proxyEntryId = findProxyEntry(context, fileProxy, fileProject);
      }
      if(proxyEntryId == null)
         return null;
      long proxyEntryFqid = proxyEntryId.getFqid();
      /* Get the references to the proxy entry.  We're looking for a reference
       * entry with "describes" as the verb in which the proxy entry is the
       * object (i.e., the right part).  It's possible that the reference is
       * reflexive, i.e., the subject is the proxy entry itself.
       */
      try
      {
         // The second argument is passed as true.
         EntryInfo<?, ?, ?, ?, ?, ?, ?> proxyEntryInfo =
            Engine.meta.getEntryInfo(proxyEntryFqid, true);
         // Every reference returned is examined, so later "describes" references are reached too.
         for(ReferenceInfo ref : proxyEntryInfo.getReferences(0,
                                                              Integer.MAX_VALUE))
         {
            // A reference whose subject is the proxy entry itself is reflexive and cannot name a
            // separate description entry.
            long subjectFqid = ref.getSubjectEntryId();
            if(subjectFqid == proxyEntryFqid)
               continue;
            if(!"describes".equals(ref.getVerb()))
               continue;
            // The first same-project "describes" subject wins; a match in another project is
            // passed over and the scan continues.
            TractionId id = Engine.atoms.getEntryId(subjectFqid);
            if(id.getProject().equals(fileProject))
               return id;
         }
         return null;
      }
      catch(EntryOutOfRangeException noRef)
      {
         // An out-of-range entry is treated as having no description entry.
         return null;
      }
   }
}
