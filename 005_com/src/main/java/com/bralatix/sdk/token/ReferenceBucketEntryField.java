/*
 * Provides an entry field whose values are the references that a named reference bucket matches
 * for an entry. setConfiguration stores the bucket name, and every later use resolves the bucket
 * again through the server configuration's data factory. When no bucket is found, the field yields
 * empty values, falls back to its own name for display, and does not support multiple values.
 * getValues wraps the entry in an inner value set that iterates matching references lazily. That
 * value set also fills a template scope with the bucket, a reference iterator and iterators over
 * the associated entries whose creation is deferred.
 */
package com.bralatix.sdk.token;

import com.google.common.collect.Iterators;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.data.ReferenceBucket;
import com.bralatix.sdk.data.tag.ReferenceBucketTag;
import com.bralatix.sdk.iter.CapEntryIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.ForwardingEntryIterator;
import com.bralatix.sdk.iter.ReferenceIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

public final class ReferenceBucketEntryField extends EntryField
{
   /**
    * Configuration property naming the bucket; validateConfiguration requires it to be present and
    * non-empty.
    */
   private static final String PROP_NAME_BUCKET_NAME = "reference_bucket";

   /**
    * Scope variable under which modifyScope publishes the entry's matching references.
    */
   private static final String VAR_REFERENCE_ITERATOR = "entry.field.references";

   /**
    * Volatile, so a name written by setConfiguration on one thread is visible to threads that
    * later read it.
    */
   private volatile String bucketName;


   /**
    * Value set bound to one entry that computes nothing up front; each iteration and each scope
    * modification queries the bucket again.
    */
   private final class ReferenceBucketReferenceSetValueSet extends AbstractValueSet<Reference>
   {
      private final Entry entry;


      private ReferenceBucketReferenceSetValueSet(Entry entry)
      {
         this.entry = entry;
      }

      @Override
      public final Iterable<? extends EntryField.Value<Reference>> get()
      {
         return new Iterable<EntryField.Value<Reference>>()
         {
            @Override
            public final String toString()
            {
               return "ReferenceBucketReferenceSetValueSet Iterable for " + ReferenceBucketEntryField.this;
            }

            @Override
            public final Iterator<Value<Reference>> iterator()
            {
               // Every iterator() call starts a fresh bucket query, so the Iterable can be walked
               // more than once, and references are wrapped as ReferenceValue lazily as they are
               // read.
               return Iterators.transform(
                  getReferenceIterator(), (Reference reference) -> new ReferenceValue(reference));
            }
         };
      }

      
      private final ReferenceIterator getReferenceIterator()
      {
         return referenceBucket().getMatchingReferences(entry);
      }

      private final ReferenceBucket referenceBucket()
      {
         return getReferenceBucket();
      }

      @Override
      public final void modifyScope(Scope scope)
      {
         ReferenceBucket bucket = referenceBucket();
         
         ReferenceBucketTag.setCurrentReferenceBucket(scope, bucket);
         
         // The reference iterator is built now, while the associated-entry iterators below are
         // handed a factory instead of a ready iterator.
         scope.setVariable(
            VAR_REFERENCE_ITERATOR, 
            getReferenceIterator());
         
         EntryIterator associatedEntries = createDeferredEntryIterator();
         
         scope.setVariable("entry.field.associatedentries", associatedEntries);

         // Single-valued fields also get the singular variable, backed by its own deferred
         // iterator rather than the one created above.
         if (!ReferenceBucketEntryField.this.supportsMultipleValues())
         {
            scope.setVariable("entry.field.associatedentry", createDeferredEntryIterator());
         }
      }
      
      private final EntryIterator createDeferredEntryIterator()
      {
         return ForwardingEntryIterator.createDeferredInstance(
            this::createEntryIterator);
      }

      private final EntryIterator createEntryIterator()
      {
         // The clean journal request from the entry's context drives the conversion of references
         // into entries.
         CJournalRequest jrequest = this.entry.getContext().createCleanJournalRequest();
         
         EntryIterator iter = 
            getReferenceIterator().toEntryIterator(jrequest);

         // a single-valued field yields at most one associated entry
         if (!ReferenceBucketEntryField.this.supportsMultipleValues())
            iter =
                  new CapEntryIterator(
                        iter,
                        1,
                        jrequest.copy());
         
         return iter;
      }
   }
   

   @Override
   public final boolean validateConfiguration(Configuration config, PrintWriter errorStream)
   {
      // True only when the bucket-name property passes the non-empty check.
      if (requireNonEmptyProperty(PROP_NAME_BUCKET_NAME, config, errorStream))
         return true;

      return false;
   }


   @Override
   public final void setConfiguration(Configuration config)
   {
      // The superclass runs first, so the base configuration is in place before the name is read;
      // a missing property leaves bucketName null.
      super.setConfiguration(config);
      
      this.bucketName =
         SimpleProperties.loadString(config, PROP_NAME_BUCKET_NAME, null);
   }
   
   @Override
   public final String getDisplayName()
   {
      // A configured display name wins; otherwise the bucket's display name is used, or the field
      // name if the bucket cannot be found.
      return getDisplayNameFromConfigurationOrOther(this::getDisplayNameFromReferenceBucket);
   }

   @Override
   public final String getShortDisplayName()
   {
      return getShortDisplayNameFromConfigurationOrOther(this::getShortDisplayNameFromReferenceBucket);
   }

   @Override
   public boolean supportsMultipleValues()
   {
      // An explicit "supports_multiple_values" setting overrides the bucket's own default; a
      // missing bucket counts as not supporting multiple values.
      ReferenceBucket bucket = getReferenceBucket();
      return SimpleProperties.loadBoolean(
         getConfiguration(),
         "supports_multiple_values",
         bucket != null && bucket.supportsMultipleValues());
   }
   
   @Override
   public final ValueSet<Reference> getValues(Entry entry)
   {
      // Entries of the wrong type and an unresolvable bucket both yield empty values instead of an
      // inner value set.
      if (!matchesRequiredType(entry))
         return emptyValues();

      ReferenceBucket bucket = getReferenceBucket();
      if (bucket == null)
         return emptyValues();
      
      return new ReferenceBucketReferenceSetValueSet(entry);
   }
   
   @Override
   protected ValueDifferences<Reference> getSupportedDifferences(
         Entry current,
         Entry previous)
   {
      // Both entries' full value sets are compared using the default difference logic.
      return getDefaultSupportedDifferences(
         getValues(current),
         getValues(previous));
   }
   
   @Override
   public SearchValue<?> getFilterSearchTermValue(
      Context context, 
      String filterSearchTermValueText)
   {
      // The bucket may be null; the helper then returns null and the text is searched as a plain
      // string.
      ReferenceBucket bucket = getReferenceBucket(); 
      
      TractionId singleId =
            getSingleTractionIdForFilterSearchTermValue(
                  context, 
                  filterSearchTermValueText,
                  bucket);
      
      if (singleId == null)
         return createSimpleStringSearchValue(filterSearchTermValueText);
      
      return 
         new TractionIdValue(singleId, true)
         {
            @Override
            public final String getDisplayValue(Context context, GetProperty props)
            {
               // For type-0 ids with include_title enabled (the default is true), the display is
               // the id's name, a colon and the target entry's title HTML. The title is fetched
               // with the request's volume set to 't'.
               if (this.value.getType() == 0 &&
                     props.getBooleanProperty("include_title", true))
               {
                  try
                  {
                     JournalRequest jrequest = context.createCleanJournalRequest();
                     jrequest.setVolume('t');

                     return 
                        this.value.getName() + 
                        ": " +
                        context.getJournal().getEntry(this.value, jrequest).getTitleHtmlText();
                  }
                  catch (AuthenticationException | JournalException e)
                  {
                     // If authentication or the journal fails, a warning is logged and the
                     // superclass display is used below.
                     Debug.logWarning("Invalid or invisbile reference target " + this.value + "?");
                  }
               }
               
               return super.getDisplayValue(context, props);
            }
         };
   }
   
   /**
    * Returns an id only when the text resolves to exactly one target. For example, a label shared
    * by two entries gives two ids, and no match gives an empty list. Both cases log a warning and
    * return null, so the caller falls back to a string search.
    */
   private final TractionId getSingleTractionIdForFilterSearchTermValue(Context context, 
         String filterSearchTermValueText,
         ReferenceBucket bucket)
   {
      if (bucket == null)
         return null;
         
      List<? extends TractionId> filterIds = 
            bucket.getTargetIds(context, filterSearchTermValueText);
      
      if (filterIds.isEmpty())
      {
         Debug.logWarning(
            this + " received filter search term value '" + filterSearchTermValueText + 
            "' which could not be resolved to any entry FQID or entry labels.");
         
         return null;
      }
      
      if (filterIds.size() > 1)
      {
         Debug.logWarning(
            this + " received filter search term value '" + filterSearchTermValueText + 
            "' which mapped to multiple valid IDs (" + StringUtil.join(filterIds, ", ") + ")");
         
         return null;
      }
      
      return filterIds.get(0);
   }
   
   
   /**
    * Nothing is cached here: each call asks the data factory again and passes bucketName through
    * as is, even when it is null.
    */
   public final ReferenceBucket getReferenceBucket()
   {
      return 
         ServerConfiguration
            .getInstance()
            .getDataFactory()
            .getReferenceBucket(this.bucketName);
   }

   /**
    * Fallback for getDisplayName: the bucket's display name, or the field's own name when the
    * bucket is missing.
    */
   private final String getDisplayNameFromReferenceBucket()
   {
      ReferenceBucket bucket = getReferenceBucket();

      if (bucket == null)
         return getName();

      return bucket.getDisplayName();
   }

   /**
    * The same fallback as above, applied to the short display name.
    */
   private final String getShortDisplayNameFromReferenceBucket()
   {
      ReferenceBucket bucket = getReferenceBucket();

      if (bucket == null)
         return getName();

      return bucket.getShortDisplayName();
   }
}
